/*
 * Reads a packed track's tags on the task's background thread, handing a TrackInfoResult to the
 * listener through ProgressDialogTask.
 */
package com.meltano.liichki.jonon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the embedded tags of a track packed in the APK's assets.
 */
public class AssetTrackInfoLoader extends ProgressDialogTask<AssetFileDescriptor>
{
	public AssetTrackInfoLoader(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfoResult doInBackground(AssetFileDescriptor... descriptors)
	{
		// A missing descriptor gives an empty result.
		if (descriptors == null || descriptors.length == 0 || descriptors[0] == null)
		{
			return TrackInfoResult.empty();
		}
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfoResult.fromMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			// MediaMetadataRetriever throws a RuntimeException for media it can't open.
			return TrackInfoResult.empty();
		}
		finally
		{
			// Runs on every path; this task owns the descriptor, and a failed close is ignored.
			TrackInfoResult.release(retriever);
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
