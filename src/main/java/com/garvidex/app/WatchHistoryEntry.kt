/*
 * One saved playback position, with times in seconds and updatedAt in epoch milliseconds.
 */
package com.garvidex.app

data class WatchHistoryEntry(
    val videoId: String,
    val pageUrl: String,
    val title: String,
    val uploader: String,
    val thumbnailUrl: String,
    val durationSeconds: Long,
    val positionSeconds: Long,
    val updatedAt: Long,
)
