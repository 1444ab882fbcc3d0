/*
 * Robolectric tests of the Audio279198 screen as a user drives it. They cover its four-track list,
 * transport buttons, seek bar, shuffle and repeat controls, menus, share intents, playlist
 * refresh, recreation and banner. The screen and the AudioService it plays through are reached via
 * AppHost. Each click or menu helper ends with AppHost.idle() so posted work and service calls
 * finish before the assertions. Screen modes and flags live in the preferences file
 * com.meltano.liichki.jonon.AudioActivity. Tests write that file to set a mode up front, or read
 * it to check what the screen stored.
 */
package com.meltano.liichki.jonon;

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
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meltano.liichki.jonon.AudioService.PlaybackState;
import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import adnetwork.BannerView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class AudioScreenTest
{
    @Test
    public void opensWithTitleTracksControlsAndAdArea() throws Exception
    {
        ActivityController<Audio279198> controller = AppHost.start();
        Audio279198 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The sample playlist has four rows. Opening the screen also writes
        // Audio279198_playlist.json and leaves the manager's status at SAVED.
        assertEquals(4, list.getAdapter().getItemCount());
        assertNotNull(screen.findViewById(R.id.seekbar));
        // The ad layout already has a child as soon as the screen opens.
        assertTrue(((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
        assertTrue(screen.getFileStreamPath("Audio279198_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Audio279198_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception
    {
        Audio279198 screen = AppHost.<Audio279198>start().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row index 1 is Track Two. Clicking the row starts it, shows the pause button and sets
        // the total time.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        assertEquals("Track Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Whole seconds are truncated, so 0:02 means a length from 2000 to 2999 ms.
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void transportPausesBlinkingPlaysStepsAndStops() throws Exception
    {
        Audio279198 screen = start();
        View time = screen.findViewById(R.id.time_current);
        click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, player().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Half a second after pausing, the current time has blinked out. After play resumes it is
        // visible again.
        idleFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, player().getState());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(screen, R.id.next);
        assertEquals("Track Two", title(screen));
        click(screen, R.id.prev);
        assertEquals("Track One", title(screen));
        // Stop clears the title and resets the current time to 0:00.
        click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
        assertEquals("", title(screen));
        assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
        click(screen, R.id.play);
        // Stop is also reachable from the options menu.
        menu(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
    }

    @Test
    public void aFreshLaunchLeavesAPausedTrackOfItsPlaylistAlone() throws Exception
    {
        // commit() writes synchronously, so the flag is stored before the screen reads it and
        // builds a fixed playlist.
        prefs(AppHost.app()).edit().putBoolean("PLAYLIST_EXPANDABLE", false).commit();
        ActivityController<Audio279198> first = AppHost.start();
        click(first.get(), R.id.next);
        click(first.get(), R.id.pause);
        // The first screen is torn down fully while Track Two is paused; the player service
        // outlives it.
        first.pause().stop().destroy();
        AppHost.idle();
        // This is a fresh activity, not a recreation. It must neither restart nor replace the
        // paused track of its own playlist.
        Robolectric.buildActivity(Audio279198.class).setup();
        AppHost.idle();
        assertEquals(PlaybackState.Paused, player().getState());
        assertEquals("Track Two", player().getNowPlayingText());
    }

    @Test
    public void withThePlayerElsewherePrevAndNextOnlyMoveTheListUntilPlay() throws Exception
    {
        ActivityController<Audio279198> controller = AppHost.start();
        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(new AudioItem("track-two.wav", "Elsewhere", null, AudioItem.TrackType.FILE));
        // Another audio screen's playlist took the player.
        player().setPlaylist(other);
        // Recreated after the player switched playlists, the screen disables its seek bar because
        // it does not own playback.
        controller.recreate();
        AppHost.idle();
        Audio279198 screen = controller.get();
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // Two steps forward and one back leave the list at index 1. The player keeps the other
        // playlist and its track.
        click(screen, R.id.next);
        click(screen, R.id.next);
        click(screen, R.id.prev);
        assertEquals(1, list(screen).getCurrentIndex());
        assertSame(other, player().getPlaylist());
        assertEquals("Track One", player().getNowPlayingText());
        // Play hands the screen's playlist to the player and starts the list's current row, Track
        // Two.
        click(screen, R.id.play);
        assertSame(list(screen), player().getPlaylist());
        assertEquals("Track Two", title(screen));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception
    {
        Audio279198 screen = start();
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(2500, bar.getMax());
        // Passing true for fromUser is what makes the listener seek; 2000 ms is shown as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        AppHost.idle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(screen.findViewById(R.id.time_current)));
        // The polling's own setProgress calls don't seek.
        bar.setProgress(100);
        assertEquals(2000, player().getPosition());
        // From 2000 ms of a 2500 ms track, 500 ms more reaches the end, and playback moves on to
        // Track Two.
        idleFor(500);
        assertEquals("Track Two", title(screen));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusStoreTintAndCheck() throws Exception
    {
        Audio279198 screen = start();
        String[] toasts = {"Shuffle is on", "Shuffle is off", "Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"SHUFFLE", "SEQUENTIAL", "ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] items = {R.id.shuffle_mode_on, R.id.shuffle_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // The shuffle button is clicked twice (on, then off), then the repeat button three times
        // (single, all, off). Each click toasts, stores the mode and checks the matching menu
        // item. A button is tinted only while its mode is active, so not at i = 1 or i = 4.
        for (int i = 0; i < 5; i++)
        {
            int button = i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat;
            click(screen, button);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs(screen).getString(i < 2 ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
            assertEquals(i != 1 && i != 4, tinted(screen, button));
            assertTrue(checked(screen, items[i]));
        }
        // Choosing shuffle from the menu stores and shows the same state without a toast, so the
        // count stays at the 5 from the loop.
        menu(screen, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
        assertTrue(tinted(screen, R.id.indicator_shuffle) && checked(screen, R.id.shuffle_mode_on));
        assertEquals(5, ShadowToast.shownToastCount());
    }

    @Test
    public void aStoredRepeatModeReachesTheNextPlaylistAndDecidesWhatFollowsAnEnd() throws Exception
    {
        Audio279198 screen = start();
        // Set by another audio screen.
        prefs(screen).edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        // Refresh makes the screen pick up the stored mode, and the repeat icon switches to
        // repeat-one.
        menu(screen, R.id.refresh);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // With ONE_TRACK, the 2500 ms track ends and Track One plays again. After repeat is turned
        // off, the end leads to Track Two.
        idleFor(2500);
        assertEquals("Track One", title(screen));
        assertEquals(PlaybackState.Playing, player().getState());
        menu(screen, R.id.repeat_mode_off);
        idleFor(2500);
        assertEquals("Track Two", title(screen));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsTrack() throws Exception
    {
        Audio279198 screen = start();
        menu(screen, R.id.share);
        assertEquals("Listening to Track One", sharedText());
        // Group 4 on row 2 shares that row's title and URL rather than the playing track.
        screen.onContextItemSelected(row(4, 2));
        assertEquals("Listening to Network Track http://localhost:8765/files/network-track.wav", sharedText());
    }

    @Test
    public void shareFallsBackToTheCurrentItemThenTheScreenTitle() throws Exception
    {
        Audio279198 screen = start();
        click(screen, R.id.next);
        // Stopped on Track Two, share falls back to the list's current item.
        menu(screen, R.id.stop);
        menu(screen, R.id.share);
        assertEquals("Listening to Track Two", sharedText());
        // No current track.
        list(screen).setCurrentIndex(-1);
        // With no current item either, the screen title Audio is shared.
        menu(screen, R.id.share);
        assertEquals("Listening to Audio", sharedText());
        // Row 9 is past the four tracks, so no intent is started and a toast reports the failure.
        screen.onContextItemSelected(row(4, 9));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithASpinnerAndKeepsTheCurrentTrack() throws Exception
    {
        Audio279198 screen = start();
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.idle();
        Playlist before = list(screen);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the playlist is rebuilt, the refresh item shows its expanded action view; after
        // idle() it collapses.
        assertTrue(refresh.isActionViewExpanded());
        AppHost.idle();
        assertFalse(refresh.isActionViewExpanded());
        // The rebuilt playlist is a new object. The player is given it, and the current index and
        // track are kept.
        assertNotSame(before, list(screen));
        assertSame(list(screen), player().getPlaylist());
        assertEquals(1, list(screen).getCurrentIndex());
        assertEquals("Track Two", player().getNowPlayingText());
    }

    @Test
    public void aFixedPlaylistComesFromTheArraysWithoutARefreshItem() throws Exception
    {
        // With PLAYLIST_EXPANDABLE false, the four tracks come from the array resources and the
        // options menu has no refresh item.
        prefs(AppHost.app()).edit().putBoolean("PLAYLIST_EXPANDABLE", false).commit();
        Audio279198 screen = start();
        assertEquals(4, list(screen).size());
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void goToCurrentTrackToasts() throws Exception
    {
        menu(start(), R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationBringsBackTheInfoDialogStatusTextAndPlaylistFlags() throws Exception
    {
        ActivityController<Audio279198> controller = AppHost.start();
        // Group 6 on row 0 opens the track info dialog. Its title text is kept to compare after
        // recreation.
        controller.get().onContextItemSelected(row(6, 0));
        AppHost.idle();
        String info = text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // Recreated while the manager expands.
        AppHost.app().getSharedPreferences("com.meltano.liichki.jonon.Audio279198.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        controller.recreate();
        // Only the main looper runs here, not AppHost.idle(), so the expansion has not finished
        // when the spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Audio279198 screen = controller.get();
        assertEquals("Track One", title(screen));
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // As the framework restores a managed dialog.
        screen.showDialog(2);
        // The restored dialog shows the same info text as before recreation.
        assertEquals(info, text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
        // Once idle, the expansion finishes, the spinner collapses and the list has four rows
        // again.
        AppHost.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list(screen).size());
    }

    @Test
    public void theBannerShowsItsPlaceholderAndReloadsOnRestart() throws Exception
    {
        ActivityController<Audio279198> controller = AppHost.start();
        // The banner is the ad layout's first child. Its placeholder text is numbered per load, so
        // #2 shows that the restart reloaded it.
        View banner = ((LinearLayout) controller.get().findViewById(R.id.contentAdLayout)).getChildAt(0);
        assertTrue(banner instanceof BannerView);
        assertEquals("Ad placeholder #1", text(banner));
        controller.stop();
        AppHost.idle();
        controller.restart().resume();
        AppHost.idle();
        assertEquals("Ad placeholder #2", text(banner));
    }

    private static Audio279198 start() throws Exception
    {
        return AppHost.<Audio279198>start().get();
    }

    private static AudioService player()
    {
        return AppHost.service(AudioService.class);
    }

    private static Playlist list(Audio279198 screen)
    {
        // The adapter's playlist field is the screen's current list, which the tests compare by
        // identity with the player's.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static void click(Audio279198 screen, int id) throws Exception
    {
        screen.findViewById(id).performClick();
        AppHost.idle();
    }

    private static void menu(Audio279198 screen, int id) throws Exception
    {
        shadowOf(screen).clickMenuItem(id);
        AppHost.idle();
    }

    private static void idleFor(long millis) throws Exception
    {
        // Advancing the main looper's clock runs delayed tasks such as the blink and the position
        // polling; idle() then finishes what they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.idle();
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static String title(Audio279198 screen)
    {
        return text(screen.findViewById(R.id.track_title));
    }

    private static boolean checked(Audio279198 screen, int id)
    {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the current modes
        // before they are read.
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("com.meltano.liichki.jonon.AudioActivity", 0);
    }

    private static boolean tinted(Audio279198 screen, int id)
    {
        // A button counts as tinted when its colour filter equals the play button's.
        return ((ImageView) screen.findViewById(id)).getColorFilter().equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private static MenuItem row(int group, int track)
    {
        // As in the context menu, the item id is the row and the group id is the action.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return item;
    }

    private static String sharedText()
    {
        // getNextStartedActivity removes the intent it returns, so each call sees the share
        // started after the previous one.
        Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
