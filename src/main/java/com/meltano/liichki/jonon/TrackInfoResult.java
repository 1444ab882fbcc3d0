package com.meltano.liichki.jonon;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What the track info dialog shows: a live stream server's figures and song title, or a file's
 * own tags as the description. empty() is one shared instance meaning "no info"; callers compare
 * with it by reference.
 */
public class TrackInfoResult
{
	private static final TrackInfoResult EMPTY = new TrackInfoResult("");
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String description;

	public TrackInfoResult(String description)
	{
		this(description, 0, 0, 0, 0, 0, 0);
	}

	public TrackInfoResult(String description, int status, int currentListeners, int uniqueListeners,
			int peakListeners, int maxListeners, int bitrate)
	{
		this.description = description != null ? description : "";
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	public static TrackInfoResult empty()
	{
		return EMPTY;
	}

	/**
	 * Never null; "" when there is none.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Reads the tags of a retriever whose data source is set; empty() when it has none. Shared by
	 * AssetTrackInfoLoader and NetworkTrackInfoLoader.
	 */
	static TrackInfoResult fromMetadata(MediaMetadataRetriever retriever)
	{
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null || year.trim().length() == 0)
		{
			// A date such as "20230101T000000.000Z" gives its year.
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			if (year != null && year.trim().matches("\\d{4}.*"))
			{
				year = year.trim().substring(0, 4);
			}
		}
		String text = describe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
		return text.length() > 0 ? new TrackInfoResult(text) : EMPTY;
	}

	/**
	 * Releases a retriever; from API 29 on, release() is declared to throw IOException.
	 */
	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException | RuntimeException e)
		{
		}
	}

	/**
	 * "Title - Artist, Album, Year" from the non-blank parts; "" when all are blank.
	 */
	static String describe(String title, String artist, String album, String year)
	{
		StringBuilder rest = new StringBuilder();
		for (String s : new String[] {artist, album, year})
		{
			if (s != null && s.trim().length() > 0)
			{
				if (rest.length() > 0)
				{
					rest.append(", ");
				}
				rest.append(s.trim());
			}
		}
		String head = title != null ? title.trim() : "";
		if (head.length() > 0 && rest.length() > 0)
		{
			return head + " - " + rest;
		}
		return head.length() > 0 ? head : rest.toString();
	}
}
