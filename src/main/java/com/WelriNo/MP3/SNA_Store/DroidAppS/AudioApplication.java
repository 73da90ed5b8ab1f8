/*
 * Sets AudioCacheMap's shared folder to audio_cache inside the app's private files folder when the
 * process starts.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.Application;

import java.io.File;

/**
 * The app's process start. It names the audio cache folder, in the app's own files, for
 * AudioCacheMap, which has no Context; this runs before any screen or service of the app.
 */
public class AudioApplication extends Application {

    private static final String AUDIO_CACHE_FOLDER = "audio_cache";

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the path is set; the folder itself is not created here.
        AudioCacheMap.setDirectory(new File(getFilesDir(), AUDIO_CACHE_FOLDER).getPath());
    }
}
