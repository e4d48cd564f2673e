/*
 * Robolectric tests of the Audio508293 screen, with the stub server started, mediaDuration(60000)
 * set and both services bound in setUp before any screen opens. Tests open the screen through an
 * ActivityController, act on rows and their context-menu groups, and use runPlayer to hand
 * AudioService the intents the screen queued. They cover the list built inline with two rows,
 * playback controls from the row menu, auto-play with saved state, and track info for the asset,
 * the ID3v1-tagged url, a stream, a missing asset and no track at all. They also cover download,
 * delete and the cache sync that follows a restart.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.group;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.mediaDuration;
import static com.lanlania.laguRamadhan.ScreenHost.next;
import static com.lanlania.laguRamadhan.ScreenHost.nextStarted;
import static com.lanlania.laguRamadhan.ScreenHost.row;
import static com.lanlania.laguRamadhan.ScreenHost.runWorker;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.text;
import static com.lanlania.laguRamadhan.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lanlania.laguRamadhan.ScreenHost.Check;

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

import java.io.File;
import java.time.Duration;

import server.StubServer;

/** Where Audio508293 differs from 303: its own callbacks Audio508293_TrackInfo*, a list built inline, its cache calls (tracks: buka_puasa.mp3 asset, ya_rabbana.mp3 with an ID3v1 tag). */
@RunWith(RobolectricTestRunner.class)
public class Audio508293Test
{
	/**
	 * The remote row's url, which is also its cache key when download and deletion are checked.
	 */
	private static final String URL = "http://localhost:8089/ya_rabbana.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	/**
	 * Null until open runs; tearDown then takes it through the rest of its lifecycle.
	 */
	private ActivityController<Audio508293> screen;

	@Before
	public void setUp() throws Exception
	{
		// Server, media duration and services are all ready before a screen opens, so its first
		// fetches and player prepares find them.
		server = startServer();
		mediaDuration(60000);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// The screen is destroyed before the services it bound to are stopped.
		if (screen != null)
			screen.pause().stop().destroy();
		stopServices(player, cache);
		server.stop();
	}

	private Audio508293 open(Intent intent)
	{
		// A null intent opens the screen as if it were started with no extras.
		screen = Robolectric.buildActivity(Audio508293.class, intent).setup();
		idle();
		return screen.get();
	}

	/** Runs every service intent started for the player, its binds too. */
	private void runPlayer()
	{
		Intent intent;
		// Loops until no AudioService intent is left, so a command that leads to further intents
		// has those run too; onStartCommand is called directly on the service instance.
		while ((intent = nextStarted(AudioService.class)) != null)
			player.get().onStartCommand(intent, 0, 1);
		idle();
	}

	private static void select(Audio508293 a, int position, int groupId)
	{
		// A null item means the row's menu has no such group, which is raised as an assertion
		// failure rather than a NullPointerException later.
		MenuItem item = group(a, position, groupId);
		if (item == null)
			throw new AssertionError("no group " + groupId);
		a.onContextItemSelected(item);
	}

	private static View shownDialog(final int id) throws Exception
	{
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				// A non-empty title is also required, so the wait cannot pass on a dialog whose
				// fields have not been filled yet.
				return d != null && d.isShowing() && d.findViewById(id) != null && ((TextView) d.findViewById(R.id.title_text)).length() > 0;
			}
		});
		// Returns the dialog's root view so fields can be read with text.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void opensWithItsListBuiltInlineWithoutRefreshOrSave()
	{
		Audio508293 a = open(null);
		assertEquals(a.getString(R.string.Audio508293_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Buka Puasa", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Doa berbuka", text(row(a, 1), R.id.audio_item_description));
		assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
		// This screen's options menu has no refresh item.
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
		// After setup the player already holds this screen's list under its id.
		assertEquals("Audio508293/playlist_1", player.get().getPlaylist().id);
		// Pausing and stopping must start no playlist-manager intent for the list built inline;
		// the screen is then resumed so tearDown starts from a resumed state.
		screen.pause().stop();
		assertNull(next(Audio508293_PlaylistManager.class));
		screen.start().resume();
	}

	@Test
	public void aRowPlaysAndItsMenuPausesRewindsAndStopsIt()
	{
		Audio508293 a = open(null);
		// The tap queues the play intent, and runPlayer delivers it to the service.
		row(a, 0).performClick();
		runPlayer();
		assertTrue(player.get().isPlaying());
		assertEquals("Buka Puasa", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

		// Moves the main looper clock 5000 ms so playback has a position to go back from; the
		// check after group 18 expects under 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		select(a, 0, 18);
		idle();
		assertTrue(player.get().getCurrentPosition() < 1000);
		// Each control is followed by runPlayer, because the selection only queues the service
		// intent.
		select(a, 0, 16);
		runPlayer();
		assertTrue(player.get().isPaused());
		select(a, 0, 17);
		runPlayer();
		assertTrue(player.get().isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void autoPlayTrackPlaysOnceAndPauseKeepsTheListState()
	{
		// AutoPlayTrack 1 makes the screen play row 1, Ya Rabbana, when it opens.
		Audio508293 a = open(new Intent(app, Audio508293.class).putExtra("AutoPlayTrack", 1));
		runPlayer();
		assertEquals("Ya Rabbana", player.get().getCurrentItem().title);
		// Pausing writes currentTrack and playerState to the activity's preferences.
		screen.pause();
		assertEquals(1, a.getPreferences(0).getInt("currentTrack", -1));
		assertEquals("Playing", a.getPreferences(0).getString("playerState", null));
		// After restart the loop fails on any AudioService intent whose action ends in PLAY, so
		// auto-play must not run a second time.
		screen.stop().start().resume();
		idle();
		Intent intent;
		while ((intent = nextStarted(AudioService.class)) != null)
			assertFalse(intent.getAction().endsWith("PLAY"));
	}

	@Test
	public void trackInfoTakesTheItemsTitleWithTheAssetsTagsAndTheRemoteID3v1Tag() throws Exception
	{
		Audio508293 a = open(null);
		// Row 0 is the buka_puasa.mp3 asset, whose tags are read from the file.
		select(a, 0, 6);
		View info = shownDialog(R.id.artist_text);
		assertEquals("Buka Puasa", text(info, R.id.title_text));
		assertEquals("Kasidah Nurul Iman", text(info, R.id.artist_text));
		assertEquals("Berbuka", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("Menjelang berbuka", text(info, R.id.description_text));
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		select(a, 1, 6);
		// The title is known from the list before the file is read, so the wait keys on the artist
		// tag from the served file.
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(R.id.artist_text) != null && "Kelompok Doa".equals(text(d.getWindow().getDecorView(), R.id.artist_text));
			}
		});
		View remote = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Ya Rabbana", text(remote, R.id.title_text));
		assertEquals("2012", text(remote, R.id.year_text));
		// A file track hides the shoutcast field.
		assertEquals(View.GONE, remote.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAStreamAFallbackForAMissingAssetAndAToastWithoutATrack() throws Exception
	{
		// The list goes in under this screen's own id before the screen opens, and the rows read
		// below show the screen then uses it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio508293/playlist_1", "Audio508293");
		player.get().setPlaylist(expander.addTracks(new String[] {"http://localhost:8089/stream", "missing.mp3"},
				new String[] {"Radio", "Missing"}, new String[] {"", "Hilang"}, new String[] {"stream", "asset"}).build());
		Audio508293 a = open(null);
		select(a, 0, 6);
		View info = shownDialog(R.id.shoutcast_text);
		// The stream row's title begins with its list title, and its shoutcast field begins with
		// the online status string.
		assertTrue(text(info, R.id.title_text).startsWith("Radio"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		select(a, 1, 6);
		info = shownDialog(R.id.description_text);
		// A missing asset falls back to the title and description from the list, hides the artist
		// field and leaves infoTask null.
		assertEquals("Missing", text(info, R.id.title_text));
		assertEquals("Hilang", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull(a.infoTask);
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		// showDialog(3) with no track selected must end in the unable_to_get_track_info toast.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuDownloadsAndDeletesAndTheSyncDropsAVanishedFile() throws Exception
	{
		final Audio508293 a = open(null);
		// The selection starts a FileDownloader intent for row 1, which runWorker then runs.
		select(a, 1, 12);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		assertTrue(cache.get().isDownloaded(URL));

		// the file goes behind the cache's back: the sync run on the next start notices
		assertTrue(new File(cache.get().getFilePath(URL)).delete());
		// A full stop and start cycle runs the sync that notices the file is gone.
		screen.pause().stop().start().resume();
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().getCacheItem(URL).cached;
			}
		});

		// Downloading again through group 11 also starts playback, which runPlayer delivers once
		// the download has run.
		select(a, 1, 11);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		runPlayer();
		assertTrue(player.get().isPlaying());
		assertEquals("Ya Rabbana", player.get().getCurrentItem().title);
		// The track is stopped before the group 19 selection, and the deletion shows as
		// isDownloaded turning false.
		select(a, 1, 17);
		runPlayer();
		select(a, 1, 19);
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().isDownloaded(URL);
			}
		});
	}
}
