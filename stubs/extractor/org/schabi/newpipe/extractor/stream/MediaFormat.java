/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor.stream;

/** Container formats of the streams, with their file suffix. */
public enum MediaFormat {
    MPEG_4("mp4"), WEBM("webm"), M4A("m4a"), WEBMA("webm");

    private final String suffix;

    MediaFormat(String suffix) { this.suffix = suffix; }

    public String getSuffix() { return suffix; }
}
