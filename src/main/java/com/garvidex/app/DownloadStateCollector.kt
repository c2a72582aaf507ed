/*
 * Turns each emitted DownloadState into feedback on the activity. Running states put a percentage
 * on the status line. Done and failed states set the status line and show a long toast with the
 * same message. A finished download is also recorded in the download index, using the page URL,
 * title and audio flag that the activity holds as pending.
 */
package com.garvidex.app

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for download state that shows status feedback and records
 * successful downloads.
 */
internal class DownloadStateCollector(
    private val activity: MainActivity
) : FlowCollector<DownloadState> {
    override suspend fun emit(state: DownloadState) {
        when (state) {
            is DownloadState.Idle -> {}
            is DownloadState.Running -> {
                activity.statusText.text = "${activity.getString(R.string.status_downloading)} ${state.percent}%"
            }
            is DownloadState.Done -> {
                val msg = "${activity.getString(R.string.status_download_done)} ${state.fileName} (${state.actualQuality})"
                activity.statusText.text = msg
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                // Record in download history
                if (activity.pendingDownloadPageUrl.isNotEmpty()) {
                    // An empty pending page URL skips recording, while the file name always comes
                    // from the Done state itself.
                    DownloadIndex(activity).record(
                        activity.pendingDownloadPageUrl, activity.pendingDownloadTitle, state.fileName, activity.pendingDownloadIsAudio)
                }
            }
            is DownloadState.Failed -> {
                val msg = "${activity.getString(R.string.status_download_failed)} ${state.reason}"
                activity.statusText.text = msg
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }
    }
}
