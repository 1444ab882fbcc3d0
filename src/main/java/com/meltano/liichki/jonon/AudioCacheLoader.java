package com.meltano.liichki.jonon;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app-private file saved by AudioCacheSaver, then broadcasts
 * LOADED with the map, or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String filename = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
		Intent result = new Intent();
		result.setAction("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.meltano.liichki.jonon.extra.FILENAME", filename);
		if (filename != null && filename.length() > 0)
		{
			try
			{
				result.putExtra("com.meltano.liichki.jonon.extra.AUDIO_CACHE", read(filename));
				result.setAction("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.LOADED");
			}
			catch (Exception e)
			{
				// Any failure, a damaged file included, is answered with ERROR.
			}
		}
		sendBroadcast(result);
	}

	private AudioCacheMap read(String filename) throws IOException
	{
		FileInputStream in;
		try
		{
			in = openFileInput(filename);
		}
		catch (FileNotFoundException e)
		{
			// Nothing saved yet: a first run starts with an empty cache.
			return new AudioCacheMap();
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				bytes.write(buffer, 0, n);
		}
		finally
		{
			in.close();
		}

		byte[] data = bytes.toByteArray();
		Parcel parcel = Parcel.obtain();
		try
		{
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		}
		finally
		{
			parcel.recycle();
		}
	}
}
