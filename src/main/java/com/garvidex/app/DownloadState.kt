/*
 * Models one download as idle, running at a percentage, done with a file name and quality, or
 * failed with a reason.
 */
package com.garvidex.app

sealed interface DownloadState {
  data object Idle : DownloadState
  data class Running(val percent: Int) : DownloadState
  data class Done(val fileName: String, val actualQuality: String) : DownloadState
  data class Failed(val reason: String) : DownloadState
}
