/*
 * Lets lists of subtitle streams be sorted with a single shared comparator.
 */
package com.garvidex.app

import org.schabi.newpipe.extractor.stream.SubtitlesStream

/**
 * Orders subtitle streams by their language tag.
 */
class SubtitleLanguageComparator : Comparator<SubtitlesStream> {
    /**
     * compareValues places a null tag before any non-null tag and compares strings
     * case-sensitively.
     */
    override fun compare(
        first: SubtitlesStream,
        second: SubtitlesStream
    ): Int = compareValues(first.languageTag, second.languageTag)
}
