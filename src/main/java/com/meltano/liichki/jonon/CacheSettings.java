package com.meltano.liichki.jonon;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public class CacheSettings
{
	/** Nothing turns this on yet, so queued entries are not restarted on their own. */
	static boolean autoDownloadEnabled = false;

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled()
	{
		return autoDownloadEnabled;
	}
}
