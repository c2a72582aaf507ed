/*
 * The quality sheet: the player's download button, a feed row's download button and the
 * row menu's Download open it with the DASH tiers (MP4 pair, else WebM pair, else a disabled row),
 * the progressive qualities without duplicates, audio with bitrates and one subtitle row per
 * language; estimated sizes give way to the sizes the site reports, and the file name, folder,
 * free space and last used quality are filled in.
 */
package com.garvidex.app

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QualitySheetTest {
    @Test
    fun playerButtonOpensTheSheetWithEstimatesThenProbedSizes() {
        val main = SaveDriver.startMain()
        val sheet = SaveDriver.openSheet(main, "1WC41mRx0DN")
        // The site has no 2160p, 1440p only as VP9 (a WebM pair) and 1080p as H.264 (an MP4 pair);
        // its 720p stream is the best progressive one, so "720p" is not listed twice.
        val labels = listOf(
            "2160p · MP4 | 2160p is not available for download", "1440p · WebM | ", "1080p · MP4 | ",
            "Best available | 720p • ", "360p | ", "Audio only · WEBM · 160 kbps | ",
            "Audio only · M4A · 128 kbps | ", "Audio only · WEBM · 50 kbps | ",
            "Audio only · M4A · 48 kbps | ", "Subtitles | en", "Subtitles | es · auto-generated",
        )
        val estimates = listOf("", "about 331 MB", "about 168 MB", "about 80 MB", "about 26 MB",
            "about 8 MB", "about 6 MB", "about 2 MB", "about 2 MB", "", "")
        assertEquals(labels.zip(estimates) { l, s -> l + s }, SaveDriver.rows(sheet))
        // The site serves 30 s of PCM: 480,044 bytes at 8 kHz mono, four times that at 16 kHz stereo.
        val probed = listOf("", "2 MB", "2 MB", "937 KB", "468 KB", "1 MB", "1 MB", "468 KB", "468 KB", "", "")
        AppDriver.waitFor("the probed sizes") { SaveDriver.rows(sheet) == labels.zip(probed) { l, s -> l + s } }

        assertEquals(listOf("Best available"), checkedRows(sheet))
        assertEquals("Acoustic Guitar Cover Sunset Session", sheet.findViewById<EditText>(R.id.qualitySheetRename)!!.text.toString())
        assertEquals(main.getString(R.string.settings_folder_garvidex), sheet.findViewById<Spinner>(R.id.qualitySheetFolder)!!.selectedItem)
        val free = sheet.findViewById<TextView>(R.id.qualitySheetFreeSpace)!!.text.toString()
        assertTrue(free, free.matches(Regex("Free space: [1-9][\\d.,]* [GMK]B")))

        SaveDriver.tap(sheet, "2160p")
        assertEquals(main.getString(R.string.download_unavailable_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.isShowing)
    }

    @Test
    fun feedRowButtonAndRowMenuOpenItWithTheLastChoicesFilledIn() {
        val settings = AppSettings(RuntimeEnvironment.getApplication())
        settings.lastUsedQuality = DownloadQuality.P360
        settings.downloadSubfolder = "Videos"
        val main = SaveDriver.startMain()
        val title = AppDriver.siteTitles("/api/trending")[0]
        val row = SaveDriver.row(main.findViewById<RecyclerView>(R.id.resultsList), title)

        val fromButton = SaveDriver.sheetAfter { row.findViewById<View>(R.id.rowDownloadButton).performClick() }
        fromButton.dismiss()
        val fromMenu = SaveDriver.sheetAfter {
            row.findViewById<View>(R.id.rowMenuButton).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            menu.performIdentifierAction(menu.getItem(0).also { assertEquals("Download", it.title) }.itemId, 0)
        }
        for (sheet in listOf(fromButton, fromMenu)) {
            assertEquals(listOf("360p"), checkedRows(sheet))
            // The name field holds the title as a file name: '#' is no file-name character.
            assertEquals(title.replace('#', '_'), sheet.findViewById<EditText>(R.id.qualitySheetRename)!!.text.toString())
            assertEquals(main.getString(R.string.settings_folder_videos), sheet.findViewById<Spinner>(R.id.qualitySheetFolder)!!.selectedItem)
        }
    }

    private fun checkedRows(sheet: BottomSheetDialog) =
        SaveDriver.rowViews(sheet).filter { it.findViewById<View>(R.id.qualityRowCheck).visibility == View.VISIBLE }
            .map { it.findViewById<TextView>(R.id.qualityRowLabel).text.toString() }
}
