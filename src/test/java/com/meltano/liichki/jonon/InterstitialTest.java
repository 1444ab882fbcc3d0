/*
 * Checks how the interstitial ad helper from AdManager pauses and resumes AudioService playback,
 * and when it runs the action it is handed. Before each test the helper's static fields are
 * cleared, partly through reflection, and the screen is started, which leaves audio playing. show
 * sets the helper's state and calls its show; the action records its name, tagged "+ad" if a
 * dialog is visible when it runs. dismissAd closes the latest dialog and idles.
 */
package com.meltano.liichki.jonon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.meltano.liichki.jonon.host.AppHost;
import com.meltano.liichki.jonon.host.DeviceMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class, DeviceMedia.Player.class, DeviceMedia.Retriever.class})
public class InterstitialTest
{
    private Audio279198 screen;
    private InterstitialHelper ads;
    private AudioService audio;
    private final List<String> runs = new ArrayList<>();

    @Before
    public void startScreen() throws Exception
    {
        // Statics kept from an earlier test hold its app; the receiver and AdManager's helper are private.
        for (Field f : new Field[] {InterstitialHelperBase.class.getDeclaredField("stateReceiver"),
                AdManager.class.getDeclaredField("interstitialHelper")})
        {
            f.setAccessible(true);
            f.set(null, null);
        }
        // The chained assignment sets both flags to false.
        InterstitialHelperBase.active = InterstitialHelperBase.awaitingCurrentItem = false;
        InterstitialHelperBase.currentItem = null;
        screen = AppHost.<Audio279198>start().get();
        ads = AdManager.getInterstitialHelper();
        audio = AppHost.service(AudioService.class);
    }

    private boolean show(int state, String name) throws Exception
    {
        ads.state = state;
        // The "+ad" tag shows whether the dialog was already up when the action ran, which is what
        // tells RUN_BEFORE_SHOW apart from RUN_AFTER_SHOW.
        boolean shown = ads.show(screen, () -> runs.add(name + (adShowing() ? "+ad" : "")));
        AppHost.idle();
        return shown;
    }

    private static boolean adShowing()
    {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    private void dismissAd() throws Exception
    {
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.idle();
    }

    @Test
    public void adPausesPlaybackAndRunsActionOnDismissThenPlaysOn() throws Exception
    {
        assertTrue(audio.isPlaying());
        assertTrue(show(AdState.RUN_ON_DISMISS, "a"));
        assertTrue(runs.isEmpty());
        assertTrue(audio.isPaused());
        // While the ad is up, currentItem holds the item that was playing when it paused playback.
        assertEquals("track-one.wav", InterstitialHelperBase.currentItem.uri);
        dismissAd();
        assertEquals(List.of("a"), runs);
        assertTrue(audio.isPlaying());
        assertFalse(InterstitialHelperBase.active);
    }

    @Test
    public void actionRunsOnceAtTheMomentItsStateNames() throws Exception
    {
        assertTrue(show(AdState.RUN_BEFORE_SHOW, "before"));
        dismissAd();
        assertTrue(show(AdState.RUN_AFTER_SHOW, "after"));
        dismissAd();
        assertTrue(show(AdState.RUN_ON_DISMISS_OR_RESET, "dismiss"));
        dismissAd();
        // RUN_ON_DISMISS_OR_RESET also runs its action when the ad is reset instead of dismissed,
        // and playback resumes in that case too.
        assertTrue(show(AdState.RUN_ON_DISMISS_OR_RESET, "reset"));
        ads.ad.reset();
        AppHost.idle();
        assertTrue(audio.isPlaying());
        // A RUN_ON_DISMISS action is not run by a reset, so "kept" never appears in the list
        // below.
        assertTrue(show(AdState.RUN_ON_DISMISS, "kept"));
        ads.ad.reset();
        AppHost.idle();
        assertEquals(List.of("before", "after+ad", "dismiss", "reset"), runs);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void actionRunsAtOnceWhenNoAdCanShow() throws Exception
    {
        // With the helper disabled, or below with the screen finishing, show returns false and the
        // action runs at once; with RUN_BEFORE_SHOW it still runs only once.
        ads.enabled = false;
        assertFalse(show(AdState.RUN_ON_DISMISS, "disabled"));
        assertFalse(show(AdState.RUN_BEFORE_SHOW, "once"));
        ads.enabled = true;
        screen.finish();
        assertFalse(show(AdState.RUN_ON_DISMISS, "finishing"));
        assertEquals(List.of("disabled", "once", "finishing"), runs);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void adOverPausedPlaybackLeavesItPaused() throws Exception
    {
        screen.findViewById(R.id.pause).performClick();
        AppHost.idle();
        assertTrue(audio.isPaused());
        assertTrue(show(AdState.RUN_ON_DISMISS, "a"));
        // No item is stored when playback was already paused, so dismissing the ad does not start
        // playback again.
        assertNull(InterstitialHelperBase.currentItem);
        dismissAd();
        assertTrue(audio.isPaused());
    }
}
