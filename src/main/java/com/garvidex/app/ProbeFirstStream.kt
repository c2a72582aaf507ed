package com.garvidex.app

import okhttp3.OkHttpClient

/** Probes the content length of the first stream URL. */
internal suspend fun probeFirstStream(client: OkHttpClient, url: String): Long =
    QualitySelector.probeContentLength(client, url)
