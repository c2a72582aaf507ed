/*
 * Holds the main screen's state: it builds a shared HTTP client, warms up a PlayerManager on a
 * background coroutine and hands it to the main thread, then fills the results list with the home
 * feed, with up to five recently watched entries placed under a header in front.
 */
package com.garvidex.app

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class MainActivity : AppCompatActivity() {

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    internal lateinit var playerManager: PlayerManager
    internal lateinit var resultsAdapter: SearchResultsAdapter
    internal lateinit var watchHistory: WatchHistory
    internal lateinit var statusText: TextView

    private val playerListener = object : Player.Listener {}

    // home feed
    private var cachedFeedItems = emptyList<VideoItem>()
    internal var showingHomeFeed = false

    // 后台预热的 播放器 态
    internal var playerReady = false
    private var prewarmJob: kotlinx.coroutines.Job? = null

    private fun prewarmPlayer() {
        // Returns early when a player is already ready or a warm-up is still running, so at most
        // one PlayerManager is built at a time.
        if (playerReady || prewarmJob?.isActive == true) return
        prewarmJob = lifecycleScope.launch(Dispatchers.Default) {
            val pm = PlayerManager(this@MainActivity, okHttpClient)
            // set once the main thread has taken ownership of the player
            var transferred = false
            try {
                withContext(Dispatchers.Main) {
                    playerManager = pm
                    transferred = true
                    attachPlayerListener()
                    playerReady = true
                }
            } finally {
                // If the job is cancelled before the main-thread handoff, withContext throws, and
                // the player nobody owns is released here instead of leaking.
                if (!transferred) pm.release()
            }
        }
    }

    internal fun attachPlayerListener() {
        playerManager.player.addListener(playerListener)
    }

    private fun showHomeFeed(items: List<VideoItem>) {
        cachedFeedItems = items
        showingHomeFeed = true
        // prepend recently watched
        val history = watchHistory.load().take(5).map { entry ->
            VideoItem(entry.title, entry.uploader, entry.durationSeconds, entry.pageUrl, entry.thumbnailUrl)
        }
        if (history.isNotEmpty()) {
            val header = getString(R.string.history_continue_watching)
            resultsAdapter.submitWithHeader(header, history, items)
        } else {
            resultsAdapter.submit(items)
        }
        // Clears any earlier status message once the feed is on screen.
        statusText.text = ""
        updateEmptyWatermark()
    }

}
