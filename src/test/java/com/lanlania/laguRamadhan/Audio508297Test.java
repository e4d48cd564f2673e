/*
 * Robolectric tests of the Audio508297 screen, opened from the launcher or by intent, against the
 * stub server, a bound AudioService and AudioCacheService and mounted external storage. Every
 * screen opened goes into a list, so tearDown can finish each one before the services stop and the
 * server closes. ScreenHost helpers select row menu items, deliver queued player intents and run
 * downloader work; local helpers read the player bar and wait until the info dialog shows an
 * expected value. Tests cover taps, seeking, next and pause, cursor moves while another list
 * plays, shuffle and repeat settings, and track info for tags, a stream, a missing asset and no
 * track. They also cover the alarm and share requests, download-and-play, delete, the cache sync
 * on restart, and auto-play with recreation.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.close;
import static com.lanlania.laguRamadhan.ScreenHost.fromLauncher;
import static com.lanlania.laguRamadhan.ScreenHost.idle;
import static com.lanlania.laguRamadhan.ScreenHost.mediaDuration;
import static com.lanlania.laguRamadhan.ScreenHost.next;
import static com.lanlania.laguRamadhan.ScreenHost.row;
import static com.lanlania.laguRamadhan.ScreenHost.runPlayer;
import static com.lanlania.laguRamadhan.ScreenHost.runWorker;
import static com.lanlania.laguRamadhan.ScreenHost.select;
import static com.lanlania.laguRamadhan.ScreenHost.startServer;
import static com.lanlania.laguRamadhan.ScreenHost.stopServices;
import static com.lanlania.laguRamadhan.ScreenHost.text;
import static com.lanlania.laguRamadhan.ScreenHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** Audio508297 where its code differs from Audio508303's (tracks: sholawat_badar.mp3 asset, tombo_ati.mp3 from the stub server). */
@RunWith(RobolectricTestRunner.class)
public class Audio508297Test
{
	/**
	 * Prefix of the extra keys read back from AudioService intents.
	 */
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Url of row 1, also the cache key checked after download and delete.
	 */
	private static final String URL = "http://localhost:8089/tombo_ati.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every controller built here, so tearDown can destroy any screen a test left open, the
	 * recreated one included.
	 */
	private final List<ActivityController<Audio508297>> screens = new ArrayList<ActivityController<Audio508297>>();
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception
	{
		server = startServer();
		// A 180000 ms duration, so the 65000 ms seek below falls inside the track.
		mediaDuration(180000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// Screens are destroyed in the order they were opened, before the services go away.
		for (ActivityController<Audio508297> screen : screens)
			screen.pause().stop().destroy();
		stopServices(player, cache);
		server.stop();
	}

	private Audio508297 open(Intent intent)
	{
		// The controller is listed as soon as it is built, so tearDown still finds it if an
		// assertion later fails.
		ActivityController<Audio508297> screen = Robolectric.buildActivity(Audio508297.class, intent).setup();
		screens.add(screen);
		idle();
		return screen.get();
	}

	private static String bar(Activity a, int id)
	{
		// Reads a field of the activity's own window, such as the player bar, rather than a row or
		// a dialog.
		return text(a.getWindow().getDecorView(), id);
	}

	private void play(Audio508297 a, int position)
	{
		// The tap only queues the play intent, so runPlayer must follow for the service to act on
		// it.
		row(a, position).performClick();
		runPlayer(player);
	}

	/** The info dialog once its field shows that text. */
	private static View info(final int id, final String expected) throws Exception
	{
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				// Matches by prefix, so a value with appended detail, such as the stream status,
				// still counts; the dialog must also be showing and hold that field.
				return d != null && d.isShowing() && d.findViewById(id) != null && ((TextView) d.findViewById(id)).getText().toString().startsWith(expected);
			}
		});
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void launcherOpensItAndATapPlaysNextPausesAndSeeks()
	{
		// fromLauncher(2) builds the opening intent, and the toolbar must show this screen's own
		// title.
		Audio508297 a = open(fromLauncher(2));
		assertEquals(a.getString(R.string.Audio508297_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Sholawat Badar", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Tombo Ati", text(row(a, 1), R.id.audio_item_title));
		assertEquals(a.getString(R.string.no_track), bar(a, R.id.track_title));
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));

		play(a, 0);
		assertTrue(player.get().isPlaying());
		assertEquals("Sholawat Badar", bar(a, R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
		// Reports a user seek to 65000 ms; 65 s is 1 minute 5 seconds, which the bar shows as
		// 1:05.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 65000, true);
		idle();
		assertEquals("1:05", bar(a, R.id.time_current));
		// The player's position must reach at least the seek target.
		assertTrue(player.get().getCurrentPosition() >= 65000);

		// Next moves from row 0 to row 1, Tombo Ati.
		a.findViewById(R.id.next).performClick();
		runPlayer(player);
		assertEquals("Tombo Ati", player.get().getCurrentItem().title);
		a.findViewById(R.id.pause).performClick();
		runPlayer(player);
		assertTrue(player.get().isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void withAnotherListPlayingNextMovesOnlyTheCursorAndShuffleRepeatAreKept()
	{
		Audio508297 a = open(null);
		// This list carries another screen's id and goes into the player after open, so the clicks
		// below work against a list this screen does not own.
		Playlist other = new Playlist.PlaylistExpander("Audio508233/playlist_0", "other").addTracks(new String[] {"sahur_tiba.mp3"}, new String[] {"Sahur"}, new String[] {""}, new String[] {"asset"}).build();
		player.get().setPlaylist(other);
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		// Two nexts start no service. On this two-row list they leave the cursor at 1, the last
		// index, which play then sends as TRACK_INDEX.
		assertNull(next(AudioService.class));
		a.findViewById(R.id.play).performClick();
		assertEquals(1, next(AudioService.class).getIntExtra(EXTRA + "TRACK_INDEX", -1));

		// Shuffle and repeat settings are read back from this shared preferences file.
		android.content.SharedPreferences prefs = a.getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", 0);
		// A shuffle click shows the shuffle-on toast, stores SHUFFLE and sets the player's shuffle
		// mode.
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		// One repeat click stores ONE_TRACK, and the menu item then sets all-track repeat on the
		// player.
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
	}

	@Test
	public void trackInfoLoadListenerShowsTheTagsOfTheAssetAndOfTheRemoteFile() throws Exception
	{
		Audio508297 a = open(null);
		select(a, 0, 6);
		// Waiting on the artist value makes sure the asset's tag has been read before the other
		// fields are checked.
		View info = info(R.id.artist_text, "Majelis Sholawat");
		assertEquals("Sholawat Badar", text(info, R.id.title_text));
		assertEquals("Sholawat Nabi", text(info, R.id.album_text));
		assertEquals("2017", text(info, R.id.year_text));
		assertEquals("Sholawat pilihan", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// The dialog is closed before the next row's info is asked for.
		close(a);

		select(a, 1, 6);
		// The remote row's tag comes from the served file, and the wait covers that fetch.
		info = info(R.id.artist_text, "Pesantren Al-Falah");
		assertEquals("2014", text(info, R.id.year_text));
	}

	@Test
	public void streamInfoMissingAssetFallbackAndNoItemToastComeFromTheHelperClasses() throws Exception
	{
		// the player holds this screen's list (same id): a stream and a missing asset
		player.get().setPlaylist(new Playlist.PlaylistExpander("Audio508297/playlist_2", "Audio508297").addTracks(new String[] {"http://localhost:8089/stream", "missing.mp3"},
				new String[] {"Radio", "Missing"}, new String[] {"", "gone"}, new String[] {"stream", "asset"}).build());
		Audio508297 a = open(null);
		select(a, 0, 6);
		// The stream row's shoutcast field must start with the online status string.
		View info = info(R.id.shoutcast_text, a.getString(R.string.metadata_status_online));
		assertTrue(text(info, R.id.title_text).startsWith("Radio"));
		close(a);

		select(a, 1, 6);
		info = info(R.id.title_text, "Missing");
		// The missing asset falls back to the description from the list and hides the artist
		// field.
		assertEquals("gone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		close(a);

		// showDialog(3) with no row selected must end in the unable_to_get_track_info toast.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmSoundGoesToSetRingtoneServiceAndShareAddsTheUrl()
	{
		// Allows the write-settings app op and grants storage permission before the screen opens,
		// so the alarm request can reach SetRingtoneService.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio508297 a = open(null);
		// Row 0's selection starts SetRingtoneService with the alarm type and the row's AudioItem,
		// whose uri is the asset name.
		select(a, 0, 3);
		Intent request = next(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_ALARM, request.getIntExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("sholawat_badar.mp3", ((AudioItem) request.getParcelableExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM")).uri);

		select(a, 1, 4);
		// Sharing the remote row adds its url after the title.
		assertEquals("Listening to Tombo Ati " + URL, shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadAndPlayCarriesItsManagerThenRewindStopAndDelete() throws Exception
	{
		Audio508297 a = open(null);
		select(a, 1, 11);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		// The finished download starts a play intent carrying this screen's manager prefix and
		// list id.
		Intent playAfter = next(AudioService.class);
		assertEquals(Audio508297_PlaylistManager.getActionPrefix(), playAfter.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		assertEquals("Audio508297/playlist_2", playAfter.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Delivers that intent first, then any intents it led to.
		player.get().onStartCommand(playAfter, 0, 1);
		runPlayer(player);
		assertTrue(player.get().isPlaying());
		// Playback comes from the downloaded file, so the player must not be streaming.
		assertFalse(player.get().isStreaming());

		// Moves the clock 5000 ms so the rewind below has a position to go back from.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000));
		select(a, 1, 18);
		assertTrue(player.get().getCurrentPosition() < 1000);
		select(a, 1, 17);
		runPlayer(player);
		assertTrue(player.get().isStopped());
		// With the track stopped, group 19 removes the download, and the wait ends once the cache
		// no longer reports it.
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

	@Test
	public void cacheSyncOnStartClearsADownloadWhoseFileIsGone() throws Exception
	{
		Audio508297 a = open(null);
		select(a, 1, 12);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		assertTrue(cache.get().isDownloaded(URL));
		// Deleting the file behind the cache leaves the entry marked downloaded until the screen
		// restarts.
		assertTrue(new File(cache.get().getFilePath(URL)).delete());

		ActivityController<Audio508297> screen = screens.get(0);
		// Restarting the first screen runs the cache sync that drops the entry.
		screen.pause().stop().start().resume();
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().isDownloaded(URL);
			}
		});
	}

	@Test
	public void autoPlayOnceKeepsStateOnPauseAndRotationBringsTheInfoBack() throws Exception
	{
		Audio508297 a = open(new Intent(app, Audio508297.class).putExtra("AutoPlayTrack", 1));
		// Opening with AutoPlayTrack queues a play intent for row 1, which is delivered by hand.
		Intent play = next(AudioService.class);
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		player.get().onStartCommand(play, 0, 1);
		idle();
		ActivityController<Audio508297> screen = screens.get(0);
		screen.pause();
		assertEquals(1, a.getPreferences(0).getInt("currentTrack", -1));
		assertEquals("Playing", a.getPreferences(0).getString("playerState", null));
		// Stopping and starting again must not queue a second play intent.
		screen.stop().start().resume();
		idle();
		assertNull(next(AudioService.class));

		select(a, 0, 6);
		// recreate replaces the activity while the info dialog is requested, so a must point at
		// the new instance, which must show the dialog again and keep the playing track in its
		// bar.
		screen.recreate();
		a = screen.get();
		assertEquals("Majelis Sholawat", text(info(R.id.artist_text, "Majelis Sholawat"), R.id.artist_text));
		assertEquals("Tombo Ati", bar(a, R.id.track_title));
	}
}
