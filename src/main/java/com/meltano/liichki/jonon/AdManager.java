package com.meltano.liichki.jonon;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import adnetwork.BannerView;

/**
 * The screen's banner and the app's interstitial, both over the ad network stand-in.
 */
public final class AdManager
{
    /** Weak, so that a finished screen's banner is not kept. */
    private static WeakReference<BannerView> banner;
    private static InterstitialHelper interstitialHelper;


    private AdManager()
    {
    }


    /**
     * Puts a loaded banner into layout (none when it is null) and creates and loads the
     * interstitial once.
     */
    static void setup(Activity activity, LinearLayout layout)
    {
        if (layout != null)
        {
            BannerView view = new BannerView(activity);
            layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            view.loadAd();
            banner = new WeakReference<>(view);
        }
        InterstitialHelperBase.appContext = activity.getApplicationContext();
        InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
        if (interstitialHelper == null)
        {
            interstitialHelper = new InterstitialHelper(InterstitialHelperBase.appContext);
            interstitialHelper.load();
        }
    }


    static void refresh()
    {
        BannerView view = banner != null ? banner.get() : null;
        if (view != null)
            view.loadAd();
    }


    /** An interstitial was dismissed, reset or skipped: the next one is loaded. */
    static void onInterstitialHandled()
    {
        if (interstitialHelper != null)
            interstitialHelper.load();
    }


    /** Null until setup has run. */
    static InterstitialHelper getInterstitialHelper()
    {
        return interstitialHelper;
    }
}
