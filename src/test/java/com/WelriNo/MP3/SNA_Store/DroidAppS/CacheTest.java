/*
 * Tests the audio cache end to end under Robolectric. A local HTTP server serves the noise.ogg
 * asset, an HTML page, a 404, and a download that stalls halfway, while a receiver records every
 * local broadcast from the cache, the downloader and the loader. Most tests start
 * AudioCacheService through AppHost and compare the broadcast sequence that seen() renders; others
 * drive FileDownloader, AudioCacheLoader or AudioCacheMap directly. Two latches let a second
 * thread cancel a download while the server holds back the rest of the body. broadcasts is cleared
 * before each step, so each comparison covers only that step.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** AudioCacheService's jobs through its workers, against a local HTTP server; then their rules. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Actions and extras are spelled out by hand from this prefix, so they must match the app's
     * own constant strings exactly.
     */
    private static final String PACKAGE = "com.WelriNo.MP3.SNA_Store.DroidAppS.";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * Every source is paired with every result below, 3 × 10 = 30 actions, so the receiver hears
     * any result from any of the three senders.
     */
    private static final String[] SOURCES = {"AudioCache", "FileDownloader", "AudioCacheLoader"};
    private static final String[] RESULTS = {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
            "CANCELLED", "ERROR", "SAVED", "LOADED", "FILE_NOT_FOUND"};

    /**
     * JUnit makes a new instance for each test, so every test gets its own host, service instances
     * and broadcast list.
     */
    private final AppHost host = new AppHost();
    /**
     * Broadcasts are filled in on the main looper as it idles and read by the test after that, on
     * the same thread.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * slowStarted opens once the server has sent half of a /slow body; the test's cancel waits on
     * it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * slowGoOn lets the /slow handler send the rest; it is opened after the cancel and again in
     * tearDown.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private HttpServer server;
    private byte[] audio;
    /**
     * Holds the Accept header of the latest request, written on a server thread and read once the
     * download has returned.
     */
    private String acceptSeen;

    @Before
    public void setUp() throws IOException {
        // The served audio is the app's own noise.ogg asset, so AppHost's Ogg parsing can give it
        // a length when it is played.
        audio = readAll(host.app.getAssets().open("noise.ogg"));
        // Port 0 takes any free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A thread pool lets a stalled /slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
                final String path = exchange.getRequestURI().getPath();
                // Paths ending in .html get an HTML body and type; every other path gets the audio
                // as audio/ogg, even /missing, whose body is never sent.
                final boolean page = path.endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
                final byte[] body = page ? "<html><body>Not here</body></html>".getBytes("UTF-8") : audio;
                final OutputStream out = exchange.getResponseBody();
                if (path.startsWith("/missing")) {
                    // Length -1 means no body, so /missing answers 404 with nothing after the
                    // headers.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.startsWith("/slow")) {
                    // Half the file, then the rest once the test has sent its cancel.
                    exchange.sendResponseHeaders(200, body.length);
                    // Half is sent and flushed so the client has really started reading; an odd
                    // length such as 1001 splits as 500 then 501.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    try {
                        // Waits at most 10 s, so a test that never cancels cannot hold the handler
                        // forever.
                        slowGoOn.await(10, TimeUnit.SECONDS);
                        out.write(body, body.length / 2, body.length - body.length / 2);
                    } catch (InterruptedException | IOException ignored) {
                        // The client has gone.
                    }
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
                // Closing ends the exchange; for /slow that comes only after the wait, however the
                // client has gone.
                exchange.close();
            }
        });
        server.start();
        // File deletions (FileCheckTask) run at once; their results arrive when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final IntentFilter filter = new IntentFilter();
        for (String source : SOURCES) {
            for (String result : RESULTS) {
                // For example, PACKAGE + "FileDownloader.broadcast.CANCELLED".
                filter.addAction(PACKAGE + source + ".broadcast." + result);
            }
        }
        // An intent matches only when the filter lists all of its categories, so CATEGORY_DEFAULT
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /** The broadcast manager outlives the test, so the listening ends with it. */
    @After
    public void tearDown() {
        // Ends the shared cache service's life before the receiver goes.
        cache().onDestroy();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Releases a /slow handler that is still waiting, so its thread can finish.
        slowGoOn.countDown();
        // stop(0) closes the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    private String url(final String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private AudioCacheService cache() {
        // Always the host's shared instance, the same one that run() delivers starts to.
        return host.service(AudioCacheService.class);
    }

    private File cacheFolder() {
        // The folder where downloaded files are expected to end up; paths are checked against it.
        return new File(host.app.getFilesDir(), "audio_cache");
    }

    /** Starts AudioCacheService with an action as the screens do, and runs what follows. */
    private void send(final String action, final String extra, final String value) {
        // Cleared first so seen() reports only what this action caused.
        broadcasts.clear();
        // The component is named explicitly, which AppHost.run needs to load the service class.
        host.app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        // run() returns only when no start is pending, so the downloader and any follow-up work
        // have finished.
        host.run();
    }

    /** The results broadcast since the last send, as "SOURCE.RESULT" (AudioCache results bare). */
    private String seen() {
        final StringBuilder seen = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // For example, PACKAGE + "FileDownloader.broadcast.ERROR" becomes
            // "FileDownloader.ERROR". The cache's own "AudioCache.broadcast.DOWNLOADED" becomes
            // plain "DOWNLOADED", while "AudioCacheLoader.LOADED" keeps its prefix because it does
            // not contain "AudioCache.".
            final String action = broadcast.getAction().substring(PACKAGE.length()).replace(".broadcast.", ".");
            seen.append(seen.length() > 0 ? " " : "").append(action.replace("AudioCache.", ""));
        }
        return seen.toString();
    }

    private Intent last(final String action) {
        // The latest match wins when there are several; null when none came.
        Intent found = null;
        for (Intent broadcast : broadcasts) {
            // The suffix match keeps FileDownloader and AudioCacheLoader results out, since their
            // actions do not contain ".AudioCache.broadcast.".
            if (broadcast.getAction().endsWith(".AudioCache.broadcast." + action)) {
                found = broadcast;
            }
        }
        return found;
    }

    private Intent downloadRequest(final String path) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url(path))
                .putExtra(EXTRA + "TO_PATH", new File(host.app.getFilesDir(), "direct.ogg").getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis())
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
    }

    /**
     * Runs a FileDownloader on the test thread. When a cancel is given, a second thread waits
     * until the server has sent half of /slow, delivers the cancel through onStartCommand while
     * onHandleIntent is busy, then lets the server go on.
     */
    private String download(final Intent request, final Intent cancelFromAnotherThread) throws InterruptedException {
        broadcasts.clear();
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        final Thread canceller = new Thread(() -> {
            try {
                slowStarted.await(10, TimeUnit.SECONDS);
                // Start id 2 follows the request's own start, as the system would number a second
                // start.
                downloader.get().onStartCommand(cancelFromAnotherThread, 0, 2);
            } catch (InterruptedException ignored) {
                // The test ends.
            }
            // slowGoOn opens even when the wait is interrupted, so the server can send the rest.
            slowGoOn.countDown();
        });
        if (cancelFromAnotherThread != null) {
            canceller.start();
        }
        downloader.handleIntent();
        // join returns at once when the thread was never started.
        canceller.join(10000);
        // Idling delivers the broadcasts the downloader posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // PROGRESS results are removed, so only the start and the outcome are compared.
        return seen().replace(" FileDownloader.PROGRESS", "");
    }

    @Test
    public void downloadStoresTheFileThenFindsItInTheCache() throws IOException {
        final String uri = url("/tracks/noise.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        // The downloader's results come first, then the cache's own.
        assertEquals("FileDownloader.DOWNLOADING FileDownloader.DOWNLOADED DOWNLOADING DOWNLOADED",
                seen().replace(" FileDownloader.PROGRESS", ""));
        // The stored file's path comes from the TO_PATH extra of the cache's DOWNLOADED broadcast.
        final File file = new File(last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(cacheFolder(), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // ShadowService records the foreground notification the cache showed while downloading.
        final ShadowService service = shadowOf(cache());
        assertEquals("the progress notification showed", R.id.audio_download_notification,
                service.getLastForegroundNotificationId());
        assertTrue("and went", service.isForegroundStopped() && service.getNotificationShouldRemoved());

        // The same URI is asked for again and answered from the map, so only ALREADY_IN_CACHE
        // arrives.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals("ALREADY_IN_CACHE", seen());
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue("nothing to download, so no notification stays", service.isForegroundStopped());
    }

    @Test
    public void anHtmlPageIsRefused() {
        final String uri = url("/tracks/page.html");
        send("DOWNLOAD", "FROM_URI", uri);
        // The downloader refuses text/html and the cache passes the error on with the downloader's
        // message.
        assertEquals("FileDownloader.ERROR ERROR", seen());
        assertEquals("Refused to download a file of type text/html", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The item stays in the map with status ERROR, and nothing is kept on disk.
        assertEquals(CacheItem.Status.ERROR, cache().getItem(uri).status);
        assertFalse(new File(cache().getItemPath(uri)).exists());
    }

    @Test
    public void cancelDownloadCancelsIt() {
        final String uri = url("/tracks/noise.ogg");
        // Both calls only queue starts; nothing runs until the test takes them off the queue.
        cache().startDownload(uri, false, false, null);
        cache().cancelDownload(uri);
        // The starts are taken in queue order: the download request first, then the cancel.
        final Intent request = shadowOf(host.app).getNextStartedService();
        final Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(PACKAGE + "FileDownloader.action.CANCEL", cancel.getAction());
        // The system hands a start to the service at once, while the download waits its turn.
        final IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, request).create();
        // The cancel reaches the service before handleIntent, so the download sees it as soon as
        // it begins.
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FileDownloader.CANCELLED", seen());
        // The cancel leaves the item as CANCELLED, with no partial file on disk.
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(uri).status);
        assertFalse(new File(cache().getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        final String uri = url("/tracks/noise.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        final File file = new File(cache().getItemPath(uri));
        assertTrue(file.exists());
        send("DELETE", "FROM_URI", uri);
        assertEquals("DELETED", seen());
        assertFalse(file.exists());
        // After DELETE the item is still returned, but no longer marked cached.
        assertFalse(cache().getItem(uri).cached);
    }

    @Test
    public void saveThenLoadInANewServiceGivesBackTheItems() {
        final String uri = url("/tracks/noise.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        // SAVE_CACHE writes the current map to the named file.
        send("SAVE_CACHE", "FILENAME", "saved_cache");
        assertEquals("SAVED", seen());
        // A new process starts with no maps registered.
        AudioCacheService.registerCache("saved_cache", null);

        // A second instance built outside AppHost reads the saved file back.
        final AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved_cache"), 0, 1);
        // run() carries out the loader that the LOAD_CACHE start queued.
        host.run();
        // setCurrentFile selects the loaded map as the one that getItem reads.
        restarted.setCurrentFile("saved_cache");
        final CacheItem saved = cache().getItem(uri);
        final CacheItem loaded = restarted.getItem(uri);
        assertTrue(loaded.cached);
        assertEquals(saved.status, loaded.status);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(cache().getItemPath(uri), restarted.getItemPath(uri));
        // Destroyed here, since tearDown ends only cache().
        restarted.onDestroy();
    }

    @Test
    public void loadAndMergeFoldsAnotherFileInAndDeletesIt() throws IOException {
        final String uri = url("/tracks/noise.ogg");
        send("DOWNLOAD", "FROM_URI", uri);
        // Capacity 16 with no eviction listener.
        final AudioCacheMap old = new AudioCacheMap(16, null);
        old.setFileName("http://localhost/old.ogg", "old.ogg");
        old.setFlag("http://localhost/old.ogg", true);
        // Written where getFileStreamPath resolves "old_cache", the name loadAndMerge is given.
        old.save(host.app.getFileStreamPath("old_cache"));

        broadcasts.clear();
        cache().loadAndMerge("old_cache");
        host.run();
        // The loader's LOADED is followed by the cache's own LOADED.
        assertEquals("AudioCacheLoader.LOADED LOADED", seen());
        assertTrue(cache().isCached("http://localhost/old.ogg"));
        assertTrue(cache().isCached(uri));
        // The merged file is removed once its items are in the current map.
        assertFalse(host.app.getFileStreamPath("old_cache").exists());
        cache().loadAndMerge("old_cache");
        // A second merge under the same name starts no service at all.
        assertNull("a merged file is not looked for again", shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsStoredThroughTheUpdater() throws IOException {
        final String uri = url("/tracks/noise.ogg");
        // The download starts while first_cache is the current file; switching to second_cache
        // before run() means it finishes for a map no longer current.
        cache().setCurrentFile("first_cache");
        cache().startDownload(uri, false, false, null);
        cache().setCurrentFile("second_cache");
        host.run();
        assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The current map has no entry for the URI; the result was written into first_cache on
        // disk.
        assertFalse(cache().hasItem(uri));
        final AudioCacheMap first =
                AudioCacheMap.load(host.app.getFileStreamPath("first_cache"), AudioCacheService.getDefaultCacheSize());
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getPath(uri)).exists());
    }

    @Test
    public void downloadAndPlayFromTheScreenPlaysTheTrack() throws IOException {
        final String uri = url("/tracks/noise.ogg");
        // A one-item playlist is saved under the name the screen loads at start.
        final Playlist saved = new Playlist.Builder("Audio45179/playlist_1", "Sounds")
                .addItem(new AudioItem(uri, "Noise", "", AudioItem.Type.FILE)).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio45179_playlist.json");
        final Audio45179 screen = Robolectric.buildActivity(Audio45179.class).setup().get();
        host.run();

        final RoboMenuItem downloadAndPlay = new RoboMenuItem(0);
        downloadAndPlay.setGroupId(11);
        // onContextItemSelected returns true when the screen handled the item.
        assertTrue(screen.onContextItemSelected(downloadAndPlay));
        // run() carries out the download and whatever the screen starts after it.
        host.run();

        assertArrayEquals(audio, Files.readAllBytes(new File(cache().getItemPath(uri)).toPath()));
        // AudioService is bound through AppHost, so this is the same instance the screen plays
        // through.
        final AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(uri, player.getCurrentItem().uri);
    }

    @Test
    public void cacheMapNamesFilesAfterTheirUriAndFindsTheirPaths() {
        final AudioCacheMap map = new AudioCacheMap(16, null);
        // The name is eight hex digits, an underscore, then the decoded last path segment with
        // spaces as underscores and the query dropped: "song%20one.ogg?x=1" ends as
        // "song_one.ogg".
        final String name = map.generateFileName("http://localhost/a/song%20one.ogg?x=1");
        assertTrue(name, name.matches("[0-9a-f]{8}_song_one\\.ogg"));
        // The same URI always gives the same name; another folder with the same file name gets
        // another prefix.
        assertEquals(name, map.generateFileName("http://localhost/a/song%20one.ogg?x=1"));
        assertNotEquals(name, map.generateFileName("http://localhost/b/song%20one.ogg?x=1"));
        // A URI with no last segment falls back to "audio".
        assertTrue(map.generateFileName("http://localhost/").endsWith("_audio"));

        map.setFileName("http://localhost/a.ogg", name);
        final String path = new File(cacheFolder(), name).getPath();
        assertEquals(path, map.getPath("http://localhost/a.ogg"));
        assertEquals("the screens ask by file name", path, map.getPath(name));
        map.setStatus("http://localhost/b.ogg", CacheItem.Status.QUEUED);
        // An item without a file name gives an empty path, not null.
        assertEquals("", map.getPath("http://localhost/b.ogg"));
    }

    @Test
    public void cacheMapMergesCopiesAndDropsTheItemUsedLongestAgo() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(16, null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("b", CacheItem.Status.NONE);
        final AudioCacheMap other = new AudioCacheMap(16, null);
        other.setStatus("b", CacheItem.Status.QUEUED);
        other.setStatus("c", CacheItem.Status.ERROR);
        // Merging copies entries: b's NONE becomes QUEUED, c is added, and a later change to other
        // leaves map unchanged.
        map.mergeFrom(other);
        other.setStatus("c", CacheItem.Status.NONE);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c"));

        final List<String> deleted = new ArrayList<String>();
        // Capacity 2; the listener records each evicted key and whether its file was deleted.
        final AudioCacheMap small = new AudioCacheMap(2, (key, filename, succeeded) -> deleted.add(key + " " + succeeded));
        cacheFolder().mkdirs();
        final File oldFile = new File(cacheFolder(), "old.ogg");
        Files.write(oldFile.toPath(), audio);
        small.setFileName("old", "old.ogg");
        small.setFlag("old", true);
        small.setStatus("used", CacheItem.Status.READY);
        // Reading old makes it the most recently used, so used becomes the eldest.
        small.getItem("old");
        // A third entry evicts used, which has no file, and the listener records nothing for it.
        small.setStatus("new", CacheItem.Status.QUEUED);
        assertFalse(small.contains("used"));
        // newer evicts old, whose file is then deleted.
        small.setStatus("newer", CacheItem.Status.QUEUED);
        // The deletion result arrives only when the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("old true"), deleted);
        assertFalse(oldFile.exists());
    }

    @Test
    public void cacheFilesRoundTripAndTheLoaderTellsWhatWentWrong() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFileName("http://localhost/a.ogg", "a.ogg");
        map.setFlag("http://localhost/a.ogg", true);
        // A file name with a size and PAUSED status, beside an entry with only a status, covers
        // both kinds of item in the saved format.
        map.setSizeAndStatus("http://localhost/a.ogg", 1234, CacheItem.Status.PAUSED);
        map.setStatus("http://localhost/b.ogg", CacheItem.Status.QUEUED);
        final File file = host.app.getFileStreamPath("format_cache");
        map.save(file);
        final AudioCacheMap loaded = AudioCacheMap.load(file, 16);
        for (String key : new String[]{"http://localhost/a.ogg", "http://localhost/b.ogg"}) {
            final CacheItem expected = map.getItem(key);
            final CacheItem item = loaded.getItem(key);
            assertEquals(Arrays.asList(expected.fileName, expected.cached, expected.status, expected.size),
                    Arrays.asList(item.fileName, item.cached, item.status, item.size));
        }

        final Intent load = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "format_cache");
        // Valid JSON whose item has only a key makes the loader send ERROR; deleting the file then
        // makes the second load send FILE_NOT_FOUND.
        Files.write(file.toPath(), "{\"items\":[{\"key\":\"x\"}]}".getBytes("UTF-8"));
        broadcasts.clear();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        file.delete();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AudioCacheLoader.ERROR AudioCacheLoader.FILE_NOT_FOUND", seen());
    }

    @Test
    public void fileDownloaderAsksForAudioAndRefusesOrFails() throws InterruptedException {
        // Two direct runs: one refused for its content type, one failed on status 404.
        assertEquals("FileDownloader.ERROR", download(downloadRequest("/page.html"), null));
        // The ACCEPT_HEADER extra reaches the server as the Accept header.
        assertEquals("audio/*", acceptSeen);
        assertEquals("Refused to download a file of type text/html",
                broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("FileDownloader.ERROR", download(downloadRequest("/missing.ogg"), null));
        assertEquals("Download failed: HTTP 404", broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Neither failure leaves direct.ogg behind.
        assertFalse(new File(host.app.getFilesDir(), "direct.ogg").exists());
    }

    @Test
    public void fileDownloaderCancelReachesARunningDownload() throws InterruptedException {
        final Intent request = downloadRequest("/slow.ogg");
        // The cancel names the same URI as the request, with its own timestamp.
        final Intent cancel = new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // The cancel arrives while half the body has been read, so CANCELLED follows DOWNLOADING
        // with no DOWNLOADED.
        assertEquals("FileDownloader.DOWNLOADING FileDownloader.CANCELLED", download(request, cancel));
        assertFalse("the part downloaded is deleted", new File(host.app.getFilesDir(), "direct.ogg").exists());
    }
}
