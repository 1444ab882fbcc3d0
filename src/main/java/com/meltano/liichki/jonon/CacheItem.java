package com.meltano.liichki.jonon;

/**
 * One entry of the audio cache: the state of one uri's cached file.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** True once the file at path was completely downloaded. */
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;
	String path = "";
	int progress;
	int resumePosition;

	/**
	 * A new entry each time, so a caller changing it never changes another's.
	 */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
