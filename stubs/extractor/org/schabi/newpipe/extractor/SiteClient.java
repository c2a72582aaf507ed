/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.MediaFormat;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.SubtitlesStream;
import org.schabi.newpipe.extractor.stream.VideoStream;

/**
 * The plumbing of this replacement: the site's address (system property garvidex.site.url), GETs
 * through NewPipe's Downloader, page-link to id mapping and JSON to object mapping. org.json only
 * with opt* reads, which throw neither on Android nor on the JVM.
 */
public final class SiteClient {
    private static final String WATCH = "https://www.youtube.com/watch?v=";
    private static final Pattern VIDEO_ID =
        Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/|^)([A-Za-z0-9_-]{11})(?:[?&#/]|$)");
    private static final Pattern LIST_ID = Pattern.compile("[?&]list=([A-Za-z0-9_-]+)");

    private SiteClient() { }

    /** The site's base URL, read on every call so tests can aim it at the port they started. */
    public static String baseUrl() {
        String url = System.getProperty("garvidex.site.url", "http://127.0.0.1:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** GETs a site path (or an absolute URL) as JSON; 404 is an ExtractionException, other failures IOException. */
    public static JSONObject get(String pathOrUrl) throws IOException, ExtractionException {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : baseUrl() + pathOrUrl;
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new IllegalStateException("NewPipe.init was not called");
        Response r = downloader.execute(new Request("GET", url, Map.of("Accept", List.of("application/json")), null));
        if (r.responseCode() == 404) throw new ExtractionException("Not found on the video site: " + url);
        if (r.responseCode() / 100 != 2) throw new IOException("HTTP " + r.responseCode() + " from " + url);
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException e) {
            throw new ExtractionException("Unreadable answer from " + url, e);
        }
    }

    public static String encode(String text) { return URLEncoder.encode(text, StandardCharsets.UTF_8); }

    /** The 11-character id in a bare id or a watch, youtu.be, shorts, embed, live or music link. */
    public static String videoId(String url) throws ExtractionException {
        Matcher m = VIDEO_ID.matcher(url.trim());
        if (!m.find()) throw new ExtractionException("Not a video link: " + url);
        return m.group(1);
    }

    public static String playlistId(String url) throws ExtractionException {
        Matcher m = LIST_ID.matcher(url);
        if (!m.find()) throw new ExtractionException("Not a playlist link: " + url);
        return m.group(1);
    }

    public static List<StreamInfoItem> items(JSONArray a) {
        List<StreamInfoItem> out = new ArrayList<>();
        for (JSONObject o : objects(a)) {
            List<Image> thumbs = new ArrayList<>();
            for (JSONObject t : objects(o.optJSONArray("thumbnails"))) {
                thumbs.add(new Image(t.optString("url"), t.optInt("width"), t.optInt("height")));
            }
            out.add(new StreamInfoItem(WATCH + o.optString("id"), o.optString("title"), o.optString("uploader"),
                o.optLong("duration"), thumbs));
        }
        return out;
    }

    public static StreamInfo streamInfo(JSONObject o) {
        List<VideoStream> video = new ArrayList<>();
        for (JSONObject s : objects(o.optJSONArray("videoStreams"))) {
            video.add(new VideoStream(s.optString("url"), s.optString("resolution"),
                "webm".equals(s.optString("ext")) ? MediaFormat.WEBM : MediaFormat.MPEG_4,
                s.optString("codec"), s.optInt("bitrate"), s.optBoolean("videoOnly")));
        }
        List<AudioStream> audio = new ArrayList<>();
        for (JSONObject s : objects(o.optJSONArray("audioStreams"))) {
            audio.add(new AudioStream(s.optString("url"),
                "webm".equals(s.optString("ext")) ? MediaFormat.WEBMA : MediaFormat.M4A, s.optInt("bitrate")));
        }
        List<SubtitlesStream> subs = new ArrayList<>();
        for (JSONObject s : objects(o.optJSONArray("subtitles"))) {
            subs.add(new SubtitlesStream(s.optString("url"), s.optString("lang"), s.optBoolean("auto")));
        }
        return new StreamInfo(o.optString("title"), o.optString("uploader"), o.optLong("duration"),
            o.optString("dashMpdUrl", ""), video, audio, subs, items(o.optJSONArray("related")));
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }
}
