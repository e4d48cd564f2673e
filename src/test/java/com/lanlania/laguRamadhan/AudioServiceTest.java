/*
 * Tests AudioService playback against Robolectric's ShadowMediaPlayer. Three packaged assets are
 * registered as media lasting DURATION ms, a local receiver flattens the player's broadcasts into
 * the events list, and each test sends start intents and then idles the main looper so that
 * preparing, playing and broadcasts all run. playToEnd moves the looper clock past a track's
 * length to trigger completion. Teardown destroys the service, unregisters the receiver, drops the
 * shared cache map and resets DataSource's static transform.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * Parallel arrays: ASSETS[i] is given the title TITLES[i].
	 */
	private static final String[] ASSETS = {"sahur_tiba.mp3", "buka_puasa.mp3", "lebaran.mp3"};
	private static final String[] TITLES = {"Sahur Tiba", "Buka Puasa", "Lebaran"};
	/**
	 * Length in ms that every registered asset reports; playToEnd runs 10 ms beyond it.
	 */
	private static final int DURATION = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	//	"Preparing", "Playing", ... for STATE_CHANGED; "text:", "error:" + the extra; "track"
	private final List<String> events = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Suffix checks choose the entry; POSITION_CHANGED and TRACK_CHANGED both fall through
			// and are logged as "track".
			if (action.endsWith("STATE_CHANGED"))
				events.add(intent.getStringExtra(EXTRA + "STATE"));
			else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED"))
				events.add("text:" + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
			else if (action.endsWith("ERROR"))
				events.add("error:" + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
			else
				events.add("track");
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception
	{
		//	Asset descriptors differ per openFd; the offset in the package tells the files apart
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
		{
			@Override
			public String toString(FileDescriptor fd, long offset)
			{
				// The key depends only on the start offset, so a descriptor opened again later for
				// the same asset matches the media info registered below.
				return "asset@" + offset;
			}
		});
		for (String asset : ASSETS)
		{
			AssetFileDescriptor afd = app.getAssets().openFd(asset);
			// MediaInfo(DURATION, 0) gives every asset a 1000 ms length and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			afd.close();
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("com.lanlania.laguRamadhan.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// A single "asset" type is stretched to all three tracks by build.
		playlist = build("Test/playlist_0", ASSETS, TITLES, "asset");
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCache("audio_cache.dat", null);
		DataSource.reset();
	}

	/**
	 * Copies the last given type into every remaining slot: {"url", "stream"} for two files maps
	 * one to one, and {"asset"} for three files gives asset three times. At least one type is
	 * required, since with none the index would be -1.
	 */
	private Playlist build(String id, String[] files, String[] titles, String... types)
	{
		String[] allTypes = new String[files.length];
		for (int i = 0; i < files.length; i++)
			allTypes[i] = types[Math.min(i, types.length - 1)];
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = id;
		// The owner class becomes the screen that the notification opens.
		expander.ownerClassName = MainActivity.class.getName();
		return expander.addTracks(files, titles, new String[files.length], allTypes).build();
	}

	private void command(String action, int index)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		// Every command uses start id 1 and always carries TRACK_INDEX, then idles so the
		// broadcasts it causes are recorded before returning.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	private void play(int index)
	{
		command(service.getPlayAction(), index);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playToEnd()
	{
		// Clears the log first, so only what completion causes is left to assert.
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
	}

	@Test
	public void playPreparesThenPlaysWithTheTitle()
	{
		play(1);
		// The track broadcast comes first, then Preparing, and the title is sent before Playing.
		assertEquals(Arrays.asList("track", "Preparing", "text:Buka Puasa", "Playing"), events);
		assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
		assertEquals("Buka Puasa", service.getNowPlayingText());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(DURATION, service.getDuration());
	}

	@Test
	public void pauseThenPlayResumesTheSameTrack()
	{
		play(0);
		// Lets 400 ms of playback pass, so resuming from the start would show as a position below
		// 400.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		events.clear();
		command(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		play(0);
		assertEquals(Arrays.asList("Paused", "Playing"), events);
		assertTrue(service.getCurrentPosition() >= 400);
	}

	@Test
	public void nextAndPreviousMoveTheTrack()
	{
		play(0);
		command(service.getNextAction(), 0);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Buka Puasa", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		// Two Previous commands from index 1 leave the list at index 0, still playing.
		command(service.getPreviousAction(), 0);
		command(service.getPreviousAction(), 0);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode()
	{
		play(0);
		// With the default repeat mode the end of track 0 moves on to track 1 and keeps playing.
		playToEnd();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same index.
		playToEnd();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		// ALL_TRACKS wraps from the last track back to index 0.
		playToEnd();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		// With OFF the end of the last track only stops playback, logging nothing but "Stopped".
		playToEnd();
		assertEquals(Arrays.asList("Stopped"), events);
		assertTrue(service.isStopped());
	}

	@Test
	public void stopReleasesTheTrackAndTheNotification()
	{
		play(0);
		command(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		// -1 is the position reported once no track is held.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aSourceThatFailsReportsAnErrorAfterStopping()
	{
		service.setPlaylist(build("Test/playlist_1", new String[] {"missing.mp3"}, new String[] {"Missing"}, "asset"));
		play(0);
		// The failed source broadcasts Stopped before the error, and the message carries the track
		// title.
		assertEquals(Arrays.asList("track", "Preparing", "text:Missing", "Stopped", "error:Unable to play Missing"), events);
		assertTrue(service.isStopped());
	}

	@Test
	public void theNotificationOpensThePlaylistScreen()
	{
		play(0);
		// The notification's tap target is the playlist's owner activity, marked with a
		// fromNotification extra.
		PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
		Intent intent = shadowOf(tap).getSavedIntent();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("fromNotification", false));
		assertTrue(shadowOf(tap).isActivityIntent());

		//	A reloaded copy of the list without an owner keeps it
		Playlist copy = build("Test/playlist_0", ASSETS, TITLES, "asset");
		copy.ownerClassName = null;
		service.setPlaylist(copy);
		// The copy has the same id as the playing list, so setPlaylist fills its missing owner
		// from that list.
		assertEquals(MainActivity.class.getName(), copy.ownerClassName);
	}

	@Test
	public void playForAnotherPlaylistLoadsItThenPlaysTheCachedFileOrTheStream() throws Exception
	{
		// No server runs here: these URLs and the cached path serve only as ShadowMediaPlayer
		// data-source keys, with the stream given a 60000 ms length.
		String file = "http://localhost:8089/tombo_ati.mp3";
		String stream = "http://localhost:8089/stream";
		AudioCacheMap cache = new AudioCacheMap(16, null);
		cache.setPath(file, "/data/cache/tombo_ati.mp3");
		cache.setCached(file, true);
		// Registering the map under the shared name lets the service find the cached copy of the
		// file URL.
		AudioCacheService.registerCache("audio_cache.dat", cache);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/cache/tombo_ati.mp3"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));

		Intent load = new Intent("com.lanlania.laguRamadhan.Test.PlaylistManager.action.LOAD", null, app, AudioService.class);
		Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", 1);
		intent.putExtra(EXTRA + "PLAYLIST_ID", "Test/playlist_2");
		intent.putExtra(EXTRA + "TITLE", "Tombo Ati");
		intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// The playlist id differs from the one loaded, so the service fires the load PendingIntent
		// and stays stopped until the list arrives.
		service.onStartCommand(intent, 0, 1);
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		//	The loaded copy has the tracks in another order (shuffled meanwhile): the title finds the track
		Playlist reordered = build("Test/playlist_2", new String[] {file, stream}, new String[] {"Tombo Ati", "Radio"}, "url", "stream");
		// Index 1 was asked for, but in the loaded copy "Tombo Ati" is at index 0, and it is still
		// the track chosen.
		AudioService.onPlaylistLoaded(reordered);
		idle();
		assertSame(reordered, service.getPlaylist());
		assertEquals("Tombo Ati", service.getNowPlayingText());
		assertTrue(service.isPlaying() && !service.isStreaming());

		// The next track is the stream, so the player now reports that it is streaming.
		command(service.getNextAction(), 0);
		assertEquals("Radio", service.getNowPlayingText());
		assertTrue(service.isPlaying() && service.isStreaming());
	}
}
