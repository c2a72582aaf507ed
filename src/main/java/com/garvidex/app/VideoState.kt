/*
 * Screen states for a video request: idle, loading, search results, playable streams, or an error
 * message.
 */
package com.garvidex.app

sealed interface VideoState {
    data object Idle : VideoState
    data object Loading : VideoState
    data class Results(val items: List<VideoItem>) : VideoState
    data class Ready(val streams: StreamSet) : VideoState
    data class Error(val message: String) : VideoState
}
