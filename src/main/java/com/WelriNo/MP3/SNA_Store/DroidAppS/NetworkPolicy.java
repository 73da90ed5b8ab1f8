package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: cache policy. */
final class NetworkPolicy {
    private NetworkPolicy() { }
    static boolean isAllowed() { return true; }
    static boolean isOfflineAllowed() { return true; }
    static boolean isStreamingAllowed() { return true; }
}
