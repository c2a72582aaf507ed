/*
 * Starts a download of separate video and audio streams for one StreamSet. It checks both URLs,
 * estimates the combined size from the duration for checkDownloadGate, and then passes the pair to
 * downloader.downloadDashVideo. The isWebm flag sets the extension, the MIME type and the muxer's
 * output format.
 */
package com.garvidex.app

import android.media.MediaMuxer
import android.widget.Toast
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.VideoStream

internal suspend fun MainActivity.downloadDashStreams(
    video: VideoStream,
    audio: AudioStream,
    streams: StreamSet,
    fileNameOverride: String?,
    subfolderOverride: String?,
    isWebm: Boolean
) {
    val videoUrl = video.url
    val audioUrl = audio.url
    // A null or blank URL on either stream stops here with a failure message in the status text
    // and a toast.
    if (videoUrl.isNullOrBlank() || audioUrl.isNullOrBlank()) {
        val msg = getString(R.string.status_download_failed)
        statusText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        return
    }
    val sizeBytes = QualitySelector.estimateDashSizeBytes(video, audio, streams.durationSeconds)
    // If the gate rejects the size, the function returns before the downloading toast.
    if (!checkDownloadGate(sizeBytes)) return
    Toast.makeText(this, R.string.status_downloading, Toast.LENGTH_SHORT).show()
    downloader.downloadDashVideo(
        title      = streams.title,
        videoUrl   = videoUrl,
        audioUrl   = audioUrl,
        actualLabel = video.resolution,
        fileNameOverride = fileNameOverride,
        subfolderOverride = subfolderOverride,
        extension  = if (isWebm) "webm" else "mp4",
        mimeType   = if (isWebm) "video/webm" else "video/mp4",
        outputFormat = if (isWebm) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
    )
}
