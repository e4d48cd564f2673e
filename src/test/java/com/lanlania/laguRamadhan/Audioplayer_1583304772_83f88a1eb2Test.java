/*
 * Tests the Audioplayer_1583304772_83f88a1eb2 screen, using ScreenHost helpers for the stub
 * server, the bound player and cache services, and running the screen's playlist manager as a
 * worker. Tests open the activity, tap a row or call select, then check the player, the info
 * dialogs and the intents the screen started. Intents started by the screen go nowhere on their
 * own, so a test hands each one to the bound service or runs it with runManager. Teardown closes
 * the screen if one was opened, stops both services, clears the manager's shared playlist so the
 * next test reloads it, and stops the server.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.fromLauncher;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.mediaDuration;
import static com.lanlania.laguRamadhan.ScreenHost.next;
import static com.lanlania.laguRamadhan.ScreenHost.row;
import static com.lanlania.laguRamadhan.ScreenHost.runWorker;
import static com.lanlania.laguRamadhan.ScreenHost.select;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Audioplayer_1583304772_83f88a1eb2 where it differs from Audio508297: its data, its manager, its inline track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583304772_83f88a1eb2Test
{
	private static final String NAME = "Audioplayer_1583304772_83f88a1eb2";
	/**
	 * Prefix of this screen's manager actions, also sent as the PLAYLIST_MANAGER_PREFIX extra.
	 */
	private static final String PM = "com.lanlania.laguRamadhan." + NAME + ".PlaylistManager.";
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Manager extras use the common PlaylistManager prefix without the screen name, unlike the
	 * actions.
	 */
	private static final String PM_EXTRA = "com.lanlania.laguRamadhan.PlaylistManager.extra.";
	private static final String ID = NAME + "/playlist_5";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audioplayer_1583304772_83f88a1eb2> screen;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
		mediaDuration(180000);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// screen stays null in tests that never open it, and then has nothing to close.
		if (screen != null)
			screen.pause().stop().destroy();
		stopServices(player, cache);
		// Clearing the shared playlist stops one test's loaded list from showing up in the next.
		Audioplayer_1583304772_83f88a1eb2_PlaylistManager.setSharedPlaylist(null);
		server.stop();
	}

	private Audioplayer_1583304772_83f88a1eb2 open(Intent intent)
	{
		// setup takes the activity through create, start and resume; idling afterwards lets the
		// list load and fill.
		screen = Robolectric.buildActivity(Audioplayer_1583304772_83f88a1eb2.class, intent).setup();
		idle();
		return screen.get();
	}

	private void runManager(Intent intent) throws Exception
	{
		runWorker(Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class, intent);
	}

	/** The info dialog once that field shows that text (Robolectric prepares a dialog only when it
	 * creates it, so the tests remove dialog 2 between uses). */
	private static View info(int id, String expected) throws Exception
	{
		// Polls every 20 ms for up to 10 seconds, idling each round, and returns the decor view of
		// the latest showing dialog once the field exists and its text starts with the expected
		// prefix.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20))
		{
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(id) != null && text(d.getWindow().getDecorView(), id).startsWith(expected))
				return d.getWindow().getDecorView();
			assertTrue("timed out waiting for " + expected, System.currentTimeMillis() < end);
		}
	}

	@Test
	public void launcherOpensItWithItsOwnTracksAndATapPlays()
	{
		// The launcher intent takes the index of this screen's name in MainActivity.SCREENS.
		Audioplayer_1583304772_83f88a1eb2 a = open(fromLauncher(java.util.Arrays.asList(MainActivity.SCREENS).indexOf("Audioplayer_1583304772_83f88a1eb2")));
		assertEquals("Lagu Anak Islami", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Anak Soleh", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Doa untuk anak", text(row(a, 1), R.id.audio_item_description));
		// This screen offers no refresh item in its options menu.
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));

		row(a, 0).performClick();
		// The tap only queued a start intent, so it is handed to the bound player to actually
		// play.
		player.get().onStartCommand(next(AudioService.class), 0, 1);
		idle();
		assertTrue(player.get().isPlaying());
		assertEquals(ID, player.get().getPlaylist().id);
		assertEquals("Anak Soleh", text(a.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void inlineInfoListenerShowsTheAssetsId3v2AndTheRemoteFilesId3v1Tags() throws Exception
	{
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
		select(a, 0, 6);
		// The tags arrive after the dialog opens, so the test waits for the artist field rather
		// than reading it at once.
		View info = info(R.id.artist_text, "Paduan Suara Anak");
		assertEquals("Anak Soleh", text(info, R.id.title_text));
		assertEquals("Lagu Anak Islami", text(info, R.id.album_text));
		assertEquals("2015", text(info, R.id.year_text));
		assertEquals("Lagu anak islami", text(info, R.id.description_text));
		// The stream status line is hidden for a track that is not a stream.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// Removing dialog 2 makes the next showing rebuild it, so its fields are filled again for
		// the new row.
		a.removeDialog(2);

		select(a, 1, 6);
		info = info(R.id.artist_text, "Kelompok Doa");
		assertEquals("Doa Harian", text(info, R.id.album_text));
		assertEquals("2012", text(info, R.id.year_text));
	}

	@Test
	public void inlineStreamListenerFallbackAndNoItemToast() throws Exception
	{
		// the player holds this screen's list (same id): a stream and a missing asset
		player.get().setPlaylist(new Playlist.PlaylistExpander(ID, NAME).addTracks(new String[] {"http://localhost:8089/stream", "missing.mp3"},
				new String[] {"Radio", "Missing"}, new String[] {"", "gone"}, new String[] {"stream", "asset"}).build());
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
		select(a, 0, 6);
		View info = info(R.id.shoutcast_text, a.getString(R.string.metadata_status_online));
		assertTrue(text(info, R.id.title_text).startsWith("Radio"));
		a.removeDialog(2);

		select(a, 1, 6);
		// With no readable tags the dialog falls back to the list's title and description and
		// hides the artist field.
		info = info(R.id.title_text, "Missing");
		assertEquals("gone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		a.removeDialog(2);

		// Dialog 3 with no item to describe ends in a toast rather than a dialog.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayNamesItsOwnManagerAndPlaylistFile() throws Exception
	{
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
		// Selecting row 1 with this action queues a FileDownloader whose autoplay intent carries a
		// play request for this screen.
		select(a, 1, 11);
		Intent download = next(FileDownloader.class);
		Intent playAfter = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(PM, playAfter.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		assertEquals(ID, playAfter.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Ya Rabbana", playAfter.getStringExtra(EXTRA + "TITLE"));
		Intent load = shadowOf((PendingIntent) playAfter.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(PM + "action.LOAD", load.getAction());
		// The load intent names this screen's own playlist file, built from NAME.
		assertEquals(NAME + "_playlist.json", load.getStringExtra(PM_EXTRA + "FILENAME"));
	}

	@Test
	public void managerBroadcastsReachTheScreenThroughTheSharedPlaylist() throws Exception
	{
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
		// A one-track list saved under the screen's playlist file, for the LOAD below to read.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, NAME).addTracks(new String[] {"sahur_tiba.mp3"},
				new String[] {"Sahur"}, new String[] {""}, new String[] {"asset"}).build()).save(app, NAME + "_playlist.json");

		// LOADED: the screen shows the manager's shared playlist and saves it back through its SAVE
		runManager(Audioplayer_1583304772_83f88a1eb2_PlaylistManager.createLoadIntent(app, NAME + "_playlist.json"));
		assertEquals("Sahur", text(row(a, 0), R.id.audio_item_title));
		Intent save = next(Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
		assertEquals(PM + "action.SAVE", save.getAction());
		assertEquals("Sahur", Audioplayer_1583304772_83f88a1eb2_PlaylistManager.getSharedPlaylist().getItem(0).title);

		// NOT_LOADED: the screen asks for an expansion of its own arrays, which brings its tracks back
		app.deleteFile(NAME + "_playlist.json");
		runManager(Audioplayer_1583304772_83f88a1eb2_PlaylistManager.createLoadIntent(app, NAME + "_playlist.json"));
		Intent expand = next(Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
		assertEquals(PM + "action.EXPAND", expand.getAction());
		assertEquals(R.array.Audioplayer_1583304772_83f88a1eb2_track_files, expand.getIntExtra(PM_EXTRA + "FILES_RES_ID", 0));
		// Running the expansion refills the list from the arrays and leaves the manager's status
		// at SAVED.
		runManager(expand);
		assertEquals("Ya Rabbana", text(row(a, 1), R.id.audio_item_title));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1583304772_83f88a1eb2_PlaylistManager.readStatus(app));
	}
}
