/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

/** Holds the process-wide Downloader every request goes through. */
public final class NewPipe {
    private static volatile Downloader downloader;

    private NewPipe() { }

    public static void init(Downloader d) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
