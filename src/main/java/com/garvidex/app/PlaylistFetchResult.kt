/*
 * Holds one fetched batch of playlist videos and whether more can follow.
 */
package com.garvidex.app

data class PlaylistFetchResult(
    val items: List<VideoItem>,
    val hasMore: Boolean
)
