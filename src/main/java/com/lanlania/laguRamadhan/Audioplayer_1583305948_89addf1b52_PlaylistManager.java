/*
 * Runs on a background worker thread, driven by action intents, and loads a playlist file, expands
 * the current playlist from string-array resources, or saves it, reporting each outcome as a local
 * broadcast. Each status change goes through setStatus, which stores it in a field and in shared
 * preferences, so other components can query it through the static helpers without binding to the
 * service. The static currentPlaylist is shared with callers, and expand and save act on it, so a
 * successful load or setCurrentPlaylist must come first. Cancel intents are handled in
 * onStartCommand, which flags the loader and expander that the worker checks afterwards.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583305948_89addf1b52_PlaylistManager extends IntentService
{
	/**
	 * Prefix for actions and broadcasts; with its trailing dot dropped it also names the shared
	 * preferences file used by readStatus and storeStatus.
	 */
	private static final String ACTION_PREFIX             = "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.";
	/**
	 * Extra keys use this separate prefix, so receivers must read extras through these constants
	 * rather than the action prefix.
	 */
	private static final String CLASS_PACKAGE_PREFIX      = "com.example.laguRamadhan.PlaylistManager.";

	private static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME             = CLASS_PACKAGE_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS    = CLASS_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = CLASS_PACKAGE_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = CLASS_PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID         = CLASS_PACKAGE_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID        = CLASS_PACKAGE_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = CLASS_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = CLASS_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = CLASS_PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and is what expand and save operate on.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean          cancelled;
	private LocalBroadcastManager     broadcaster;
	private volatile PlaylistStatus   status = PlaylistStatus.UNKNOWN;


	/**
	 * Playlist manager with a background service.
	 */
	public Audioplayer_1583305948_89addf1b52_PlaylistManager()
	{
		super("Audioplayer_1583305948_89addf1b52_PlaylistManager");
	}

	/** Create intent to load specified playlist file.
	 * 
	 * @param 	context		Current context.
	 * @param 	filename		Filename.
	 * @return	Intent		Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component routes the intent to this service.
		Intent returnValue = new Intent(ACTION_LOAD, null, context, Audioplayer_1583305948_89addf1b52_PlaylistManager.class);
		
		returnValue.putExtra(EXTRA_FILENAME, 		   filename);
		// The long cast matters: an int extra would not be found by getLongExtra in
		// onHandleIntent, which would then fall back to one day; 0 disables the age check.
		returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0  );
		
		return returnValue;
	}

	/** Load playlist from specified file.
	 * 
	 * @param 	filename			Filename.
	 * @param 	maxAgeMillisecs	Maximum age of playlist file.
	 * @return	Playlist			Playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist returnValue = null;


		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before loading so the age compares the time of this request with the
				// timestamp stored in the file.
				long timestamp = System.currentTimeMillis();


				loader.load(this, filename);
				// A failure still reaches the check below, which then returns null, leaving
				// ERROR_LOADING as the status.
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// If the loader is cancelled or has failed, null is returned. A cancel leaves the
				// status unchanged.
				if ((loader.isCancelled() == false) && (loader.hasFailed() == false))
				{
					long age = timestamp - loader.timestamp;

					// With maxAge 86,400,000 (one day) and a file stamped two hours earlier, age
					// is 7,200,000 and the playlist is FRESH; a stamp in the future gives a
					// negative age and STALE.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
					{
						returnValue = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sets the current playlist and
						// broadcasts.
						AudioService.onPlaylistLoaded(returnValue); 
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
					    
				}
			}
			catch (FileNotFoundException excFileNotFound)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be caught there.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException excIo)
			{
				excIo.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnValue;
	}

	/** Read the stored status from {@link SharedPreferences}.
	 * 
	 * @param 	context		Context.
	 * @return	PlaylistStatus	Stored status or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences name as storeStatus, so both see the same STATUS entry.
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				// Values are written by storeStatus using name(), so they map back onto enum
				// constants.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
	 	return status;
	}

	/** Return prefix of actions and broadcasts.
	 * 
	 * @return	String	Prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Save current playlist to specified file.
	 * 
	 * @param playlist	Playlist.
	 * @param filename	Filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING path.
		if ((playlist != null) && (filename != null) && ("".equals(filename) == false))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the loader field so that onDestroy, which sees status SAVING, leaves this
			// save running.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			}
			catch (IOException excIo)
			{
				excIo.printStackTrace();
			}
		}
		
		// Reached on invalid input and when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}

	/** Set status
	 * 
	 * @param newStatus	New playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Stored on every change so the static status helpers reflect the worker's progress.
		storeStatus("STATUS", newStatus);
	}

	/** Broadcast playlist has been saved.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// Sent through LocalBroadcastManager, so only receivers inside this process get it.
		Intent intent = new Intent();
		   

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
			
		intent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_FILENAME, filename);
			
		broadcaster.sendBroadcast(intent);
	}

	/** Store status in {@link SharedPreferences}.
	 * 
	 * @param name	Name of status variable to store.
	 * @param status	Value of status variable.
	 */
	private void storeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the method returns.
				editor.commit();
			}
		}
	}

	/** Broadcast error status.
	 * 
	 * @param filename		Filename or <code>null</code>.
	 * @param playlistId	Playlist identifier or <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
	   

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_STATUS, 		status.name());
		
		if (filename != null)
		{
			intent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_FILENAME, 		filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_PLAYLIST_ID, 	playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored value, so it works without the service running but reports the last
		// status written, which persists in preferences.
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Called when service is being created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any broadcast; onCreate runs before onStartCommand and
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** Called when service is being destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is not interrupted; only loads and expansions are cancelled when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if ((loader.isRunning()) || (loader.isPending()))
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if ((expander.isRunning()) || (expander.isPending()))
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/** Called to handle given intent.
	 * 
	 * @param intent	Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String 	filename		   = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long	maxAgeMillisecs  = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// a filename must have been specified.
				//
				if ((filename != null) && ("".equals(filename) == false))
				{
					Playlist foundPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// the playlist is discarded when loading or expanding has been cancelled.
					//
					if ((cancelled) || 
						(((loader 		!= null) && (loader.isCancelled()	== true)) || ((expander != null) && (expander.isCancelled() == true)))
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (foundPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
				   
	
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						// Set before broadcasting so receivers can fetch it through
						// getCurrentPlaylist.
						setCurrentPlaylist(foundPlaylist);
						
						broadcastIntent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_FILENAME,	filename);
						broadcastIntent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_PLAYLIST_ID, foundPlaylist.id);
							
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
					   
		
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
											 
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_STATUS, 		status.name());
						broadcastIntent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_FILENAME, 		filename);
							
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A missing or empty filename counts as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the shared playlist, read once for this request.
				Playlist 	playlist   	= currentPlaylist;

				if (playlist != null)
				{
					String 	id				= playlist.id;
					// The four resource ids name string arrays whose entries are handed together
					// to addTracks.
					int    	filesResId  	= intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					int    	titlesResId 	= intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					int		descsResId  	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int    	typesResId  	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					String 	filename   	= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, since "".equals(null) is false, and
					// savePlaylist later rejects it with ERROR_SAVING.
					boolean	saveAfter	= (("".equals(filename) == false) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					Playlist	expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						
						if (resources != null)
						{
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while tracks are added.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null)
							{
								String[] files        = resources.getStringArray(filesResId);
								String[] titles       = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types        = resources.getStringArray(typesResId);
								
								Playlist.PlaylistExpander newExpander = expander;
								
								newExpander.author      = playlist.author;
								newExpander.artwork     = playlist.artwork;
								newExpander.description = playlist.description;
								newExpander.category    = playlist.category;
								
								// Metadata copied from the source playlist is applied before the
								// tracks are added and the result is built.
								expandedPlaylist = newExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// the expanded playlist is discarded when expanding has been cancelled.
					//
					if ((expander != null) && (expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told before the current playlist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist); 
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
						   
			
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
							setCurrentPlaylist(expandedPlaylist);
							
							broadcastIntent.putExtra(Audioplayer_1583305948_89addf1b52_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfter == true)
						{
							// The status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING, with its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}					
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, id);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored before savePlaylist validates its input, which sets it again.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String  filename  = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand.
			}
		}
	}

	/** Called to cancel specified load or expand request.
	 * 
	 * @param intent	Intent.
	 * @return		Integer value showing how {@link IntentService#onStartCommand(Intent, int, int)}
	 * 				should return.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, so it can flag work already
			// running on the worker thread.
			if (ACTION_CANCEL.equals(action))
			{
				// The flag stays set for this instance, so a load or expand handled after it is
				// reported as cancelled.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running or pending.
				stopSelf();
			}
		}
		
		// The superclass queues every intent, including cancel, for onHandleIntent, where cancel
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
