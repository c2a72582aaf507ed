/*
 * Chooses which of an extracted video's streams to download, estimates how large the download will
 * be and builds the output file name. Stream choice follows two paths: selectVideo picks one
 * progressive stream that has both picture and sound, while selectDash, selectDashWebm and
 * selectMergedPair pick a video-only stream plus an audio-only stream, returned together as a
 * DashSelection. All height matching goes through heightOf, which reads the first number in the
 * resolution label. The object holds no state, so its functions can be called in any order.
 */
package com.garvidex.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * Helpers for picking streams, estimating download sizes and deriving safe
 * file names.
 */
object QualitySelector {

    /**
     * Highest value codecRank returns; the avcOnly filter in selectMergedPair compares against it,
     * so the two must stay in step.
     */
    const val CODEC_RANK_AVC = 3

    /** A DASH selection: one video-only stream plus one audio-only stream. */
    data class DashSelection(
        val video: VideoStream,
        val audio: AudioStream,
        val actualLabel: String,
    )

    /**
     * Best muxed *progressive* video for the wanted [DownloadQuality].
     * DASH qualities and AUDIO return null here.
     */
    fun selectVideo(streams: List<VideoStream>, wanted: DownloadQuality): SelectedVideo? {
        /**
         * Only streams that are not video-only carry both picture and sound, so the DASH halves
         * are excluded here.
         */
        val muxed = streams.filter { !it.isVideoOnly }
        if (muxed.isEmpty()) return null

        if (wanted == DownloadQuality.BEST) {
            // BEST ignores the target table and takes the tallest muxed stream; a label with no
            // digits counts as height 0.
            val best = muxed.maxByOrNull { it.heightOf() } ?: return null
            return SelectedVideo(best, best.resolution)
        }

        /**
         * The when must cover every DownloadQuality, so adding a new quality forces a decision
         * here.
         */
        val targetHeight = when (wanted) {
            DownloadQuality.P1080 -> 1080
            DownloadQuality.P720 -> 720
            DownloadQuality.P480 -> 480
            DownloadQuality.P360 -> 360
            DownloadQuality.P144 -> 144
            // DASH qualities have no progressive stream.
            DownloadQuality.DASH_1080,
            DownloadQuality.DASH_1440,
            DownloadQuality.DASH_2160,
            DownloadQuality.DASH_WEBM_1080,
            DownloadQuality.DASH_WEBM_1440,
            DownloadQuality.DASH_WEBM_2160 -> return null
            DownloadQuality.AUDIO, DownloadQuality.BEST -> return null
        }

        // Highest available <= target; otherwise fall back to lowest available.
        val atOrBelow = muxed.filter { it.heightOf() <= targetHeight }
        /**
         * With muxed heights 360 and 720, P480 picks 360 and P1080 picks 720; P144 has nothing at
         * or below it and falls back to the lowest, 360.
         */
        val picked = atOrBelow.maxByOrNull { it.heightOf() }
            ?: muxed.minByOrNull { it.heightOf() }
            ?: return null
        return SelectedVideo(picked, picked.resolution)
    }

    /**
     * Null for an empty list; on equal bitrates the first stream wins.
     */
    fun selectAudio(streams: List<AudioStream>): AudioStream? =
        streams.maxByOrNull { it.averageBitrate }

    /**
     * Pick a DASH pair for an exact MP4 height: a video-only MP4 stream at the
     * requested height (highest bitrate) plus an .m4a audio-only stream (highest
     * bitrate). Returns null when either half is missing.
     */
    fun selectDash(
        videoStreams: List<VideoStream>,
        audioStreams: List<AudioStream>,
        wantedHeight: Int,
    ): DashSelection? {
        // The height must match exactly, not at-or-below, so a 1080 request fails when only 720
        // exists; among matches the highest bitrate wins.
        val video = videoStreams
            .filter { it.isVideoOnly && it.heightOf() == wantedHeight && videoExtension(it) == "mp4" }
            .maxByOrNull { it.bitrate } ?: return null
        // Because audioExtension defaults to "m4a", an audio stream with no format also passes
        // this filter.
        val audio = audioStreams
            .filter { audioExtension(it) == "m4a" }
            .maxByOrNull { it.averageBitrate } ?: return null
        return DashSelection(video, audio, video.resolution)
    }

    /**
     * WebM twin of [selectDash]: video-only WebM at the requested height
     * (highest bitrate) + highest-bitrate audio-only WebM. Returns null when
     * either half is missing, mirroring the MP4 selector.
     */
    fun selectDashWebm(
        videoStreams: List<VideoStream>,
        audioStreams: List<AudioStream>,
        wantedHeight: Int,
    ): DashSelection? {
        // Same shape as selectDash, but only streams whose extension is "webm" qualify.
        val video = videoStreams
            .filter { it.isVideoOnly && it.heightOf() == wantedHeight && videoExtension(it) == "webm" }
            .maxByOrNull { it.bitrate } ?: return null
        val audio = audioStreams
            .filter { audioExtension(it) == "webm" }
            .maxByOrNull { it.averageBitrate } ?: return null
        return DashSelection(video, audio, video.resolution)
    }

    /**
     * Best merged pair: the highest video-only height <= [maxHeight] across all
     * codecs, preferring AVC, then MP4, then bitrate, paired with the best
     * audio-only stream (M4A first, then bitrate). [avcOnly] restricts the video
     * to AVC (H.264).
     */
    fun selectMergedPair(
        videoStreams: List<VideoStream>,
        audioStreams: List<AudioStream>,
        maxHeight: Int = 1080,
        avcOnly: Boolean = false,
    ): DashSelection? {
        // Streams with a null url, or whose label yields height 0, are dropped first, so every
        // candidate is downloadable and has a known height. Height outranks codec, so a 1080 AV1
        // stream beats a 720 AVC stream; at equal height AVC beats VP9, then MP4 beats other
        // containers, then bitrate decides.
        val video = videoStreams
            .filter { it.isVideoOnly && it.url != null && it.heightOf() in 1..maxHeight }
            .filter { !avcOnly || it.codecRank() == CODEC_RANK_AVC }
            .sortedWith(
                compareByDescending<VideoStream> { it.heightOf() }
                    .thenByDescending { it.codecRank() } // AVC > VP9 > AV1 at equal height
                    .thenByDescending { videoExtension(it).lowercase() == "mp4" }
                    .thenByDescending { it.bitrate },
            )
            .firstOrNull() ?: return null
        // Any M4A stream beats any non-M4A stream, whatever the bitrates; bitrate only breaks ties
        // inside each group.
        val audio = audioStreams
            .filter { it.url != null }
            .sortedWith(
                compareByDescending<AudioStream> { audioExtension(it).lowercase() == "m4a" }
                    .thenByDescending { it.averageBitrate },
            )
            .firstOrNull() ?: return null
        // The label comes from the video half's own resolution, which may be lower than maxHeight.
        return DashSelection(video, audio, video.resolution)
    }

    /** Codec preference tier: AVC > VP9 > AV1 > other. */
    private fun VideoStream.codecRank(): Int {
        // A missing codec string ranks 0, the same tier as unknown codecs.
        val c = codec?.lowercase() ?: return 0
        return when {
            c.startsWith("avc1") -> CODEC_RANK_AVC
            // Both codec spellings of VP9 share rank 2.
            c.startsWith("vp9") || c.startsWith("vp09") -> 2
            c.startsWith("av01") -> 1
            else -> 0
        }
    }

    /** True if any video-only stream exists at [height], in any format. */
    fun hasVideoOnlyAtHeight(videoStreams: List<VideoStream>, height: Int): Boolean =
        videoStreams.any { it.isVideoOnly && it.heightOf() == height }

    /** Lowercased container extensions of the video-only streams at [height]. */
    fun videoOnlyExtensionsAtHeight(videoStreams: List<VideoStream>, height: Int): Set<String> =
        videoStreams
            .filter { it.isVideoOnly && it.heightOf() == height }
            .map { videoExtension(it).lowercase() }
            .toSet()

    /**
     * Estimated total bytes for a DASH pair from stream bitrate x duration.
     * A half that can't be estimated counts as 0; returns -1 when neither
     * half can be estimated.
     */
    fun estimateDashSizeBytes(
        video: VideoStream,
        audio: AudioStream,
        durationSeconds: Long,
    ): Long {
        // Each estimate returns -1 when its bitrate or the duration is not positive.
        val videoBytes = estimateVideoSizeBytes(video, durationSeconds)
        val audioBytes = estimateAudioSizeBytes(audio, durationSeconds)
        if (videoBytes < 0 && audioBytes < 0) return -1
        // For example, video -1 and audio 4,800,000 gives 4,800,000, so a partial estimate can
        // understate the real size.
        return (if (videoBytes < 0) 0L else videoBytes) +
            (if (audioBytes < 0) 0L else audioBytes)
    }

    /** Distinct, bitrate-descending audio options from a list of streams. */
    fun selectAudioOptions(streams: List<AudioStream>): List<AudioStream> =
        streams
            .filter { it.url != null }
            .distinctBy { it.url }
            .sortedByDescending { it.averageBitrate }

    /**
     * Probes a stream URL with a lightweight HEAD request and returns its
     * Content-Length in bytes, or -1 if it can't be determined.
     */
    suspend fun probeContentLength(client: OkHttpClient, url: String): Long =
        try {
            // execute() blocks, so the call runs on the IO dispatcher rather than the caller's
            // thread.
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url(url).head()
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 10) LittleTube/1.0")
                    .header("Referer", "https://www.youtube.com/")
                    .build()
                // use closes the response body whichever branch returns.
                client.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext -1L
                    // A missing, non-numeric, zero or negative Content-Length all give -1, as do
                    // failed status codes and any thrown exception but a cancellation.
                    resp.header("Content-Length")?.toLongOrNull()?.takeIf { it > 0 } ?: -1L
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            -1L
        }

    /** Rough size estimates from metadata; -1 when not derivable. */
    fun estimateVideoSizeBytes(stream: VideoStream, durationSeconds: Long): Long =
        if (stream.bitrate > 0 && durationSeconds > 0) {
            // Multiplying in Long before dividing by 8 keeps precision: 2,000,000 × 600 / 8 =
            // 150,000,000 bytes.
            stream.bitrate.toLong() * durationSeconds / 8
        } else -1L

    fun estimateAudioSizeBytes(stream: AudioStream, durationSeconds: Long): Long =
        if (stream.averageBitrate > 0 && durationSeconds > 0) {
            // Same formula as the video estimate, using averageBitrate.
            stream.averageBitrate.toLong() * durationSeconds / 8
        } else -1L

    /** Leading pixel height of the resolution label, e.g. 1080 for "1080p60"; 0 if none. */
    private fun VideoStream.heightOf(): Int =
        Regex("""\d+""").find(resolution)?.value?.toIntOrNull() ?: 0

    /**
     * A missing or blank format suffix is reported as "mp4", so MP4 filters also accept streams of
     * unknown format.
     */
    fun videoExtension(stream: VideoStream): String =
        stream.format?.suffix?.takeIf { it.isNotBlank() } ?: "mp4"

    /**
     * The default "m4a" here means unknown audio formats are treated as M4A by the selectors.
     */
    fun audioExtension(stream: AudioStream): String =
        stream.format?.suffix?.takeIf { it.isNotBlank() } ?: "m4a"

    /**
     * Every extension other than webm, in any letter case, maps to MP4.
     */
    fun videoMimeType(extension: String): String =
        if (extension.lowercase() == "webm") "video/webm" else "video/mp4"

    /**
     * Case-insensitive, and anything unrecognised is reported as MP4 audio.
     */
    fun audioMimeType(extension: String): String = when (extension.lowercase()) {
        "opus" -> "audio/opus"
        "webm" -> "audio/webm"
        else -> "audio/mp4"
    }

    /** Sanitise a title for use as a filename component. */
    fun safeFileName(title: String): String {
        // Every character outside letters, digits, dot, underscore, hyphen and space becomes an
        // underscore, so "a/b:c" becomes "a_b_c" and path separators cannot survive.
        val cleaned = title.replace(Regex("""[^A-Za-z0-9._\- ]"""), "_").trim()
        // Cutting to 80 characters can leave a trailing space, hence the second trim.
        val trimmed = if (cleaned.length > 80) cleaned.substring(0, 80).trim() else cleaned
        // A title made only of whitespace gives "video"; one made only of symbols becomes
        // underscores and is kept.
        return if (trimmed.isBlank()) "video" else trimmed
    }

    /**
     * Build the final output filename. [override] is the user-chosen base name
     * (without extension); blank falls back to the safe video title. The
     * extension is always appended here; a trailing copy of [extension] in the
     * override is stripped first.
     */
    fun fileNameFor(title: String, override: String?, extension: String): String {
        // A null override and a whitespace-only override both take the title path.
        val base = override?.trim().orEmpty()
        val stem = if (base.isEmpty()) {
            safeFileName(title)
        } else {
            val cleaned = safeFileName(base) // also strips path separators
            val dotExt = ".$extension"
            // The extension check ignores letter case, so override "My Clip.MP4" with extension
            // "mp4" becomes "My Clip.mp4", not "My Clip.MP4.mp4".
            val withoutExt = if (cleaned.lowercase().endsWith(dotExt.lowercase())) {
                cleaned.dropLast(dotExt.length)
            } else cleaned
            // An override of just ".mp4" strips down to nothing, so the title-based name is used
            // instead.
            withoutExt.ifBlank { safeFileName(title) }
        }
        // The extension itself is never sanitised here, so callers must pass a plain suffix
        // without a dot.
        return "$stem.$extension"
    }
}
