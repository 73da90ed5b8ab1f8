/*
 * Plain holder of three text fields, set and read directly.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** A track's artist, album and year, as the info dialog's sections show them. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
