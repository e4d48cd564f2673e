package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;

import server.StubServer;

/**
 * The jobs where Audioplayer_1583305948_89addf1b52 differs from its model Audio508300: an inline
 * list (an asset and a url track), a manager on the com.example prefix, the $16..$19 track-info
 * callbacks and the comment and location shown in the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1583305948_89addf1b52Test
{
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	private static final String PM = "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.";
	private static final String PM_EXTRA = "com.example.laguRamadhan.PlaylistManager.extra.";
	private static final String TOMBO = "http://localhost:8089/tombo_ati.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audioplayer_1583305948_89addf1b52> screen;
	private StubServer server;
	private ServiceController<AudioService> player;
	private ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() throws Exception
	{
		// the tracks name port 8089: wait while another test run holds it
		for (long end = System.currentTimeMillis() + 120000; server == null; Thread.sleep(200))
		{
			try
			{
				server = new StubServer(8089, new File("stubs/www"));
			}
			catch (BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
		server.start();
		player = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.lanlania.laguRamadhan.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		screen = Robolectric.buildActivity(Audioplayer_1583305948_89addf1b52.class).setup();
		idle();
	}

	@After
	public void tearDown()
	{
		screen.pause().stop().destroy();
		player.destroy();
		cache.destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		Audioplayer_1583305948_89addf1b52_PlaylistManager.setCurrentPlaylist(null);
		server.stop();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next started service intent for that class, others dropped. */
	private Intent next(Class<?> type)
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	private void runManager(Intent intent)
	{
		ServiceController<Audioplayer_1583305948_89addf1b52_PlaylistManager> manager =
				Robolectric.buildService(Audioplayer_1583305948_89addf1b52_PlaylistManager.class, intent).create();
		manager.get().onHandleIntent(intent);
		manager.destroy();
		idle();
	}

	private static RecyclerView list(Audioplayer_1583305948_89addf1b52 a)
	{
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1500);
		return list;
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static MenuItem group(Audioplayer_1583305948_89addf1b52 a, int position, int groupId)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		list(a).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == groupId)
				return menu.getItem(i);
		return null;
	}

	/** Waits until the track-info dialog shows that title (the lookups run on other threads). */
	private static View info(String title) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null && text(d.getWindow().getDecorView(), R.id.title_text).startsWith(title))
				return d.getWindow().getDecorView();
		}
		throw new AssertionError("no track info for " + title);
	}

	/** Closes dialog 2; removed, as Robolectric prepares a managed dialog only when it creates it. */
	private static void close(Audioplayer_1583305948_89addf1b52 a)
	{
		ShadowDialog.getLatestDialog().dismiss();
		a.removeDialog(2);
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
		assertNull(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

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
		Intent expand = next(Audioplayer_1583305948_89addf1b52_PlaylistManager.class);
		assertEquals(PM + "action.EXPAND", expand.getAction());
		assertEquals(R.array.Audioplayer_1583305948_89addf1b52_track_files, expand.getIntExtra(PM_EXTRA + "FILES_RES_ID", 0));
		assertEquals("Audioplayer_1583305948_89addf1b52/playlist_7", Audioplayer_1583305948_89addf1b52_PlaylistManager.getCurrentPlaylist().id);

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
		assertEquals(0L, reload.getLongExtra(PM_EXTRA + "MAX_AGE_MILLISECS", -1));
	}

	@Test
	public void trackInfoShowsTheTagsAndTheLocationAndComesBackAfterRotation() throws Exception
	{
		Audioplayer_1583305948_89addf1b52 a = screen.get();
		a.onContextItemSelected(group(a, 0, 6));
		View dialog = info("Takbir Idul Fitri");
		assertEquals("Remaja Masjid", text(dialog, R.id.artist_text));
		assertEquals("Malam Takbiran", text(dialog, R.id.album_text));
		assertEquals("2021", text(dialog, R.id.year_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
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
		a.trackInfoItem = new AudioItem("http://localhost:8089/stream", "Radio Takbir", "", AudioItem.TrackType.STREAM);
		a.showDialog(3);
		View dialog = info("Radio Takbir");
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));
		assertEquals("http://localhost:8089/stream", text(dialog, R.id.description_text));
		close(a);

		a.trackInfoItem = new AudioItem("hilang.mp3", "Hilang", "", AudioItem.TrackType.ASSET);
		a.showDialog(3);
		dialog = info("Hilang");
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("hilang.mp3", text(dialog, R.id.description_text));
		close(a);

		a.showDialog(3);
		idle();
		assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
