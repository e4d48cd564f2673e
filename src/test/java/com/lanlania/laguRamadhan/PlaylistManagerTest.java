/*
 * Tests the playlist managers only through their intents and local broadcasts. start() builds the
 * service named by an intent's component and runs one start command. listen() registers a receiver
 * for a prefix's five broadcast names, and every broadcast is appended to received. Because
 * received keeps growing for the whole test, await(n) waits for the n-th broadcast in arrival
 * order. save() writes through PlaylistLoader and then rewrites the JSON "timestamp" to set the
 * file's age. Every service started here is destroyed after each test.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StubServer;

/** The playlist managers through their own intents and local broadcasts (Audio508300's fully). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PM = "com.lanlania.laguRamadhan.Audio508300.PlaylistManager.";
	private static final String EXTRA = "com.lanlania.laguRamadhan.PlaylistManager.extra.";
	private static final String FILE = "Audio508300_playlist.json";
	private static final String ID = "Audio508300/playlist_3";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms; used both as the max age and to age saved files.
	 */
	private static final long DAY = 86400000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@After
	public void stopServices()
	{
		for (ServiceController<?> service : services)
		{
			service.destroy();
		}
	}

	@Test
	public void expandReplacesThePlaylistEntryByTheM3uEntriesAndSaves() throws Exception
	{
		StubServer server = null;
		// The M3U entries point at fixed localhost:8089 URLs, so this retries the bind every 200
		// ms for up to 30 s while that port is taken.
		for (long end = System.currentTimeMillis() + 30000; server == null; Thread.sleep(200))
		{
			try
			{
				server = new StubServer(8089, new File("stubs/www"));
			}
			catch (BindException e)
			{
				assertTrue("port 8089 stays taken", System.currentTimeMillis() < end);
			}
		}
		server.start();
		try
		{
			listen(PM);
			Intent expand = expandIntent();
			// a running service that holds the bare list takes the expanded one
			ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
			services.add(audio);
			// The service is given the bare list before the expansion starts, so it holds a
			// playlist with the manager's id.
			audio.get().setPlaylist(Audio508300_PlaylistManager.getCurrentPlaylist());
			start(expand);
			// First broadcast EXPANDED, after which the service holds the very object the manager
			// holds. SAVE_AFTER_EXPANDING then leads to a second broadcast, SAVED.
			assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", await(1).getAction());
			assertSame(Audio508300_PlaylistManager.getCurrentPlaylist(), audio.get().getPlaylist());
			assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PM + "broadcast.PLAYLIST_SAVED", await(2).getAction());
		}
		finally
		{
			server.stop();
		}
		Playlist expanded = Audio508300_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, expanded.id);
		// The "playlist" entry has been replaced by the three M3U entries: one live stream and two
		// downloadable mp3s.
		assertEquals(Arrays.asList("http://localhost:8089/stream", "http://localhost:8089/tombo_ati.mp3",
				"http://localhost:8089/ramadhan_tiba.mp3"), uris(expanded));
		assertTrue(expanded.getItem(0).type.isLiveStream());
		assertEquals("Tombo Ati", expanded.getItem(1).title);
		assertTrue(expanded.getItem(2).isDownloadable());
		assertEquals(PlaylistStatus.SAVED, Audio508300_PlaylistManager.readStatus(app));

		// Reloading the saved file shows it holds the expanded tracks in the same order.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals(uris(expanded), uris(loader.getPlaylist(app)));
	}

	@Test
	public void loadWithinMaxAgeGivesTheSavedTracksAndUpdatesTheRunningService() throws Exception
	{
		Playlist saved = inline(ID);
		// Shuffled, so the saved order can differ from the playing copy's order.
		saved.shuffle();
		// One minute younger than the one-day max age, so the load is FRESH.
		save(saved, System.currentTimeMillis() - DAY + 60000);
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		services.add(audio);
		Playlist playing = inline(ID);
		// The playing copy is on index 2. After the load the service's new copy must be on the
		// same URI, whatever index that track has after the shuffle.
		playing.setCurrentIndex(2);
		audio.get().setPlaylist(playing);

		listen(PM);
		start(load(FILE, DAY));
		Intent loaded = await(1);
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audio508300_PlaylistManager.getCurrentPlaylist();
		assertEquals(ID, playlist.id);
		assertEquals(uris(saved), uris(playlist));
		assertEquals(PlaylistStatus.FRESH, Audio508300_PlaylistManager.readStatus(app));
		// the service playing that list takes the new copy, on the same track
		assertSame(playlist, audio.get().getPlaylist());
		assertEquals(playing.getCurrentItem().uri, playlist.getCurrentItem().uri);
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception
	{
		listen(PM);
		long now = System.currentTimeMillis();
		// One minute older than the max age gives STALE.
		save(inline(ID), now - DAY - 60000);
		start(load(FILE, DAY));
		assertNotLoaded(await(1), PlaylistStatus.STALE);
		// any age passes the manager's own load intent (max age 0)
		start(Audio508300_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals(PM + "broadcast.PLAYLIST_LOADED", await(2).getAction());
		// A timestamp one minute in the future is also STALE.
		save(inline(ID), now + 60000);
		start(load(FILE, DAY));
		assertNotLoaded(await(3), PlaylistStatus.STALE);
		start(load("none.json", DAY));
		assertNotLoaded(await(4), PlaylistStatus.NOT_FOUND);
		// The unnamed-file case ends in ERROR with status ERROR_LOADING, and readStatus reports
		// the same.
		start(load("", DAY));
		Intent error = await(5);
		assertEquals(PM + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio508300_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelTurnsALoadOrARunningExpansionIntoCancelled() throws Exception
	{
		save(inline(ID), System.currentTimeMillis());
		listen(PM);
		Intent cancel = new Intent(PM + "action.CANCEL", null, app, Audio508300_PlaylistManager.class);
		// a cancel wins over a load that succeeds
		ServiceController<?> manager = start(cancel);
		// The same controller then gets a load as start id 2. The cancel sent before it still
		// turns that load into an ERROR with CANCELLED_LOADING.
		manager.withIntent(load(FILE, DAY)).startCommand(0, 2);
		assertCancelled(await(1), "CANCELLED_LOADING");

		// the M3U server never answers: the expansion blocks until cancelled
		ServerSocket silent = null;
		// A raw socket on 8089 that accepts the connection but never answers, so the expansion
		// stays blocked.
		for (long end = System.currentTimeMillis() + 30000; silent == null; Thread.sleep(200))
		{
			try
			{
				silent = new ServerSocket(8089);
			}
			catch (BindException e)
			{
				assertTrue("port 8089 stays taken", System.currentTimeMillis() < end);
			}
		}
		try
		{
			// accept gives up after 10 s instead of hanging the test if the manager never
			// connects.
			silent.setSoTimeout(10000);
			manager = start(expandIntent());
			Socket client = silent.accept();
			// the request is in: the expansion now waits for an answer
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			// Reads request lines up to the blank line that ends the headers, so the whole request
			// has been sent before the expanding state is checked.
			while (request.readLine().length() > 0)
			{
			}
			assertTrue(Audio508300_PlaylistManager.isExpanding(app));
			assertTrue(Audio508300_PlaylistManager.isLoadingOrExpanding(app));
			// The cancel goes to the same running service, which is blocked in the expansion.
			manager.withIntent(cancel).startCommand(0, 2);
			assertCancelled(await(2), "CANCELLED_EXPANDING");
			client.close();
		}
		finally
		{
			silent.close();
		}
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio508300_PlaylistManager.readStatus(app));
		// After the cancel, neither saving nor expanding is reported.
		assertFalse(Audio508300_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void everyManagerLoadsASavedPlaylistUnderItsOwnPrefix() throws Exception
	{
		// Each manager's own load intent, which accepts any file age, so the two-day-old file
		// below is loaded by all seven.
		Intent[] loads = {Audio508233_PlaylistManager.createLoadIntent(app, FILE),
				Audio508293_PlaylistManager.createLoadIntent(app, FILE),
				Audio508297_PlaylistManager.createLoadIntent(app, FILE),
				Audio508303_PlaylistManager.createLoadIntent(app, FILE),
				Audioplayer_1583304772_83f88a1eb2_PlaylistManager.createLoadIntent(app, FILE),
				Audioplayer_1583305741_4f8a48f318_PlaylistManager.createLoadIntent(app, FILE),
				Audioplayer_1583305948_89addf1b52_PlaylistManager.createLoadIntent(app, FILE)};
		// Some managers expose the prefix as getActionPrefix and others as getPrefix; the two
		// arrays are paired by index.
		String[] prefixes = {Audio508233_PlaylistManager.getActionPrefix(),
				Audio508293_PlaylistManager.getActionPrefix(), Audio508297_PlaylistManager.getActionPrefix(),
				Audio508303_PlaylistManager.getPrefix(), Audioplayer_1583304772_83f88a1eb2_PlaylistManager.getPrefix(),
				Audioplayer_1583305741_4f8a48f318_PlaylistManager.getPrefix(),
				Audioplayer_1583305948_89addf1b52_PlaylistManager.getActionPrefix()};
		save(inline(ID), System.currentTimeMillis() - 2 * DAY);
		for (int i = 0; i < loads.length; i++)
		{
			listen(prefixes[i]);
			start(loads[i]);
			Intent loaded = await(i + 1);
			assertEquals(prefixes[i] + "broadcast.PLAYLIST_LOADED", loaded.getAction());
			// Index 6 is Audioplayer_1583305948_89addf1b52's manager, whose extras use the
			// com.example prefix.
			assertEquals(ID, loaded.getStringExtra(i == 6 ? "com.example.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID"
					: EXTRA + "PLAYLIST_ID"));
		}
		// Status and playlist readers are named differently per manager: readStatus, getStatus and
		// getLoadedPlaylist.
		assertEquals(PlaylistStatus.FRESH, Audio508297_PlaylistManager.readStatus(app));
		assertEquals(ID, Audio508297_PlaylistManager.getLoadedPlaylist().id);
		assertEquals(PlaylistStatus.FRESH, Audio508303_PlaylistManager.getStatus(app));
	}

	/** The screen's arrays without a "playlist" entry, built inline as the screens do. */
	private Playlist inline(String id)
	{
		// The id is set on the expander before build(), so the built list carries the given id.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = id;
		return expander.addTracks(app, R.array.Audio508233_track_files, R.array.Audio508233_track_titles,
				R.array.Audio508233_track_descriptions, R.array.Audio508233_track_types).build();
	}

	/** EXPAND as Audio508300 sends it, after setting the bare playlist. */
	private Intent expandIntent()
	{
		// The bare playlist carries only ID. Storing it as the manager's current playlist before
		// sending EXPAND matches what the screen does before sending.
		Playlist.PlaylistExpander request = new Playlist.PlaylistExpander(app);
		request.id = ID;
		Audio508300_PlaylistManager.setCurrentPlaylist(request.build());
		return new Intent(PM + "action.EXPAND", null, app, Audio508300_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio508300_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio508300_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio508300_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio508300_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent load(String file, long maxAge)
	{
		return new Intent(PM + "action.LOAD", null, app, Audio508300_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Saves through the loader, then stamps the file with the given save time. */
	private void save(Playlist playlist, long timestamp) throws Exception
	{
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		// Reads the saved JSON, replaces its "timestamp" and writes it back, so the load sees that
		// save time.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
	}

	@SuppressWarnings("unchecked")
	private ServiceController<?> start(Intent intent) throws ClassNotFoundException
	{
		// Uses the class named by the intent's component, so one helper can start any manager or
		// service.
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// startCommand(0, 1) uses flags 0 and start id 1. Later commands to the same controller
		// pass start id 2.
		ServiceController<?> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		services.add(service);
		return service;
	}

	private void listen(String prefix)
	{
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** Waits (the managers work on their own thread) for the count-th broadcast. */
	private Intent await(int count) throws InterruptedException
	{
		// Polls every 5 ms for up to 20 s. Idling the main looper lets LocalBroadcastManager
		// deliver broadcasts posted from the managers' threads.
		for (long end = System.currentTimeMillis() + 20000; received.size() < count && System.currentTimeMillis() < end; Thread.sleep(5))
		{
			ShadowLooper.idleMainLooper();
		}
		// Fails with the broadcast's number if it never arrived, instead of an index error.
		assertTrue("broadcast " + count + " not sent", received.size() >= count);
		return received.get(count - 1);
	}

	private static void assertNotLoaded(Intent intent, PlaylistStatus status)
	{
		assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", intent.getAction());
		assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
	}

	private static void assertCancelled(Intent intent, String status)
	{
		assertEquals(PM + "broadcast.ERROR", intent.getAction());
		assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Package-private and static so other tests can compare playlists by their URIs in order.
	 */
	static List<String> uris(Playlist playlist)
	{
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++)
		{
			uris.add(playlist.getUri(i));
		}
		return uris;
	}
}
