/*
 * Hosts the video player screen and ties its overlays to playback. An "Up next" end screen counts
 * down and then auto-plays the next video. A popup menu switches quality and subtitles or enters
 * picture-in-picture. Vertical swipes change media volume or window brightness, measured from
 * baseline values taken when the swipe starts. onResume takes playback back from PlaybackService,
 * using handover fields that it clears once read. currentStreams, currentQuality and
 * currentSubtitle are shared state: the menu reads them and the resume path rebuilds the source
 * from them.
 */
package com.garvidex.app

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * The running countdown coroutine, or null when none runs; both the end-screen methods cancel
     * it before changing the overlay.
     */
    private var endScreenJob: Job? = null
    /**
     * Baseline media volume for a swipe; applyVolumeSwipe adds the swipe travel to it rather than
     * to the current volume.
     */
    private var swipeStartVolume = 0
    private var swipeStartBrightness = 0f
    private var audioManager: AudioManager? = null
    private lateinit var bottomNav: View
    private lateinit var playerCloseButton: ImageButton
    private lateinit var endScreenOverlay: View
    private lateinit var upNextTitle: TextView
    private lateinit var upNextCountdown: TextView
    private lateinit var gestureIndicator: TextView
    lateinit var playerManager: PlayerManager
    lateinit var playerView: PlayerView
    lateinit var statusText: TextView
    lateinit var videoTitle: TextView
    lateinit var videoMeta: TextView
    var playerReady = false
    private var isTelevision = false
    private var isFullscreen = false
    private var pendingNextVideo: VideoItem? = null
    private var currentQuality = PlaybackQuality.SD
    var currentStreams: StreamSet? = null
    private var currentSubtitle: MediaItem.SubtitleConfiguration? = null
    /**
     * Y position where the current swipe began; both swipe methods measure travel from here.
     */
    private var swipeStartY = 0f
    /**
     * One-shot handover state that onResume reads and clears, along with the page URL and position
     * below.
     */
    private var handedOverToService = false
    private var handedOverPageUrl: String? = null
    private var handedOverPositionMs = 0L

    /**
     * Shows the "Up next" end-screen with a countdown, then auto-plays the next video.
     */
    private fun showEndScreen(next: VideoItem) {
        // The views are bound later than construction, so calls that arrive before then do
        // nothing.
        if (!this::endScreenOverlay.isInitialized) return
        hidePlayerPoster()
        // Cancelling first stops two countdowns from both calling playRelatedVideo.
        endScreenJob?.cancel()
        pendingNextVideo = next
        upNextTitle.text = next.title
        endScreenOverlay.visibility = View.VISIBLE
        playerView.hideController()
        // Runs in lifecycleScope, so it also stops when the activity is destroyed. The counter
        // shows 5, 4, 3, 2, 1 for one second each, then plays next after about five seconds.
        endScreenJob = lifecycleScope.launch {
            var remaining = 5
            while (remaining > 0) {
                upNextCountdown.text = getString(R.string.player_up_next_in, remaining)
                delay(1000)
                remaining--
            }
            // Reached only if the job was not cancelled, for example by hideEndScreen or by
            // entering picture-in-picture.
            playRelatedVideo(next)
        }
    }

    private fun hideEndScreen() {
        endScreenJob?.cancel()
        endScreenJob = null
        pendingNextVideo = null
        if (this::endScreenOverlay.isInitialized) {
            endScreenOverlay.visibility = View.GONE
        }
    }

    /**
     * The player's options menu: Quality, Subtitles, and Picture in picture.
     */
    private fun showPlayerMoreMenu(anchor: View) {
        val streams = currentStreams ?: return
        val menu = PopupMenu(this, anchor)
        // The order values 0, 1 and 2 place Quality, Subtitles and Picture in picture in that
        // order.
        val qualities = menu.menu.addSubMenu(Menu.NONE, Menu.NONE, 0, getString(R.string.player_quality))
        for (quality in qualityMenuOptions(streams)) {
            qualities.add(Menu.NONE, qualityMenuItemId(quality), Menu.NONE, qualityLabel(quality)).apply {
                isCheckable = true
                isChecked = quality == currentQuality
            }
        }
        val subtitles = menu.menu.addSubMenu(Menu.NONE, Menu.NONE, 1, getString(R.string.player_subtitles))
        val subtitleOffId = 201
        subtitles.add(Menu.NONE, subtitleOffId, Menu.NONE, getString(R.string.player_subtitles_off)).apply {
            isCheckable = true
            isChecked = currentSubtitle == null
        }
        val tracks = subtitleTracks(streams)
        // Track items get ids 210 + index, so the third track (index 2) gets 212. The click
        // handler subtracts this base again to find the track.
        val subtitleItemBase = 210
        for ((index, track) in tracks.withIndex()) {
            subtitles.add(Menu.NONE, subtitleItemBase + index, Menu.NONE, subtitleLabel(track)).apply {
                isCheckable = true
                // Matching is by language tag, so tracks that share a language are all checked
                // together.
                isChecked = currentSubtitle?.language == track.languageTag
            }
        }
        val pipId = 301
        menu.menu.add(Menu.NONE, pipId, 2, getString(R.string.player_pip)).apply {
            // Shown on every version but disabled below API 26, where picture-in-picture does not
            // exist.
            isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        }
        // The handler rebuilds the quality and subtitle lists from the same streams and relies on
        // them coming back in the same order as when the menu was built. Quality ids are tested
        // first.
        menu.setOnMenuItemClickListener { item ->
            val option = qualityMenuOptions(streams).firstOrNull { qualityMenuItemId(it) == item.itemId }
            when {
                option != null -> {
                    switchQuality(option)
                    true
                }
                item.itemId == subtitleOffId -> {
                    applySubtitleChoice(null)
                    true
                }
                item.itemId == pipId -> {
                    enterPipMode()
                    true
                }
                else -> {
                    // An id outside the track range gives null, and the handler returns false for
                    // that item.
                    subtitleTracks(streams).getOrNull(item.itemId - subtitleItemBase)?.let {
                        applySubtitleChoice(it)
                        true
                    } ?: false
                }
            }
        }
        menu.show()
    }

    /**
     * Adjusts the media volume as the user swipes up or down on the player,
     * based on the swipe travel relative to where the swipe started.
     */
    private fun applyVolumeSwipe(currentY: Float) {
        val audio = audioManager ?: return
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0 || playerView.height <= 0) return
        // Screen Y grows downward, so an upward swipe gives a positive fraction of the player
        // height.
        val delta = (swipeStartY - currentY) / playerView.height
        // For example, with max 15, height 1000, start volume 5 and a 200 px upward swipe, the
        // delta is 0.2 and the new volume is 5 + 3 = 8. The indicator then shows 8*100/15 = 53
        // percent.
        val newVolume = (swipeStartVolume + delta * max).toInt().coerceIn(0, max)
        // Flags 0 means no system volume panel appears over the player.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
        showGestureIndicator(getString(R.string.player_gesture_volume, newVolume * 100 / max))
    }

    /**
     * Adjusts this window's brightness as the user swipes up or down on the player,
     * based on the swipe travel relative to where the swipe started.
     */
    private fun applyBrightnessSwipe(currentY: Float) {
        if (playerView.height <= 0) return
        // A swipe over the full player height spans the whole brightness range; a start of 0.5
        // plus a half-height upward swipe reaches 1.0.
        val delta = (swipeStartY - currentY) / playerView.height
        // Floor just above zero so brightness never fully blacks out the screen.
        val newBrightness = (swipeStartBrightness + delta).coerceIn(0.01f, 1f)
        val params = window.attributes
        params.screenBrightness = newBrightness
        // Assigning the attributes back is what makes the window apply the new brightness; the
        // change affects only this window.
        window.attributes = params
        showGestureIndicator(getString(R.string.player_gesture_brightness, (newBrightness * 100).toInt()))
    }

    private fun showGestureIndicator(text: String) {
        if (!this::gestureIndicator.isInitialized) return
        gestureIndicator.text = text
        gestureIndicator.visibility = View.VISIBLE
        // Removing the pending hide restarts the 800 ms timer, so the indicator stays up while the
        // swipe goes on and hides 800 ms after the last update.
        gestureIndicator.removeCallbacks(hideGestureIndicatorRunnable)
        gestureIndicator.postDelayed(hideGestureIndicatorRunnable, 800)
    }

    private val hideGestureIndicatorRunnable = Runnable {
        if (this::gestureIndicator.isInitialized) {
            gestureIndicator.visibility = View.GONE
        }
    }

    /**
     * Enters picture-in-picture. Returns false on Android versions without PiP, when no
     * video is loaded, or if entering fails.
     */
    private fun enterPipMode(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (!isVideoLoaded()) return false
        return try {
            // Any exception from the platform call is turned into false, the same as an
            // unsupported version.
            enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Entering PiP strips all chrome and calls hideEndScreen, which cancels a running countdown.
     * Leaving restores title, meta and related only outside fullscreen, and never brings back the
     * end screen or error.
     */
    private fun setPictureInPictureUi(inPip: Boolean) {
        if (inPip) {
            playerView.hideController()
            playerCloseButton.visibility = View.GONE
            videoTitle.visibility = View.GONE
            videoMeta.visibility = View.GONE
            hideRelatedSection()
            bottomNav.visibility = View.GONE
            hideEndScreen()
            hidePlayerError()
        } else {
            playerCloseButton.visibility = View.VISIBLE
            bottomNav.visibility = View.VISIBLE
            if (!isFullscreen) {
                videoTitle.visibility = View.VISIBLE
                videoMeta.visibility = View.VISIBLE
                showRelatedSectionIfAny()
            }
            playerView.showController()
        }
    }

    /**
     * Maps an id or a known link form to a canonical watch URL, or returns null. For example,
     * "youtu.be/ABCDEFGHIJK?t=10" gives the id ABCDEFGHIJK.
     */
    private fun normalizeToWatchUrl(input: String): String? {
        if (input.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$input"
        if (input.contains("youtu.be/")) {
            val id = input.substringAfter("youtu.be/").substringBefore("?").substringBefore("&")
            if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
        }
        // Must come before the generic watch check, since music links also contain
        // "youtube.com/watch"; here they are rewritten to the www host.
        if (input.contains("music.youtube.com/watch")) {
            // If there is no "v=", substringAfter returns the whole input, which fails the regex.
            // The input then falls through to the next check and comes back unchanged.
            val id = input.substringAfter("v=").substringBefore("&").substringBefore("?")
            if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
        }
        // Generic watch links are returned as given, without checking the id.
        if (input.contains("youtube.com/watch")) return input
        
        listOf("youtube.com/shorts/", "youtube.com/embed/", "youtube.com/live/").forEach { segment ->
            if (input.contains(segment)) {
                // Cutting at "/" as well drops trailing path parts after the id in shorts, embed
                // and live links.
                val id = input.substringAfter(segment).substringBefore("?").substringBefore("&").substringBefore("/")
                if (id.matches(VIDEO_ID_REGEX)) return "https://www.youtube.com/watch?v=$id"
            }
        }
        
        return null
    }

    // Write access to shared storage needs a runtime grant only on API 23..28.
    private fun hasLegacyStoragePermission(): Boolean {
        val sdk = Build.VERSION.SDK_INT
        // Versions below 23 or from 29 up count as granted without asking the system.
        return sdk < 23 || sdk >= 29 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun ensureLegacyStoragePermission() {
        val sdk = Build.VERSION.SDK_INT
        if (sdk in 23 until 29 && !hasLegacyStoragePermission()) {
            requestLegacyStoragePermission()
        }
    }

    private fun requestLegacyStoragePermission() {
        // The result arrives in onRequestPermissionsResult tagged with request code 1001.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1001)
    }


    companion object {
        /**
         * Exactly eleven letters, digits, underscores or hyphens; the anchors tie it to the whole
         * string.
         */
        private val VIDEO_ID_REGEX = Regex("^[A-Za-z0-9_-]{11}$")
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Switches to PiP automatically when the user leaves the app while video plays, but never
        // on a TV and never before the player is ready.
        if (!isTelevision && playerReady && playerManager.player.isPlaying) {
            enterPipMode()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        setPictureInPictureUi(isInPictureInPictureMode)
    }

    /**
     * Called when the activity comes back to the foreground.
     * 
     * - Installs any pending update via [GarviDexApp.updateManager].
     * - If playback of the current page was handed over to [PlaybackService], it stops the
     *   service and resumes the video here, keeping position and play state.
     */
    override fun onResume() {
        super.onResume()
        (application as GarviDexApp).updateManager.installPendingUpdate()
        // Tells the user that audio continues in the service when no video is loaded in this
        // activity.
        if (PlaybackService.isPlaying && !isVideoLoaded()) {
            statusText.text = getString(R.string.status_playing_background)
        }

        if (handedOverToService) {
            // Cleared first so the handover is consumed only once, even if the checks below fail.
            handedOverToService = false
            val streams = currentStreams
            val handedOverPage = handedOverPageUrl
            handedOverPageUrl = null
            // The service is stopped and playback resumed here only when the handover was for the
            // page still loaded and the player is ready.
            if (streams != null && handedOverPage != null && handedOverPage == streams.pageUrl && playerReady) {
                // Play state is read before stopService so that it reflects the service's
                // playback.
                val wasPlaying = PlaybackService.isPlaying
                // Prefer whichever position is further along: the handover snapshot, or
                // anything the service happened to advance past it during the handover.
                val resumeMs = if (PlaybackService.currentPositionMs > handedOverPositionMs) {
                    PlaybackService.currentPositionMs
                } else {
                    handedOverPositionMs
                }
                stopService(Intent(this, PlaybackService::class.java))
                val source = playbackSourceFor(currentQuality, streams)
                if (source != null) {
                    playSource(source, listOfNotNull(currentSubtitle), resumeMs, wasPlaying)
                    // Track constraints are applied after playSource so they act on the newly
                    // loaded source.
                    applyQualityTrackConstraints(currentQuality)
                    // History saving restarts only when the service was playing.
                    if (wasPlaying) startHistorySaving()
                }
            }
        }
    }

}
