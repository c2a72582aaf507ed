/*
 * The Files screen reached from the Files tab: its Downloads, Videos and Music tabs list
 * what the app saved, newest first, with size and date; a video row opens in MainActivity through
 * the local-file intent and an audio row plays in PlaybackService; the row menu plays as music,
 * renames keeping the extension, deletes (with the download index entry) and shares; the overflow
 * button opens the system downloads view, or toasts where nothing can show it.
 */
package com.garvidex.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Drives the Files screen end to end over two real saves of one video, a 360p MP4 and an M4A
 * audio, made more than a second apart so their MediaStore dates put them in order. Before reading
 * the RecyclerView, the row helpers idle the main looper, because tab switches, renames and
 * deletes rebind the list through posted work. The menu helper picks an item from a row's popup
 * and confirms any dialog it raises. The single test goes through tabs, row taps, every row-menu
 * item and the overflow button, and ends by opening a video row, which finishes the screen, so
 * that step must stay last.
 */
@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    /**
     * The saved files share this title. The save adds .mp4 or .m4a to it, and the Rename dialog
     * shows it without the extension.
     */
    private val title = "Acoustic Guitar Cover Sunset Session"

    /**
     * Reads each laid-out row as "title | meta", so one list assertion checks both the order and
     * the text. Only rows bound as children of the list are seen, and that covers the two files
     * here.
     */
    private fun rows(files: FilesActivity): List<String> {
        val list = files.findViewById<RecyclerView>(R.id.filesList)
        // Idling first lets a tab switch, rename or delete finish rebinding before the children
        // are read.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            "${it.findViewById<TextView>(R.id.fileTitle).text} | ${it.findViewById<TextView>(R.id.fileMeta).text}"
        }
    }

    /**
     * Returns the laid-out row whose title text equals name exactly. If no such row is shown,
     * first throws NoSuchElementException and the test fails.
     */
    private fun row(files: FilesActivity, name: String): View {
        val list = files.findViewById<RecyclerView>(R.id.filesList)
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.fileTitle).text == name }
    }

    /**
     * Searches the view tree depth first for its first EditText, which is how the test reaches the
     * rename field inside a dialog's decor view. Returns null when the tree has no EditText.
     */
    private fun edit(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { edit(group.getChildAt(it)) } }

    /** Picks [item] in the menu of the row [name] and, when it asks, confirms its dialog. */
    private fun menu(files: FilesActivity, name: String, item: String, confirm: (AlertDialog) -> Unit = {}) {
        // Opens the row's popup through its own menu button, then takes the newest PopupMenu
        // Robolectric recorded.
        row(files, name).findViewById<View>(R.id.fileMenuButton).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Fires the item by its id after matching its title, so a reordered menu still works but a
        // retitled item fails the test.
        menu.performIdentifierAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == item }.itemId, 0)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            // Only a dialog that is still showing gets confirmed, so one left over from an earlier
            // step is not clicked again. confirm runs before the positive button is pressed, which
            // lets it read and edit the dialog's fields.
            confirm(it)
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idling after the confirm lets the rename or delete finish and show its toast before
            // the caller asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun savedFilesAreListedPlayedRenamedDeletedAndShared() {
        val main = SaveDriver.startMain()
        SaveDriver.save(main, SaveDriver.openSheet(main, "1WC41mRx0DN"), "360p")
        Thread.sleep(1100) // MediaStore dates count seconds: the audio is the newer file.
        // This M4A save is the file that lands under Music/GarviDex, as the saved keys below show.
        SaveDriver.save(main, SaveDriver.reopenSheet(main), "Audio only · M4A · 48")
        main.findViewById<View>(R.id.bottomFiles).performClick()
        // Tapping the Files tab only starts an intent. The test builds FilesActivity from that
        // same intent MainActivity started.
        val files = Robolectric.buildActivity(FilesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // Both rows share one meta line. The two served bodies have the same size, and the date is
        // today in the default locale's medium date format.
        val meta = "468.8 KB • " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date())
        // Downloads lists both files newest first, so the M4A saved after the sleep comes before
        // the MP4.
        assertEquals(listOf("$title.m4a | $meta", "$title.mp4 | $meta"), rows(files))
        files.findViewById<View>(R.id.filesTabVideos).performClick()
        assertEquals(listOf("$title.mp4 | $meta"), rows(files))
        files.findViewById<View>(R.id.filesTabMusic).performClick()
        assertEquals(listOf("$title.m4a | $meta"), rows(files))
        // An audio row does not open MainActivity. Instead it starts PlaybackService, passing the
        // full file name as the title.
        row(files, "$title.m4a").performClick()
        val audio = shadowOf(files).nextStartedService
        assertEquals(PlaybackService::class.java.name, audio.component!!.className)
        assertEquals("$title.m4a", audio.getStringExtra("title"))
        files.findViewById<View>(R.id.filesTabDownloads).performClick()

        // The rename field is prefilled without .mp4, and the extension is put back on the new
        // name, giving the saved key Movies/GarviDex/Renamed.mp4.
        menu(files, "$title.mp4", "Rename") {
            val name = edit(it.window!!.decorView)!!
            assertEquals(title, name.text.toString())
            name.setText("Renamed")
        }
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Music/GarviDex/$title.m4a", "Movies/GarviDex/Renamed.mp4"), SaveDriver.saved(files).keys)
        menu(files, "$title.m4a", "Delete")
        assertEquals(listOf("Renamed.mp4 | $meta"), rows(files))
        // Deleting the M4A removes its index entry. The video's entry still carries the name it
        // was saved with; the rename does not change it.
        assertEquals(listOf("$title.mp4"), DownloadIndex(files).load().map { it.fileName })

        menu(files, "Renamed.mp4", "Play as music")
        val asMusic = shadowOf(files).nextStartedService
        assertEquals(PlaybackService::class.java.name, asMusic.component!!.className)
        // The URI passed to PlaybackService for the renamed video is kept. It must match both the
        // shared stream and the local_uri of the final open.
        val video = Uri.parse(asMusic.getStringExtra("audio_url"))
        menu(files, "Renamed.mp4", "Share")
        // Share starts a chooser, so the SEND intent is read from the chooser's EXTRA_INTENT.
        val share = shadowOf(files).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "video/mp4", video), listOf(share.action, share.type, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))

        files.findViewById<View>(R.id.filesOverflowButton).performClick()
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(files).nextStartedActivity.action)
        // checkActivities(true) makes Robolectric refuse any intent that nothing resolves, so the
        // second tap takes the no-app path and shows a toast.
        shadowOf(files.application).checkActivities(true)
        files.findViewById<View>(R.id.filesOverflowButton).performClick()
        assertEquals("No app can show the downloads", ShadowToast.getTextOfLatestToast())

        // Opening a video row hands the file's URI and name to MainActivity and finishes
        // FilesActivity, which is why this step comes last.
        row(files, "Renamed.mp4").performClick()
        val open = shadowOf(files).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, video.toString(), "Renamed.mp4"),
            listOf(open.component!!.className, open.getStringExtra("local_uri"), open.getStringExtra("local_title")))
        assertTrue(files.isFinishing)
    }
}
