/*
 * Checks Playlist navigation on small generated playlists: each test moves with next and previous
 * and reads getCurrentIndex after every step, switching the public repeatMode and shuffleMode
 * fields between moves to see how the ends of the list behave.
 */
package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.CalvoTra.Tembang.Terbaik.Pance.Pondaag.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Playlist rules that Previous/Next and the shuffle and repeat modes of the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist of size tracks named track0.wav, track1.wav and so on, passing the same
     * name array for all three string arguments of expand, so getItemUri can be checked against a
     * known name.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "audio";
        }
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        Playlist p = playlist(3);
        // On a freshly built playlist the first next lands on index 0, not 1.
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Before repeatMode is set, previous at the first track returns false and keeps the index,
        // and next at the last track does the same.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        assertFalse(p.next(MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK still wraps on a manual next: from index 2 of 3 it goes to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps previous the other way, from 0 to 2, then steps back normally to 1.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentAndBackTheSameWay() {
        Playlist p = playlist(6);
        // Shuffle is switched on while index 3 is current, so the shuffled order must begin at 3.
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        while (p.next(MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        // Six entries for six tracks, with every index 0 to 5 seen, means each track came up once
        // before next returned false.
        assertEquals(6, played.size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(played));
        // Shuffling changes only the play order; item 0 still holds track0.wav.
        assertEquals("track0.wav", p.getItemUri(0));

        // Previous retraces the same order backwards, from played.get(4) down to played.get(0),
        // and then returns false at the start.
        for (int i = 4; i >= 0; i--) {
            assertTrue(p.previous());
            assertEquals(played.get(i).intValue(), p.getCurrentIndex());
        }
        assertFalse(p.previous());
        // With ALL_TRACKS, previous from the first shuffled track wraps to the last one played,
        // and next from there wraps back to the first.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(played.get(5).intValue(), p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(played.get(0).intValue(), p.getCurrentIndex());
    }
}
