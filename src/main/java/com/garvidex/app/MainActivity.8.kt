/*
 * Builds and handles a bottom-sheet menu of download choices for one video, and routes the user's
 * choice to the right download call. qualitySheetOptions turns a StreamSet into QualityOption
 * entries in a fixed order: high-resolution DASH tiers, then progressive video, then audio, then
 * subtitles. The companion handler checks the chosen entry and picks a subtitle, DASH or
 * progressive download. Two FlowCollector classes map repository and downloader state onto the
 * screen, and observeStates starts both. Search input is trimmed and normalized, then passed to a
 * coroutine, and the open sheet is kept in qualitySheetDialog so it can be dismissed later.
 */
package com.garvidex.app

import android.os.Environment
import android.os.StatFs
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream

class MainActivity : AppCompatActivity() {

    /**
     * Both lateinit properties must be assigned before observeStates or any download runs; reading
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var downloader: GalleryDownloader
    lateinit var repository: YoutubeRepository

    /**
     * Holds the sheet that is open now, or null when none is open, so dismissQualitySheet can
     * close it from outside its builder.
     */
    private var qualitySheetDialog: BottomSheetDialog? = null

    // ── Views ────────────────────────────────────────────────────────────────
    private lateinit var searchInput: EditText
    companion object {
        /**
         * Runs when an option row is tapped. Disabled rows only show a toast and keep the sheet
         * open. Enabled rows dismiss it, read the custom name and the spinner's size, then pick a
         * download path. A subtitle stream wins first. A DASH download needs both a video and an
         * audio part. Anything else goes to the progressive download with the option's audio
         * stream.
         */
        private fun showDownloadQualitySheetLambda61(
            rawOption: QualityOption,
            mainActivity: MainActivity,
            dialog: BottomSheetDialog,
            chosenEditText: EditText,
            selectedSizes: List<String>,
            selectedSpinner: Spinner,
            streams: StreamSet,
            view: View
        ) {
            val option = rawOption
            if (!option.enabled) {
                Toast.makeText(mainActivity, R.string.download_unavailable_toast, Toast.LENGTH_SHORT).show()
                return
            }
            dialog.dismiss()
            val custom = chosenEditText.text.toString()
            val sizePos = selectedSpinner.selectedItemPosition
            // selectedItemPosition is -1 when nothing is selected; the indices check turns that,
            // or any stale index, into an empty size.
            val size = if (sizePos in selectedSizes.indices) selectedSizes[sizePos] else ""

            if (option.subtitleStream != null) {
                mainActivity.downloadSubtitleFile(streams, option.subtitleStream)
            } else
                if (option.dashVideo != null && option.dashAudio != null) {
                    mainActivity.downloadDashStreams(
                        streams,
                        option.quality,
                        option.dashVideo,
                        option.dashAudio,
                        custom,
                        size
                    )
                } else {
                    mainActivity.downloadStreams(
                        streams,
                        option.quality,
                        option.audioStream,
                        custom,
                        size
                    )
                }
        }
    }

    private class ObserveStates11(private val mainActivity: MainActivity) : FlowCollector<VideoState> {
        override suspend fun emit(state: VideoState) {
            // The else branch is required because the when is exhaustive over VideoState only
            // through it; states not listed here leave the screen unchanged.
            when (state) {
                is VideoState.Idle -> {
                    mainActivity.showLoading(false)
                    mainActivity.showError(false)
                }

                is VideoState.Loading -> {
                    mainActivity.showLoading(true)
                    mainActivity.showError(false)
                    mainActivity.clearSuggestions()
                }

                is VideoState.LoadingMore -> {
                    mainActivity.showLoading(true)
                    mainActivity.showError(false)
                    mainActivity.clearSuggestions()
                }

                is VideoState.SearchSuccess -> {
                    mainActivity.showLoading(false)
                    mainActivity.showVideoList(state.items)
                }

                is VideoState.PlaylistSuccess -> {
                    mainActivity.showLoading(false)
                    mainActivity.showVideoList(state.items)
                }

                is VideoState.Error -> {
                    mainActivity.showLoading(false)
                    mainActivity.showError(true, state.message)
                }

                else -> Unit
            }
        }
    }

    /**
     * Only Progress changes the screen, for example pct 42 sets the status text to "42%"; Success,
     * Error and other states do nothing here.
     */
    private class ObserveStates21(private val mainActivity: MainActivity) : FlowCollector<DownloadState> {
        override suspend fun emit(state: DownloadState) {
            when (state) {
                is DownloadState.Progress -> {
                    mainActivity.findViewById<TextView>(R.id.tvDownloadStatus).text = "${state.pct}%"
                }

                is DownloadState.Success -> Unit

                is DownloadState.Error -> Unit

                else -> Unit
            }
        }
    }

    /**
     * The returned list keeps insertion order, so DASH tiers always come before progressive, audio
     * and subtitle entries.
     */
    private fun qualitySheetOptions(streams: StreamSet): List<QualityOption> {
        val options = mutableListOf<QualityOption>()

        // Checked only in the progressive loop. When several qualities pick the same stream URL,
        // only the first gets an entry, so BEST keeps it ahead of P1080 and lower.
        val usedUrls = mutableSetOf<String>()

        fun addRaw(
            quality: DownloadQuality,
            label: String,
            display: String,
            footer: String,
            sortMb: Long,
            progressiveUrl: String?,
            audio: AudioStream?,
            subtitle: SubtitlesStream?,
            dashVideo: VideoStream?,
            dashAudio: AudioStream?,
            dashAudioUrl: String?,
            enabled: Boolean
        ) {
            options.add(
                QualityOption(
                    quality,
                    label,
                    display,
                    footer,
                    sortMb,
                    progressiveUrl,
                    audio,
                    subtitle,
                    dashVideo,
                    dashAudio,
                    dashAudioUrl,
                    enabled
                )
            )
        }

        // Adds at most one entry per height. An MP4 DASH pair is tried first, then a WebM pair,
        // and only when neither pair exists is a disabled placeholder added.
        for (h in listOf(2160, 1440, 1080)) {
            val dash = QualitySelector.selectDash(streams.videoStreams, streams.audioStreams, h)
            if (dash != null) {
                // A null URL skips this height entirely. It does not fall back to WebM and adds no
                // placeholder.
                val mainUrl = dash.video.url ?: continue
                val audioUrl = dash.audio.url ?: continue
                val bytes = QualitySelector.estimateDashSizeBytes(dash.video, dash.audio, streams.durationSeconds)
                val quality = when (h) {
                    2160 -> DownloadQuality.DASH_2160
                    1440 -> DownloadQuality.DASH_1440
                    else -> DownloadQuality.DASH_1080
                }
                val title = "${dash.actualLabel} · MP4"
                addRaw(
                    quality,
                    title,
                    formatEstimatedSize(bytes),
                    "",
                    bytes,
                    mainUrl,
                    null,
                    null,
                    dash.video,
                    dash.audio,
                    audioUrl,
                    true
                )
            } else {
                val dashWebm = QualitySelector.selectDashWebm(streams.videoStreams, streams.audioStreams, h)
                if (dashWebm != null) {
                    val vUrl = dashWebm.video.url
                    // As in the MP4 branch, a missing video or audio URL adds nothing for this
                    // height.
                    if (vUrl != null) {
                        val audioUrl = dashWebm.audio.url
                        if (audioUrl != null) {
                            val bytes = QualitySelector.estimateDashSizeBytes(
                                dashWebm.video,
                                dashWebm.audio,
                                streams.durationSeconds
                            )
                            val quality = when (h) {
                                2160 -> DownloadQuality.DASH_WEBM_2160
                                1440 -> DownloadQuality.DASH_WEBM_1440
                                else -> DownloadQuality.DASH_WEBM_1080
                            }
                            val title = "${dashWebm.actualLabel} · ${getString(R.string.download_format_webm)}"
                            addRaw(
                                quality,
                                title,
                                formatEstimatedSize(bytes),
                                "",
                                bytes,
                                vUrl,
                                null,
                                null,
                                dashWebm.video,
                                dashWebm.audio,
                                audioUrl,
                                true
                            )
                        }
                    }
                } else {
                    // The wording depends on whether video-only streams at this height include a
                    // webm extension.
                    val vp9Only = QualitySelector.videoOnlyExtensionsAtHeight(streams.videoStreams, h).contains("webm")
                    val msg = if (vp9Only) {
                        getString(R.string.download_unavailable_vp9, h)
                    } else {
                        getString(R.string.download_unavailable_video, h)
                    }
                    val dummyQuality = when (h) {
                        2160 -> DownloadQuality.DASH_WEBM_2160
                        1440 -> DownloadQuality.DASH_1440
                        else -> DownloadQuality.DASH_1080
                    }
                    // The placeholder has enabled false and size -1, so tapping it only shows the
                    // unavailable toast.
                    addRaw(dummyQuality, "${h}p · MP4", msg, "", -1L, null, null, null, null, null, null, false)
                }
            }
        }

        // BEST is listed first so it claims a shared URL before a fixed resolution that resolves
        // to the same stream.
        val progressivePriority = listOf(
            DownloadQuality.BEST,
            DownloadQuality.P1080,
            DownloadQuality.P720,
            DownloadQuality.P480,
            DownloadQuality.P360,
            DownloadQuality.P144
        )

        for (quality in progressivePriority) {
            val picked = QualitySelector.selectVideo(streams.videoStreams, quality) ?: continue
            val videoUrl = picked.stream.url ?: continue
            // Set.add returns false when the URL is already present, which skips the duplicate.
            if (!usedUrls.add(videoUrl)) continue

            val bytes = QualitySelector.estimateVideoSizeBytes(picked.stream, streams.durationSeconds)
            val title = if (quality == DownloadQuality.BEST) {
                getString(R.string.settings_quality_best)
            } else {
                picked.actualLabel
            }

            // Only BEST shows the actual label, for example "1080p • <size>". For the other
            // qualities the empty text is filtered out, so only the size remains.
            val subtitleText = if (quality == DownloadQuality.BEST) picked.actualLabel else ""
            val display = listOf(subtitleText, formatEstimatedSize(bytes))
                .filter { it.isNotEmpty() }
                .joinToString(" • ")
            addRaw(
                quality,
                title,
                display,
                subtitleText,
                bytes,
                videoUrl,
                null,
                null,
                null,
                null,
                null,
                true
            )
        }

        for (audio in QualitySelector.selectAudioOptions(streams.audioStreams)) {

            val audioUrl = audio.url ?: continue

            val ext = QualitySelector.audioExtension(audio).uppercase()

            // Integer division by 1000, so 128000 becomes 128. A non-positive bitrate counts as
            // unknown and is left out of the label.
            val bitrate =
                if (audio.averageBitrate > 0)
                    getString(
                        R.string.download_audio_bitrate,
                        audio.averageBitrate / 1000
                    )
                else ""

            // Empty parts are dropped before joining so the label never ends with a dangling
            // separator.
            val label = listOf(getString(R.string.quality_audio), ext, bitrate)
                .filter { it.isNotEmpty() }
                .joinToString(" · ")

            val bytes = QualitySelector.estimateAudioSizeBytes(audio, streams.durationSeconds)

            addRaw(DownloadQuality.AUDIO, label, formatEstimatedSize(bytes), "", bytes, audioUrl, audio, null, null, null, null, true)
        }

        val subtitleLangs = mutableSetOf<String>()

        // Sorting by language tag makes entries with the same tag adjacent. Because sortedBy is
        // stable, the first stream for each tag in the original order is the one kept.
        for (s in streams.subtitles.sortedBy { s ->
            s.languageTag
        }) {
            val tag = s.languageTag!!

            if (!subtitleLangs.add(tag)) continue

            val extra = if (s.isAutoGenerated) {
                "$tag · auto-generated"
            } else {
                tag
            }

            addRaw(DownloadQuality.AUDIO, getString(R.string.download_subtitle), extra, extra, -1L, null, null, s, null, null, null, true)
        }

        return options
    }

    private fun probeExactSizes(
        dialog: BottomSheetDialog,
        optionViews: List<Pair<QualityOption, TextView>>
    ) {

        // A new client is built for each probe. callTimeout caps each whole request at 1.5
        // seconds, so a slow server cannot hold the sheet's size text for long.
        val client = OkHttpClient.Builder()
            .callTimeout(1500, TimeUnit.MILLISECONDS)
            .connectTimeout(1500, TimeUnit.MILLISECONDS)
            .readTimeout(1500, TimeUnit.MILLISECONDS)
            .build()

        // lifecycleScope cancels the probe when the activity is destroyed.
        lifecycleScope.launch {
            probeExactSizes1(optionViews, client, this@MainActivity, dialog)
        }
    }

    /**
     * Returns an empty string for zero or negative sizes. Values of 1 MiB or more use truncated
     * MiB, for example 5,500,000 gives 5. Smaller values use KiB, for example 500,000 gives 488.
     */
    fun formatExactSize(bytes: Long): String {
        return when {
            bytes <= 0 -> ""

            bytes >= 1024L * 1024L ->
                getString(R.string.download_size_exact_mb, bytes / (1024L * 1024L))

            else ->
                getString(R.string.download_size_exact_kb, bytes / 1024L)
        }
    }

    /**
     * Uses binary units, and only gigabytes get a decimal, for example 1,610,612,736 gives "1.5
     * GB". The format uses the default locale, so the separator may be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {

            bytes >= 1024L * 1024L * 1024L ->
                "%.1f GB".format(bytes / (1024.0 * 1024.0 * 1024.0))

            bytes >= 1024L * 1024L ->
                "%d MB".format(bytes / (1024L * 1024L))

            bytes >= 1024L ->
                "%d KB".format(bytes / 1024L)

            else ->
                "$bytes B"
        }
    }

    /**
     * Any exception, such as storage that cannot be read, reports 0 bytes free instead of
     * throwing.
     */
    private fun freeSpaceBytes(): Long {

        return try {

            val stat = StatFs(Environment.getExternalStorageDirectory().path)

            stat.availableBytes

        } catch (e: Exception) {

            0L
        }
    }

    private fun downloadSubtitleFile(
        streams: StreamSet,
        subtitle: SubtitlesStream
    ) {

        // Without a URL no coroutine starts; the user only sees the no-captions toast.
        val url = subtitle.url ?: run {
            Toast.makeText(this, R.string.subtitle_no_captions, Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {

            Toast.makeText(this@MainActivity, R.string.subtitle_downloading, Toast.LENGTH_SHORT).show()

            // A false result reuses the no-captions message, so failure and an empty track look
            // the same to the user.
            val ok = downloader.downloadSubtitle(streams.title, url, subtitle.languageTag)

            Toast.makeText(
                this@MainActivity,
                if (ok) R.string.subtitle_saved else R.string.subtitle_no_captions,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Clearing the field after dismissing means a second call with no sheet open does nothing.
     */
    private fun dismissQualitySheet() {
        qualitySheetDialog?.dismiss()
        qualitySheetDialog = null
    }

    /**
     * Each collect suspends until its flow ends, so the two flows need separate coroutines; inside
     * one coroutine the second collect would never start.
     */
    private fun observeStates() {
        lifecycleScope.launch {
            repository.state.collect(ObserveStates11(this@MainActivity))
        }
        lifecycleScope.launch {
            downloader.state.collect(ObserveStates21(this@MainActivity))
        }
    }

    private fun doSearch() {
        // The top section is shown again before the empty check, so even a blank search brings it
        // back.
        setTopSectionHidden(false)
        val input = searchInput.text.toString().trim()
        if (input.isEmpty()) return
        hideSuggestions()
        val url = normalizeToWatchUrl(input)

        lifecycleScope.launch {
            doSearch1(url, this@MainActivity, input)
        }
    }

    /**
     * Both substrings are required, so a watch link that only carries a list= parameter returns
     * false because it lacks the playlist path.
     */
    fun isPlaylistUrl(input: String): Boolean {
        return input.contains("youtube.com/playlist") && input.contains("list=")
    }

}
