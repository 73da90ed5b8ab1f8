/*
 * Runs a metadata lookup on AsyncTask's background thread and delivers the resulting ShoutcastInfo
 * to one callback on the main thread. Subclasses supply doInBackground for their parameter type P.
 * Two static helpers serve them: readMetadata turns a MediaMetadataRetriever's tags into a
 * ShoutcastInfo, and release frees the retriever once it has been read.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's details in the background and hands them to its callback on the main
 * thread. A cancelled task never calls its callback.
 */
abstract class LoaderTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {
    interface LoaderCallback {
        void onLoaded(ShoutcastInfo info);
    }

    final LoaderCallback callback;

    LoaderTask(final LoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onLoaded(info);
        }
    }

    /**
     * The embedded metadata of the file a retriever was given: "Artist - Title" (or the title
     * alone) as the stream title and the bitrate. A file that could be read counts as online.
     * No embedded title gives {@link ShoutcastInfo#empty()}.
     */
    static ShoutcastInfo readMetadata(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A title of whitespace alone counts as none, so it never becomes a stream title.
        if (title == null || title.trim().length() == 0) {
            return ShoutcastInfo.empty();
        }
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Example: artist " A " and title "B" give "A - B"; a blank or missing artist gives "B"
        // alone.
        final ShoutcastInfo info = new ShoutcastInfo(artist != null && artist.trim().length() > 0
                ? artist.trim() + " - " + title.trim() : title.trim());
        info.serverStatus = 1;
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        try {
            // The retriever reports bits per second, so "128000" becomes 128 and "500" becomes 0;
            // a missing value also gives 0.
            info.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
        } catch (NumberFormatException e) {
            info.bitrate = 0;
        }
        return info;
    }

    /** Frees a retriever; on newer systems release() declares an IOException. */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Failures are logged and swallowed, so a caller can release in a finally block
            // without another catch.
            e.printStackTrace();
        }
    }
}
