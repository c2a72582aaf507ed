/*
 * From the app's start with the video-site stand-in: a tapped row plays the
 * stand-in's best source and the poster goes once the player is ready; taps, double taps, keys,
 * speed, lock and fullscreen; the More menu's quality (a DASH height too), subtitle and
 * picture-in-picture choices; volume and brightness swipes.
 */
package com.garvidex.app

import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import com.garvidex.app.PlayerDriver.mediaPath
import com.garvidex.app.PlayerDriver.player
import com.garvidex.stubs.PacedAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlayerTest {
    @Test
    fun tappedRowPlaysTheBestSourceAndThePosterHidesWhenReady() {
        val activity = PlayerDriver.start().get()
        val poster = activity.findViewById<View>(R.id.playerPoster)
        PlayerDriver.tapRow(activity.findViewById(R.id.resultsList), 0)
        assertEquals(View.VISIBLE, poster.visibility)

        AppDriver.waitFor("the player to be ready") { activity.player.playbackState == Player.STATE_READY }
        assertEquals(View.GONE, poster.visibility)
        // Auto takes the tallest stream with sound up to 1080p before DASH or merged pairs.
        val id = activity.currentStreams!!.pageUrl.substringAfter("v=")
        val streams = PlayerDriver.streamJson(id).getJSONArray("videoStreams")
        val best = (0 until streams.length()).map { streams.getJSONObject(it) }
            .filter { !it.getBoolean("videoOnly") && it.getInt("height") <= 1080 }.maxBy { it.getInt("height") }
        assertEquals(best.getString("url"), activity.player.currentMediaItem?.localConfiguration?.uri.toString())
        PlayerDriver.playTo(activity, 1000)
    }

    @Test
    fun tapsKeysSpeedLockAndFullscreenDriveThePlayer() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        val view = activity.playerView
        val centre = activity.findViewById<View>(R.id.centerPlayPauseIcon)
        PlayerDriver.playTo(activity, 12_000)
        view.hideController()

        // The first tap shows the controls; the next one pauses, with the centre icon.
        PlayerDriver.tap(view, view.width / 2f, 50f)
        PlayerDriver.idle(400)
        assertTrue(view.isControllerFullyVisible && activity.player.isPlaying)
        PlayerDriver.tap(view, view.width / 2f, 50f)
        PlayerDriver.idle(400)
        assertFalse(activity.player.playWhenReady)
        assertEquals(View.VISIBLE, centre.visibility)

        // Double taps: left third back 10 s, right third forward 10 s, middle plays again.
        var before = activity.player.currentPosition
        PlayerDriver.tap(view, 10f, 50f, twice = true)
        PlayerDriver.assertNear(before - 10_000, activity.player.currentPosition)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seekBackLabel).visibility)
        before = activity.player.currentPosition
        PlayerDriver.tap(view, view.width - 10f, 50f, twice = true)
        PlayerDriver.assertNear(before + 10_000, activity.player.currentPosition)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.seekForwardLabel).visibility)
        PlayerDriver.tap(view, view.width / 2f, 50f, twice = true)
        assertTrue(activity.player.playWhenReady)

        // The controls' centre button pauses and plays, and tells which it does next.
        val control = view.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)
        view.showController()
        assertTrue(control.isShown)
        control.performClick()
        PlayerDriver.idle(100)
        assertFalse(activity.player.playWhenReady)
        assertEquals(activity.getString(androidx.media3.ui.R.string.exo_controls_play_description), control.contentDescription)
        control.performClick()
        PlayerDriver.idle(100)
        assertTrue(activity.player.playWhenReady)
        assertEquals(activity.getString(androidx.media3.ui.R.string.exo_controls_pause_description), control.contentDescription)

        // Keys: D-pad left and right seek, centre and the media keys play and pause.
        before = activity.player.currentPosition
        assertTrue(PlayerDriver.key(activity, KeyEvent.KEYCODE_DPAD_LEFT))
        PlayerDriver.assertNear(before - 10_000, activity.player.currentPosition)
        PlayerDriver.key(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        PlayerDriver.assertNear(before, activity.player.currentPosition)
        PlayerDriver.key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(activity.player.playWhenReady)
        PlayerDriver.key(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.player.playWhenReady)

        // The speed button steps through the eight speeds and back to 1×.
        val speed = activity.findViewById<TextView>(R.id.playerSpeedButton)
        val steps = (1..8).map { speed.performClick(); speed.text.toString() to activity.player.playbackParameters.speed }
        val speeds = listOf(1.25f, 1.5f, 2f, 3f, 0.25f, 0.5f, 0.75f, 1f)
        assertEquals(speeds.map { activity.formatSpeedLabel(it) to it }, steps)
        // A long press opens the custom speed dialog; OK applies the slider's speed.
        speed.performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun slider(v: View): SeekBar? =
            v as? SeekBar ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { slider(g.getChildAt(it)) } }
        slider(dialog.window!!.decorView)!!.progress = 145
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        PlayerDriver.idle(100)
        assertEquals("1.7×" to 1.7f, speed.text.toString() to activity.player.playbackParameters.speed)

        // Lock freezes the orientation and keeps the controls on screen.
        activity.findViewById<View>(R.id.playerLockButton).performClick()
        PlayerDriver.idle(6000)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.requestedOrientation)
        assertTrue(view.isControllerFullyVisible)

        // Fullscreen grows the frame and hides title, related and bottom bar; Back leaves it.
        val frame = activity.findViewById<View>(R.id.playerFrame)
        val chrome = listOf(R.id.videoTitle, R.id.relatedList, R.id.bottomNav).map { activity.findViewById<View>(it) }
        val height = frame.layoutParams.height
        activity.findViewById<View>(R.id.playerFullscreenButton).performClick()
        assertTrue(frame.layoutParams.height > height)
        assertTrue(chrome.all { it.visibility == View.GONE })
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(height, frame.layoutParams.height)
        assertTrue(chrome.all { it.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, activity.playerSection.visibility)
    }

    @Test
    fun moreMenuSwitchesQualityAndSubtitlesInPlaceAndEntersPip() {
        // Robolectric has no AAC decoder: this one hands on the PCM the stand-in's DASH segments
        // carry in their AAC track, so the manifest's audio plays.
        val aac = MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 16000, 2)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.stub.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build())
        ShadowMediaCodec.addDecoder("c2.stub.aac.decoder", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
        val activity = PlayerDriver.start().get()
        val id = "FaqU6mZh35E"
        PlayerDriver.open(activity, id)
        PlayerDriver.playTo(activity, 3000)

        // Heights above 1080p are video-only: offered because the stand-in gives a DASH manifest.
        val heights = PlayerDriver.streamJson(id).getJSONArray("videoStreams").let { a ->
            (0 until a.length()).map { a.getJSONObject(it).getInt("height") }.distinct().sortedDescending()
        }
        var menu = PlayerDriver.moreMenu(activity)
        assertEquals(listOf("Auto") + heights.map { "${it}p" } + "Audio only", PlayerDriver.titles(menu, 0))
        var position = activity.player.currentPosition
        PlayerDriver.choose(menu, 0, "360p")
        assertEquals("/media/$id/18", activity.mediaPath)
        PlayerDriver.assertNear(position, activity.player.currentPosition)
        PlayerDriver.playTo(activity, position + 500)

        // Subtitles: Off and one entry per language; a choice replays with that track.
        menu = PlayerDriver.moreMenu(activity)
        assertEquals(listOf("Off", "en", "es"), PlayerDriver.titles(menu, 1))
        position = activity.player.currentPosition
        PlayerDriver.choose(menu, 1, "es")
        val track = activity.player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single()
        assertEquals("/subs/$id/es.vtt", track.uri.path)
        PlayerDriver.assertNear(position, activity.player.currentPosition)
        assertEquals("/media/$id/18", activity.mediaPath)

        // 1440p replays the manifest at the same place with the track size pinned; Auto unpins.
        PlayerDriver.playTo(activity, position + 500)
        position = activity.player.currentPosition
        PlayerDriver.choose(PlayerDriver.moreMenu(activity), 0, "1440p")
        assertEquals("/dash/$id.mpd", activity.mediaPath)
        PlayerDriver.assertNear(position, activity.player.currentPosition)
        val pin = activity.player.trackSelectionParameters
        assertEquals(listOf(2560, 1440, 2560, 1440), listOf(pin.minVideoWidth, pin.minVideoHeight, pin.maxVideoWidth, pin.maxVideoHeight))
        PlayerDriver.playTo(activity, position + 500)
        assertTrue(activity.player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO))
        PlayerDriver.choose(PlayerDriver.moreMenu(activity), 0, "Auto")
        assertEquals(listOf(0, Int.MAX_VALUE), activity.player.trackSelectionParameters.let { listOf(it.minVideoHeight, it.maxVideoHeight) })

        menu = PlayerDriver.moreMenu(activity)
        menu.menu.performIdentifierAction(menu.menu.getItem(2).itemId, 0)
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun swipesOnTheRightAndLeftThirdsSetVolumeAndBrightness() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, "b7wNAeEuIBK")
        PlayerDriver.playTo(activity, 500)
        val view = activity.playerView
        val indicator = activity.findViewById<TextView>(R.id.gestureIndicator)
        val audio = activity.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)

        // Up by half the player's height on the right third: half the volume range more. With the
        // controls showing, a tap would pause; a swipe leaves playback going.
        view.showController()
        PlayerDriver.swipe(view, view.width - 10f, view.height * 0.75f, view.height * 0.25f)
        val volume = 2 + max / 2
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("Volume ${volume * 100 / max}%", indicator.text.toString())
        assertEquals(View.VISIBLE, indicator.visibility)
        PlayerDriver.idle(400)
        assertTrue(activity.player.isPlaying)

        // Down by a quarter on the left third: from the system level (taken as 50%) to 25%.
        view.showController()
        PlayerDriver.swipe(view, 10f, view.height * 0.25f, view.height * 0.5f)
        assertEquals(0.25f, activity.window.attributes.screenBrightness)
        assertEquals("Brightness 25%", indicator.text.toString())
        PlayerDriver.idle(1000)
        assertEquals(View.GONE, indicator.visibility)
        assertTrue(activity.player.isPlaying)
    }
}
