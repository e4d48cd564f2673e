/*
 * Robolectric tests drive the Audio508233 screen against an AudioService and AudioCacheService
 * that setUp creates before any activity exists, so the screen binds to those instances. The
 * helpers start the screen through an ActivityController, pick context-menu items by group and
 * row, and pull intents for one service off the application's started-service queue. The tests
 * check track info and sharing for asset and url rows, the cache check against files on disk,
 * download-and-play, cursor moves while another list plays, saved player state and playlist
 * expansion. tearDown runs in reverse order and resets the static DataSource and current playlist,
 * so one test's setup cannot reach the next.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.runWorker;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanlania.laguRamadhan.CacheItem.CacheState;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.util.Arrays;

import server.StubServer;

// Audio508233: two ID3-tagged asset tracks and one url track on the stub server (port 8089, as in its arrays)
@RunWith(RobolectricTestRunner.class)
public class Audio508233Test
{
	/**
	 * Url of the remote track, which is row 2; it appears in the share text and is the cache key
	 * for downloads.
	 */
	private static final String TOMBO = "http://localhost:8089/tombo_ati.mp3";
	/**
	 * Prefix of the extra keys read back from AudioService intents, joined with names such as
	 * TRACK_INDEX or PLAYLIST_ID.
	 */
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created in setUp before start, so the activity finds these service instances when it binds.
	 */
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio508233> controller;
	private Audio508233 activity;
	private StubServer server;

	@Before
	public void setUp()
	{
		audio = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// The activity runs through its end of life before the services stop, so it unbinds from
		// services that still exist.
		if (controller != null)
			controller.pause().stop().destroy();
		stopServices(audio, cache);
		if (server != null)
			server.stop();
		// Both of these are static, so a transform or list left by one test would otherwise carry
		// into the next.
		DataSource.reset();
		Audio508233_PlaylistManager.setCurrentPlaylist(null);
	}

	private void start()
	{
		// setup drives the activity through create, start and resume, and idle then runs the work
		// those callbacks posted before the test looks at the screen.
		controller = Robolectric.buildActivity(Audio508233.class).setup();
		activity = controller.get();
		idle();
	}

	private boolean select(int group, int position)
	{
		// The row position goes in as the item id and the action as the group id, which is how
		// these tests address the activity's context menu.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return activity.onContextItemSelected(item);
	}

	private Intent nextStarted(Class<?> serviceClass)
	{
		Intent intent;
		// Drains the queue and drops intents for other services until one for serviceClass turns
		// up, so anything skipped is gone for later calls; returns null once the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	// Opens the track info of a row, reads the dialog, then closes it with OK
	private String[] trackInfo(int position) throws Exception
	{
		assertTrue(select(6, position));
		// The tags may be read after the selection returns, so the helper waits for the flag the
		// activity keeps while the dialog is up.
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return activity.showingTrackInfo;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The fields are read as title, artist, album, year and description, the same order the
		// tests use for their expected strings.
		String[] shown = {text(dialog, R.id.title_text), text(dialog, R.id.artist_text),
				text(dialog, R.id.album_text), text(dialog, R.id.year_text), text(dialog, R.id.description_text)};
		// Pressing OK must clear showingTrackInfo, and the check comes after idle has run the
		// queued callbacks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(activity.showingTrackInfo);
		// Robolectric calls onPrepareDialog only when it creates a managed dialog
		activity.removeDialog(2);
		return shown;
	}

	private static String text(Dialog dialog, int id)
	{
		// Fails with a cast or null error if that id is not a TextView in the dialog.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTheTagOfAnAssetAndOfAUrlTrack() throws Exception
	{
		// The url row's tags come over HTTP, so the stub server must be running before the screen
		// starts.
		server = startServer();
		start();

		String[] asset = trackInfo(0);
		assertEquals("[Marhaban Ya Ramadhan, Nasyid Al-Huda, Ramadhan Kareem, 2019, Menyambut bulan suci]",
				Arrays.toString(asset));
		// Row 0 is an asset and row 2 the url track, so both tag sources are covered.
		String[] remote = trackInfo(2);
		assertEquals("[Tombo Ati, Pesantren Al-Falah, Obat Hati, 2014, Lagu penenang hati]",
				Arrays.toString(remote));
		// No row may stay selected once the dialog is closed.
		assertEquals(null, activity.selectedItem);
	}

	@Test
	public void sharingATrackAddsTheUrlOnlyForTheRemoteOne()
	{
		start();

		select(4, 0);
		// Each selection starts one activity, and reading the next started intent right after it
		// keeps each intent paired with its row.
		Intent asset = shadowOf(activity).getNextStartedActivity();
		select(4, 2);
		Intent remote = shadowOf(activity).getNextStartedActivity();

		assertEquals(Intent.ACTION_SEND, asset.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Marhaban Ya Ramadhan"), asset.getStringExtra(Intent.EXTRA_TEXT));
		// Only the url row adds its url after the title inside the listening_to text.
		assertEquals(activity.getString(R.string.listening_to, "Tombo Ati " + TOMBO), remote.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theCacheIsCheckedAgainstItsFilesOnceTheCacheServiceConnects() throws Exception
	{
		// Seeds the map before the screen opens: an asset marked downloaded whose file exists, and
		// the url marked cached whose file was never created.
		File kept = new File(app.getFilesDir(), "kept.mp3");
		assertTrue(kept.createNewFile());
		AudioCacheMap map = new AudioCacheMap(16, null);
		map.setPath("sahur_tiba.mp3", kept.getPath());
		map.setStatus("sahur_tiba.mp3", CacheState.DOWNLOADED);
		map.setPath(TOMBO, new File(app.getFilesDir(), "gone.mp3").getPath());
		map.setCached(TOMBO, true);
		AudioCacheService.registerCache("audio_cache.dat", map);

		start();

		final AudioCacheService service = cache.get();
		// Once the screen's cache connection triggers the check, only the entry whose file is
		// missing may lose its downloaded state.
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return service.isDownloaded("sahur_tiba.mp3") && !service.isDownloaded(TOMBO);
			}
		});
	}

	@Test
	public void downloadAndPlayPlaysTheUrlTrackOfThisListOnceDownloaded() throws Exception
	{
		server = startServer();
		start();
		// Drops the intents sent at startup, so the queue holds only what the download produces.
		shadowOf(app).clearStartedServices();

		assertTrue(select(11, 2));
		// Runs the FileDownloader intent that the selection started, so the file comes from the
		// stub server before the checks below.
		runWorker(FileDownloader.class, nextStarted(FileDownloader.class));

		assertTrue(cache.get().isDownloaded(TOMBO));
		// The finished download is expected to start a play intent for the same row, list and
		// title.
		Intent play = nextStarted(AudioService.class);
		assertNotNull(play);
		assertEquals("com.lanlania.laguRamadhan.audio.action.PLAY", play.getAction());
		assertEquals(2, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Audio508233/playlist_0", play.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Audio508233_PlaylistManager.getActionPrefix(), play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		assertEquals("Tombo Ati", play.getStringExtra(EXTRA + "TITLE"));
	}

	@Test
	public void prevAndNextMoveOnlyTheCursorWhileAnotherListPlays()
	{
		// Another screen's list is loaded into the player before this screen opens, so this
		// screen's list is not the one playing.
		Playlist other = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio508293_track_files,
				R.array.Audio508293_track_titles, R.array.Audio508293_track_descriptions, R.array.Audio508293_track_types).build();
		audio.get().setPlaylist(other);
		start();
		shadowOf(app).clearStartedServices();

		// The expected cursor of 1 on this three-row list fits a cursor that starts at 0 and stops
		// at the last index: 0, 1, 2, 2, then 1 after prev.
		for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev})
			activity.onClick(activity.findViewById(id));
		// None of the clicks may start the service or replace the player's list, because that list
		// belongs to another screen.
		assertEquals(null, nextStarted(AudioService.class));
		assertEquals(other, audio.get().getPlaylist());

		// play starts the list at its cursor
		activity.onClick(activity.findViewById(R.id.play));
		assertEquals(1, nextStarted(AudioService.class).getIntExtra(EXTRA + "TRACK_INDEX", -1));
	}

	@Test
	public void tappingARowPlaysItAndPauseKeepsTheStateForTheList() throws Exception
	{
		// each openFd gives a new descriptor: the asset's offset names the media
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
		{
			@Override
			public String toString(FileDescriptor fd, long offset)
			{
				// Each descriptor is named by its offset alone, so the descriptor the player opens
				// later maps to the same MediaInfo key as the one registered here.
				return "asset@" + offset;
			}
		});
		AssetFileDescriptor afd = app.getAssets().openFd("sahur_tiba.mp3");
		// Registers a 5000 ms duration under that data source; ShadowMediaPlayer needs media info
		// for a source before it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		afd.close();
		start();
		shadowOf(app).clearStartedServices();

		// Row 1 is the sahur_tiba.mp3 asset registered above.
		activity.onItemClick(1);
		// The activity only queues the service start, so the play intent is delivered by hand for
		// the service to act on.
		audio.withIntent(nextStarted(AudioService.class)).startCommand(0, 1);
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return audio.get().isPlaying();
			}
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Sahur Tiba", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

		// Pausing the activity writes the player state and track to its preferences; resume then
		// puts it back for tearDown.
		controller.pause();
		SharedPreferences prefs = activity.getPreferences(0);
		assertEquals("Playing", prefs.getString("playerState", null));
		assertEquals(1, prefs.getInt("currentTrack", -1));
		controller.resume();
	}

	@Test
	public void aLoadWithoutASavedListExpandsTheArraysThroughTheManager() throws Exception
	{
		start();
		// Keeps the list the player held right after start, to compare it with the one the
		// expansion builds.
		Playlist shown = audio.get().getPlaylist();
		shadowOf(app).clearStartedServices();

		// the load AudioService fires for this list (PLAYLIST_LOAD_INTENT) finds no file
		runWorker(Audio508233_PlaylistManager.class, Audio508233_PlaylistManager.createLoadIntent(app, "Audio508233_playlist.json"));
		// With no saved file, the load hands off to an EXPAND intent for the same manager, which
		// runs next.
		Intent expand = nextStarted(Audio508233_PlaylistManager.class);
		assertEquals("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.action.EXPAND", expand.getAction());
		runWorker(Audio508233_PlaylistManager.class, expand);

		Playlist expanded = Audio508233_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio508233/playlist_0", expanded.id);
		assertEquals(3, expanded.size());
		// The expansion must produce a new list object, not the one shown at startup.
		assertTrue(expanded != shown);
		// the activity hands the expanded list to the service that held its old one
		assertEquals(expanded, audio.get().getPlaylist());
		// After the expansion the manager reports the list as saved.
		assertEquals(PlaylistStatus.SAVED, Audio508233_PlaylistManager.readStatus(app));
	}
}
