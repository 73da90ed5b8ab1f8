/*
 * Fetches a stream server's /7.html status page on a loader worker thread and turns it into a
 * ShoutcastInfo. fetch reads at most a few kilobytes of the answer and throws on any status but
 * 200. parse keeps only the body text and splits it into six numbers and a title. Any IOException
 * in either step yields the empty info.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of the stream server a live stream's uri points at. Its body is
 * "current listeners,server status,peak listeners,max listeners,unique listeners,bitrate,song
 * title". A failed fetch or a page that is not such a list gives {@link ShoutcastInfo#empty()}.
 */
class HtmlFetchTask extends LoaderTask<String> {
    /** Told of a status page read, or of the page that could not be read as one. */
    interface Callback {
        void onInfo(ShoutcastInfo info);
        void onFetchFailed(String html, int error);
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 15000;
    /** The page is one short line; a server that answers with its stream is not read on. */
    private static final int MAX_PAGE_BYTES = 8192;

    HtmlFetchTask(final LoaderCallback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        try {
            return parse(fetch(new URL(new URL(urls[0]), "/7.html")));
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }

    private static String fetch(final URL url) throws IOException {
        final HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try {
            http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            http.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Shoutcast servers answer a client that is not a browser with the stream itself.
            http.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any status but 200 becomes an IOException, so doInBackground returns the empty info.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
            }
            final InputStream in = http.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so up to one buffer more than MAX_PAGE_BYTES
            // can be kept.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            http.disconnect();
        }
    }

    /**
     * The status in a /7.html page: the text of its body, tags left out, split at the first six
     * commas (the song title may hold commas itself). Six numbers and a title, else empty().
     */
    static ShoutcastInfo parse(final String html) {
        String text = html;
        final String lower = html.toLowerCase();
        // Without a body tag the whole text is used; with one, the text runs from the end of that
        // tag to "</body>" or the end of the page.
        final int body = lower.indexOf("<body");
        if (body >= 0) {
            final int end = lower.indexOf("</body>", body);
            text = html.substring(html.indexOf('>', body) + 1, end >= 0 ? end : html.length());
        }
        // Tags are stripped before splitting; e.g. "5,1,10,100,4,128,A, B" gives six numbers and
        // the title "A, B".
        final String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // One field that is not a whole number, blanks aside, makes the whole page
                // empty().
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        final ShoutcastInfo info = new ShoutcastInfo(fields[6].trim().replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        info.currentListeners = numbers[0];
        info.serverStatus = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }
}
