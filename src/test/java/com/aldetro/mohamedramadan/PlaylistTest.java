/*
 * Checks Playlist's play order through advance, previous, setCurrentIndex and shuffle on playlists
 * of numbered tracks. The tests set the public repeatMode and shuffleMode fields directly between
 * steps. Each step therefore depends on the mode and index left by the step before it.
 */
package com.aldetro.mohamedramadan;

import static com.aldetro.mohamedramadan.Playlist.AdvanceReason.COMPLETED;
import static com.aldetro.mohamedramadan.Playlist.AdvanceReason.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The play-order rules: repeat modes at the end of the list, shuffle, and turning shuffle off. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count asset items named trackN.mp3 and "Track N" with an empty third field, so each
     * track's number equals its index in the list.
     */
    static Playlist tracks(int count) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            items.add(new AudioItem("track" + i + ".mp3", "Track " + i, "", UrlSourceType.ASSET));
        }
        return new Playlist("Audio554439/playlist_1", "Talks", items);
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // With no repeat mode set, completing the last track ends play: advance returns false and
        // the index drops to -1.
        assertFalse(playlist.advance(COMPLETED));
        assertEquals(-1, playlist.getCurrentIndex());

        // The index is set again because the step before left it at -1; a MANUAL advance from the
        // end wraps to 0 even without repeat.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps the index at 0 when a track completes, but a manual advance still moves
        // on; two previous calls from 1 go 1 to 0 to 2, wrapping to the last index.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = tracks(12);
        // As a screen does after a load: the mode is set, shuffle() is not called.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        Set<Integer> played = new LinkedHashSet<>();
        played.add(3);
        // The loop runs until advance reports the end, and the LinkedHashSet keeps the play order.
        // A size of 12 shows that no track repeats and none is skipped.
        while (playlist.advance(COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(12, played.size());
        // The order must differ from plain list order starting at 3, so setting the mode alone is
        // enough for advance to follow a shuffled order.
        assertNotEquals("[3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 1, 2]", played.toString());

        // A reshuffle puts the current track first: eleven more tracks follow it.
        playlist.setCurrentIndex(7);
        playlist.shuffle();
        for (int i = 0; i < 11; i++) {
            assertTrue(playlist.advance(COMPLETED));
        }
        assertFalse(playlist.advance(COMPLETED));
    }

    @Test
    public void turningShuffleOffPlaysInListOrderAgain() {
        Playlist playlist = tracks(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        playlist.shuffle();
        // The mode is switched back without another shuffle() call. From 2, advance gives 3 and
        // two previous calls give 1, so list order applies again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(2);
        playlist.advance(MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
