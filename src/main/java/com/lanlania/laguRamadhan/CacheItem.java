/*
 * Holds one cache entry: its id, a CacheState and the cached flag. path and progress are
 * package-private, and empty() returns an item whose id is the empty string.
 */
package com.lanlania.laguRamadhan;

/**
 * One entry of an AudioCacheMap. Callers only read it; the map writes it.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	//	The item's id (its uri), which getFilePath takes back
	public final String fileName;
	public CacheState state = CacheState.NONE;
	//	True while the downloaded file is kept
	public boolean cached;
	String path = "";
	int progress;

	CacheItem(String fileName)
	{
		this.fileName = fileName;
	}

	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
