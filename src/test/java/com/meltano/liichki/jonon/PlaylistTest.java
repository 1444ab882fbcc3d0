/*
 * Unit checks on Playlist: how next and previous step through the items under each repeat and
 * playlist mode, how isSame compares playlists, and how a playlist survives a write and load
 * through PlaylistFile. The helper builds four items (two local files, a remote file and a live
 * stream) and sets currentIndex directly. next takes MANUAL or AUTOMATIC and, like previous,
 * returns -1 when there is nowhere to go.
 */
package com.meltano.liichki.jonon;

import static com.meltano.liichki.jonon.Playlist.AdvanceType.AUTOMATIC;
import static com.meltano.liichki.jonon.Playlist.AdvanceType.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class PlaylistTest
{
    private static Playlist playlist(String id, Playlist.PlaylistRepeatMode repeat, int current)
    {
        Playlist.Expander expander = new Playlist.Expander(id, "Tracks");
        expander.repeatMode = repeat;
        Playlist playlist = expander.addEntries(new String[] {"a.wav", "b.wav", "http://h/c.mp3", "http://h/live"},
                new String[] {"A", "B", "C", "Live"}, null, new String[] {"file", "FILE", "FILE", "stream"}).build();
        playlist.currentIndex = current;
        return playlist;
    }

    @Test
    public void repeatModeDecidesWhatHappensAtTheEnds()
    {
        Playlist off = playlist("p", Playlist.PlaylistRepeatMode.OFF, 3);
        // With OFF, Next on the last item returns -1 and leaves currentIndex at 3; Previous on the
        // first item does the same at 0.
        assertEquals(-1, off.next(MANUAL));
        assertEquals(3, off.currentIndex);
        off.currentIndex = 0;
        assertEquals(-1, off.previous());
        assertEquals(0, off.currentIndex);
        off.currentIndex = -1;
        // From index -1 there is no current item yet, and Next goes to 0.
        assertEquals(0, off.next(AUTOMATIC));

        Playlist all = playlist("p", Playlist.PlaylistRepeatMode.ALL_TRACKS, 3);
        // ALL_TRACKS wraps: from 3, next gives 0, and previous from 0 gives 3.
        assertEquals(0, all.next(AUTOMATIC));
        assertEquals(3, all.previous());

        Playlist one = playlist("p", Playlist.PlaylistRepeatMode.ONE_TRACK, 1);
        // ONE_TRACK repeats the item only on AUTOMATIC; MANUAL moves 1 to 2, and on the last item
        // MANUAL returns -1 without moving.
        assertEquals(1, one.next(AUTOMATIC));
        assertEquals(2, one.next(MANUAL));
        assertEquals(1, one.previous());
        one.currentIndex = 3;
        assertEquals(-1, one.next(MANUAL));
        assertEquals(3, one.currentIndex);
    }

    @Test
    public void shufflingStepsThroughTheShuffleOrder()
    {
        Playlist playlist = playlist("p", Playlist.PlaylistRepeatMode.OFF, -1);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        // The steps follow the shuffle order 2, 0, 3, 1 whatever the advance type; past its end
        // next returns -1, and previous walks back along the order from 1 to 3.
        assertEquals(2, playlist.next(MANUAL));
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(3, playlist.next(AUTOMATIC));
        assertEquals(1, playlist.next(MANUAL));
        assertEquals(-1, playlist.next(MANUAL));
        assertEquals(1, playlist.currentIndex);
        assertEquals(3, playlist.previous());

        // With ALL_TRACKS, next from 1 (the last in the order) wraps to 2 (the first), and
        // previous goes back to 1.
        playlist.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        playlist.currentIndex = 1;
        assertEquals(2, playlist.next(MANUAL));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void isSameComparesIdsOnly()
    {
        Playlist playlist = playlist("p", Playlist.PlaylistRepeatMode.OFF, 0);
        // Only the id counts: an empty playlist titled "Other" with id "p" matches, a playlist
        // with id "q" does not, and null gives false.
        assertTrue(playlist.isSame(new Playlist.Expander("p", "Other").build()));
        assertFalse(playlist.isSame(playlist("q", Playlist.PlaylistRepeatMode.OFF, 0)));
        assertFalse(playlist.isSame(null));
    }

    @Test
    public void playlistFileWritesAndLoadsThePlaylist() throws Exception
    {
        Context context = AppHost.app();
        Playlist saved = playlist("p", Playlist.PlaylistRepeatMode.ONE_TRACK, 2);
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.shuffleOrder = Arrays.asList(3, 1, 0, 2);
        saved.getItem(0).artist = "Artist";
        saved.getItem(0).album = "Album";
        saved.getItem(0).year = "1999";
        // Saved with flags 1 and loaded with the argument 2, the loaded flags are 3.
        saved.flags = 1;
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE)))
        {
            // PlaylistFile.write is handed a DataOutputStream on an app-private file, which
            // PlaylistFile.load then reads back by name.
            new Playlist.PlaylistFile(saved).write(out);
        }

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.LOADED, file.state);
        Playlist loaded = new Playlist(file, context, (byte) 2);
        assertEquals(saved.items, loaded.items);
        assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(3).trackType);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex);
        assertEquals(3, loaded.flags);
        assertTrue(loaded.isSame(saved));
    }
}
