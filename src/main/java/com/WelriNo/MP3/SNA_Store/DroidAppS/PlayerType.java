/*
 * Lists the single way the player gets its audio, STREAM.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

/**
 * How the player gets its audio; the app streams it as it plays.
 */
enum PlayerType {
    STREAM
}
