/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/** Hands out the list extractors (search, playlist, trending kiosk) and the suggestion extractor. */
public class StreamingService {
    public ListExtractor getSearchExtractor(String query) { return new ListExtractor("/api/search?q=" + SiteClient.encode(query)); }

    public ListExtractor getPlaylistExtractor(String url) throws ExtractionException {
        return new ListExtractor("/api/playlist?list=" + SiteClient.playlistId(url));
    }

    public KioskList getKioskList() { return new KioskList(); }

    public SuggestionExtractor getSuggestionExtractor() { return new SuggestionExtractor(); }

    /** The kiosks; the default one is the site's trending list. */
    public static final class KioskList {
        public ListExtractor getDefaultKioskExtractor() { return new ListExtractor("/api/trending"); }
    }

    /** Search-box completions from the site. */
    public static final class SuggestionExtractor {
        public List<String> suggestionList(String query) throws IOException, ExtractionException {
            JSONArray a = SiteClient.get("/api/suggest?q=" + SiteClient.encode(query)).optJSONArray("suggestions");
            List<String> out = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
            return out;
        }
    }
}
