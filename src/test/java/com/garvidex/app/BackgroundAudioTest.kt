/*
 * Background audio: "Play as music" from a row's menu or the player's button starts
 * PlaybackService with the best audio stream, which plays it in the foreground with its
 * notification and publishes what it plays; turning the screen off hands a playing video's audio
 * over to the service, and coming back takes it back; a saved file plays there too; the Me dialog
 * stops it. Where Android would start or stop the service, the test does it with the intent the
 * app sent.
 */
package com.garvidex.app

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import androidx.recyclerview.widget.RecyclerView
import com.garvidex.stubs.PacedAudioTrack
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class BackgroundAudioTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        AppDriver.site
    }

    private fun home(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.resultsList)
        AppDriver.waitFor("the home feed") { !activity.feedLoading && AppDriver.rowTexts(list).isNotEmpty() }
        return controller
    }

    /** The id of the trending video at [position], which the home feed shows in that row. */
    private fun trendingId(position: Int): String =
        JSONObject(URL(AppDriver.site.baseUrl() + "/api/trending").readText())
            .getJSONArray("items").getJSONObject(position).getString("id")

    /** The stand-in's audio stream of [id] with the highest bitrate. */
    private fun bestAudioUrl(id: String): String {
        val audio = JSONObject(URL(AppDriver.site.baseUrl() + "/api/stream?v=$id").readText())
            .getJSONArray("audioStreams")
        return (0 until audio.length()).map { audio.getJSONObject(it) }
            .maxBy { it.getInt("bitrate") }.getString("url")
    }

    /** Does what Android does with the service start the app asked for. */
    private fun runStartedService(): ServiceController<PlaybackService> {
        val intent = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, intent.component?.className)
        return Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1)
    }

    private fun assertServiceStopped() =
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)

    @Test
    fun rowMenuPlaysAsMusicInTheServiceUntilTheMeDialogStopsIt() {
        val controller = home()
        val activity = controller.get()
        val id = trendingId(0)
        val title = AppDriver.rowTexts(activity.findViewById(R.id.resultsList))[0]
        AppDriver.rowView(activity.findViewById(R.id.resultsList), 0)
            .findViewById<View>(R.id.rowMenuButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val playAsMusic = (0 until menu.size()).map { menu.getItem(it) }
            .first { it.title == app.getString(R.string.play_as_music) }
        menu.performIdentifierAction(playAsMusic.itemId, 0)
        AppDriver.waitFor("the service start") { shadowOf(app).peekNextStartedService() != null }

        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(bestAudioUrl(id), intent.getStringExtra(PlaybackService.EXTRA_AUDIO_URL))
        assertEquals(title, intent.getStringExtra(PlaybackService.EXTRA_TITLE))
        assertEquals("https://www.youtube.com/watch?v=$id", intent.getStringExtra(PlaybackService.EXTRA_PAGE_URL))
        val service = runStartedService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        AppDriver.waitFor("the service playing") {
            PlaybackService.isPlaying && PlaybackService.currentPositionMs >= 2_000
        }
        assertEquals(title, PlaybackService.currentTitle)
        // The player behind the session that the system's media controls reach.
        val controls = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            "com.android.systemui", 0, 0, 0, 0, false, Bundle.EMPTY)
        val player = service.get().onGetSession(controls)!!.player
        assertTrue(C.TRACK_TYPE_VIDEO in player.trackSelectionParameters.disabledTrackTypes)

        // Back in the app, the status line tells where the sound comes from.
        controller.pause().resume()
        assertEquals(app.getString(R.string.status_playing_background), activity.statusText.text.toString())

        activity.findViewById<View>(R.id.bottomMe).performClick()
        AppDriver.clickItem(AppDriver.latestDialog(), app.getString(R.string.stop_background_audio))
        assertServiceStopped()
        service.destroy()
        assertFalse(PlaybackService.isPlaying)
        activity.findViewById<View>(R.id.bottomMe).performClick()
        assertFalse(app.getString(R.string.stop_background_audio) in AppDriver.dialogItems(AppDriver.latestDialog()))
    }

    @Test
    fun screenOffHandsTheVideoAudioOverAndResumeTakesItBack() {
        val controller = home()
        val activity = controller.get()
        val id = trendingId(3)
        AppDriver.rowView(activity.findViewById(R.id.resultsList), 3).performClick()
        AppDriver.waitFor("the video playing") {
            activity.playerReady && activity.playerManager.getPlayer().let { it.isPlaying && it.currentPosition >= 2_000 }
        }
        val player = activity.playerManager.getPlayer()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)

        power.setIsInteractive(false)
        val position = player.currentPosition
        controller.pause()
        assertEquals(position, shadowOf(app).peekNextStartedService().getLongExtra(PlaybackService.EXTRA_POSITION_MS, -1))
        assertEquals(Player.STATE_IDLE, player.playbackState)
        val service = runStartedService()
        AppDriver.waitFor("the service past the hand-over point") {
            PlaybackService.isPlaying && PlaybackService.currentPositionMs > position
        }

        val furthest = PlaybackService.currentPositionMs
        power.setIsInteractive(true)
        controller.resume()
        assertServiceStopped()
        service.destroy()
        AppDriver.waitFor("the video playing again") { player.isPlaying }
        assertTrue(player.currentPosition >= furthest)

        // The player's own button moves the video to the service from the start of its best audio.
        activity.findViewById<View>(R.id.playerMusicButton).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(bestAudioUrl(id), intent.getStringExtra(PlaybackService.EXTRA_AUDIO_URL))
        assertEquals(0L, intent.getLongExtra(PlaybackService.EXTRA_POSITION_MS, -1))
        assertEquals(View.GONE, activity.playerSection.visibility)
    }

    @Test
    fun aSavedFileOpenedFromFilesPlaysAsMusicInTheService() {
        val song = File(app.filesDir, "Summer Pop Hits Mix.wav")
        song.writeBytes(URL(AppDriver.site.baseUrl() + "/media/${trendingId(3)}/251").readBytes())
        val uri = Uri.fromFile(song).toString()
        // The intent the Files screen sends for a saved file.
        val open = Intent(app, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_LOCAL_URI, uri).putExtra(MainActivity.EXTRA_LOCAL_TITLE, song.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        AppDriver.waitFor("the file playing") { activity.playerReady && activity.playerManager.getPlayer().isPlaying }

        activity.findViewById<View>(R.id.playerMusicButton).performClick()
        assertEquals(uri, shadowOf(app).peekNextStartedService().getStringExtra(PlaybackService.EXTRA_AUDIO_URL))
        val service = runStartedService()
        AppDriver.waitFor("the file playing in the service") {
            PlaybackService.isPlaying && PlaybackService.currentPositionMs >= 2_000
        }
        assertEquals(song.name, PlaybackService.currentTitle)
        service.destroy()
    }
}
