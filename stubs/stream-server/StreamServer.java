/*
 * Stand-in for a Shoutcast-style stream server, for trying the app's live-stream and network-file
 * tracks and the audio cache's downloads without a real server. Listens on 127.0.0.1 only.
 *
 *   java stubs/stream-server/StreamServer.java [port] [mediaDir]
 *
 * port defaults to -Dstream.port or 8765, mediaDir to stubs/stream-server/media.
 *   GET /stream       the first .wav in mediaDir as audio/wav, looped and paced to its byte rate
 *   GET /7.html       <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 *   GET /files/NAME   a plain file from mediaDir
 * Ctrl-C stops it.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer
{
	static final int MAX_LISTENERS = 32;
	static File mediaDir;
	static Wav wav;
	static int current;
	static int peak;
	static final Set<String> clients = ConcurrentHashMap.newKeySet();

	/**
	 * The streamed file: its WAV header for an endless stream, its data chunk, byte rate and title.
	 */
	static class Wav
	{
		byte[] header;
		byte[] data;
		int byteRate;
		int blockAlign;
		String title;
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stream.port", 8765);
		mediaDir = new File(args.length > 1 ? args[1] : "stubs/stream-server/media");
		File[] files = mediaDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
		if (files != null && files.length > 0)
		{
			Arrays.sort(files);
			wav = readWav(files[0]);
		}
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Stream server stopped")));
		System.out.println("Stream server on http://127.0.0.1:" + port + "/ serving " + mediaDir
				+ (wav != null ? ", streaming \"" + wav.title + "\" at " + bitrate() + " kbit/s" : ", no .wav to stream"));
		while (true)
		{
			Socket socket = server.accept();
			Thread thread = new Thread(() -> handle(socket));
			thread.setDaemon(true);
			thread.start();
		}
	}

	static int bitrate()
	{
		return wav != null ? wav.byteRate * 8 / 1000 : 0;
	}

	/**
	 * Walks the RIFF chunks for fmt, data and LIST/INFO INAM; the title falls back to the file name.
	 */
	static Wav readWav(File file) throws IOException
	{
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		byte[] fmt = null;
		Wav wav = new Wav();
		String name = file.getName();
		wav.title = name.substring(0, name.lastIndexOf('.'));
		int pos = 12;
		while (pos + 8 <= b.limit())
		{
			String id = new String(b.array(), pos, 4, StandardCharsets.US_ASCII);
			int start = pos + 8;
			int size = b.getInt(pos + 4);
			if (size < 0 || size > b.limit() - start)
			{
				size = b.limit() - start;
			}
			if (id.equals("fmt "))
			{
				fmt = Arrays.copyOfRange(b.array(), pos, start + size);
				wav.byteRate = b.getInt(start + 8);
				wav.blockAlign = b.getShort(start + 12);
			} else if (id.equals("data"))
			{
				wav.data = Arrays.copyOfRange(b.array(), start, start + size);
			} else if (id.equals("LIST") && size >= 4 && new String(b.array(), start, 4, StandardCharsets.US_ASCII).equals("INFO"))
			{
				int p = start + 4;
				while (p + 8 <= start + size)
				{
					int length = b.getInt(p + 4);
					if (length < 0 || length > start + size - p - 8)
					{
						break;
					}
					if (new String(b.array(), p, 4, StandardCharsets.US_ASCII).equals("INAM"))
					{
						wav.title = new String(b.array(), p + 8, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
					}
					p += 8 + ((length + 1) & ~1);
				}
			}
			pos = start + ((size + 1) & ~1);
		}
		if (fmt == null || wav.data == null || wav.byteRate <= 0)
		{
			throw new IOException("Not a PCM WAV file: " + file);
		}
		// RIFF and data sizes as large as they go: the stream never ends.
		ByteBuffer h = ByteBuffer.allocate(12 + fmt.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		h.put(fmt).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE - 12 - fmt.length - 8);
		wav.header = h.array();
		return wav;
	}

	static void handle(Socket socket)
	{
		try (Socket s = socket)
		{
			s.setSoTimeout(10000);
			String request = readHead(s.getInputStream());
			String[] parts = request.split(" ");
			OutputStream out = s.getOutputStream();
			if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD")))
			{
				respond(out, "405 Method Not Allowed", "text/plain", "Method not allowed\n".getBytes(), true);
				return;
			}
			boolean body = parts[0].equals("GET");
			String path = parts[1].replaceFirst("\\?.*", "");
			System.out.println(request + " from " + s.getInetAddress().getHostAddress());
			if (path.equals("/7.html"))
			{
				respond(out, "200 OK", "text/html", statusHtml().getBytes(StandardCharsets.UTF_8), body);
			} else if (path.equals("/stream"))
			{
				stream(s, out, body);
			} else if (path.startsWith("/files/"))
			{
				String name = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
				File file = new File(mediaDir, name);
				if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !file.isFile())
				{
					respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(), body);
				} else
				{
					String type = name.toLowerCase().endsWith(".wav") ? "audio/wav" : "application/octet-stream";
					respond(out, "200 OK", type, Files.readAllBytes(file.toPath()), body);
				}
			} else
			{
				respond(out, "404 Not Found", "text/plain", "Not found\n".getBytes(), body);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// One connection's error never stops the server.
		}
	}

	/**
	 * Reads the request line and headers up to the blank line; returns the request line.
	 */
	static String readHead(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		String first = null;
		int c;
		while ((c = in.read()) != -1)
		{
			if (c == '\n')
			{
				String text = line.toString().trim();
				if (text.isEmpty())
				{
					break;
				}
				if (first == null)
				{
					first = text;
				}
				line.setLength(0);
			} else if (line.length() < 8192)
			{
				line.append((char)c);
			}
		}
		return first != null ? first : "";
	}

	static void respond(OutputStream out, String status, String type, byte[] data, boolean body) throws IOException
	{
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		if (body)
		{
			out.write(data);
		}
		out.flush();
	}

	static synchronized String statusHtml()
	{
		String title = wav != null ? wav.title.replaceAll("[<>\r\n]", "") : "";
		return "<html><body>" + current + "," + (wav != null ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
				+ clients.size() + "," + bitrate() + "," + title + "</body></html>";
	}

	static synchronized boolean addListener(String address)
	{
		if (current >= MAX_LISTENERS)
		{
			return false;
		}
		current++;
		peak = Math.max(peak, current);
		clients.add(address);
		return true;
	}

	static synchronized void removeListener()
	{
		current--;
	}

	/**
	 * Sends the header once, then the data chunk in a loop, about a second ahead of real time.
	 */
	static void stream(Socket s, OutputStream out, boolean body) throws IOException
	{
		if (wav == null)
		{
			respond(out, "503 Service Unavailable", "text/plain", "Nothing to stream\n".getBytes(), body);
			return;
		}
		if (!body)
		{
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return;
		}
		if (!addListener(s.getInetAddress().getHostAddress()))
		{
			respond(out, "503 Service Unavailable", "text/plain", "Server full\n".getBytes(), true);
			return;
		}
		try
		{
			// Request headers are read and dropped, so a client's Icy-MetaData request is ignored:
			// no icy-metaint is sent and no title metadata is woven into the audio. A Shoutcast
			// server does insert that metadata when asked.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\nicy-br: " + bitrate()
					+ "\r\nicy-name: " + wav.title + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(wav.header);
			int step = Math.max(wav.blockAlign, wav.byteRate / 10 / Math.max(1, wav.blockAlign) * Math.max(1, wav.blockAlign));
			long started = System.currentTimeMillis();
			long sent = 0;
			int pos = 0;
			while (true)
			{
				int n = Math.min(step, wav.data.length - pos);
				out.write(wav.data, pos, n);
				out.flush();
				sent += n;
				pos = (pos + n) % wav.data.length;
				long ahead = sent * 1000 / wav.byteRate - (System.currentTimeMillis() - started) - 1000;
				if (ahead > 0)
				{
					Thread.sleep(ahead);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		finally
		{
			removeListener();
		}
	}
}
