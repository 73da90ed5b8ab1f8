package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.res.AssetFileDescriptor;

/** SHELL: reads an asset's embedded metadata. */
class AssetFetchTask extends LoaderTask<AssetFileDescriptor> {
    AssetFetchTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final AssetFileDescriptor... files) {
        return null;
    }
}
