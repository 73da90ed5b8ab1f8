/*
 * Runs each test once for each screen's playlist manager, an IntentService reached through the
 * screen name. Each test builds the intent a screen would send, runs the service on the test
 * thread and records what it broadcasts. The checks cover the broadcasts in order, the in-memory
 * playlist, the saved status and the saved file. Expanding with saving writes the file that the
 * later LOAD tests read, change or delete. The loaded playlist is static state of each manager
 * class, so tests set it or clear it explicitly.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Both playlist managers' LOAD, EXPAND, SAVE and CANCEL, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    /**
     * The name pattern puts the screen name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is one constructor argument, the screen name.
        return Arrays.asList(new Object[][]{{"Audio45167"}, {"Audio45179"}});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    public PlaylistManagerTest(final String screen) {
        this.screen = screen;
        this.manager = screen.equals("Audio45167") ? Audio45167_PlaylistManager.class : Audio45179_PlaylistManager.class;
    }

    @Before
    public void listen() {
        // Broadcasts from these managers carry CATEGORY_DEFAULT, and a filter only matches an
        // intent when it lists every category the intent has, so the category must be added.
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver per test keeps every matching broadcast in order. handle() empties the list
        // before each service run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String prefix() {
        return "com.WelriNo.MP3.SNA_Store.DroidAppS." + screen + ".PlaylistManager.";
    }

    /**
     * The loaded playlist is static per manager class, so these helpers pick the class that
     * matches the current parameter.
     */
    private Playlist loaded() {
        return manager == Audio45167_PlaylistManager.class
                ? Audio45167_PlaylistManager.getLoadedPlaylist() : Audio45179_PlaylistManager.getLoadedPlaylist();
    }

    private void setLoaded(final Playlist playlist) {
        if (manager == Audio45167_PlaylistManager.class) {
            Audio45167_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audio45179_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    private PlaylistStatus status() {
        return manager == Audio45167_PlaylistManager.class
                ? Audio45167_PlaylistManager.readStatus(app) : Audio45179_PlaylistManager.readStatus(app);
    }

    private Intent intent(final String action) {
        return new Intent(prefix() + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        new Playlist.Builder(app);
        // Expansion starts from a loaded playlist with no items. The EXPAND extras point at
        // Audio45179's arrays for both managers, so the result has the same three tracks either
        // way.
        setLoaded(new Playlist.Builder("Audio45179/playlist_1", "Sounds").build());
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio45179_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio45179_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio45179_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio45179_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String handle(final Intent intent) {
        broadcasts.clear();
        // Creates the service, runs onHandleIntent for this one intent on the test thread, then
        // destroys it.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so the receiver sees nothing
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        final StringBuilder actions = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // Cuts off the prefix and the ten characters of "broadcast.", leaving only the action
            // names joined by spaces, as in "PLAYLIST_EXPANDED PLAYLIST_SAVED".
            actions.append(actions.length() > 0 ? " " : "").append(broadcast.getAction().substring(prefix().length() + 10));
        }
        return actions.toString();
    }

    @Test
    public void expandReplacesThePlaylistFileWithItsTracksAndSavesThem() {
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(expandIntent()));
        final Playlist expanded = loaded();
        assertEquals(3, expanded.size());
        assertEquals("noise.ogg", expanded.getItemUri(2));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the loaded playlist makes LOAD rebuild it from the file that expansion saved.
        setLoaded(null);
        // 86400000 ms is one day, so a file that was just saved counts as fresh.
        assertEquals("PLAYLIST_LOADED", handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(loaded().matches(expanded));
        assertEquals("Audio45179/playlist_1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void loadRefusesAStaleOrMissingFile() throws Exception {
        handle(expandIntent());
        final JSONObject saved = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // Moves the saved time two days back, past the one-day limit.
        saved.put("timestamp", saved.getLong("timestamp") - 2 * 86400000L);
        Files.write(app.getFileStreamPath(FILE).toPath(), saved.toString().getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("a load for download and play takes any age", "PLAYLIST_LOADED",
                handle(manager == Audio45167_PlaylistManager.class ? Audio45167_PlaylistManager.createLoadIntent(app, FILE)
                        : Audio45179_PlaylistManager.createLoadIntent(app, FILE)));

        app.deleteFile(FILE);
        // With no MAX_AGE extra, a missing file alone makes the load fail.
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD")));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // Content that does not parse as a playlist gives ERROR_LOADING, and that status is also
        // what readStatus returns.
        Files.write(app.getFileStreamPath(FILE).toPath(), "no playlist".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED", handle(intent("LOAD")));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        setLoaded(null);
        assertEquals("ERROR", handle(intent("SAVE")));
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheExpansionThatFollows() {
        // The service is created but not yet run, so CANCEL can reach it through onStartCommand
        // before the EXPAND intent is handled.
        final IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, expandIntent()).create();
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        // Drops anything from the cancel itself, so only what the expansion broadcasts is checked.
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ERROR", broadcasts.get(0).getAction().substring(prefix().length() + 10));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion writes no playlist file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
