package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. SHELL: to be written for real.
 */
public class AudioService extends Service {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    int startPosition;

    static void onPlaylistLoaded(final Playlist playlist) {
    }

    static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    Playlist getPlaylist() { return null; }
    void setPlaylist(final Playlist playlist) { }
    void setAutoPlay(final boolean autoPlay) { }
    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isStreaming() { return false; }
    boolean isTrackLoaded() { return false; }
    String getNowPlayingText() { return ""; }
    AudioItem getCurrentItem() { return null; }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(final Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    void seekTo(final int position) { }
    String getPlayAction() { return "com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.PLAY"; }
    String getPauseAction() { return "com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.PAUSE"; }
    String getStopAction() { return "com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.STOP"; }
    String getPreviousAction() { return "com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.WelriNo.MP3.SNA_Store.DroidAppS.audio.action.NEXT"; }
}
