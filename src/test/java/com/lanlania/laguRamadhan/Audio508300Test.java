/*
 * Robolectric tests that drive the Audio508300 screen with an AudioService and AudioCacheService
 * bound in setUp and a local HTTP server started for each test. The screen sends playlist-manager
 * requests as started services. take collects them, and manage runs them one at a time: it builds
 * the manager, calls onHandleIntent directly and idles, so the manager's broadcasts reach the
 * screen and can queue the next request. Tests then check the action sequence, the saved file and
 * status, the rows, dialogs and toasts, and the intents passed to the player and the downloader.
 * tearDown destroys any opened screen before it stops the services and the server.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.group;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.info;
import static com.lanlania.laguRamadhan.ScreenHost.mediaDuration;
import static com.lanlania.laguRamadhan.ScreenHost.row;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import server.StubServer;

/**
 * The jobs where Audio508300 differs from Audio508303: an expandable list (a live stream and
 * ramadhan.m3u) loaded, expanded, saved and refreshed through Audio508300_PlaylistManager, its
 * named track-info callbacks, and its own CacheSyncTask.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio508300Test
{
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Prefix of every manager action. manage cuts this plus the 7 characters of "action." so that
	 * PM + "action.LOAD" is reported as "LOAD".
	 */
	private static final String PM = "com.lanlania.laguRamadhan.Audio508300.PlaylistManager.";
	/**
	 * Entry URLs the way the cache map keys them and the downloader expects them as FROM_URI.
	 */
	private static final String TOMBO = "http://localhost:8089/tombo_ati.mp3";
	private static final String TIBA = "http://localhost:8089/ramadhan_tiba.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started-service intents already drained from the shadow's queue but not yet claimed by take.
	 * Tests put back an intent they only inspected, so manage still runs it.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Null until open is called, which tearDown checks before destroying.
	 */
	private ActivityController<Audio508300> screen;
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
		mediaDuration(180000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// Pausing, stopping and destroying the screen first lets its teardown run while the
		// services it talks to still exist.
		if (screen != null)
			screen.pause().stop().destroy();
		stopServices(player, cache);
		server.stop();
	}

	/** The next service intent started for that class (other classes' are kept for later). */
	private Intent take(Class<?> type)
	{
		Intent intent;
		// Draining the whole queue first keeps intents for other classes, such as an AudioService
		// play request queued before a manager request, so a later take for their class can still
		// find them.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			started.add(intent);
		for (Iterator<Intent> it = started.iterator(); it.hasNext();)
		{
			intent = it.next();
			// Matches on component class and skips that class's START action. Skipped intents stay
			// in the list and are never returned. Returns null once nothing matches.
			if (type.getName().equals(intent.getComponent().getClassName()) && !"com.lanlania.laguRamadhan.audio.action.START".equals(intent.getAction()))
			{
				it.remove();
				return intent;
			}
		}
		return null;
	}

	/** Runs the manager requests the screen sent, and those it sends in answer to the broadcasts. */
	private List<String> manage()
	{
		List<String> actions = new ArrayList<String>();
		Intent intent;
		// Loops until no manager request is left, so a LOAD whose broadcast makes the screen ask
		// for EXPAND runs in the same call and yields "[LOAD, EXPAND]".
		while ((intent = take(Audio508300_PlaylistManager.class)) != null)
		{
			actions.add(intent.getAction().substring(PM.length() + 7));
			// Each request gets a fresh service instance that is destroyed before idling. The main
			// looper then delivers the broadcasts the request sent, and the next take sees any
			// request they caused.
			ServiceController<Audio508300_PlaylistManager> manager = Robolectric.buildService(Audio508300_PlaylistManager.class, intent).create();
			manager.get().onHandleIntent(intent);
			manager.destroy();
			idle();
		}
		return actions;
	}

	/** Opens the screen on a fresh install: no saved list, so the manager loads, then expands. */
	private Audio508300 open(Intent intent)
	{
		// setup takes the activity through create, start and resume. idle then runs the posted
		// work, such as the LOAD request.
		screen = Robolectric.buildActivity(Audio508300.class, intent).setup();
		idle();
		return screen.get();
	}

	private static void select(Audio508300 a, int position, int groupId)
	{
		// Hands the screen the row's menu item from that group as if it had been picked, then
		// idles so the work it starts can take effect.
		a.onContextItemSelected(group(a, position, groupId));
		idle();
	}

	private static boolean refreshing(Audio508300 a)
	{
		// The refresh item shows progress as an expanded action view, so expansion means a refresh
		// is running.
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	@Test
	public void opensByExpandingTheM3uThroughItsManagerThenAutoPlaysTheAskedTrack()
	{
		Audio508300 a = open(new Intent(app, Audio508300.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Radio Ramadhan", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		Intent load = take(Audio508300_PlaylistManager.class);
		assertEquals(PM + "action.LOAD", load.getAction());
		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
		assertEquals(86400000L, load.getLongExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		// Put back so that manage runs this LOAD and reports it.
		started.add(load);

		// no saved list: NOT_LOADED → EXPAND (progress on refresh) → EXPANDED, saved after expanding
		assertEquals("[LOAD, EXPAND]", manage().toString());
		assertFalse(refreshing(a));
		assertTrue(app.getFileStreamPath("Audio508300_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, Audio508300_PlaylistManager.readStatus(a));
		assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Radio Ramadhan Live", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Tombo Ati", text(row(a, 1), R.id.audio_item_title));
		assertEquals("Ramadhan Tiba", text(row(a, 2), R.id.audio_item_title));

		// the asked track plays once the list is there
		Intent play = take(AudioService.class);
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		// Runs the play request directly on the bound service with start id 1.
		player.get().onStartCommand(play, 0, 1);
		idle();
		assertTrue(player.get().isPlaying());
		assertEquals("Tombo Ati", text(a.getWindow().getDecorView(), R.id.track_title));
		// the expanded list keeps its owner: the notification opens this screen
		Intent tap = shadowOf(shadowOf(player.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio508300.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void stopSavesRestartReloadsTheSavedListAndRefreshReExpandsIt()
	{
		Audio508300 a = open(null);
		manage();
		// Stopping the screen is what makes it ask the manager to SAVE.
		screen.pause().stop();
		assertEquals("[SAVE]", manage().toString());

		// a saved list is reloaded (24 h) on restart, and written back
		screen.restart().resume();
		idle();
		Intent load = take(Audio508300_PlaylistManager.class);
		assertEquals(86400000L, load.getLongExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
		started.add(load);
		assertEquals("[LOAD, SAVE]", manage().toString());
		assertEquals("Tombo Ati", text(row(a, 1), R.id.audio_item_title));

		// The click expands the refresh action view, which stays open until the EXPAND request has
		// run and its broadcast arrives.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(refreshing(a));
		assertEquals("[EXPAND]", manage().toString());
		assertFalse(refreshing(a));
		assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfTheStreamAndOfAnM3uEntryAndWithoutAServerOrATrack() throws Exception
	{
		Audio508300 a = open(null);
		manage();
		// Row 0 is the live stream. The test expects its info dialog to show the server's status
		// page as online.
		select(a, 0, 6);
		View dialog = info("Radio Ramadhan Live");
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		// Robolectric prepares a managed dialog only when it creates it
		a.removeDialog(2);

		select(a, 1, 6);
		dialog = info("Tombo Ati");
		assertEquals("Pesantren Al-Falah", text(dialog, R.id.artist_text));
		assertEquals("Obat Hati", text(dialog, R.id.album_text));
		assertEquals("2014", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		a.removeDialog(2);

		// the status page cannot be had: the dialog still opens with the item's own info
		server.stop();
		select(a, 0, 6);
		dialog = info("Radio Ramadhan Live");
		assertEquals("Radio Ramadhan Live", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Siaran langsung", text(dialog, R.id.description_text));
		a.removeDialog(2);

		// With no track to describe, dialog 3 does not open and a toast explains why.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStreamIsNoSoundAndDownloadAndPlayCarriesTheManagersReload()
	{
		Audio508300 a = open(null);
		manage();
		// Write-settings and storage access are both granted, so the refusal below can come only
		// from the row being a live stream.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(a, 0, 2);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(take(SetRingtoneService.class));
		// The stream row offers no group 11 entry at all.
		assertNull(group(a, 0, 11));

		select(a, 1, 11);
		Intent download = take(FileDownloader.class);
		assertEquals(TOMBO, download.getStringExtra(EXTRA + "FROM_URI"));
		// Each PendingIntent wraps the next one: the downloader carries the autoplay intent, and
		// that carries the manager's LOAD intent, which is unwrapped in turn.
		Intent play = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Audio508300/playlist_3", play.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PM, play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		assertEquals("Tombo Ati", play.getStringExtra(EXTRA + "TITLE"));
		Intent reload = shadowOf((PendingIntent) play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(PM + "action.LOAD", reload.getAction());
		assertEquals("Audio508300_playlist.json", reload.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME"));
	}

	@Test
	public void cacheSyncDropsEntriesWhoseFilesAreGoneOnceTheListIsShown() throws Exception
	{
		// Marks TOMBO as downloaded and TIBA as ready and cached, although neither has a file on
		// disk.
		AudioCacheMap map = new AudioCacheMap(1024, null);
		map.setStatus(TOMBO, CacheItem.CacheState.DOWNLOADED);
		map.setStatus(TIBA, CacheItem.CacheState.READY);
		map.setCached(TIBA, true);
		// Registering the map under the cache service's file name makes the screen's sync task
		// work on this instance.
		AudioCacheService.registerCache("audio_cache.dat", map);
		Audio508300 a = open(null);
		manage();
		// Polls every 20 ms for up to 10 s, idling each round because the sync finishes off the
		// main thread. The loop exits once TOMBO is NONE and TIBA is no longer cached.
		for (long end = System.currentTimeMillis() + 10000; map.getStatus(TOMBO) != CacheItem.CacheState.NONE || map.getItem(TIBA).cached; Thread.sleep(20))
		{
			assertTrue("cache not synced", System.currentTimeMillis() < end);
			idle();
		}
		idle();
		// Once the sync is done, row 2 offers group 12 instead of group 19.
		assertNull(group(a, 2, 19));
		assertNotNull(group(a, 2, 12));
	}
}
