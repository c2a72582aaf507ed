/*
 * Everything resolved for one video page: its details, the progressive and DASH streams, the
 * subtitle tracks and, when loaded for the player, the related videos. The player, the download
 * sheet, the queue worker and history saving all read it.
 */
package com.garvidex.app

import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream

/**
 * [pageUrl] is the key for watch history and retries; for a local file it holds the file's
 * content URI. [dashMpdUrl] is null when the page has no DASH manifest. [relatedItems] stays
 * empty when the set was resolved for a download rather than for playback.
 */
data class StreamSet(
    val title: String,
    val uploader: String,
    val durationSeconds: Long,
    val pageUrl: String,
    val dashMpdUrl: String?,
    val videoStreams: List<VideoStream>,
    val audioStreams: List<AudioStream>,
    val subtitles: List<SubtitlesStream>,
    val relatedItems: List<VideoItem> = emptyList(),
)
