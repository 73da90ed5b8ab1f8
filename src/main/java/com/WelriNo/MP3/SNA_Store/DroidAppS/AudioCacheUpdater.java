/*
 * IntentService that records one finished download. Running in the foreground as AudioCacheSaver
 * does, it finds or creates the map for AUDIO_CACHE_FILENAME. It marks KEY as cached and
 * DOWNLOADED with PATH's file name, then writes the map back to the same file. All of the
 * request's extras are copied onto the result broadcast.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Stores a finished download in the cache map of another file than the service's current one
 * (SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH). The map is the one registered under
 * that name, else the file's, else a new one; it is registered and written back. Broadcasts
 * SAVED or ERROR with the request's extras, so the autoplay flag and PendingIntent come back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast";
    private static final String EXTRA_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + ".AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_BASE + ".KEY";
    private static final String EXTRA_PATH = EXTRA_BASE + ".PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final File file = getFileStreamPath(filename);
        String result = ".SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file gives a fresh empty map. A file that fails to parse ends in ERROR
                // with nothing registered.
                cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.registerCache(filename, cache);
            }
            // Only the last part of PATH is kept, e.g. /x/audio_cache/abc_song.mp3 gives
            // abc_song.mp3; AudioCacheMap.getPath joins it with the shared cache folder again.
            cache.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Each setter fires the map's listener if one is set, and the save follows so the file
            // holds the new item as well.
            cache.save(file);
        } catch (IOException e) {
            result = ".ERROR";
        }
        // putExtras(intent) copies every extra of the request, whatever keys the sender used.
        final Intent broadcast = new Intent(BROADCAST_BASE + result).putExtras(intent);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
