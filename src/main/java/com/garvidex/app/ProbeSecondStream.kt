/*
 * Hands the option's second stream URL to the content-length probe and returns its result
 * unchanged.
 */
package com.garvidex.app

import okhttp3.OkHttpClient

/** Probes the content length of the second stream URL. */
internal suspend fun probeSecondStream(
    client: OkHttpClient,
    option: MainActivity.QualityOption
): Long {
    return QualitySelector.probeContentLength(client, option.secondStreamUrl ?: return -1L)
}
