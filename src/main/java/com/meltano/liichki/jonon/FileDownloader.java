package com.meltano.liichki.jonon;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to the file TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Uri whose download must stop. Volatile because onStartCommand writes it on the main thread
	 * while the copy loop reads it on the worker thread.
	 */
	private volatile String cancelledUri;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Queued intents run one at a time in onHandleIntent, so a CANCEL must act here to reach the
	 * running download. It still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.meltano.liichki.jonon.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelledUri = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || "com.meltano.liichki.jonon.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		String fromUri = intent.getStringExtra("com.meltano.liichki.jonon.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.meltano.liichki.jonon.extra.TO_PATH");
		String accept = intent.getStringExtra("com.meltano.liichki.jonon.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.meltano.liichki.jonon.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.meltano.liichki.jonon.extra.OVERWRITE", false);
		boolean autoplay = intent.getBooleanExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", false);

		if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0)
		{
			sendError(fromUri, "Nothing to download");
			return;
		}

		File file = new File(toPath);
		// An existing file is kept and reported as downloaded.
		if (overwrite || !file.exists())
		{
			// A CANCEL left from an earlier download must not stop this one.
			cancelledUri = null;
			Intent downloading = newBroadcast("com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADING", fromUri);
			downloading.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", toPath);
			sendBroadcast(downloading);

			HttpURLConnection connection = null;
			InputStream in = null;
			FileOutputStream out = null;
			boolean cancelled = false;
			String error = null;
			try
			{
				URL url = new URL(fromUri);
				// HttpURLConnection does not follow a redirect between http and https by itself, so
				// redirects are followed here, at most five.
				for (int redirects = 0; ; redirects++)
				{
					connection = (HttpURLConnection)url.openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					if (accept != null && accept.length() > 0)
						connection.setRequestProperty("Accept", accept);
					int code = connection.getResponseCode();
					String location = connection.getHeaderField("Location");
					if (code / 100 != 3 || location == null || redirects >= 5)
						break;
					url = new URL(url, location);
					connection.disconnect();
				}

				int code = connection.getResponseCode();
				String type = connection.getContentType();
				String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				if (code / 100 != 2)
					error = "HTTP " + code + ": " + fromUri;
				else if (unacceptable != null && unacceptable.contains(mime))
					error = "Unacceptable type " + mime + ": " + fromUri;
				else
				{
					in = connection.getInputStream();
					out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
					{
						if (fromUri.equals(cancelledUri))
						{
							cancelled = true;
							break;
						}
						out.write(buffer, 0, n);
					}
					out.close();
				}
			}
			catch (Exception e)
			{
				error = e.toString();
			}
			finally
			{
				close(in);
				close(out);
				if (connection != null)
					connection.disconnect();
			}

			// A file this download started writing is removed unless it completed.
			if ((cancelled || error != null) && out != null)
				file.delete();

			if (cancelled)
			{
				sendBroadcast(newBroadcast("com.meltano.liichki.jonon.FileDownloader.broadcast.CANCELLED", fromUri));
				return;
			}
			if (error != null)
			{
				sendError(fromUri, error);
				return;
			}
		}

		Intent result = newBroadcast("com.meltano.liichki.jonon.FileDownloader.broadcast.DOWNLOADED", fromUri);
		result.putExtra("com.meltano.liichki.jonon.extra.TO_PATH", toPath);
		result.putExtra("com.meltano.liichki.jonon.extra.AUTOPLAY", autoplay);
		sendBroadcast(result);
	}

	private void sendError(String fromUri, String message)
	{
		Intent result = newBroadcast("com.meltano.liichki.jonon.FileDownloader.broadcast.ERROR", fromUri);
		result.putExtra("com.meltano.liichki.jonon.extra.ERROR_MESSAGE", message);
		sendBroadcast(result);
	}

	private static Intent newBroadcast(String action, String fromUri)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meltano.liichki.jonon.extra.FROM_URI", fromUri);
		return intent;
	}

	private static void close(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				// Already closed or failed; nothing left to do.
			}
		}
	}
}
