package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.os.AsyncTask;

/** SHELL: deletes a file and reports whether it went. */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    interface FileCheckCallback {
        void onResult(boolean delete);
    }

    private final FileCheckCallback callback;

    FileCheckTask(final FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return false;
    }
}
