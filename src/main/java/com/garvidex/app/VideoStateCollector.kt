/*
 * Routes streamed video state into the activity's UI. VideoStateCollector takes VideoState values
 * from a flow and, for each variant, sets the loading bar, status text, adapters and player
 * sections, and on Ready also applies the seek position and fullscreen state.
 */
package com.garvidex.app

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each branch writes to views directly, so the flow has to be collected where Android allows view
 * access.
 */
internal class VideoStateCollector(
    private val activity: MainActivity
) : FlowCollector<VideoState> {

    override suspend fun emit(value: VideoState) {
        when (value) {
            is VideoState.Idle -> {
                // While feedLoading is true, Idle leaves the loading bar visible so a feed load
                // still running keeps its progress indicator.
                if (!activity.feedLoading) {
                    activity.loadingBar.visibility = View.GONE
                }
            }
            is VideoState.Loading -> {
                activity.loadingBar.visibility = View.VISIBLE
                activity.statusText.text = activity.getString(R.string.status_loading)
                activity.updateEmptyWatermark()
            }
            is VideoState.Results -> {
                activity.loadingBar.visibility = View.GONE
                activity.resultsAdapter.submit(value.items)
                // For example, three items show status_results_count formatted with 3, and an
                // empty list shows status_no_results.
                activity.statusText.text = if (value.items.isEmpty())
                    activity.getString(R.string.status_no_results)
                else
                    activity.getString(R.string.status_results_count, value.items.size)
                activity.updateEmptyWatermark()
                activity.showingHomeFeed = false
            }
            is VideoState.Ready -> {
                activity.loadingBar.visibility = View.GONE
                activity.currentStreams = value.streams
                activity.videoTitle.text = value.streams.title
                activity.videoMeta.text = value.streams.uploader
                activity.statusText.text = ""
                activity.hideSuggestions()

                activity.playerView.visibility = View.VISIBLE
                activity.feedSection.visibility = View.GONE
                activity.playerSection.visibility = View.VISIBLE

                // Start playback before filling the related-video grid.
                activity.playBestStream(value.streams)

                activity.relatedAdapter.submit(value.streams.relatedItems)
                activity.showRelatedSectionIfAny()

                // Resume position: a pending explicit seek wins,
                // otherwise auto-resume if the saved position is meaningful
                // (>= 10 s and not basically the end of the video).
                val explicitSeekMs = activity.pendingSeekMs
                // pendingSeekMs is cleared whether or not it is used, so one seek request applies
                // to at most one Ready state.
                activity.pendingSeekMs = null
                if (explicitSeekMs != null && explicitSeekMs > 0L) {
                    activity.playerManager.getPlayer().seekTo(explicitSeekMs)
                } else {
                    val saved = activity.watchHistory.find(value.streams.pageUrl)
                    // For example, a save at 125 s in a 600 s video seeks to 125000 ms; 595 s does
                    // not resume (not below 590), nor does 8 s; with a duration of 0 or less, any
                    // position from 10 s resumes.
                    if (saved != null
                        && saved.positionSeconds >= WatchHistory.MIN_RESUME_POSITION_SECONDS
                        && (value.streams.durationSeconds <= 0L
                            || saved.positionSeconds < value.streams.durationSeconds - WatchHistory.END_MARGIN_SECONDS)
                    ) {
                        activity.playerManager.getPlayer().seekTo(saved.positionSeconds * 1000L)
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.history_resumed, formatDuration(saved.positionSeconds)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Re-enter fullscreen if a restore was requested; the player
                // has just been set up by [activity.playBestStream].
                if (activity.pendingRestoreFullscreen) {
                    // The flag is cleared first, so a later Ready does not enter fullscreen again.
                    activity.pendingRestoreFullscreen = false
                    activity.setFullscreen(true)
                }

                // History saving starts last, after any seek above has been applied.
                activity.startHistorySaving()
            }
            is VideoState.Error -> {
                activity.loadingBar.visibility = View.GONE
                activity.resultsAdapter.hideSkeletons()
                // The error goes inside the player when its section is showing, otherwise to the
                // status text.
                if (activity.playerSection.visibility == View.VISIBLE) {
                    activity.showPlayerError(
                        activity.getString(R.string.status_error),
                        value.message
                    )
                } else {
                    activity.statusText.text = activity.getString(R.string.status_error)
                }
                activity.updateEmptyWatermark()
            }
        }
    }
}
