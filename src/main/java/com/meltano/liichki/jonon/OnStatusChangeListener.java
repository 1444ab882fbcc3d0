package com.meltano.liichki.jonon;

import com.meltano.liichki.jonon.CacheItem.CacheStatus;

/**
 * Told when the status of a cache entry changes.
 */
public interface OnStatusChangeListener
{
	void onStatusChange(String key, CacheStatus status);
}
