/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or requested from Audio45179_PlaylistManager. The manager's load, expand
 * and save results come back as local broadcasts to PlaylistManagerReceiver, while
 * AudioServiceReceiver keeps the controls in step with playback broadcasts. The playlist field,
 * the service reference and the stored shuffle and repeat modes are shared across these paths, and
 * the service connection and updateAdapter each settle an auto-play request once playlist and
 * service are both present. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters. A per-track context menu sets ringtone, notification or alarm sounds after a
 * write-settings and storage permission flow, shares text, shows fetched track info and issues
 * cache and playback actions.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's track-click and
 * context-menu listener, so taps on rows and buttons all arrive at methods of this one activity,
 * which owns the playlist, the service link and the cached views.
 */
public class Audio45179 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * Ids for the managed dialogs. showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them: PROGRESS_DIALOG stays up while a track's metadata is
     * fetched, then is swapped for TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a new title may
     * overwrite it or a stop may blank it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, onPrepareDialog applies it with a posted scroll, and showTrackInfo and
     * refreshTrackDetails reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog to show or hide
     * each dialog section, and saved under matching keys in onSaveInstanceState, so a recreated
     * screen can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null from the context menu choice until the
     * fetch ends or is cancelled, is saved as a parcelable under GettingTrackInfo, and fetch
     * callbacks compare it by reference so a late result does not dismiss the dialog of a newer
     * request.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, or null. Cancelling the progress dialog and onDestroy both
     * cancel it with interruption allowed.
     */
    LoaderTask metadataTask;
    /**
     * Uri of the last live stream whose fetch returned no info or a server status of 0.
     * isNewStreamUri compares against it, so asking again for that same stream shows empty info
     * without another fetch. It is written from a fetch callback and persisted under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * directly from resource arrays. It decides whether onRestart reloads and onStop saves, and it
     * is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be played once both playlist and service exist. The service connection
     * and updateAdapter each consume it, whichever runs with both ready, and an auto-play request
     * clears it as well.
     */
    private boolean pendingRefresh;
    /**
     * These flags gate the share action of the options menu and the ringtone, notification, alarm
     * and share entries of the track context menu; onContextItemSelected checks them again before
     * acting on a choice.
     */
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Blink phase: the timer shows the current time when this is true and hides it when false,
     * flipping it on each tick.
     */
    private boolean titleVisible = false;
    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection.
     * bindRequested is set as soon as bindService is called, so onStart and playTrack do not bind
     * a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until the options menu keeps one; startRefreshProgress swaps its
     * icon for a progress bar and stopRefreshProgress puts the icon back.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved across recreation so an expansion in progress still shows its
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the options menu should keep the refresh item; onCreate sets it for playlists the
     * manager can expand, and it survives recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface pendingCacheCallback;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These views are looked up lazily by their setters and cached here; onStop nulls
     * trackTitleView and seekBar so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Theme id from AppInfo, looked up once in onCreate while still -1; passed to
     * AppInfo.getAppName to build the share fallback text.
     */
    int iconResId = -1;
    /**
     * Both pending fields are -1 when no permission flow is running.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors once the theme or toolbar swatch is known:
     * accentColor marks active controls and the time texts, iconColor the inactive shuffle and
     * repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there; fetch
     * callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Reset to -1
     * once the service connection or updateAdapter has handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * Links this screen to the playback service. The binder carries a reference to the service,
     * which is read into audioService and checked for null before any use below.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio45179.this.audioService = (AudioService)((AudioServiceBinder) binder).serviceReference.get();
            Audio45179.this.serviceBound = true;
            // Controls are redrawn from the service's state before the playlists are reconciled.
            Audio45179.this.refreshPlaybackUi();
            // A service paused on this screen's playlist restarts the blinking time display, just
            // as the Paused broadcast does.
            if (Audio45179.this.audioService != null && Audio45179.this.isPlayingCurrentPlaylist() && Audio45179.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio45179.this.blinkTimer != null) {
                Audio45179.this.blinkTimer.start();
            }

            // Reconciles the two playlists. A non-empty service playlist that isSame as this
            // screen's replaces the local one, so both share one object and its current index, and
            // the adapter is pointed at it. A missing or empty one is given this screen's list. A
            // different non-empty playlist is left playing untouched.
            if(Audio45179.this.playlist != null && Audio45179.this.audioService != null) {
                Playlist playlist = Audio45179.this.audioService.getPlaylist();
                if(playlist != null && playlist.size() != 0) {
                    if(Audio45179.this.playlist.isSame(playlist)) {
                        Audio45179.this.playlist = playlist;
                        Audio45179.this.audioService.startPosition = 0;
                        Audio45179.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio45179.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio45179.this.audioService.setPlaylist(Audio45179.this.playlist);
                    Audio45179.this.audioService.startPosition = 0;
                    Audio45179.this.audioService.setAutoPlay(false);
                }

                // autoPlayTrack from the launching intent wins over a pending refresh. Both flags
                // are consumed here, so updateAdapter does not start the same track again. As
                // there, auto-play never interrupts music already running.
                if (Audio45179.this.autoPlayTrack >= 0) {
                    if (Audio45179.this.audioService.isStopped() || Audio45179.this.audioService.isPaused() && !Audio45179.this.isPlayingCurrentPlaylist()) {
                        Audio45179.this.playTrack(Audio45179.this.autoPlayTrack);
                    }
                    Audio45179.this.autoPlayTrack = -1;
                    Audio45179.this.pendingRefresh = false;
                } else if (Audio45179.this.pendingRefresh) {
                    Audio45179.this.playTrack(0);
                    Audio45179.this.pendingRefresh = false;
                }
            }

            // Indicators are drawn here as well because the effective modes can fall back to the
            // service's modes, which are only reachable once it is connected.
            Audio45179.this.updateShuffleIndicator(Audio45179.this.getEffectiveShuffleMode());
            Audio45179.this.updateRepeatIndicator(Audio45179.this.getEffectiveRepeatMode());
        }

        // Called only when the connection is lost, as when the service's process dies, and not
        // after unbindService; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio45179.this.serviceBound = false;
        }
    };
    /**
     * Link to the cache service. On connect it sets audio_cache.dat as the service's current file
     * and then loads and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio45179.this.cacheService = (AudioCacheService)((AudioServiceBinder) binder).serviceReference.get();
            Audio45179.this.cacheServiceBound = true;
            Audio45179.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio45179.this.cacheService.loadAndMerge("Audio45179_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A callback still waiting on the cache service is dropped together with the
            // connection.
            Audio45179.this.cacheServiceBound = false;
            Audio45179.this.pendingCacheCallback = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so
            // the controls do not shift.
            if(Audio45179.this.currentTimeView != null) {
                if(Audio45179.this.titleVisible) {
                    Audio45179.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio45179.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio45179.this.titleVisible = !Audio45179.this.titleVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time, then reposts itself every 1000 ms while the service
     * reports playing, so the chain ends by itself once playback stops. refreshPlaybackUi starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio45179.this.audioService != null) {
                if(Audio45179.this.seekBar != null) {
                    int lastPosition = Audio45179.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if(lastPosition != -1) {
                        Audio45179.this.seekBar.setProgress(lastPosition);
                        Audio45179.this.setCurrentTimeText(TimeFormat.format(lastPosition));
                    } else {
                        Audio45179.this.seekBar.setProgress(lastPosition);
                        Audio45179.this.setCurrentTimeText("0:00");
                    }

                    if(Audio45179.this.audioService.isPlaying()) {
                        Audio45179.this.seekBar.postDelayed(Audio45179.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a playlist item. With a title it reads Title (Artist, Album, Year),
     * dropping empty parts, and a shareable uri is appended after a space. Example: title Song, no
     * artist, album A and year 1999 give Song (A, 1999). Without a title the uri alone is used,
     * and a null item gives empty text. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if((item != null) && ((item.title != null) && (item.title.length() > 0))) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // Parentheses appear only when at least one of artist, album or year is non-empty, so
            // a bare title stays bare.
            if(hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if(hasArtist) {
                    text = text + artist;
                    if(hasAlbum) {
                        text = text + ", " + album;
                    }

                    if(hasYear) {
                        text = text + ", " + year;
                    }
                } else if(hasAlbum) {
                    text = text + album;
                    if(hasYear) {
                        text = text + ", " + year;
                    }
                } else if(hasYear) {
                    text = text + year;
                }

                text = text + ")";
            }

            if(item.hasShareableUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.uri;
            }
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so it survives the permission round trip. It then either asks for
     * WRITE_EXTERNAL_STORAGE or, when that is already granted, sets the
     * sound at once. Both pending fields go back to -1 whenever the flow ends here or is declined.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for an explanation, as it does after an earlier denial, so a confirm
            // dialog comes first and only its OK button asks for the permission.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other value drops the pending request, just as Cancel does.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio45179.this.pendingRequestCode = -1;
                                Audio45179.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The grant result arrives in onRequestPermissionsResult under
                                // this code, which reads the track index back from
                                // pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audio45179.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio45179.this.pendingRequestCode);
                                return;
                            default:
                                Audio45179.this.pendingRequestCode = -1;
                                Audio45179.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio45179.this.pendingRequestCode = -1;
                        Audio45179.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation is needed: the system prompt opens at once, and the answer
                // returns to onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. getRingtoneTypeLabel
            // rejects type 3, so code 3 must never be passed on unchanged.
            switch(requestCode) {
                case 1:
                    this.setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the allowed age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver adopts the first and answers the second with expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.action.LOAD", null, this, Audio45179_PlaylistManager.class);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", "Audio45179_playlist.json");
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Turns fetched info into the dialog fields. Info that is present and not the
     * ShoutcastInfo.empty() object, compared by reference, appends the stream title after a blank
     * line and builds five lines: status, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item title is used. Artist, album and year are always cleared, so those
     * dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String trackInfo;
        if(info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if(info.getStreamTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Any non-zero serverStatus counts as online.
            trackInfo = this.getString(info.serverStatus != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + separator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            trackInfo = "";
        }

        this.trackInfoShoutcast = trackInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once. A later handler message then swaps the progress dialog
     * for the info dialog, and resets the scroll so new info starts at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUri(item.uri);
                }
            });
        }

    }

    /**
     * The fetch is over: forgets the task that cancelling the progress dialog would stop, and its
     * item, so a recreated screen does not fetch again.
     */
    void clearCancelTask() {
        this.metadataTask = null;
        this.pendingItem = null;
    }

    /** New details start at the top of the info dialog, as in showTrackInfo. */
    void refreshTrackDetails() {
        this.trackInfoScrollY = 0;
    }

    /** Drops the info dialog shown for an earlier track, so the next one is built anew. */
    void clearTrackInfo() {
        this.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * SHUFFLE only retints with the accent color and keeps the current drawable; SEQUENTIAL and
     * any other mode reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the status when it is
     * non-empty. Either playlist may be missing; each is handled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if(audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when this screen has no playlist or
            // isEquivalent reports the two differ; otherwise just its mode changes.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.isEquivalent(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, unlike apply, so the stored mode is in
                // place before the toast.
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            this.showToast(status);
        }

    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Sets the repeat mode on the service and on the screen's playlist, each only if present, then
     * redraws the indicator and stores the name under REPEAT_MODE. Options menu choices pass a
     * null status, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(status != null && status.length() > 0) {
            this.showToast(status);
        }

    }

    // Both buttons share the listener, which tells them apart by the button id
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and
     * holds this screen's playlist; the hidden button is GONE and takes no space. Buttons are
     * looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: after stream X fails, X
     * gives false and the dialog shows empty info at once, while any other stream gives true. A
     * null uri gives false.
     */
    private boolean isNewStreamUri(String uri) {
        if(uri != null && !uri.equals(this.lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Stores the request just as checkStoragePermissionAndSet does, then asks for confirmation
     * before opening the system write-settings screen for this package under request code 50.
     * onActivityResult picks up from there; Cancel, back or any other button ends the flow and
     * clears both pending fields.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio45179.this.pendingRequestCode = -1;
                        Audio45179.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.WelriNo.MP3.SNA_Store.DroidAppS"));
                        Audio45179.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio45179.this.pendingRequestCode = -1;
                        Audio45179.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio45179.this.pendingRequestCode = -1;
                Audio45179.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the track that is playing when the playlists match
    private void setPlaylistState(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list matches this screen's current list, the index step is
                // skipped. Otherwise the new list is handed over only if isSame reports it as the
                // service's own list, and any other list returns here so the service keeps playing
                // what it has.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only while it points at the item being
                    // played in the new list too. Otherwise the item is looked up in the new list,
                    // first as the same item and then by uri. Example: the current track at index 3
                    // in the old list and index 5 in the refreshed one ends with 5 selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the new list cannot hold, -1 included, leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so a playing or paused
                // status survives the swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast created on first use; null or empty text shows nothing at all.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Works out the two tints and applies them to the controls. A swatchColor of -1 means none was
     * given: the accent becomes the foreground color for the themed toolbar, or keeps its old
     * value when the theme attribute is missing. iconColor is the inactive shade of the accent
     * against the toolbar color, or the accent itself without a theme. Views missing from the
     * layout are skipped.
     */
    private void applyThemeColors(int swatchColor) {
        int toolbarTheme;
        if(swatchColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        } else {
            this.accentColor = swatchColor;
        }

        this.iconColor = this.accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme), this.accentColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for the ringtone type a device with telephony. Each failure shows a long toast; otherwise
     * SetRingtoneService gets the item, the folder and the type.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks up the total-time view once and ignores the call while the layout lacks it.
     */
    private void setTotalTime(String timeStr) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }

    }

    /**
     * Plays the track at the given index. The index is stored on the playlist first, and nothing
     * more happens unless the adapter has an item there and the service is connected. The service
     * then gets the playlist and a play intent carrying TRACK_INDEX; a missing binding is
     * requested with the same intent, otherwise the controls are redrawn at once.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem playlistItem = adapter != null?adapter.getItem(position):null;
        if(playlistItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and rewrite
            // the title with the new track's text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * Looks up the current-time view once and ignores the call while the layout lacks it.
     */
    private void setCurrentTimeText(String timeStr) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }

    }

    /**
     * Gives audio_event: the lowercased Audio followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to label
     * strings for the error toasts. Any value other than these three throws
     * IllegalArgumentException, so callers pass only the constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
        }

        return this.getString(labelId);
    }

    /**
     * Keeps the text in statusText even when the view is absent, so it is still saved and
     * restored; the view is looked up only when not cached.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }

    }

    /**
     * Rebuilds the playlist from resource arrays through the playlist manager. An empty playlist
     * with the id, refresh policy, current modes and activity class is handed over through
     * setLoadedPlaylist before the EXPAND intent, which names the file, title, description and
     * type arrays and asks for a save afterwards. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio45179_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio45179/playlist_1";
        builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Playlist pl = builder.build();
        Audio45179_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILES_RES_ID", R.array.Audio45179_track_files);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio45179_track_titles);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio45179_track_descriptions);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio45179_track_types);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", "Audio45179_playlist.json");
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, scrolls to
     * the saved position, then settles a pending auto-play or refresh. Either plays only when the
     * service is stopped, or paused on another playlist, so paused music of this playlist is not
     * replaced. Example: AutoPlayTrack 2 with a stopped service plays track 2 and resets both
     * flags.
     */
    private void updateAdapter() {
        if(this.recyclerView != null) {
            int newPosition;
            boolean playingCurrentPlaylist;
            if(this.recyclerView.getAdapter() == null) {
                RecyclerView list = this.recyclerView;
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio45179);
                list.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    newPosition = this.autoPlayTrack;
                    playingCurrentPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    // && binds tighter than ||, so the test reads: stopped, or paused while
                    // holding a different playlist.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(newPosition);
                    }

                    this.autoPlayTrack = -1;
                    this.pendingRefresh = false;
                } else if(this.pendingRefresh) {
                    newPosition = 0;
                    playingCurrentPlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingCurrentPlaylist) {
                        this.playTrack(newPosition);
                    }

                    this.pendingRefresh = false;
                }
            }

        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes. The list position lives elsewhere,
     * in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored preference first, then the screen's playlist, then the service, then OFF.
     * getSavedRepeatMode falls back to OFF by itself, so the later steps apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key gives OFF. valueOf throws IllegalArgumentException for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, together with the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only with a service, a local playlist and isSame agreeing that the service holds this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Write-settings access is a special grant from Android 6.0 (M) on; earlier versions count it
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means a device without a voice radio; only the
     * ringtone menu entry and the ringtone action depend on this.
     */
    private boolean hasTelephony() {
        boolean telephonyFlag = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            // Without a TelephonyManager the device is treated as having telephony.
            telephonyFlag = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephonyFlag;
    }

    /**
     * MEDIA_MOUNTED means shared storage is present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh icon with a progress bar; with no menu item yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean waiting = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            waiting = false;
        }

        this.startProgressWhenReady = waiting;
    }

    /**
     * Restores the refresh icon when the item exists and drops any remembered request.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and play or pause buttons. When the service plays this
     * screen's list the bar is enabled and, if a track is loaded, scaled to its duration and moved
     * to its position. Otherwise everything returns to the idle look with the no_track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the cached bar.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when its view must be found again, no status is
                    // known or the status is no_track, so text set by broadcasts is kept.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int lastPosition = this.audioService.getCurrentPosition();
                    String posStr;
                    if(lastPosition != -1) {
                        this.seekBar.setProgress(lastPosition);
                        posStr = TimeFormat.format(lastPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        posStr = "0:00";
                    }

                    this.setCurrentTimeText(posStr);
                    int totalDuration = this.audioService.getDuration();
                    String totalDurationStr;
                    if(totalDuration != -1) {
                        totalDurationStr = TimeFormat.format(totalDuration);
                    } else {
                        totalDurationStr = "0:00";
                    }

                    this.setTotalTime(totalDurationStr);
                    // Starts the once-a-second progress chain; a paused track keeps a still bar.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still holds this playlist; the
                // time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio45179.this.audioService != null) {
                            if(Audio45179.this.isPlayingCurrentPlaylist()) {
                                Audio45179.this.audioService.seekTo(progress);
                            }

                            Audio45179.this.setCurrentTimeText(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTitleBlink();
                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Hands the current playlist to the manager through setLoadedPlaylist, then asks it to save to
     * the JSON file. The PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.action.SAVE", null, this, Audio45179_PlaylistManager.class);
        intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.FILENAME", "Audio45179_playlist.json");
        Audio45179_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateShuffleAndRepeat() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Stops blinking and leaves the time visible, since a stop mid-blink could otherwise leave it
     * hidden.
     */
    private void resetTitleBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative indices are ignored; -1 is RecyclerView.NO_POSITION.
     */
    @Override
    public final void onTrackClick(int index) {
        if(index >= 0) {
            this.playTrack(index);
            String event = getAnalyticsEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio45179");
        }

    }

    /**
     * Menu items carry the action in their group id and the track index in their item id, and
     * onContextItemSelected decodes both. The track info entry needs a non-null item, the ringtone
     * entry also needs telephony, and an invalid index adds no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio45179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, read from a resource array for the base class's
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes from requestWriteSettingsThenSet. The result code is not used; the permission
     * itself is checked again, and when granted the flow continues with the storage step for the
     * stored request. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            Intent intent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play resumes from the playlist's current index, or 0 without a playlist,
                    // after handing the service this screen's list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String event = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio45179");
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.prev) {
                // When the service is not playing this list, previous and next only move the local
                // selection and redraw the rows, without starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String status;
                if(viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode;
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL turns it off.
                    if(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        status = this.getString(R.string.audio_shuffle_is_on);
                        this.setShuffleMode(shuffleMode, status);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        status = this.getString(R.string.audio_shuffle_is_off);
                        this.setShuffleMode(shuffleMode, status);
                    }
                } else if(viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode currentMode = this.getEffectiveRepeatMode();
                    Playlist.RepeatMode repeatMode;
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch(currentMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            status = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(repeatMode, status);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            status = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(repeatMode, status);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            status = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(repeatMode, status);
                    }
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu; -1 marks an item that is
        // not a track entry, which goes to the base class.
        int index = item.getItemId();
        if(index == -1) {
            return super.onContextItemSelected(item);
        } else {
            AudioItem audioItem;
            // Groups 1-4 set sounds and share, 6 shows track info, 11-19 are cache and playback actions
            switch(item.getGroupId()) {
                // Setting a sound needs write-settings access first, then storage permission; each
                // missing grant opens its own flow, and the index travels in pendingTrackIndex
                // until the flow ends.
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(1, index);
                        } else {
                            this.requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(2, index);
                        } else {
                            this.requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermissionAndSet(3, index);
                        } else {
                            this.requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                // Shares plain text built from the selected item; a missing item or playlist shows
                // a toast and nothing is started.
                case 4:
                    if(this.shareEnabled) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if(audioItem != null) {
                                String subject = this.buildNowPlayingText(audioItem);
                                if(subject.length() == 0) {
                                    subject = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.iconResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Downloads the track and plays it when done. A play intent with this index,
                // playlist id, manager prefix and title, plus a pending load intent for the
                // playlist file, is wrapped in a PendingIntent handed to the cache service, bound
                // or through a DOWNLOAD intent with AUTOPLAY set. Live streams and items that
                // cannot be downloaded are skipped.
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable()) {
                            if(audioItem.type.isLiveStream()) {
                                break;
                            }

                            // Each PendingIntent gets its own request code from newRequestCode. With
                            // flags 0, an equal intent under a reused code would return the
                            // existing PendingIntent instead of a new one.
                            int requestCode = Helper.newRequestCode();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_MANAGER_PREFIX", Audio45179_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio45179_PlaylistManager.createLoadIntent(this, "Audio45179_playlist.json");
                            PendingIntent pluginIntent = PendingIntent.getService(this, Helper.newRequestCode(), loadIntent, 0);
                            autoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYLIST_LOAD_INTENT", pluginIntent);
                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if(autoPlayPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            if(this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, autoPlayPending);
                            } else {
                                Intent downloadIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY_INTENT", autoPlayPending);
                                this.startService(downloadIntent);
                            }

                            String event = getAnalyticsEventName();
                            String activityTitle = this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio45179");
                        }
                    }
                    break;
                // Downloads without playing, through the bound cache service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable()) {
                            if(audioItem.type.isLiveStream()) {
                                break;
                            }

                            Intent emptyAutoPlayIntent;
                            if(this.cacheService == null) {
                                emptyAutoPlayIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                emptyAutoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", audioItem.uri);
                                emptyAutoPlayIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.AUTOPLAY", false);
                                this.startService(emptyAutoPlayIntent);
                                break;
                            }

                            this.cacheService.download(audioItem.uri);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(index);
                    String event = getAnalyticsEventName();
                    String activityTitle = this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio45179");
                    break;
                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; other rows do nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // Restart: the current track seeks to 0, and the item's size in the cache service
                // is set to 0 when that service is bound. Rows are redrawn only when something
                // changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if(this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getItemUri(index), 0);
                            }
                        } else if(this.cacheService != null) {
                            changed = true;
                            this.cacheService.setItemSize(this.playlist.getItemUri(index), 0);
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the item's cached data, through the bound cache service or a DELETE
                // intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if(selectedItem != null) {
                            Intent deleteIntent;
                            if(this.cacheService == null) {
                                deleteIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FROM_URI", selectedItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
            }

            // Handled groups report the item as consumed even when their checks stopped the
            // action.
            return true;
        }
    }

    /**
     * Builds the screen in order: controls and their listeners, the list, restored dialog and
     * refresh state, the auto-play request, then the playlist from resources or through the
     * manager, and finally the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the services are registered through this manager in onStart.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio45179_activity_title);
        // The music controls are inflated from a stub; an inflation giving no view hides the stub.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id its layout gives it instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button found sends its clicks to onClick, which tells them apart by id.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)this.findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)this.findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.iconResId == -1) {
            this.iconResId = AppInfo.getThemeId(this);
        }

        // hasPendingGet becomes true when the info dialog was showing or a fetch was running
        // before recreation; it then forces a playlist load with a zero max age.
        boolean hasPendingGet = false;
        if(savedInstanceState != null) {
            hasPendingGet = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasPendingGet;
            // Key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            boolean gettingTrackInfo = false;
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            hasPendingGet |= gettingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent autoplay = this.getIntent();
        if(autoplay != null) {
            // An AutoPlayTrack extra requests playback of that index once playlist and service are
            // both ready.
            this.autoPlayTrack = autoplay.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = autoplay.getBooleanExtra("fromNotification", false);
        }

        this.pendingRefresh = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, allowing a
        // one-day-old file normally and age 0 when a track info dialog or fetch is being restored;
        // a fixed playlist is built directly from the four resource arrays and shown. Example: a
        // recreated screen with the info dialog open calls loadPlaylist(0).
        if(!Audio45179_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio45179_track_types, R.array.Audio45179_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if(!this.showingTrackInfo && !hasPendingGet) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio45179/playlist_1";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio45179_track_files, R.array.Audio45179_track_titles, R.array.Audio45179_track_descriptions, R.array.Audio45179_track_types);
                resourceBuilder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getEffectiveShuffleMode();
                resourceBuilder.repeatMode = this.getEffectiveRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. A fresh
            // start works out the expandable flags here; a recreation already restored them from
            // the bundle. A running expansion restarts the spinner.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio45179_track_types, R.array.Audio45179_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio45179_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        View contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme until a swatch
        // arrives.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs once per id. The info dialog's inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and closing it by OK or cancel
     * clears showingTrackInfo. Cancelling the progress dialog stops a running fetch and forgets
     * its item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio45179.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio45179.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio45179.this.metadataTask != null) {
                            Audio45179.this.metadataTask.cancel(true);
                            Audio45179.this.metadataTask = null;
                            Audio45179.this.pendingItem = null;
                            Audio45179.this.removeDialog(PROGRESS_DIALOG);
                        }

                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps the share action always on the bar, keeps the refresh item only while
     * needRefreshAction holds, and replays a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    /**
     * Stops a fetch still running and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh stores the list position and re-expands the playlist;
     * share prefers the service's now-playing text plus the current uri, then the playlist's
     * current item, then the app name. The two shuffle cases leave consumed false, so the base
     * class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = false;
        switch(id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                String event = getAnalyticsEventName();
                String activity = this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio45179");
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                if(this.audioService != null && this.audioService.isTrackLoaded()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(currentItem);
                }

                if(nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.iconResId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                consumed = true;
        }

        if(!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * The first visible row is stored on every pause so restoreListPosition can return there.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog each section is shown only
     * when its text is non-empty; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless the dialog is meant to be showing and its view was
            // inflated.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    titleTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after layout, when the text has a
                            // height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio45179.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == PROGRESS_DIALOG) {
            // Picks the fetch by item type: HTML for a live stream, the asset file for a packaged
            // track, the uri otherwise.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream that failed last time shows empty info without fetching again.
                    if(this.isNewStreamUri(item.uri)) {
                        this.pendingItem = item;
                        LoaderTask.LoaderCallback listener = new LoaderTask.LoaderCallback() {
                            @Override
                            public final void onLoaded(ShoutcastInfo info) {
                                Audio45179.this.metadataTask = null;
                                // Only the request still pending dismisses the progress dialog;
                                // the reference check keeps a late answer from closing a newer
                                // one.
                                if(Audio45179.this.pendingItem == item) {
                                    Audio45179.this.pendingItem = null;
                                    Audio45179.this.removeDialog(PROGRESS_DIALOG);
                                }

                                // A missing answer or a server status of 0 counts as a failure:
                                // the uri is remembered in lastBadHtml and empty info is shown.
                                if(info != null && info.serverStatus != 0) {
                                    Audio45179.this.showTrackInfo(item, info);
                                } else {
                                    Audio45179.this.lastBadHtml = item.uri;
                                    Audio45179.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }

                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        this.metadataTask = htmlTask;
                        htmlTask.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    LoaderTask.LoaderCallback callback = new LoaderTask.LoaderCallback() {
                        @Override
                        public final void onLoaded(ShoutcastInfo info) {
                            Audio45179.this.metadataTask = null;
                            if(Audio45179.this.pendingItem == item) {
                                Audio45179.this.pendingItem = null;
                                Audio45179.this.removeDialog(PROGRESS_DIALOG);
                            }

                            if(info != null) {
                                Audio45179.this.showTrackInfo(item, info);
                            } else {
                                Audio45179.this.showTrackInfo(item, ShoutcastInfo.empty());
                            }

                        }
                    };
                    if(item.isAsset()) {
                        AssetFetchTask assetTask = new AssetFetchTask(callback);
                        this.metadataTask = assetTask;

                        try {
                            String assetFile = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one.
                            // Example: folder music and uri a.mp3 open music/a.mp3.
                            String assetPath = this.playlist != null ? this.playlist.folder : null;
                            if(assetPath != null && !"".equals(assetPath)) {
                                assetFile = assetPath + "/" + assetFile;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio45179.this.removeDialog(PROGRESS_DIALOG);
                                        Audio45179.this.showingTrackInfo = true;
                                        Audio45179.this.showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        AudioInfoTask infoTask = new AudioInfoTask(callback);
                        this.metadataTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio45179.this.removeDialog(PROGRESS_DIALOG);
                        Audio45179.this.showingTrackInfo = true;
                        Audio45179.this.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }

    }

    /**
     * Before each menu display, checks the shuffle and repeat submenu items matching the effective
     * modes, so the radio marks follow changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(shuffleMode != null) {
            subMenu = shuffleMode.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode selectedMode = this.getEffectiveShuffleMode();
                boolean sequential = selectedMode == Playlist.ShuffleMode.SEQUENTIAL;
                int shuffleItemId = sequential?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(shuffleItemId);
                if(selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            subMenu = repeatModeItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode selectedRepeatMode = this.getEffectiveRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch(selectedRepeatMode) {
                    case OFF:
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItemId = R.id.repeat_mode_all;
                }

                MenuItem checkedItem = subMenu.findItem(selectedItemId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 continue a request started by checkStoragePermissionAndSet, with
        // pendingTrackIndex holding the track index. An empty grantResults array means the
        // request was interrupted and counts as a denial.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromPlaylist(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including those passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable playlist calls AdLoader.reload and follows the manager's last
     * status: EXPANDED re-expands from resources, SAVED loads the file with a one-day limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdLoader.reload();
            PlaylistStatus status = Audio45179_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that a configuration change is keeping this instance's data; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. The dialog's scroll offset is read from
     * the live view only while the info dialog is showing; otherwise no offset is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences each time the screen starts.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent startIntent;
        IntentFilter audioReceiverFilter;
        IntentFilter setRingtoneReceiverFilter;
        // Binding goes ahead only with no connection and no bind in flight; BIND_AUTO_CREATE
        // creates the service when it is not running.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            startIntent = new Intent("com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so registrations stay paired with starts and stops.
        if(this.audioServiceReceiver == null) {
            audioReceiverFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioReceiverFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            setRingtoneReceiverFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneReceiverFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            setRingtoneReceiverFilter = new IntentFilter("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            setRingtoneReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            setRingtoneReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            setRingtoneReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            setRingtoneReceiverFilter.addAction("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.ERROR");
            setRingtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, setRingtoneReceiverFilter);
            }
        }

        // Draws the controls from whatever service reference is already known, before the new
        // connection arrives.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases the binding and the receivers, forgets cached views and stops the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio45179_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // onServiceDisconnected is not called for an ordinary unbind, so the flags are reset here.
        // A bind still connecting is unbound too.
        if(this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A real swatch colors the controls' background, and the toolbar's title color becomes the
     * accent; -1 for the title color falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout for the base class to install.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio45179 audio;

        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean status = false;
            if(this.audio.playlist != null && this.audio.cacheService != null) {
                // cacheEnabled decides whether a cached file may count as present; queueEnabled
                // decides whether queued downloads resume.
                boolean cacheEnabled = NetworkPolicy.isOfflineAllowed();
                boolean queueEnabled = NetworkPolicy.isStreamingAllowed();
                if(this.audio.audioService != null) {
                    boolean playingThisPlaylist = this.audio.playlist.isSame(this.audio.audioService.getPlaylist());
                    // With another playlist playing, comparisons use AudioItem.empty(), so no row
                    // counts as current.
                    AudioItem item = playingThisPlaylist?this.audio.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.audio.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.audio.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(item);
                            if(this.audio.cacheService.hasItem(uri)) {
                                CacheItem entry = this.audio.cacheService.getItem(uri);
                                boolean itemIsComplete;
                                // A cached entry whose file is gone, has no name or is not allowed
                                // offline loses its cached flag. Example: with offline use
                                // disallowed, every cached entry of the list loses its flag and
                                // reports a change.
                                if(entry.cached) {
                                    itemIsComplete = cacheEnabled && this.audio.cacheService != null && (entry.fileName != null && entry.fileName.length() > 0) && (new File(this.audio.cacheService.getItemPath(entry.fileName))).exists();
                                    if(!itemIsComplete) {
                                        this.audio.cacheService.setItemFlag(uri, false);
                                        status = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet flagged becomes cached when its
                                    // file exists, or falls back to NONE; either way the rows need
                                    // a redraw.
                                    if(entry.status == CacheItem.Status.DOWNLOADED) {
                                        itemIsComplete = cacheEnabled && this.audio.cacheService != null && (entry.fileName != null && entry.fileName.length() > 0) && (new File(this.audio.cacheService.getItemPath(entry.fileName))).exists();
                                        if(itemIsComplete) {
                                            this.audio.cacheService.setItemFlag(uri, true);
                                        } else {
                                            this.audio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }

                                        status = true;
                                    }
                                }

                                CacheItem.Status entryStatus = entry.status;
                                // Queued downloads resume only while streaming is allowed, and
                                // never for live streams or items that cannot be downloaded.
                                if(queueEnabled && entryStatus == CacheItem.Status.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.audio.cacheService.download(playlistItem.uri);
                                    }
                                } else if((entryStatus == CacheItem.Status.PLAYING || entryStatus == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item is stale and becomes STOPPED.
                                    this.audio.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    status = true;
                                }
                            }

                            // The current item's status mirrors the service: PAUSED when paused,
                            // STREAMING or PLAYING when playing; a stopped service leaves it
                            // alone.
                            if(playingThisPlaylist && isCurrentItem) {
                                if(!this.audio.audioService.isPlaying()) {
                                    if(this.audio.audioService.isPaused()) {
                                        this.audio.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                        status = true;
                                    }
                                } else {
                                    AudioCacheService service = this.audio.cacheService;
                                    CacheItem.Status playState;
                                    if(this.audio.audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }

                                    service.setItemStatus(uri, playState);
                                    status = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int count = this.audio.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.audio.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            if(this.audio.cacheService.hasItem(uri)) {
                                CacheItem entry = this.audio.cacheService.getItem(uri);
                                boolean fileExists = true;
                                if(entry.cached) {
                                    fileExists = cacheEnabled && this.audio.cacheService != null && (entry.fileName != null && entry.fileName.length() > 0) && (new File(this.audio.cacheService.getItemPath(entry.fileName))).exists();
                                    if(!fileExists) {
                                        this.audio.cacheService.setItemFlag(uri, false);
                                        status = true;
                                    }
                                } else if(entry.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = cacheEnabled && this.audio.cacheService != null && (entry.fileName != null && entry.fileName.length() > 0) && (new File(this.audio.cacheService.getItemPath(entry.fileName))).exists();
                                    if(fileExists) {
                                        this.audio.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.audio.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    status = true;
                                }
                            }
                        }
                    }
                }
            }

            // true when any entry changed, which tells onPostExecute to redraw the rows.
            return status;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skipped after cancellation; otherwise a change redraws the list on the main thread.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            boolean statusChanged = ((Boolean)changed).booleanValue();
            if(!this.isCancelled() && statusChanged && this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Follows the playlist manager's broadcasts: adopts loaded or expanded playlists, expands when
     * nothing could be loaded, and stops the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startPlaying = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // startPlaying is false with no service, or with a service holding a different
                // non-null playlist; && binds tighter than ||.
                if(Audio45179.this.audioService == null || Audio45179.this.audioService.getPlaylist() != null && !Audio45179.this.audioService.getPlaylist().isSame(Audio45179.this.playlist)) {
                    startPlaying = false;
                }

                repeatMode = Audio45179.this.getEffectiveRepeatMode();
                shuffleMode = Audio45179.this.getEffectiveShuffleMode();
                Playlist playlist = Audio45179_PlaylistManager.getLoadedPlaylist();
                if(playlist != null) {
                    // The manager's playlist replaces the local one and takes the effective modes,
                    // then goes to the service, the adapter and the indicators and is saved back.
                    // With startPlaying the service gets it again with start position 0; no
                    // playback starts here.
                    Audio45179.this.playlist = playlist;
                    Audio45179.this.playlist.repeatMode = repeatMode;
                    Audio45179.this.playlist.shuffleMode = shuffleMode;
                    Audio45179.this.setPlaylistState(Audio45179.this.playlist);
                    Audio45179.this.updateAdapter();
                    Audio45179.this.updateShuffleAndRepeat();
                    Audio45179.this.savePlaylist();
                    if(startPlaying) {
                        Audio45179.this.audioService.setPlaylist(Audio45179.this.playlist);
                        Audio45179.this.audioService.startPosition = 0;
                    }

                    Audio45179.this.refreshPlaybackUi();
                    if(Audio45179.this.audioService != null && Audio45179.this.isPlayingCurrentPlaylist() && Audio45179.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio45179.this.blinkTimer != null) {
                        Audio45179.this.blinkTimer.start();
                    }
                }
            } else if("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built again from resources.
                Audio45179.this.expandPlaylist();
            } else if("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Audio45179.this.audioService == null || Audio45179.this.audioService.getPlaylist() != null && !Audio45179.this.audioService.getPlaylist().isSame(Audio45179.this.playlist)) {
                    startPlaying = false;
                }

                repeatMode = Audio45179.this.getEffectiveRepeatMode();
                shuffleMode = Audio45179.this.getEffectiveShuffleMode();
                Playlist playlist = Audio45179_PlaylistManager.getLoadedPlaylist();
                if(playlist != null) {
                    Audio45179.this.playlist = playlist;
                    Audio45179.this.playlist.repeatMode = repeatMode;
                    Audio45179.this.playlist.shuffleMode = shuffleMode;
                    Audio45179.this.setPlaylistState(Audio45179.this.playlist);
                    Audio45179.this.updateAdapter();
                    Audio45179.this.updateShuffleAndRepeat();
                    if(startPlaying) {
                        Audio45179.this.audioService.setPlaylist(Audio45179.this.playlist);
                        Audio45179.this.audioService.startPosition = 0;
                    }
                }

                Audio45179.this.stopRefreshProgress();
            } else if("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.WelriNo.MP3.SNA_Store.DroidAppS.Audio45179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING needs action,
                // ending the spinner. A name that is not a constant makes valueOf throw.
                String status = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio45179.this.stopRefreshProgress();
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Cache broadcasts need no handling on this screen
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but only while the service holds this
     * screen's playlist; all others are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio45179.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.STATE");
                int playerType = intent.getIntExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause and resets the time; Stopped resets time
                // and buttons and blanks a real title; Playing redraws everything; Paused starts
                // the time blinking. Rows are redrawn after any state.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(Audio45179.this.audioService != null) {
                            Audio45179.this.setTrackTitle(Audio45179.this.audioService.getNowPlayingText());
                        }

                        Audio45179.this.updatePlayPauseButtons(true);
                        Audio45179.this.resetTitleBlink();
                        if(Audio45179.this.seekBar != null) {
                            Audio45179.this.seekBar.setProgress(0);
                        }

                        Audio45179.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(Audio45179.this.seekBar == null) {
                            Audio45179.this.seekBar = (SeekBar)Audio45179.this.findViewById(R.id.seekbar);
                        }

                        if(Audio45179.this.seekBar != null) {
                            Audio45179.this.seekBar.setProgress(0);
                        }

                        Audio45179.this.setCurrentTimeText("0:00");
                        Audio45179.this.updatePlayPauseButtons(false);
                        Audio45179.this.resetTitleBlink();
                        // no_track stays; any other title is blanked when playback stops.
                        if(Audio45179.this.statusText != null && !Audio45179.this.statusText.equals(Audio45179.this.getString(R.string.no_track))) {
                            Audio45179.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio45179.this.refreshPlaybackUi();
                        Audio45179.this.updatePlayPauseButtons(true);
                        Audio45179.this.resetTitleBlink();
                        break;
                    case Paused:
                        Audio45179.this.updatePlayPauseButtons(false);
                        if(Audio45179.this.blinkTimer != null) {
                            Audio45179.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio45179.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int position;
                if("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio45179.this.seekBar != null) {
                        // The position uses the seek bar's units, the same as getCurrentPosition.
                        position = intent.getIntExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.SEEK_POSITION", 0);
                        Audio45179.this.seekBar.setProgress(position);
                        String positionText = TimeFormat.format(position);
                        Audio45179.this.setCurrentTimeText(positionText);
                    }
                } else if("com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stagedText = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped with a real title shown, new text
                    // blanks it instead. Example: stopped while showing a song title, text X
                    // arrives, and the title becomes empty.
                    if(stagedText == null || stagedText.length() == 0) {
                        stagedText = Audio45179.this.getString(R.string.no_track);
                    } else if(Audio45179.this.audioService != null && Audio45179.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio45179.this.statusText != null && !Audio45179.this.statusText.equals(Audio45179.this.getString(R.string.no_track))) {
                        stagedText = "";
                    }

                    Audio45179.this.setTrackTitle(stagedText);
                } else if(!"com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.TRACK_CHANGED".equals(action) && "com.WelriNo.MP3.SNA_Store.DroidAppS.broadcast.ERROR".equals(action)) {
                    // Reached only for ERROR; TRACK_CHANGED fails the test and is ignored. The
                    // message becomes the title when one is given.
                    String errorMessage = intent.getStringExtra("com.WelriNo.MP3.SNA_Store.DroidAppS.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio45179.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }
}
