package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

import server.StubServer;

/** Audioplayer_1583304772_83f88a1eb2 where it differs from Audio508297: its data, its manager, its inline track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583304772_83f88a1eb2Test
{
	private static final String NAME = "Audioplayer_1583304772_83f88a1eb2";
	private static final String PM = "com.lanlania.laguRamadhan." + NAME + ".PlaylistManager.";
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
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
		// the tracks name port 8089; wait while another run holds it
		for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200))
			try
			{
				server = new StubServer(8089, new File("stubs/www"));
			}
			catch (java.net.BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
		server.start();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				return new ShadowMediaPlayer.MediaInfo(180000, 0);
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
		Audioplayer_1583304772_83f88a1eb2_PlaylistManager.setSharedPlaylist(null);
		server.stop();
	}

	private Audioplayer_1583304772_83f88a1eb2 open(Intent intent)
	{
		screen = Robolectric.buildActivity(Audioplayer_1583304772_83f88a1eb2.class, intent).setup();
		idle();
		return screen.get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next command started for that service class (binds and other classes are dropped). */
	private Intent next(Class<?> type)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()) && !"com.lanlania.laguRamadhan.audio.action.START".equals(intent.getAction()))
				return intent;
		return null;
	}

	private void runManager(Intent intent) throws Exception
	{
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		Class<? extends IntentService> type = Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class;
		work.invoke(Robolectric.buildService(type, intent).create().get(), intent);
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

	/** Chooses a group of the row's context menu as a long press builds it. */
	private static void select(Audioplayer_1583304772_83f88a1eb2 a, int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				chosen = menu.getItem(i);
		assertNotNull("group " + group, chosen);
		a.onContextItemSelected(chosen);
		idle();
	}

	/** The info dialog once that field shows that text (Robolectric prepares a dialog only when it
	 * creates it, so the tests remove dialog 2 between uses). */
	private static View info(int id, String expected) throws Exception
	{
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
		Activity main = Robolectric.setupActivity(MainActivity.class);
		RecyclerView cells = (RecyclerView) main.findViewById(R.id.recycler);
		cells.measure(0, 0);
		cells.layout(0, 0, 1080, 1920);
		cells.findViewHolderForAdapterPosition(java.util.Arrays.asList(MainActivity.SCREENS).indexOf("Audioplayer_1583304772_83f88a1eb2")).itemView.performClick();
		Audioplayer_1583304772_83f88a1eb2 a = open(shadowOf(main).getNextStartedActivity());
		assertEquals("Lagu Anak Islami", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Anak Soleh", text(row(a, 0), R.id.audio_item_title));
		assertEquals("Doa untuk anak", text(row(a, 1), R.id.audio_item_description));
		assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));

		row(a, 0).performClick();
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
		View info = info(R.id.artist_text, "Paduan Suara Anak");
		assertEquals("Anak Soleh", text(info, R.id.title_text));
		assertEquals("Lagu Anak Islami", text(info, R.id.album_text));
		assertEquals("2015", text(info, R.id.year_text));
		assertEquals("Lagu anak islami", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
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
		info = info(R.id.title_text, "Missing");
		assertEquals("gone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		a.removeDialog(2);

		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndPlayNamesItsOwnManagerAndPlaylistFile() throws Exception
	{
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
		select(a, 1, 11);
		Intent download = next(FileDownloader.class);
		Intent playAfter = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(PM, playAfter.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
		assertEquals(ID, playAfter.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Ya Rabbana", playAfter.getStringExtra(EXTRA + "TITLE"));
		Intent load = shadowOf((PendingIntent) playAfter.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
		assertEquals(PM + "action.LOAD", load.getAction());
		assertEquals(NAME + "_playlist.json", load.getStringExtra(PM_EXTRA + "FILENAME"));
	}

	@Test
	public void managerBroadcastsReachTheScreenThroughTheSharedPlaylist() throws Exception
	{
		Audioplayer_1583304772_83f88a1eb2 a = open(null);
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
		runManager(expand);
		assertEquals("Ya Rabbana", text(row(a, 1), R.id.audio_item_title));
		assertEquals(PlaylistStatus.SAVED, Audioplayer_1583304772_83f88a1eb2_PlaylistManager.readStatus(app));
	}
}
