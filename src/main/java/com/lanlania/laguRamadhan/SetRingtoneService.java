/*
 * Handled as an IntentService, so each intent runs on its worker thread, one at a time.
 * onHandleIntent reads the item, playlist folder and sound type from extras. setDefaultSound then
 * opens the source through openTrack and writes the copy: straight into a new MediaStore entry on
 * Android 10 and later, or into a file before the insert on older versions. It then points the
 * default for the type at the new uri. Any exception counts as failure, and the reply broadcast
 * and toast are sent in both cases.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset, or a remote file from the offline cache) to the public ringtone,
 * notification or alarm directory, registers it with the MediaStore as that kind of sound and
 * makes it the default. Replies RINGTONE_SET or ERROR, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix shared by the extra keys read here and the reply actions.
	 */
	private static final String PREFIX = "com.lanlania.laguRamadhan.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without a type extra a ringtone is set; a type other than notification or alarm gets the
		// ringtone directory and name.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String kind = getString(getKindName(type));

		boolean set;
		// Catches every exception, so a missing AUDIO_ITEM, an absent cached copy or a MediaStore
		// refusal all end in ERROR rather than a crash.
		try
		{
			setDefaultSound(item, folder, type);
			set = true;
		}
		catch (Exception e)
		{
			set = false;
		}

		// The broadcast goes out before the toast is posted; the failure text names only the kind,
		// which holds even when item is null.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
		showToast(set ? getString(R.string.ringtone_set, item.title, kind) : getString(R.string.unable_to_set_sound, kind));
	}

	private void setDefaultSound(AudioItem item, String folder, int type) throws IOException
	{
		// The copy keeps the source's file name: an item uri of a/b.mp3 gives b.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String directory = getDirectoryType(type);
		// The source is opened before any MediaStore entry is made, so a missing file fails
		// without leaving an entry behind.
		InputStream in = openTrack(item, folder);
		try
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.ARTIST, item.artist);
			// For each of the three known types, exactly one of the three IS_ flags is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			ContentResolver resolver = getContentResolver();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 the MediaStore makes the file in the public directory, and
				// the copy is written through its uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null uri means no entry was made; throwing turns it into the ERROR reply.
				if (uri == null)
					throw new IOException("MediaStore refused " + name);
				copy(in, resolver.openOutputStream(uri));
			}
			else
			{
				// Before Android 10 the file is written first, so DATA and SIZE describe the
				// finished copy; a file with the same name in that directory is overwritten.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					throw new IOException("MediaStore refused " + file);
			}
			// Reached only after the copy has completed without an exception.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		finally
		{
			// The input is closed here and the output inside copy, so both close on every path
			// once opened.
			in.close();
		}
	}

	/**
	 * Closes out but not in; the caller owns the input.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * An asset under the playlist folder, or for a remote file the copy in the offline cache.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);

		AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SCREEN_CACHE_FILE);
		// Remote items are never streamed here; only a finished download counts.
		if (cache == null || !cache.isDownloaded(item.uri))
			throw new FileNotFoundException(item.uri);
		return new FileInputStream(cache.getFilePath(item.uri));
	}

	private static String getDirectoryType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	private static int getKindName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;
			default:
				return R.string.ringtone;
		}
	}

	// onHandleIntent runs on a worker thread, and a toast needs the main looper.
	private void showToast(final String text)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
