/*
 * Checks the order of track indexes that Playlist's next and previous give under each repeat and
 * shuffle mode. Each test sets the current index, repeatMode and shuffleMode directly on the
 * playlist and then reads indexes back, so every step starts from where the one before left off. A
 * result of -1 marks the end of the order, and the playlist is then left with no current track.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The order in which Playlist moves through its tracks under each shuffle and repeat mode. */
public class PlaylistOrderTest {

    /**
     * Builds a list of size asset tracks whose numbers match their indexes, so the expected orders
     * can be written as plain indexes.
     */
    private static Playlist playlist(final int size) {
        final Playlist.Builder builder = new Playlist.Builder("id", "title");
        for (int i = 0; i < size; i++) {
            builder.addItem(new AudioItem("track" + i + ".ogg", "Track " + i, "", AudioItem.Type.ASSET));
        }
        return builder.build();
    }

    @Test
    public void sequentialOrderUnderEachRepeatMode() {
        final Playlist playlist = playlist(3);
        // A fresh playlist starts from 0. With no repeat mode, a track end from the last track, 2,
        // ends the order with -1 and clears the current index.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_END));
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // A manual next from 2 wraps to 0 even without repeat, and previous from 0 wraps back to
        // 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());
        assertEquals(1, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the current track only at a track end: 1 stays 1, while a manual next
        // still moves on to 2.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS turns the track end after the last track, 2, into a wrap to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_END));
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        final Playlist playlist = playlist(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called after the mode is set, and it builds an order whose first place is
        // the current track, 3.
        playlist.shuffle();
        final int[] order = new int[6];
        order[0] = 3;
        final Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        for (int i = 1; i < 6; i++) {
            order[i] = playlist.next(Playlist.AdvanceReason.TRACK_END);
            played.add(order[i]);
        }
        // Six distinct indexes out of six tracks means the five nexts covered every other track
        // once and never returned to 3.
        assertEquals(6, played.size());
        for (int i = 4; i >= 0; i--) {
            assertEquals(order[i], playlist.previous());
        }
        // Walking back ends at 3 in order[0]. One more previous wraps to the last shuffled track,
        // and a track end from there ends the order.
        assertEquals(order[5], playlist.previous());
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_END));

        // The -1 above cleared the current index, so it is set again to the last shuffled track
        // before the repeat modes are tried.
        playlist.setCurrentIndex(order[5]);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps to the start of the shuffled order, which is 3, not to index 0.
        assertEquals(3, playlist.next(Playlist.AdvanceReason.TRACK_END));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(3, playlist.next(Playlist.AdvanceReason.TRACK_END));
        // Under ONE_TRACK a track end stays on 3, but a manual next moves off it.
        assertNotEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));
    }
}
