/*
 * LoaderTask that reads metadata from an asset. doInBackground opens the retriever on the
 * descriptor's byte range and hands it to LoaderTask's readMetadata. On any runtime failure it
 * returns ShoutcastInfo.empty(). The retriever is released and the descriptor closed in every
 * case.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the embedded metadata of an asset, given as its AssetFileDescriptor, which it closes. */
class AssetFetchTask extends LoaderTask<AssetFileDescriptor> {
    AssetFetchTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick the asset's bytes out of the larger file that the
            // descriptor belongs to.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // The file is not media the retriever can read.
            e.printStackTrace();
            return ShoutcastInfo.empty();
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
