package com.meltano.liichki.jonon;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltano.liichki.jonon.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri key to entry. Parcelable, so it travels to the saver and back
 * from the loader with all its entries; the listener is not parcelled.
 *
 * Methods are synchronized because the screen reads and sets entries from a background task while
 * the service changes them on the main thread.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/** Shared placeholder; AudioCacheService replaces it with a new map in onCreate. */
	static final AudioCacheMap emptyCache = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private transient volatile OnStatusChangeListener listener;

	// The entry for key, created when missing. Callers hold the lock.
	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public final synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.meltano.liichki.jonon/cache/audio").getPath();
	}

	@Override
	public final void setListener(OnStatusChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	@Override
	public final void setItemState(String key, int progress, CacheStatus status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public final void setStatus(String key, CacheStatus status)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = obtain(key);
			changed = item.status != status;
			item.status = status;
		}
		// The listener is called outside the lock, and only when the status really changed.
		OnStatusChangeListener l = listener;
		if (changed && l != null)
			l.onStatusChange(key, status);
	}

	@Override
	public final synchronized void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	@Override
	public final synchronized void setCompleted(String key, boolean completed)
	{
		obtain(key).downloaded = completed;
	}

	@Override
	public final synchronized void setResumePosition(String key, int position)
	{
		obtain(key).resumePosition = position;
	}

	@Override
	public final synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public final synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	@Override
	public final synchronized CacheStatus getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheStatus.NONE;
	}

	@Override
	public final synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.path != null ? item.path : "";
	}

	/**
	 * The uri's last path segment with unsafe characters replaced by '_', after a hash of the
	 * whole key, so that same-named files from different uris do not share a file.
	 */
	@Override
	public final String getFileName(String key)
	{
		if (key == null)
			return "";
		String segment = Uri.parse(key).getLastPathSegment();
		if (segment == null)
			segment = "";
		// The end of a long name is kept, as it holds the extension.
		if (segment.length() > 100)
			segment = segment.substring(segment.length() - 100);
		return Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * The downloader writes straight to this path, so it is also the cached file's final path.
	 */
	@Override
	public final String getTempPath(String key)
	{
		return getCacheDirPath() + "/" + getFileName(key);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status != null ? item.status.name() : CacheStatus.NONE.name());
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.resumePosition);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			// dataAvail stops a bad count from reading past the end.
			for (int i = 0; i < count && in.dataAvail() > 0; i++)
			{
				String key = in.readString();
				CacheItem item = CacheItem.empty();
				item.downloaded = in.readInt() != 0;
				item.status = CacheStatus.valueOf(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.resumePosition = in.readInt();
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
