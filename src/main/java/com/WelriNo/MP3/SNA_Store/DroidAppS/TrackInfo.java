package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
