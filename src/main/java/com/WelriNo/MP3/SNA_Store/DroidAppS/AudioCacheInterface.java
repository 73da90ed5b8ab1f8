/*
 * Declares the callback through which cache item status changes reach their listener;
 * AudioCacheMap calls it.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** What AudioCacheService offers its clients: word of each change of a cache item. */
interface AudioCacheInterface {

    /** Told of every change of an item, with the item's status after it. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
