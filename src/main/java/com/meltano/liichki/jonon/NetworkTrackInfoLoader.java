package com.meltano.liichki.jonon;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the embedded tags of a track given by uri, such as a file on a web server.
 */
public class NetworkTrackInfoLoader extends ProgressDialogTask<String>
{
	public NetworkTrackInfoLoader(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	protected TrackInfoResult doInBackground(String... uris)
	{
		if (uris == null || uris.length == 0 || uris[0] == null)
		{
			return TrackInfoResult.empty();
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfoResult.fromMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfoResult.empty();
		}
		finally
		{
			TrackInfoResult.release(retriever);
		}
	}
}
