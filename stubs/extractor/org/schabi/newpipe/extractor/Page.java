/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

/** A next-page token: the URL the site gave for that page. */
public final class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }
}
