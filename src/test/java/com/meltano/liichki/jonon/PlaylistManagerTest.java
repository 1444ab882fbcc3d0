/*
 * Tests the playlist manager service used by the Audio279198 screen: loading, expanding and saving
 * its JSON playlist file and the broadcasts and stored status that result. Some tests start the
 * screen, which loads or expands and then saves by itself; others send LOAD, EXPAND, SAVE and
 * CANCEL intents straight to the manager with a file name. broadcasts reduces each recorded
 * broadcast to a short name, and status reads back the status the manager stores. Clearing the
 * static current playlist before each test keeps tests from seeing one another's playlist.
 */
package com.meltano.liichki.jonon;

import static com.meltano.liichki.jonon.host.AppHost.app;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class PlaylistManagerTest
{
    // Prefix of both the manager's actions and its broadcasts; the broadcast name follows P +
    // "broadcast.".
    private static final String P = "com.meltano.liichki.jonon.Audio279198.PlaylistManager.";
    private static final String X = "com.meltano.liichki.jonon.PlaylistManager.extra.";
    private static final String NAME = "Audio279198_playlist.json";
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
    private static final long DAY = 86400000L;

    @Before
    public void reset()
    {
        Audio279198_PlaylistManager.setCurrentPlaylist(null);
    }

    private static SharedPreferences settings()
    {
        // The preferences file whose PLAYLIST_MODE, REPEAT_MODE and PLAYLIST_EXPANDABLE keys the
        // screen reads.
        return app().getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The manager's broadcasts since the last call, as ACTION or ACTION:STATUS. */
    private static List<String> broadcasts()
    {
        List<String> list = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents())
        {
            String status = intent.getStringExtra(X + "STATUS");
            if (intent.getAction().startsWith(P))
                list.add(intent.getAction().substring(P.length() + 10) + (status != null ? ":" + status : ""));
        }
        shadowOf(app()).clearBroadcastIntents();
        return list;
    }

    private static Playlist shown(ActivityController<Audio279198> screen)
    {
        // Reads the playlist through the recycler's adapter, so it is the one the screen actually
        // shows.
        return ((PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static void assertArrayTracks(Playlist playlist)
    {
        List<String> titles = new ArrayList<>(), files = new ArrayList<>();
        for (AudioItem item : playlist.items)
        {
            titles.add(item.title);
            files.add(item.uri);
        }
        assertEquals(asList(app().getResources().getStringArray(R.array.Audio279198_track_titles)), titles);
        assertEquals(asList(app().getResources().getStringArray(R.array.Audio279198_track_files)), files);
    }

    private static PlaylistManagerStatus status()
    {
        return Audio279198_PlaylistManager.readStatus(app());
    }

    private static Intent intent(String action, String filename)
    {
        return new Intent(P + "action." + action, null, app(), Audio279198_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    @Test
    public void screenExpandsAndSavesOnFirstRunSavesOnStopAndLoadsOnRestart() throws Exception
    {
        // The preferences are written before the screen starts, so they decide the modes of the
        // freshly expanded playlist.
        settings().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        ActivityController<Audio279198> screen = AppHost.start();
        // On a first run there is no file: loading reports NOT_FOUND, then the tracks are expanded
        // and saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist expanded = shown(screen);
        assertArrayTracks(expanded);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, expanded.playlistMode);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertNotNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));

        File file = app().getFileStreamPath(NAME);
        // The file is deleted before stop, so the later load can only succeed if stop writes it
        // again.
        assertTrue(file.delete());
        screen.pause().stop();
        AppHost.idle();
        assertEquals(asList("PLAYLIST_SAVED"), broadcasts());
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(app(), NAME);
        assertEquals(expanded.items, new Playlist(saved, app(), (byte) 0).items);
        // The mode is stored in the file as the enum's name.
        assertEquals("SHUFFLE", saved.data.getString("playlistMode"));

        // The repeat setting changes after the save, and the reloaded playlist shows ONE_TRACK, so
        // the setting applies on load.
        settings().edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        screen.restart();
        AppHost.idle();
        // A restart loads the existing file and saves again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        Playlist loaded = shown(screen);
        assertNotSame(expanded, loaded);
        assertArrayTracks(loaded);
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void staleOrDamagedFileIsExpandedAgain() throws Exception
    {
        // A full start-to-destroy run writes the file; backdating it by two days makes the next
        // start see it as stale.
        AppHost.start().pause().stop().destroy();
        AppHost.idle();
        File file = app().getFileStreamPath(NAME);
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        broadcasts();
        ActivityController<Audio279198> screen = AppHost.start();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        screen.pause().stop().destroy();
        AppHost.idle();

        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Truncated JSON makes loading fail with ERROR_LOADING, after which the tracks are
            // expanded again from the arrays.
            out.write("{\"items\": [".getBytes());
        }
        broadcasts();
        screen = AppHost.start();
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertArrayTracks(shown(screen));
    }

    @Test
    public void loadChecksTheFileAgeUnlessMaxAgeIsZero() throws Exception
    {
        // A one-track playlist with null titles, descriptions and types, saved directly through a
        // SAVE intent.
        Playlist playlist = new Playlist.Expander("p", "Tracks").addEntries(new String[] {"a.wav"}, null, null, null).build();
        Audio279198_PlaylistManager.setCurrentPlaylist(playlist);
        app().startService(intent("SAVE", NAME));
        AppHost.idle();
        File file = app().getFileStreamPath(NAME);
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        // A maximum age of 0 turns off the age check, so the two-day-old file loads and the status
        // becomes FRESH.
        app().startService(intent("LOAD", NAME).putExtra(X + "MAX_AGE_MILLISECS", 0L));
        AppHost.idle();
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistManagerStatus.FRESH, status());
        assertNotSame(playlist, Audio279198_PlaylistManager.getCurrentPlaylist());
        assertEquals(playlist.items, Audio279198_PlaylistManager.getCurrentPlaylist().items);

        // A file dated a day in the future is still reported as STALE when the maximum age is one
        // day.
        file.setLastModified(System.currentTimeMillis() + DAY);
        app().startService(intent("LOAD", NAME).putExtra(X + "MAX_AGE_MILLISECS", DAY));
        AppHost.idle();
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
    }

    @Test
    public void managerReportsMissingInputsAndCancelledJobsAsErrors() throws Exception
    {
        // LOAD without a file name, and EXPAND and SAVE while no current playlist is set, each
        // fail with an error named after their job.
        app().startService(intent("LOAD", null));
        app().startService(intent("EXPAND", NAME));
        app().startService(intent("SAVE", NAME));
        AppHost.idle();
        assertEquals(asList("ERROR:ERROR_LOADING", "ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts());

        Playlist base = new Playlist.Expander("p", "Tracks").build();
        Audio279198_PlaylistManager.setCurrentPlaylist(base);
        // A CANCEL sent first makes the LOAD and EXPAND after it both report cancelled. The stored
        // status is that of the last job, and the current playlist stays the same object.
        app().startService(intent("CANCEL", null));
        app().startService(intent("LOAD", NAME));
        app().startService(intent("EXPAND", NAME));
        AppHost.idle();
        assertEquals(asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
        assertSame(base, Audio279198_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void fixedPlaylistIsBuiltFromTheArraysWithoutTheManager() throws Exception
    {
        // With expansion turned off, the screen builds its playlist from the arrays without the
        // manager: there is no refresh item, no broadcast, no stored status and no file.
        settings().edit().putBoolean("PLAYLIST_EXPANDABLE", false).putString("REPEAT_MODE", "ONE_TRACK").commit();
        ActivityController<Audio279198> screen = AppHost.start();
        assertArrayTracks(shown(screen));
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, shown(screen).repeatMode);
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        screen.pause().stop();
        AppHost.idle();
        assertEquals(Collections.emptyList(), broadcasts());
        assertEquals(PlaylistManagerStatus.UNKNOWN, status());
        assertFalse(app().getFileStreamPath(NAME).exists());
    }
}
