/*
 * Drives one screen that switches between a video feed and an in-app player, and can move a
 * track's audio into a foreground PlaybackService. A feed row either loads a video or resolves its
 * streams for audio-only playback. Loading a video hides the feed, shows the thumbnail as a poster
 * and asks the repository to load the stream in a coroutine. The StreamSet in currentStreams is
 * shared by retry, audio hand-over, the related-videos section and the end screen, so each of
 * those paths does nothing when it is null. A successful hand-over records the position and page
 * URL in the handedOver fields before local playback stops.
 */
package com.garvidex.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var repository: YoutubeRepository
    lateinit var playerManager: PlayerManager
    private lateinit var thumbnailLoader: ThumbnailLoader

    // Views
    lateinit var playerView: PlayerView
    lateinit var videoTitle: TextView
    lateinit var videoMeta: TextView
    lateinit var statusText: TextView
    private lateinit var relatedHeader: TextView
    private lateinit var relatedList: RecyclerView

    private lateinit var playerPoster: ImageView
    private lateinit var playerErrorOverlay: View
    private lateinit var playerErrorText: TextView
    lateinit var feedSection: ViewGroup
    lateinit var playerSection: View

    /**
     * Thumbnail of the video last passed to loadVideo. retryCurrentVideo reuses it to show the
     * poster again while the stream reloads, and an empty value hides the poster.
     */
    var currentThumbnailUrl: String = ""

    var currentStreams: StreamSet? = null
    /**
     * Set by retryCurrentVideo only when playerReady is true, so a retry before the player is
     * ready leaves it unchanged.
     */
    var pendingSeekMs: Long? = null
    var playerReady = false

    // State of the last hand-over of the audio to PlaybackService.
    private var handedOverPositionMs: Long = 0L
    /**
     * These three fields are written together, and only after startBackgroundAudio returns without
     * throwing. A failed start leaves all three as they were.
     */
    private var handedOverPageUrl: String? = null
    private var handedOverToService: Boolean = false

    // -------------------------------------------------------------------------
    // Audio in background (PlaybackService)
    // -------------------------------------------------------------------------

    // Resolves the streams of a feed row and plays them as background audio
    // without showing any video.
    private fun playRowAsMusic(item: VideoItem) {
        lifecycleScope.launch {
            statusText.text = getString(R.string.status_loading)
            // resolveStream suspends, and a null result shows the error status and plays nothing.
            val streams = repository.resolveStream(item.url)
            if (streams == null) {
                statusText.text = getString(R.string.status_error)
                return@launch
            }
            statusText.text = ""
            playStreamsAsMusic(streams)
        }
    }

    // Picks the preferred audio option, falling back to the first audio stream.
    private fun playStreamsAsMusic(streams: StreamSet) {
        // If selectAudioOptions returns an empty list, the URL of the first raw audio stream is
        // used instead. If that list is also empty, audioUrl is null and the toast below is shown.
        // A blank URL is treated the same way.
        val audioUrl = QualitySelector
            .selectAudioOptions(streams.audioStreams).firstOrNull()?.url
            ?: streams.audioStreams.firstOrNull()?.url

        if (audioUrl.isNullOrBlank()) {
            Toast.makeText(this, R.string.status_no_audio_stream, Toast.LENGTH_SHORT).show()
            return
        }

        // If the video player is open, close it and switch to background audio.
        if (isVideoLoaded()) closePlayer()

        // Passes position 0, so the intent never carries a position from the in-app player.
        startBackgroundAudio(streams, audioUrl, 0L)
        Toast.makeText(this, R.string.background_audio_playing, Toast.LENGTH_SHORT).show()
    }

    // Starts the background service with a new track.
    private fun startBackgroundAudio(streams: StreamSet, audioUrl: String, positionMs: Long) {
        // The extras are plain string keys, and whatever reads this intent must use the same
        // spelling.
        val intent = Intent(this, PlaybackService::class.java).apply {
            putExtra("audio_url", audioUrl)
            putExtra("title", streams.title)
            putExtra("page_url", streams.pageUrl)
            putExtra("position_ms", positionMs)
        }
        // startForegroundService lets the service start while the app goes to the background. The
        // platform then requires the service to call startForeground promptly.
        ContextCompat.startForegroundService(this, intent)
    }

    // Transfers audio to PlaybackService at the current position.
    // Without a usable audio stream, or if the service can't be started,
    // local playback is only paused.
    private fun handOverAudioToService() {
        val streams = currentStreams ?: return
        val audioUrl = QualitySelector.selectAudioOptions(streams.audioStreams).firstOrNull()?.url
            ?: streams.audioStreams.firstOrNull()?.url

        if (audioUrl.isNullOrBlank()) {
            playerManager.pause()
            return
        }

        // The position is read before stopPlayback runs below, so the service receives the point
        // the user had reached.
        val posMs = playerManager.player.currentPosition

        // The try covers only the start call. An exception from startForegroundService is caught
        // here, and no hand-over state is written.
        try {
            startBackgroundAudio(streams, audioUrl, posMs)
        } catch (e: Exception) {
            // Service couldn't be started — pause locally instead.
            playerManager.pause()
            return
        }

        // Handoff completed — commit handover state and stop local playback.
        handedOverPositionMs = posMs
        handedOverPageUrl = streams.pageUrl
        handedOverToService = true
        // These calls run only after a successful start, so a failed hand-over leaves history
        // saving active.
        saveWatchPosition()
        stopHistorySaving()
        playerManager.stopPlayback()
    }

    private fun stopBackgroundAudio() {
        // Stops the service whether or not it is running, and the toast is shown in either case.
        stopService(Intent(this, PlaybackService::class.java))
        Toast.makeText(this, R.string.background_audio_stopped, Toast.LENGTH_SHORT).show()
    }

    private fun loadVideo(item: VideoItem) {
        // Only view state changes here, because the result of loadStream is not used by this
        // method.
        currentThumbnailUrl = item.thumbnailUrl
        videoTitle.text = item.title
        videoMeta.text  = item.uploader
        hideSuggestions()
        hidePlayerError()
        hideEndScreen()
        // Show the player section (with the player view visible) instead of the feed.
        playerView.visibility = View.VISIBLE
        feedSection.visibility   = View.GONE
        playerSection.visibility = View.VISIBLE
        showPlayerPoster(item.thumbnailUrl)
        // The coroutine belongs to lifecycleScope, so it is cancelled if the activity is destroyed
        // before loading finishes.
        lifecycleScope.launch { repository.loadStream(item.url) }
    }

    // Click on a related video — hide the end screen and load it in the player.
    private fun playRelatedVideo(item: VideoItem) {
        hideEndScreen()
        loadVideo(item)
    }

    // -------------------------------------------------------------------------
    // Player poster (thumbnail shown while the stream loads)
    // -------------------------------------------------------------------------

    private fun showPlayerPoster(thumbnailUrl: String) {
        // An empty URL hides the poster instead of asking the loader for an image.
        if (thumbnailUrl.isEmpty()) {
            playerPoster.visibility = View.GONE
            return
        }
        thumbnailLoader.load(thumbnailUrl, playerPoster)
        playerPoster.visibility = View.VISIBLE
    }

    private fun hidePlayerPoster() {
        // The isInitialized check lets this run before the views are bound without throwing
        // UninitializedPropertyAccessException.
        if (::playerPoster.isInitialized) playerPoster.visibility = View.GONE
    }

    // Shows the "Related videos" section when there is content, hides it
    // when the list is empty, so the player doesn't show an empty header.
    internal fun showRelatedSectionIfAny() {
        // A null currentStreams and a null relatedItems both count as having no related videos.
        val hasRelated = (currentStreams?.relatedItems ?: emptyList()).isNotEmpty()
        relatedHeader.visibility = if (hasRelated) View.VISIBLE else View.GONE
        relatedList.visibility   = if (hasRelated) View.VISIBLE else View.GONE
    }

    private fun hideRelatedSection() {
        // Each view is checked on its own, so a partly bound layout still hides whatever exists.
        if (::relatedHeader.isInitialized) relatedHeader.visibility = View.GONE
        if (::relatedList.isInitialized) relatedList.visibility   = View.GONE
    }

    // -------------------------------------------------------------------------
    // Player error overlay
    // -------------------------------------------------------------------------

    // detail: optional technical suffix shown on a second line.
    internal fun showPlayerError(message: String, detail: String? = null) {
        // Returns without doing anything until the views are bound.
        if (!::playerErrorOverlay.isInitialized) return
        // For example, message "Playback failed" with detail "code n · x" shows on two lines. A
        // null or blank detail shows the message alone.
        val full = if (detail.isNullOrBlank()) message else "$message\n$detail"
        playerErrorText.text = full
        playerErrorOverlay.visibility = View.VISIBLE
        // Hides the player controls while the overlay is visible.
        playerView.hideController()
    }

    // Builds a compact technical string for a PlaybackException:
    // "code <n> · <error code name>", followed by " · <cause class>[: <cause message>]"
    // when there is a cause.
    private fun playerErrorDetail(error: PlaybackException): String {
        // For example, ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes
        // io_network_connection_failed.
        val codeName  = PlaybackException.getErrorCodeName(error.errorCode)
            .removePrefix("ERROR_CODE_").lowercase()
        val cause     = error.cause
        // Cause messages are cut to 60 characters. A blank message drops the ": message" tail but
        // keeps the cause class name.
        val causeMsg  = cause?.message?.takeIf { it.isNotBlank() }?.take(60)
        val tail      = causeMsg?.let { ": $it" } ?: ""
        val causePart = cause?.let { " · ${it.javaClass.simpleName}$tail" } ?: ""
        return "code ${error.errorCode} · $codeName$causePart"
    }

    private fun hidePlayerError() {
        if (::playerErrorOverlay.isInitialized) playerErrorOverlay.visibility = View.GONE
    }

    // Retries the last loaded stream keeping the user on the player.
    // - Local content/file URIs are played again directly.
    // - Online videos are reloaded, resuming from the current position if the player was ready.
    internal fun retryCurrentVideo() {
        val streams = currentStreams ?: return
        hidePlayerError()
        val pageUrl = streams.pageUrl
        // Local URIs skip the repository and go straight to the player, and no seek position is
        // kept for them.
        if (pageUrl.startsWith("content://") || pageUrl.startsWith("file://")) {
            ensurePlayerManager()
            playerManager.playUrl(pageUrl)
            return
        }
        // Preserve the playback position for the reloaded stream.
        if (playerReady) pendingSeekMs = playerManager.player.currentPosition
        // The thumbnail is shown again as a poster while the online stream reloads.
        showPlayerPoster(currentThumbnailUrl)
        lifecycleScope.launch { repository.loadStream(pageUrl) }
    }

    private fun onVideoEnded() {
        // Returns without showing anything when no streams are loaded or the related list is
        // empty. Otherwise only the first related item is offered.
        val related = currentStreams?.relatedItems ?: return
        val next = related.firstOrNull() ?: return
        showEndScreen(next)
    }
}
