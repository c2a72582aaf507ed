/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor.stream;

/** A video stream: muxed with sound, or video-only (one half of a DASH pair). */
public class VideoStream {
    private final String url;
    private final String resolution;
    private final MediaFormat format;
    private final String codec;
    private final int bitrate;
    private final boolean videoOnly;

    public VideoStream(String url, String resolution, MediaFormat format, String codec, int bitrate, boolean videoOnly) {
        this.url = url;
        this.resolution = resolution;
        this.format = format;
        this.codec = codec;
        this.bitrate = bitrate;
        this.videoOnly = videoOnly;
    }

    public String getUrl() { return url; }

    /** A label such as "720p". */
    public String getResolution() { return resolution; }

    public MediaFormat getFormat() { return format; }

    /** e.g. "avc1.4d401f" or "vp9". */
    public String getCodec() { return codec; }

    /** Bits per second. */
    public int getBitrate() { return bitrate; }

    public boolean isVideoOnly() { return videoOnly; }
}
