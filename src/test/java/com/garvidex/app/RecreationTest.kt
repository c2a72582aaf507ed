/*
 * From the app's start with the video-site stand-in: after recreation the loaded
 * video reloads at its position and fullscreen comes back; a local file handed over as the Files
 * screen hands it (URI and title) plays with the download button hidden, and Retry
 * replays the file itself.
 */
package com.garvidex.app

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import com.garvidex.app.PlayerDriver.player
import com.garvidex.stubs.PacedAudioTrack
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class RecreationTest {
    @Test
    fun recreationReloadsTheVideoAtItsPositionInFullscreen() {
        val controller = PlayerDriver.start()
        PlayerDriver.open(controller.get(), "b7wNAeEuIBK")
        PlayerDriver.playTo(controller.get(), 5000)
        controller.get().findViewById<View>(R.id.playerFullscreenButton).performClick()
        val position = controller.get().player.currentPosition

        val activity = controller.recreate().get()
        AppDriver.waitFor("the reloaded video") { activity.playerReady && activity.player.isPlaying }
        assertEquals(PlayerDriver.watchUrl("b7wNAeEuIBK"), activity.currentStreams!!.pageUrl)
        PlayerDriver.assertNear(position, activity.player.currentPosition)
        assertEquals(View.GONE, activity.videoTitle.visibility)
        assertTrue(activity.findViewById<View>(R.id.playerFrame).layoutParams.height > activity.resources.displayMetrics.density * 220)
    }

    @Test
    fun aLocalFileFromFilesPlaysWithoutDownloadAndRetryReplaysIt() {
        val controller = PlayerDriver.start()
        val activity = controller.get()
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Clip.mp4")
        // Files hands over MediaStore content URIs; a file URI takes the same path through the
        // player without a MediaStore provider.
        val uri = Uri.fromFile(file).toString()
        controller.newIntent(
            Intent(context, MainActivity::class.java).putExtra("local_uri", uri).putExtra("local_title", "Clip.mp4")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        assertEquals("Clip.mp4", activity.videoTitle.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerDownloadButton).visibility)

        // Not there yet: the overlay; once the file is in place, Retry plays it.
        val overlay = activity.findViewById<View>(R.id.playerErrorOverlay)
        AppDriver.waitFor("the error overlay") { overlay.visibility == View.VISIBLE }
        file.parentFile!!.mkdirs()
        file.writeBytes(URL(AppDriver.site.baseUrl() + "/media/Co7Ywo4XbBy/18").readBytes())
        activity.findViewById<View>(R.id.playerRetryButton).performClick()
        PlayerDriver.playTo(activity, 1000)
        assertEquals(uri, activity.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerDownloadButton).visibility)

        // Rotated after 6 s, the file plays on from there with no error over it, and stays out of
        // the watch history, which has no page to reopen it from.
        PlayerDriver.playTo(activity, 6000)
        val position = activity.player.currentPosition
        val rotated = controller.recreate().get()
        AppDriver.waitFor("the file again") { rotated.playerReady && rotated.player.isPlaying }
        PlayerDriver.assertNear(position, rotated.player.currentPosition)
        PlayerDriver.playTo(rotated, position + 1000)
        assertEquals(uri, rotated.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(View.GONE, rotated.findViewById<View>(R.id.playerErrorOverlay).visibility)
        assertEquals(emptyList<WatchHistoryEntry>(), WatchHistory(context).load())
    }
}
