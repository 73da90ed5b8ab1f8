/*
 * Runs on an AsyncTask worker, deleting every path given, and reports one combined result to the
 * callback on the main thread.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback whether they are all gone. */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    interface FileCheckCallback {
        void onResult(boolean deleted);
    }

    private final FileCheckCallback callback;

    FileCheckTask(final FileCheckCallback callback) {
        this.callback = callback;
    }

    /** A file that was already gone counts as deleted. */
    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean gone = true;
        for (String path : paths) {
            final File file = new File(path);
            // One path that is still there after a failed delete makes the whole result false,
            // e.g. two of three deleted gives false.
            gone &= file.delete() || !file.exists();
        }
        return gone;
    }

    @Override
    protected void onPostExecute(final Boolean gone) {
        callback.onResult(gone);
    }
}
