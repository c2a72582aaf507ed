/*
 * Test support for watching: starts MainActivity as the launcher hands it over, opens a video
 * the way a user does (a watch link typed into the search box and sent with the IME search action,
 * or a tap on a row), runs the main looper until playback gets somewhere, and makes the taps,
 * swipes, key presses and menu choices a user makes on the player. Tests that use it run with
 * the paced audio output stand-in, so playback advances with Robolectric's clock.
 */
package com.garvidex.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.PopupMenu
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import java.net.URL
import java.time.Duration
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPopupMenu

object PlayerDriver {
    /** MainActivity started with [intent], once its home feed has loaded and its player is built. */
    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        AppDriver.site
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        AppDriver.waitFor("the home feed") { !controller.get().feedLoading && controller.get().playerReady }
        return controller
    }

    fun watchUrl(id: String) = "https://www.youtube.com/watch?v=$id"

    /** Types [id]'s watch link into the search box and sends it, then waits for its streams. */
    fun open(activity: MainActivity, id: String) {
        val input = activity.findViewById<EditText>(R.id.searchInput)
        input.setText(watchUrl(id))
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppDriver.waitFor("$id to load") { activity.currentStreams?.pageUrl == watchUrl(id) }
    }

    /** Taps row [position] of [list] as laid out on screen. */
    fun tapRow(list: RecyclerView, position: Int) {
        list.scrollToPosition(position)
        idle(50)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    val MainActivity.player: ExoPlayer get() = playerManager.getPlayer()

    /** The site path of what the player has loaded, e.g. /media/{id}/22. */
    val MainActivity.mediaPath: String? get() = player.currentMediaItem?.localConfiguration?.uri?.path

    /** Runs until the player is playing past [ms]. */
    fun playTo(activity: MainActivity, ms: Long, seconds: Long = 30) =
        AppDriver.waitFor("playback past $ms ms", seconds) {
            activity.player.isPlaying && activity.player.currentPosition > ms
        }

    /** Positions are read while playback runs on its own thread, so they match within [slack]. */
    fun assertNear(expected: Long, actual: Long, slack: Long = 1000) =
        assertTrue("expected about $expected, was $actual", abs(actual - expected) <= slack)

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The stand-in's stream details of [id] (/api/stream). */
    fun streamJson(id: String) = JSONObject(URL(AppDriver.site.baseUrl() + "/api/stream?v=$id").readText())

    private fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A tap at (x, y) on [view]; [twice] makes it a double tap. */
    fun tap(view: View, x: Float, y: Float, twice: Boolean = false) {
        repeat(if (twice) 2 else 1) {
            val down = SystemClock.uptimeMillis()
            touch(view, MotionEvent.ACTION_DOWN, x, y, down)
            idle(30)
            touch(view, MotionEvent.ACTION_UP, x, y, down)
            idle(80)
        }
    }

    /** A vertical drag on [view] at [x] from [fromY] to [toY]. */
    fun swipe(view: View, x: Float, fromY: Float, toY: Float) {
        val down = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, fromY, down)
        for (y in listOf((fromY + toY) / 2, toY)) {
            idle(20)
            touch(view, MotionEvent.ACTION_MOVE, x, y, down)
        }
        touch(view, MotionEvent.ACTION_UP, x, toY, down)
    }

    /** Presses and releases [code], as a remote or keyboard does. */
    fun key(activity: MainActivity, code: Int): Boolean =
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }

    /** Opens the player's More menu. */
    fun moreMenu(activity: MainActivity): PopupMenu {
        activity.findViewById<View>(R.id.playerMoreButton).performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /** The titles of submenu [index] of [menu]. */
    fun titles(menu: PopupMenu, index: Int): List<String> {
        val sub = menu.menu.getItem(index).subMenu!!
        return (0 until sub.size()).map { sub.getItem(it).title.toString() }
    }

    /** Chooses the item titled [title] in submenu [index] of [menu]. */
    fun choose(menu: PopupMenu, index: Int, title: String) {
        val sub: Menu = menu.menu.getItem(index).subMenu!!
        val item = (0 until sub.size()).map { sub.getItem(it) }.first { it.title == title }
        menu.menu.performIdentifierAction(item.itemId, 0)
    }
}
