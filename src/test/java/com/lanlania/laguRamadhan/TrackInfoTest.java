/*
 * Checks the tag readers and the stream-status fetcher. Each task runs in the background, then
 * reports to a listener on the main thread, and finish waits for the result, drains the main
 * looper and hands back what the listeners recorded. Local and remote reads of the same file must
 * give the same artist, album, year and genre, and an ID3v2.4 tag built by hand covers syncsafe
 * sizes and all four text encodings. Stream checks read a status page from a stub server, and an
 * unexpected page, a server error or a refused connection each produce an error code, the page
 * body and then the shared empty metadata.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Every listener call, in order; finish empties the list so that each task sees only its own
	 * calls.
	 */
	private final List<Object> calls = new ArrayList<Object>();
	private final InfoListener infoListener = new InfoListener()
	{
		@Override
		public void onInfoLoaded(TrackDetails details)
		{
			calls.add(details);
		}
	};
	private final MetadataFetchTask.DownloadListener streamListener = new MetadataFetchTask.DownloadListener()
	{
		@Override
		public void onMetadataLoaded(StreamMetadata metadata)
		{
			calls.add(metadata);
		}

		@Override
		public void onError(String body, int code)
		{
			// An error is recorded as two entries, the code first and then the body.
			calls.add(code);
			calls.add(body);
		}
	};
	private StubServer server;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		server = startStubServer(new File("stubs/www"));
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private StubServer startStubServer(File root) throws Exception
	{
		// Each stub server gets a newly chosen port, and base is set to it.
		int port = freePort();
		StubServer stub = new StubServer(port, root);
		stub.start();
		base = "http://localhost:" + port + "/";
		return stub;
	}

	private static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Waits for the background work, then runs its UI-thread part; returns the listener calls. */
	private List<Object> finish(InfoTask<?, ?> task) throws Exception
	{
		// Waiting on get means the background part is done; the idle then runs the part that calls
		// the listener.
		task.get(10, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
		List<Object> result = new ArrayList<Object>(calls);
		calls.clear();
		return result;
	}

	private TrackDetails details(InfoTask<?, ?> task) throws Exception
	{
		List<Object> result = finish(task);
		// Each info task must call its listener exactly once, even when the details are null.
		assertEquals(1, result.size());
		return (TrackDetails) result.get(0);
	}

	private static AssetFileDescriptor descriptor(File file) throws Exception
	{
		// The descriptor spans the whole file, the same shape openFd gives for an asset.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				file.length());
	}

	private static void assertDetails(TrackDetails d, String artist, String album, String year, String genre)
	{
		assertEquals(Arrays.asList(artist, album, year, genre), Arrays.asList(d.artist, d.album, d.year, d.genre));
	}

	@Test
	public void assetTagGivesArtistAlbumYearGenre() throws Exception
	{
		AssetInfoTask task = new AssetInfoTask(infoListener);
		task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("sahur_tiba.mp3"));
		assertDetails(details(task), "Grup Rebana Sahur", "Sahur Bersama", "2018", "Religious");
	}

	@Test
	public void remoteFileGivesTheSameDetailsAsItsOwnBytes() throws Exception
	{
		RemoteInfoTask remote = new RemoteInfoTask(infoListener);
		remote.execute(base + "tombo_ati.mp3");
		assertDetails(details(remote), "Pesantren Al-Falah", "Obat Hati", "2014", "Religious");
		AssetInfoTask local = new AssetInfoTask(infoListener);
		local.execute(descriptor(new File("stubs/www/tombo_ati.mp3")));
		// The same bytes read from disk through a descriptor must give the same details as the
		// download.
		assertDetails(details(local), "Pesantren Al-Falah", "Obat Hati", "2014", "Religious");

		// only an ID3v1 tag in the last 128 bytes; genre by number
		RemoteInfoTask v1 = new RemoteInfoTask(infoListener);
		v1.execute(base + "ya_rabbana.mp3");
		assertDetails(details(v1), "Kelompok Doa", "Doa Harian", "2012", "Other");
	}

	@Test
	public void id3v24SyncsafeSizesAndEveryTextEncoding() throws Exception
	{
		char[] longAlbum = new char[200];
		Arrays.fill(longAlbum, 'a');
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// Encoding 1 is UTF-16 with a byte-order mark; writing U+FEFF little-endian puts FF FE
		// first, which the reader has to honour.
		frame(frames, "TPE1", 1, "\ufeffÄrtist".getBytes(StandardCharsets.UTF_16LE));
		// Encoding 3 is UTF-8. The 201-byte frame needs a second size byte: syncsafe gives {0, 0,
		// 1, 73}, and a plain big-endian reading would give a different size.
		frame(frames, "TALB", 3, new String(longAlbum).getBytes(StandardCharsets.UTF_8));
		// Encoding 0 is ISO-8859-1; only the first four characters of the full date are expected
		// back as the year.
		frame(frames, "TDRC", 0, "2020-03-01".getBytes(StandardCharsets.ISO_8859_1));
		// Encoding 2 is UTF-16 big-endian with no mark; the numeric genre 13 has to be mapped to
		// its ID3 name, Pop.
		frame(frames, "TCON", 2, "13".getBytes(StandardCharsets.UTF_16BE));
		File file = File.createTempFile("v24", ".mp3");
		OutputStream out = new FileOutputStream(file);
		// Tag header: "ID3", major version 4, revision 0, no flags.
		out.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
		out.write(syncsafe(frames.size()));
		frames.writeTo(out);
		// Bytes after the tag stand in for audio, so the reader has to stop at the declared tag
		// size.
		out.write(new byte[300]);
		out.close();

		AssetInfoTask task = new AssetInfoTask(infoListener);
		task.execute(descriptor(file));
		assertDetails(details(task), "Ärtist", new String(longAlbum), "2020", "Pop");
		file.delete();
	}

	private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws Exception
	{
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		// The size counts the encoding byte along with the text, and in version 2.4 it is
		// syncsafe.
		out.write(syncsafe(text.length + 1));
		// Two zero flag bytes, then the encoding byte that opens the frame body.
		out.write(new byte[] { 0, 0, (byte) encoding });
		out.write(text);
	}

	private static byte[] syncsafe(int n)
	{
		// Seven bits per byte with the top bit clear, most significant first; for example 201
		// gives 0, 0, 201>>7 = 1, 201&0x7f = 73.
		return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f) };
	}

	@Test
	public void noTagGivesNullAndACancelledTaskCallsNothing() throws Exception
	{
		RemoteInfoTask untagged = new RemoteInfoTask(infoListener);
		untagged.execute(base + "ramadhan.m3u");
		// A file with no tag and a missing file both give a single null report instead of an
		// error.
		assertNull(details(untagged));
		RemoteInfoTask missing = new RemoteInfoTask(infoListener);
		missing.execute(base + "missing.mp3");
		assertNull(details(missing));

		RemoteInfoTask cancelled = new RemoteInfoTask(infoListener);
		cancelled.execute(base + "tombo_ati.mp3");
		cancelled.cancel(true);
		// The pause gives the background part time to end; after the cancel, nothing may reach the
		// listener.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertTrue(calls.isEmpty());
	}

	@Test
	public void statusPageOfTheStreamServerGivesEveryField() throws Exception
	{
		// a song title with a comma, as the stream plays it
		File root = Files.createTempDirectory("www").toFile();
		File song = new File(root, "Tombo Ati, Live.mp3");
		Files.copy(new File("stubs/www/tombo_ati.mp3").toPath(), song.toPath());
		StubServer streamServer = startStubServer(root);
		// Opening and reading the stream makes one listener connected, which the status page is
		// expected to count.
		HttpURLConnection listener = (HttpURLConnection) new URL(base + "stream").openConnection();
		try
		{
			InputStream in = listener.getInputStream();
			in.read(new byte[1024]);

			MetadataFetchTask task = new MetadataFetchTask(streamListener);
			task.execute(base + "stream");
			List<Object> result = finish(task);
			assertEquals(1, result.size());
			StreamMetadata m = (StreamMetadata) result.get(0);
			// In order: current listeners, status, peak, maximum, unique listeners and bitrate.
			assertEquals(Arrays.asList(1, 1, 1, 32, 1, 128), Arrays.asList(m.currentListeners, m.status,
					m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
			// The comma must stay inside the title rather than split it into fields.
			assertEquals("Tombo Ati, Live", m.getSongTitle());
		}
		finally
		{
			listener.disconnect();
			streamServer.stop();
			song.delete();
			root.delete();
		}
	}

	@Test
	public void otherPageOrFailureGivesItsCodeThenEmpty() throws Exception
	{
		// The response code and body the handler serves; the test changes them between requests.
		final String[] page = new String[2];
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/7.html", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		other.start();
		String stream = "http://localhost:" + other.getAddress().getPort() + "/live";
		try
		{
			page[0] = "200";
			page[1] = "<html><body><h1>Stream status</h1> listeners: 3</body></html>";
			// A page that loads but is not a status page gives -1 along with its body.
			assertFailure(stream, -1, page[1]);
			page[0] = "500";
			page[1] = "<html><body>Server error</body></html>";
			// An error status gives -3, still with the body.
			assertFailure(stream, -3, page[1]);
		}
		finally
		{
			other.stop(0);
		}
		// A freed port with no server behind it gives -3 and no body.
		assertFailure("http://localhost:" + freePort() + "/stream", -3, null);
	}

	private void assertFailure(String stream, int code, String body) throws Exception
	{
		MetadataFetchTask task = new MetadataFetchTask(streamListener);
		task.execute(stream);
		List<Object> result = finish(task);
		// A failure is the error call, code then body, followed by exactly one metadata call
		// carrying the shared empty instance.
		assertEquals(Arrays.<Object>asList(code, body), result.subList(0, 2));
		assertEquals(3, result.size());
		assertSame(StreamMetadata.empty(), result.get(2));
	}
}
