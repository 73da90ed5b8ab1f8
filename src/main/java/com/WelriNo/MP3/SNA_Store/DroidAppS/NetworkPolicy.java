/*
 * Holds fixed switches for the audio cache, each read through its own static method. The constants
 * are final, so every method returns the same value for the life of the process.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * What the app lets the audio cache do. This app downloads, plays downloaded files offline and
 * resumes queued downloads; nothing in it turns any of these off.
 */
final class NetworkPolicy {

    private static final boolean DOWNLOADS_ALLOWED = true;
    private static final boolean OFFLINE_ALLOWED = true;
    private static final boolean STREAMING_ALLOWED = true;

    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private NetworkPolicy() {
    }

    /** Whether files may be downloaded into the cache and deleted from it. */
    static boolean isAllowed() {
        return DOWNLOADS_ALLOWED;
    }

    /** Whether cached files count as there to play; when not, the screens clear their flags. */
    static boolean isOfflineAllowed() {
        return OFFLINE_ALLOWED;
    }

    /** Whether queued downloads are started again when the screens find them. */
    static boolean isStreamingAllowed() {
        return STREAMING_ALLOWED;
    }
}
