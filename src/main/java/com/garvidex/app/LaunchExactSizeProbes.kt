/*
 * Starts one child coroutine per eligible row in the given scope. The probes run concurrently, and
 * this function returns without waiting for any of them.
 */
package com.garvidex.app

import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/** Fires exact-size probes for each row that has a stream URL and no subtitle
 *  stream. */
internal fun MainActivity.launchExactSizeProbes(
    scope: CoroutineScope,
    rows: List<Pair<MainActivity.QualityOption, TextView>>,
    probeClient: OkHttpClient,
    dialog: BottomSheetDialog
) {
    for ((opt, sublabel) in rows) {
        // Rows without a stream URL get no probe.
        val url = opt.streamUrl ?: continue
        if (opt.subtitleStream != null) continue  // skip subtitle rows
        scope.launch {
            probeExactSize(this, opt, probeClient, url, dialog, sublabel)
        }
    }
}
