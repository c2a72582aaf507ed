/*
 * Checks a JSON manifest for a newer build, downloads its APK through the system DownloadManager,
 * checks the file's SHA-256 and hands it to the package installer. Checks start after a delay from
 * start(), from a network callback limited to once per six hours, or at once from checkNow(); all
 * of them go through checkForUpdate, which may continue into startDownload. Progress and outcome
 * are published only through the state flow, moving from Checking to UpToDate, Available,
 * Downloading, Verifying, Error or NeedsInstallPermission. Call start() before relying on
 * automatic checks and release() when done, since release cancels the scope and later launches do
 * nothing.
 */
package com.garvidex.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * In-app update via a static update.json. What is checked here:
 *
 *  - an update is offered only if its versionCode is strictly greater than ours;
 *  - [verifySha256] confirms the download matches the hash published in update.json.
 */
class UpdateManager(
    context: Context,
    private val updateJsonUrl: String = "https://updates.example/update.json",
    private val autoDownload: Boolean = true,
    private val requireUnmeteredForAutoDownload: Boolean = true,
    private val okHttpClient: OkHttpClient = OkHttpClient(),
) {
    /**
     * The application context is kept so that this long-lived object holds no reference to an
     * Activity that was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the others; blocking work is moved to
     * IO with withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val settings = AppSettings(appContext)

    /**
     * Written only inside this class; callers observe the read-only view below.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Stays -1 until the first enqueue; polling and every remove call target the value stored
     * here.
     */
    private var currentDownloadId: Long = -1L

    /** Debounce network-available checks. */
    private var lastAutoCheckMs = 0L

    /**
     * Runs for each network that gains internet capability, so connecting to a new network can
     * start a check.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (!settings.autoUpdateEnabled) return
            val now = System.currentTimeMillis()
            // A check that succeeded 2 hours ago gives 7,200,000 ms, below DEBOUNCE_MS of
            // 21,600,000, so nothing is launched.
            if (now - lastAutoCheckMs < DEBOUNCE_MS) return
            scope.launch {
                delay(STARTUP_CHECK_DELAY_MS)
                checkForUpdate()
            }
        }
    }

    /**
     * Registers a network callback for any network with internet capability, then schedules the
     * first check 5 s later if auto-update is on.
     */
    fun start() {
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(req, networkCallback)
        if (settings.autoUpdateEnabled) {
            scope.launch {
                delay(STARTUP_CHECK_DELAY_MS)
                checkForUpdate()
            }
        }
    }

    /**
     * Unregistering fails if start() was never called; that exception is ignored so the scope is
     * still cancelled, which also stops any download polling.
     */
    fun release() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}
        scope.cancel()
    }

    /**
     * Skips the autoUpdateEnabled setting and the debounce that automatic checks apply.
     */
    fun checkNow() {
        scope.launch { checkForUpdate() }
    }

    private suspend fun checkForUpdate() {
        // While polling owns the state, a new check would overwrite Downloading with Checking, so
        // it is skipped, as is one that starts while another check is still fetching.
        if (_state.value is UpdateState.Downloading || _state.value is UpdateState.Checking) return
        _state.value = UpdateState.Checking
        try {
            val manifest = withContext(Dispatchers.IO) { fetchManifest() }
            // Set only after a successful fetch, so a failed check does not hold back the next
            // network-triggered attempt.
            lastAutoCheckMs = System.currentTimeMillis()
            // Only a strictly newer versionCode than this build's is offered.
            if (manifest.versionCode <= BuildConfig.VERSION_CODE) {
                // A manifest versionCode of this build's or lower ends here as UpToDate; a higher
                // one goes on to Available.
                _state.value = UpdateState.UpToDate
                return
            }
            _state.value = UpdateState.Available(manifest)
            // Without auto-download, or on a metered network when unmetered is required, the state
            // stays Available until downloadUpdate is called.
            if (autoDownload && (!requireUnmeteredForAutoDownload || isUnmetered())) {
                startDownload(manifest)
            }
        } catch (e: Exception) {
            // Any HTTP, JSON or download failure ends in Error, with a fixed text when the
            // exception has no message.
            _state.value = UpdateState.Error(e.message ?: "Update check failed")
        }
    }

    /** Manually trigger a download from the current [UpdateState.Available]. */
    fun downloadUpdate(info: UpdateInfo) {
        // Unlike the automatic path, this starts regardless of whether the network is metered.
        scope.launch { startDownload(info) }
    }

    /** Verifies the already downloaded APK and fires the system installer. */
    fun installPendingUpdate() {
        // Same fixed path that startDownload writes to, so this finds the file from an earlier
        // download.
        val apkFile = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        if (!apkFile.exists()) return
        scope.launch {
            // An Available state supplies the expected hash, and so does a wait for the install
            // permission once it is granted; in any other state the coroutine ends without doing
            // anything.
            val info = (_state.value as? UpdateState.Available)?.info
                ?: (_state.value as? UpdateState.NeedsInstallPermission)?.info?.takeIf {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O || appContext.packageManager.canRequestPackageInstalls()
                } ?: return@launch
            if (verifySha256(apkFile, info.sha256)) {
                openInstaller(apkFile, info)
            } else {
                apkFile.delete()
                _state.value = UpdateState.Error("APK signature mismatch — update rejected")
            }
        }
    }

    /**
     * On API 23+ the capabilities of the active network decide; with no active network they are
     * null and the older metered flag is used instead.
     */
    private fun isUnmetered(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cap = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (cap != null) return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        return !connectivityManager.isActiveNetworkMetered
    }

    /**
     * Blocking OkHttp call, so it must run off the main thread. Missing versionCode, versionName
     * or apkUrl throws JSONException, while sha256 and releaseNotes default to empty.
     */
    private fun fetchManifest(): UpdateInfo {
        val req = Request.Builder().url(updateJsonUrl).build()
        // use closes the response body on every path, including the throws.
        okHttpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("update.json HTTP ${resp.code}")
            val body = resp.body?.string() ?: throw IllegalStateException("Empty update.json")
            val obj = JSONObject(body)
            return UpdateInfo(
                versionCode = obj.getInt("versionCode"),
                versionName = obj.getString("versionName"),
                apkUrl = obj.getString("apkUrl"),
                sha256 = obj.optString("sha256", ""),
                releaseNotes = obj.optString("releaseNotes", ""),
            )
        }
    }

    private suspend fun startDownload(info: UpdateInfo) {
        val apkFile = File(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        // A file left by an earlier download is installed without downloading again if its hash
        // matches. Otherwise it is deleted so the new download can take its path.
        if (apkFile.exists()) {
            val verified = withContext(Dispatchers.IO) { verifySha256(apkFile, info.sha256) }
            if (verified) {
                openInstaller(apkFile, info)
                return
            }
            apkFile.delete()
        }

        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("GarviDex update ${info.versionName}")
            setDescription(info.releaseNotes)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(apkFile))
            // Metered networks are allowed here; the unmetered rule only decides whether
            // checkForUpdate starts this call.
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
        }
        currentDownloadId = dm.enqueue(request)
        _state.value = UpdateState.Downloading(0)

        withContext(Dispatchers.IO) {
            var pausedPolls = 0
            var missingProgressPolls = 0
            // Polls once a second for at most 1,800 rounds; each return@withContext below leaves
            // the loop and the timeout handling after it together.
            repeat(MAX_DOWNLOAD_POLLS) {
                var progressAvailable = false
                // A null cursor or an empty row both count as a poll with no progress.
                dm.query(DownloadManager.Query().setFilterById(currentDownloadId))?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        progressAvailable = true
                        missingProgressPolls = 0
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val total = cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                _state.value = UpdateState.Verifying
                                // A blank published hash fails this check, so the file is deleted
                                // rather than installed.
                                if (verifySha256(apkFile, info.sha256)) {
                                    openInstaller(apkFile, info)
                                } else {
                                    apkFile.delete()
                                    dm.remove(currentDownloadId)
                                    _state.value = UpdateState.Error("APK signature mismatch — update rejected")
                                }
                                return@withContext
                            }
                            DownloadManager.STATUS_FAILED -> {
                                dm.remove(currentDownloadId)
                                _state.value = UpdateState.Error("APK download failed")
                                return@withContext
                            }
                            DownloadManager.STATUS_PAUSED -> {
                                // Reset only by a running or pending status, so 61 consecutive
                                // paused polls, about one minute, end the download.
                                pausedPolls++
                                if (pausedPolls > MAX_PAUSED_POLLS) {
                                    dm.remove(currentDownloadId)
                                    _state.value = UpdateState.Error("Download paused — check connection and retry")
                                    return@withContext
                                }
                            }
                            else -> {
                                pausedPolls = 0
                                // Total is unknown (not positive) early on; with 3,000,000 of
                                // 12,000,000 bytes this publishes 25.
                                if (total > 0) _state.value = UpdateState.Downloading(((downloaded * 100) / total).toInt())
                            }
                        }
                    }
                }
                if (!progressAvailable) {
                    missingProgressPolls++
                    if (missingProgressPolls > MAX_MISSING_PROGRESS_POLLS) {
                        dm.remove(currentDownloadId)
                        _state.value = UpdateState.Error("Download record lost")
                        return@withContext
                    }
                }
                delay(DOWNLOAD_POLL_MS)
            }
            // Reached only when 1,800 polls, roughly 30 minutes, pass with no final status.
            dm.remove(currentDownloadId)
            _state.value = UpdateState.Error("Download timed out")
        }
    }

    /**
     * Verify the downloaded APK against the SHA-256 published in update.json.
     * Returns false when the hash is missing (strict) or doesn't match.
     */
    private fun verifySha256(file: File, expectedHex: String): Boolean {
        // A manifest without sha256 makes every check fail, so no such download is ever installed.
        if (expectedHex.isBlank()) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            var read: Int
            // Reads 64 KiB chunks until read returns -1, so large APKs are never held in memory
            // whole.
            while (input.read(buffer).also { read = it } >= 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters; comparing without case
        // also accepts an uppercase published hash.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        return actual.equals(expectedHex, ignoreCase = true)
    }

    private fun openInstaller(apkFile: File, info: UpdateInfo) {
        // On API 26+ this app needs per-app permission to install packages. Without it, the
        // settings screen opens and no install is attempted; it must be run again once the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()
        ) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}")
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            appContext.startActivity(intent)
            _state.value = UpdateState.NeedsInstallPermission(info)
            return
        }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // covers the file's directory.
        val uri = FileProvider.getUriForFile(
            appContext, "${appContext.packageName}.fileprovider", apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The installer reads the file through the content URI only with this grant; NEW_TASK
            // is required when starting from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        appContext.startActivity(intent)
    }

    companion object {
        private const val APK_NAME = "update.apk"
        private const val DOWNLOAD_POLL_MS = 1_000L
        /**
         * 1,800 polls of 1 s cap one download at about 30 minutes.
         */
        private const val MAX_DOWNLOAD_POLLS = 1_800
        private const val MAX_PAUSED_POLLS = 60
        private const val MAX_MISSING_PROGRESS_POLLS = 5
        private const val STARTUP_CHECK_DELAY_MS = 5_000L
        // 6 hours
        private const val DEBOUNCE_MS = 6 * 60 * 60 * 1000L
    }
}
