/*
 * Stand-in for the app's remote media server (JDK only, no outside code). It serves the files of
 * stubs/www (remote audio files and the M3U playlist), a Shoutcast-like live stream at /stream that
 * loops the www MP3 files, and that stream's status page /7.html, which counts the real listeners.
 *
 * Start: java stubs/server/StubServer.java [port] [www folder]   (port 8089 by default, on this machine)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Routes every request through one handler on a cached thread pool, so concurrent stream
 * connections update the listener counters under the instance lock while the status page reads
 * them.
 */
public class StubServer
{
	public static final int DEFAULT_PORT = 8089;
	/** A stream connection ends by itself after this long. */
	private static final long STREAM_MILLIS = 60000;
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;

	private final File root;
	private final HttpServer server;
	private final Set<String> listenerAddresses = new HashSet<String>();
	private int listeners;
	private int peakListeners;
	private volatile String songTitle = "";

	public StubServer(int port, File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					String path = exchange.getRequestURI().getPath();
					if (path.equals("/stream"))
					{
						stream(exchange);
					}
					else if (path.equals("/7.html"))
					{
						status(exchange);
					}
					else
					{
						file(exchange, path);
					}
				}
				finally
				{
					exchange.close();
				}
			}
		});
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void file(HttpExchange exchange, String path) throws IOException
	{
		File file = new File(root, path);
		if (path.contains("..") || !file.isFile())
		{
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private static String contentType(String name)
	{
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		if (name.endsWith(".m3u"))
			return "audio/x-mpegurl";
		if (name.endsWith(".html"))
			return "text/html";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Loops the MP3 files of the root until the listener leaves or the time is up. */
	private void stream(HttpExchange exchange) throws IOException
	{
		File[] files = root.listFiles();
		Arrays.sort(files);
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this)
		{
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(address);
		}
		try
		{
			// The Icy-MetaData request header is ignored here, so no icy-metaint header or
			// in-stream titles are sent, unlike Shoutcast; the title shows only on the status
			// page.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			long end = System.currentTimeMillis() + STREAM_MILLIS;
			while (System.currentTimeMillis() < end)
			{
				for (File file : files)
				{
					if (!file.getName().endsWith(".mp3"))
						continue;
					songTitle = file.getName().substring(0, file.getName().length() - 4);
					out.write(Files.readAllBytes(file.toPath()));
					out.flush();
					sleep(200);
				}
			}
			out.close();
		}
		catch (IOException e)
		{
			// the listener left
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
		}
	}

	/** Shoutcast status: current listeners, status, peak, max, unique listeners, bitrate, song title. */
	private void status(HttpExchange exchange) throws IOException
	{
		String line;
		synchronized (this)
		{
			// The status field is fixed at 1, whereas Shoutcast reports 0 when no source is
			// connected; MAX_LISTENERS is only reported, not enforced as Shoutcast does.
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size()
					+ "," + BITRATE + "," + songTitle;
		}
		send(exchange, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
				+ line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File root = new File(args.length > 1 ? args[1] : "stubs/www");
		new StubServer(port, root).start();
		System.out.println("Stub media server on http://localhost:" + port + "/ serving " + root);
	}
}
