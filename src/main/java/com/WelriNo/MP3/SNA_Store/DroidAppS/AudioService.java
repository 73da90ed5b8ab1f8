/*
 * Runs one MediaPlayer at a time for the current playlist item, driven by start intents and by
 * direct calls from bound screens, and reports each change as a local broadcast. startTrack builds
 * a fresh player, sets Preparing and prepares it asynchronously. onPrepared starts playback only
 * if the state is still Preparing, so a pause in between holds the track. onCompletion asks the
 * playlist for the next index and either starts it or stops. A PLAY for a playlist not held is
 * parked in the awaited fields until a manager's static hand-over, posted to the main thread,
 * reaches the live instance.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer: an asset from the app's assets, a
 * remote file or a live stream from its URL. The screens bind it and start it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; at the end of a track it moves on as the playlist's
 * repeat and shuffle modes say. What it does goes out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Paused can hold with prepared false when the pause came during preparation; Stopped always
     * goes with a released player.
     */
    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Every action, extra and broadcast name below starts with this prefix, and the getters at the
     * end hand the action names to bound screens.
     */
    private static final String PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, which the managers' static hand-overs reach on the main thread. */
    private static AudioService liveService;

    /**
     * Where the next track that gets ready starts, in milliseconds; a seek made while a track is
     * being prepared is kept here. Used up when a track is ready.
     */
    int startPosition;

    /**
     * Null until setPlaylist or takeAwaitedPlaylist sets it; PREVIOUS, NEXT and play do nothing
     * while it is null.
     */
    private Playlist playlist;
    /**
     * A new player for each track; releasePlayer nulls it together with clearing prepared, so
     * prepared being true implies a live player.
     */
    private MediaPlayer player;
    /**
     * Every change goes through setState, which copies it into the held playlist and broadcasts
     * it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** The player has the current item ready: playing, paused, or done preparing. */
    private boolean prepared;
    /**
     * Kept after stop and fail, since releasePlayer leaves it; play therefore also checks that the
     * state is not Stopped before treating a track as already loaded.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Taken from the last PLAY that carried EXTRA_PLAYER_TYPE, else kept, and sent with every
     * state broadcast.
     */
    private int playerType;
    /** The repeat mode while no playlist is held. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A PLAY for a playlist not held waits for its manager to hand it over; autoPlay says whether
     * it still plays then. A later request of the screens turns it off.
     */
    private boolean autoPlay;
    private String awaitedPlaylistId;
    /**
     * Index asked for by the waiting PLAY, passed to play once the playlist arrives; -1 there
     * means the next track in play order.
     */
    private int awaitedTrackIndex = -1;
    private PendingIntent awaitedLoadIntent;

    /**
     * A playlist manager loaded a playlist (on its worker thread). The service plays it when a
     * PLAY waits for that playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps liveService and the awaited fields on one thread;
        // liveService is read when the post runs, so a service destroyed meanwhile is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (liveService != null) {
                    liveService.takeAwaitedPlaylist(playlist);
                }
            }
        });
    }

    /**
     * A playlist manager has rebuilt the playlist, keeping its id, and saves it next. A PLAY
     * waiting for that playlist, whose load found no saved one, asks its manager to load it again
     * and so gets the rebuilt one.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // isAwaiting also checks autoPlay, so a wait turned off by the screens triggers no
                // new load.
                if (liveService != null && liveService.isAwaiting(expandedPlaylist.id)) {
                    liveService.requestAwaitedPlaylist();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy only while it still points here, so a newer instance that replaced
        // it is not dropped.
        liveService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (liveService == this) {
            liveService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder holding only a weak reference to this service.
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action falls through to the return with nothing done.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: the held playlist has id "a" and PLAY carries "b", so the request waits for
            // "b"; with no id, or "a", the held playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(playlistId, trackIndex,
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: if the process is killed the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // The seek is applied before start so playback begins at the kept position, e.g.
        // seekTo(30000) during preparation starts the track at 30 s.
        prepared = true;
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        // Reset so the next track starts from 0 unless another seek is made while it prepares.
        startPosition = 0;
        // A pause while preparing leaves the track ready but paused.
        if (state == PlaybackState.Preparing) {
            // Only when still Preparing; a track left Paused here is started later by play, which
            // sees prepared and calls start.
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // -1 from the playlist, or no playlist, ends playback and stops the service; otherwise the
        // next index is loaded.
        final int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_END) : -1;
        if (next == -1) {
            stop();
        } else {
            startTrack(next);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion and advance to another track.
        return true;
    }

    /**
     * Plays the track of the held playlist; an index outside it plays the next in play order. The
     * current item, paused, resumes; playing or preparing, it goes on.
     */
    private void play(final int trackIndex) {
        if (playlist == null) {
            return;
        }
        // An index outside the playlist, e.g. the -1 of a PLAY without TRACK_INDEX, takes the next
        // track in play order instead.
        final int index = playlist.isValidIndex(trackIndex)
                ? trackIndex : playlist.next(Playlist.AdvanceReason.MANUAL);
        final AudioItem item = playlist.getItem(index);
        // The same item while Playing or Preparing is left alone; only Paused changes, resuming a
        // ready player or going back to Preparing so onPrepared starts it.
        if (item != null && item.isSameAs(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            startTrack(index);
        }
    }

    /** Loads the track into a new player and prepares it; it plays once it is ready. */
    private void startTrack(final int index) {
        // A null item from the playlist stops playback and the service.
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, which also clears prepared until
        // onPrepared sets it again.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                final AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // Closed once setDataSource has returned, on success or failure alike.
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync so onPrepared finds it; screens hear the new
            // title and track index before the track is ready.
            setState(PlaybackState.Preparing);
            send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(item);
        }
    }

    private void pause() {
        // A Playing track pauses the player; a Preparing one only changes state, since an
        // unprepared player is not paused; Stopped and Paused are left as they are.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf stops the started service; while screens stay bound it lives on until they
        // unbind.
        stopSelf();
    }

    /** The track cannot be opened or played: playback stops with an error. */
    private void fail(final AudioItem item) {
        // Unlike stop, the service is not asked to stop, so screens stay bound and can start
        // another track.
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play_track, item != null ? item.title : "")));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so position and duration read -1 afterwards.
        prepared = false;
    }

    private void awaitPlaylist(final String playlistId, final int trackIndex, final PendingIntent loadIntent) {
        // Without a load intent nothing is awaited and the PLAY is dropped; a held playlist keeps
        // playing.
        if (loadIntent == null) {
            return;
        }
        awaitedPlaylistId = playlistId;
        awaitedTrackIndex = trackIndex;
        awaitedLoadIntent = loadIntent;
        // Set here; setAutoPlay lets the screens cancel the wait before the playlist arrives.
        autoPlay = true;
        requestAwaitedPlaylist();
    }

    private boolean isAwaiting(final String playlistId) {
        return autoPlay && awaitedPlaylistId != null && awaitedPlaylistId.equals(playlistId);
    }

    private void requestAwaitedPlaylist() {
        try {
            // Asks the manager to load the playlist; a cancelled intent ends the wait by clearing
            // autoPlay.
            awaitedLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            autoPlay = false;
        }
    }

    /**
     * Plays the awaited track; in the instance held when the screens have handed over the same
     * playlist meanwhile.
     */
    private void takeAwaitedPlaylist(final Playlist loaded) {
        // A playlist with another id, or one arriving after the wait was turned off, is ignored.
        if (loaded == null || !isAwaiting(loaded.id)) {
            return;
        }
        // The wait is cleared before play so a second hand-over of the same playlist does nothing.
        autoPlay = false;
        awaitedPlaylistId = null;
        awaitedLoadIntent = null;
        // A held instance that isSame as the loaded one is kept, so state the screens set on it
        // stays in effect.
        if (playlist == null || !playlist.isSame(loaded)) {
            setPlaylist(loaded);
        }
        play(awaitedTrackIndex);
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrors the state into the playlist so whoever holds it sees playback without asking
            // the service.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(final Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist the screens share with the player; a track playing goes on. */
    void setPlaylist(final Playlist playlist) {
        // Only replaces the reference; the player and current item are untouched, so a track
        // already playing continues.
        this.playlist = playlist;
    }

    /** Whether a PLAY waiting for its playlist still plays once the playlist arrives. */
    void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in the current track in milliseconds, -1 when no track is ready. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, -1 when unknown, as for a live stream. */
    int getDuration() {
        // Live streams report -1 here whatever the player says.
        return prepared && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item comes over the network, not from the app's assets. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    boolean isTrackLoaded() {
        return prepared;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The item last loaded into the player, null before the first. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the service's own field is read and written, so a mode chosen before
        // a playlist is held is not carried into it.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        } else {
            repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist play order is SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Seeks in the ready track; while one is being prepared, it starts there once ready. */
    void seekTo(final int position) {
        // A ready track seeks now and broadcasts the new position; otherwise the position is kept
        // for onPrepared, a later seek replacing an earlier one.
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        } else {
            startPosition = position;
        }
    }

    /**
     * Bound screens build their start intents with these action names.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
