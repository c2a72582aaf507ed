/*
 * The launcher hands over to MainActivity, which draws the home feed from the
 * video-site stand-in: trending, or built from the search history, with "Continue watching" rows
 * from the watch history on top.
 */
package com.garvidex.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity against the local site and checks which rows its home feed draws. One test
 * times the splash hand-off and then expects a trending feed. The other saves one search and one
 * half-watched video, then expects a feed built from that search under a watch-history header and
 * row. feedRows returns only once the list is filled and loading is over, because rows arrive
 * after setup returns.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        // Reading AppDriver.site sets the site up before any activity fetches from it.
        AppDriver.site
    }

    private fun feedRows(intent: Intent? = null): List<String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        var rows = emptyList<String>()
        AppDriver.waitFor("the home feed") {
            rows = AppDriver.rowTexts(list)
            // Empty rows are not bound yet, so the wait continues until every row has text and
            // feedLoading is false.
            rows.isNotEmpty() && rows.none { it.isEmpty() } && !activity.feedLoading
        }
        return rows
    }

    @Test
    fun splashHandsOverToMainActivityWhichShowsTrending() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At 300 ms the splash has started nothing, and by 400 ms it has handed over, so its delay
        // lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // The trending feed shows the site's first 20 titles in the site's order.
        assertEquals(AppDriver.siteTitles("/api/trending").take(20), feedRows(next))
    }

    @Test
    fun feedComesFromSearchHistoryUnderContinueWatching() {
        SearchHistory(context).save("guitar")
        WatchHistory(context).save(
            pageUrl = "https://www.youtube.com/watch?v=aaaaaaaaaaa", title = "Half watched",
            uploader = "Someone", thumbnailUrl = "", durationSeconds = 600, positionSeconds = 120,
        )
        // Expects the header in row 0 and the half-watched entry in row 1, followed by the first 8
        // search results for the saved query.
        val rows = feedRows()
        assertEquals(context.getString(R.string.history_continue_watching), rows[0])
        assertEquals("Half watched", rows[1])
        assertEquals(AppDriver.siteTitles("/api/search", "guitar").take(8), rows.drop(2))
    }
}
