/*
 * The player listener's recovery chain, with the video-site stand-in refusing or
 * dropping media requests as a host does: a 360p single stream, the 480p merged pair, the AVC
 * pair after a decoder failure, one automatic retry after 1.5 s, one re-resolve after a bad HTTP
 * status, then the error overlay with its detail line, whose Retry reloads at the same position.
 */
package com.garvidex.app

import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import com.garvidex.app.PlayerDriver.mediaPath
import com.garvidex.app.PlayerDriver.player
import com.garvidex.stubs.PacedAudioTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class RecoveryTest {
    private val id = "b7wNAeEuIBK"

    @After
    fun answerAgain() = AppDriver.site.allowAll()

    @Test
    fun refusedStreamsGoToTheMergedPairThenReResolveThenTheOverlayWhoseRetryKeepsThePosition() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, id)
        PlayerDriver.playTo(activity, 5000)
        AppDriver.site.refuse("/media/$id/", 403)

        // 360p is refused: that stream is the 360p fallback itself, so the 480p merged pair plays.
        val menu = PlayerDriver.moreMenu(activity)
        val position = activity.player.currentPosition
        PlayerDriver.choose(menu, 0, "360p")
        AppDriver.waitFor("the merged pair") { activity.mediaPath == "/media/$id/135" }
        PlayerDriver.assertNear(position, activity.player.currentPosition)

        // The pair is refused too: the streams are resolved once more (Auto again), then the overlay.
        val overlay = activity.findViewById<View>(R.id.playerErrorOverlay)
        AppDriver.waitFor("the error overlay", 30) { overlay.visibility == View.VISIBLE }
        assertEquals("/media/$id/22", activity.mediaPath)
        assertEquals(
            "Playback failed\ncode 2004 · io_bad_http_status · InvalidResponseCodeException: Response code: 403",
            activity.findViewById<TextView>(R.id.playerErrorText).text.toString(),
        )

        AppDriver.site.allowAll()
        activity.findViewById<View>(R.id.playerRetryButton).performClick()
        assertEquals(View.GONE, overlay.visibility)
        AppDriver.waitFor("the reloaded video") { activity.player.isPlaying }
        PlayerDriver.assertNear(position, activity.player.currentPosition)
    }

    @Test
    fun droppedConnectionsTry360pThenRetryOnceAfterAPauseThenShowTheOverlay() {
        val activity = PlayerDriver.start().get()
        AppDriver.site.refuse("/media/$id/", 0)
        PlayerDriver.open(activity, id)
        val overlay = activity.findViewById<View>(R.id.playerErrorOverlay)
        assertEquals("/media/$id/22", activity.mediaPath)
        AppDriver.waitFor("the 360p stream to fail too", 30) {
            activity.mediaPath == "/media/$id/18" && activity.player.playerError != null
        }
        // No overlay yet: the one automatic retry comes 1.5 s later, and fails again.
        PlayerDriver.idle(1400)
        assertEquals("/media/$id/18", activity.mediaPath)
        assertEquals(View.GONE, overlay.visibility)
        AppDriver.waitFor("the retry", 5) { activity.mediaPath == "/media/$id/22" }
        AppDriver.waitFor("the error overlay", 30) { overlay.visibility == View.VISIBLE }
        val text = activity.findViewById<TextView>(R.id.playerErrorText).text.toString()
        assertEquals("Playback failed\ncode 2001 · io_network_connection_failed", text.substringBefore(" · Http"))
    }

    @Test
    fun aDecoderFailureSwitchesToTheAvcPairInPlace() {
        val activity = PlayerDriver.start().get()
        PlayerDriver.open(activity, id)
        PlayerDriver.playTo(activity, 3000)
        val position = activity.player.currentPosition
        // No decoder runs under Robolectric: the failure is raised on the player's thread, as a
        // video renderer raises it.
        activity.player.createMessage { _, _ ->
            throw ExoPlaybackException.createForRenderer(
                IllegalStateException("decoder init"), "MediaCodecVideoRenderer", 0, null,
                C.FORMAT_HANDLED, false, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            )
        }.send()
        // The tallest AVC video-only stream with the best M4A audio.
        AppDriver.waitFor("the AVC pair") { activity.mediaPath == "/media/$id/137" }
        PlayerDriver.assertNear(position, activity.player.currentPosition)
        PlayerDriver.playTo(activity, position + 500)
    }
}
