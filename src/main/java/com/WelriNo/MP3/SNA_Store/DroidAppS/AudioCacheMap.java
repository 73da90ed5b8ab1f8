package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: the map of uri to CacheItem. */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleteResult(String key, String filename, boolean succeeded);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheInterface.StatusListener statusListener;
    DeleteCallback deleteCallback;

    AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void mergeFrom(final AudioCacheMap other) { }
    String getDirectory() { return ""; }
    CacheItem getItem(final String key) { return CacheItem.empty(); }
    boolean contains(final String key) { return false; }
    boolean isCached(final String key) { return false; }
    String getPath(final String key) { return ""; }
    String getFileName(final String key) { return ""; }
    void setFlag(final String key, final boolean cached) { }
    void setStatus(final String key, final CacheItem.Status status) { }
    CacheItem.Status getStatus(final String key) { return CacheItem.Status.NONE; }
    void setSize(final String key, final int size) { }
    void setSizeAndStatus(final String key, final int size, final CacheItem.Status status) { }
    String generateFileName(final String key) { return ""; }
    void setFileName(final String key, final String fileName) { }
}
