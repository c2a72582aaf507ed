/*
 * One video card as the lists show it: title, uploader, length in seconds, watch-page URL and
 * thumbnail URL. Search, feeds, playlists, related videos and the feed cache all build it.
 */
package com.garvidex.app

/**
 * [durationSeconds] is 0 or less when the length is unknown (live streams, history rows without
 * one); [thumbnailUrl] is "" when the card has no image.
 */
data class VideoItem(
    val title: String,
    val uploader: String,
    val durationSeconds: Long,
    val url: String,
    val thumbnailUrl: String,
)
