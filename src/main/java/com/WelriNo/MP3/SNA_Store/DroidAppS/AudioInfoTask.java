package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: reads a remote file's embedded metadata. */
class AudioInfoTask extends LoaderTask<String> {
    AudioInfoTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        return null;
    }
}
