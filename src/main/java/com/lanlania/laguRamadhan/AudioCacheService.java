/*
 * Runs an Android service that keeps an in-memory map of audio entries keyed by file id. It hands
 * downloads, cache-file saves and cache-file loads to separate worker services, then turns their
 * results into its own local broadcasts. Callers use the CacheDialog methods to start, cancel or
 * delete downloads and to query the current AudioCacheMap. Four inner receivers handle the
 * workers' local broadcasts and update item status, the pending-download set and the
 * activeDownloads counter, and when that counter drops to zero the service saves if needed and
 * leaves the foreground. Every status change passes through statusBroadcaster, which stamps
 * lastChangeTime so saveIfChanged can compare it with lastSaveTime, and maps are shared by
 * cache-file name through a static registry.
 */
package com.lanlania.laguRamadhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanlania.laguRamadhan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheDialog, and onBind hands out a binder wrapping this instance, so bound clients
 * call the public API methods below directly on the service.
 */
public class AudioCacheService extends Service implements CacheDialog
{
	//region Constants
	static int defaultCapacity()
	{
		// Capacity passed to every AudioCacheMap this service creates: in the field initializer,
		// in switchCache when no map is registered, and in onCreate.
		return 1024;
	}
	//endregion

	//region Instance
	LocalBroadcastManager broadcastManager;

	/**
	 * Passed to every map this service creates or adopts, and cleared again in onDestroy. It turns
	 * a map's file-delete outcome into a DELETED broadcast on success, or an ERROR broadcast whose
	 * message names the path that could not be removed.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
	{
		@Override
		public void onDeleteResult(String fileId, String pathToDelete, boolean result)
		{
			if (result)
				broadcastDeleted(fileId, pathToDelete);
			else
				broadcastErrorMessage(fileId, getString(R.string.unable_to_delete_file, pathToDelete));
		}
	};

	/**
	 * Non-null from construction, but it has no statusCallback yet because statusBroadcaster is
	 * initialized later in field order, so onCreate wires it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
	/**
	 * An empty value means no named cache is current, and setCurrentFile then merges this map into
	 * the first named cache instead of saving it.
	 */
	private String cacheFileName = "";	//	Currently loaded cache file name
	/**
	 * Name of the save in flight, which stops a second save of the same file from starting; it is
	 * cleared when the saver reports SAVED, CANCELLED or ERROR for this name.
	 */
	private String saveFileName;					//	Cache file name being saved
	/**
	 * Name of the load in flight, which stops a duplicate load; the loader receiver clears it once
	 * it reports for this name.
	 */
	private String loadFileName;					//	Cache file name being loaded
	/**
	 * When non-empty, each saver receiver branch loads this file after the save it matched ends,
	 * then clears it.
	 */
	private String pendingFileName = "";	//	Cache file name to load once the current save finishes
	/**
	 * Stamped on every item status change and after a successful load; a save is due while it is
	 * later than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in saveFileName.
	 */
	private long lastSaveTime;
	/**
	 * Ids whose download was started here or reported as DOWNLOADING. The set is created lazily
	 * and set back to null once emptied, so null and empty both mean nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once for each download that took the foreground notification. Each finish, cancel or
	 * error path lowers it, clamps it at zero and then saves and stops foreground.
	 */
	private int activeDownloads;
	/**
	 * Optional extra observer, called after the local broadcast; statusBroadcaster reads it into a
	 * local so the null check and the call use the same reference.
	 */
	private StatusCallback statusListener;


	
																						//	To notify status changes to any observers
	private StatusCallback statusBroadcaster = new StatusCallback() {
		// Set as statusCallback on each map this service creates or adopts, so item status changes
		// on the current map reach this method.
		@Override
		public void onStatusChanged(String id, CacheState newStatus)
		{
			//	Record that the cache has changed since lastSaveTime
			lastChangeTime = System.currentTimeMillis();

			//	Do a local broadcast of the status change so that any activity showing this can listen
			Intent localIntent = new Intent();
			localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as the enum constant's name, so a receiver must turn it back with
			// CacheState.valueOf.
			localIntent.putExtra("com.lanlania.laguRamadhan.extra.STATUS", newStatus.name());
			localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILE", id);
			broadcastManager.sendBroadcast(localIntent);

			//	And if a status listener is set, notify that too
			StatusCallback listener = statusListener;
			if (listener != null)
				listener.onStatusChanged(id, newStatus);
		}
	};

	//region Broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver is created and registered once in onCreate, and unregistered and set to null
	 * in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Used by the PROGRESS handler to repost the download notification under the same id, updating
	 * it in place without another startForeground call.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	//endregion

	//	Notification management
	private void showForegroundNotification(Notification notification)
	{
		// Incremented together with each startForeground call, so the count matches the number of
		// downloads the receivers must later see finish, fail or be cancelled.
		++activeDownloads;
		// All downloads share one notification id, so later calls replace the single notification
		// instead of adding new ones.
		startForeground(R.id.audio_download_notification, notification);
	}

	//	Cache maps shared by cache file name
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry, and a null or empty name is ignored, so the registry never
	 * holds an empty key. The map is static, so registrations outlive a single service instance
	 * within the process.
	 */
	public static void registerCache(String cacheName, AudioCacheMap newMap)
	{
		if (cacheName == null || cacheName.length() == 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		
		if (cacheMaps != null)
		{
			if (newMap != null)
				cacheMaps.put(cacheName, newMap);
			else
				cacheMaps.remove(cacheName);
		}
	}
	
	public static AudioCacheMap getCache(String cacheName)
	{
		// Returns null for a null or empty name, and before anything has been registered.
		return (cacheName == null || cacheName.length() == 0 || cacheMaps == null ? null : cacheMaps.get(cacheName));
	}

	/**
	 * Records in private preferences, under "notfound_" plus the name, that a cache file is
	 * missing, so later mergeAndDelete calls for that name return at once.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return;

		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + fileName, true);
				// apply commits in the background and does not report failure.
				editor.apply();
			}
		}
	}


	/**
	 * Returns false for an empty name or when no marker was ever written.
	 */
	private static boolean isNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return false;

		boolean result = false;
		SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp != null)
			result = sp.getBoolean("notfound_" + fileName, false);

		return result;
	}
	//endregion

	//region Utility methods
	private void startSaving(String cacheFileName, AudioCacheMap map)
	{
		// A save of the same name that is still in flight blocks a new one, so repeated SAVE_CACHE
		// commands or finished downloads don't stack saves until the saver reports back.
		if (cacheFileName == null || cacheFileName.length() == 0 || map == null || cacheFileName.equals(saveFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map must be registered before the saver starts, because the intent carries only the
		// file name.
		registerCache(cacheFileName, map);
		intent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", cacheFileName);
		saveFileName = cacheFileName;
		// On Android O and later this call requires the started service to enter the foreground
		// shortly after it starts.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Makes the named cache current. With no map registered for the name, it registers a fresh
	 * empty map and asks the loader to fill it. With a registered map, it adopts that map, rewires
	 * its callbacks and, if asked, first merges the outgoing map's items into it.
	 */
	private void switchCache(String cacheFileName, boolean mergeCurrent)
	{
		AudioCacheMap newMap = getCache(cacheFileName);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
			cacheMap.statusCallback = statusBroadcaster;
			// Registering the fresh map before loading means that when the loader reports LOADED,
			// switchCache finds a map under this name.
			registerCache(cacheFileName, cacheMap);
			loadFile(cacheFileName);
		}
		else
		{
			newMap.deleteListener = deleteListener;
			newMap.statusCallback = statusBroadcaster;
			// The merge runs only when the two maps differ, so a map is never merged into itself.
			if (mergeCurrent && cacheMap != null && newMap != cacheMap)
			{
				//	Merge the items of the current cacheMap into newMap,
				//	then make cacheMap be the newMap
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		// The name becomes current at once, even while its load is still in flight; the LOADED
		// handler relies on this match.
		this.cacheFileName = cacheFileName;
	}

	private void saveIfChanged()
	{
		// Example: lastChangeTime 5000 and lastSaveTime 4000 start a save, while equal stamps
		// start nothing. lastSaveTime advances only when SAVED arrives, so until then the
		// saveFileName check in startSaving stops repeat saves.
		if (hasChangesSinceSave())
		{
			System.currentTimeMillis();
			startSaving(cacheFileName, cacheMap);
		}
	}

	//region Broadcast notifications
	private void broadcastAlreadyInCache(String fileName, String destinationPath)
	{
		// Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED broadcast, so listeners can
		// read both the same way.
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileName);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.TO_PATH", destinationPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void saveCurrent()
	{
		//	Register the current cacheMap and start saving it
		registerCache(cacheFileName, cacheMap);
		saveFile(cacheFileName);
	}

	private boolean hasChangesSinceSave()
	{
		// Strictly greater: a change stamped in the same millisecond as the save does not count as
		// unsaved.
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the channel onCreate registers on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	private void saveFile(String cacheFileName)
	{
		// Always saves the current map, even under a name other than cacheFileName, as SAVE_CACHE
		// with an explicit FILENAME does.
		startSaving(cacheFileName, cacheMap);
	}

	private void addPendingDownload(String fileID)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		// Adding an id that is already present leaves the set unchanged.
		pendingDownloads.add(fileID);
	}
	//endregion

	//region Operations that require IntentServices
	final void loadFile(String cacheFileName)
	{
		// A load of the same name still in flight is not started twice; an empty name does
		// nothing.
		if (cacheFileName == null || cacheFileName.length() == 0 || cacheFileName.equals(loadFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", cacheFileName);
		loadFileName = cacheFileName;
		// The loader is started as a plain service, not a foreground one.
		startService(intent);

		//	If the file to be loaded is pendingFileName, clear that
		if (cacheFileName.equals(pendingFileName))
			pendingFileName = "";
	}
	
	public void setProgress(String fileId, int progress)
	{
		// After onDestroy sets cacheMap to null, these three setters do nothing.
		if (cacheMap != null)
			cacheMap.setProgress(fileId, progress);
	}

	public void setItemProgress(String fileId, int progress, CacheItem.CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(fileId, progress, status);
	}

	public void setItemStatus(String fileId, CacheState status)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fileId, status);
	}
	
	void broadcastDownloaded(String fileId, String filePath)
	{
		// Sent both by the downloader receiver for the current cache and by the updater receiver
		// for downloads recorded in another cache file.
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileId);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.TO_PATH", filePath);
		broadcastManager.sendBroadcast(localIntent);
	}

	public void setCacheFlag(String fileId, boolean cachedFlag)
	{
		if (cacheMap != null)
			cacheMap.setCached(fileId, cachedFlag);
	}
	//endregion

	//region Public API methods
	@Override
	public boolean startDownload(String fileId, boolean forceOverwrite, boolean autoPlay, PendingIntent playIntent)
	{
		//	Short-circuit if fileID is pending
		if (isPending(fileId))
			return true;

		// Only a request that reaches the downloader shows the notification and adds one to
		// activeDownloads, which the receivers count down when it ends.
		if (cacheMap != null && fileId != null && fileId.length() > 0)
		{
			// With forceOverwrite false, a recorded download whose file still exists is answered
			// at once with READY and ALREADY_IN_CACHE, and no download is counted. A recorded
			// download whose file has gone falls through and is fetched again.
			if (!forceOverwrite && cacheMap.isDownloaded(fileId))
			{
				//	Already downloaded, but is the file still in place?
				String filename = cacheMap.getFilePath(fileId);
				File file = new File(filename);

				if (file.exists())
				{
					//	File was found, so notify anyone waiting that it's available for immediate use
					cacheMap.setStatus(fileId, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fileId, filename);
					return true;
				}
			}

			// Without network nothing is queued and the method returns false; a pending id has
			// already returned true before this check.
			if (NetworkState.isAvailable())
			{
				//	Set notification
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// QUEUED is set before the downloader starts, so cancelDownload can act on the
				// item at once.
				cacheMap.setStatus(fileId, CacheItem.CacheState.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				// The mkdirs result is not checked; a directory that already exists leaves it
				// false.
				dir.mkdirs();

				String destinationPath = cacheMap.createFilePath(fileId);
				// The path is stored first, and the intent then reads it back through getFilePath.
				cacheMap.setPath(fileId, destinationPath);

				//	Forward request to FileDownloader
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileId);
				intent.putExtra("com.lanlania.laguRamadhan.extra.TO_PATH", cacheMap.getFilePath(fileId));
				intent.putExtra("com.lanlania.laguRamadhan.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", autoPlay);
				// This tag lets the downloader receiver tell whether a result belongs to the cache
				// that is current when it arrives.
				intent.putExtra("com.lanlania.laguRamadhan.extra.AUDIO_CACHE_FILENAME", cacheFileName);
				intent.putExtra("com.lanlania.laguRamadhan.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null)
					intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT", playIntent);
				intent.putExtra("com.lanlania.laguRamadhan.extra.OVERWRITE", forceOverwrite);
				ArrayList<String> mimes = new ArrayList<>();
				mimes.add("text/html");
				intent.putStringArrayListExtra("com.lanlania.laguRamadhan.extra.UNACCEPTABLE_MIME_TYPES", mimes);
				startService(intent);

				// Marking the id pending last means a second request for it returns true without
				// queuing a duplicate.
				addPendingDownload(fileId);

				return true;
			}
		}
		// Reached for a null or empty id, a null map, or no network.
		return false;
	}

	@Override
	public String getCacheDirectory()
	{
		// Returns the empty string after onDestroy has cleared the map.
		return (cacheMap != null ? cacheMap.getDirectory() : "");
	}
	
	void broadcastDeleted(String fileId, String pathToDelete)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DELETED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileId);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.TO_PATH", pathToDelete);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastError()
	{
		// Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot link this error to an
		// item.
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILE", "");
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void mergeAndDelete(String newCacheFileName)
	{
		// Skips names already marked as missing and the current cache's own name; the outcome
		// arrives in the loader receiver under MERGE_AND_DELETE.
		if (newCacheFileName.length() <= 0 || isNotFound(this, newCacheFileName) || newCacheFileName.equals(cacheFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", newCacheFileName);
		// This flag comes back on the loader's broadcasts and sends them to the merge-and-delete
		// branches.
		intent.putExtra("com.lanlania.laguRamadhan.extra.MERGE_AND_DELETE", true);
		startService(intent);

	}

	void broadcastErrorMessage(String fileId, String errorMessage)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE", errorMessage);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILE", fileId);
		broadcastManager.sendBroadcast(localIntent);
	}
	


	@Override
	public void setCurrentFile(String newCacheFileName)
	{
		// An empty name is ignored, and so is the name of the cache that is already current.
		if (newCacheFileName.length() <= 0)
			return;

		if (cacheMap != null)
		{
			if (newCacheFileName.equals(cacheFileName))
				return;

			// The first named cache merges in the startup map instead of saving it, since that map
			// has no file name to save under.
			if (cacheFileName == null || cacheFileName.length() <= 0)
			{
				switchCache(newCacheFileName, true);
				return;
			}
			// The outgoing cache is saved under its own name before the switch, so switchCache is
			// called without merging.
			saveCurrent();
		}
		// Also reached when cacheMap is null, so a fresh or registered map is adopted.
		switchCache(newCacheFileName, false);
	}

	final boolean isPending(String fileId)
	{
		// False for a null id or when nothing is pending.
		return (pendingDownloads != null && fileId != null && pendingDownloads.contains(fileId));
	}
	
	@Override
	public boolean download(String fileId)
	{
		// A plain download: no overwrite, no autoplay and no play intent.
		return startDownload(fileId, false, false, null);
	}

	@Override
	public void cancelDownload(String fileId)
	{
		if (cacheMap == null || fileId == null || fileId.length() <= 0)
			return;

		CacheState state = cacheMap.getStatus(fileId);

		// Only QUEUED or DOWNLOADING items get a cancel request; the CANCELLED status itself is
		// set when the downloader's broadcast comes back.
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
		{
			Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileId);
			intent.putExtra("com.lanlania.laguRamadhan.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.lanlania.laguRamadhan.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			startService(intent);
		}
	}

	@Override
	public boolean deleteCache(final String fileId)
	{
		if (cacheMap == null || fileId == null || fileId.length() <= 0)
			return false;

		// Returns false without network or when the item is not recorded as downloaded, and then
		// nothing changes.
		if (NetworkState.isAvailable() && cacheMap.isDownloaded(fileId))
		{
			final String path = cacheMap.getFilePath(fileId);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					// Deletes off the calling thread; only on success does the callback clear the
					// cached flag, reset the item to READY and broadcast DELETED.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean result)
						{
							if (result)
							{
								cacheMap.setCached(fileId, false);
								cacheMap.setStatus(fileId, CacheState.READY);
								broadcastDeleted(fileId, path);
							}
							else
								broadcastErrorMessage(fileId, getString(R.string.unable_to_delete_file, path));
						}
					});
					task.execute(path);
				}
				else
				{
					// The file is already gone, so the item is reset at once and no broadcast is
					// sent.
					cacheMap.setCached(fileId, false);
					cacheMap.setStatus(fileId, CacheState.READY);
				}
			}
			// True once the delete path is taken, even if the path was empty or the background
			// delete later fails.
			return true;
		}
		return false;
	}

	@Override
	public CacheItem getCacheItem(String fileId)
	{
		// Returns CacheItem.empty rather than null after the map has been cleared.
		return (cacheMap != null ? cacheMap.getItem(fileId) : CacheItem.empty());
	}
	
	@Override
	public boolean containsItem(String fileId)
	{
		return (cacheMap != null ? cacheMap.contains(fileId) : false);
	}

	@Override
	public boolean isDownloaded(String fileId)
	{
		return (cacheMap != null ? cacheMap.isDownloaded(fileId) : false);
	}
	
	@Override
	public String getFilePath(String fileId)
	{
		return (cacheMap != null ? cacheMap.getFilePath(fileId) : "");
	}

	@Override
	public String getFileUri(String fileId)
	{
		return (cacheMap != null ? cacheMap.getFileUri(fileId) : "");
	}
	//endregion

	void broadcastLoaded(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastCancelled(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(localIntent);
	}
	//endregion

	//region Life cycle methods
	//	Prepare the service for its duties
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must come first, because every broadcast method and receiver registration below uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		//	NetworkState and the maps take no Context, so they get theirs here
		NetworkState.setContext(this);
		// Static, so every map shares the audio_cache directory under the app's private files
		// directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the low importance and the settings
		// below keep the download notice quiet and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		//	Replace a missing or placeholder map with a fresh one
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		// The map from the field initializer has no statusCallback, so it is wired here before any
		// status change can happen.
		cacheMap.statusCallback = statusBroadcaster;

		//	Attach downloaderReceiver to catch broadcasts this service is concerned with
		if (downloaderReceiver == null)
		{
			// The downloader receiver takes five actions, and each branch in it filters again on
			// the action.
			IntentFilter downloaderFilter = new IntentFilter("com.lanlania.laguRamadhan.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.lanlania.laguRamadhan.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.lanlania.laguRamadhan.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.lanlania.laguRamadhan.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.lanlania.laguRamadhan.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Once the receiver is registered, the service starts with no save in flight.
				saveFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, the service starts with no load in flight.
				loadFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}
	

	//	Unregister the receivers and save pending changes
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before saveIfChanged, so the result of this last save is
		// not handled by this instance.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();

		//	Clear references to things that might hold references back to this service
		if (cacheMap != null)
		{
			// The maps may stay in the static registry, and these callbacks are inner objects that
			// refer to this service, so they are cleared before it goes.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.START"))
		{
			//	Nothing to do
		}
		else if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.SAVE_CACHE"))
		{
			//	Accepts an optional filename parameter;
			//	defaults to the current cache file name
			String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (cacheFileName != null && cacheFileName.length() > 0)
					fileName = cacheFileName;
			}

			// With ONLY_IF_CHANGED set and no change since the last save, nothing is saved;
			// otherwise the save proceeds, and an empty name is ignored further down.
			if (!intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave())
				saveFile(fileName);
		}
		else if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
			{
				if (cacheFileName != null && cacheFileName.length() > 0)
					fileName = cacheFileName;
			}

			// Defaults to the current cache name like SAVE_CACHE; loadFile ignores an empty name
			// or one already loading.
			loadFile(fileName);
		}
		else if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.SET_ITEM"))
		{
			//	Nothing to do
		}
		else if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD"))
		{
			startDownload(intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI"),
					intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.lanlania.laguRamadhan.AudioCache.action.DELETE"))
		{
			deleteCache(intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI"));
		}
		// START_NOT_STICKY: the system does not restart the service after killing it.
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	//endregion


	
	//region Service binder
	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder wrapping this service is created for each bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	//endregion

	//region Broadcast handlers
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Runs at most one branch per intent, since each intent carries a single action; several
		 * branches return early when the id is unknown.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.AUDIO_CACHE_FILENAME");
			// False when the result was tagged with another cache file, or with none.
			boolean currentCache = (audioCacheFileName != null && audioCacheFileName.equals(cacheFileName));

			if ("com.lanlania.laguRamadhan.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI");
				// Results for another cache still count when the current map also holds the id.
				if (fileId == null || fileId.length() <= 0 || (!currentCache && !cacheMap.contains(fileId)))
					return;

				String path = intent.getStringExtra("com.lanlania.laguRamadhan.extra.TO_PATH");
				cacheMap.setStatus(fileId, CacheItem.CacheState.DOWNLOADING);
				// Marking the id pending here also covers downloads that startDownload did not
				// start.
				addPendingDownload(fileId);

				//	Local broadcast
				Intent localIntent = new Intent();
				localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADING");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", fileId);
				localIntent.putExtra("com.lanlania.laguRamadhan.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(localIntent);
			}

			if ("com.lanlania.laguRamadhan.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI");
				if (fileId == null || fileId.length() <= 0)
					return;

				// Updates the current map whenever it holds the id, even if the download was
				// tagged with another cache file.
				if (currentCache || cacheMap.contains(fileId))
				{

					String filePath = intent.getStringExtra("com.lanlania.laguRamadhan.extra.TO_PATH");

					cacheMap.setCached(fileId, true);
					cacheMap.setStatus(fileId, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								//	Do nothing
							}
						}
					}

					//	Counts as done if the download was for the current cache or is still pending
					boolean done = (currentCache || isPending(fileId));

					// done was computed before this removal, because isPending turns false once
					// the id is gone.
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileId);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					broadcastDownloaded(fileId, filePath);

					//	Decrement the number of outstanding downloads for this service
					if (done)
					{
						// Example: with two active downloads, the first DOWNLOADED leaves 1; the
						// second leaves 0, which saves if needed and removes the notification.
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);

						}
					}
				}

				// A download tagged with another cache file is passed to the updater so that file
				// records it; this branch returns without reaching the later action checks.
				if (!currentCache)
				{
					//	Let the updater record the download in the cache file it was started for
					String filePath = intent.getStringExtra("com.lanlania.laguRamadhan.extra.TO_PATH");
					if (audioCacheFileName == null || audioCacheFileName.isEmpty() || fileId == null || fileId.isEmpty() || filePath == null || filePath.isEmpty())
						return;
					
					Intent updateIntent = new Intent("com.lanlania.laguRamadhan.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
						updateIntent.putExtras(intent.getExtras());

					updateIntent.putExtra("com.lanlania.laguRamadhan.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
					updateIntent.putExtra("com.lanlania.laguRamadhan.extra.KEY", fileId);
					updateIntent.putExtra("com.lanlania.laguRamadhan.extra.PATH", filePath);

					ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					return;
				}
			}

			if ("com.lanlania.laguRamadhan.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI");
				if (fileId == null || fileId.length() <= 0 || (!currentCache && !cacheMap.contains(fileId)))
					return;

				// Byte counts default to 0 when absent and are cast to int for the notification's
				// progress bar.
				long progress = intent.getLongExtra("com.lanlania.laguRamadhan.extra.PROGRESS_BYTES", 0L);
				long size = intent.getLongExtra("com.lanlania.laguRamadhan.extra.TOTAL_BYTES", 0L);
				String path = intent.getStringExtra("com.lanlania.laguRamadhan.extra.TO_PATH");

				String filename = "";
				if (path != null)
				{
					// Example: "/a/b/song.mp3" gives "song.mp3"; a path with only backslashes
					// splits on the last one, and a path with neither is shown whole.
					int slashPos = path.lastIndexOf('/');
					if (slashPos < 0)
						slashPos = path.lastIndexOf('\\');

					if (slashPos >= 0)
						filename = path.substring(slashPos + 1);
					else
						filename = path;
				}

				//	Update the progress notification
				Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int) size, (int) progress, false)
						.build();
				// Reusing the foreground notification's id updates the one notification in place.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.lanlania.laguRamadhan.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI");
				if (fileId == null || fileId.length() <= 0 || (!currentCache && !cacheMap.contains(fileId)))
					return;

				// The status is set even when the download no longer counts as active.
				cacheMap.setStatus(fileId, CacheItem.CacheState.CANCELLED);

				// Lowers the counter only for the current cache or a pending id, which mirrors the
				// DOWNLOADED branch.
				if (currentCache || isPending(fileId))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileId);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if ("com.lanlania.laguRamadhan.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FROM_URI");
				if (fileId == null || fileId.length() <= 0 || (!currentCache && !cacheMap.contains(fileId)))
					return;

				cacheMap.setStatus(fileId, CacheItem.CacheState.ERROR);

				String errorMessage = intent.getStringExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");
				// A non-empty downloader message is passed on with the item's id; otherwise the
				// generic error with an empty FILE is sent.
				if (errorMessage != null && errorMessage.length() > 0)
				{
					//	Local broadcast
					Intent localIntent = new Intent();
					localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE", errorMessage);
					localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILE", fileId);
					broadcastManager.sendBroadcast(localIntent);
				}
				else
					broadcastError();

				// The same cleanup and counting as for a cancelled download.
				if (currentCache || isPending(fileId))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileId);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	//	Handles results from AudioCacheSaver and forwards them to local listeners
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Responds only to the name held in saveFileName; results for any other file name are
		 * ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					// Stamped when SAVED arrives, so changes stamped while the save ran but before
					// this moment also count as saved.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.lanlania.laguRamadhan.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.lanlania.laguRamadhan.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
					saveFileName = "";

					//	If a load was requested while the save was in progress, do it now
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						// The deferred load runs only after saveFileName is cleared, so a save and
						// a load of the map do not overlap.
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					broadcastCancelled(filename);
					saveFileName = "";

					//	If a load was requested while the save was in progress, do it now
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				if (filename != null && filename.equals(saveFileName))
				{
					broadcastError();
					saveFileName = "";

					//	If a load was requested while the save was in progress, do it now
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	//	Handles results from AudioCacheLoader and forwards them to local listeners
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A LOADED result for a name that is neither a merge request nor the current cache is
			// ignored.
			if ("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.MERGE_AND_DELETE", false))
					{
						//	Merge the current map into the loaded one, then delete the loaded cache file

						boolean result = false;
						// Merge and delete: adopt the loaded map, merge the current items into it,
						// then remove its source file and forget that name.
						if (filename != null && filename.length() > 0 && !filename.equals(cacheFileName))
						{
							AudioCacheMap map = getCache(filename);
							if (map != null)
							{
								if (map != null)
								{
									map.deleteListener = deleteListener;
									map.statusCallback = statusBroadcaster;
									if (map != cacheMap && cacheMap != null)
										map.merge(cacheMap);


									cacheMap = map;
									// Registered under the current cache name, not the loaded
									// file's name, so later saves write the merged map to the
									// current file.
									registerCache(cacheFileName, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File cacheFile = getFileStreamPath(filename);
								String cachePathname = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean result)
										{
											//	The result of the delete is not used
										}
									});
									task.execute(cachePathname);
								}
								// Marking the name missing and dropping its registry entry makes
								// later mergeAndDelete calls for it return at once.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);
								result = true;
							}
						}
						// No broadcast is sent when the loaded map was not found in the registry.
						if (result)
						{
							//	Local broadcast
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(cacheFileName))
					{
						// Adopts the map now registered under the name, first merging in the
						// current map if it is a different object, so items changed during the
						// load are kept.
						switchCache(filename, true);

						if (filename.equals(pendingFileName))
							pendingFileName = "";

						//	Local broadcast
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadFileName = "";
					}
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				// Only the load currently tracked in loadFileName is reported as cancelled.
				if (filename != null && filename.equals(loadFileName))
				{
					broadcastCancelled(filename);
					loadFileName = "";
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
				// For a merge request the missing file is only recorded, with no error broadcast;
				// otherwise an error is sent only for the load being tracked.
				if (intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.MERGE_AND_DELETE", false))
				{
					//	Remember that this cache file does not exist
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadFileName))
				{
					//	Local broadcast
					broadcastError();

					loadFileName = "";
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors from merge-and-delete loads are not reported.
				if (!intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.MERGE_AND_DELETE", false))
				{
					String filename = intent.getStringExtra("com.lanlania.laguRamadhan.extra.FILENAME");
					if (filename != null && filename.equals(loadFileName))
					{
						//	Local broadcast
						broadcastError();

						loadFileName = "";
					}
				}
			}
		}
	}

	//	Handles results from AudioCacheUpdater and forwards them to local listeners
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// These broadcasts name the item under KEY, not FROM_URI.
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.KEY");
				if (fileId == null || fileId.length() <= 0)
					return;

				String filePath = intent.getStringExtra("com.lanlania.laguRamadhan.extra.PATH");
				// Autoplay fires here, after the updater finishes recording the download, for
				// downloads that belonged to another cache.
				if (intent.getBooleanExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false))
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							//	Do nothing
						}
					}
				}

				// A pending id was counted in activeDownloads, so it is removed and counted down;
				// any other id only gets the broadcast.
				if (isPending(fileId))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fileId);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					
					//	Local broadcast
					broadcastDownloaded(fileId, filePath);
					
					//	Decrement the number of outstanding downloads for this service
					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				else
				{
					//	Local broadcast
					broadcastDownloaded(fileId, filePath);
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.KEY");
				// A cancel or error for an id that is not pending is ignored, so a download is
				// never counted down twice.
				if (fileId == null || fileId.length() <= 0 || !isPending(fileId))
					return;

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(fileId);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			else if ("com.lanlania.laguRamadhan.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fileId = intent.getStringExtra("com.lanlania.laguRamadhan.extra.KEY");
				// The same cleanup as the cancel branch, without sending any error broadcast.
				if (fileId == null || fileId.length() <= 0 || !isPending(fileId))
					return;

				if (pendingDownloads != null)
				{
					pendingDownloads.remove(fileId);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				--activeDownloads;
				if (activeDownloads <= 0)
				{
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	//endregion
}
