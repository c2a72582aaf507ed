/*
 * Holds one download record: page URL, title, file name, audio flag and an epoch-millisecond
 * timestamp.
 */
package com.garvidex.app

data class DownloadIndexEntry(
  val pageUrl: String,
  val title: String,
  val fileName: String,
  val isAudio: Boolean,
  val downloadedAt: Long
)
