/*
 * The activity hosts the home feed, search and a media player, and maps remote and media keys onto
 * playback. handleLocalFileIntent turns a local file intent into a minimal StreamSet, switches the
 * screen from feed to player and plays the file through a lazily created PlayerManager.
 * loadHomeFeed runs on the lifecycle scope, prefers a feed personalized from search history,
 * caches any non-empty result and then prewarms the player. currentStreams and playerReady are the
 * shared state: key handling, state saving and playback read them, and playerManager may only be
 * used once playerReady is true.
 */
package com.garvidex.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {

    private lateinit var searchInput: EditText
    lateinit var statusText: TextView
    lateinit var videoTitle: TextView
    lateinit var videoMeta: TextView
    lateinit var loadingBar: ProgressBar
    lateinit var playerView: PlayerView
    lateinit var feedSection: ViewGroup
    lateinit var playerSection: View
    private lateinit var playerFrame: View
    private lateinit var seekBackLabel: TextView
    private lateinit var seekForwardLabel: TextView

    /**
     * One client per activity, handed to every PlayerManager that ensurePlayerManager builds, so
     * they share OkHttp's connection pool.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    lateinit var repository: YoutubeRepository
    lateinit var playerManager: PlayerManager
    lateinit var searchHistory: SearchHistory
    lateinit var resultsAdapter: SearchResultsAdapter
    private lateinit var homeFeedCache: HomeFeedCache
    /**
     * Only replaced by a non-empty fetch, so an empty or failed refresh keeps the last good feed
     * in use.
     */
    private var cachedFeedItems: List<VideoItem> = emptyList()
    var feedLoading = false
    /**
     * Becomes true only at the end of ensurePlayerManager; before that, reading the lateinit
     * playerManager would throw.
     */
    var playerReady = false
    private var isFullscreen = false
    private var prewarmJob: Job? = null

    var currentStreams: StreamSet? = null
    var currentThumbnailUrl: String = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved until a video is set, and the position is saved only when the player
        // exists.
        val streams = currentStreams ?: return
        outState.putString("restore_url", streams.pageUrl)
        outState.putString("restore_title", streams.title)
        outState.putString("restore_uploader", streams.uploader)
        outState.putString("restore_thumbnail", currentThumbnailUrl)
        if (playerReady) outState.putLong("restore_position_ms", playerManager.player.currentPosition)
        outState.putBoolean("restore_fullscreen", isFullscreen)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isFullscreen) {
            // Fit the player frame to the new screen height, keeping a minimum of 220dp
            val metrics = resources.displayMetrics
            // Example: 1080 px high at density 2.0 gives 540 dp, minus 32 is 508 dp, converted
            // back to pixels; a 400 px screen gives 168 dp, which is raised to 220.
            playerFrame.layoutParams.height =
                dpToPx(((metrics.heightPixels / metrics.density).toInt() - 32).coerceAtLeast(220))
            playerFrame.requestLayout()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this intent instead of the one that first launched
        // the activity.
        setIntent(intent)
        handleLocalFileIntent(intent)
    }

    private fun handleLocalFileIntent(intent: Intent) {
        val localUri = intent.getStringExtra("local_uri") ?: return
        val localTitle = intent.getStringExtra("local_title") ?: ""
        stopService(Intent(this, PlaybackService::class.java))

        // For a local file only the title and URI are known, so there is no separate audio, no
        // duration, no related videos and no subtitles.
        val streams = StreamSet(
            title = localTitle,
            uploader = "",
            durationSeconds = 0L,
            videoUrl = localUri,
            audioUrl = null,
            relatedVideos = emptyList(),
            subtitleTracks = emptyList()
        )
        currentStreams = streams
        currentThumbnailUrl = ""
        videoTitle.text = localTitle
        videoMeta.text = ""
        statusText.text = ""
        hideSuggestions()
        playerView.visibility = View.VISIBLE
        feedSection.visibility = View.GONE
        playerSection.visibility = View.VISIBLE
        // Nullable lookup, so a controller layout without this button is simply skipped.
        playerView.findViewById<View?>(R.id.playerDownloadButton)?.visibility = View.GONE
        hidePlayerPoster(); hidePlayerError(); hideEndScreen(); hideRelatedSection()
        // Must run before playUrl, because playerManager is lateinit and is first assigned there.
        ensurePlayerManager()
        playerManager.playUrl(localUri)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; everything else, and every key while no video is
        // loaded, goes to default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        if (!isVideoLoaded()) return super.dispatchKeyEvent(event)
        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Center and Enter reach a focused text field or clickable view, such as a
                // controller button, before they toggle playback.
                if (shouldLetFocusedViewHandleCenter()) {
                    return super.dispatchKeyEvent(event)
                }
                val willPlay = togglePlayPause()
                playerView.showController()
                // Focus goes to the button now on screen: pause once playback starts, play once it
                // stops.
                focusPlayPauseButton(willPlay)
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left and Right seek by 10 s unless focus is on a view that moves sideways
                // itself: a text field, a spinner, the progress bar or a bottom tab.
                if (isHorizontalNavFocus()) return super.dispatchKeyEvent(event)
                seekBy(-10_000L, seekBackLabel); playerView.showController(); return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isHorizontalNavFocus()) return super.dispatchKeyEvent(event)
                seekBy(10_000L, seekForwardLabel); playerView.showController(); return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> { playerManager.player.play(); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> { playerManager.player.pause(); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                val willPlay = togglePlayPause()
                playerView.showController()
                focusPlayPauseButton(willPlay)
                return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> { seekBy(10_000L, seekForwardLabel); playerView.showController(); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> { seekBy(-10_000L, seekBackLabel); playerView.showController(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun shouldLetFocusedViewHandleCenter(): Boolean {
        val focused = currentFocus ?: return false
        return focused is EditText || focused.isClickable
    }

    private fun isHorizontalNavFocus(): Boolean {
        val focused = currentFocus ?: return false
        if (focused is EditText || focused is Spinner) return true
        return when (focused.id) {
            androidx.media3.ui.R.id.exo_progress,
            R.id.bottomHome, R.id.bottomShorts, R.id.bottomGame,
            R.id.bottomFiles, R.id.bottomMe -> true
            else -> false
        }
    }

    /**
     * Both the visible player and a set StreamSet are needed, so a hidden player with old streams
     * ignores playback keys.
     */
    private fun isVideoLoaded(): Boolean =
        playerView.visibility == View.VISIBLE && currentStreams != null

    private fun focusPlayPauseButton(willPlay: Boolean) {
        val id = if (willPlay) androidx.media3.ui.R.id.exo_pause else androidx.media3.ui.R.id.exo_play
        playerView.findViewById<View?>(id)?.requestFocus()
    }

    private fun loadHomeFeed() {
        lifecycleScope.launch {
            feedLoading = true
            // Skeletons appear only on a first load, so a cached feed stays on screen while it
            // refreshes.
            if (cachedFeedItems.isEmpty()) {
                loadingBar.visibility = View.VISIBLE
                statusText.text = getString(R.string.status_loading)
                resultsAdapter.showSkeletons(4)
            }
            val history = searchHistory.load()
            var items = if (history.isNotEmpty()) repository.loadPersonalizedFeed(history)
                        else repository.loadHomeFeed()
            // Fall back to the generic feed when the personalized one comes back empty
            if (items.isEmpty() && history.isNotEmpty()) items = repository.loadHomeFeed()
            // The cache file and the in-memory list are written only for a non-empty result.
            if (items.isNotEmpty()) { cachedFeedItems = items; homeFeedCache.save(items) }
            feedLoading = false
            // A feed that arrives late is not shown if the user has typed a search or opened the
            // player. An empty fetch with cached items leaves the screen unchanged.
            if (searchInput.text.isNullOrBlank() && playerSection.visibility != View.VISIBLE) {
                loadingBar.visibility = View.GONE
                if (items.isEmpty()) {
                    if (cachedFeedItems.isEmpty()) {
                        resultsAdapter.hideSkeletons(); statusText.text = getString(R.string.status_idle)
                        updateEmptyWatermark()
                    }
                } else showHomeFeed(items)
            }
            // Runs after every feed load, whether or not it returned items.
            prewarmPlayer()
        }
    }

    private fun ensurePlayerManager() {
        // Idempotent: later calls keep the existing manager.
        if (playerReady) return
        prewarmJob?.cancel(); prewarmJob = null
        playerManager = PlayerManager(this, okHttpClient)
        playerManager.applyWakeMode(); playerManager.bind(playerView); attachPlayerListener()
        // The flag is set only after bind and the listener are in place, so playback code never
        // sees a half-built manager.
        playerReady = true
    }

}
