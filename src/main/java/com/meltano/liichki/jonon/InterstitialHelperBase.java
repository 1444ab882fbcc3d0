/*
 * Base for interstitial ad helpers that runs a caller's action at a point picked by the subclass's
 * getState: before the ad shows, after it, or on dismiss or reset. show stores the action and asks
 * the subclass to display the ad, running the action at once if no ad appears. Each path reports
 * to AdManager. One static receiver, registered explicitly, copies the current audio item from a
 * paused broadcast into static fields shared by all helpers.
 */
package com.meltano.liichki.jonon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	/**
	 * Set by show and cleared once run, so each action runs at most once even when several paths
	 * reach runPendingAction.
	 */
	private Runnable pendingAction;
	boolean enabled = true;
	static boolean active;
	static AudioItem currentItem;
	private static AudioServiceReceiver stateReceiver;
	static boolean awaitingCurrentItem;
	static Context appContext;

	/**
	 * One receiver is shared by all helpers; repeat calls while it is registered do nothing. Only
	 * senders holding the app's own broadcast permission reach it.
	 */
	static void registerStateReceiver(final Context context)
	{
		if (stateReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.meltano.liichki.jonon.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter, "com.meltano.liichki.jonon.permission.BROADCAST", null);
		}
	}

	static void unregisterStateReceiver(final Context context)
	{
		if (stateReceiver != null)
		{
			try
			{
				context.unregisterReceiver(stateReceiver);
			}
			catch (final IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			// Cleared even when unregistering failed, so the next registerStateReceiver builds and
			// registers a fresh receiver.
			stateReceiver = null;
		}
	}

	/*
		Public methods
	 */

	public final boolean show(final Activity activity, final Runnable action)
	{
		this.pendingAction = action;
		if (this.getState() == AdState.RUN_BEFORE_SHOW)
		{
			runPendingAction();
			AdManager.onInterstitialHandled();
		}
		final boolean isShown = displayAd(activity);

		// A failed display runs the action now, since no dismiss callback will follow to run it.
		if (!isShown || this.getState() == AdState.RUN_AFTER_SHOW)
		{
			runPendingAction();
			AdManager.onInterstitialHandled();
		}
		return isShown;
	}

	/*
		Protected methods
	 */

	protected void onHidden() {}

	protected final void dismiss()
	{
		// A plain dismiss runs the action in both dismiss states, while dismissAndReset runs it
		// only for RUN_ON_DISMISS_OR_RESET.
		if ((this.getState() == AdState.RUN_ON_DISMISS) || (this.getState() == AdState.RUN_ON_DISMISS_OR_RESET))
		{
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}

	protected final void dismissAndReset()
	{
		if (this.getState() == AdState.RUN_ON_DISMISS_OR_RESET)
		{
			runPendingAction();
		}
		AdManager.onInterstitialHandled();
	}

	/*
		Private methods
	 */

	private void runPendingAction()
	{
		if (this.pendingAction != null)
		{
			this.pendingAction.run();
			this.pendingAction = null;
		}
	}

	/*
		Protected abstract methods
	 */

	protected abstract boolean displayAd(final Activity activity);
	protected abstract void load();
	protected abstract int getState();
	protected abstract boolean isReady(final Activity activity);
	protected abstract boolean isLoaded();

	//////////////////////////////////////////////////////////////////////////////////////////////
	// INTERNAL CLASSES //////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		/*
			Public methods
		 */

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (intent != null && "com.meltano.liichki.jonon.broadcast.STATE_CHANGED".equals(intent.getAction()))
			{
				final String playbackStateString = intent.getStringExtra("com.meltano.liichki.jonon.extra.STATE");
				// The STATE extra must name a PlaybackState constant exactly, since valueOf
				// rejects any other string.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState)
				{
					case Paused:
						// Only the first paused broadcast after awaitingCurrentItem is set stores
						// its item; clearing the flag stops later pauses from replacing it.
						if (awaitingCurrentItem)
						{
							final AudioItem item = intent.getParcelableExtra("com.meltano.liichki.jonon.extra.CURRENT_ITEM");
							currentItem = item;
							awaitingCurrentItem = false;
						}
				}
			}
		}
	}
}
