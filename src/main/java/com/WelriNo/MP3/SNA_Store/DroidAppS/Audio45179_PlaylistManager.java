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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio45179_PlaylistManager extends IntentService {
    /**
     * Ends with a period, so the suffixes below join on directly.
     */
    private static final String ACTION_PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.";

    // actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Unlike ACTION_PREFIX, this path has no Audio45179 segment, so senders and receivers must use
     * these constants rather than building names from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // broadcast intent actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String PREFERENCES_KEY = "com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";

    /**
     * This is volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are volatile so that a cancel from the main thread reaches the instances the worker
     * thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    private volatile boolean cancelled;

    /**
     * This is static, so it is shared by every instance of the service and stays set after the
     * service is destroyed, for as long as the process lives.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an {@link Intent} to load a {@link Playlist}.
     *
     * @param context  the context
     * @param filename the filename of the {@link Playlist} file
     * @return an {@link Intent} to load the {@link Playlist}
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio45179_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a {@link Playlist} with an approximate maximum age, if specified.
     * @param filename filename of the {@link Playlist}
     * @param maxAgeMillisecs maximum age of the {@link Playlist} in milliseconds
     * @return {@link Playlist} loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        // read timestamp and playlist details from file
        try {
            long timeAtLoad = System.currentTimeMillis();
            loader.load(this, filename);
            // On a cancelled read this returns null without changing the status, which stays
            // LOADING; a failed read sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasError()) {
                if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } else {
                // The age is measured from the time before reading, so the read time itself does
                // not count toward the age.
                long playlistAge = timeAtLoad - loader.timestampMillis;

                // A max age of zero or less accepts a playlist of any age. Otherwise the age must
                // fall between 0 and the max, inclusive. For example, with a one day max
                // (86,400,000 ms), a file written 1,000 ms earlier is fresh. A timestamp later
                // than the load time gives a negative age and counts as stale.
                if (maxAgeMillisecs <= 0 || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                    // loads new playlist
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // playlist found but is stale
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // playlist not found
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // problem loading playlist
            e.printStackTrace();
            // Only this branch prints the stack trace. A missing file is reported as NOT_FOUND.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * @param context the context
     * @return the {@link PlaylistStatus} read from the stored preferences or
     * {@link PlaylistStatus#UNKNOWN} if status is not found in stored preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // constant, so renaming PlaylistStatus constants breaks statuses already stored.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * @return the prefix of the actions handled by this service, followed by a period
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the loaded playlist
     * @param playlist {@link Playlist} to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio45179_PlaylistManager.loadedPlaylist = playlist;
    }

    public Audio45179_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio45179_PlaylistManager");
    }

    /**
     * Saves the playlist with the given filename.
     *
     * @param playlistToSave the {@link Playlist} to save
     * @param filename       the file to save the playlist as
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                // save playlist to file
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This returns so the error path below runs only when the write was skipped or
                // threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status.
     *
     * @param playlistStatus the status to set
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so a static readStatus call from elsewhere in the app sees
        // the new status as soon as this returns.
        writeStatus(PREFERENCES_KEY_STATUS, playlistStatus);
    }

    /**
     * Broadcasts the {@link Audio45179_PlaylistManager#BROADCAST_PLAYLIST_SAVED} message.
     *
     * @param filename the filename of the saved {@link Playlist}
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status to shared preferences to make it accessible
     * from anywhere in the app.
     *
     * @param key   the key of the status
     * @param value the status value
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the {@link Audio45179_PlaylistManager#BROADCAST_ERROR} message with details.
     *
     * @param filename   the filename of the {@link Playlist} that is causing an error, if any
     * @param playlistId the playlist ID of the {@link Playlist} that is causing an error, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this to tell which step failed, so callers set the status before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the loaded {@link Playlist} or null if not yet loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * @param context the context used to read the status saved to shared preferences
     * @return whether the status saved to shared preferences is
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context used to read the status saved to shared preferences
     * @return whether the status saved to shared preferences is
     * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the context used to read the status saved to shared preferences
     * @return whether the status saved to shared preferences is
     * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // obtain local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any tasks
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isStarted() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This falls back to one day only when the extra is absent. createLoadIntent
                // always puts 0, which accepts any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                // handle load playlist
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel wins over any result, including a successfully loaded playlist.
                    // This also checks the expander left over from an earlier expand request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcast loaded playlist
                        if (playlist != null) {
                            // show loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is stored before the broadcast so receivers calling
                            // getLoadedPlaylist get the new playlist.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // broadcast error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE, or whatever status loadPlaylist
                        // left, so receivers can tell a missing file from an old one.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a load error without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveExpandedPlaylist = false;

                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a setLoadedPlaylist call made during expansion
                // does not change the source.
                final Playlist playlistToExpand = loadedPlaylist;
                final Playlist playlist;
                if (playlistToExpand == null) {
                    // invalid playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each of the four resource IDs falls back to 0, which Resources.getStringArray
                // rejects with NotFoundException, so the caller must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename (null) still passes this check. In that case savePlaylist
                // then reports ERROR_SAVING with an error broadcast.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveExpandedPlaylist = true;
                }
                // handle expand playlist with resources
                if (cancelled) {
                    // cancelled expanding a playlist
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // get resources
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            // create expanded playlist
                            expander.description = playlistToExpand.description;
                            expander.artwork = playlistToExpand.artwork;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after building, so a cancel that arrives during addTracks discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    // cancelled expanding a playlist
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // show loaded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This replaces the static playlist before the broadcast, so receivers and
                        // a later ACTION_SAVE see the expanded one.
                        setLoadedPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveExpandedPlaylist) {
                        // save expanded playlist
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // broadcast error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // get Playlist and filename from Intent extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlistToSave = loadedPlaylist;
                // Saves whatever playlist is currently loaded. EXTRA_FILENAME only names the file
                // to write.
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because IntentService runs
            // requests one at a time on its worker thread, so a queued cancel would only be seen
            // after the running task had finished. This runs on the main thread straight away and
            // reaches the running loader or expander through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
                // cancel loading or expanding playlist
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The super call still queues the cancel intent for the worker thread, where
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
