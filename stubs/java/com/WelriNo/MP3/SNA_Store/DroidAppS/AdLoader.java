/*
 * Both calls return at once, and no ad is ever loaded or shown.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * Stand-in for the ad service, which is not rebuilt here: the screens ask it to load their
 * content ad and to load it again, and it shows none.
 */
final class AdLoader {

    private AdLoader() {
    }

    /** Loads the screen's content ad; the stand-in has none to load. */
    static void load() {
    }

    /** Loads the ad again when the screen comes back; the stand-in has none to load. */
    static void reload() {
    }
}
