package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.AsyncTask;

/** SHELL: fetches a track's details in the background. */
abstract class LoaderTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    interface LoaderCallback {
        void onLoaded(ShoutcastInfo info);
    }

    final LoaderCallback callback;

    LoaderTask(final LoaderCallback callback) {
        this.callback = callback;
    }
}
