/*
 * Declares the operations on the audio cache, each keyed by a file id: starting, cancelling and
 * deleting downloads, plus lookups of an item's state, path and uri.
 */
package com.lanlania.laguRamadhan;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache (implemented by AudioCacheService).
 */
public interface CacheDialog
{
	boolean startDownload(String fileId, boolean forceOverwrite, boolean autoPlay, PendingIntent playIntent);

	boolean download(String fileId);

	void cancelDownload(String fileId);

	boolean deleteCache(String fileId);

	String getCacheDirectory();

	void setCurrentFile(String newCacheFileName);

	void mergeAndDelete(String newCacheFileName);

	CacheItem getCacheItem(String fileId);

	boolean containsItem(String fileId);

	boolean isDownloaded(String fileId);

	String getFilePath(String fileId);

	String getFileUri(String fileId);
}
