package com.meltano.liichki.jonon;

import com.meltano.liichki.jonon.CacheItem.CacheStatus;

/**
 * The audio cache, by uri key. Setters create the entry when it is missing.
 */
public interface AudioCacheStore
{
	CacheItem getItem(String key);

	/**
	 * Not getCacheDir: a Service implements this, and Context.getCacheDir() returns a File.
	 */
	String getCacheDirPath();

	void setListener(OnStatusChangeListener listener);

	void setProgress(String key, int progress);

	void setItemState(String key, int progress, CacheStatus status);

	void setStatus(String key, CacheStatus status);

	void setPath(String key, String path);

	void setCompleted(String key, boolean completed);

	void setResumePosition(String key, int position);

	boolean contains(String key);

	/** True when the entry is marked downloaded. Whether its file still exists is not checked. */
	boolean isCached(String key);

	CacheStatus getStatus(String key);

	String getPath(String key);

	String getFileName(String key);

	String getTempPath(String key);
}
