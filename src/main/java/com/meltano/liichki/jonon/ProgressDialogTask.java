package com.meltano.liichki.jonon;

import android.os.AsyncTask;

/**
 * A track info lookup run while the progress dialog shows. The listener gets the result unless
 * the task was cancelled.
 */
public abstract class ProgressDialogTask<P> extends AsyncTask<P, Void, TrackInfoResult>
{
	protected final TrackInfoListener listener;

	protected ProgressDialogTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfoResult result)
	{
		if (!isCancelled() && listener != null)
		{
			listener.onTrackInfo(result != null ? result : TrackInfoResult.empty());
		}
	}
}
