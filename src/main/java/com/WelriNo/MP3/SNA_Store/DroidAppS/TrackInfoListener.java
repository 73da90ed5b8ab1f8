package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
