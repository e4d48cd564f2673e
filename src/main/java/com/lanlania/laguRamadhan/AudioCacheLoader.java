/*
 * Background worker that reads one app-private cache file named by the FILENAME extra and
 * registers the resulting map with AudioCacheService under the same name. It then sends a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME (app-private) and registers its map under that name with
 * AudioCacheService. The reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
		String result;
		try
		{
			// registerCache runs only when load returns; on failure nothing is registered.
			AudioCacheService.registerCache(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass; it reports an absent file separately from a read failure.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied to the reply, so listeners can match it to their
		// request.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
