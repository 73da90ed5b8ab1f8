/*
 * LoaderTask that reads metadata from a URL. The retriever is pointed at urls[0], read by
 * LoaderTask's readMetadata, and always released. Any runtime failure gives ShoutcastInfo.empty().
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the embedded metadata of a remote file, given as its URL. */
class AudioInfoTask extends LoaderTask<String> {
    AudioInfoTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that takes an http(s) URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not media the retriever can read.
            e.printStackTrace();
            // The stack trace is printed, and the caller gets empty info rather than an error.
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
