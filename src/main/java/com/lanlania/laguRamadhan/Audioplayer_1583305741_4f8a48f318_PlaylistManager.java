/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each step's PlaylistStatus both in a field and in private SharedPreferences so the
 * static is… helpers can query it without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND reads and SAVE writes out, so those two only
 * have work after a successful LOAD or a setCurrentPlaylist call. Outcomes go out as local
 * broadcasts whose actions begin with getPrefix(). CANCEL is acted on in onStartCommand on the
 * main thread, so it can reach a loader or expander that is already running.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583305741_4f8a48f318_PlaylistManager extends IntentService
{
	/**
	 * Each action is getPrefix() followed by "action.", matching how the outgoing broadcast
	 * actions are built from getPrefix() plus "broadcast.".
	 */
	private static final String ACTION_LOAD = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used only on outgoing broadcasts, never read from incoming requests.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1583305741_4f8a48f318_PlaylistManager()
	{
		super("Audioplayer_1583305741_4f8a48f318_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
	 * name() in saveStatus, so valueOf gets a valid constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	// Prefix of the actions and broadcasts, including the trailing dot
	public static String getPrefix()
	{
		return "com.lanlania.laguRamadhan.Audioplayer_1583305741_4f8a48f318.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// During a save the loader is left untouched; in any other state a pending or running
		// loader is marked CANCELLED so the load stops.
		if (status != PlaylistStatus.SAVING)
			if (playlistLoader != null  && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent may be busy with an earlier intent, so cancel has to be handled here,
		// where it runs at once; the intent is still queued by super and later ignored in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours and applies only when the extra is absent;
				// createLoadIntent always puts 0, which turns the age check in loadPlaylist off.
				long max = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max);
					// Cancellation is checked after the load returns: the flag, a loader marked
					// cancelled, or a cancelled expander left over from an earlier EXPAND in this
					// instance all count.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success; the broadcast carries
							// just the id, so receivers fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else
					{
						// Here status is whatever loadPlaylist set, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, and EXTRA_STATUS lets receivers tell these apart.
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(notifyIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null)
				{
					Playlist newPlaylist = null;
					// All four resource ids must be supplied; 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs a non-empty filename and the flag: for example, filename "" with the
					// flag true gives false, while a null filename passes this test and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false == "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes the old id and name, and the lines below copy
							// author, description, category and artwork, so the expanded playlist
							// keeps the old identity with the resource tracks added.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);

								playlistExpander.author = oldPlaylist.author;
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.artwork = oldPlaylist.artwork;

								newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel arriving while build() runs is caught here, even though the
					// cancelled flag was clear earlier.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the new playlist before currentPlaylist is swapped and
						// before the broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null)
						{
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(notifyIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR, while status
						// moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
				}
				else
				{
					// With nothing loaded there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no currentPlaylist or no filename, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Dealt with onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583305741_4f8a48f318_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The loader is kept in playlistLoader while saving, so onDestroy sees SAVING and leaves it
	 * alone, while a CANCEL can still flag it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(notifyIntent);
	}

	/**
	 * EXTRA_STATUS carries the current status, so each caller sets the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent notifyIntent = new Intent();
		notifyIntent.setAction(getPrefix() + "broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			notifyIntent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(notifyIntent);
	}

	/**
	 * The field serves this instance; the preference serves the static getStatus, which other
	 * components call without a service instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String keyName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyName, status.name());
				// commit writes synchronously on the worker thread, so a getStatus call that runs
				// after setStatus returns reads the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the data is fresh; every other path
	 * returns null with the reason left in status. Example: now 1000000, timestamp 900000, max age
	 * 86400000 gives age 100000, so FRESH; a timestamp later than now gives a negative age, so
	 * STALE; max age 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxageMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load so the time spent loading does not add to the computed age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent then records
				// CANCELLED_LOADING.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					if (maxageMillis > 0 && (age < 0 || age > maxageMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before currentPlaylist is replaced and before the
						// PLAYLIST_LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

}
