/*
 * Events go only to the log at info level and are never sent.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it writes each event to the log
 * instead of sending it.
 */
final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void logEvent(final String category, final String action, final String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
