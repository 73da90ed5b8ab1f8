package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;

/** SHELL: to be written for real. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    }
}
