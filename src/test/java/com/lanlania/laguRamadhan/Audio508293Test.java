package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import server.StubServer;

/** Where Audio508293 differs from 303: its own callbacks $16..$19, a list built inline, its cache calls (tracks: buka_puasa.mp3 asset, ya_rabbana.mp3 with an ID3v1 tag). */
@RunWith(RobolectricTestRunner.class)
public class Audio508293Test
{
	private static final String URL = "http://localhost:8089/ya_rabbana.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio508293> screen;

	interface Check
	{
		boolean ok();
	}

	@Before
	public void setUp() throws Exception
	{
		// the tracks name port 8089; another test run may hold it for a while
		for (int tries = 0; server == null; tries++)
		{
			try
			{
				server = new StubServer(8089, new File("stubs/www"));
			}
			catch (java.net.BindException e)
			{
				if (tries == 1200)
					throw e;
				Thread.sleep(100);
			}
		}
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.lanlania.laguRamadhan.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	@After
	public void tearDown()
	{
		if (screen != null)
			screen.pause().stop().destroy();
		player.destroy();
		cache.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		server.stop();
	}

	private Audio508293 open(Intent intent)
	{
		screen = Robolectric.buildActivity(Audio508293.class, intent).setup();
		idle();
		return screen.get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Check check) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	private Intent next(Class<?> type)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	private void runPlayer()
	{
		Intent intent;
		while ((intent = next(AudioService.class)) != null)
			player.get().onStartCommand(intent, 0, 1);
		idle();
	}

	private static void runWorker(Class<? extends IntentService> worker, Intent intent) throws Exception
	{
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(worker, intent).create().get(), intent);
		idle();
	}

	private static View row(Activity a, int position)
	{
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1500);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void select(Audio508293 a, int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
			{
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no group " + group);
	}

	private static View shownDialog(final int id) throws Exception
	{
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(id) != null && ((TextView) d.findViewById(R.id.title_text)).length() > 0;
			}
		});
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
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
		assertEquals("Audio508293/playlist_1", player.get().getPlaylist().id);
		screen.pause().stop();
		assertNull(next(Audio508293_PlaylistManager.class));
		screen.start().resume();
	}

	@Test
	public void aRowPlaysAndItsMenuPausesRewindsAndStopsIt()
	{
		Audio508293 a = open(null);
		row(a, 0).performClick();
		runPlayer();
		assertTrue(player.get().isPlaying());
		assertEquals("Buka Puasa", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		select(a, 0, 18);
		idle();
		assertTrue(player.get().getCurrentPosition() < 1000);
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
		Audio508293 a = open(new Intent(app, Audio508293.class).putExtra("AutoPlayTrack", 1));
		runPlayer();
		assertEquals("Ya Rabbana", player.get().getCurrentItem().title);
		screen.pause();
		assertEquals(1, a.getPreferences(0).getInt("currentTrack", -1));
		assertEquals("Playing", a.getPreferences(0).getString("playerState", null));
		screen.stop().start().resume();
		idle();
		Intent intent;
		while ((intent = next(AudioService.class)) != null)
			assertFalse(intent.getAction().endsWith("PLAY"));
	}

	@Test
	public void trackInfoTakesTheItemsTitleWithTheAssetsTagsAndTheRemoteID3v1Tag() throws Exception
	{
		Audio508293 a = open(null);
		select(a, 0, 6);
		View info = shownDialog(R.id.artist_text);
		assertEquals("Buka Puasa", text(info, R.id.title_text));
		assertEquals("Kasidah Nurul Iman", text(info, R.id.artist_text));
		assertEquals("Berbuka", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("Menjelang berbuka", text(info, R.id.description_text));
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		select(a, 1, 6);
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
		assertEquals(View.GONE, remote.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfAStreamAFallbackForAMissingAssetAndAToastWithoutATrack() throws Exception
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio508293/playlist_1", "Audio508293");
		player.get().setPlaylist(expander.addTracks(new String[] {"http://localhost:8089/stream", "missing.mp3"},
				new String[] {"Radio", "Missing"}, new String[] {"", "Hilang"}, new String[] {"stream", "asset"}).build());
		Audio508293 a = open(null);
		select(a, 0, 6);
		View info = shownDialog(R.id.shoutcast_text);
		assertTrue(text(info, R.id.title_text).startsWith("Radio"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		select(a, 1, 6);
		info = shownDialog(R.id.description_text);
		assertEquals("Missing", text(info, R.id.title_text));
		assertEquals("Hilang", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertNull(a.infoTask);
		a.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowMenuDownloadsAndDeletesAndTheSyncDropsAVanishedFile() throws Exception
	{
		final Audio508293 a = open(null);
		select(a, 1, 12);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		assertTrue(cache.get().isDownloaded(URL));

		// the file goes behind the cache's back: the sync run on the next start notices
		assertTrue(new File(cache.get().getFilePath(URL)).delete());
		screen.pause().stop().start().resume();
		waitFor(new Check()
		{
			@Override
			public boolean ok()
			{
				return !cache.get().getCacheItem(URL).cached;
			}
		});

		select(a, 1, 11);
		runWorker(FileDownloader.class, next(FileDownloader.class));
		runPlayer();
		assertTrue(player.get().isPlaying());
		assertEquals("Ya Rabbana", player.get().getCurrentItem().title);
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
