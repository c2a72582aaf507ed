/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor;

/** The one service the app uses. */
public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() { }
}
