package com.meltano.liichki.jonon;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AudioCacheMap given in the intent to an app-private file, then broadcasts SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.meltano.liichki.jonon.extra.AUDIO_CACHE");
		String action = "com.meltano.liichki.jonon.AudioCacheSaver.broadcast.ERROR";
		if (filename != null && filename.length() > 0 && cache != null)
		{
			// The file holds the map as written by writeToParcel.
			Parcel parcel = Parcel.obtain();
			try
			{
				cache.writeToParcel(parcel, 0);
				byte[] data = parcel.marshall();
				FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
				action = "com.meltano.liichki.jonon.AudioCacheSaver.broadcast.SAVED";
			}
			catch (Exception e)
			{
				// Any failure is answered with ERROR, so the service never waits on this save.
			}
			finally
			{
				parcel.recycle();
			}
		}

		Intent result = new Intent();
		result.setAction(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.meltano.liichki.jonon.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
