package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: what AudioCacheService offers its clients. */
interface AudioCacheInterface {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
