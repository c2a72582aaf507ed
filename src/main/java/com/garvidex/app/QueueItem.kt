/*
 * Immutable record of one queued download: source page, chosen quality, target file, progress
 * counters and any failure text.
 */
package com.garvidex.app

data class QueueItem(
    val id: String,
    val pageUrl: String,
    val title: String,
    val quality: DownloadQuality,
    val fileName: String,
    val subfolder: String,
    val status: QueueStatus,
    val bytesDownloaded: Long,
    val totalBytes: Long,
    val error: String?,
    val batchId: String = ""
)
