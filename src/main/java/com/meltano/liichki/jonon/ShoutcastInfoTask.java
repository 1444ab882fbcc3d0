package com.meltano.liichki.jonon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, /7.html on the stream's host and port. Its body is
 * one line: current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
public class ShoutcastInfoTask extends ProgressDialogTask<String>
{
	private static final int TIMEOUT = 5000;
	private static final int MAX_LENGTH = 16384;
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public ShoutcastInfoTask(TrackInfoListener listener)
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
		HttpURLConnection connection = null;
		try
		{
			URL uri = new URL(uris[0]);
			URL url = new URL(uri.getProtocol(), uri.getHost(), uri.getPort(), "/7.html");
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Shoutcast servers send the stream itself to clients that don't look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return TrackInfoResult.empty();
			}
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while (out.size() < MAX_LENGTH && !isCancelled() && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
				return parse(out.toString("UTF-8"));
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | RuntimeException e)
		{
			return TrackInfoResult.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * The text between <body> and </body> when present, else the whole text; empty() when it
	 * doesn't parse. The title, which may hold commas, is the description.
	 */
	static TrackInfoResult parse(String text)
	{
		Matcher matcher = BODY.matcher(text);
		String body = matcher.find() ? matcher.group(1) : text;
		String[] parts = body.trim().split(",", 7);
		if (parts.length < 6)
		{
			return TrackInfoResult.empty();
		}
		try
		{
			int current = Integer.parseInt(parts[0].trim());
			int status = Integer.parseInt(parts[1].trim());
			int peak = Integer.parseInt(parts[2].trim());
			int max = Integer.parseInt(parts[3].trim());
			int unique = Integer.parseInt(parts[4].trim());
			int bitrate = Integer.parseInt(parts[5].trim());
			String title = parts.length > 6 ? parts[6].trim() : "";
			return new TrackInfoResult(title, status, current, unique, peak, max, bitrate);
		}
		catch (NumberFormatException e)
		{
			return TrackInfoResult.empty();
		}
	}
}
