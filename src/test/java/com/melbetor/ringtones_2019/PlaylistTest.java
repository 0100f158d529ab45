/*
 * Tests Playlist on its own. It covers expanding file lists, including an m3u entry, into items,
 * and saving and loading through PlaylistLoader. It also covers moving next and previous under
 * each repeat mode, shuffling, and three kinds of comparison. Playlists are built with
 * PlaylistExpander from parallel arrays of files, titles, descriptions and track types.
 */
package com.melbetor.ringtones_2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Four asset tracks, built on the manager side. */
    private static Playlist fourTracks(String id) {
        String[] files = {"a.wav", "b.wav", "c.wav", "d.wav"};
        // The file names also serve as titles and descriptions, so the four items differ only by
        // file.
        return new Playlist.PlaylistExpander(id, "n").expand(files, files, files,
                new String[] {"asset", "asset", "asset", "asset"}).build();
    }

    @Test
    public void managerExpandsAnM3uEntryIntoTracks() {
        // The activity's seed comes first, as in the program.
        Playlist seed = new Playlist.PlaylistExpander(context).build();
        assertEquals(0, seed.size());
        // Of the two screens' arrays, only Audio519828's reads as expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio519828_track_types, R.array.Audio519828_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio519827_track_types, R.array.Audio519827_track_files));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio519828/p", "n");
        expander.title = "t";
        expander.notes = "no";
        // The m3u entry in the middle is replaced by its tracks, so three entries become four
        // items: tone3.wav, the list's two tracks, then the stream.
        Playlist p = expander.expand(new String[] {"tone3.wav", "tones.m3u", "http://127.0.0.1/s"},
                new String[] {"Tone 3", "List", "Live"}, new String[] {"d3", "dl", "ds"},
                new String[] {"asset", "playlist", "stream"}).build();

        assertFalse(expander.isRunning() || expander.isPending());
        assertEquals(4, p.size());
        assertEquals("tone1.wav", p.getItem(1).url);
        assertEquals("Tone 2", p.getItem(2).title);
        // Tracks from the list take their titles from the list but keep the list entry's
        // description "dl".
        assertEquals("dl", p.getItem(2).description);
        assertTrue(p.getItem(2).isAsset());
        // The http entry, typed stream, becomes a live track.
        assertTrue(p.getItem(3).trackType.isLive());
        assertEquals("Audio519828/p", p.id);
        assertEquals("t", p.title);
        assertEquals("no", p.notes);
        // A newly built playlist has no current track, shown as index -1.
        assertEquals(-1, p.getCurrentIndex());

        // A list that cannot be read fails the expansion; a cancelled expander adds nothing.
        assertNull(new Playlist.PlaylistExpander("x", "n").expand(new String[] {"missing.m3u"},
                new String[] {"M"}, new String[] {""}, new String[] {"playlist"}).build());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "n");
        // Cancelled before expand, the expander adds no items, yet build still returns a playlist,
        // here an empty one.
        cancelled.cancel();
        assertEquals(0, cancelled.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""},
                new String[] {"asset"}).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savesAndLoadsEveryField() throws Exception {
        Playlist p = fourTracks("Audio519827/p");
        p.ownerClassName = "Owner";
        p.subtitle = "s";
        // Current index 2 must survive the save and load round trip.
        p.setCurrentIndex(2);
        // Bounds the saved timestamp: it must fall between this moment and the check made after
        // loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The loader holds the file's data, and createPlaylist turns that data into a Playlist.
        Playlist loaded = loader.createPlaylist(context);
        assertEquals(4, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.isSamePlaylist(p));
        assertEquals("Owner", loaded.ownerClassName);
        assertEquals("s", loaded.subtitle);
        // A field that was never set loads as null.
        assertNull(loaded.description);
        assertEquals(Playlist.RepeatMode.OFF, loaded.repeatMode);
        assertTrue(loaded.getItem(3).isSameAs(p.getItem(3)));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = fourTracks("p");
        // With repeat OFF and no current track, next goes to 0 and previous stays at 0; at the
        // last index 3, next stays at 3.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not hold manual moves in place: previous from 3 goes to 2, while next
        // from 3 still stays at 3.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 3 gives 0, and previous from 0 gives 3.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOnce() {
        Playlist p = fourTracks("p");
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        // Shuffling keeps the current item at its index, 2.
        p.shuffle();
        assertTrue(p.getCurrentItem().isSameAs(current));
        assertEquals(2, p.indexOf(current));

        Set<Integer> played = new HashSet<Integer>();
        // Four manual steps over four tracks visit four distinct indexes and end back at 2, so
        // each track plays once per round.
        for (int i = 0; i < 4; i++) {
            p.next(Playlist.AdvanceReason.MANUAL);
            played.add(p.getCurrentIndex());
        }
        assertEquals(4, played.size());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void comparesByInstanceByIdAndByPlayOrder() {
        Playlist p = fourTracks("p");
        Playlist copy = fourTracks("p");

        // matches compares instances and isSamePlaylist compares ids: copy is a different object
        // with the same id "p".
        assertTrue(p.matches((Object) p));
        assertFalse(p.matches((Object) copy));
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.isSamePlaylist(fourTracks("q")));
        assertFalse(p.isSamePlaylist(null));

        assertTrue(p.hasSameOrder(copy));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles until the order differs from a fresh sequential playlist, since a shuffle may
        // by chance keep the same order.
        do {
            p.shuffle();
        } while (p.hasSameOrder(fourTracks("p")));
        assertTrue(p.hasSameOrder(p));
        // hasSameOrder is also checked from copy's side, and it is false against null.
        assertFalse(copy.hasSameOrder(p));
        assertFalse(p.hasSameOrder(null));
    }
}
