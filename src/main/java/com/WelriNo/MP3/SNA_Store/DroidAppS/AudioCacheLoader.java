/*
 * IntentService that handles one load request at a time on its worker thread. It resolves FILENAME
 * in the app's private files, loads the file with AudioCacheService's default capacity, and
 * registers the result. The outcome goes back as a local broadcast whose action is BROADCAST_BASE
 * plus a suffix, so receivers register for each suffix they care about.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files and registers the map under that name
 * with AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND or ERROR (a file in another form),
 * each with FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast";
    private static final String EXTRA_FILENAME = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the name in the app's files folder, the same folder
        // AudioCacheSaver writes to.
        final File file = getFileStreamPath(filename);
        // Starts as LOADED. A file that exists but fails to parse turns it into ERROR, and any map
        // registered earlier under the name stays in place.
        String result = ".LOADED";
        if (!file.exists()) {
            result = ".FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename,
                        AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize()));
            } catch (IOException e) {
                result = ".ERROR";
            }
        }
        final Intent broadcast = new Intent(BROADCAST_BASE + result)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // CATEGORY_DEFAULT is added so that receivers whose filters list that category match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
