package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * How the player gets its audio: streamed as it plays, or downloaded first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
