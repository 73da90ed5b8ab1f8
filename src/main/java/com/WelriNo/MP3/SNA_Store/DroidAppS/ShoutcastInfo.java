/*
 * Holds what is known of a track's source: listener counts, bitrate and status as plain int fields
 * set one by one, plus a title fixed at construction.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * What the track info dialog shows of a track's source: a stream server's status as its
 * Shoutcast status page gives it, or the details read from a file's embedded metadata.
 */
class ShoutcastInfo {
    /**
     * EMPTY is built with an empty title and every count 0, so its serverStatus reads as not
     * streaming. Its int fields are not final, so a write to it shows through every empty()
     * caller.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 0 when the server has no source streaming; any other value when it streams. */
    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbps. */
    int bitrate;
    private final String streamTitle;

    ShoutcastInfo(final String streamTitle) {
        // A null title is stored as empty, which is what lets getStreamTitle promise a non-null
        // value.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared instance that stands for no info; the screens compare it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of what plays now; empty, never null, when there is none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
