/*
 * Shows one playlist of audio tracks with player controls, and forwards user actions to a bound
 * audio service and an audio cache service as intents. onCreate either builds the playlist at once
 * from string-array resources or asks the playlist manager service to load or expand it. Those
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the playlist,
 * hands it to the player and redraws the list. onStart binds the player and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Playback broadcasts move
 * the seek bar, title and play/pause buttons only while the service holds this activity's
 * playlist. Setting a track as a ringtone, notification or alarm sound passes through settings and
 * storage permission steps, which carry the request in permissionRequestType and
 * permissionTrackIndex.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context-menu listener. refreshList passes this three times when it builds the PlaylistAdapter,
 * so row taps and long presses come back to onTrackClick and onCreateTrackContextMenu.
 */
public class Audio45167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog starts the info fetch when it is prepared, and the track info dialog shows
     * the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. It survives in the saved state and decides whether onRestart reloads and onStop saves
     * the playlist.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always sets this to false. When it is true, refreshList and the service connection
     * play track 0, and each clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is true only
     * for expandable playlists and is kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet, and cleared once the
     * spinner is shown or hidden.
     */
    private boolean progressPending;
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * -1 means not yet known. onCreate fills it from AppInfo, and the share code uses it to look
     * up the app name.
     */
    int themeId = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * refreshList or onServiceConnected uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The pending set-as request: 1 is ringtone, 2 notification and 3 alarm, with -1 meaning none.
     * Together with permissionTrackIndex it survives the permission dialog, the system settings
     * screen and the runtime permission prompt, and every end of that chain resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    private static boolean showMusicControls = true;
    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Defaults to STREAM until onStart reads it from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so each new announcement replaces the
     * text of the previous one.
     */
    private Toast toast = null;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. The null checks there stop them being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when playerConnection connects and cleared only in onDestroy. Nearly every control
     * checks it for null before building a service intent.
     */
    private AudioService playerService;
    /**
     * serviceBound turns true when the connection arrives. bindRequested turns true as soon as
     * bindService is called. Both are reset in onStop, and onStart binds only when both are false,
     * which prevents a second bind while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    private AudioCacheInterface cacheCallback;
    /**
     * These flags control which set-as and share entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar. When false it removes the
     * item.
     */
    private boolean shareActionShown = true;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is not needed. showRefreshAction and hideRefreshAction check it before touching the
     * action view.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread. The track info
     * code posts its dialog changes here.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int screenRotation = -1;
    /**
     * cacheService and cacheBound are set by cacheConnection. cacheTask is cancelled and dropped
     * in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Default icon tints that applyThemeColors replaces. The shuffle and repeat indicators use
     * inactiveIconColor while off.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up, which happens the first time
            // setCurrentTimeText runs.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once a second while playing. A position of -1 shows
     * 0:00 instead of formatted text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormat.format(position);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // The runnable reschedules itself through the seek bar only while the
                        // service reports playing, so the chain ends by itself on pause or stop
                        // and updatePlayerUi restarts it.
                        seekBar.postDelayed(Audio45167.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // onStop nulls seekBar, so a runnable that was still queued ends here without
                // rescheduling.
                isSeekBarDebugEnabled();
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics comes from the same string resource as the toolbar
        // title.
        return this.getString(R.string.Audio45167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity class names that count as possible parents come from a string-array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the system write-settings screen that
        // requestSettingsPermission opens. The grant is read from canWriteSettings rather than
        // resultCode. When granted, the stored request is retried through requestSetAs, which
        // still has to clear the storage permission. When refused, the pending request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        // Try again
                        requestSetAs(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. Each playback button sends an intent to the player
        // service, and shuffle and repeat change modes locally.
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this activity's playlist to the service before starting it, so the play
        // request applies to this list. It sends the playlist's current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                // startPosition is reset to 0 before every play request made here.
                playerService.startPosition = 0;
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                startService(intent);
                // The event name and title are computed but not passed on. Only the fixed
                // category, action and label are logged.
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio45167");
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go through the service.
            // Otherwise only the local index moves and the list redraws to show the new current
            // row, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. setShuffleMode shows the matching
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // at each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are built with the track position as the item id and the action code as the group
        // id. An id of -1 is not a track item, so it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Set-as actions first need permission to write system settings on API 23 and
                // later. requestSetAs then handles the storage permission. Without the first
                // permission, requestSettingsPermission sends the user to the settings screen, and
                // onActivityResult resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAs(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack returns empty text only when the item has neither a
                            // title nor a uri. In that case the share text falls back to the
                            // listening_to string built around the app name.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeId);
                                shareText = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The track info flow only stores the item and shows the progress dialog.
            // onPrepareDialog starts the fetch for pendingItem.
            case 6:    // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be cached.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. PendingIntents that
                            // differ only in their extras would otherwise be treated as the same
                            // one and replace each other.
                            int requestCode = Helper.newRequestCode();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Builds a play intent that the cache service fires after the
                            // download. It carries the track index, the playlist id, the playlist
                            // manager's prefix, the title when there is one, and a pending intent
                            // that reloads the playlist from its JSON file first.
                            Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX", position);
                            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio45167_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio45167_PlaylistManager.createLoadIntent(this, "Audio45167_playlist.json");
                            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, Helper.newRequestCode(), playlistIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playPending != null) {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent with the autoplay flag and the pending play
                                // intent starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT", playPending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio45167");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:    // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only: same checks as above, but nothing plays when the
                            // download ends.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:    // Stop download
                if (playlist != null) {
                    // Stopping a download needs the bound cache service. No intent is sent
                    // otherwise.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:    // Play song
            case 15:    // Stream song
                // Play and stream from the menu both go through playTrackAt and log a play event.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio45167");
                break;
            case 16:    // Pause
                if (playerService != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Any other row is ignored without a message.
                    if (playlist != null && playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // Stop
                if (playerService != null) {
                    if (playlist != null && playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:    // Rewind to the start
                // On the current track of this playlist, rewind seeks the player to 0 and resets
                // the cached item size to 0. On any other track it only resets the size, and only
                // when the cache service is bound. The list redraws only if something changed.
                if (playerService != null && playlist != null) {
                    boolean dataChanged;
                    if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }
                        dataChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getItemUri(position), 0);
                        dataChanged = true;
                    } else {
                        dataChanged = false;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting the cached file uses the bound cache service when there is one,
                        // and a DELETE intent otherwise.
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a null playlist or item meant nothing was
        // done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio45167_activity_title);

        // Inflates the player controls into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking the stub's id. If inflation returns null, the stub
        // is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached. updatePlayPauseButtons later uses
        // the same fields.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean showingInfo = false;
        // Restores the state written by onSaveInstanceState. A parcelled pending item means an
        // info fetch was under way, so it counts as showing info, and the playlist load below uses
        // a zero max age.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play index comes from the launching intent. The notification flag is read
            // but not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only start loading when the playlist manager isn't already loading or expanding it.
        if (! Audio45167_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist must be expanded is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio45167_track_types, R.array.Audio45167_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, passed to the playlist manager as MAX_AGE_MILLISECS.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingInfo) {
                    // Don't want to switch out the playlist when showing track info.
                    maxAge = 0;
                }
                // The load runs in the playlist manager. playlist stays null until
                // PlaylistManagerReceiver gets PLAYLIST_LOADED, or until PLAYLIST_NOT_LOADED leads
                // to an expand.
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built here from the four resource arrays. It uses
                // the same id that expandPlaylist uses, and it takes the stored shuffle and repeat
                // modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio45167/playlist_0";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                        R.array.Audio45167_track_files, R.array.Audio45167_track_titles,
                        R.array.Audio45167_track_descriptions, R.array.Audio45167_track_types);
                tracksBuilder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                // Installs the adapter now. The service is usually not bound yet, so auto-play is
                // usually left for onServiceConnected.
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, so no new load starts. A fresh launch
            // recomputes the flags; after a restore, the saved values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio45167_track_types, R.array.Audio45167_track_files);
            }
            if (Audio45167_PlaylistManager.isExpanding(this)) {
                // Still expanding, so show the progress.
                showRefreshAction();
            }
        }

        // Causes the Volume Up and Volume Down buttons to control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        // Starts loading the ad for the content ad area.
        AdLoader.load();

        // Remember the current screen rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may give null, and then the rotation stays -1.
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Apply the theme colors to the player controls.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs only the first time an id is shown after a removeDialog. Each
        // dialog's content is therefore filled in onPrepareDialog.
        Dialog dialog = null;

        switch (id) {
            case PROGRESS_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(this.getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog, so the next request builds a new one. When no task is set, the
                    // cancel does nothing more.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (loaderTask != null) {
                                loaderTask.cancel(true);
                                loaderTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                }
                break;
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in a field, so that onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so saved state stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its icon.
        // Otherwise it is removed.
        if (shareActionShown) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A spinner request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Runs the superclass's delayed load and then loads the content ad again.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    public void onDestroy() {
        // Tear down the track info task if it is active.
        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handled items set handled so that the superclass is skipped.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then re-expands the playlist from resources.
                // expandPlaylist shows the spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING
                // arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh",
                        "Audio45167");

                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle options leave handled false, so the item is still passed to the
            // superclass afterward.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat options act only when a playlist exists. Otherwise the superclass
                // receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // If something is loaded in the player, share that item. Otherwise share the
                // current item of the playlist if there is one.
                String shareText = "";
                // The now-playing text is used unless it is the no_track placeholder, and the
                // item's shareable uri is appended after a space, outside the listening_to
                // wrapper. For example, text "Song" and uri "u" give the listening_to string with
                // "Song", then " u".
                if (playerService != null && playerService.isTrackLoaded()) {
                    String description = playerService.getNowPlayingText();
                    if (description != null && description.length() > 0
                            && !description.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, description);
                    }

                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With nothing loaded in the player, the playlist's current item is described
                    // instead. describeTrack puts its uri inside the wrapper.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    shareText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position, so that refreshList can scroll back to it.
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so the fetch for the progress dialog starts here each time it
        // is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case PROGRESS_DIALOG:
                {
                    // Held in a final local, because the callbacks capture it while pendingItem
                    // may be cleared or replaced.
                    final AudioItem requestedItem = pendingItem;
                    if (requestedItem != null) {
                        if (requestedItem.type.isLiveStream()) {
                            // A live stream whose uri is lastBadStreamUri skips the network fetch
                            // and shows empty info at once. A null uri does the same, because
                            // isNewStreamUri returns false for it.
                            if (isNewStreamUri(requestedItem.uri)) {
                                // Keeps the item in pendingItem while the fetch runs, so
                                // onSaveInstanceState can parcel it.
                                pendingItem = requestedItem;
                                HtmlFetchTask shoutcastTask = new HtmlFetchTask(new LoaderTask.LoaderCallback() {
                                    @Override
                                    public void onLoaded(ShoutcastInfo info) {
                                        // No info, or a server status of 0, marks this stream uri
                                        // as bad. The next info request for it then skips the
                                        // network and shows empty info.
                                        if (info == null || info.serverStatus == 0) {
                                            lastBadStreamUri = requestedItem.uri;
                                        }
                                        showTrackInfo(requestedItem, info);
                                    }
                                });
                                loaderTask = shoutcastTask;
                                shoutcastTask.execute(requestedItem.uri);
                            } else {
                                showTrackInfo(requestedItem, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingItem = requestedItem;
                            LoaderTask.LoaderCallback listener = new LoaderTask.LoaderCallback() {
                                @Override
                                public void onLoaded(ShoutcastInfo info) {
                                    showTrackInfo(requestedItem, info);
                                }
                            };
                            // Asset tracks are read through a file descriptor from the assets. Any
                            // other uri goes to AudioInfoTask.
                            if (requestedItem.isAsset()) {
                                AssetFetchTask assetTask = new AssetFetchTask(listener);
                                loaderTask = assetTask;
                                try {
                                    String fileName = requestedItem.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // Example: folder "audio" and file "a.mp3" give "audio/a.mp3".
                                    // A null or empty folder gives plain "a.mp3".
                                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                    assetTask.execute(getAssets().openFd(path));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    loaderTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(requestedItem, ShoutcastInfo.empty());
                                            }
                                        });
                                    }
                                }
                            } else {
                                AudioInfoTask urlTask = new AudioInfoTask(listener);
                                loaderTask = urlTask;
                                urlTask.execute(requestedItem.uri);
                            }
                        }
                    } else if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            case TRACK_INFO_DIALOG:
                // Each section shows its heading, line and text only when its field is non-empty,
                // and hides all three otherwise. An empty title shows the track_has_no_title
                // string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it applies after the new description
                                // text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update checked states from the stored modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem submenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts from the off item, which is kept for any mode not listed in the switch.
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(id);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the request types passed by requestSetAs, and they map to the
     * RingtoneManager types. The pending fields are cleared after every result, granted or not,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked, because every request made here asks for one
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are left as they are on restart. Otherwise the ad reloads, and
        // the manager's saved status decides the next step: EXPANDED expands again, SAVED reloads
        // with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reload();

            PlaylistStatus playlistStatus = Audio45167_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change. onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys match the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the open dialog, because trackInfoScrollY
                // otherwise holds only the last restored or reset value.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // progressPending records a refresh progress request made before the menu existed.
        // onCreateOptionsMenu replays it after a restore.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither connected nor already connecting. BIND_AUTO_CREATE creates the
        // service if it is not running, and START is the action of the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through the local broadcast manager, so they receive only broadcasts sent
        // inside this app's process. onStop nulls them, so each start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }

        // If the service has not connected yet, this shows the idle state. onServiceConnected
        // calls it again once the binder arrives.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved or expanded.
        if (playlistExpandable) {
           // The manager saves the playlist itself after expanding, so a second save is not
           // started while one is already under way.
           if (! Audio45167_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
           }
        }

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting is unbound too.
        if (serviceBound || bindRequested) {
            // Unbinds even a bind that is still connecting, so that onStart can bind again
            // cleanly.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so the next setTrackTitle and updatePlayerUi look them up
        // again. A queued progress runnable finds seekBar null and stops.
        trackTitleView = null;
        seekBar = null;
        // Clears the refresh spinner and any pending request for it.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int primaryColor) {
        // A swatch of -1 means none was found. The background is then left alone, and
        // applyThemeColors derives the colors from the toolbar theme.
        if (swatchRgb != -1) {
            // Use the swatch color as the background of the player controls.
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The activity uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        // Analytics per-item info
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio45167");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Every item uses the action code as its group and the track position as its id, which
        // onContextItemSelected reads back. Invalid positions get no menu. The ringtone entry also
        // needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "T", artist "A", album
     * "B" and year "Y" give "T (A, B, Y)". With only album and year it gives "T (B, Y)", and with
     * only year "T (Y)". A shareable uri is appended after a space. A track with neither title
     * nor uri gives empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album and year is
                // present. Otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used. With neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string. Empty text is returned as is, so
        // callers can detect it and fall back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private void requestSetAs(int requestType, int position) {
        // The request is stored first, because the permission answer arrives later in
        // onRequestPermissionsResult, keyed by requestType as the request code.
        permissionRequestType = requestType;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first. OK asks for the permission; cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio45167.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Each request type maps to its RingtoneManager type. Any
        // other type sets nothing but still clears the pending fields.
        switch (requestType) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    private void requestSettingsPermission(int requestType, int position) {
        // The pending request is kept while the user visits the system settings screen.
        // onActivityResult picks it up with request code 50.
        permissionRequestType = requestType;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri opens the write-settings page of this app's
                                // package.
                                intent.setData(Uri.parse("package:com.WelriNo.MP3.SNA_Store.DroidAppS"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // with back goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getAppPreferences() {
        // A private preferences file that holds the shuffle and repeat modes. The scroll position
        // uses the activity's own getPreferences file instead.
        return this.getSharedPreferences("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only when it returns null.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the stored preference comes first, and the playlist and service are
        // consulted only when loadShuffleMode returns null.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            // The stored value is a constant name written by setRepeatMode. valueOf throws
            // IllegalArgumentException for any string that is not a RepeatMode name.
            String repeatMode = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Stored under "PLAYLIST_MODE" by setShuffleMode. valueOf throws for a string that is
            // not a ShuffleMode name.
            String shuffleMode = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(shuffleMode);
        }
        return result;
    }

    private void restoreListPosition() {
        int index = 0;
        // Scrolls back to the row saved by saveListPosition, defaulting to row 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 for none becoming 0. When a playlist
            // exists, its playback state name and current index are stored as well. commit writes
            // synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True if the player service has this activity's playlist loaded.
        return (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 (M) the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhoneService() {
        // When no TelephonyManager is available the device is assumed to have a phone. Otherwise
        // any phone type other than PHONE_TYPE_NONE counts.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null ) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts. Read-only or absent storage blocks setAsSound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists, progressPending stores the request. Once onCreateOptionsMenu finds
     * the item it calls back in, which clears the flag.
     */
    private void showRefreshAction() {
        // If the item has not been created yet, save the request so it can be
        // handled later.
        if (refreshMenuItem != null) {
            // A ProgressBar as the action view replaces the refresh icon with a spinner until
            // hideRefreshAction clears it.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a request that was never replayed is dropped as well.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop nulls it. Without one,
        // nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // The full player display appears only when the service holds this playlist. Any other
        // case shows the idle state in the else branch.
        if (playerService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (playerService.isTrackLoaded()) {
                int duration = playerService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced only when no title view is cached yet, no title was ever
                // set, or the placeholder is showing. A title set by a broadcast is therefore
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String description = playerService.getNowPlayingText();
                    setTrackTitle(description);
                }

                int position = playerService.getCurrentPosition();
                String positionText = "";
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                String durationText = "";
                if (duration != -1) {
                    durationText = TimeFormat.format(duration);
                } else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);

                // Starts the once-a-second progress runnable, which reschedules itself while
                // playing.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set on every call. Only user drags seek the player, and only for
            // this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            // Idle state: the seek bar is disabled, the times read 0:00, the title shows the
            // placeholder, the blink stops, and the list redraws to clear any playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Show the pause button only while this playlist is playing.
        boolean showPause = playing && isPlayingThisPlaylist();
        // Looks the buttons up lazily, so this also works before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            // BlinkTimer drives the blink runnable defined at the top of the class.
            blinker.start();
        }
    }

    private void resetBlink() {
        // Stops blinking and makes the time visible again, so a pause that ends while the time is
        // hidden does not leave it invisible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Finds the seek bar if it is not cached, resets it to 0, and shows 0:00 even when no seek
        // bar exists.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        // Repaints both indicators from the stored modes. The service connection and the playlist
        // receiver call it after the playlist may have changed.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String announcement) {
        // Update the playlist in use and the one loaded in the player, if any.
        if (playlist != null) {
            // The local playlist is reshuffled every time shuffle is turned on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        // The player's copy also takes the mode. It is shuffled only when isEquivalent does not
        // report it equal to the local playlist.
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equivalent = false;
                if (playlist != null) {
                    equivalent = playerPlaylist.isEquivalent(playlist);
                }
                if (!equivalent) {
                    playerPlaylist.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIndicator(mode);

        // Update the preference so it persists.
        SharedPreferences prefs = getAppPreferences();
        // The mode is persisted, so getShuffleMode and the next activity launch see it.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Announce
        if (announcement != null && announcement.length() > 0) {
            // Menu options pass a null announcement, so only the indicator button shows a toast.
            showToast(announcement);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE changes only the tint and keeps whatever drawable the button already shows.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (playerService != null) {
            // The mode goes to the service and to the local playlist, so playback and this list
            // agree. It is then shown, persisted and announced in the same way as shuffle.
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode  = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            // ONE_TRACK swaps in the repeat-one drawable. Both repeat modes get the active tint,
            // and OFF or any other mode gets the plain drawable with the inactive tint.
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null and empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * soundType is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the only values getTypeName
     * accepts. The checks run in order: external storage, playlist, valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows its own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem targetItem = null;
                if (playlist.isValidIndex(position)) {
                    targetItem = playlist.getItem(position);
                }
                if (targetItem != null) {
                    if (targetItem.type.isLiveStream()) {
                        // Live streams can't be set as a sound.
                        String typeString = getTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_ITEM", targetItem);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        // The view is looked up lazily and cached. Later calls write to the cached view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view exists, so saved state and the placeholder
        // checks still see the latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void playTrackAt(int position) {
        // Moves the local current index first, then takes the item from the adapter. Without an
        // adapter item or a service object nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem targetItem = adapter != null ? adapter.getItem(position) :
                null;
        if (targetItem != null) {
            if (playerService != null) {
                // The service gets this playlist, a 0 start position and auto-play off, and the
                // play intent names the track index.
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoPlay(false);
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updatePlayerUi look it up again and replace
                // the title.
                trackTitleView = null;
                // If the connection is not up yet, the play intent is also used to bind.
                // onServiceConnected then refreshes the UI. A bound service refreshes it here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's static holder before the SAVE request,
        // which names the JSON file. The resulting PLAYLIST_SAVED broadcast is ignored.
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.action.SAVE",
                null, this, Audio45167_PlaylistManager.class);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
                "Audio45167_playlist.json");
        Audio45167_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        // The first call creates the adapter, with this activity as its three listeners. Later
        // calls swap the playlist into the existing adapter and keep its row layout.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45167));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Without a playlist or a service, auto-play requests stay pending for onServiceConnected.
        if (playlist != null && playerService != null) {
            // A specific track wins over auto-play of track 0. Either plays only when the service
            // is stopped, or paused on a different playlist. Example: paused on this same
            // playlist, nothing plays, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(playerService.getPlaylist());
                boolean playNow = false;
                if (playerService.isStopped()) {
                    playNow = true;
                } else {
                    if (playerService.isPaused() && !samePlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSame(playerService.getPlaylist());
                boolean playNow = false;
                if (playerService.isStopped()) {
                    playNow = true;
                } else {
                    if (playerService.isPaused() && !samePlaylist) {
                        playNow = true;
                    }
                }
                if (playNow) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending needs no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist that carries the id and the current modes, then
        // sends the four resource array ids and the JSON file name. With SAVE_AFTER_EXPANDING set,
        // the manager saves the result, and the answer arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio45167_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio45167/playlist_0";
        builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio45167_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio45167_track_files);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio45167_track_titles);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio45167_track_descriptions);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio45167_track_types);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
                "Audio45167_playlist.json");
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress while the playlist is expanding.
        showRefreshAction();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager to load the saved JSON playlist if it is no older than the given age.
        // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.action.LOAD",
                null, this, Audio45167_PlaylistManager.class);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME",
                "Audio45167_playlist.json");
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    // Hands a newly loaded playlist to the player, keeping the current track when it
    // is the same playlist.
    private void attachPlaylistToPlayer(Playlist newPlaylist) {
        // If the service already holds a playlist that does not match this activity's playlist,
        // newPlaylist is handed over only when isSame says it is that playlist, and then it takes
        // over the player's current track. The player's playback state is copied either way, and
        // the service receives newPlaylist with start position 0.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkState();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted while its item still equals the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri. Example: the player is at index 3 and still on
                    // that item, so newPlaylist moves to 3 if 3 is valid there.
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem playerAudioItem = playerService.getCurrentItem();
                        if (playerAudioItem != null) {
                            trackIndex = newPlaylist.indexOf(playerAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(playerAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    private boolean isCachedFileValid(String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file present at the
        // path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private static boolean isSeekBarDebugEnabled() {
        return false;
    }

    /**
     * The service connection passes this false value to setAutoPlay.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    private static boolean shouldUpdatePlayerUi() {
        return true;
    }

    private static boolean shouldUpdateNowPlayingText() {
        return true;
    }

    /**
     * The track whose info is being fetched. It is non-null while the progress dialog waits, is
     * parcelled into saved state, and is cleared by showTrackInfo, by cancelling the progress
     * dialog, and by onDestroy.
     */
    private AudioItem pendingItem;

    /**
     * The running info fetch, which may be stream, asset or url. It is kept so that cancel and
     * onDestroy can stop it.
     */
    private LoaderTask loaderTask;
    /**
     * True while the track info dialog is open or should be rebuilt after a restore.
     * onPrepareDialog fills the dialog only when it is set.
     */
    private boolean showingTrackInfo;

    /**
     * The last live stream uri whose info fetch failed. It is volatile, so a write from whichever
     * thread runs the fetch callback is seen by the UI thread.
     */
    private volatile String lastBadStreamUri;

    /**
     * The description's scroll offset. It is saved with the instance state, reapplied by
     * onPrepareDialog, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;

    /**
     * The texts the track info dialog displays. They are filled by fillTrackInfo and kept in the
     * saved state, so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Returns false for null and for the uri held in lastBadStreamUri.
     */
    private boolean isNewStreamUri(String url) {
        // Equality is exact string equality. A uri that differs only in spelling counts as new and
        // is fetched again.
        return url != null && !url.equals(lastBadStreamUri);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Real stream info is told apart from ShoutcastInfo.empty() by reference. With real info,
        // a non-empty stream title is added after two line separators. Example: title "Radio" and
        // stream title "Song" give "Radio", a blank line, then "Song".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0
                    ? item.title + endl + endl + shoutcastInfo.getStreamTitle() : item.title;
            // Status, listeners, peak, maximum and bitrate each take a line, with no separator
            // after the last.
            shoutcastText = getString(shoutcastInfo.serverStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + endl;
            shoutcastText += getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + endl;
            shoutcastText += getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + endl;
            shoutcastText += getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + endl;
            shoutcastText += getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked, so the dialog hides those sections and shows
        // only the title, stream details and the item's description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared right away, and the dialog swap is posted to the
        // UI thread, because the fetch callback may run elsewhere.
        loaderTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before filling the fields, so the info dialog
                    // prepared next reads the new values at scroll 0.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Reacts to the playlist manager's answers. Loaded and expanded playlists replace the
     * activity's playlist, not-loaded triggers an expand, and errors only stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // either holds no playlist or holds the playlist being replaced. In that case the
                // service is given the new playlist below.
                final boolean wasPlaying = (playerService != null) &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSame(playlist));
                // The current modes are captured before the swap, so they override whatever modes
                // the loaded playlist carries.
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio45167_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Re-apply the modes stored with the original version.
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    attachPlaylistToPlayer(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved again at once. The expanded branch skips this
                    // because the manager saves after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    shouldUpdatePlayerUi();
                    updatePlayerUi();
                    isSeekBarDebugEnabled();
                    // If the service is paused on this playlist, the time blinks just as it does
                    // after a pause broadcast.
                    if ((playerService != null) && (isPlayingThisPlaylist())
                            && (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it instead.
                expandPlaylist();
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except no save and no player UI update. The
                // spinner is hidden whether or not a playlist came back.
                final boolean wasPlaying = (playerService != null) &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode lastRepeatMode = getRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio45167_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Re-apply the modes stored with the original version.
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;

                    attachPlaylistToPlayer(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                hideRefreshAction();
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45167.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws for
                    // any other string. Only ERROR_EXPANDING needs a response here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(value);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so music started elsewhere does not
            // move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.STATE");
                intent.getIntExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. valueOf throws for any other
                // string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button early and resets the position to 0:00
                    // before playback begins.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping blanks a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdatePlayerUi();
                        // Playing rebuilds the whole player display, which also restarts the
                        // progress runnable.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the list, so the row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                isSeekBarDebugEnabled();
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlayingText();
                String newTrackTitle = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the placeholder. While stopped, a real title stays
                // blank, matching the Stopped handling above.
                if (newTrackTitle != null && newTrackTitle.length() != 0) {
                    if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // While stopped, keep the title blank.
                        newTrackTitle = "";
                    }
                } else {
                    newTrackTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTrackTitle);
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED".equals(action)) {
                // Currently not used
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Both results from the ringtone service are received but change nothing on screen.
            if ("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }


    /**
     * Reconciles the cache service's records with the files on disk, network policy and player
     * state, off the UI thread. The activity field must be set before execute, since
     * doInBackground reads it with no null check. The result is a Boolean telling whether any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio45167 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean recordsChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The network policy is read once per run, and every item is judged against the
                // same two answers.
                boolean offlineAllowed = NetworkPolicy.isOfflineAllowed();
                boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
                if (activity.playerService != null) {
                    boolean playlistInPlayer = activity.playlist.isSame(activity.playerService.getPlaylist());
                    // Only the player's current item of this playlist can be marked as playing.
                    // With another playlist loaded, every item is compared with an empty item
                    // instead.
                    AudioItem playerItem = playlistInPlayer ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    recordsChanged = false;
                    // The loop checks isCancelled on each item, so cancel in onStop ends it part
                    // way.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayerItem = item.isSameAs(playerItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached record loses its flag when offline use is off or its
                                // file is gone. A DOWNLOADED record becomes cached when its file
                                // is valid, and falls back to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(offlineAllowed && activity.isCachedFileValid(cacheItem.fileName))) {
                                        // The file is gone, so clear it.
                                        activity.cacheService.setItemFlag(uri, false);
                                        recordsChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (offlineAllowed && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    recordsChanged = true;
                                }

                                CacheItem.Status cacheItemState = cacheItem.status;
                                // Queued downloads are restarted only while streaming is allowed.
                                // PLAYING or STREAMING marks left on tracks that are not playing
                                // now are reset to STOPPED.
                                if (streamingAllowed && cacheItemState == CacheItem.Status.QUEUED) {
                                    // Resume the queued download.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.Status.PLAYING ||
                                        cacheItemState == CacheItem.Status.STREAMING) && (!playlistInPlayer || !isPlayerItem)) {
                                    // Marked as playing, but isn't the track playing now.
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    recordsChanged = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. A stopped player leaves its record
                            // unchanged.
                            if (playlistInPlayer && isPlayerItem) {
                                CacheItem.Status cacheState;
                                if (activity.playerService.isPlaying()) {
                                    cacheState = activity.playerService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, cacheState);
                                recordsChanged = true;
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached-file and DOWNLOADED checks run, and
                    // playback marks are left alone.
                    int trackCount = activity.playlist.size();
                    recordsChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (offlineAllowed && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                recordsChanged = true;
                            }
                        }
                    }
                }
            }
            return recordsChanged;
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean recordsChanged = (Boolean) value;
            // The list redraws only when the task was not cancelled and a record changed.
            if (!isCancelled() && recordsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void applyThemeColors(int swatchRgb) {
        // A value of -1 derives the active color from the toolbar theme's foreground, and it keeps
        // its old value when the theme has no toolbar theme. Any other value is used directly as
        // the active color.
        if (swatchRgb == -1) {
            // Derive the icon color from the toolbar theme.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarColor(this, toolbarThemeResId));
            }
        } else {
            activeIconColor = swatchRgb;
        }
        // The inactive color matches the active color unless a toolbar theme exists, in which case
        // it is derived from the toolbar color and the active color.
        inactiveIconColor = activeIconColor;
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarResId), activeIconColor);
        }

        // Local lookups tint every control. Shuffle and repeat start with the inactive tint until
        // their indicator updates recolor them for the current mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Any soundType other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException, so callers must map request types first.
     */
    private String getTypeName(int soundType) {
        int resourceId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resourceId);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Connecting stores the service, refreshes the display, and starts the blink if the
        // service is paused on this playlist. It then reconciles the playlists and handles any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder audioBinder = (AudioServiceBinder) service;
            playerService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            updatePlayerUi();
            isSeekBarDebugEnabled();
            if (playerService != null && isPlayingThisPlaylist()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // An auto-play track has priority; otherwise auto-play the first track if requested.
            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                // If the service holds a non-empty copy of this same playlist, the activity adopts
                // the service's object, so index changes made by the service show in this list. An
                // empty service receives this playlist instead. A different non-empty playlist is
                // left in place.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // Use the player's copy of the same playlist.
                    if (playlist.isSame(playerPlaylist)) {
                        playlist = playerPlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                if (autoPlayTrack >= 0) {
                    // As in refreshList, auto-play never interrupts music already running.
                    if (playerService.isStopped() || playerService.isPaused() && !isPlayingThisPlaylist()) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. playerService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service returns the same binder type as the player. It is pointed at the
        // shared cache file and then merges this activity's own cache file into it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder audioBinder = (AudioServiceBinder)service;
            cacheService = (AudioCacheService) audioBinder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio45167_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and the cache callback. The service reference itself is kept.
            cacheBound = false;
            cacheCallback = null;
            isCacheSyncEnabled();
        }
    };

}
