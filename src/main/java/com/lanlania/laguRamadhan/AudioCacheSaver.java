/*
 * Foreground worker that writes the map AudioCacheService holds under the FILENAME extra to the
 * app-private file of that name. It broadcasts SAVED or ERROR together with FILENAME.
 * getNotification builds the notification this worker and AudioCacheUpdater show while they run.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file. Started as a foreground
 * service, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	//	Also used by AudioCacheUpdater; the channel is the one AudioCacheService creates
	static Notification getNotification(Context context)
	{
		// The builder is given the "audio_cache" channel id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Goes to the foreground before the intent is queued, with the same notification id as
		// AudioCacheUpdater.
		startForeground(R.id.audio_cache_notification, getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		try
		{
			// Without a registered map the result is ERROR and the file is not touched.
			if (map == null)
				result = "ERROR";
			else
				map.save(getFileStreamPath(fileName));
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loader and the updater, the reply carries only FILENAME, not every extra of
		// the request.
		reply.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
