/*
 * Starts a single-stream download, audio or video, chosen by the DownloadQuality. The audio path
 * takes the override or QualitySelector's pick, and the video path selects a stream for the
 * requested quality. Either path stops with a status and a toast when no URL is found. Otherwise
 * it estimates the size, passes checkDownloadGate and hands the title, URL, extension and optional
 * name and subfolder to the downloader.
 */
package com.garvidex.app

import android.widget.Toast
import org.schabi.newpipe.extractor.stream.AudioStream

internal suspend fun MainActivity.downloadStreams(
    quality: DownloadQuality,
    audioStreamOverride: AudioStream?,
    streams: StreamSet,
    fileNameOverride: String?,
    subfolderOverride: String?
) {
    if (quality == DownloadQuality.AUDIO) {
        // A given audioStreamOverride always wins; selection from streams.audioStreams is only the
        // fallback, and a null from either path leaves url null.
        val audio = audioStreamOverride ?: QualitySelector.selectAudio(streams.audioStreams)
        val url = audio?.url
        if (url == null) {
            val msg = getString(R.string.status_download_failed)
            statusText.text = msg
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }
        val sizeBytes = QualitySelector.estimateAudioSizeBytes(audio, streams.durationSeconds)
        if (!checkDownloadGate(sizeBytes)) return
        Toast.makeText(this, R.string.status_downloading, Toast.LENGTH_SHORT).show()
        downloader.downloadAudio(
            title     = streams.title,
            streamUrl = url,
            extension = QualitySelector.audioExtension(audio),
            fileNameOverride = fileNameOverride,
            subfolderOverride = subfolderOverride
        )
        // This return keeps the audio case out of the video selection below.
        return
    }
    val selectedVideo = QualitySelector.selectVideo(streams.videoStreams, quality)
    // A null stream or a null URL both end in the failure branch below.
    val videoUrl = selectedVideo?.stream?.url
    if (videoUrl == null) {
        val msg = getString(R.string.status_download_failed)
        statusText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        return
    }
    val sizeBytes = QualitySelector.estimateVideoSizeBytes(
        selectedVideo!!.stream, streams.durationSeconds
    )
    if (!checkDownloadGate(sizeBytes)) return
    Toast.makeText(this, R.string.status_downloading, Toast.LENGTH_SHORT).show()
    // The quality label comes from the selected stream, not from the quality argument.
    downloader.downloadVideo(
        title     = streams.title,
        streamUrl = videoUrl,
        actualLabel = selectedVideo.actualLabel,
        extension = QualitySelector.videoExtension(selectedVideo.stream),
        fileNameOverride = fileNameOverride,
        subfolderOverride = subfolderOverride
    )
}
