/*
 * The steps UpdateManager publishes through its state flow, from idle through checking, offer,
 * download and verification to the installer, or an error with its reason.
 */
package com.garvidex.app

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    /** A newer build is offered; [info] is what update.json said about it. */
    data class Available(val info: UpdateInfo) : UpdateState
    /** [percent] runs 0..100 while the system DownloadManager fetches the APK. */
    data class Downloading(val percent: Int) : UpdateState
    data object Verifying : UpdateState
    /** The installer needs the per-app "install unknown apps" permission first; [info] is the update waiting. */
    data class NeedsInstallPermission(val info: UpdateInfo) : UpdateState
    data class Error(val reason: String) : UpdateState
}
