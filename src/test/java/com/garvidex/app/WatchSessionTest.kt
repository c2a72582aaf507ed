/*
 * From the app's start with the video-site stand-in: the "Up next" end screen,
 * watch history (saved every 15 s, on pause and on close; resumed with a toast; near-start and
 * near-end positions dropped; Continue watching on Home), Share, and closing the player with X or
 * Back: picture-in-picture on a phone, closed on TV.
 */
package com.garvidex.app

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.garvidex.app.PlayerDriver.player
import com.garvidex.stubs.PacedAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The paced audio shadow moves the player's position with Robolectric's clock, so playing to a
 * time and waiting for the 15 s save both track real playback time instead of racing through the
 * media.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class WatchSessionTest {
    /**
     * Plays to 0.5 s, then presses fast forward three times; each press jumps ten seconds (the
     * step the near-end test relies on), which carries playback to the end and brings up the end
     * screen.
     */
    private fun toEnd(activity: MainActivity) {
        PlayerDriver.playTo(activity, 500)
        repeat(3) { PlayerDriver.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) }
    }

    @Test
    fun anEndedVideoCountsDownToItsFirstRelatedVideoOrPlaysItNowOrCancels() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        val overlay = activity.findViewById<View>(R.id.endScreenOverlay)
        val countdown = activity.findViewById<TextView>(R.id.upNextCountdown)
        // The first related item of the video now playing is the one the end screen offers; it is
        // read again after each switch because each video has its own related list.
        var next = activity.currentStreams!!.relatedItems.first()
        toEnd(activity)
        AppDriver.waitFor("the end screen") { overlay.visibility == View.VISIBLE }
        assertEquals(next.title, activity.findViewById<TextView>(R.id.upNextTitle).text.toString())
        val shown = mutableListOf<String>()
        // Each poll records the countdown text until the overlay hides, so polls within the same
        // second repeat a value; distinct() collapses those, and the result must be exactly 5 down
        // to 1 in order.
        AppDriver.waitFor("the countdown", 10) { shown += countdown.text.toString(); overlay.visibility != View.VISIBLE }
        assertEquals((5 downTo 1).map { "Playing in $it s" }, shown.distinct())
        AppDriver.waitFor("the next video") { activity.currentStreams?.pageUrl == next.url }

        // Now that the countdown has opened the next video, its own first related item is what
        // Play now should open.
        next = activity.currentStreams!!.relatedItems.first()
        toEnd(activity)
        AppDriver.waitFor("the end screen") { overlay.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.upNextPlayNowButton).performClick()
        // Play now hides the overlay at once, before the next video has loaded.
        assertEquals(View.GONE, overlay.visibility)
        AppDriver.waitFor("the next video", 5) { activity.currentStreams?.pageUrl == next.url }

        // The video playing now, which must still be playing after Cancel.
        val current = next.url
        toEnd(activity)
        AppDriver.waitFor("the end screen") { overlay.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.upNextCancelButton).performClick()
        // Six seconds is longer than the five-second countdown, so a countdown left running would
        // have switched videos by now.
        PlayerDriver.idle(6000)
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(current, activity.currentStreams?.pageUrl)
    }

    @Test
    fun positionIsSavedEvery15sOnPauseAndOnCloseThenResumedFromHomeWithAToast() {
        val controller = PlayerDriver.start()
        val activity = controller.get()
        val url = PlayerDriver.watchUrl("b7wNAeEuIBK")
        // Taken before opening, so the wait below shows the first save comes no sooner than 15 s
        // after the open.
        val openedAt = SystemClock.uptimeMillis()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        AppDriver.waitFor("the first periodic save", 30) { activity.watchHistory.find(url) != null }
        assertTrue(SystemClock.uptimeMillis() - openedAt >= 15_000)
        // Playback has gone on since the periodic save, so the saved position need only match
        // within a second.
        PlayerDriver.assertNear(activity.player.currentPosition / 1000, activity.watchHistory.find(url)!!.positionSeconds, 1)

        PlayerDriver.playTo(activity, 18_000)
        // Pausing the activity saves the exact current position, hence equality rather than a
        // tolerance.
        controller.pause()
        assertEquals(activity.player.currentPosition / 1000, activity.watchHistory.find(url)!!.positionSeconds)
        controller.resume()
        // After resuming, the play key restarts playback before it moves on to 20 s.
        PlayerDriver.key(activity, KeyEvent.KEYCODE_MEDIA_PLAY)
        PlayerDriver.playTo(activity, 20_000)
        val closedAt = activity.player.currentPosition / 1000
        activity.findViewById<View>(R.id.playerCloseButton).performClick()
        // The close button saves the exact position at which it was pressed.
        assertEquals(closedAt, activity.watchHistory.find(url)!!.positionSeconds)

        // Home lists it under Continue watching; tapping it resumes there.
        activity.findViewById<View>(R.id.bottomHome).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        val rows = AppDriver.rowTexts(list)
        // Row 0 is the Continue watching heading and row 1 is the video's title.
        assertEquals(activity.getString(R.string.history_continue_watching), rows[0])
        assertEquals(PlayerDriver.streamJson("b7wNAeEuIBK").getString("title"), rows[1])
        PlayerDriver.tapRow(list, 1)
        AppDriver.waitFor("the resumed video") { activity.currentStreams?.pageUrl == url }
        // Positions are in milliseconds here: the saved seconds times 1000, compared within a
        // tolerance.
        PlayerDriver.assertNear(closedAt * 1000, activity.player.currentPosition)
        // The toast shows the resumed position as formatted by formatDuration.
        assertEquals(activity.getString(R.string.history_resumed, formatDuration(closedAt)), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun nearStartAndNearEndPositionsAreDroppedAndShareSendsTitleAndUrl() {
        val controller = PlayerDriver.start()
        val activity = controller.get()
        val url = PlayerDriver.watchUrl("Co7Ywo4XbBy")
        PlayerDriver.open(activity, "Co7Ywo4XbBy")
        // One second in counts as near the start, so closing keeps no entry.
        PlayerDriver.playTo(activity, 1000)
        activity.findViewById<View>(R.id.playerCloseButton).performClick()
        assertNull(activity.watchHistory.find(url))

        PlayerDriver.open(activity, "Co7Ywo4XbBy")
        PlayerDriver.playTo(activity, 6000)
        controller.pause()
        // At 6 s the position is kept and saved on pause.
        assertEquals(6L, activity.watchHistory.find(url)!!.positionSeconds)
        controller.resume()
        // Ten seconds on, the 24 s video is within its last ten: the entry goes.
        PlayerDriver.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // Share is tapped before closing; its chooser is checked after the history assertion.
        activity.findViewById<View>(R.id.playerShareButton).performClick()
        activity.findViewById<View>(R.id.playerCloseButton).performClick()
        assertNull(activity.watchHistory.find(url))

        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the title, a newline, then the watch URL.
        assertEquals("${PlayerDriver.streamJson("Co7Ywo4XbBy").getString("title")}\n$url", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun backEntersPipOnAPhoneAndCloseSavesStopsAndShowsTheFeed() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        PlayerDriver.playTo(activity, 6000)
        // On a phone, Back keeps the player alive in picture-in-picture instead of closing it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(View.VISIBLE, activity.playerSection.visibility)

        // Closing from picture-in-picture still saves the position and goes through the same close
        // path as on TV.
        activity.findViewById<View>(R.id.playerCloseButton).performClick()
        assertClosed(activity, 6)
    }

    @Test
    fun backOnTvClosesThePlayer() {
        val uiMode = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        // The TV mode is set before the activity starts, so the activity sees it from the start.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        PlayerDriver.playTo(activity, 6000)
        activity.onBackPressedDispatcher.onBackPressed()
        assertClosed(activity, 6)
    }

    /**
     * Checks that closing saved the position, stopped the player, emptied its playlist and swapped
     * the player section for the feed; the watch URL is fixed, so it only fits tests that play
     * b7wNAeEuIBK.
     */
    private fun assertClosed(activity: MainActivity, seconds: Long) {
        assertEquals(seconds, activity.watchHistory.find(PlayerDriver.watchUrl("b7wNAeEuIBK"))!!.positionSeconds)
        assertEquals(Player.STATE_IDLE, activity.player.playbackState)
        assertEquals(0, activity.player.mediaItemCount)
        assertEquals(View.GONE, activity.playerSection.visibility)
        assertEquals(View.VISIBLE, activity.feedSection.visibility)
    }
}
