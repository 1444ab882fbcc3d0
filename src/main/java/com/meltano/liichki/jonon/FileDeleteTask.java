package com.meltano.liichki.jonon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute, off the main thread, and reports whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDelete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return Boolean.valueOf(paths.length > 0 && paths[0] != null && new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
			callback.onDelete(deleted != null && deleted.booleanValue());
	}
}
