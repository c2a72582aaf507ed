/*
 * The user's settings, kept in private SharedPreferences and read afresh on every access, so the
 * settings screen, the activities, the download worker and the update manager each make their own
 * instance and still see one another's changes. Besides the stored values it answers two download
 * questions: which kind of network the device is on now, and whether a download of a given size
 * may start on it.
 */
package com.garvidex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment

class AppSettings(context: Context) {

    /** The application context, so a settings object held by a worker keeps no activity alive. */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Whether UpdateManager checks on its own at start and when a network comes up. */
    var autoUpdateEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_UPDATE, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_UPDATE, value).apply()

    /**
     * When on, downloads start only on Wi-Fi, and the queue worker waits for an unmetered
     * network.
     */
    var wifiOnlyDownloads: Boolean
        get() = prefs.getBoolean(KEY_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(KEY_WIFI_ONLY, value).apply()

    /** Largest single download on mobile data, in MiB; 0 means no limit. */
    var mobileDataLimitMb: Long
        get() = prefs.getLong(KEY_MOBILE_LIMIT_MB, 0L)
        set(value) = prefs.edit().putLong(KEY_MOBILE_LIMIT_MB, value).apply()

    /** Largest single download on Wi-Fi, in MiB; 0 means no limit. */
    var wifiLimitMb: Long
        get() = prefs.getLong(KEY_WIFI_LIMIT_MB, 0L)
        set(value) = prefs.edit().putLong(KEY_WIFI_LIMIT_MB, value).apply()

    /** Preselected quality while nothing has been downloaded yet; stored by enum name. */
    var defaultQuality: DownloadQuality
        get() = qualityOrNull(prefs.getString(KEY_DEFAULT_QUALITY, null)) ?: DownloadQuality.BEST
        set(value) = prefs.edit().putString(KEY_DEFAULT_QUALITY, value.name).apply()

    /** The quality of the last download started, or null before the first one. */
    var lastUsedQuality: DownloadQuality?
        get() = qualityOrNull(prefs.getString(KEY_LAST_QUALITY, null))
        set(value) = prefs.edit().putString(KEY_LAST_QUALITY, value?.name).apply()

    /**
     * Folder under Movies (video, captions) or Music (audio) that downloads go to; "" puts them
     * straight into Movies or Music. The default is the folder the Files screen lists.
     */
    var downloadSubfolder: String
        get() = prefs.getString(KEY_SUBFOLDER, DEFAULT_SUBFOLDER) ?: DEFAULT_SUBFOLDER
        set(value) = prefs.edit().putString(KEY_SUBFOLDER, value).apply()

    /**
     * The shared-storage folder downloads go to, e.g. "Movies/GarviDex" for video ([isAudio]
     * false), built the way GalleryDownloader builds it.
     */
    fun downloadPathDisplay(isAudio: Boolean): String {
        val base = if (isAudio) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_MOVIES
        val sub = downloadSubfolder
        return if (sub.isEmpty()) base else "$base/$sub"
    }

    /**
     * Wi-Fi (or Ethernet, which is as free) counts as [NetworkType.WIFI], cellular as
     * [NetworkType.MOBILE]; no network, or any other transport, is [NetworkType.UNKNOWN].
     */
    fun currentNetworkType(): NetworkType {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkType.UNKNOWN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return NetworkType.UNKNOWN
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
                else -> NetworkType.UNKNOWN
            }
        }
        // Before API 23 only the older network-info type is there to tell.
        @Suppress("DEPRECATION")
        return when (cm.activeNetworkInfo?.type) {
            ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET -> NetworkType.WIFI
            ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
            else -> NetworkType.UNKNOWN
        }
    }

    /**
     * Decides whether a download of [sizeBytes] may start on [network]. Wi-Fi only is checked
     * first, then the limit of that network: the Wi-Fi limit on Wi-Fi, the mobile limit on any
     * other network, since an unknown one may be metered. An unknown size (0 or less) is never
     * held back by a limit, as there is nothing to compare.
     */
    fun checkDownload(sizeBytes: Long, network: NetworkType): DownloadGate {
        if (wifiOnlyDownloads && network != NetworkType.WIFI) return DownloadGate.BlockedWifiOnly
        val limitMb = if (network == NetworkType.WIFI) wifiLimitMb else mobileDataLimitMb
        // Limits are in MiB: 100 gives 104,857,600 bytes, which the callers show again as 100 MB.
        val limitBytes = limitMb * 1024L * 1024L
        return if (limitBytes > 0 && sizeBytes > limitBytes) {
            DownloadGate.BlockedSizeLimit(limitBytes)
        } else {
            DownloadGate.Allowed
        }
    }

    /** A stored name that no longer names a quality reads as unset rather than failing. */
    private fun qualityOrNull(name: String?): DownloadQuality? =
        DownloadQuality.entries.firstOrNull { it.name == name }

    companion object {
        /**
         * The choices of both limit spinners, in MiB and in spinner order; 0, the first, is no
         * limit and is also what a value missing from this list shows as.
         */
        val LIMIT_OPTIONS_MB: List<Long> = listOf(0L, 100L, 250L, 500L, 1000L, 2000L)

        private const val PREFS_NAME = "garvidex_settings"
        private const val DEFAULT_SUBFOLDER = "GarviDex"
        private const val KEY_AUTO_UPDATE = "auto_update_enabled"
        private const val KEY_WIFI_ONLY = "wifi_only_downloads"
        private const val KEY_MOBILE_LIMIT_MB = "mobile_data_limit_mb"
        private const val KEY_WIFI_LIMIT_MB = "wifi_limit_mb"
        private const val KEY_DEFAULT_QUALITY = "default_quality"
        private const val KEY_LAST_QUALITY = "last_used_quality"
        private const val KEY_SUBFOLDER = "download_subfolder"
    }
}
