package com.meltano.liichki.jonon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import adnetwork.InterstitialAd;

/**
 * The app's interstitial over the ad network stand-in. Audio that plays when the ad shows is
 * paused and plays on once the ad is dismissed or reset.
 */
class InterstitialHelper extends InterstitialHelperBase
{
    /** One of the AdState constants: when show runs its action. */
    int state = AdState.RUN_ON_DISMISS;

    final InterstitialAd ad;
    private final Context context;


    InterstitialHelper(Context context)
    {
        this.context = context.getApplicationContext();
        ad = new InterstitialAd(context);
        ad.setListener(new InterstitialAd.Listener()
        {
            @Override
            public void onDismissed()
            {
                onAdClosed();
                dismiss();
            }

            @Override
            public void onReset()
            {
                onAdClosed();
                dismissAndReset();
            }
        });
    }


    @Override
    protected boolean displayAd(Activity activity)
    {
        if (!isReady(activity) || !ad.show(activity))
            return false;
        active = true;
        // Paused only once the ad shows, so a failed show leaves playback alone. The service ignores
        // PAUSE when nothing plays; otherwise its Paused broadcast lets the state receiver record
        // the item in currentItem.
        currentItem = null;
        awaitingCurrentItem = true;
        activity.startService(new Intent("com.meltano.liichki.jonon.audio.action.PAUSE", null, activity,
                AudioService.class));
        return true;
    }


    @Override
    protected void load()
    {
        ad.load();
    }


    @Override
    protected int getState()
    {
        return state;
    }


    @Override
    protected boolean isReady(Activity activity)
    {
        return enabled && ad.isLoaded() && activity != null && !activity.isFinishing();
    }


    @Override
    protected boolean isLoaded()
    {
        return ad.isLoaded();
    }


    /** The ad is gone: the item it paused plays on. */
    private void onAdClosed()
    {
        active = false;
        if (currentItem != null)
        {
            // Without TRACK_INDEX the service resumes its paused current track.
            context.startService(new Intent("com.meltano.liichki.jonon.audio.action.PLAY", null, context,
                    AudioService.class));
        }
        currentItem = null;
        awaitingCurrentItem = false;
    }
}
