/*
 * The Me dialog (version line, Settings, Check for updates, Visit website, and Clear watch
 * history only while there is history), the service shortcuts, which start the first installed app
 * of their list or else open the site, and the Sites dialog.
 */
package com.garvidex.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Checks the Me dialog and the shortcut bar of MainActivity once its home feed has loaded. The
 * first test saves one watch-history entry, so the feed starts with Continue watching and the Me
 * dialog lists Clear history last. Clearing drops both that header from the feed and the item from
 * the next Me dialog, and the test reopens the dialog before each later choice. The second test
 * installs one package with a launcher activity through the shadow package manager, so one
 * shortcut finds an app while another falls back to a browser.
 */
@RunWith(RobolectricTestRunner::class)
class MeAndShortcutsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startSite() {
        // Reading AppDriver.site sets the site up before home() builds an activity that fetches
        // from it.
        AppDriver.site
    }

    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for a non-empty feed that has finished loading means each test starts from the
        // drawn home screen.
        AppDriver.waitFor("the home feed") { !activity.feedLoading && feed(activity).isNotEmpty() }
        return activity
    }

    private fun feed(activity: MainActivity) = AppDriver.rowTexts(activity.findViewById<RecyclerView>(R.id.resultsList))

    /**
     * Each call opens a fresh Me dialog and returns its item texts in order.
     */
    private fun meDialogItems(activity: MainActivity): List<String> {
        activity.findViewById<View>(R.id.bottomMe).performClick()
        return AppDriver.dialogItems(AppDriver.latestDialog())
    }

    @Test
    fun meDialogOffersClearHistoryOnlyWithHistoryAndReachesSettingsUpdatesAndTheSite() {
        WatchHistory(app).save(
            pageUrl = "https://www.youtube.com/watch?v=aaaaaaaaaaa", title = "Half watched",
            uploader = "Someone", thumbnailUrl = "", durationSeconds = 600, positionSeconds = 120,
        )
        val activity = home()
        val continueWatching = app.getString(R.string.history_continue_watching)
        assertEquals(continueWatching, feed(activity)[0])
        val settings = app.getString(R.string.me_settings)
        val check = app.getString(R.string.me_check_updates)
        val site = app.getString(R.string.me_visit_site)
        val clear = app.getString(R.string.history_clear)
        // With history present, the dialog offers four items, with Clear history last.
        assertEquals(listOf(settings, check, site, clear), meDialogItems(activity))
        val dialog = AppDriver.latestDialog()
        // The version line is the dialog's title, read from appcompat's alertTitle view.
        assertEquals("Version 1.13.12 (build 26)",
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        AppDriver.clickItem(dialog, clear)
        assertEquals(app.getString(R.string.history_cleared), ShadowToast.getTextOfLatestToast())
        // After clearing, the feed redraws without the Continue watching header, and the next Me
        // dialog lists only three items.
        assertFalse(continueWatching in feed(activity))
        assertEquals(listOf(settings, check, site), meDialogItems(activity))

        AppDriver.clickItem(AppDriver.latestDialog(), settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        meDialogItems(activity)
        AppDriver.clickItem(AppDriver.latestDialog(), check)
        // Check for updates reports in the status line rather than starting an activity.
        assertEquals(app.getString(R.string.me_checking), activity.statusText.text.toString())
        meDialogItems(activity)
        AppDriver.clickItem(AppDriver.latestDialog(), site)
        assertEquals("https://project-home.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun shortcutsStartTheFirstInstalledAppElseTheSiteAndSitesOpensTheChosenOne() {
        val pm = shadowOf(app.packageManager)
        // A package counts as installed for a shortcut only when it has an activity that answers
        // MAIN with the LAUNCHER category. The shortcut then starts that launcher component.
        pm.installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        val launcher = ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Main")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = home()

        activity.findViewById<View>(R.id.shortcutWhatsApp).performClick()
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        // None of this shortcut's apps is installed, so it shows the opening-in-browser toast and
        // sends an ACTION_VIEW intent for the site.
        activity.findViewById<View>(R.id.shortcutFacebook).performClick()
        assertEquals(app.getString(R.string.opening_in_browser), ShadowToast.getTextOfLatestToast())
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.facebook.com", web.dataString)

        activity.findViewById<View>(R.id.shortcutSites).performClick()
        val sites = AppDriver.latestDialog()
        // The Sites dialog lists four sites in this order, and picking one opens that site's home
        // page.
        assertEquals(listOf("Google", "TikTok", "Dailymotion", "Vimeo"), AppDriver.dialogItems(sites))
        AppDriver.clickItem(sites, "Vimeo")
        assertEquals("https://vimeo.com", shadowOf(app).nextStartedActivity.dataString)
    }
}
