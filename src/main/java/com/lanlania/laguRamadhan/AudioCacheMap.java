/*
 * Stores per-track records in an access-ordered LinkedHashMap guarded by the map's own monitor,
 * and writes them to a flat binary file. Record creation, eviction and the optional file deletion
 * happen while the caller holds the lock. Status callbacks are made after the lock is released.
 * merge, save and load carry records between maps and files for the service and the loader, saver
 * and updater workers.
 */
package com.lanlania.laguRamadhan;

import android.net.Uri;

import com.lanlania.laguRamadhan.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by id (the track's uri). Setters add an item that is missing. Past the capacity
 * the least recently used item is dropped and its kept file deleted, reported to deleteListener.
 * Thread-safe: the activities' sync tasks and the workers use it off the UI thread.
 */
public class AudioCacheMap
{
	/**
	 * fileId is the evicted record's id and pathToDelete its stored path; result is what the
	 * delete task reported.
	 */
	public interface FileDeleteListener
	{
		void onDeleteResult(String fileId, String pathToDelete, boolean result);
	}

	/**
	 * Capacity 0 means every insert is dropped at once: after a put, size 1 > 0, so
	 * removeEldestEntry removes it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** The cache file every screen makes current (AudioCacheService.setCurrentFile). */
	static final String SCREEN_CACHE_FILE = "audio_cache.dat";

	//	Where downloads go, set by AudioCacheService
	static String directory = "";

	/**
	 * Read once into a local before use, so a concurrent reset to null cannot cause a call on
	 * null.
	 */
	public FileDeleteListener deleteListener;
	public StatusCallback statusCallback;
	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// accessOrder true: get and put move an entry to the end, so the eldest entry is the least
		// recently accessed. containsKey does not change the order.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Example: with capacity 2, the third distinct put makes size 3 > 2, so the eldest
				// entry goes.
				if (size() <= AudioCacheMap.this.capacity)
					return false;
				// Runs while the caller holds the lock; deleteFile only starts an asynchronous
				// task.
				deleteFile(eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final CacheItem item)
	{
		// A record without a kept file, or with an empty path, is dropped without a task and
		// without calling the listener.
		if (!item.cached || item.path.length() == 0)
			return;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback()
		{
			@Override
			public void onResult(boolean result)
			{
				FileDeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleteResult(item.fileName, item.path, result);
			}
		}).execute(item.path);
	}

	private CacheItem obtain(String id)
	{
		// Every caller holds the lock, because the map itself is not synchronized.
		CacheItem item = items.get(id);
		if (item == null)
		{
			item = new CacheItem(id);
			items.put(id, item);
		}
		return item;
	}

	public synchronized boolean contains(String id)
	{
		return items.containsKey(id);
	}

	public synchronized boolean isDownloaded(String id)
	{
		CacheItem item = items.get(id);
		return (item != null && item.cached);
	}

	public synchronized CacheItem getItem(String id)
	{
		CacheItem item = items.get(id);
		// A missing id gives CacheItem.empty() instead of null and inserts nothing, so callers can
		// read state or path directly.
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized CacheState getStatus(String id)
	{
		return getItem(id).state;
	}

	//	"" when no path is stored
	public synchronized String getFilePath(String id)
	{
		return getItem(id).path;
	}

	public String getFileUri(String id)
	{
		String path = getFilePath(id);
		// An empty path gives "" rather than a file URI.
		return (path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "");
	}

	public String getDirectory()
	{
		return directory;
	}

	//	The last segment of the uri, behind the hash of the whole id so equal names stay apart
	public String createFilePath(String id)
	{
		String name = Uri.parse(id).getLastPathSegment();
		name = (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
		return new File(getDirectory(), Integer.toHexString(id.hashCode()) + "_" + name).getPath();
	}

	public synchronized void setPath(String id, String path)
	{
		obtain(id).path = path;
	}

	public synchronized void setCached(String id, boolean cached)
	{
		obtain(id).cached = cached;
	}

	public synchronized void setProgress(String id, int progress)
	{
		obtain(id).progress = progress;
	}

	/**
	 * The lock is released before the callback, so its receiver can use the map without contending
	 * for a lock held during the call.
	 */
	public void setStatus(String id, CacheState state)
	{
		synchronized (this)
		{
			obtain(id).state = state;
		}
		notifyStatus(id, state);
	}

	public void setProgressAndStatus(String id, int progress, CacheState state)
	{
		synchronized (this)
		{
			// Progress and state change together under one lock, so readers never see one updated
			// without the other.
			CacheItem item = obtain(id);
			item.progress = progress;
			item.state = state;
		}
		notifyStatus(id, state);
	}

	//	Called outside the lock, as the service broadcasts from there
	private void notifyStatus(String id, CacheState state)
	{
		StatusCallback callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(id, state);
	}

	/**
	 * Takes in the items of other, the map in use until now: its entries win, except that an
	 * entry of a kept file is not replaced by one without.
	 */
	public void merge(AudioCacheMap other)
	{
		ArrayList<CacheItem> theirs;
		synchronized (other)
		{
			// The values are copied under other's lock, then processed under this lock, so the two
			// locks are never held together. The same record objects end up in both maps.
			theirs = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this)
		{
			for (CacheItem item : theirs)
			{
				CacheItem mine = items.get(item.fileName);
				// Example: mine is cached and theirs is not, so mine stays. In every other case
				// theirs replaces mine, and the put may evict.
				if (mine == null || !mine.cached || item.cached)
					items.put(item.fileName, item);
			}
		}
	}

	void save(File file) throws IOException
	{
		// Format: a record count, then for each record its id, path, cached flag, state name and
		// progress. load reads the same order, so both must change together.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try
		{
			// The count and the records are written under one lock, so they always match.
			synchronized (this)
			{
				out.writeInt(items.size());
				for (CacheItem item : items.values())
				{
					out.writeUTF(item.fileName);
					out.writeUTF(item.path);
					out.writeBoolean(item.cached);
					out.writeUTF(item.state.name());
					out.writeInt(item.progress);
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	//	FileNotFoundException when the file is absent
	static AudioCacheMap load(File file) throws IOException
	{
		// A loaded map uses the service's default capacity and has no delete listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// A zero or negative count gives an empty map.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem(in.readUTF());
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// rethrown as an IOException. A truncated file throws EOFException directly.
				item.state = CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(item.fileName, item);
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("Bad cache file " + file, e);
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
