/*
 * Answers whether a network is connected and whether it is unmetered, using a Context stored
 * statically by setContext. Storing the application context rather than the one passed in keeps
 * the static field from holding an activity or a service. Until a context is set, getManager
 * returns null and both checks return false.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network checks for the cache. Callers pass no Context: AudioCacheService hands over the
 * application's when it is created, and until then there is no network to report.
 */
public class NetworkState
{
	private static Context context;

	static void setContext(Context newContext)
	{
		context = newContext.getApplicationContext();
	}

	private static ConnectivityManager getManager()
	{
		return (context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
	}

	public static boolean isAvailable()
	{
		ConnectivityManager manager = getManager();
		NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
		return (info != null && info.isConnected());
	}

	//	Queued downloads start only on an unmetered network
	public static boolean isDownloadAllowed()
	{
		// isAvailable runs first, so the metered check is only ever given a manager that is not
		// null.
		return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
	}
}
