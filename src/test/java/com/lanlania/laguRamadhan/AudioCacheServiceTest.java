/*
 * Tests the audio cache: AudioCacheService is driven through onStartCommand intents, its
 * FileDownloader, AudioCacheSaver and AudioCacheLoader workers are run by hand, and AudioCacheMap
 * is also tested directly. Each test starts a StubServer serving stubs/www on a free port, records
 * the status extra of every STATUS_CHANGE broadcast and the last action segment of the other cache
 * broadcasts, and binds a fresh service. A worker step must come after the service call that
 * queues its intent, because nextStarted takes the oldest intent the application has started.
 * Teardown stops the server and service, unregisters every receiver and drops the map registered
 * as "audio_cache.dat", so no state carries into the next test.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanlania.laguRamadhan.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefixes that the tests join to a name, e.g. EXTRA + "FROM_URI" or ACTION + "DOWNLOAD".
	 */
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	private static final String ACTION = "com.lanlania.laguRamadhan.AudioCache.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Status extras in the order they arrived, e.g. QUEUED, DOWNLOADING, DOWNLOADED for one
	 * download.
	 */
	private final List<String> statuses = new ArrayList<String>();
	/**
	 * The last action segment of each non-status broadcast, so ".broadcast.DOWNLOADED" is stored
	 * as "DOWNLOADED".
	 */
	private final List<String> broadcasts = new ArrayList<String>();
	/**
	 * Every receiver registered through listen, kept so that tearDown can unregister each one.
	 */
	private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private StubServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// Binding port 0 makes the system choose a free port; the socket is closed again so that
		// StubServer can bind the same port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		server = new StubServer(port, new File("stubs/www"));
		server.start();
		base = "http://localhost:" + port + "/";

		// An intent's categories must all be present in the filter, so CATEGORY_DEFAULT is added
		// to let broadcasts carrying that category match.
		IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
		for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// STATUS_CHANGE carries the new state as an extra; every other action already
				// names its event in its last segment.
				if (intent.getAction().endsWith("STATUS_CHANGE"))
					statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
				else
					broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		});
		service = bind();
	}

	//	LocalBroadcastManager outlives a test, so its receivers and the service's go afterwards
	private void listen(IntentFilter filter, BroadcastReceiver receiver)
	{
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		receivers.add(receiver);
	}

	@After
	public void tearDown()
	{
		server.stop();
		controller.destroy();
		for (BroadcastReceiver receiver : receivers)
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// The loaded map is shared by file name, so unregistering it here means the next test does
		// not start with this test's entries.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@SuppressWarnings("unchecked")
	private AudioCacheService bind()
	{
		// The controller is kept in a field so that tearDown, or a test that rebinds, can destroy
		// the service it created.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
	}

	private Intent nextStarted(Class<?> serviceClass)
	{
		// Removes the oldest pending start intent; if nothing was started the intent is null and
		// the getComponent call throws.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	//	Runs an IntentService's work for the intent on this thread, then delivers its replies
	private void run(Class<? extends IntentService> worker, Intent intent) throws Exception
	{
		// onHandleIntent is protected, so it is reached through reflection. Calling it on this
		// thread means the download, save or load has finished when invoke returns, unlike
		// IntentService's own worker thread.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(Robolectric.buildService(worker, intent).create().get(), intent);
		// Runs whatever the work posted to the main looper, such as local broadcasts, so the
		// listeners have recorded the replies before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Checks the condition before each pause and gives up after 10 seconds. Each round sleeps
		// 20 ms and then idles the main looper, so callbacks that background threads posted there
		// can run.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String download(String url) throws Exception
	{
		// Queues the download with start id 1 and then runs the FileDownloader it started; the URL
		// is returned so callers can assign it in one line.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
		run(FileDownloader.class, nextStarted(FileDownloader.class));
		return url;
	}

	@Test
	public void downloadStoresTheFileMarksItDownloadedAndAutoplays() throws Exception
	{
		String url = base + "tombo_ati.mp3";
		// The service is expected to fire this PendingIntent once the file is stored; the final
		// PLAY assertion reads it back as the next started service.
		PendingIntent play = PendingIntent.getService(app, 0, new Intent("com.lanlania.laguRamadhan.audio.action.PLAY", null, app, AudioCacheService.class), 0);
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
		// The foreground notification exists as soon as the request is accepted, before any bytes
		// are fetched.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));

		Intent request = nextStarted(FileDownloader.class);
		assertEquals("audio/*", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
		run(FileDownloader.class, request);

		// Exact order and count: a repeated or missing status fails the test.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertTrue(service.isDownloaded(url));
		File file = new File(service.getFilePath(url));
		assertEquals(service.getCacheDirectory(), file.getParent());
		// The stored copy must be exactly as long as the stubbed source file.
		assertEquals(new File("stubs/www/tombo_ati.mp3").length(), file.length());
		assertEquals("file://" + file.getPath(), service.getFileUri(url));
		assertEquals("com.lanlania.laguRamadhan.audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		// the last download done, the notification goes
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aFileInPlaceIsAnsweredAtOnceUnlessTheRequestForcesANewCopy() throws Exception
	{
		String url = download(base + "tombo_ati.mp3");
		File file = new File(service.getFilePath(url));
		// Shrinks the cached file to one byte, so any new download would show up as a change in
		// length.
		Files.write(file.toPath(), new byte[1]);
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
		// no download runs, so no notification stays behind
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(1, file.length());

		// With OVERWRITE the same URL is fetched again and the file is back to full length.
		service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
				.putExtra(EXTRA + "OVERWRITE", true), 0, 3);
		run(FileDownloader.class, nextStarted(FileDownloader.class));
		assertEquals(new File("stubs/www/tombo_ati.mp3").length(), file.length());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancellingARunningStreamDownloadKeepsNoFile() throws Exception
	{
		final String url = base + "stream";
		service.download(url);
		Intent request = nextStarted(FileDownloader.class);
		// Unlike run, startCommand lets the downloader work on its own thread, so the transfer is
		// still in progress when the cancel arrives.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
		downloader.startCommand(0, 1);

		// the notification shows the bytes downloaded so far
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
				// Progress above 0 shows that bytes have arrived, so the cancel below interrupts a
				// transfer that has really started.
				return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
			}
		});
		assertEquals(CacheState.DOWNLOADING, service.getCacheItem(url).state);

		service.cancelDownload(url);
		// cancelDownload starts another FileDownloader intent; it is handed to the same downloader
		// instance so it reaches the transfer already running.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return service.getCacheItem(url).state == CacheState.CANCELLED;
			}
		});
		assertFalse(service.isDownloaded(url));
		// An empty cache directory shows that the partly written file was removed as well.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
	}

	@Test
	public void anHtmlAnswerIsAnErrorNotACachedFile() throws Exception
	{
		// The stub answers this URL with an HTML page rather than audio.
		String url = download(base + "7.html");

		assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
		assertTrue(broadcasts.contains("ERROR"));
		assertFalse(service.isDownloaded(url));
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
	}

	@Test
	public void refusesTheTypesItIsGivenAndNoOthers() throws Exception
	{
		String url = base + "ya_rabbana.mp3";
		String path = new File(app.getFilesDir(), "ya_rabbana.mp3").getPath();
		final List<String> replies = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.FileDownloader.broadcast.ERROR");
		filter.addAction("com.lanlania.laguRamadhan.FileDownloader.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		listen(filter, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
						+ " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			}
		});
		// FileDownloader is used on its own here with an explicit target path, without
		// AudioCacheService in between.
		Intent request = new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path)
				.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("audio/mpeg")));
		run(FileDownloader.class, request);
		// The same request without the refused list must now succeed, which shows that only the
		// listed types are turned away.
		request.removeExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		run(FileDownloader.class, request);

		// A successful reply carries no error message, so it is logged as "DOWNLOADED null".
		assertEquals(Arrays.asList("ERROR Unacceptable type audio/mpeg: " + url, "DOWNLOADED null"), replies);
		assertTrue(new File(path).exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheDownloadedState() throws Exception
	{
		final String url = download(base + "ramadhan_tiba.mp3");
		final File file = new File(service.getFilePath(url));
		assertTrue(file.exists());

		service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
		// The delete finishes off the main thread, so the test polls for the DELETED broadcast.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return broadcasts.contains("DELETED");
			}
		});
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		// After the delete the item falls back to READY rather than being removed.
		assertEquals(CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void theIndexIsSavedToItsFileAndLoadedBack() throws Exception
	{
		service.setCurrentFile("audio_cache.dat");
		// Naming the file queues a loader; running it with no file present leaves the index empty.
		run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));	// no file yet
		service.setItemStatus("a", CacheState.PAUSED);
		service.setCacheFlag("a", true);
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
		assertTrue(broadcasts.contains("SAVED"));
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		// Destroying the service and unregistering the shared map forces the index to come back
		// from the saved file, not from memory.
		controller.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		service = bind();
		service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		// The loader filled the map registered under the name, but this service has not named a
		// current file yet, so its own index still lacks "a".
		assertFalse(service.containsItem("a"));
		// the loaded map is shared by name: naming the file adopts it without loading again
		service.setCurrentFile("audio_cache.dat");
		assertEquals(null, shadowOf(app).getNextStartedService());

		assertTrue(service.isDownloaded("a"));
		assertEquals(CacheState.PAUSED, service.getCacheItem("a").state);
	}

	@Test
	public void mergeAndDeleteTakesInAnOldFileAndRemovesIt() throws Exception
	{
		// A capacity of 16 and no delete listener; the file name is used exactly as given.
		AudioCacheMap old = new AudioCacheMap(16, null);
		old.setStatus("old", CacheState.QUEUED);
		final File oldFile = app.getFileStreamPath("Audio508300_cache.dat");
		old.save(oldFile);
		service.setCurrentFile("audio_cache.dat");
		service.setItemStatus("new", CacheState.PAUSED);
		// Drops the loader intent queued by setCurrentFile, so nextStarted picks up the loader
		// that mergeAndDelete starts.
		shadowOf(app).clearStartedServices();

		service.mergeAndDelete("Audio508300_cache.dat");
		run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
		// The old file is deleted off the main thread after the merge.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !oldFile.exists();
			}
		});
		assertEquals(CacheState.QUEUED, service.getCacheItem("old").state);
		assertEquals(CacheState.PAUSED, service.getCacheItem("new").state);
		// remembered as gone: a second request loads nothing
		service.mergeAndDelete("Audio508300_cache.dat");
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void setStatusReportsEveryStatusToTheCallbackAndOtherSettersDoNot()
	{
		final List<String> seen = new ArrayList<String>();
		AudioCacheMap map = new AudioCacheMap(16, null);
		map.statusCallback = new StatusCallback()
		{
			@Override
			public void onStatusChanged(String id, CacheState newStatus)
			{
				seen.add(id + " " + newStatus);
			}
		};
		map.setStatus("a", CacheState.QUEUED);
		// setProgressAndStatus reports its status, while setCached and setProgress below report
		// nothing.
		map.setProgressAndStatus("a", 10, CacheState.DOWNLOADING);
		map.setCached("a", true);
		map.setProgress("a", 20);
		map.setStatus("a", CacheState.DOWNLOADED);

		assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING", "a DOWNLOADED"), seen);
		assertEquals(CacheState.DOWNLOADED, map.getStatus("a"));
		// An unknown id gives an item in state NONE rather than null.
		assertEquals(CacheState.NONE, map.getItem("b").state);
	}

	@Test
	public void mergeTakesTheNewerEntriesButKeepsRecordsOfKeptFiles()
	{
		AudioCacheMap loaded = new AudioCacheMap(16, null);
		loaded.setPath("kept", "/x/kept.mp3");
		loaded.setCached("kept", true);
		loaded.setStatus("other", CacheState.ERROR);
		AudioCacheMap current = new AudioCacheMap(16, null);
		current.setProgress("kept", 0);
		current.setStatus("other", CacheState.QUEUED);
		current.setStatus("added", CacheState.PLAYING);

		// Entries from current win ("other" becomes QUEUED and "added" appears), but the cached
		// path and flag stored in loaded for "kept" survive current's entry for it with progress
		// 0.
		loaded.merge(current);

		assertTrue(loaded.isDownloaded("kept"));
		assertEquals("/x/kept.mp3", loaded.getFilePath("kept"));
		assertEquals(CacheState.QUEUED, loaded.getStatus("other"));
		assertEquals(CacheState.PLAYING, loaded.getStatus("added"));
	}

	@Test
	public void pastCapacityTheOldestKeptFileIsDeleted() throws Exception
	{
		final List<String> deleted = new ArrayList<String>();
		// Capacity 1: one entry more than that makes the map delete the oldest cached file and
		// report the result to this listener.
		AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.FileDeleteListener()
		{
			@Override
			public void onDeleteResult(String fileId, String path, boolean result)
			{
				deleted.add(fileId + " " + result);
			}
		});
		File file = new File(app.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		map.setPath("a", file.getPath());
		map.setCached("a", true);
		// Adding "b" goes over the capacity while "a" is the cached entry, so "a" is the one
		// removed.
		map.setStatus("b", CacheState.QUEUED);

		// The deletion reports from another thread, so the test polls for the listener call.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !deleted.isEmpty();
			}
		});
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(file.exists());
		assertFalse(map.contains("a"));
	}
}
