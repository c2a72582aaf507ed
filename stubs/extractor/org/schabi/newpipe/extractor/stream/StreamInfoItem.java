/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.Image;

/** A video in a list: watch URL, title, uploader, duration in seconds and thumbnails. */
public class StreamInfoItem {
    private final String url;
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final List<Image> thumbnails;

    public StreamInfoItem(String url, String name, String uploaderName, long duration, List<Image> thumbnails) {
        this.url = url;
        this.name = name;
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.thumbnails = thumbnails;
    }

    public String getUrl() { return url; }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    public long getDuration() { return duration; }

    public List<Image> getThumbnails() { return thumbnails; }
}
