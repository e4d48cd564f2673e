/*
 * Checks SetRingtoneService by calling its job directly and recording the local broadcasts it
 * sends back. A packaged asset becomes the default ringtone, notification or alarm sound, is
 * copied into that kind's folder and is flagged in MediaStore only for that kind. A remote track
 * is copied from the file the cache map has recorded for its uri. An unreadable track produces an
 * ERROR reply, leaves the defaults and MediaStore alone, and shows a failure toast.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Both the intent extras and the reply actions carry this prefix.
	 */
	private static final String PREFIX = "com.lanlania.laguRamadhan.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<String>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The prefix is stripped, so replies read RINGTONE_SET or ERROR.
			replies.add(intent.getAction().substring(PREFIX.length()));
		}
	};
	private ServiceController<SetRingtoneService> controller;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(SetRingtoneService.class).create();
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Drops any cache map a test registered, since the registration outlives the test.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private void set(AudioItem item, String folder, int type)
	{
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// The job runs on the test thread, so everything it does has finished when this returns.
		controller.get().onHandleIntent(intent);
		// Draining the main looper delivers the reply broadcasts and the toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetBecomesDefaultOfEachKind() throws Exception
	{
		// The three arrays run in parallel: entry i of each belongs to the same kind.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		byte[] asset = read(app.getAssets().open("sahur_tiba.mp3"));
		for (int i = 0; i < 3; i++)
		{
			set(new AudioItem("sahur_tiba.mp3", "Sahur Tiba", "", AudioItem.TrackType.ASSET), null, types[i]);

			// Replies build up across the loop, so the i-th reply belongs to the i-th kind.
			assertEquals("RINGTONE_SET", replies.get(i));
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			assertArrayEquals(asset, read(app.getContentResolver().openInputStream(uri)));
			Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
					flags[0], flags[1], flags[2]}, null, null, null);
			assertTrue(row.moveToFirst());
			// The copied file has to sit in the kind's folder; only the start of its name is
			// fixed.
			String dir = new File(Environment.getExternalStorageDirectory(), dirs[i]) + "/sahur_tiba";
			assertTrue(row.getString(0), row.getString(0).startsWith(dir));
			for (int f = 0; f < 3; f++)
				assertEquals(flags[f], f == i ? 1 : 0, row.getInt(f + 1));
			row.close();
		}
		// The latest toast is the one from the last iteration, the alarm.
		assertEquals("\"Sahur Tiba\" is now the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cachedRemoteFileIsCopied() throws Exception
	{
		String url = "http://localhost:8089/tombo_ati.mp3";
		File cached = new File(app.getCacheDir(), "tombo_ati.mp3");
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[] {1, 2, 3});
		out.close();
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setPath(url, cached.getPath());
		// The uri is marked as cached and mapped to the local file, so the service copies these
		// three bytes rather than fetching the uri.
		map.setCached(url, true);
		AudioCacheService.registerCache("audio_cache.dat", map);

		set(new AudioItem(url, "Tombo Ati", "", AudioItem.TrackType.URL), null, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals("[RINGTONE_SET]", replies.toString());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertArrayEquals(new byte[] {1, 2, 3}, read(app.getContentResolver().openInputStream(uri)));
	}

	@Test
	public void unreadableTrackGivesErrorAndKeepsDefaults()
	{
		// Not under this folder; and a remote file that was never downloaded.
		set(new AudioItem("sahur_tiba.mp3", "Sahur Tiba", "", AudioItem.TrackType.ASSET), "nowhere", RingtoneManager.TYPE_RINGTONE);
		set(new AudioItem("http://localhost:8089/tombo_ati.mp3", "Tombo Ati", "", AudioItem.TrackType.URL), "", RingtoneManager.TYPE_ALARM);

		assertEquals("[ERROR, ERROR]", replies.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// Neither failure inserted a MediaStore row.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	private static byte[] read(InputStream in) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Reads until the stream reports its end, then closes it.
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}
