/*
 * Foreground worker that marks one track as downloaded and writes the whole cache map back to its
 * app-private file. The request's extras give the file name, the track key and the path. The
 * worker then broadcasts SAVED or ERROR.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * map registered under that name, else the file's own). The reply echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Reuses the saver's notification and id, so the notification looks the same whichever
		// worker runs.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.lanlania.laguRamadhan.extra.KEY");
		String result = "SAVED";
		try
		{
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			// The registered map is preferred, so in-memory state and its callbacks see the
			// change. Otherwise the file is read, or a new empty map is used when there is no
			// file. A map built here is saved but not registered.
			if (map == null)
				map = (file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCapacity(), null));
			map.setPath(key, intent.getStringExtra("com.lanlania.laguRamadhan.extra.PATH"));
			map.setCached(key, true);
			// setStatus goes last and notifies statusCallback, which a map built here does not
			// have.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The whole map is written over the file, not just this record.
			map.save(file);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request are echoed, so listeners can tell which key the reply is
		// about.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
