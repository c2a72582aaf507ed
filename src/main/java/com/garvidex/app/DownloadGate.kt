/*
 * The answer AppSettings.checkDownload gives before a download starts: go ahead, wait for Wi-Fi,
 * or too large for the limit set for the current network.
 */
package com.garvidex.app

sealed interface DownloadGate {
    data object Allowed : DownloadGate
    /** Wi-Fi only is on and the device is not on Wi-Fi. */
    data object BlockedWifiOnly : DownloadGate
    /** The estimated size is over the limit of the current network; [limitBytes] is that limit. */
    data class BlockedSizeLimit(val limitBytes: Long) : DownloadGate
}
