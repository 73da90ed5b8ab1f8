/*
 * Checks the track info dialog that the screens open from a row's context menu. A progress dialog
 * shows while the track's details are fetched. It is followed by a dialog that joins the track's
 * own title and description with the title and artist read from the media, or, for a live stream,
 * with its server's status page. setUp routes every AsyncTask into the fetches list, so each test
 * decides when the fetches run, and finishFetches runs them and then the host. Media metadata
 * comes from Robolectric's retriever shadow, stream pages come from a local HttpServer that
 * tearDown stops, and the last test calls HtmlFetchTask.parse directly.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its lines with the platform line separator, so the expected texts are built
     * with it too.
     */
    private static final String NL = System.getProperty("line.separator");

    /** The fetches the screens start, held until a test lets them run. */
    private final List<Runnable> fetches = new ArrayList<Runnable>();
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        // The executor is replaced before AppHost is made, so every task started from then on is
        // held in fetches instead of running.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Only the tests that call serveStatus start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetShowsItsEmbeddedTitleAndDescription() throws Exception {
        // Robolectric's retriever keys a file descriptor by the descriptor object; key it by the
        // asset's offset in the package instead, which the screen's own descriptor shares.
        final AssetFileDescriptor file = host.app.getAssets().openFd("tone_low.ogg");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final DataSource source = DataSource.toDataSource("asset@" + file.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

        final Audio45167 screen = Robolectric.buildActivity(Audio45167.class).setup().get();
        host.run();
        openTrackInfo(screen, 0);
        // The fetch is held, so the progress dialog stays showing until finishFetches.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishFetches();

        // The title text is the track's title, a blank line, and then the embedded artist and
        // title joined by " - ".
        assertEquals("Low Tone" + NL + NL + "Tone Maker - Low A", text(R.id.title_text));
        assertEquals("A steady 220 Hz tone.", text(R.id.description_text));
        // artist_text stays hidden even though the media names an artist, because that name
        // appears in the title text instead.
        assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void remoteFileShowsItsEmbeddedTitle() throws Exception {
        final String url = "http://localhost/tones/song.ogg";
        // The metadata is registered under the url with an empty header map. The screen's
        // retriever must be given the url in that form for the title to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song of Tones");
        final Audio45179 screen = openSounds(new AudioItem(url, "Song", "", AudioItem.Type.FILE));

        openTrackInfo(screen, 0);
        finishFetches();

        // With only a title in the media, the second part is the title alone, and the empty
        // description hides its view.
        assertEquals("Song" + NL + NL + "Song of Tones", text(R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        // The body holds seven comma-separated fields: 2 current listeners, status 1, peak 5,
        // maximum 32, 3 unique, bitrate 128, and the stream title with its entity decoded.
        final String uri = serveStatus("<html><body>2,1,5,32,3,128,Tones, live &amp; loud</body></html>");
        final Audio45179 screen = openSounds(new AudioItem(uri, "Radio", "On air.", AudioItem.Type.STREAM));

        openTrackInfo(screen, 0);
        finishFetches();

        assertEquals("Radio" + NL + NL + "Tones, live & loud", text(R.id.title_text));
        // Status 1 reads as online, and current and unique listeners share one line.
        assertEquals("Server is online" + NL + "Listeners: 2 (3 unique)" + NL + "Peak listeners: 5" + NL
                + "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
    }

    @Test
    public void unreachableStreamShowsTheTitleAloneAndIsNotFetchedAgain() throws Exception {
        // Binding to port 0 and closing at once leaves a known port with nothing listening, so the
        // stream's fetch fails to connect.
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        closed.close();
        final Audio45179 screen = openSounds(new AudioItem("http://localhost:" + closed.getLocalPort() + "/",
                "Radio", "On air.", AudioItem.Type.STREAM));

        openTrackInfo(screen, 0);
        finishFetches();
        // When the fetch fails, the title text is the track's title alone and the status view is
        // hidden.
        assertEquals("Radio", text(R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());

        infoDialog().dismiss();
        openTrackInfo(screen, 0);
        host.run();
        // Reopening fills the dialog from the result kept from the failed fetch, so no new fetch
        // is queued.
        assertTrue(fetches.isEmpty());
        assertEquals("Radio", text(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() {
        final Audio45167 screen = Robolectric.buildActivity(Audio45167.class).setup().get();
        host.run();
        openTrackInfo(screen, 1);
        final Dialog progress = ShadowDialog.getLatestDialog();

        // The progress dialog is cancelled before the held fetch runs, so the finished fetch shows
        // nothing.
        progress.cancel();
        host.run();
        finishFetches();

        // No new dialog appeared after the fetch, and the cancelled progress dialog stays hidden.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void recreatedScreenKeepsTheDialog() {
        final ActivityController<Audio45179> controller = Robolectric.buildActivity(Audio45179.class).setup();
        host.run();
        openTrackInfo(controller.get(), 0);

        // Recreated while fetching, before its playlist is back: the fetch starts again.
        rotate(controller);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishFetches();
        // The restarted fetch fills the dialog with the first row's title, Chirp.
        assertEquals("Chirp", text(R.id.title_text));

        final Dialog info = ShadowDialog.getLatestDialog();
        rotate(controller);
        host.run();
        // The recreated screen builds a new dialog with the same contents, so it is a different
        // object.
        assertNotSame(info, ShadowDialog.getLatestDialog());
        assertEquals("Chirp", text(R.id.title_text));
        assertEquals("A rising sweep.", text(R.id.description_text));
    }

    @Test
    public void screenRecreatedWhileItsPlaylistIsLoadingFetchesTheAssetInfo() {
        final ActivityController<Audio45167> controller = Robolectric.buildActivity(Audio45167.class).setup();
        host.run();
        openTrackInfo(controller.get(), 0);
        // A load of this playlist runs in its manager, as a download and play asks for it.
        host.app.getSharedPreferences("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();

        rotate(controller);
        // A recreated screen whose playlist is marked LOADING still starts a fetch for the asset's
        // info.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        finishFetches();
        // The dialog's title is the first row's own title, Low Tone.
        assertEquals("Low Tone", text(R.id.title_text));
    }

    @Test
    public void statusPageParsing() {
        // Any markup may surround the numbers. The title is all the text after the sixth comma,
        // commas included.
        final ShoutcastInfo info = HtmlFetchTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\">"
                + "</head><BODY>1,1,4,100,1,64,Artist - A, B</BODY></HTML>");
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(4, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - A, B", info.getStreamTitle());
        // Bare fields with no markup parse too, and a trailing comma gives an empty title.
        assertEquals("", HtmlFetchTask.parse("0,0,0,100,0,0,").getStreamTitle());

        // Fewer than seven fields, a non-number among the first six, or no fields at all each give
        // the one shared empty instance.
        assertSame(ShoutcastInfo.empty(), HtmlFetchTask.parse("<html><body>1,1,4,100,1,64</body></html>"));
        assertSame(ShoutcastInfo.empty(), HtmlFetchTask.parse("<html><body>1,on,4,100,1,64,Song</body></html>"));
        assertSame(ShoutcastInfo.empty(), HtmlFetchTask.parse("<html><body>Not Found</body></html>"));
    }

    /** Opens Audio45179 on a playlist it saved before, holding these tracks. */
    private Audio45179 openSounds(final AudioItem... items) throws Exception {
        // Audio45179 loads its playlist from this id and file name, so saving here makes the
        // screen open these tracks instead of expanding its arrays.
        final Playlist.Builder builder = new Playlist.Builder("Audio45179/playlist_1", "Sounds");
        for (AudioItem item : items) {
            builder.addItem(item);
        }
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio45179_playlist.json");
        final Audio45179 screen = Robolectric.buildActivity(Audio45179.class).setup().get();
        host.run();
        return screen;
    }

    /** Serves a stream server's /7.html page; returns the stream's uri. */
    private String serveStatus(final String page) throws Exception {
        // The server is kept in the field so that tearDown can stop it.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream's uri is the server's root, and the screen asks for /7.html itself, the only
        // path served.
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /**
     * Recreates a screen as the system does on rotation. Robolectric keeps the dialogs of
     * showDialog apart and does not restore them; the system creates, prepares and shows again
     * the one that was showing.
     */
    private static void rotate(final ActivityController<? extends Activity> controller) {
        final ShadowActivity screen = shadowOf(controller.get());
        // Gets the id of the dialog last shown with showDialog, or null if none was shown.
        final Integer id = screen.getLastShownDialogId();
        final Dialog dialog = id != null ? screen.getDialogById(id) : null;
        final boolean showing = dialog != null && dialog.isShowing();
        if (showing) {
            dialog.dismiss();
        }
        controller.recreate();
        if (showing) {
            // Calling showDialog with the old id makes the new screen create and show its own
            // dialog.
            controller.get().showDialog(id);
        }
    }

    private static void openTrackInfo(final Activity screen, final int position) {
        final RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the track info action, and the item id gives the row.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Lets the held fetches run, then delivers their results. */
    private void finishFetches() {
        while (!fetches.isEmpty()) {
            // Tasks run in the order they were started. A task that starts another during its run
            // is drained by the same loop.
            fetches.remove(0).run();
        }
        host.run();
    }

    private static Dialog infoDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Reading from a dismissed or cancelled dialog fails the test here.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(final int id) {
        return ((TextView) infoDialog().findViewById(id)).getText().toString();
    }
}
