package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: an entry of the audio cache map. */
public class CacheItem {
    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    boolean cached;
    Status status = Status.NONE;

    static CacheItem empty() { return EMPTY; }
}
