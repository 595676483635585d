/*
 * Holds the parsed figures as public final fields, with only the stream title behind a getter;
 * instances are made within the package and never change.
 */
package com.ixlerel.dev6716.app121229;

/**
 * A SHOUTcast server's listener figures and current song, from its status page. A status other
 * than 0 means the stream is up.
 */
public class ListenerStats {

    /**
     * All zeros and an empty title, so its status of 0 also reads as a stream that is down.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * The one instance that stands for "no stats"; callers compare with it by reference.
     */
    public static ListenerStats empty() {
        // The same object is always returned, so == with empty() detects the no-stats case; a new
        // all-zero instance would not match.
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
