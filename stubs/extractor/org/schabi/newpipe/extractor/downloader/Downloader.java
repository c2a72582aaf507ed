/*
 * Stand-in for the extractor library used by the app (only the members the app calls); it does its
 * work over HTTP, through the Downloader given to NewPipe.init, against the local video-site stand-in.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** Runs one HTTP request for the extractor; the app supplies the implementation. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
