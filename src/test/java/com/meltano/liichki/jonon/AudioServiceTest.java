/*
 * Drives AudioService under Robolectric through start intents and checks the broadcasts it sends
 * and the position and duration it reports. Each test first calls bind, which captures the service
 * from its binder, installs a playlist cut from the resource arrays and discards the setup
 * broadcasts. play, send and advance each deliver an intent or move the main looper clock, then
 * call AppHost.idle so the service's queued work finishes before anything is asserted. events
 * drains the recorded broadcasts, so each assertion sees only what happened since the previous
 * call.
 */
package com.meltano.liichki.jonon;

import static com.meltano.liichki.jonon.Playlist.PlaylistRepeatMode.ALL_TRACKS;
import static com.meltano.liichki.jonon.Playlist.PlaylistRepeatMode.OFF;
import static com.meltano.liichki.jonon.Playlist.PlaylistRepeatMode.ONE_TRACK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class AudioServiceTest
{
    // Shared prefix of the service's action, broadcast and extra names; events strips P +
    // "broadcast." to leave the bare event word.
    private static final String P = "com.meltano.liichki.jonon.";
    private final Application app = AppHost.app();
    // Stays null until bind's idle lets onServiceConnected run, so every test must call bind
    // before touching it.
    private AudioService service;

    @Test
    public void bindPlayPauseSeekResumeAndStop() throws Exception
    {
        bind(4);
        assertSame(AppHost.service(AudioService.class), service);
        // A START intent on an already bound service broadcasts nothing, as the empty list below
        // checks.
        app.startService(new Intent(P + "audio.action.START", null, app, AudioService.class));
        AppHost.idle();
        assertEquals(asList(), events());

        play(0);
        // Starting from idle goes through Preparing, and the title is broadcast before
        // TRACK_CHANGED and the final Playing state.
        assertEquals(asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track One", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), events());
        // Position follows looper time one to one: 1000 ms of clock gives position 1000, against
        // the 2500 ms reported for this track.
        advance(1000);
        assertEquals(1000, service.getPosition());
        assertEquals(2500, service.getDuration());

        send(service.getPauseAction());
        assertEquals(asList("STATE_CHANGED Paused Track One"), events());
        // The clock runs on while paused, but the position stays at 1000.
        advance(700);
        assertEquals(1000, service.getPosition());
        // A seek while paused broadcasts only POSITION_CHANGED with the new value and no state
        // change.
        service.seekTo(300);
        AppHost.idle();
        assertEquals(asList("POSITION_CHANGED 300"), events());
        assertEquals(300, service.getPosition());

        // Playing the paused track resumes it rather than restarting it: only Playing is
        // broadcast, and 300 + 500 ms gives 800.
        play(0);
        assertEquals(asList("STATE_CHANGED Playing"), events());
        advance(500);
        assertEquals(800, service.getPosition());

        send(service.getStopAction());
        assertEquals(asList("STATE_CHANGED Stopped"), events());
        // After stop the position reads -1, not 0.
        assertEquals(-1, service.getPosition());
        // A seek while the track prepares sets where it starts.
        IntentFilter filter = new IntentFilter(P + "broadcast.TRACK_CHANGED");
        // The category is needed because every broadcast carries CATEGORY_DEFAULT, as events
        // asserts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // TRACK_CHANGED arrives between Preparing and Playing, so this seek lands while
                // the track is still preparing.
                service.seekTo(1200);
            }
        }, filter);
        play(-1);
        assertNowPlaying("Track One");
        // No clock was advanced, so 1200 can only come from the seek made during preparation,
        // which overrides the startPosition of 0 set by play.
        assertEquals(1200, service.getPosition());
    }

    @Test
    public void playAnotherTrackWhilePausedThenPreviousAndNextAtTheEnds() throws Exception
    {
        bind(2);
        play(0);
        advance(1000);
        send(service.getPauseAction());
        // Switching to another track while paused starts it at 0 and does not carry over the
        // paused 1000.
        play(1);
        assertNowPlaying("Track Two");
        assertEquals(0, service.getPosition());
        send(service.getPreviousAction());
        assertNowPlaying("Track One");
        // Drains the earlier broadcasts so the next assertion sees only what Previous does on the
        // first track.
        events();
        send(service.getPreviousAction());
        // Previous on the first track broadcasts nothing at all.
        assertEquals(asList(), events());

        // With ONE_TRACK, a manual Next still moves on, but Next on the last track does nothing.
        service.setRepeatMode(ONE_TRACK);
        send(service.getNextAction());
        assertNowPlaying("Track Two");
        events();
        send(service.getNextAction());
        assertEquals(asList(), events());

        // ALL_TRACKS wraps in both directions: Next on the last track goes to the first, and
        // Previous from there goes back to the last.
        service.setRepeatMode(ALL_TRACKS);
        send(service.getNextAction());
        assertNowPlaying("Track One");
        send(service.getPreviousAction());
        assertNowPlaying("Track Two");
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception
    {
        bind(2);
        play(0);
        // Track One is 2500 ms long, so advancing that far ends it and playback moves on to Track
        // Two by itself.
        advance(2500);
        assertNowPlaying("Track Two");
        events();
        // Before any repeat mode is set, the end of the last track (2000 ms) stops playback.
        advance(2000);
        assertEquals(asList("STATE_CHANGED Stopped"), events());

        // With ONE_TRACK, the end of Track Two restarts Track Two, which is why the position is
        // back at 0.
        service.setRepeatMode(ONE_TRACK);
        play(1);
        advance(2000);
        assertNowPlaying("Track Two");
        assertEquals(0, service.getPosition());

        service.setRepeatMode(ALL_TRACKS);
        advance(2000);
        assertNowPlaying("Track One");

        // The fields are changed on the object the service hands back. The shuffle order [1, 0]
        // makes Track One follow Track Two, and with repeat OFF the end of Track One (2500 ms)
        // stops playback.
        Playlist shuffled = service.getPlaylist();
        shuffled.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        shuffled.shuffleOrder = asList(1, 0);
        shuffled.repeatMode = OFF;
        play(1);
        advance(2000);
        assertNowPlaying("Track One");
        advance(2500);
        assertTrue(service.isStopped());
    }

    @Test
    public void unreachableNetworkTrackReportsErrorAndStops() throws Exception
    {
        // Four tracks are loaded so that index 2, the network track, is present.
        bind(4);
        // A file the stream server lacks too, so a server left on the port by another run changes nothing.
        service.getPlaylist().getItem(2).uri += ".missing";
        play(2);
        // A failed open still broadcasts Preparing, the title and TRACK_CHANGED, then Stopped, and
        // only after that the ERROR carrying the message.
        assertEquals(asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Network Track", "TRACK_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Cannot play Network Track (Can't open the media)"), events());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
    }

    private void bind(int tracks) throws Exception
    {
        // Device media is prepared before binding; BIND_AUTO_CREATE creates the service, and the
        // idle that follows lets the connection callback assign the field.
        AppHost.prepareDevice();
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The service instance is read from the reference held by the ServiceBinder, not
                // from a method on the service.
                service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idle();
        Resources r = app.getResources();
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.id = "Audio279198/test";
        // Each of the four arrays is cut to the first count entries, so titles, descriptions and
        // types stay aligned with the files.
        expander.addEntries(first(r, R.array.Audio279198_track_files, tracks), first(r, R.array.Audio279198_track_titles, tracks),
                first(r, R.array.Audio279198_track_descriptions, tracks), first(r, R.array.Audio279198_track_types, tracks));
        service.setPlaylist(expander.build());
        // Discards the broadcasts from binding and setPlaylist, so each test starts from an empty
        // list.
        events();
    }

    private void assertNowPlaying(String title)
    {
        assertEquals(title, service.getNowPlayingText());
        // Checks the title and the playing state together, so a matching title on a stopped or
        // paused service fails.
        assertTrue(service.isPlaying());
    }

    private static String[] first(Resources r, int id, int count)
    {
        // Arrays.copyOf truncates the array to count, or pads it with nulls if count is larger
        // than the array.
        return Arrays.copyOf(r.getStringArray(id), count);
    }

    private void play(int index) throws Exception
    {
        // Resetting startPosition and turning off auto resume before each play means a start point
        // comes only from what the test does.
        service.startPosition = 0;
        service.setAutoResume(false);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        app.startService(intent.putExtra(P + "extra.TRACK_INDEX", index));
        AppHost.idle();
    }

    private void send(String action) throws Exception
    {
        app.startService(new Intent(action, null, app, AudioService.class));
        AppHost.idle();
    }

    private static void advance(long millis) throws Exception
    {
        // idleFor moves the main looper clock and runs the tasks that fall due; AppHost.idle then
        // flushes the work they queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.idle();
    }

    // Each broadcast since the last call as its action's last word and its value, then forgets them.
    private List<String> events()
    {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
        {
            // Every broadcast must carry CATEGORY_DEFAULT, or the test fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            String event = intent.getAction().substring((P + "broadcast.").length());
            // Extras are appended in this fixed order, each after a space, and only when present.
            for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"})
            {
                if (intent.hasExtra(P + "extra." + extra))
                    event += " " + intent.getExtras().get(P + "extra." + extra);
            }
            AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
            // The current item's title comes last, giving strings such as "STATE_CHANGED Paused
            // Track One".
            events.add(item != null ? event + " " + item.title : event);
        }
        shadowOf(app).clearBroadcastIntents();
        return events;
    }
}
