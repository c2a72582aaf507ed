/*
 * Single-stream downloads: a progressive video and an audio stream chosen in the quality
 * sheet are written through MediaStore into Movies/<folder> and Music/<folder> under the chosen
 * name, reported in the status line and a toast, and recorded in the download index; the network
 * gate holds a download back on mobile data or over the limit of the current network; a download
 * the site fails is tried twice, then reported failed, leaving no MediaStore entry behind.
 */
package com.garvidex.app

import android.net.NetworkCapabilities
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProgressiveDownloadTest {
    private val id = "1WC41mRx0DN"
    private val title = "Acoustic Guitar Cover Sunset Session"

    @Test
    fun videoAndAudioAreSavedUnderTheChosenNameAndFolderAndIndexed() {
        val main = SaveDriver.startMain()
        val sheet = SaveDriver.openSheet(main, id)
        sheet.findViewById<EditText>(R.id.qualitySheetRename)!!.setText("My clip")
        sheet.findViewById<Spinner>(R.id.qualitySheetFolder)!!.setSelection(1)
        assertEquals("Saved My clip.mp4 (360p)", SaveDriver.save(main, sheet, "360p"))
        assertTrue(ShadowToast.showedToast("Downloading…"))
        assertTrue(ShadowToast.showedToast("Saved My clip.mp4 (360p)"))

        assertEquals("Saved $title.m4a (Audio)", SaveDriver.save(main, SaveDriver.reopenSheet(main), "Audio only · M4A · 128"))
        val expected = mapOf(
            "Movies/Videos/My clip.mp4" to SaveDriver.served("/media/$id/18").contentHashCode(),
            "Music/GarviDex/$title.m4a" to SaveDriver.served("/media/$id/140").contentHashCode(),
        )
        assertEquals(expected, SaveDriver.saved(main))
        val page = main.currentStreams!!.pageUrl
        assertEquals(
            listOf(Triple(page, "$title.m4a", true), Triple(page, "My clip.mp4", false)),
            DownloadIndex(main).load().map { Triple(it.pageUrl, it.fileName, it.isAudio) },
        )
    }

    @Test
    fun theGateHoldsDownloadsBackOnMobileDataAndOverTheNetworksLimit() {
        val main = SaveDriver.startMain()
        val settings = AppSettings(main)
        SaveDriver.onNetwork(main, NetworkCapabilities.TRANSPORT_CELLULAR)
        settings.wifiOnlyDownloads = true
        // 21 minutes: its 720p stream is estimated at about 230 MB.
        val sheet = SaveDriver.openSheet(main, "b7wNAeEuIBK")
        SaveDriver.tap(sheet, "Best available")
        assertEquals("Downloads are set to Wi-Fi only", main.statusText.text.toString())
        assertEquals("Downloads are set to Wi-Fi only", ShadowToast.getTextOfLatestToast())

        settings.wifiOnlyDownloads = false
        settings.mobileDataLimitMb = 100
        SaveDriver.tap(SaveDriver.reopenSheet(main), "Best available")
        assertEquals("Larger than the 100 MB limit for this network", main.statusText.text.toString())
        assertEquals(emptyMap<String, Int>(), SaveDriver.saved(main))

        // On Wi-Fi the Wi-Fi limit applies, and none is set.
        SaveDriver.onNetwork(main, NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(SaveDriver.save(main, SaveDriver.reopenSheet(main), "Best available").startsWith("Saved"))
    }

    @Test
    fun aDownloadTheSiteFailsIsTriedTwiceThenReportedAndLeavesNoEntry() {
        val main = SaveDriver.startMain()
        // A live stream: the site has no file to serve for it.
        val sheet = SaveDriver.rowSheet(main, "lighthouse", "Lighthouse Cam Feed")
        val before = AppDriver.site.requests("GET /media/Lh0uSeCam24/").size
        assertEquals("Download failed. HTTP 404", SaveDriver.save(main, sheet, "Best available"))
        assertEquals(2, AppDriver.site.requests("GET /media/Lh0uSeCam24/").size - before)
        assertEquals(emptyMap<String, Int>(), SaveDriver.saved(main))
    }
}
