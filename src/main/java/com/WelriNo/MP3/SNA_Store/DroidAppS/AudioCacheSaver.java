package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;

/** SHELL: to be written for real. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
    }
}
