/*
 * The Settings screen opened from the Me dialog: every control shows the stored value and
 * writes the user's change back, the download gate then follows what was chosen, the versions
 * block names this build, and Website opens the browser, or toasts when there is none.
 */
package com.garvidex.app

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        AppDriver.site
    }

    /** Picks [label] in [spinner]'s drop-down, as a user does. */
    private fun choose(spinner: Spinner, label: String) {
        // first throws if no entry carries the label; the idle lets the spinner's selection
        // listener run, which is how the choice reaches storage.
        val position = (0 until spinner.count).first { spinner.getItemAtPosition(it) == label }
        spinner.setSelection(position)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun controlsShowAndWriteTheSettingsThatTheDownloadGateFollows() {
        // Written before MainActivity starts so that the Settings screen has to show these values;
        // the same instance is read afterwards to see what the screen wrote back.
        val stored = AppSettings(app).apply {
            autoUpdateEnabled = false
            defaultQuality = DownloadQuality.DASH_1080
            downloadSubfolder = "Videos"
            mobileDataLimitMb = 250
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.bottomMe).performClick()
        AppDriver.clickItem(AppDriver.latestDialog(), app.getString(R.string.me_settings))
        // Robolectric only records started activities, so SettingsActivity is built from the
        // intent the Me dialog's Settings item fired.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val autoUpdate = settings.findViewById<SwitchCompat>(R.id.autoUpdateSwitch)
        val quality = settings.findViewById<Spinner>(R.id.defaultQualitySpinner)
        val folder = settings.findViewById<TextView>(R.id.folderPathText)
        val wifiOnly = settings.findViewById<SwitchCompat>(R.id.wifiOnlySwitch)
        val mobileLimit = settings.findViewById<Spinner>(R.id.mobileLimitSpinner)
        val wifiLimit = settings.findViewById<Spinner>(R.id.wifiLimitSpinner)

        assertFalse(autoUpdate.isChecked)
        // A stored DASH 1080 shows as 1080 and stays stored until the user picks another.
        assertEquals(app.getString(R.string.quality_1080), quality.selectedItem)
        assertEquals(DownloadQuality.DASH_1080, stored.defaultQuality)
        assertEquals("Movies/Videos", folder.text.toString())
        assertFalse(wifiOnly.isChecked)
        assertEquals("250 MB", mobileLimit.selectedItem)
        assertEquals(app.getString(R.string.settings_limit_none), wifiLimit.selectedItem)
        // The Wi-Fi spinner offers exactly as many entries as AppSettings.LIMIT_OPTIONS_MB holds.
        assertEquals(AppSettings.LIMIT_OPTIONS_MB.size, wifiLimit.count)
        assertEquals("Version 1.13.12 (build 26)", settings.findViewById<TextView>(R.id.versionValue).text.toString())
        assertEquals("com.garvidex.app", settings.findViewById<TextView>(R.id.packageValue).text.toString())

        // Each control writes as soon as it changes: there is no save step, and the assertions
        // below read `stored`, not the screen.
        autoUpdate.performClick()
        choose(quality, app.getString(R.string.quality_720))
        settings.findViewById<View>(R.id.changeFolderButton).performClick()
        AppDriver.clickItem(AppDriver.latestDialog(), app.getString(R.string.settings_folder_garvidex))
        wifiOnly.performClick()
        choose(mobileLimit, "100 MB")
        choose(wifiLimit, "500 MB")
        assertEquals("Movies/GarviDex", folder.text.toString())
        assertTrue(stored.autoUpdateEnabled)
        assertEquals(DownloadQuality.P720, stored.defaultQuality)
        assertEquals("GarviDex", stored.downloadSubfolder)
        assertTrue(stored.wifiOnlyDownloads)
        assertEquals(100L, stored.mobileDataLimitMb)
        assertEquals(500L, stored.wifiLimitMb)
        // 500 MB is 500 shl 20 = 524,288,000 bytes; one byte more on Wi-Fi is refused with
        // BlockedSizeLimit carrying that limit in bytes.
        assertEquals(DownloadGate.BlockedSizeLimit(500L shl 20), stored.checkDownload((500L shl 20) + 1, NetworkType.WIFI))

        // On the mobile network Robolectric reports, saving the audio of a video is held back.
        val list = main.findViewById<RecyclerView>(R.id.resultsList)
        // Waits for the feed to finish loading, then opens its first row and the quality sheet
        // from the player.
        AppDriver.waitFor("the home feed") { !main.feedLoading && AppDriver.rowTexts(list).isNotEmpty() }
        AppDriver.rowView(list, 0).performClick()
        AppDriver.waitFor("the video") { main.currentStreams != null }
        main.findViewById<View>(R.id.playerDownloadButton).performClick()
        AppDriver.waitFor("the quality sheet") { main.qualitySheetDialog?.isShowing == true }
        val rows = main.qualitySheetDialog!!.findViewById<ViewGroup>(R.id.qualitySheetOptions)!!
        (0 until rows.childCount).map { rows.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.qualityRowLabel).text.startsWith(app.getString(R.string.quality_audio))
        }.performClick()
        val blocked = app.getString(R.string.settings_download_blocked_wifi)
        AppDriver.waitFor("the Wi-Fi only gate") { main.statusText.text.toString() == blocked }
    }

    @Test
    fun websiteOpensTheBrowserOrToastsWithoutOne() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // With activity checking on, a start that no activity resolves fails, so the first click
        // has no browser to open and must show the toast instead.
        shadowOf(app).checkActivities(true)
        settings.findViewById<View>(R.id.websiteButton).performClick()
        assertEquals(app.getString(R.string.settings_no_browser), ShadowToast.getTextOfLatestToast())

        // A browser resolving ACTION_VIEW for the site's address; the second click must start an
        // intent carrying that same URI.
        val browser = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        }
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-website.example"))
        shadowOf(app.packageManager).addResolveInfoForIntent(view, browser)
        settings.findViewById<View>(R.id.websiteButton).performClick()
        assertEquals(view.data, shadowOf(app).nextStartedActivity.data)
    }
}
