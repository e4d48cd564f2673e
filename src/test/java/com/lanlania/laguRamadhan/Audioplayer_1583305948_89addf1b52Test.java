/*
 * Robolectric tests for Audioplayer_1583305948_89addf1b52, whose playlist manager uses com.example
 * action and extra prefixes while the player extras keep the com.lanlania prefix. setUp starts
 * ScreenHost's stub server, binds the player and cache services, and sets up and idles a single
 * screen. tearDown destroys that screen, stops the services, clears the manager's static playlist
 * and stops the server. runManager drives manager work on the test thread, so each load or
 * expansion is done before the test checks its result. Row-menu items come from ScreenHost.group
 * with group 6 for track info and 11 for download and play.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.close;
import static com.lanlania.laguRamadhan.ScreenHost.group;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.info;
import static com.lanlania.laguRamadhan.ScreenHost.list;
import static com.lanlania.laguRamadhan.ScreenHost.next;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The jobs where Audioplayer_1583305948_89addf1b52 differs from its model Audio508300: an inline
 * list (an asset and a url track), a manager on the com.example prefix, its own track-info
 * callbacks and the comment and location shown in the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583305948_89addf1b52Test
{
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Manager action prefix, ending in a dot so "action.LOAD" or "action.EXPAND" is appended
	 * directly.
	 */
	private static final String PM = "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.";
	/**
	 * Manager extras also use the com.example prefix, unlike EXTRA, which the player and
	 * downloader read.
	 */
	private static final String PM_EXTRA = "com.example.laguRamadhan.PlaylistManager.extra.";
	/**
	 * The inline list's URL track on the stub server. The download source and the info dialog's
	 * location are both expected to equal it.
	 */
	private static final String TOMBO = "http://localhost:8089/tombo_ati.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audioplayer_1583305948_89addf1b52> screen;
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
		player = boundPlayer();
		cache = boundCache();
		// Built without an intent, so the screen opens as a plain launch.
		screen = Robolectric.buildActivity(Audioplayer_1583305948_89addf1b52.class).setup();
		idle();
	}

	@After
	public void tearDown()
	{
		screen.pause().stop().destroy();
		stopServices(player, cache);
		Audioplayer_1583305948_89addf1b52_PlaylistManager.setCurrentPlaylist(null);
		server.stop();
	}

	private void runManager(Intent intent)
	{
		// The service is only created, not started. onHandleIntent is then called directly so the
		// work runs to the end before the service is destroyed and the looper is idled to deliver
		// its broadcasts.
		ServiceController<Audioplayer_1583305948_89addf1b52_PlaylistManager> manager =
				Robolectric.buildService(Audioplayer_1583305948_89addf1b52_PlaylistManager.class, intent).create();
		manager.get().onHandleIntent(intent);
		manager.destroy();
		idle();
	}

	@Test
	public void opensItsInlineListWithoutItsManagerAndSavesNothingOnStop()
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		assertEquals("Takbiran", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		RecyclerView list = list(a);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Takbir Idul Fitri", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.audio_item_title));
		assertEquals("Tombo Ati", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.audio_item_title));
		// The toolbar menu has no refresh item for this screen.
		assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

		// Stopping the screen must not queue a SAVE to its manager. restart().resume() returns the
		// controller to resumed so tearDown's pause, stop and destroy run in a valid order.
		screen.pause().stop();
		assertNull(next(Audioplayer_1583305948_89addf1b52_PlaylistManager.class));
		screen.restart().resume();
	}

	@Test
	public void itsManagersComExampleBroadcastsDriveALoadThenAnExpansion()
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		// no saved list: NOT_LOADED is answered by an EXPAND in the manager's own strings
		runManager(Audioplayer_1583305948_89addf1b52_PlaylistManager.createLoadIntent(app, "Audioplayer_1583305948_89addf1b52_playlist.json"));
		// By the time the EXPAND is sent, the manager already holds the bare playlist under the
		// screen's id.
		Intent expand = next(Audioplayer_1583305948_89addf1b52_PlaylistManager.class);
		assertEquals(PM + "action.EXPAND", expand.getAction());
		assertEquals(R.array.Audioplayer_1583305948_89addf1b52_track_files, expand.getIntExtra(PM_EXTRA + "FILES_RES_ID", 0));
		assertEquals("Audioplayer_1583305948_89addf1b52/playlist_7", Audioplayer_1583305948_89addf1b52_PlaylistManager.getCurrentPlaylist().id);

		// Running that EXPAND saves the file, sets the status to SAVED, and the broadcast updates
		// the screen's list to both tracks.
		runManager(expand);
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1583305948_89addf1b52_PlaylistManager.readStatus(a));
		assertTrue(app.getFileStreamPath("Audioplayer_1583305948_89addf1b52_playlist.json").exists());
		RecyclerView list = list(a);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Tombo Ati", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.audio_item_title));
	}

	@Test
	public void downloadAndPlayCarriesItsManagersPrefixAndReload()
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		// Row 0 is an asset and has no download item; only the URL row gets one.
		assertNull(group(a, 0, 11));
		a.onContextItemSelected(group(a, 1, 11));
		idle();
		Intent download = next(FileDownloader.class);
		assertEquals(TOMBO, download.getStringExtra(EXTRA + "FROM_URI"));
		Intent play = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Audioplayer_1583305948_89addf1b52/playlist_7", play.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PM, play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		Intent reload = shadowOf((PendingIntent) play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(PM + "action.LOAD", reload.getAction());
		assertEquals("Audioplayer_1583305948_89addf1b52_playlist.json", reload.getStringExtra(PM_EXTRA + "FILENAME"));
		// Max age 0, which the manager treats as accepting a saved file of any age (see
		// PlaylistManagerTest's stale-file test).
		assertEquals(0L, reload.getLongExtra(PM_EXTRA + "MAX_AGE_MILLISECS", -1));
	}

	@Test
	public void trackInfoShowsTheTagsAndTheLocationAndComesBackAfterRotation() throws Exception
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		a.onContextItemSelected(group(a, 0, 6));
		// ScreenHost.info is given the title expected in the dialog and returns the dialog's view
		// once that title shows.
		View dialog = info("Takbir Idul Fitri");
		assertEquals("Remaja Masjid", text(dialog, R.id.artist_text));
		assertEquals("Malam Takbiran", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Location", text(dialog, R.id.description_heading));
		assertEquals("takbiran.mp3", text(dialog, R.id.description_text));
		close(a);

		a.onContextItemSelected(group(a, 1, 6));
		dialog = info("Tombo Ati");
		assertEquals("Pesantren Al-Falah", text(dialog, R.id.artist_text));
		assertEquals(TOMBO, text(dialog, R.id.description_text));

		// rotated: the restored screen shows the same location again
		screen.recreate();
		screen.get().showDialog(2);
		dialog = info("Tombo Ati");
		assertEquals(TOMBO, text(dialog, R.id.description_text));
	}

	@Test
	public void streamStatusGoesInTheCommentAMissingAssetFallsBackAndNoItemToasts() throws Exception
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		// trackInfoItem is set directly, skipping the row menu, and dialog 3 builds the info for
		// that item.
		a.trackInfoItem = new AudioItem("http://localhost:8089/stream", "Radio Takbir", "", AudioItem.TrackType.STREAM);
		a.showDialog(3);
		View dialog = info("Radio Takbir");
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		assertEquals("http://localhost:8089/stream", text(dialog, R.id.description_text));
		close(a);

		// A missing asset: the artist and stream-status fields are hidden and only the file name
		// fills the location.
		a.trackInfoItem = new AudioItem("hilang.mp3", "Hilang", "", AudioItem.TrackType.ASSET);
		a.showDialog(3);
		dialog = info("Hilang");
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("hilang.mp3", text(dialog, R.id.description_text));
		close(a);

		// Showing dialog 3 a third time, after close, is expected to toast instead of opening a
		// dialog.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
