/*
 * Fetches a byte size for one quality option and writes it into that row's sublabel. When the
 * option has a second stream, two probes run in parallel and their results are summed.
 */
package com.garvidex.app

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import okhttp3.OkHttpClient

/** Probes the exact file size and updates the row sublabel. */
internal suspend fun MainActivity.probeExactSize(
    scope: CoroutineScope,
    option: MainActivity.QualityOption,
    probeClient: OkHttpClient,
    url: String,
    dialog: BottomSheetDialog,
    sublabelView: TextView
) {
    val sizeBytes: Long = if (option.secondStreamUrl == null) {
        QualitySelector.probeContentLength(probeClient, url)
    } else {
        // Second stream present: probe both streams in parallel and sum.
        val asyncVid = scope.async { probeFirstStream(probeClient, url) }
        val asyncAud = scope.async { probeSecondStream(probeClient, option) }
        val vid = asyncVid.await(); val aud = asyncAud.await()
        // If either probe returns zero or less, the total becomes -1, so a partial size is never
        // shown; for example, 10000 and 0 give -1.
        if (vid > 0 && aud > 0) vid + aud else -1L
    }
    // The identity check skips the update if the sheet has been replaced since probing began.
    if (sizeBytes > 0 && qualitySheetDialog === dialog) {
        val parts = listOf(option.sublabelPrefix, formatExactSize(sizeBytes))
            .filter { it.isNotEmpty() }
        sublabelView.text = parts.joinToString(" • ")
        sublabelView.visibility = View.VISIBLE
    }
}
