/*
 * Checks the parts of Playlist and AudioItem that the screens rest on: how a track's type is
 * chosen, what each type allows, and parcelling an item. It also covers saving and loading the
 * playlist file, expanding playlist-file tracks fetched over HTTP, and the time format. The tests
 * run under Robolectric, so the application's resource arrays, private files and Parcel behave as
 * they would on a device. The expansion test serves its lists from a local HttpServer on a free
 * port.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The rules the playlists rest on: kinds of tracks, expansion, the saved file, times. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies the resource arrays and the private file store that
     * save and load use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackTypesTellSourcesApart() {
        // The type name is matched regardless of case, as "Stream" shows. With an empty or null
        // name the uri decides: a .m3u path gives PLAYLIST and an https .mp3 gives FILE.
        assertEquals(AudioItem.Type.ASSET, AudioItem.Type.of("asset", "a.ogg"));
        assertEquals(AudioItem.Type.STREAM, AudioItem.Type.of("Stream", "http://localhost:8000/"));
        assertEquals(AudioItem.Type.PLAYLIST, AudioItem.Type.of("", "list.m3u"));
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.of(null, "https://localhost/a.mp3"));

        final AudioItem file = new AudioItem("http://localhost/a.mp3", "A", "", AudioItem.Type.FILE);
        final AudioItem stream = new AudioItem("http://localhost:8000/", "S", "", AudioItem.Type.STREAM);
        final AudioItem asset = new AudioItem("a.ogg", "B", "", AudioItem.Type.ASSET);
        // Only a FILE can be downloaded. A STREAM still has a uri to share and counts as a live
        // stream, while an ASSET has neither.
        assertTrue(file.isDownloadable() && file.hasShareableUri());
        assertTrue(!stream.isDownloadable() && stream.hasShareableUri() && stream.type.isLiveStream());
        assertTrue(!asset.isDownloadable() && !asset.hasShareableUri() && asset.isAsset());

        // isExpandable reads a screen's type and file arrays as a pair, and only the Audio45179
        // pair answers true.
        assertTrue(Playlist.isExpandable(app, R.array.Audio45179_track_types, R.array.Audio45179_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio45167_track_types, R.array.Audio45167_track_files));
    }

    @Test
    public void itemSurvivesAParcel() {
        final AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "D", AudioItem.Type.FILE);
        item.artist = "Artist";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading starts at the current position, so the parcel is rewound after the write.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("A", copy.title);
        assertEquals("D", copy.description);
        assertEquals("Artist", copy.artist);
        // An album that was never set comes back null, not empty.
        assertNull(copy.album);
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        // addTracks takes parallel arrays of uris, titles, descriptions and type names.
        final Playlist.Builder builder = new Playlist.Builder("id", "Title")
                .addTracks(new String[]{"a.ogg", "http://localhost:8000/"}, new String[]{"A", "S"},
                        new String[]{"", "live"}, new String[]{"asset", "stream"});
        // A repeat mode set on the builder carries into the playlist and, like the current index,
        // survives the save.
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final Playlist playlist = builder.build();
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(app, "p.json");

        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        final Playlist copy = loader.getPlaylist(app);
        assertTrue(copy.matches(playlist));
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(AudioItem.Type.STREAM, copy.getItem(1).type);
        // The loader stamps a positive time on what it loads.
        assertTrue(loader.timestampMillis > 0);

        // A file that is not JSON leaves the loader flagged with an error, and load does not
        // throw.
        app.openFileOutput("bad.json", 0).write("not json".getBytes("UTF-8"));
        final Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        assertTrue(bad.hasError());
    }

    @Test
    public void expansionFetchesAListOverHttpAndStopsOnCancel() throws Exception {
        final Playlist.Builder builder = new Playlist.Builder("id", "Title");
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // base url is built.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final boolean second = exchange.getRequestURI().getPath().equals("/b.m3u");
            if (second) {
                // The handler cancels the builder when the second list is requested. Build stops
                // there, and only the first list's two tracks are kept.
                builder.cancel();
            }
            // Each list has two entries. "DJ - Live", with length -1, is split into artist and
            // title, and the relative path sub/one.mp3 is resolved against the list's own url.
            final byte[] body = ("#EXTM3U\n#EXTINF:-1,DJ - Live\nlive\n#EXTINF:3,One\nsub/one.mp3\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            final String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // build() has expanded every playlist track by the time it returns, and it accepts an
            // empty descriptions array.
            final Playlist playlist = builder.addTracks(new String[]{base + "a.m3u", base + "b.m3u"},
                    new String[]{"First", "Second"}, new String[0], new String[]{"playlist", "playlist"}).build();
            assertTrue(builder.isCancelled());
            assertEquals("only the first list's tracks", 2, playlist.size());
            assertEquals(AudioItem.Type.STREAM, playlist.getItem(0).type);
            assertEquals("DJ", playlist.getItem(0).artist);
            assertEquals("Live", playlist.getItem(0).title);
            assertEquals(base + "sub/one.mp3", playlist.getItemUri(1));
            assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
            // An expanded track with no description of its own takes the title of the list entry
            // it came from, "First".
            assertEquals("First", playlist.getItem(1).description);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void timesShowMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // Milliseconds are cut down to whole seconds, not rounded: 75999 ms becomes 75 s, shown as
        // 1:15. An hour stays in minutes, shown as 60:00.
        assertEquals("1:15", TimeFormat.format(75999));
        assertEquals("60:00", TimeFormat.format(3600000));
    }
}
