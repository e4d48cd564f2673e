/*
 * Robolectric tests for the Audio508303 screen, whose two-track list is built inline and never
 * goes through a playlist manager. Each test opens screens through open, which keeps their
 * controllers for tearDown. It drives the bound AudioService with runPlayer and worker services
 * with runWorker on intents taken by next. Row menus are built as a long press builds them through
 * Menu, and dialogs are awaited with waitFor because tag lookups finish off the main thread. Tests
 * that need remote tracks start the local server themselves.
 */
package com.lanlania.laguRamadhan;

import static com.lanlania.laguRamadhan.ScreenHost.boundCache;
import static com.lanlania.laguRamadhan.ScreenHost.boundPlayer;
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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

/** The jobs of the Audio508303 screen (tracks: lebaran.mp3 asset, ramadhan_tiba.mp3 from the stub server). */
@RunWith(RobolectricTestRunner.class)
public class Audio508303Test
{
	/**
	 * Prefix of the extras the screen puts on player and downloader intents.
	 */
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Remote track served locally: row 1 of the list and the key for the cache and downloader.
	 */
	private static final String URL = "http://localhost:8089/ramadhan_tiba.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every screen opened, including those opened from the notification intent or recreated, so
	 * that tearDown destroys each one.
	 */
	private final List<ActivityController<Audio508303>> screens = new ArrayList<ActivityController<Audio508303>>();
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	/** The row's context menu as a long press builds it. */
	static class Menu extends ContextMenuBuilder
	{
		Menu(Context context)
		{
			super(context);
		}

		MenuItem group(int groupId)
		{
			// Scans in menu order and returns the first item of the group, or null when the row
			// did not offer that group.
			for (int i = 0; i < size(); i++)
				if (getItem(i).getGroupId() == groupId)
					return getItem(i);
			return null;
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// 180000 ms of media duration is what later shows as "3:00". No server is started here;
		// only the tests that fetch remote data start one.
		mediaDuration(180000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		player = boundPlayer();
		cache = boundCache();
	}

	@After
	public void tearDown()
	{
		// server stays null in tests that never start it.
		if (server != null)
			server.stop();
		for (ActivityController<Audio508303> screen : screens)
			screen.pause().stop().destroy();
		stopServices(player, cache);
	}

	private Audio508303 open(Intent intent)
	{
		ActivityController<Audio508303> screen = Robolectric.buildActivity(Audio508303.class, intent).setup();
		screens.add(screen);
		idle();
		return screen.get();
	}

	private Menu menu(Activity a, int position)
	{
		Menu menu = new Menu(a);
		// createContextMenu fills the menu through the row's own context-menu listener, as a long
		// press would.
		row(a, position).createContextMenu(menu);
		return menu;
	}

	/** The icon the row's state view was given (the list is laid out, not redrawn). */
	private int state(Activity a, int position)
	{
		// Resource id of the drawable the icon was created from, compared with the platform
		// download drawables.
		return shadowOf(((ImageView) row(a, position).findViewById(R.id.audio_item_state)).getDrawable()).getCreatedFromResId();
	}

	private void play(Audio508303 a, int position)
	{
		// The click only queues a request to the service. runPlayer executes it, so the player
		// state is settled on return.
		row(a, position).performClick();
		runPlayer(player);
	}

	private static View shownDialog(final int id) throws Exception
	{
		// Waits until the newest dialog is showing and already holds the view id, because info
		// dialogs are filled in after they open.
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id) != null;
			}
		});
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static Playlist list(String[] files, String[] titles, String[] types)
	{
		// Uses the same id as the screen's own list, so a player holding it counts as playing this
		// screen's list. The titles fill both text arguments.
		return new Playlist.PlaylistExpander("Audio508303/playlist_4", "Audio508303").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void launcherOpensTheScreenWithItsListAnIdleBarTheThemeColoursAndNoAd()
	{
		// The activity title is checked with no track loaded and the play button showing.
		Audio508303 a = open(fromLauncher(4));

		assertEquals(a.getString(R.string.Audio508303_activity_title), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Hari Lebaran", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Lagu Idul Fitri", text(row(a, 0), R.id.audio_item_description));
		assertEquals("Ramadhan Tiba", text(row(a, 1), R.id.audio_item_title));
		assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
		// J16: the toolbar swatch colours the bar, the toolbar theme's text colour its controls
		assertEquals(a.getResources().getColor(R.color.primary), ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
		// J17
		assertEquals(AudioManager.STREAM_MUSIC, a.getVolumeControlStream());
		assertEquals(View.GONE, a.findViewById(R.id.contentAdLayout).getVisibility());
		// Nothing is playing yet, so asking for the current track gives only a toast.
		shadowOf(a).clickMenuItem(R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Up goes back to the launcher
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingARowPlaysItAndTheBarFollowsTimePauseBlinkErrorAndTheNotification() throws Exception
	{
		Audio508303 a = open(null);
		play(a, 0);

		assertTrue(player.get().isPlaying());
		assertEquals("Hari Lebaran", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.audio_item_state).getVisibility());
		// 180000 ms shows as "3:00". Idling 3100 ms advances the clock to 3 whole seconds, "0:03".
		assertEquals("3:00", text(a.getWindow().getDecorView(), R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("0:03", text(a.getWindow().getDecorView(), R.id.time_current));

		// the notification opens this screen, which shows the playing track
		Notification notification = shadowOf(player.get()).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Audio508303.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		// Opening the tap intent creates a second screen, which must show the playing track
		// without being told.
		Audio508303 again = open(tap);
		assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
		assertEquals("Hari Lebaran", text(again.getWindow().getDecorView(), R.id.track_title));

		a.findViewById(R.id.pause).performClick();
		runPlayer(player);
		assertTrue(player.get().isPaused());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		View time = a.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While paused, each BlinkTimer period flips the visibility of the current time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.PERIOD_MS));
		assertNotEquals(before, time.getVisibility());

		// a track the player cannot open: stopped, the error in the title line
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
		play(a, 1);
		assertTrue(player.get().isStopped());
		assertEquals(a.getString(R.string.unable_to_play_track, "Ramadhan Tiba"), text(a.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void prevNextMoveTheServiceOrOnlyTheCursorAndStopIsInTheMenu()
	{
		Audio508303 a = open(null);
		play(a, 0);
		a.findViewById(R.id.next).performClick();
		runPlayer(player);
		// Next moves the service to row 1 and the title bar follows.
		assertEquals("Ramadhan Tiba", player.get().getCurrentItem().title);
		assertEquals("Ramadhan Tiba", text(a.getWindow().getDecorView(), R.id.track_title));
		a.findViewById(R.id.prev).performClick();
		runPlayer(player);
		assertEquals("Hari Lebaran", player.get().getCurrentItem().title);
		shadowOf(a).clickMenuItem(R.id.stop);
		runPlayer(player);
		assertTrue(player.get().isStopped());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

		// another list in the player: next moves this list's cursor only, play then starts there
		Playlist other = list(new String[] {"sahur_tiba.mp3"}, new String[] {"Sahur"}, new String[] {"asset"});
		// A different id means the player now holds another list. The screen's own controls then
		// act only on its cursor.
		other.id = "Audio508233/playlist_0";
		player.get().setPlaylist(other);
		a.findViewById(R.id.next).performClick();
		// Next sends no service request. The following play asks for index 1, where the cursor now
		// is.
		assertNull(next(AudioService.class));
		a.findViewById(R.id.play).performClick();
		assertEquals(1, next(AudioService.class).getIntExtra(EXTRA + "TRACK_INDEX", -1));
	}

	@Test
	public void draggingTheBarSeeksOnlyTheScreensOwnList()
	{
		Audio508303 a = open(null);
		play(a, 0);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// A user drag to 65000 ms shows "1:05" and seeks the player.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
		idle();
		assertEquals("1:05", text(a.getWindow().getDecorView(), R.id.time_current));
		assertTrue(player.get().getCurrentPosition() >= 65000);

		player.get().setPlaylist(list(new String[] {"sahur_tiba.mp3"}, new String[] {"Sahur"}, new String[] {"asset"}));
		// After the player's list id changes, a drag to 1000 ms is ignored and the position stays
		// at 65000 or more.
		player.get().getPlaylist().id = "Audio508233/playlist_0";
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
		assertTrue(player.get().getCurrentPosition() >= 65000);
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenusAreKept()
	{
		Audio508303 a = open(null);
		// Shared preferences holding the playlist and repeat modes.
		android.content.SharedPreferences prefs = a.getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", 0);
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		// Each repeat press advances ONE_TRACK → ALL_TRACKS → OFF, with a matching toast.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		for (int i = 0; i < 3; i++)
		{
			a.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
		}
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfTheAssetAndOfTheRemoteFile() throws Exception
	{
		server = startServer();
		Audio508303 a = open(null);
		// Row 0 is the bundled asset, whose tags are read from the file itself.
		select(a, 0, 6);
		View info = shownDialog(R.id.title_text);
		assertEquals("Hari Lebaran", text(info, R.id.title_text));
		assertEquals("Orkes Melayu Lebaran", text(info, R.id.artist_text));
		assertEquals("Idul Fitri", text(info, R.id.album_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("Lagu Idul Fitri", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		a.removeDialog(2);

		select(a, 1, 6);
		// The remote file's tags arrive later, so the wait is for the artist text to become "Band
		// Ramadhan".
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				return d.isShowing() && d.findViewById(R.id.artist_text) != null && "Band Ramadhan".equals(text(d.getWindow().getDecorView(), R.id.artist_text));
			}
		});
		assertEquals("2013", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.year_text));
	}

	@Test
	public void trackInfoOfAStreamAFallbackForAMissingAssetAndAToastWithoutATrack() throws Exception
	{
		server = startServer();
		// the player holds this screen's list (same id) with a stream and a missing asset; the screen takes it
		player.get().setPlaylist(list(new String[] {"http://localhost:8089/stream", "missing.mp3"}, new String[] {"Radio", "Missing"}, new String[] {"stream", "asset"}));
		Audio508303 a = open(null);
		select(a, 0, 6);
		View info = shownDialog(R.id.shoutcast_text);
		assertTrue(text(info, R.id.title_text).startsWith("Radio"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		a.removeDialog(2);

		select(a, 1, 6);
		info = shownDialog(R.id.title_text);
		assertEquals("Missing", text(info, R.id.title_text));
		// For an asset that cannot be read, the dialog keeps the title and hides the tag rows.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		a.removeDialog(2);

		// With no current track, dialog 3 does not open and a toast explains why.
		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private void writeSettings(int mode)
	{
		// Sets the app-op mode that Android consults for the write-settings permission.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void settingASoundAsksForTheSettingsAndStoragePermissionsThenSetsIt() throws Exception
	{
		Audio508303 a = open(null);
		// MODE_ERRORED makes the write-settings check fail. Confirming the dialog then sends the
		// user to system settings with request code 50.
		writeSettings(AppOpsManager.MODE_ERRORED);
		select(a, 0, 2);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(50, settings.requestCode);

		// Allowed before the result is delivered, so the screen's recheck passes and it goes on to
		// ask for storage with request code 2.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A result of 0 is PERMISSION_GRANTED, after which the screen starts SetRingtoneService.
		a.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});

		Intent request = next(SetRingtoneService.class);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", 0));
		// Running the worker writes the track as the default notification sound.
		runWorker(SetRingtoneService.class, request);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareFromARowAddsTheUrlAndTheToolbarFallsBackToTheAppName()
	{
		Audio508303 a = open(null);
		// Sharing row 1 appends the remote URL after the title.
		select(a, 1, 4);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Ramadhan Tiba " + URL, send.getStringExtra(Intent.EXTRA_TEXT));

		// With nothing playing, the toolbar share falls back to the app name. After playing, it
		// uses the asset's title with no URL.
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		play(a, 0);
		shadowOf(a).clickMenuItem(R.id.share);
		assertEquals("Listening to Hari Lebaran", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theListHasNoPlaylistEntrySoItIsBuiltInlineWithoutRefreshReloadOrSave()
	{
		Audio508303 a = open(null);
		assertNull(next(Audio508303_PlaylistManager.class));
		assertNotNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
		assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		// A full stop and restart cycle still sends no manager request.
		screens.get(0).pause().stop().restart().start().resume();
		idle();
		assertNull(next(Audio508303_PlaylistManager.class));
	}

	@Test
	public void autoPlayTrackPlaysOnceAndPauseKeepsTheListState()
	{
		// The AutoPlayTrack extra yields exactly one play request for index 1.
		Audio508303 a = open(new Intent(app, Audio508303.class).putExtra("AutoPlayTrack", 1));
		Intent play = next(AudioService.class);
		assertEquals(1, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		player.get().onStartCommand(play, 0, 1);
		idle();
		ActivityController<Audio508303> screen = screens.get(0);
		screen.pause().stop();
		screen.start().resume();
		idle();
		// Returning to the screen does not play the track again.
		assertNull(next(AudioService.class));

		// Pausing writes the list state to the activity's own preferences: track 1, player
		// "Playing", list index 0.
		screen.pause();
		android.content.SharedPreferences prefs = a.getPreferences(0);
		assertEquals(1, prefs.getInt("currentTrack", -1));
		assertEquals("Playing", prefs.getString("playerState", null));
		assertEquals(0, prefs.getInt("listIndex", -1));
		screen.resume();
	}

	@Test
	public void rowMenuDownloadsCancelsAndDeletesTheRemoteTrack() throws Exception
	{
		server = startServer();
		// a kept-file flag whose file is gone: the screen's cache sync clears it once the list shows
		cache.get().setCurrentFile("audio_cache.dat");
		cache.get().setCacheFlag(URL, true);
		final Audio508303 a = open(null);
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().isDownloaded(URL);
			}
		});
		// An undownloaded remote row offers groups 11 and 14 but not 19.
		Menu menu = menu(a, 1);
		assertNotNull(menu.group(11));
		assertNotNull(menu.group(14));
		assertNull(menu.group(19));

		select(a, 1, 12);
		// the cache broadcasts alone redraw the row: queued, then downloaded
		assertEquals(android.R.drawable.stat_sys_download, state(a, 1));
		// While the download is queued, the row offers group 13 and the cache service shows a
		// downloading notification.
		Intent download = next(FileDownloader.class);
		assertNotNull(menu(a, 1).group(13));
		Notification notification = shadowOf(cache.get()).getLastForegroundNotification();
		assertEquals(a.getString(R.string.status_downloading), notification.extras.getString(Notification.EXTRA_TITLE));
		// Running the downloader completes the file, and the row's icon and menu change to the
		// downloaded set.
		runWorker(FileDownloader.class, download);
		assertTrue(cache.get().isDownloaded(URL));
		assertEquals(android.R.drawable.stat_sys_download_done, state(a, 1));
		menu = menu(a, 1);
		assertNull(menu.group(12));
		assertNotNull(menu.group(18));
		assertNotNull(menu.group(19));

		// Group 19 removes the file off the main thread, so the test waits until the cache no
		// longer reports it.
		select(a, 1, 19);
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().isDownloaded(URL);
			}
		});
		assertNotNull(menu(a, 1).group(12));

		// A new download request followed by group 13 produces the downloader's CANCEL action.
		select(a, 1, 12);
		assertNotNull(next(FileDownloader.class));
		select(a, 1, 13);
		assertEquals("com.lanlania.laguRamadhan.FileDownloader.action.CANCEL", next(FileDownloader.class).getAction());
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFileWhichTheRowMenuPausesRewindsAndStops() throws Exception
	{
		server = startServer();
		Audio508303 a = open(null);
		// The download is run and then the player is run, so the cached file plays from disk
		// rather than as a stream.
		select(a, 1, 11);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		runPlayer(player);
		assertTrue(player.get().isPlaying());
		assertFalse(player.get().isStreaming());
		assertEquals("Ramadhan Tiba", player.get().getCurrentItem().title);

		// After 5 s of playback, group 18 brings the position back under 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		select(a, 1, 18);
		assertTrue(player.get().getCurrentPosition() < 1000);
		select(a, 1, 16);
		runPlayer(player);
		assertTrue(player.get().isPaused());
		select(a, 1, 15);
		runPlayer(player);
		assertTrue(player.get().isPlaying());
		select(a, 1, 17);
		runPlayer(player);
		assertTrue(player.get().isStopped());
	}


	/**
	 * Robolectric's ShadowActivity keeps managed dialogs per activity and does not save them, so
	 * the test shows them on the new activity the way Android's restore of managed dialogs does.
	 */
	@Test
	public void rotationBringsBackTheLookupTheInfoDialogAndTheTitle() throws Exception
	{
		Audio508303 a = open(null);
		play(a, 0);
		// The lookup starts before the recreate, so the restored screen must carry it over.
		a.onContextItemSelected(menu(a, 0).group(6));
		ActivityController<Audio508303> screen = screens.get(0);
		screen.recreate();
		a = screen.get();
		a.showDialog(3);
		View info = shownDialog(R.id.artist_text);
		assertEquals("Orkes Melayu Lebaran", text(info, R.id.artist_text));
		assertEquals("Hari Lebaran", text(a.getWindow().getDecorView(), R.id.track_title));

		screen.recreate();
		a = screen.get();
		a.showDialog(2);
		info = shownDialog(R.id.artist_text);
		assertEquals("Hari Lebaran", text(info, R.id.title_text));
		assertEquals("Orkes Melayu Lebaran", text(info, R.id.artist_text));

		// restored while the manager is still loading the list: the asset is looked up all the same
		a.onContextItemSelected(menu(a, 0).group(6));
		// Marks the list as still loading in the manager's preferences before the recreate.
		app.getSharedPreferences("com.lanlania.laguRamadhan.Audio508303.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		screen.recreate();
		a = screen.get();
		a.removeDialog(2);
		a.showDialog(3);
		assertEquals("Orkes Melayu Lebaran", text(shownDialog(R.id.artist_text), R.id.artist_text));
	}

}
