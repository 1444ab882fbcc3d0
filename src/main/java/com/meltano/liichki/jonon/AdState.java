package com.meltano.liichki.jonon;

/**
 * When InterstitialHelperBase.show runs its action: before the ad shows, right after it shows,
 * when it is dismissed, or when it is dismissed or reset.
 */
public final class AdState
{
    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_ON_DISMISS = 2;
    public static final int RUN_ON_DISMISS_OR_RESET = 3;
}
