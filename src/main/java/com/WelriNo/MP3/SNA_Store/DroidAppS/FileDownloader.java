/*
 * Works through download requests one at a time on the IntentService worker thread, while
 * onStartCommand on the main thread records cancels as they arrive. The cancel map is shared by
 * both threads, which is why it is a ConcurrentHashMap. A request is checked for a cancel,
 * connected, checked for a 2xx status and an allowed type, and only then does the file get
 * written, chunk by chunk with cancel checks and throttled progress. The request's own extras are
 * copied into every broadcast it causes.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Each broadcast carries the
 * request's extras (the uri, path, cache file name, autoplay flag and PendingIntent), so
 * AudioCacheService can match it: DOWNLOADING once the answer is accepted, PROGRESS with the
 * bytes so far and the total (0 when unknown), then DOWNLOADED, CANCELLED or ERROR with a message.
 * A cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent with FROM_URI and TIMESTAMP; it cancels downloads of that uri whose TIMESTAMP is not
     * later.
     */
    static final String ACTION_CANCEL = "com.WelriNo.MP3.SNA_Store.DroidAppS.FileDownloader.action.CANCEL";
    private static final String BROADCAST_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.FileDownloader.broadcast";
    static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_BASE + ".PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
    private static final String EXTRA_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra";
    private static final String EXTRA_FROM_URI = EXTRA_BASE + ".FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_BASE + ".TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + ".ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + ".UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = EXTRA_BASE + ".TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + ".PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + ".TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + ".ERROR_MESSAGE";
    /**
     * A server that does not connect within 15 s or stalls 30 s between reads ends in an
     * IOException and an ERROR broadcast.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * Progress broadcasts come at most once per 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Uri to the TIMESTAMP of the last CANCEL for it. A download of that uri asked for no later
     * than that is cancelled, whether it is running or still waiting its turn.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on arrival: queued behind the download it stops, it would come too
     * late. It is still queued, as a no-op, so the service stops once its queue is done.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP counts as 0, which cancels only requests that also lack one.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The CANCEL is queued like any request so the IntentService stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL reaching the worker does nothing; its work was done on arrival.
        if (!ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a cancel stamped 5000 cancels a request stamped 4000 or 5000 but not one
        // stamped 6000, which was asked for after it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(final Intent request) {
        // Checked before connecting, so a request cancelled while waiting makes no network call.
        if (isCancelled(request)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }
        final File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        // Set just before the file is opened; a failure before that leaves any existing file at
        // the path untouched.
        boolean writing = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            final String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, e.g. 404 gives the message for "HTTP 404" and
            // nothing is written.
            if (code / 100 != 2) {
                broadcastError(request, getString(R.string.download_failed, "HTTP " + code));
                return;
            }
            final String mimeType = mimeTypeOf(connection.getContentType());
            final List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compared after mimeTypeOf, so with "text/html" listed a "text/html; charset=utf-8"
            // answer is refused before any byte is written.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(request, getString(R.string.download_refused_type, mimeType));
                return;
            }
            // An unknown length, -1, is reported as a total of 0.
            final long total = Math.max(connection.getContentLength(), 0);
            broadcast(BROADCAST_DOWNLOADING, request);
            writing = true;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so the chunk just read is dropped and the partial
                    // file is deleted below.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    final long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends progress; the
                    // last bytes may not get their own PROGRESS before DOWNLOADED.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        // putExtras copies all the request's extras, so receivers match the
                        // progress to its request by uri or path.
                        broadcast(new Intent(BROADCAST_PROGRESS).putExtras(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                // Both streams are closed whether the loop ends, breaks or throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast(BROADCAST_CANCELLED, request);
            } else {
                broadcast(BROADCAST_DOWNLOADED, request);
            }
        } catch (IOException e) {
            // A failed read or write removes the partial file; a failure before writing began
            // leaves the path alone.
            if (writing) {
                file.delete();
            }
            broadcastError(request, getString(R.string.download_failed, e.toString()));
        } finally {
            if (connection != null) {
                // The connection is released on every path out, the early returns included.
                connection.disconnect();
            }
        }
    }

    /** "Text/HTML; charset=utf-8" gives "text/html"; no type gives "". */
    private static String mimeTypeOf(final String contentType) {
        if (contentType == null) {
            return "";
        }
        final int semicolon = contentType.indexOf(';');
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    private void broadcastError(final Intent request, final String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtras(request).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(final String action, final Intent request) {
        broadcast(new Intent(action).putExtras(request));
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
