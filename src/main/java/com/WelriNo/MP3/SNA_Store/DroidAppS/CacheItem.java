/*
 * Holds the cache state of one uri: the cached file's name, whether it is present, the item's
 * status and a size. The copy constructor duplicates all four fields, so a copy changes
 * independently of its source.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * One record of the audio cache: the file a uri is cached in, whether that file is there, and
 * where the item stands.
 */
public class CacheItem {

    /** Where an item stands: its download, and its playback as the screens mirror it. */
    enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The cached file's name in the cache folder; empty until a download is started. */
    String fileName = "";
    /** True while the downloaded file is taken to be in the cache folder. */
    boolean cached;
    Status status = Status.NONE;
    /** The number kept through setItemSize; rewinding the track from its row's menu sets it to 0. */
    int size;

    CacheItem() {
    }

    /**
     * A field-by-field copy; changing one record's status or size leaves the other as it was.
     */
    CacheItem(final CacheItem other) {
        fileName = other.fileName;
        cached = other.cached;
        status = other.status;
        size = other.size;
    }

    /** A new record of nothing: no file, not cached, NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
