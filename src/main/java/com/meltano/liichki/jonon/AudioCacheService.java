/*
 * Runs a background service that keeps an audio cache index and drives three helper services: a
 * file downloader, a cache saver and a cache loader. It starts each helper with an explicit
 * intent, and an inner receiver per helper turns that helper's result broadcasts into cache status
 * updates and AudioCache broadcasts of its own. The cache reference, the in-flight save and load
 * file names and a pending load name are shared between the service methods and the receivers.
 * onCreate must run first to attach the status listener and register the receivers. onDestroy
 * unregisters them, saves to the last loaded file and drops the cache.
 */
package com.meltano.liichki.jonon;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.meltano.liichki.jonon.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore 
{	
	/**
	 * External listener; the status listener installed on the cache calls it after sending the
	 * STATUS_CHANGE broadcast, so it is only reached while that wrapper is installed.
	 */
	private OnStatusChangeListener 	listener;

	/**
	 * Name of the last file whose load completed; onDestroy saves back to it, and while it is
	 * still empty that save is skipped by startSave's guard.
	 */
	String loadedFile = "";
	/**
	 * Load request held back because the same file was being saved; the saver receiver starts it
	 * once that save ends.
	 */
	String pendingLoadFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
	 * delegating method below checks it for null and returns a neutral value instead.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(final String key)
	{
		// Falls back to an empty item so callers never get null after the service is destroyed.
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath()
	{
		if (cache != null)
			return cache.getCacheDirPath();
		else
			return "";
	}

	@Override
	public final void setListener(OnStatusChangeListener listener) 
	{
		this.listener = listener;
	}

	@Override
	public final void setProgress(String key, int progress) 
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void setItemState(String key, int progress, CacheStatus status) 
	{
		if (cache != null)
			cache.setItemState(key, progress, status);
	}

	@Override
	public final void setStatus(String key, CacheStatus status) 
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setPath(String key, String path) 
	{
		if (cache != null)
			cache.setPath(key, path);
	}

	@Override
	public final void setCompleted(String key, boolean completed) 
	{
		if (cache != null)
			cache.setCompleted(key, completed);
	}

	@Override
	public final void setResumePosition(String key, int position) 
	{
		if (cache != null)
			cache.setResumePosition(key, position);
	}
	
	/**
	 * Returns true when the entry is already present on disk or a download was handed to
	 * FileDownloader; returns false for a null or empty key, a missing cache or unavailable
	 * storage. For example, with overwrite false and a cached key whose file still exists, the
	 * status becomes READY, ALREADY_IN_CACHE is broadcast with the autoplay flag, and no download
	 * starts.
	 */
	public final boolean startDownload(
			final String key, 
			final boolean overwrite, 
			final boolean autoplay)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			if (!overwrite && cache.isCached(key))
			{
				String toPath = cache.getPath(key);
				// A cached entry whose file has vanished falls through and is downloaded again.
				if (new File(toPath).exists())
				{
					cache.setStatus(key, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", key);
					intent.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", toPath);
					intent.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", autoplay);
        			sendBroadcast(intent);
					return true;
				}
			}
			if (CacheSettings.isStorageAvailable())
			{
				// Marking QUEUED before the helper starts lets listeners see the request even
				// before FileDownloader reports progress.
				cache.setStatus(key, CacheStatus.QUEUED);
				// The cache directory is created here because the downloader writes straight to
				// the temp path inside it.
				new File(cache.getCacheDirPath()).mkdirs();
				String tempPath = cache.getTempPath(key);
				// The entry's path points at the temp file from now on; the TO_PATH extra is read
				// back from the cache so both agree.
				cache.setPath(key, tempPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", key);
				intent.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.meltano.liichki.jonon.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.meltano.liichki.jonon.extra.OVERWRITE", false);
				// Responses of type text/html are listed as unacceptable so the downloader can
				// reject them.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.meltano.liichki.jonon.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Carries an empty FILE extra, so receivers learn only that something failed.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltano.liichki.jonon.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as its enum name, so receivers must map it back with CacheStatus.valueOf.
	 */
	final void sendStatusChange(String key, CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltano.liichki.jonon.extra.STATUS", status.name());
		intent.putExtra("com.meltano.liichki.jonon.extra.FILE", key);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean contains(String key)
	{
		if (cache != null)
			return cache.contains(key);
		else
			return false;
	}

	@Override
	public final boolean isCached(String key) 
	{
		if (cache != null)
			return cache.isCached(key);
		else
			return false;
	}
	
	@Override
	public final CacheStatus getStatus(String key) 
	{
		if (cache != null)
			return cache.getStatus(key);
		else
			return CacheStatus.NONE;
	}

	@Override
	public final String getPath(String key) 
	{
		if (cache != null)
			return cache.getPath(key);
		else
			return "";
	}

	@Override
	public final String getFileName(String key) 
	{
		if (cache != null)
			return cache.getFileName(key);
		else
			return "";
	}

	@Override
	public final String getTempPath(String key) 
	{
		if (cache != null)
			return cache.getTempPath(key);
		else
			return "";
	}

	private boolean saving, loading;
	private String savingFile, loadingFile;
	
	/**
	 * Ignores a request for the file already being saved. The cast means the cache must be an
	 * AudioCacheMap, which it is after onCreate or a load; any other store would throw
	 * ClassCastException.
	 */
	final void startSave(String filename)
	{
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.meltano.liichki.jonon.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.meltano.liichki.jonon.extra.FILENAME", filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}

	final void startLoad(String filename)
	{
		// A second load of the file already loading is dropped rather than queued.
		if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
			return;
		// A load of the file being saved is deferred until that save ends.
		if (filename.equals(savingFile))
		{
			pendingLoadFile = filename;
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.meltano.liichki.jonon.extra.FILENAME", filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		// A load that was pending for this file is now under way, so it is no longer pending.
		if (filename.equals(pendingLoadFile))
			pendingLoadFile = "";
	}

	/**
	 * Returns true for any cached key while storage is available, even when nothing was deleted or
	 * the deletion is still running in the background; returns false for a null or empty key, a
	 * missing cache, unavailable storage or a key that is not cached.
	 */
	public final boolean deleteFile(final String key)
	{
		if (cache != null && key != null && key.length() > 0 && CacheSettings.isStorageAvailable() && cache.isCached(key))
		{
			final String toPath = cache.getPath(key);
			if (toPath != null && toPath.length() > 0)
			{
				// If the file is already gone, the entry is reset at once and no DELETED broadcast
				// is sent.
				if (!new File(toPath).exists())
				{
					cache.setCompleted(key, false);
					cache.setStatus(key, CacheStatus.READY);
					return true;
				}
				else
				{
					// The callback runs after the background delete, so it resets the entry only
					// on success; on failure it broadcasts ERROR with a localized message naming
					// the path.
					FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDelete(boolean success) {
							if (success)
							{
								cache.setCompleted(key, false);
								cache.setStatus(key, CacheStatus.READY);
								Intent intent = new Intent();
								intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", key);
								intent.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", toPath);
								sendBroadcast(intent);
							}
							else
							{
								String message = getString(R.string.unable_to_delete_file, toPath);
								Intent intent = new Intent();
								intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.meltano.liichki.jonon.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.meltano.liichki.jonon.extra.FILE", key);
								sendBroadcast(intent);
							}
						}});
					fileDeleter.execute(toPath);
					return true;
				}
			}
			// An entry with an empty path is left unchanged but still reported as handled.
			return true;
		}
		return false;
	}
	
	final void sendCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltano.liichki.jonon.extra.FILENAME", file);
		sendBroadcast(intent);
	}
	
    @Override
    public IBinder onBind(Intent intent) 
    {
    	// Binding clients get the service itself as an AudioCacheStore, so their calls go through
    	// the same null-guarded delegates.
    	return new ServiceBinder<AudioCacheStore>(this);
    }

    @Override
    public void onCreate() 
    {
    	// Keeps the map created at construction and replaces only a null or shared empty cache, so
    	// the listener below is never attached to the shared empty instance.
    	if (cache == null || cache == AudioCacheMap.emptyCache)
    		cache = new AudioCacheMap();
    	// Every status change turns into a STATUS_CHANGE broadcast first and then reaches the
    	// external listener, if one is set.
    	cache.setListener(new OnStatusChangeListener() {
			@Override
			public final void onStatusChange(String key, CacheStatus status) {
				sendStatusChange(key, status);
				if (listener != null)
					listener.onStatusChange(key, status);
			}});

    	// Each receiver is registered only while its field is null, so a second onCreate on the
    	// same object does not register it twice.
    	if (downloaderReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.meltano.liichki.jonon.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.meltano.liichki.jonon.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter);
		}
    	
    	if (saverReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.meltano.liichki.jonon.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.meltano.liichki.jonon.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.meltano.liichki.jonon.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				registerReceiver(saverReceiver, filter);
				// Registering the saver receiver starts with no save in flight.
				saving = false;
				savingFile = "";
			}
		}

       	if (loaderReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
    }

    @Override
    public void onDestroy() 
    {
    	if (downloaderReceiver != null)
    		unregisterReceiver(downloaderReceiver); downloaderReceiver = null;
    	if (saverReceiver != null)
    	{
    		unregisterReceiver(saverReceiver); saverReceiver = null;
    		saving = false;
    		savingFile = "";
    	}
    	if (loaderReceiver != null)
    	{
    		unregisterReceiver(loaderReceiver); loaderReceiver = null;
    		loading = false;
    		loadingFile = "";
    	}

    	// Runs after the saver receiver is unregistered, so nothing here will see this save's
    	// SAVED, CANCELLED or ERROR broadcast; it must run before the cache is set to null because
    	// startSave ignores a null cache.
    	startSave(loadedFile);

    	if (cache != null)
    		cache.setListener(null);
    	cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// The action is compared with equals on the string itself, so every start intent must
    	// carry an action.
    	String action = intent.getAction();
    	if (action.equals("com.meltano.liichki.jonon.AudioCache.action.START"))
    	{
    		// don't do anything
    	}
    	else if(action.equals("com.meltano.liichki.jonon.AudioCache.action.SAVE_CACHE"))
    	{
    		String filename = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
    		// A missing or empty FILENAME extra falls back to the default cache file name, and
    		// LOAD_CACHE below uses the same default, so both actions reach the same file.
    		if (filename == null || filename.length() == 0)
    			filename = "com.meltano.liichki.jonon_cache.dat";
    		startSave(filename);
    	}
    	else if(action.equals("com.meltano.liichki.jonon.AudioCache.action.LOAD_CACHE"))
    	{
    		String filename = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
    		if (filename == null || filename.length() == 0)
    			filename = "com.meltano.liichki.jonon_cache.dat";
    		startLoad(filename);
    	}
    	else if (action.equals("com.meltano.liichki.jonon.AudioCache.action.SET_ITEM"))
    	{
    		
    	}
    	else if (action.equals("com.meltano.liichki.jonon.AudioCache.action.DOWNLOAD"))
    	{
    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("com.meltano.liichki.jonon.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", false);
    		startDownload(key, overwrite, autoplay);
    	}
    	else if (action.equals("com.meltano.liichki.jonon.AudioCache.action.DELETE"))
    	{
    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
    		deleteFile(key);
    	}
    	// The service is not restarted after being killed; cache state survives only through the
    	// save done in onDestroy.
    	return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent){
    	// Returning true asks Android to call onRebind when clients bind again later.
    	return true;
    }

	/**
	 * Loader results are handled only when their file name matches the load in flight, so late
	 * broadcasts for an earlier load are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if ( "com.meltano.liichki.jonon.AudioCacheLoader.broadcast.LOADED".equals(action) ) 
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(loadingFile)){
	    		// Remembering the loaded name makes onDestroy save back to the same file.
	    		loadedFile = file;
	    		// The loaded map replaces the cache object outright, so the listener set in
	    		// onCreate is gone and must be attached again below.
	    		cache = (AudioCacheMap)intent.getParcelableExtra("com.meltano.liichki.jonon.extra.AUDIO_CACHE");
	    		if (file.equals(pendingLoadFile))
	    			pendingLoadFile = "";
	    		// rig the status listener
	    		cache.setListener(new OnStatusChangeListener() {
					@Override
					public final void onStatusChange(String key, CacheStatus status) {
						sendStatusChange(key, status);
						if (listener != null)
								listener.onStatusChange(key, status);
					}});
				Intent intnt = new Intent();
				intnt.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.LOADED");
				intnt.addCategory(Intent.CATEGORY_DEFAULT);
				intnt.putExtra("com.meltano.liichki.jonon.extra.FILENAME", file);
				sendBroadcast(intnt);
								
				loading = false;
				loadingFile = "";
	    		}
	    	}
	    	else if ("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(loadingFile))
	    		{
	    			sendCancelled(file);
					loading = false;
					loadingFile = "";
				}
	    	}
	    	else if ("com.meltano.liichki.jonon.AudioCacheLoader.broadcast.ERROR".equals(action))
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(loadingFile))
	    		{
	    			sendError();
					loading = false;
					loadingFile = "";
				}
	    	}
		}
	}

	/**
	 * Handles only keys the cache already contains, so a download started for a key that is not in
	 * the cache causes no status change or broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(final Context context, final Intent intent) {
	    	String action = intent.getAction();
	    	if ( "com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADING".equals(action) ) 
	    	{
	    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
	    		if (key != null && key.length() > 0 && cache.contains(key))
	    		{
					String path = intent.getStringExtra("com.meltano.liichki.jonon.extra.TO_PATH");
					cache.setStatus(key, CacheStatus.DOWNLOADING);
					
			    	Intent intnt = new Intent();
			    	intnt.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.DOWNLOADING");
			    	intnt.addCategory(Intent.CATEGORY_DEFAULT);
			    	intnt.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", key);
			    	intnt.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", path);
			    	sendBroadcast(intnt);
	    		}
			}
			if ( "com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADED".equals(action) ) 
	    	{
	    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
	    		if (key != null && key.length() > 0 && cache.contains(key))
	    		{	
	    			String path = intent.getStringExtra("com.meltano.liichki.jonon.extra.TO_PATH");
					// Marking the entry completed before DOWNLOADED is sent means listeners
					// reacting to that status see a finished entry.
					cache.setCompleted(key, true);
					cache.setStatus(key, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", false);
					Intent intnt = new Intent();
			    	intnt.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.DOWNLOADED");
			    	intnt.addCategory(Intent.CATEGORY_DEFAULT);
			    	intnt.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", key);
			    	intnt.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", path);
			    	intnt.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", autoplay);
			    	sendBroadcast(intnt);
	    		}
			}
			else if ("com.meltano.liichki.jonon.FileDownloader.broadcast.CANCELLED".equals(action))
    		{
	    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
	    		if (key != null && key.length() > 0 && cache.contains(key))
	    		{
					// A cancelled download changes only the status; the STATUS_CHANGE broadcast
					// comes from the cache listener.
					cache.setStatus(key, CacheStatus.CANCELLED);
				}
			}
    		else if ("com.meltano.liichki.jonon.FileDownloader.broadcast.ERROR".equals(action))
    		{
	    		String key = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
	    		if (key != null && key.length() > 0 && cache.contains(key))
	    		{
					cache.setStatus(key, CacheStatus.ERROR);
					String err = intent.getStringExtra("com.meltano.liichki.jonon.extra.ERROR_MESSAGE");
	    			// A non-empty error message is passed on in a new ERROR broadcast; otherwise
	    			// the generic sendError broadcast is used.
	    			if (err != null && err.length() > 0)
	    			{
	    				Intent intnt = new Intent();
	    		    	intnt.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.ERROR");
	    		    	intnt.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	intnt.putExtra("com.meltano.liichki.jonon.extra.FILE", err);
	    		    	sendBroadcast(intnt);
	    			}
	    			else
	    				sendError();
	    		}
	    	}
	    }
	};
	
	/**
	 * Every saver outcome that matches the save in flight (saved, cancelled or failed) clears the
	 * save state and then starts any load that was deferred behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if ( "com.meltano.liichki.jonon.AudioCacheSaver.broadcast.SAVED".equals(action) ) 
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(savingFile))
	        	{
	    			Intent intnt = new Intent();
	    			intnt.setAction("com.meltano.liichki.jonon.AudioCache.broadcast.SAVED");
	    			intnt.addCategory(Intent.CATEGORY_DEFAULT);
	    			intnt.putExtra("com.meltano.liichki.jonon.extra.FILENAME", file);
	    			sendBroadcast(intnt);

					saving = false;
					// savingFile must be cleared before startLoad runs, or startLoad would see the
					// same name still being saved and defer the load again.
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
	        	}
			}
			else if ("com.meltano.liichki.jonon.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(savingFile))
	    		{
	    			sendCancelled(file);
		    		saving = false;
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
	    		}
	    	}
	    	else if ("com.meltano.liichki.jonon.AudioCacheSaver.broadcast.ERROR".equals(action))
	    	{
	    		String file = intent.getStringExtra("com.meltano.liichki.jonon.extra.FILENAME");
	    		if (file != null && file.equals(savingFile))
	    		{
	    			sendError();
		    		saving = false;
					savingFile = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoad(pendingLoadFile);
						pendingLoadFile = "";
					}
	    		}
	    	}
		}
	}
}
