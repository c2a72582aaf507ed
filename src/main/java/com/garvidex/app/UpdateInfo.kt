/*
 * One release as update.json describes it: version code and name, APK address, its SHA-256 in hex
 * and the release notes.
 */
package com.garvidex.app

/**
 * [sha256] and [releaseNotes] are "" when the manifest leaves them out; a blank [sha256] makes
 * UpdateManager reject the download.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
