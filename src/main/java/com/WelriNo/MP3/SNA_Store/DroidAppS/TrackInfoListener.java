/*
 * One-method callback that delivers a TrackInfo once reading finishes.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** Takes a track's details once they are read; null when there are none. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
