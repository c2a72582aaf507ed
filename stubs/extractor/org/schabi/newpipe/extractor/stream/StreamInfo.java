/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.List;

import org.schabi.newpipe.extractor.SiteClient;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** One video's details: title, uploader, duration, its streams, subtitles and related videos. */
public class StreamInfo {
    private final String name;
    private final String uploaderName;
    private final long duration;
    private final String dashMpdUrl;
    private final List<VideoStream> videoStreams;
    private final List<AudioStream> audioStreams;
    private final List<SubtitlesStream> subtitles;
    private final List<StreamInfoItem> relatedItems;

    public StreamInfo(String name, String uploaderName, long duration, String dashMpdUrl, List<VideoStream> videoStreams,
                      List<AudioStream> audioStreams, List<SubtitlesStream> subtitles, List<StreamInfoItem> relatedItems) {
        this.name = name;
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.dashMpdUrl = dashMpdUrl;
        this.videoStreams = videoStreams;
        this.audioStreams = audioStreams;
        this.subtitles = subtitles;
        this.relatedItems = relatedItems;
    }

    /** Looks the video of a watch, youtu.be, shorts, embed, live or music link up on the site. */
    public static StreamInfo getInfo(StreamingService service, String url) throws IOException, ExtractionException {
        return SiteClient.streamInfo(SiteClient.get("/api/stream?v=" + SiteClient.videoId(url)));
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploaderName; }

    /** Length in seconds. */
    public long getDuration() { return duration; }

    /** Empty when the site offers no DASH manifest. */
    public String getDashMpdUrl() { return dashMpdUrl; }

    public List<VideoStream> getVideoStreams() { return videoStreams; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }

    public List<SubtitlesStream> getSubtitles() { return subtitles; }

    public List<StreamInfoItem> getRelatedItems() { return relatedItems; }
}
