/*
 * Updates, with the update-server stand-in behind garvidex.update.url: the check at start,
 * the one on a new network (held back for six hours after a good check), and Check now on the Settings
 * screen, whose status line follows the states; a newer build is downloaded, checked against its
 * SHA-256 and handed to the installer or the install-permission screen. Robolectric's
 * DownloadManager transfers nothing, so the test moves the bytes as the system's download service
 * would.
 */
package com.garvidex.app

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.garvidex.stubs.UpdateServerStub
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    companion object {
        private lateinit var server: UpdateServerStub
        private var before: String? = null

        /** Set before Robolectric creates each test's Application, which reads it. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = UpdateServerStub.start(0, 26)
            before = System.setProperty("garvidex.update.url", server.updateUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            before?.let { System.setProperty("garvidex.update.url", it) } ?: System.clearProperty("garvidex.update.url")
            server.stop()
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val updates = (app as GarviDexApp).updateManager
    private val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun onWifi() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** The system's part of the one queued download: fetch it, write [bytes] of it, mark it done. */
    private fun completeDownload(bytes: (ByteArray) -> ByteArray = { it }): File {
        AppDriver.waitFor("the APK download") { updates.state.value is UpdateState.Downloading }
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(downloads).getRequest(id))
        assertEquals(server.baseUrl() + "/garvidex-1.13.27.apk", request.uri.toString())
        val data = bytes(URL(request.uri.toString()).readBytes())
        val file = File(request.destination.path!!).apply { writeBytes(data) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.totalSize = data.size.toLong()
        request.bytesSoFar = data.size.toLong()
        return file
    }

    private fun openSettings(main: MainActivity): SettingsActivity {
        main.findViewById<View>(R.id.bottomMe).performClick()
        AppDriver.clickItem(AppDriver.latestDialog(), app.getString(R.string.me_settings))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @Test
    fun startNetworkAndCheckNowFindTheNewBuildAndOpenTheInstaller() {
        server.announce(0)
        onWifi()
        val mainScreen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = mainScreen.get()
        AppDriver.waitFor("the check at start") { updates.state.value is UpdateState.Error }
        val settings = openSettings(main)
        val status = settings.findViewById<TextView>(R.id.checkStatus)
        val seen = mutableListOf(status.text.toString())
        status.doAfterTextChanged { seen += it.toString() }

        // A failed check holds nothing back: the next network checks again and finds build 26.
        server.announce(26)
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        AppDriver.waitFor("the check on a new network") { updates.state.value == UpdateState.UpToDate }
        // A newer build is out, but a network that comes up so soon after a check starts none.
        server.announce(27)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        idle(Duration.ofSeconds(10))
        assertEquals(UpdateState.UpToDate, updates.state.value)

        settings.findViewById<View>(R.id.checkNowButton).performClick()
        val apk = completeDownload()
        AppDriver.waitFor("the install-permission screen") { updates.state.value is UpdateState.NeedsInstallPermission }
        val permission = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:com.garvidex.app", permission.dataString)

        // Returning to the app without allowing installs opens nothing more.
        mainScreen.pause().resume()
        idle(Duration.ofSeconds(1))
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        // Once installs are allowed, the return to the app installs the verified download, and
        // Check now finds it and opens the installer too.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        mainScreen.pause().resume()
        assertInstaller(apk)
        settings.findViewById<View>(R.id.checkNowButton).performClick()
        assertInstaller(apk)
        val checking = app.getString(R.string.settings_checking)
        val available = app.getString(R.string.settings_update_available, "1.13.27")
        assertEquals(listOf(
            app.getString(R.string.settings_update_error, "update.json HTTP 404"), checking,
            app.getString(R.string.settings_up_to_date), checking, available,
            app.getString(R.string.settings_update_downloading, 0),
            app.getString(R.string.settings_update_needs_permission), checking, available,
        ), seen.filter { it != app.getString(R.string.settings_update_verifying) }.distinctConsecutive())
    }

    private fun assertInstaller(apk: File) {
        AppDriver.waitFor("the installer") { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.garvidex.app.fileprovider/update_downloads/${apk.name}", installer.dataString)
    }

    @Test
    fun theCheckAtStartAndTheFirstNetworkDownloadTheNewBuildOnce() {
        server.announce(27)
        onWifi()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The platform calls a newly registered callback at once for the network that is up.
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        AppDriver.waitFor("the APK download") { updates.state.value is UpdateState.Downloading }
        idle(Duration.ofSeconds(3))
        assertEquals(1, shadowOf(downloads).requestCount)
    }

    @Test
    fun onlyWifiDownloadsByItselfAndAMismatchedApkIsDeleted() {
        server.announce(27)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppDriver.waitFor("the check at start") { updates.state.value is UpdateState.Available }
        idle(Duration.ofSeconds(3))
        assertEquals(0, shadowOf(downloads).requestCount)

        onWifi()
        main.findViewById<View>(R.id.bottomMe).performClick()
        AppDriver.clickItem(AppDriver.latestDialog(), app.getString(R.string.me_check_updates))
        val apk = completeDownload { it.copyOf(it.size / 2) }
        AppDriver.waitFor("the hash check") { updates.state.value is UpdateState.Error }
        assertEquals(UpdateState.Error("APK signature mismatch — update rejected"), updates.state.value)
        assertFalse(apk.exists())
        assertEquals(0, shadowOf(downloads).requestCount)
    }

    private fun List<String>.distinctConsecutive() = filterIndexed { i, s -> i == 0 || s != this[i - 1] }
}
