/*
 * Robolectric tests for the screen Audioplayer_1583305741_4f8a48f318, run against an AudioService
 * and an AudioCacheService bound through ScreenHost. Every screen is opened through open(), which
 * records its controller so tearDown can close it before the services stop and the manager's
 * static current playlist is cleared. Row-menu actions are reached by passing a RoboMenu item to
 * onContextItemSelected through select. Track info is read through info(), which polls until the
 * dialog shows the awaited view. The constants hold the extra prefix, playlist id, saved file name
 * and manager prefix this screen is expected to use.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.fromLauncher;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.list;
import static com.lanlania.laguRamadhan.ScreenHost.mediaDuration;
import static com.lanlania.laguRamadhan.ScreenHost.next;
import static com.lanlania.laguRamadhan.ScreenHost.nextStarted;
import static com.lanlania.laguRamadhan.ScreenHost.runWorker;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** What the Nasyid screen does apart from its model Audio508303: its data, manager, info fields and hooks. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583305741_4f8a48f318Test
{
	/**
	 * Player and downloader extra keys are this prefix plus a name such as "TRACK_INDEX" or
	 * "AUTOPLAY_INTENT".
	 */
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	private static final String ID = "Audioplayer_1583305741_4f8a48f318/playlist_6";
	private static final String FILE = "Audioplayer_1583305741_4f8a48f318_playlist.json";
	/**
	 * The trailing dot lets action names such as "action.LOAD" be appended directly; the LOADING
	 * test strips that dot to get the manager's preferences name.
	 */
	private static final String PREFIX = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every opened screen, so tearDown closes all of them even when a test opens more than
	 * one.
	 */
	private final List<ActivityController<Audioplayer_1583305741_4f8a48f318>> screens = new ArrayList<ActivityController<Audioplayer_1583305741_4f8a48f318>>();
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp()
	{
		mediaDuration(180000);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// Screens are closed before the services stop, and the static playlist is reset last so
		// the next test does not start from this one's list.
		for (ActivityController<Audioplayer_1583305741_4f8a48f318> screen : screens)
			screen.pause().stop().destroy();
		stopServices(player, cache);
		Audioplayer_1583305741_4f8a48f318_PlaylistManager.setCurrentPlaylist(null);
	}

	private Audioplayer_1583305741_4f8a48f318 open(Intent intent)
	{
		// setup() takes the activity through create, start and resume; idle() then runs work
		// queued during setup so the list is filled before the test reads it.
		ActivityController<Audioplayer_1583305741_4f8a48f318> screen = Robolectric.buildActivity(Audioplayer_1583305741_4f8a48f318.class, intent).setup();
		screens.add(screen);
		idle();
		return screen.get();
	}

	/** The row menu's item of that group, as PlaylistAdapter adds it (item id = position). */
	private static void select(Audioplayer_1583305741_4f8a48f318 a, int position, int group)
	{
		// RoboMenu.add takes (group, itemId, order, title): the item id carries the row position
		// and the group picks the action, 6 for track info and 11 for download and play in these
		// tests.
		a.onContextItemSelected(new RoboMenu(a).add(group, position, 0, "x"));
	}

	/** Dialog 2 once it shows the view with that id (lookups finish on worker threads). */
	private static View info(int id) throws Exception
	{
		// Ten-second deadline. Each pass idles, then returns the latest dialog's decor view once
		// it is showing and the given view is visible; otherwise it sleeps 20 ms and tries again.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(id) != null && d.findViewById(id).getVisibility() == View.VISIBLE)
				return d.getWindow().getDecorView();
			// If the deadline passes, this assertion fails with "timed out" instead of letting the
			// loop run forever.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void launcherOpensItWithItsOwnTracksAndATapPlaysUnderItsPlaylistId()
	{
		// fromLauncher takes the screen's index in MainActivity.SCREENS, so the screen is opened
		// the same way the launcher list opens it.
		Audioplayer_1583305741_4f8a48f318 a = open(fromLauncher(java.util.Arrays.asList(MainActivity.SCREENS).indexOf("Audioplayer_1583305741_4f8a48f318")));

		assertEquals("Nasyid", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView rows = list(a);
		assertEquals(2, rows.getAdapter().getItemCount());
		assertEquals("Nasyid Ramadhan", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.audio_item_title));
		assertEquals("Nasyid menyambut Ramadhan", text(rows.findViewHolderForAdapterPosition(1).itemView, R.id.audio_item_description));

		// Robolectric only records started services, so each recorded AudioService intent is
		// passed to the bound service's onStartCommand until none are left.
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent command;
		while ((command = nextStarted(AudioService.class)) != null)
			player.get().onStartCommand(command, 0, 1);
		idle();
		assertTrue(player.get().isPlaying());
		assertEquals(ID, player.get().getPlaylist().id);
		assertEquals("Nasyid Ramadhan", text(a.getWindow().getDecorView(), R.id.track_title));
		// The foreground notification's content intent must reopen this screen, not some other
		// player screen.
		Intent tap = shadowOf(shadowOf(player.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audioplayer_1583305741_4f8a48f318.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheGenreAndTheLocationUnderTheirHeadings() throws Exception
	{
		Audioplayer_1583305741_4f8a48f318 a = open(null);
		select(a, 0, 6);
		View info = info(R.id.year_text);
		assertEquals("Nasyid Ramadhan", text(info, R.id.title_text));
		assertEquals("Tim Nasyid", text(info, R.id.artist_text));
		assertEquals("Nasyid Pilihan", text(info, R.id.album_text));
		assertEquals("Genre", text(info, R.id.year_heading));
		assertEquals("Religious", text(info, R.id.year_text));
		assertEquals("Location", text(info, R.id.description_heading));
		assertEquals("nasyid_ramadhan.mp3", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void streamInfoPutsTheStatusInTheCommentSlotAMissingAssetFallsBackAndNoItemToasts() throws Exception
	{
		int port;
		// Binding port 0 makes the OS pick a free port; the probe is closed so StubServer can bind
		// that same port.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		StubServer server = new StubServer(port, new File("stubs/www"));
		server.start();
		try
		{
			String stream = "http://localhost:" + port + "/stream";
			// the player holds this screen's list (same id); the screen takes it on connecting
			String[] titles = {"Radio", "Missing"};
			// The same titles array fills both the titles and the descriptions; the track types
			// are "stream" for the URL and "asset" for the file.
			player.get().setPlaylist(new Playlist.PlaylistExpander(ID, "Nasyid").addTracks(new String[] {stream, "missing.mp3"}, titles, titles, new String[] {"stream", "asset"}).build());
			Audioplayer_1583305741_4f8a48f318 a = open(null);
			select(a, 0, 6);
			View info = info(R.id.shoutcast_text);
			assertTrue(text(info, R.id.title_text).startsWith("Radio"));
			// The stream is served by StubServer, so the comment slot is expected to begin with
			// the online status string.
			assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
			assertEquals(stream, text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
			ShadowDialog.getLatestDialog().dismiss();
			// Robolectric prepares a managed dialog only when it creates it
			a.removeDialog(2);

			// Second row: an asset that cannot be found. The dialog still gives its title and file
			// name but hides the artist field.
			select(a, 1, 6);
			info = info(R.id.description_text);
			assertEquals("Missing", text(info, R.id.title_text));
			assertEquals("missing.mp3", text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
			ShadowDialog.getLatestDialog().dismiss();

			// Dialog 3 is shown directly here, not through the row menu, and is expected to end in
			// the unable_to_get_track_info toast instead of a dialog.
			a.showDialog(3);
			idle();
			assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void downloadAndPlayHandsTheCacheAPlayIntentForThisScreensManagerAndFile()
	{
		Audioplayer_1583305741_4f8a48f318 a = open(null);
		// Group 11 on row 1 is download and play. The FileDownloader intent carries a
		// PendingIntent whose saved intent holds the track index, playlist id, manager prefix and
		// a nested load PendingIntent.
		select(a, 1, 11);
		PendingIntent autoplay = next(FileDownloader.class).getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		Intent play = shadowOf(autoplay).getSavedIntent();
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals(ID, play.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX, play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		Intent load = shadowOf((PendingIntent) play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(PREFIX + "action.LOAD", load.getAction());
		assertEquals(Audioplayer_1583305741_4f8a48f318_PlaylistManager.class.getName(), load.getComponent().getClassName());
		assertEquals(FILE, load.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME"));
	}

	@Test
	public void whileItsManagerLoadsTheScreenWaitsForItsBroadcastThenShowsAndSavesTheList() throws Exception
	{
		// Writing STATUS=LOADING into the manager's preferences before the screen opens makes the
		// screen wait for the manager, so its list has no adapter yet.
		app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
		Audioplayer_1583305741_4f8a48f318 a = open(null);
		assertNull(list(a).getAdapter());

		String[] titles = {"Nasyid Tersimpan"};
		// Saves a one-track list under FILE, then runs the manager's load on a worker. Its
		// broadcast is what makes the waiting screen fill its list.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, "Nasyid").addTracks(new String[] {"nasyid_ramadhan.mp3"}, titles, titles, new String[] {"asset"}).build()).save(app, FILE);
		runWorker(Audioplayer_1583305741_4f8a48f318_PlaylistManager.class, Audioplayer_1583305741_4f8a48f318_PlaylistManager.createLoadIntent(app, FILE));

		RecyclerView rows = list(a);
		assertEquals(1, rows.getAdapter().getItemCount());
		assertEquals("Nasyid Tersimpan", text(rows.findViewHolderForAdapterPosition(0).itemView, R.id.audio_item_title));
		// Once the screen has the loaded list, it is expected to send SAVE to its manager for the
		// same file.
		Intent save = next(Audioplayer_1583305741_4f8a48f318_PlaylistManager.class);
		assertEquals(PREFIX + "action.SAVE", save.getAction());
		assertEquals(FILE, save.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME"));
	}
}
