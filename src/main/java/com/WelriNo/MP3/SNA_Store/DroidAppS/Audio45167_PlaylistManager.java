package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link android.app.IntentService} which manages playlists.
 *
 * On load, expand or save, broadcasts an intent to inform other components of completion or error.
 *
 */
public class Audio45167_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on this prefix, so receivers must match it exactly.
     */
    public static String getPrefix() {
        return "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.";
    }
    /**
     * Declared before the action constants, which read it during class initialization.
     */
    private static final String PREFIX = getPrefix();

    // Extras use a prefix without the "Audio45167." part
    private static final String EXTRA_PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.";

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager";

    /**
     * Assigned in onCreate, so nothing may broadcast before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /** Status of the manager, which is persisted in preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Interruptible objects created by this service. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both touch these objects.
     */
    private volatile Playlist.Builder playlistExpander;

    // Actions
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Response actions
    private static final String ACTION_PLAYLIST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                 = PREFIX + "broadcast.ERROR";

    // Extras (data)
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of zero or less turns off the age test. If the extra is absent, onHandleIntent uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * If a resource id extra is absent it reads as 0, and Resources.getStringArray then throws
     * Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID	  	      = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID	  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Extras (preferences)
    private static final String PREF_STATUS                   = "STATUS";

    /**
     * Carries PlaylistStatus.name(), so receivers can map it back with valueOf.
     */
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Creates a playlist loading intent.
     *
     * @param filename a filename without path
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio45167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //////////////////// Start local methods

    private void savePlaylist(final Playlist playlist, final String filename) {

        // Local validations
        if (playlist == null || filename == null || "".equals(filename)) {

            // Status is set before the broadcast because broadcastError copies the current status
            // into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy and a cancel request can reach it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {

            return;
        }

        // Execute save
        try {

            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast success
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            e.printStackTrace();
        }
    }

    /**
     * Returns null when the load is cancelled, errors, is stale, is missing or fails to read. On
     * cancel the status is left as the caller set it; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {

            return null;
        }

        // Execute load
        Playlist playlist = null;
        // The time is taken before loading, so the load's own duration does not add to the age.
        long curTimeMillis;
        long ageMillis;

        try {

            // Execute load
            curTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Cancel or error
            if (playlistLoader.isCancelled() || playlistLoader.hasError()) {

                if (playlistLoader.hasError()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Test age
            ageMillis = curTimeMillis - playlistLoader.timestampMillis;
            // A timestamp in the future (negative age) also counts as stale. Example: with a max
            // age of 86,400,000 ms and a timestamp 25 hours old, the age is 90,000,000 ms, so the
            // status is STALE and null is returned.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                setStatus(PlaylistStatus.STALE);
            }

            // Return the playlist
            else {

                // Only a fresh playlist is handed to AudioService.
                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Set the playlist as the one in play
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {

            // This catch must stay before the IOException catch, since FileNotFoundException is
            // its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {

            // Read error
            setStatus(PlaylistStatus.ERROR_LOADING);
            e.printStackTrace();
        }

        return playlist;
    }

    //////////////////// End local methods

    //////////////////// Begin accessors

    /**
     *
     * @param context the context whose preferences hold the status
     * @return The current status of the manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // Static so other components can read the persisted status without a running service.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {

            // If status exists in the preferences, overwrite the default
            if (sharedPrefs.contains(PREF_STATUS)) {

                // valueOf throws for an unknown name, so renaming a PlaylistStatus constant breaks
                // reading a status stored under the old name.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }
    /**
     * Static, so it outlives service instances. It is replaced on a successful load or expand.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(final Playlist playlist) {

        loadedPlaylist = playlist;
    }

    //////////////////// End accessors

    //////////////////// Begin convenience methods

    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        // These helpers read the persisted status, not the in-memory field.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //////////////////// End convenience methods

    //////////////////// Begin broadcasts

    private void broadcastError(final String filename, final String playlistId) {

        // Always includes the current status, so callers must call setStatus first.
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always add the status
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(localIntent);
    }

    //////////////////// End broadcasts

    //////////////////// Begin preferences

    /**
     * Sets the status and persists it in preferences.
     */
    private void setStatus(final PlaylistStatus status) {

        // The field is updated before the write, so a broadcast built right after carries the new
        // status.
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(final String prefName, final PlaylistStatus prefValue) {

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {

            return;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor == null) {

            return;
        }

        editor.putString(prefName, prefValue.name());
        // commit writes synchronously on the worker thread, so readStatus sees the new value
        // before any broadcast that follows.
        editor.commit();
    }

    //////////////////// End preferences

    //////////////////// Begin instantiation

    public Audio45167_PlaylistManager() {

        // The name given to the worker thread.
        super("Audio45167_PlaylistManager");
    }

    //////////////////// End instantiation

    //////////////////// Begin runtime lifecycle

    /**
     * Sets up broadcaster.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Set up broadcasting
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running loader or expander.
     */
    @Override
    public void onDestroy() {

        // Cancel the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning())) {

            // A save in progress is left to finish. Only a load is stopped, by setting its state
            // directly.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    //////////////////// End runtime lifecycle

    //////////////////// Begin events

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null) {

            return;
        }

        final String action = intent.getAction();

        //////////////////// Begin load action

        if (ACTION_LOAD.equals(action)) {

            // Set before validation, so readers see LOADING even for a request that is then
            // rejected.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Requests from createLoadIntent always carry 0, so this one-day default applies only
            // to intents built elsewhere.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

            // Abort if there's an invalid filename
            if (filename == null || "".equals(filename)) {

                // Update status and broadcast error
                setStatus(PlaylistStatus.ERROR_LOADING);
                // The filename may be null here; broadcastError then leaves out the filename
                // extra.
                broadcastError(filename, null);
                return;
            }

            // Load the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Abort if cancelled
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {

                // Update status and broadcast error
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                // Cancellation overrides whatever status loadPlaylist set, including FRESH.
                broadcastError(filename, null);
                return;
            }

            // Send a successful load broadcast intent; status has already been updated
            if (playlist != null) {
                if (playlist != null) {

                    // Construct the broadcast intent
                    final Intent localIntent = new Intent();

                    localIntent.setAction(ACTION_PLAYLIST_LOADED);

                    // Add the category DEFAULT
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getLoadedPlaylist get
                    // the new playlist.
                    setLoadedPlaylist(playlist);

                    // Add the extras
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Fire the broadcast with intent packaged
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            // Send a failed load broadcast intent
            else {

                // Construct the broadcast intent
                final Intent localIntent = new Intent();

                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart through the status
                // extra.
                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                // Add the category DEFAULT
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add the extras
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);

                // Fire the broadcast with intent packaged
                broadcastManager.sendBroadcast(localIntent);
            }
        }

        //////////////////// Begin expand playlist action

        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expand the currently loaded playlist
            final Playlist sourcePlaylist = getLoadedPlaylist();

            // Nothing to expand
            if (sourcePlaylist == null) {

                // Expansion works only on a playlist already loaded by an earlier load or expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Set the playlist ID
            final String playlistId = sourcePlaylist.id;

            // Load the resource IDs for rebuilding the playlist
            final int filesResId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Determine whether to save
            boolean saveAfterExpanding = false;
            // A null filename still reads the save flag; savePlaylist then rejects it with
            // ERROR_SAVING.
            if (!"".equals(filename)) {

                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist playlist = null;

            // Abort on cancel
            if (cancelled) {

                // Update status and broadcast error
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }

            // Generate a new playlist from the resource arrays using the expander
            else {

                Resources resources = getResources();
                if (resources != null) {

                    // Kept in the field so onStartCommand and onDestroy can cancel it while it
                    // builds.
                    playlistExpander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);

                    if (playlistExpander != null) {

                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copy the playlist properties into the expander
                        Playlist.Builder expander = playlistExpander;
                        expander.description = sourcePlaylist.description;
                        // Besides the id and title given to the constructor, only these four
                        // properties carry over to the expanded playlist.
                        expander.icons = sourcePlaylist.icons;
                        expander.iconUrl = sourcePlaylist.iconUrl;
                        expander.sourceUrl = sourcePlaylist.sourceUrl;

                        // Build the playlist
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Abort on cancel during expanding
            if (playlistExpander != null && playlistExpander.isCancelled()) {

                // Update the status
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // A playlist built before the cancel took effect is discarded.
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {

                // Update status
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before the loaded playlist is
                // replaced below.
                AudioService.onPlaylistExpanded(playlist);

                // Send a successful playlistExpanded broadcast intent
                if (playlist != null) {

                    // Construct the broadcast intent
                    final Intent localIntent = new Intent();

                    // The expanded playlist replaces the loaded one before this broadcast is sent.
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                    // Add the category DEFAULT
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add the extras
                    setLoadedPlaylist(playlist);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Fire the broadcast with intent packaged
                    broadcastManager.sendBroadcast(localIntent);
                }

                // Save after expanding options
                if (saveAfterExpanding) {

                    // This moves the status from EXPANDED to SAVING, then to SAVED or
                    // ERROR_SAVING, and sends a second broadcast after the EXPANDED one.
                    savePlaylist(playlist, filename);
                }
            }

            // Send a failed playlistExpanded broadcast intent
            else {

                // Update status
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                // Broadcast error
                broadcastError(null, playlistId);
            }
        }

        //////////////////// Begin save playlist action

        else if (ACTION_SAVE.equals(action)) {

            // SAVING keeps onDestroy from cancelling the loader during the save.
            setStatus(PlaylistStatus.SAVING);

            // With no loaded playlist this ends in ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }

        //////////////////// Begin cancel action

        // Cancellation has already been processed by onStartCommand()
        else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Cancels running work on a cancel request.
     * @return the value returned by the superclass.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Handle cancel requests here so they take effect while another intent is being processed
        if (intent != null) {

            // Runs on the main thread before the intent is queued, so a cancel reaches work
            // already running on the worker thread.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Checked by the load and expand paths on the worker thread.
                cancelled = true;

                if (playlistLoader != null) {

                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // Stop the service, too
                stopSelf();
            }
        }

        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Volatile because it is written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled = false;

    //////////////////// End events
}
