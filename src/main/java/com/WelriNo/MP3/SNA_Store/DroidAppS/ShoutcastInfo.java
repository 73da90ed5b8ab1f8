package com.WelriNo.MP3.SNA_Store.DroidAppS;

/** SHELL: a stream server's status. */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String streamTitle = "";

    static ShoutcastInfo empty() { return EMPTY; }

    String getStreamTitle() { return streamTitle; }
}
