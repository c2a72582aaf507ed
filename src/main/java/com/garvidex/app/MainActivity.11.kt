package com.garvidex.app

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import java.util.Locale
import org.schabi.newpipe.extractor.stream.SubtitlesStream

class MainActivity : AppCompatActivity() {
    /**
     * Holds the URL last given to the player; for a merged source it is the video stream's URL.
     */
    private var currentPlaybackUrl: String? = null
    /**
     * When null, reapplyPlaybackAtCurrentPosition does nothing and playAsMusic shows a toast
     * instead.
     */
    internal var currentStreams: StreamSet? = null
    private var currentSubtitle: MediaItem.SubtitleConfiguration? = null
    private var lastPlayedPageUrl: String? = null
    /**
     * These retry flags are cleared only when a different page URL starts playing, so replaying
     * the same page keeps them set.
     */
    private var playerAutoRetried = false
    internal lateinit var playerManager: PlayerManager
    internal var playerReady = false
    private var playerTried360pFallback = false
    private var playerTriedAvcFallback = false
    private var playerTriedResolveOn403 = false
    /**
     * Quality used when playback is rebuilt; playBestStream sets it back to Auto for every new
     * stream set.
     */
    private var currentQuality: PlaybackQuality = PlaybackQuality.Auto

    internal fun playBestStream(streams: StreamSet) {
        ensurePlayerManager()
        // Stop any service playback when starting video playback
        stopService(Intent(this, PlaybackService::class.java))
        // Reset speed for new video
        resetPlaybackSpeed()
        currentQuality = PlaybackQuality.Auto
        currentSubtitle = pickSubtitleForPlayback(streams.subtitles)
        // Compares against the previous page before lastPlayedPageUrl is overwritten below, which
        // is why the assignment comes after this check.
        if (streams.pageUrl != lastPlayedPageUrl) {
            playerAutoRetried = false
            playerTried360pFallback = false
            playerTriedAvcFallback = false
            playerTriedResolveOn403 = false
        }
        lastPlayedPageUrl = streams.pageUrl
        hidePlayerError()
        hideEndScreen()
        val source = playbackSourceFor(PlaybackQuality.Auto, streams)
        if (source == null) {
            showPlayerError(
                getString(R.string.player_error_playback),
                getString(R.string.player_error_detail_no_stream)
            )
            return
        }
        // listOfNotNull gives an empty list when no subtitle was picked.
        playSource(source, listOfNotNull(currentSubtitle))
        // Auto removes the min and max video size, undoing any fixed size a previous Dash choice
        // left on the player.
        applyQualityTrackConstraints(PlaybackQuality.Auto)
    }

    private fun playSource(
        source: PlaybackSource,
        subtitles: List<MediaItem.SubtitleConfiguration>,
        positionMs: Long = 0L,
        playWhenReady: Boolean = true
    ) {
        // Only a Single source is checked for a blank URL; a Merged source goes straight to the
        // player.
        if (source is PlaybackSource.Single && source.url.isBlank()) {
            showPlayerError(
                getString(R.string.player_error_playback),
                getString(R.string.player_error_detail_no_stream)
            )
            return
        }
        when (source) {
            is PlaybackSource.Single -> {
                playerManager.playUrl(source.url, subtitles, positionMs, playWhenReady)
                currentPlaybackUrl = source.url
            }
            is PlaybackSource.Merged -> {
                playerManager.playMerged(source.video, source.audio, subtitles, positionMs, playWhenReady)
                currentPlaybackUrl = source.video.url
            }
        }
    }

    /** Resolve the best source for a quality option. Auto tries 1080p progressive first, then DASH. */
    private fun playbackSourceFor(quality: PlaybackQuality, streams: StreamSet): PlaybackSource? =
        when (quality) {
            // Auto tries in this order: a 1080p progressive stream, then the DASH manifest, then a
            // merged video and audio pair, then the first video stream's URL. It returns null only
            // when all of these are missing.
            PlaybackQuality.Auto -> {
                val progressive1080 = QualitySelector.selectVideo(
                    streams.videoStreams,
                    DownloadQuality.P1080
                )
                val progressiveUrl = progressive1080?.stream?.url
                // The DASH manifest is looked at only when no progressive 1080p URL was found.
                val dash = if (progressiveUrl != null) null else streams.dashMpdUrl
                when {
                    progressiveUrl != null -> PlaybackSource.Single(progressiveUrl)
                    dash != null -> PlaybackSource.Single(dash)
                    else -> QualitySelector.selectMergedPair(streams.videoStreams, streams.audioStreams)
                        ?.let { PlaybackSource.Merged(it.video, it.audio) }
                        ?: streams.videoStreams.firstOrNull()?.url?.let { PlaybackSource.Single(it) }
                }
            }
            is PlaybackQuality.Progressive -> {
                val choice = QualitySelector.selectVideo(
                    streams.videoStreams,
                    downloadQualityForHeight(quality.height)
                )
                // Gives null when no stream matches the height, and
                // reapplyPlaybackAtCurrentPosition then leaves playback as it is.
                choice?.stream?.url?.let { PlaybackSource.Single(it) }
            }
            is PlaybackQuality.Dash -> streams.dashMpdUrl?.let { PlaybackSource.Single(it) }
            // Plays the first entry from selectAudioOptions and falls back to the first raw audio
            // stream if that list is empty.
            PlaybackQuality.AudioOnly -> {
                val audioUrl = QualitySelector.selectAudioOptions(streams.audioStreams).firstOrNull()?.url
                    ?: streams.audioStreams.firstOrNull()?.url
                audioUrl?.let { PlaybackSource.Single(it) }
            }
        }

    /**
     * Heights with no match fall to BEST; for example, 1440 gives DownloadQuality.BEST.
     */
    private fun downloadQualityForHeight(height: Int): DownloadQuality =
        when (height) {
            360 -> DownloadQuality.P360
            480 -> DownloadQuality.P480
            720 -> DownloadQuality.P720
            1080 -> DownloadQuality.P1080
            else -> DownloadQuality.BEST
        }

    /**
     * Does nothing without streams, before the player is ready, or when no source resolves. The
     * new quality or subtitle is still stored, so the next rebuild uses it.
     */
    private fun reapplyPlaybackAtCurrentPosition() {
        val streams = currentStreams ?: return
        if (!playerReady) return
        val source = playbackSourceFor(currentQuality, streams) ?: return
        // Position and playing state are read before playSource replaces the media item, so
        // playback resumes where it was.
        val position = playerManager.player.currentPosition
        val wasPlaying = playerManager.player.isPlaying
        playSource(source, listOfNotNull(currentSubtitle), position, wasPlaying)
        applyQualityTrackConstraints(currentQuality)
    }

    private fun applyQualityTrackConstraints(quality: PlaybackQuality) {
        if (!playerReady) return
        val builder = playerManager.player.trackSelectionParameters.buildUpon()
        when (quality) {
            is PlaybackQuality.Dash -> {
                // Setting the minimum and maximum to the same size pins the player to that one
                // track size. For example, Dash(720) limits both to 1280x720.
                val (maxW, maxH) = videoSizeForHeight(quality.height)
                builder.setMinVideoSize(maxW, maxH).setMaxVideoSize(maxW, maxH)
            }
            else -> builder.setMinVideoSize(0, 0).setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        playerManager.player.trackSelectionParameters = builder.build()
    }

    private fun videoSizeForHeight(height: Int): Pair<Int, Int> =
        when (height) {
            360 -> 640 to 360
            480 -> 854 to 480
            720 -> 1280 to 720
            1080 -> 1920 to 1080
            1440 -> 2560 to 1440
            2160 -> 3840 to 2160
            else -> 1920 to 1080
        }

    /**
     * Auto always comes first. Heights run from 2160 down. A height up to 1080 becomes Progressive
     * when a stream can be selected for it. Otherwise it becomes Dash only when a video-only
     * stream exists at that height and there is a manifest. A height that meets neither test is
     * left out.
     */
    private fun qualityMenuOptions(streams: StreamSet): List<PlaybackQuality> {
        val options = mutableListOf<PlaybackQuality>(PlaybackQuality.Auto)
        val heights = listOf(2160, 1440, 1080, 720, 480, 360)
        heights.forEach { height ->
            if (height <= 1080 && QualitySelector.selectVideo(
                    streams.videoStreams,
                    downloadQualityForHeight(height)
                ) != null
            ) {
                options += PlaybackQuality.Progressive(height)
            } else if (QualitySelector.hasVideoOnlyAtHeight(streams.videoStreams, height) &&
                streams.dashMpdUrl != null
            ) {
                options += PlaybackQuality.Dash(height)
            }
        }
        if (streams.audioStreams.isNotEmpty()) {
            options += PlaybackQuality.AudioOnly
        }
        return options
    }

    private fun qualityLabel(option: PlaybackQuality): String =
        when (option) {
            PlaybackQuality.Auto -> getString(R.string.player_quality_auto)
            is PlaybackQuality.Progressive -> "${option.height}p"
            is PlaybackQuality.Dash -> "${option.height}p"
            PlaybackQuality.AudioOnly -> getString(R.string.quality_audio)
        }

    /**
     * A Progressive and a Dash option at the same height get the same menu id.
     */
    private fun qualityMenuItemId(option: PlaybackQuality): Int =
        when (option) {
            PlaybackQuality.Auto -> 101
            is PlaybackQuality.Progressive -> qualityMenuItemIdForHeight(option.height)
            is PlaybackQuality.Dash -> qualityMenuItemIdForHeight(option.height)
            PlaybackQuality.AudioOnly -> 106
        }

    private fun switchQuality(option: PlaybackQuality) {
        currentQuality = option
        reapplyPlaybackAtCurrentPosition()
    }

    private fun subtitleTracks(streams: StreamSet): List<SubtitlesStream> =
        streams.subtitles
            .groupBy { it.languageTag }
            .mapNotNull { (_, tracks) ->
                tracks.firstOrNull { !it.isAutoGenerated } ?: tracks.firstOrNull()
            }
            .sortedBy { it.languageTag }

    private fun subtitleLabel(track: SubtitlesStream): String {
        val autoGenerated = track.isAutoGenerated
        val languageTag: String = track.languageTag
        return if (autoGenerated) "$languageTag (auto)" else languageTag
    }

    /**
     * Passing null turns subtitles off, since the rebuilt playback gets an empty subtitle list.
     */
    private fun applySubtitleChoice(track: SubtitlesStream?) {
        currentSubtitle = track?.let { buildSubtitleConfig(it) }
        reapplyPlaybackAtCurrentPosition()
    }

    /**
     * Every track is declared as WebVTT and marked as the default selection.
     */
    private fun buildSubtitleConfig(track: SubtitlesStream): MediaItem.SubtitleConfiguration =
        MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url))
            .setMimeType(MimeTypes.TEXT_VTT)
            .setLanguage(track.languageTag)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build()

    private fun pickSubtitleForPlayback(subtitles: List<SubtitlesStream>): MediaItem.SubtitleConfiguration? {
        if (subtitles.isEmpty()) return null
        // The bare language code is compared for exact equality with languageTag, so a tag such as
        // "en-US" does not match "en".
        val systemLang = Locale.getDefault().language
        val track = subtitles.filter { it.languageTag == systemLang }
            .firstOrNull { !it.isAutoGenerated }
            ?: subtitles.filter { it.languageTag == systemLang }.firstOrNull()
            ?: subtitles.firstOrNull { it.languageTag == "en" && !it.isAutoGenerated }
            ?: subtitles.firstOrNull { it.languageTag == "en" }
            ?: subtitles.firstOrNull { !it.isAutoGenerated }
            ?: subtitles.firstOrNull()
            ?: return null
        return buildSubtitleConfig(track)
    }

    private fun playAsMusic() {
        val streams = currentStreams
        if (streams == null) {
            Toast.makeText(this, R.string.status_no_audio_stream, Toast.LENGTH_SHORT).show()
            return
        }
        if (!streams.pageUrl.startsWith("content://") && !streams.pageUrl.startsWith("file://")) {
            playStreamsAsMusic(streams)
            return
        }
        // Close the video when starting background play
        if (isVideoLoaded()) {
            // Closes the video player before the service starts, so both do not play at once.
            closePlayer()
        }
        val intent = Intent(this, PlaybackService::class.java).apply {
            // The local URI is sent as both the audio URL and the page URL.
            putExtra("audio_url", streams.pageUrl)
            putExtra("title", streams.title)
            putExtra("page_url", streams.pageUrl)
        }
        // Starts PlaybackService as a foreground service, which ContextCompat handles across
        // Android versions.
        ContextCompat.startForegroundService(this, intent)
        Toast.makeText(this, R.string.background_audio_playing, Toast.LENGTH_SHORT).show()
    }

}
