/*
 * Downloads media over HTTP into `.part` files in the cache directory, resuming them where
 * possible, and passes the finished file to `GalleryDownloader.publishTempFile`. `download`
 * handles a single stream and `downloadDash` handles a separate video and audio pair. Both route
 * every transfer through `fetchToFile`, which does the byte streaming, the `Range` resume, the
 * one-time restart and the cancellation polling. Its private `FetchResult` is mapped to the public
 * `EngineResult`. The temp file names are derived from `fileName`, so calling again with the same
 * name finds and resumes the earlier partial files.
 */
package com.garvidex.app

import android.content.Context
import android.media.MediaMuxer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resumable download engine. Downloads to a stable `.part` temp file in `cacheDir`,
 * resumes a partial file with an HTTP `Range` header when the server answers 206, and,
 * once the bytes are complete, hands the finished temp file to
 * [GalleryDownloader.publishTempFile] to be published. In [download] a cancelled or
 * failed transfer leaves the `.part` file in place so a later call can resume.
 */
object DownloadEngine {

    /**
     * Outcome returned to callers of `download` and `downloadDash`.
     */
    sealed interface EngineResult {
        /** Finished and handed to [GalleryDownloader.publishTempFile] successfully. */
        data object Success : EngineResult
        /** The transfer, the mux or the local publish failed; [reason] is a short human string. */
        data class Failed(val reason: String) : EngineResult
        /** [isCancelled] returned true; the partial files are left for resume. */
        data object Cancelled : EngineResult
    }

    /**
     * Outcome of one `fetchToFile` transfer. It has no publish step; the public entry points
     * translate it into `EngineResult`.
     */
    private sealed interface FetchResult {
        data object Success : FetchResult
        data object Cancelled : FetchResult
        data class Failed(val reason: String) : FetchResult
    }

    /**
     * Probes both parts of a DASH selection with a short timeout (1500ms). If both
     * lengths are known, returns their sum; an unknown length or a failed probe gives
     * -1 (indeterminate).
     */
    private suspend fun probeDashTotal(videoUrl: String, audioUrl: String): Long {
        // Any exception but a cancellation, including one thrown by either async probe, gives -1,
        // so a failed probe never stops the download.
        return try {
            // A separate client with 1.5 s timeouts keeps a slow probe from delaying the start
            // much.
            val probeClient = OkHttpClient.Builder()
                .callTimeout(1500, TimeUnit.MILLISECONDS)
                .connectTimeout(1500, TimeUnit.MILLISECONDS)
                .readTimeout(1500, TimeUnit.MILLISECONDS)
                .build()
            // Both probes run concurrently. `coroutineScope` waits for both, so the wait is
            // roughly that of the slower probe, not the sum.
            coroutineScope {
                val videoDeferred = async { QualitySelector.probeContentLength(probeClient, videoUrl) }
                val audioDeferred = async { QualitySelector.probeContentLength(probeClient, audioUrl) }
                val videoLength = videoDeferred.await()
                val audioLength = audioDeferred.await()
                // Example: 8,000,000 video bytes and 1,000,000 audio bytes give 9,000,000. If
                // either length is 0 or negative, the result is -1.
                if (videoLength > 0L && audioLength > 0L) {
                    videoLength + audioLength
                } else {
                    -1L
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * Downloads one stream to `<fileName>.part`, resuming only when the caller's recorded byte
     * count matches the file. It publishes on success and reports `Cancelled` or `Failed`
     * otherwise. It blocks the calling thread while it streams.
     */
    fun download(
        context: Context,
        okHttpClient: OkHttpClient,
        url: String,
        fileName: String,
        mimeType: String,
        isAudio: Boolean,
        subfolder: String,
        alreadyDownloaded: Long,
        onProgress: (cumulative: Long, total: Long) -> Unit,
        isCancelled: () -> Boolean = { false }
    ): EngineResult {
        val tempFile = File(context.cacheDir, "$fileName.part")
        // Only trust a part file whose on-disk length matches the caller's recorded
        // progress; any other leftover is wiped rather than appended to, and the
        // download starts again from byte 0.
        val resumeFrom = when {
            // Example: with `alreadyDownloaded` 4096 and a 4096-byte part file, the download
            // resumes at 4096. A 4000-byte file, or `alreadyDownloaded` 0, deletes the file and
            // starts at 0.
            alreadyDownloaded <= 0L || !tempFile.exists() || tempFile.length() != alreadyDownloaded -> {
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                0L
            }
            else -> alreadyDownloaded
        }

        // `Cancelled` and `Failed` both return before the delete below, so the `.part` file
        // survives for the next call.
        val fetchResult = fetchToFile(
            okHttpClient = okHttpClient,
            url = url,
            tempFile = tempFile,
            startAt = resumeFrom,
            onProgress = onProgress,
            isCancelled = isCancelled
        )
        return when (fetchResult) {
            is FetchResult.Cancelled -> EngineResult.Cancelled
            is FetchResult.Failed -> EngineResult.Failed(fetchResult.reason)
            is FetchResult.Success -> {
                // The same URL client is passed along; publishing reads the local temp file.
                val galleryDownloader = GalleryDownloader(context, okHttpClient)
                val published = galleryDownloader.publishTempFile(tempFile, fileName, mimeType, isAudio, subfolder)
                // The temp file is removed whether or not publishing worked. After a failed save,
                // the next call starts again from byte 0.
                tempFile.delete()
                if (published) EngineResult.Success else EngineResult.Failed("Could not save file")
            }
        }
    }

    /**
     * Downloads a split-stream selection to two resumable `.part` files, stages each
     * finished part as `.done`, muxes them and delegates to
     * [GalleryDownloader.publishTempFile]. A cancel leaves the intermediate files in
     * place for resume; a failure deletes all intermediates and reports the reason.
     */
    suspend fun downloadDash(
        context: Context,
        okHttpClient: OkHttpClient,
        videoUrl: String,
        audioUrl: String,
        fileName: String,
        mimeType: String,
        subfolder: String,
        onProgress: (cumulative: Long, total: Long) -> Unit,
        isCancelled: () -> Boolean = { false },
        outputFormat: Int = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
    ): EngineResult {
        // These five file names are fixed per `fileName`. A later call with the same name finds
        // the earlier `.part` and `.done` files and continues from them.
        val videoPart = File(context.cacheDir, "$fileName.video.part")
        val videoDone = File(context.cacheDir, "$fileName.video.done")
        val audioPart = File(context.cacheDir, "$fileName.audio.part")
        val audioDone = File(context.cacheDir, "$fileName.audio.done")
        val muxOut = File(context.cacheDir, "$fileName.muxed.part")

        // Both parts served → their combined Content-Length sum; -1 when either is missing.
        val totalSize = probeDashTotal(videoUrl, audioUrl)

        // Used on every failure path and after publishing. A cancel skips it so that partial and
        // staged files stay resumable.
        fun cleanupIntermediates() {
            videoPart.delete()
            videoDone.delete()
            audioPart.delete()
            audioDone.delete()
            muxOut.delete()
        }

        // Transfer the video part, skipped when it was already staged as `.done`.
        var videoBytes = if (videoDone.exists()) videoDone.length() else 0L
        // An existing `.done` file counts as a complete video part, and its length seeds
        // `videoBytes` without any network request.
        if (!videoDone.exists()) {
            // The part's length on disk is used directly as the resume offset, unlike `download`,
            // which checks it against a recorded count.
            val videoFetch = fetchToFile(
                okHttpClient = okHttpClient,
                url = videoUrl,
                tempFile = videoPart,
                startAt = if (videoPart.exists()) videoPart.length() else 0L,
                onProgress = { videoCumulative, _ ->
                    onProgress(videoCumulative, totalSize)
                },
                isCancelled = isCancelled
            )
            // A failure deletes both parts, including any finished audio, so the next call starts
            // over from scratch.
            when (videoFetch) {
                is FetchResult.Cancelled -> return EngineResult.Cancelled
                is FetchResult.Failed -> { cleanupIntermediates(); return EngineResult.Failed(videoFetch.reason) }
                is FetchResult.Success -> Unit
            }
            // The finished video length becomes the base offset that the audio progress below is
            // added to.
            videoBytes = videoPart.length()
            // The rename to `.done` marks the part as complete. A crash before this point leaves a
            // `.part` file to resume; a crash after it skips the fetch entirely.
            if (!videoPart.renameTo(videoDone)) {
                cleanupIntermediates()
                return EngineResult.Failed("Could not stage video part")
            }
        }

        // Audio progress is reported on top of the completed video byte count.
        var audioCumulative = if (audioDone.exists()) audioDone.length() else 0L
        if (!audioDone.exists()) {
            val audioFetch = fetchToFile(
                okHttpClient = okHttpClient,
                url = audioUrl,
                tempFile = audioPart,
                startAt = if (audioPart.exists()) audioPart.length() else 0L,
                onProgress = { audioPartCurrent, audioPartTotal ->
                    audioCumulative = audioPartCurrent
                    val displayTotal = when {
                        // Example: if the probe failed and the audio response says 2,000,000 bytes
                        // after a 10,000,000-byte video, the reported total becomes 12,000,000.
                        totalSize > 0L -> totalSize
                        audioPartTotal > 0L -> videoBytes + audioPartTotal
                        else -> -1L
                    }
                    onProgress(videoBytes + audioCumulative, displayTotal)
                },
                isCancelled = isCancelled
            )
            when (audioFetch) {
                is FetchResult.Cancelled -> return EngineResult.Cancelled
                is FetchResult.Failed -> { cleanupIntermediates(); return EngineResult.Failed(audioFetch.reason) }
                is FetchResult.Success -> Unit
            }
            audioCumulative = audioPart.length()
            if (!audioPart.renameTo(audioDone)) {
                cleanupIntermediates()
                return EngineResult.Failed("Could not stage audio part")
            }
        }

        // Checked after both parts are staged as `.done`, so a call resumed after this cancel goes
        // straight to muxing.
        if (isCancelled()) return EngineResult.Cancelled

        // The mux reads only the staged `.done` files and writes `muxOut`.
        val muxResult = DashMuxer.mux(videoDone, audioDone, muxOut, outputFormat)
        when (muxResult) {
            is DashMuxer.MuxResult.Success -> Unit
            is DashMuxer.MuxResult.Failed -> { cleanupIntermediates(); return EngineResult.Failed(muxResult.reason) }
        }

        val galleryDownloader = GalleryDownloader(context, okHttpClient)
        // Publishing always uses `isAudio = false`, because the muxed output contains the video
        // track.
        val published = galleryDownloader.publishTempFile(
            tempFile = muxOut,
            fileName = fileName,
            mimeType = mimeType,
            isAudio = false,
            subfolder = subfolder
        )
        // All intermediates, including `muxOut`, are deleted whether or not publishing succeeded.
        cleanupIntermediates()
        return if (published) EngineResult.Success else EngineResult.Failed("Could not save file")
    }

    /**
     * Streams [url] into [tempFile], resuming from [startAt] with a `Range` header.
     * A 206 appends, adding [startAt] to the reported total so progress stays absolute.
     * On the first attempt a 416 or an ignored `Range` deletes the file and restarts
     * from zero; an error on a first attempt from zero is retried once.
     */
    private fun fetchToFile(
        okHttpClient: OkHttpClient,
        url: String,
        tempFile: File,
        startAt: Long,
        onProgress: (cumulative: Long, total: Long) -> Unit,
        isCancelled: () -> Boolean
    ): FetchResult {
        // Mutable because a 416 or an ignored `Range` resets it to 0 for the second attempt.
        var effectiveStart = startAt
        // There are at most two attempts. The second one only happens after a reset to 0, or after
        // an exception on a first attempt that started at 0.
        repeat(2) { attempt ->
            try {
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
                    .header("Referer", "https://www.youtube.com/")
                // A `Range` header is sent only for a non-zero offset, so a fresh download is a
                // plain GET.
                if (effectiveStart > 0) {
                    requestBuilder.header("Range", "bytes=$effectiveStart-")
                }

                val attemptResult = okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                    when {
                        // 416 means the offset is not satisfiable, for example because the part
                        // file is already as long as the resource. The first attempt deletes the
                        // file and returns null to trigger a restart.
                        response.code == 416 ->
                            if (attempt == 0) { tempFile.delete(); effectiveStart = 0L; null } else FetchResult.Failed("Server refused resume")

                        // Any other non-2xx code fails immediately, with no retry.
                        !response.isSuccessful -> FetchResult.Failed("HTTP ${response.code}")

                        else -> {
                            val responseBody = response.body
                                ?: return@use FetchResult.Failed("Empty response")
                            if (effectiveStart > 0 && response.code != 206) {
                                // Server ignored the Range header: restart from zero once.
                                if (attempt == 0) {
                                    tempFile.delete()
                                    effectiveStart = 0L
                                    null
                                } else {
                                    FetchResult.Failed("Server ignored resume")
                                }
                            } else {
                                // For a 206, the body length is only the remaining bytes. Example:
                                // a resume at 1000 with a 500-byte body reports a total of 1500.
                                // An unknown length reports -1.
                                val cumulativeTotal = when {
                                    responseBody.contentLength() > 0L -> effectiveStart + responseBody.contentLength()
                                    else -> -1L
                                }
                                // Append mode is used only when resuming. Otherwise the file is
                                // truncated, which also discards the bytes of a failed first
                                // attempt.
                                FileOutputStream(tempFile, effectiveStart > 0).use { output ->
                                    responseBody.byteStream().use { input ->
                                        val buffer = ByteArray(64 * 1024)
                                        var cumulative = effectiveStart
                                        while (true) {
                                            // Cancellation is polled before every read. Bytes
                                            // already written stay in the file and count toward
                                            // the next resume.
                                            if (isCancelled()) return@use FetchResult.Cancelled
                                            val read = input.read(buffer)
                                            if (read < 0) break
                                            output.write(buffer, 0, read)
                                            cumulative += read
                                            // Progress is reported after every chunk of at most 64
                                            // KiB, and the cumulative value includes
                                            // `effectiveStart`.
                                            onProgress(cumulative, cumulativeTotal)
                                        }
                                        FetchResult.Success
                                    }
                                }
                            }
                        }
                    }
                }
                // null means: restart from zero and go around again.
                attemptResult?.let { return it } ?: run { effectiveStart = 0L }
            } catch (e: Exception) {
                // Only a first attempt from byte zero is retried.
                if (attempt != 0 || effectiveStart != 0L) {
                    // The exception's message becomes the failure reason shown to the user,
                    // falling back to a generic text when it has none.
                    return FetchResult.Failed(e.message ?: "Download failed")
                }
            }
        }
        // This is reached only if both attempts end without returning a result.
        return FetchResult.Failed("Download failed")
    }
}
