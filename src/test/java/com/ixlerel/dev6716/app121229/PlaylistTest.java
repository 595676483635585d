/*
 * Plain JUnit tests of Playlist track movement under the repeat and shuffle modes, on playlists
 * built from generated ASSET track names.
 */
package com.ixlerel.dev6716.app121229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class PlaylistTest
{
    private static Playlist playlist(int size)
    {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "ASSET";
        }
        // The file names also serve as titles and descriptions.
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat()
    {
        Playlist p = playlist(3);
        p.setCurrentIndex(0);

        // SEQUENTIAL, repeat OFF: forward to the last track, then no further.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // With repeat OFF at the last track, next returns false and leaves the index at 2.
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());

        // ONE_TRACK replays when a track ends; a manual next still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 after TRACK_ENDED, yet next still returns true.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2, ALL_TRACKS wraps forward to 0, and previous then wraps back to 2.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // SHUFFLE visits every track once before the order runs out.
        Playlist s = playlist(20);
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        s.shuffle();
        assertFalse(s.hasSameOrder(playlist(20)));
        // Index -1 makes the first next land on the first entry of the shuffled order.
        s.setCurrentIndex(-1);
        Set<Integer> seen = new HashSet<>();
        // The loop runs until next reports that the order has run out; 20 distinct indices mean
        // every track was reached.
        while (s.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            seen.add(s.getCurrentIndex());
        }
        assertEquals(20, seen.size());
    }
}
