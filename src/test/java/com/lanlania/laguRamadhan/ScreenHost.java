/*
 * Test support for the screen tests. It starts the stub HTTP server the tracks point at, builds
 * the real AudioService and AudioCacheService and registers their binders so a screen's
 * bindService reaches them, and replays the commands a screen started, since Robolectric only
 * queues them. The looper helpers drain main-thread work, and waitFor and info poll while other
 * threads finish. The view helpers lay out a screen's list so that its rows exist, then click rows
 * or choose items from their context menus. stopServices must run after each test, because the
 * cache map is static and would otherwise leak into the next test.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;

import server.StubServer;

/** The host's part for the screen tests: the stub server, the real services the screens bind, and the looper and view helpers. */
final class ScreenHost
{
	/** The action of AudioService's bind intent; Robolectric lists the binds among the started services. */
	static final String AUDIO_START = "com.lanlania.laguRamadhan.audio.action.START";

	/**
	 * A condition that waitFor polls; it is evaluated between looper runs on the test thread.
	 */
	interface Check
	{
		boolean ok();
	}

	private ScreenHost()
	{
	}

	/** The stub server on port 8089, which the screens' tracks name; waits while another test run holds the port. */
	static StubServer startServer() throws Exception
	{
		// The bind is retried for up to two minutes; after that the BindException is rethrown.
		long end = System.currentTimeMillis() + 120000;
		while (true)
		{
			try
			{
				// The port is fixed because the screens' track uris name port 8089.
				StubServer server = new StubServer(8089, new File("stubs/www"));
				server.start();
				return server;
			}
			catch (BindException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Every media the player opens lasts that long. */
	static void mediaDuration(final int millis)
	{
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				// Every data source reports the same duration; the second argument is the
				// preparation delay, so preparation is not held back.
				return new ShadowMediaPlayer.MediaInfo(millis, 0);
			}
		});
	}

	private static Intent playerBind()
	{
		// The action tells this bind apart from the player's other commands, and next relies on it
		// to skip binds.
		return new Intent(AUDIO_START, null, RuntimeEnvironment.getApplication(), AudioService.class);
	}

	private static Intent cacheBind()
	{
		return new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class);
	}

	/** The real AudioService, created; Robolectric connects a bind only to a service registered for the intent. */
	static ServiceController<AudioService> boundPlayer()
	{
		return bound(AudioService.class, playerBind());
	}

	/** The real AudioCacheService, created and registered for its bind intent. */
	static ServiceController<AudioCacheService> boundCache()
	{
		return bound(AudioCacheService.class, cacheBind());
	}

	private static <T extends Service> ServiceController<T> bound(Class<T> type, Intent bind)
	{
		ServiceController<T> service = Robolectric.buildService(type).create();
		// Registers the service's own binder for the bind intent, so a screen's bindService
		// connects to this instance instead of failing to resolve.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(null));
		return service;
	}

	/** Whether a started intent is one of the screens' two binds. */
	static boolean isBind(Intent started)
	{
		// filterEquals compares action, data, type, component and categories, but not extras.
		return started.filterEquals(playerBind()) || started.filterEquals(cacheBind());
	}

	/** Destroys the two services and drops the screens' cache map, which outlives a test. */
	static void stopServices(ServiceController<AudioService> player, ServiceController<AudioCacheService> cache)
	{
		player.destroy();
		cache.destroy();
		// Passing null drops the map stored under that name.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Check check) throws Exception
	{
		// Gives up after ten seconds by failing the assertion inside the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!check.ok())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Each pass runs the main-looper tasks that other threads have posted, which is
			// usually what the check is waiting for.
			idle();
		}
	}

	/** The next command started for that service class (binds and other classes are dropped). */
	static Intent next(Class<?> type)
	{
		Intent intent;
		// getNextStartedService removes each intent from the queue, so skipped intents are lost to
		// later calls.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()) && !AUDIO_START.equals(intent.getAction()))
				return intent;
		return null;
	}

	/** The next service intent started for that class, a bind too; the others on the way are dropped. */
	static Intent nextStarted(Class<?> type)
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (type.getName().equals(intent.getComponent().getClassName()))
				return intent;
		return null;
	}

	/** Runs the player commands the screen started. */
	static void runPlayer(ServiceController<AudioService> player)
	{
		Intent intent;
		while ((intent = next(AudioService.class)) != null)
			player.get().onStartCommand(intent, 0, 1);
		idle();
	}

	/** Runs a worker IntentService's job on this thread, then delivers its replies. */
	static void runWorker(Class<? extends IntentService> worker, Intent intent) throws Exception
	{
		// onHandleIntent is protected, so it is called by reflection; the job then runs on the
		// test thread instead of the service's worker thread.
		Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(worker, intent).create().get(), intent);
		idle();
	}

	/** Taps that cell of the launcher; the intent it starts. */
	static Intent fromLauncher(int cell)
	{
		Activity main = Robolectric.setupActivity(MainActivity.class);
		RecyclerView cells = (RecyclerView) main.findViewById(R.id.recycler);
		// Zero specs are UNSPECIFIED, and the layout that follows gives the list a phone-sized
		// frame; without both, no view holders exist and the lookup below returns null.
		cells.measure(0, 0);
		cells.layout(0, 0, 1080, 1920);
		cells.findViewHolderForAdapterPosition(cell).itemView.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** The screen's track list, measured and laid out so that its rows exist. */
	static RecyclerView list(Activity a)
	{
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		// Exact specs make the list lay out at a fixed 1080 by 1500, so that the first rows are
		// bound.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1500);
		return list;
	}

	static View row(Activity a, int position)
	{
		return list(a).findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The item of that group in the row's context menu as a long press builds it, or null. */
	static MenuItem group(Activity a, int position, int groupId)
	{
		// The row fills a fresh menu the same way a long press would, and the item is picked by
		// group instead of by item id.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == groupId)
				return menu.getItem(i);
		return null;
	}

	/** Chooses a group of the row's context menu. */
	static void select(Activity a, int position, int group)
	{
		MenuItem chosen = group(a, position, group);
		assertNotNull("group " + group, chosen);
		a.onContextItemSelected(chosen);
		idle();
	}

	/** Waits until the track-info dialog shows that title (the lookups run on other threads). */
	static View info(String title) throws Exception
	{
		// Polls every 20 ms for up to ten seconds, draining the main looper on each pass.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// The text is matched by prefix because the dialog's title may carry more after the
			// track title.
			if (d != null && d.isShowing() && d.findViewById(R.id.title_text) != null && text(d.getWindow().getDecorView(), R.id.title_text).startsWith(title))
				return d.getWindow().getDecorView();
		}
		throw new AssertionError("no track info for " + title);
	}

	/** Closes dialog 2; removed too, as Robolectric prepares a managed dialog only when it creates it. */
	static void close(Activity a)
	{
		ShadowDialog.getLatestDialog().dismiss();
		// Without removeDialog, a later showDialog(2) would reuse the old dialog and skip its
		// preparation.
		a.removeDialog(2);
	}
}
