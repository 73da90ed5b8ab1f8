package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: reads a stream server's /7.html status. */
class HtmlFetchTask extends LoaderTask<String> {
    interface Callback {
        void onInfo(ShoutcastInfo info);
        void onFetchFailed(String html, int error);
    }

    HtmlFetchTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        return null;
    }
}
