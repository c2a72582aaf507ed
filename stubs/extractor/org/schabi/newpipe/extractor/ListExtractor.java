/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

/** A paged list of videos (search results, a playlist, trending) read page by page from the site. */
public class ListExtractor {
    private final String firstPage;
    private InfoItemsPage<StreamInfoItem> initialPage;

    ListExtractor(String firstPage) { this.firstPage = firstPage; }

    public void fetchPage() throws IOException, ExtractionException { initialPage = getPage(new Page(firstPage)); }

    public InfoItemsPage<StreamInfoItem> getInitialPage() throws IOException, ExtractionException {
        if (initialPage == null) fetchPage();
        return initialPage;
    }

    public InfoItemsPage<StreamInfoItem> getPage(Page page) throws IOException, ExtractionException {
        JSONObject o = SiteClient.get(page.getUrl());
        return new InfoItemsPage<>(SiteClient.items(o.optJSONArray("items")),
            o.isNull("nextPage") ? null : new Page(o.optString("nextPage")));
    }

    /** One page of items and the token of the next page, if any. */
    public static final class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) {
            this.items = items;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return items; }

        public boolean hasNextPage() { return nextPage != null; }

        public Page getNextPage() { return nextPage; }
    }
}
