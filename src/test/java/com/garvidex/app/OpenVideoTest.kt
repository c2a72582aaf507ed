/*
 * Opening a video from a result row or a pasted id or link, and the
 * playlist-link offer; plus the row actions that reach the quality sheet and background audio. The
 * video-site stand-in answers the streams, and the player plays its media.
 */
package com.garvidex.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garvidex.stubs.PacedAudioTrack
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Plays videos from the local site through MainActivity and checks where each way of opening one
 * leads. A saved watch-history entry for an id the site lacks puts a Continue watching row at
 * position 1, under its header. Row 1 is therefore the failing case, and row 2 is the first
 * trending video. assertPlays waits until the current streams name the id and the player is
 * playing, then compares the title, uploader, related list and media URL with the site's
 * /api/stream answer. Each helper that waits for a dialog first notes the latest one by identity,
 * so an older dialog is never mistaken for the new one.
 */
@RunWith(RobolectricTestRunner::class)
// Playback at the clock's pace, so a video cannot end (and hand over to Up next) before it is seen.
@Config(shadows = [PacedAudioTrack::class])
class OpenVideoTest {
    @Before
    fun startSite() {
        AppDriver.site
    }

    @Test
    fun tappedRowPlaysItsVideoOrShowsTheErrorInThePlayer() {
        // This entry makes row 1 a video the site cannot stream.
        watchedVideoTheSiteNoLongerHas()
        val activity = AppDriver.startMain()
        val overlay = activity.findViewById<View>(R.id.playerErrorOverlay)
        tapRow(activity, 1)
        // The failure shows in the player's overlay. Its text begins with the generic error string
        // and a newline, with the detail after that.
        AppDriver.waitFor("the error overlay") { overlay.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.playerErrorText).text
            .startsWith(activity.getString(R.string.status_error) + "\n"))

        // The player is closed before the next tap, so the overlay can be checked as hidden once
        // the working video plays.
        activity.findViewById<View>(R.id.playerCloseButton).performClick()
        tapRow(activity, 2)
        assertPlays(activity, siteIds("/api/trending")[0])
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun pastedIdsAndLinksPlayTheirVideo() {
        val activity = AppDriver.startMain()
        val ids = siteIds("/api/trending")
        // Each link must resolve to the id at the same index. That means dropping extra query
        // parameters such as t, si, feature and list, and accepting the short-link, shorts, embed
        // and live path forms.
        val links = listOf(
            ids[0],
            "https://www.youtube.com/watch?v=${ids[1]}&t=42s",
            "https://youtu.be/${ids[2]}?si=abc",
            "https://youtube.com/shorts/${ids[3]}",
            "https://www.youtube.com/embed/${ids[4]}",
            "https://www.youtube.com/live/${ids[5]}?feature=share",
            "https://music.youtube.com/watch?v=${ids[6]}&list=RDAMVM",
        )
        links.forEachIndexed { i, link ->
            AppDriver.submit(activity, link)
            assertPlays(activity, ids[i])
            activity.findViewById<View>(R.id.playerCloseButton).performClick()
        }
    }

    @Test
    fun rowActionsReachTheQualitySheetAndBackgroundAudio() {
        watchedVideoTheSiteNoLongerHas()
        val activity = AppDriver.startMain()
        val video = siteVideo(siteIds("/api/trending")[0])
        // row() looks row 2 up again on each call, because the list may rebind its views between
        // steps.
        fun row() = rowView(activity, 2)
        fun sheetAfter(previous: Dialog?): BottomSheetDialog {
            // Requires a dialog that differs from previous and is still showing. Its rename field
            // must hold the site title as QualitySelector.safeFileName turns it into a file name.
            AppDriver.waitFor("the quality sheet") { ShadowDialog.getLatestDialog().let { it !== previous && it.isShowing } }
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            assertEquals(QualitySelector.safeFileName(video.getString("title")),
                sheet.findViewById<TextView>(R.id.qualitySheetRename)!!.text.toString())
            return sheet
        }
        // Opens row 2's popup and fires the item titled with the given string resource.
        fun pickFromMenu(title: Int) {
            row().findViewById<View>(R.id.rowMenuButton).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(title) }
            menu.performIdentifierAction(item.itemId, 0)
        }

        // The row of a video the site no longer has gets the error status and no sheet.
        rowView(activity, 1).findViewById<View>(R.id.rowDownloadButton).performClick()
        val status = activity.findViewById<TextView>(R.id.statusText)
        AppDriver.waitFor("the error status") { status.text == activity.getString(R.string.status_error) }
        // A download tap on the dropped video only sets the error status and opens no dialog, so
        // the latest dialog is still null.
        assertEquals(null, ShadowDialog.getLatestDialog())

        pickFromMenu(R.string.download)
        // Passing null accepts the first dialog of the test.
        val fromMenu = sheetAfter(null)
        row().findViewById<View>(R.id.rowDownloadButton).performClick()
        // A second open from the row's button gives a new sheet and leaves the menu's sheet no
        // longer showing.
        sheetAfter(fromMenu)
        assertTrue(!fromMenu.isShowing)

        pickFromMenu(R.string.play_as_music)
        val app = shadowOf(activity.application)
        // The service start comes only after the streams load, so the test waits for it before
        // taking it.
        AppDriver.waitFor("the background-audio start") { app.peekNextStartedService() != null }
        val start = app.nextStartedService
        assertEquals(PlaybackService::class.java.name, start.component?.className)
        assertEquals(video.getString("title"), start.getStringExtra("title"))
        // audio_url points at the site's media path for this video's id.
        assertTrue(start.getStringExtra("audio_url")!!.startsWith(AppDriver.site.baseUrl() + "/media/${video.getString("id")}/"))
    }

    @Test
    fun playlistLinkOffersTheQualityDialogWithItsCount() {
        val activity = AppDriver.startMain()
        // Notes the latest dialog, sends the playlist link, waits for a new dialog and returns its
        // text. It closes each dialog with the negative button before the next offer.
        fun offer(list: String): String {
            val before = ShadowDialog.getLatestDialog()
            AppDriver.submit(activity, "https://www.youtube.com/playlist?list=$list")
            AppDriver.waitFor("the playlist dialog") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val message = AppDriver.dialogText(dialog)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            return message
        }
        // The capped note names the batch cap of 100. Its presence is what tells a cut list apart
        // from a whole one.
        val capped = activity.getString(R.string.playlist_batch_capped, 100)

        // 45 items over three of the site's pages; then a 120-item list, cut at the batch cap.
        val whole = offer("PLL5B6beMxzHc3bFLnC6VXZaML4YzZvGlY")
        assertTrue(whole, activity.getString(R.string.playlist_download_message, 45) in whole)
        assertTrue(whole, capped !in whole)
        val long = offer("PLq7Rk2W4nTz8VbC3eYh0sJd5uAxLongMx")
        assertTrue(long, activity.getString(R.string.playlist_download_message, 100) in long)
        assertTrue(long, capped in long)
        // 22 items two to a page: the ten pages walked hold 20, and the rest are noted as left out.
        val paged = offer("PLw3Sh0rtPg5Nq8Zt2KmX7cVbD4eRyHpLs")
        assertTrue(paged, activity.getString(R.string.playlist_download_message, 20) in paged)
        assertTrue(paged, capped in paged)

        // A list the site does not know gives no dialog, only the empty-playlist toast.
        AppDriver.submit(activity, "https://www.youtube.com/playlist?list=PLnotOnTheSite")
        AppDriver.waitFor("the empty-playlist toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.playlist_empty) }
    }

    /** A "Continue watching" row (row 1 under its header) for a video the site has since dropped. */
    private fun watchedVideoTheSiteNoLongerHas() = WatchHistory(RuntimeEnvironment.getApplication()).save(
        pageUrl = "https://www.youtube.com/watch?v=aaaaaaaaaaa", title = "Gone", uploader = "Someone",
        thumbnailUrl = "", durationSeconds = 600, positionSeconds = 120,
    )

    /**
     * Returns the ids of the site's list at path, in the site's order. They are read over HTTP, so
     * the expectations come from the same data the app gets.
     */
    private fun siteIds(path: String): List<String> {
        val items = JSONObject(URL(AppDriver.site.baseUrl() + path).readText()).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it).getString("id") }
    }

    /**
     * Fetches the site's stream details for id, which carry the title, uploader, id and related
     * items the assertions read.
     */
    private fun siteVideo(id: String) = JSONObject(URL(AppDriver.site.baseUrl() + "/api/stream?v=$id").readText())

    /**
     * Idling first lets pending layout run. The position must be laid out by then, or the !!
     * throws.
     */
    private fun rowView(activity: MainActivity, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<RecyclerView>(R.id.resultsList).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapRow(activity: MainActivity, position: Int) = rowView(activity, position).performClick()

    /** The player section shows the site's title, uploader and related videos and plays its media. */
    private fun assertPlays(activity: MainActivity, id: String) {
        val video = siteVideo(id)
        AppDriver.waitFor("$id to play") {
            // Waits on both the loaded page URL and isPlaying, so the checks below see a video
            // that has started rather than one still loading.
            activity.currentStreams?.pageUrl?.contains(id) == true && activity.playerManager.getPlayer().isPlaying
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playerSection).visibility)
        assertEquals(video.getString("title"), activity.findViewById<TextView>(R.id.videoTitle).text)
        assertEquals(video.getString("uploader"), activity.findViewById<TextView>(R.id.videoMeta).text)
        val related = video.getJSONArray("related")
        assertEquals((0 until related.length()).map { related.getJSONObject(it).getString("title") },
            AppDriver.rowTexts(activity.findViewById(R.id.relatedList)))
        // The player's media URI must lie under /media/{id}/, which shows it took this video's
        // stream from the site.
        val media = activity.playerManager.getPlayer().currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(media, media.startsWith(AppDriver.site.baseUrl() + "/media/$id/"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playerDownloadButton).visibility)
    }
}
