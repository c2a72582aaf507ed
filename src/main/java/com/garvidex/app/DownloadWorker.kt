/*
 * Runs as a WorkManager job that drains the persistent DownloadQueue: it repeatedly takes the
 * first QUEUED item, resolves its page into streams, picks a stream or a DASH video and audio pair
 * for the item's quality, checks the size limit, and hands the transfer to DownloadEngine on the
 * IO dispatcher. The queue is the shared state between this worker and the rest of the app.
 * Progress is written to it during a transfer, and cancellation is detected by re-reading it.
 * enqueueDrainWork starts a drain, and the loop returns success once no QUEUED item is left.
 */
package com.garvidex.app

import android.content.Context
import android.media.MediaMuxer
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Drains the download queue, one item at a time.
 *
 * When [enqueueDrainWork] is called with wifiOnly, the work only runs on an unmetered network.
 */
class DownloadWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    companion object {
        const val UNIQUE_WORK_NAME = "garvidex_download_queue"

        /**
         * Because of the unique name and ExistingWorkPolicy.KEEP, a call made while unfinished
         * drain work exists is dropped. That also drops its wifiOnly constraint, so a changed
         * setting applies only to the next drain.
         */
        fun enqueueDrainWork(context: Context, wifiOnly: Boolean) {
            val constraints = Constraints.Builder()
                .apply { if (wifiOnly) setRequiredNetworkType(NetworkType.UNMETERED) }
                .build()
            val request = OneTimeWorkRequestBuilder<DownloadWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).beginUniqueWork(
                UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request
            ).enqueue()
        }
    }

    override suspend fun doWork(): Result {
        val queue = DownloadQueue(applicationContext)
        val http = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        val repository = YoutubeRepository()
        val settings = AppSettings(applicationContext)

        // The queue is reloaded on every pass, so items added or re-queued while earlier ones
        // download are still picked up before the worker returns.
        while (true) {
            val item = queue.load().firstOrNull { it.status == QueueStatus.QUEUED }
                ?: return Result.success()

            // This must come before downloadOne, because isCancelled treats any status other than
            // DOWNLOADING as a cancellation and would stop the transfer at once.
            queue.update(item.id) { it.copy(status = QueueStatus.DOWNLOADING) }
            try {
                downloadOne(queue, repository, settings, http, item)
            } catch (e: CancellationException) {
                // WorkManager stopped the work: the item goes back to the queue for the next run.
                queue.update(item.id) { if (it.status == QueueStatus.DOWNLOADING) it.copy(status = QueueStatus.QUEUED) else it }
                throw e
            }
        }
    }

    /**
     * Turns one DOWNLOADING item into DONE, PAUSED or FAILED. It records the reason in
     * error at each early exit, and its cancellation branch keeps a status that another
     * component set.
     */
    private suspend fun downloadOne(
        queue: DownloadQueue,
        repository: YoutubeRepository,
        settings: AppSettings,
        http: OkHttpClient,
        item: QueueItem,
    ) {
        val resolved = repository.resolveStream(item.pageUrl)
        if (resolved == null) {
            queue.update(item.id) { it.copy(status = QueueStatus.FAILED, error = "Could not load video") }
            return
        }

        // Pick a concrete stream for this quality.
        val isAudioOnly = item.quality == DownloadQuality.AUDIO
        // DASH qualities fetch separate video and audio streams, which downloadDash combines into
        // one file. Every other video quality uses a single stream.
        val isDashVideo = item.quality == DownloadQuality.DASH_1080 ||
            item.quality == DownloadQuality.DASH_1440 ||
            item.quality == DownloadQuality.DASH_2160 ||
            item.quality == DownloadQuality.DASH_WEBM_1080 ||
            item.quality == DownloadQuality.DASH_WEBM_1440 ||
            item.quality == DownloadQuality.DASH_WEBM_2160
        val isWebmDash = item.quality == DownloadQuality.DASH_WEBM_1080 ||
            item.quality == DownloadQuality.DASH_WEBM_1440 ||
            item.quality == DownloadQuality.DASH_WEBM_2160

        val url: String?
        var audioUrl: String? = null
        var ext: String
        var mime: String
        // The value -1 stands for an unknown size and is passed as is to checkDownload when no
        // stream could be picked or estimated.
        var estimate = -1L

        if (isAudioOnly) {
            val audio = QualitySelector.selectAudio(resolved.audioStreams)
            url = audio?.url
            ext = audio?.let { QualitySelector.audioExtension(it) } ?: "m4a"
            mime = QualitySelector.audioMimeType(ext)
            estimate = audio?.let { QualitySelector.estimateAudioSizeBytes(it, resolved.durationSeconds) } ?: estimate
        } else if (isDashVideo) {
            // This maps the quality to a height cap. For example, DASH_WEBM_1440 gives 1440, while
            // DASH_1080 and DASH_WEBM_1080 fall through to 1080.
            val maxHeight = when (item.quality) {
                DownloadQuality.DASH_1440, DownloadQuality.DASH_WEBM_1440 -> 1440
                DownloadQuality.DASH_2160, DownloadQuality.DASH_WEBM_2160 -> 2160
                else -> 1080
            }
            val pair = if (isWebmDash) {
                QualitySelector.selectDashWebm(resolved.videoStreams, resolved.audioStreams, maxHeight)
            } else {
                QualitySelector.selectDash(resolved.videoStreams, resolved.audioStreams, maxHeight)
            }
            url = pair?.video?.url
            audioUrl = pair?.audio?.url
            ext = if (isWebmDash) "webm" else "mp4"
            mime = if (isWebmDash) "video/webm" else "video/mp4"
            estimate = pair?.let {
                QualitySelector.estimateDashSizeBytes(it.video, it.audio, resolved.durationSeconds)
            } ?: estimate
        } else {
            val pick = QualitySelector.selectVideo(resolved.videoStreams, item.quality)
            url = pick?.stream?.url
            ext = pick?.let { QualitySelector.videoExtension(it.stream) } ?: "mp4"
            mime = QualitySelector.videoMimeType(ext)
            estimate = pick?.let { QualitySelector.estimateVideoSizeBytes(it.stream, resolved.durationSeconds) } ?: estimate
        }

        // A DASH item needs both URLs. This check is what makes the later audioUrl!! non-null.
        if (url.isNullOrBlank() || (isDashVideo && audioUrl.isNullOrBlank())) {
            queue.update(item.id) { it.copy(status = QueueStatus.FAILED, error = "No stream for this quality") }
            return
        }

        // Per-download size limit.
        val gate = settings.checkDownload(estimate, settings.currentNetworkType())
        if (gate is DownloadGate.BlockedSizeLimit) {
            queue.update(item.id) {
                // The integer division rounds down to whole MiB. For example, a limit of 104857600
                // bytes shows as 100 MB, and 110000000 bytes shows as 104 MB.
                it.copy(status = QueueStatus.FAILED, error = "Over the ${gate.limitBytes / (1024L * 1024L)} MB limit")
            }
            return
        }

        val fileName = QualitySelector.fileNameFor(resolved.title, override = null, extension = ext)
        queue.update(item.id) { it.copy(fileName = fileName) }

        // The counter starts at the resumed byte count, so the first 5% step is measured from
        // where a resumed download picks up.
        var bytesAtLastReport = item.bytesDownloaded
        // Because this starts at zero, the time check passes on the first callback, so the first
        // progress report is always persisted.
        var lastReportTime = 0L

        // Persist progress at most every 5% of the total or every 2 seconds.
        val onProgress: (Long, Long) -> Unit = { downloaded, total ->
            val now = System.currentTimeMillis()
            if (downloaded - bytesAtLastReport >= (if (total > 0) total / 20 else Long.MAX_VALUE) ||
                now - lastReportTime >= 2_000L
            ) {
                bytesAtLastReport = downloaded
                lastReportTime = now
                queue.update(item.id) { it.copy(bytesDownloaded = downloaded, totalBytes = total) }
            }
        }

        // This reads the queue on every call. An item that has been removed, paused or failed
        // elsewhere counts as cancelled, and so does every item once WorkManager stops the work.
        val work = currentCoroutineContext().job
        val isCancelled: () -> Boolean = {
            val current = queue.load().lastOrNull { it.id == item.id }
            !work.isActive || current == null || current.status != QueueStatus.DOWNLOADING
        }

        val result = withContext(Dispatchers.IO) {
            if (!isDashVideo) {
                DownloadEngine.download(
                    context = applicationContext,
                    okHttpClient = http,
                    url = url,
                    fileName = fileName,
                    mimeType = mime,
                    isAudio = isAudioOnly,
                    subfolder = item.subfolder,
                    alreadyDownloaded = item.bytesDownloaded,
                    onProgress = onProgress,
                    isCancelled = isCancelled,
                )
            } else {
                // The DASH call passes no resume offset, so its progress counts from zero.
                // Resetting the counter keeps the 5% step aligned with that count.
                bytesAtLastReport = 0L
                DownloadEngine.downloadDash(
                    context = applicationContext,
                    okHttpClient = http,
                    videoUrl = url,
                    audioUrl = audioUrl!!,
                    fileName = fileName,
                    mimeType = mime,
                    subfolder = item.subfolder,
                    onProgress = onProgress,
                    isCancelled = isCancelled,
                    outputFormat = if (isWebmDash) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                )
            }
        }

        when (result) {
            is DownloadEngine.EngineResult.Success -> {
                queue.update(item.id) {
                    it.copy(
                        status = QueueStatus.DONE,
                        bytesDownloaded = it.totalBytes.coerceAtLeast(it.bytesDownloaded),
                        error = null,
                    )
                }
                // Only successful downloads are added to the index, under the page URL and the
                // resolved title.
                DownloadIndex(applicationContext).record(item.pageUrl, resolved.title, fileName, isAudioOnly)
            }
            is DownloadEngine.EngineResult.Cancelled -> {
                // A still-downloading item becomes paused; any other state set by whoever cancelled is kept.
                queue.update(item.id) {
                    if (it.status == QueueStatus.DOWNLOADING) it.copy(status = QueueStatus.PAUSED) else it
                }
            }
            is DownloadEngine.EngineResult.Failed -> {
                queue.update(item.id) {
                    // The engine's failure reason replaces any earlier message and is shown on the
                    // item.
                    it.copy(status = QueueStatus.FAILED, error = result.reason)
                }
            }
        }
    }
}
