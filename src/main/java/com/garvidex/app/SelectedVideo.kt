/*
 * Pairs a NewPipe extractor VideoStream with its actualLabel text.
 */
package com.garvidex.app

import org.schabi.newpipe.extractor.stream.VideoStream

data class SelectedVideo(val stream: VideoStream, val actualLabel: String)
