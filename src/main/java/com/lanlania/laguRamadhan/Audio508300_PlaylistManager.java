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

public class Audio508300_PlaylistManager extends IntentService
{
	/**
	 * Prefixes every action and broadcast name, and getPackagePrefix exposes it with a trailing
	 * dot so receivers can match these names.
	 */
	private static final String PACKAGE_NAME = "com.lanlania.laguRamadhan.Audio508300.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.lanlania.laguRamadhan.PlaylistManager.extra";

	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	private static final String DATA_PREFERENCES = PACKAGE_NAME;
	private static final String PROP_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; a successful load or expansion replaces
	 * it, EXPAND reads it as the playlist to expand, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic; it applies only
	 * when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_AGE_THRESHOLD = 1000 * 60 * 60 * 24; // default maximum playlist age: 24 hours

	public Audio508300_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio508300_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio508300_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit

		return intent;
	}

	/**
	 * Returns the loaded playlist only when the file loads, is not cancelled and is fresh enough;
	 * every other path returns null after setting a status, and onHandleIntent reads that status
	 * back for its broadcast.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field so a cancel from onStartCommand can mark this loader while load() is
		// still running.
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load() so the age compares the file timestamp with the moment
				// loading began.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Returns null, leaving the status of a cancel unchanged. The caller uses
				// loader.isCancelled() to tell a cancel apart from a plain failure.
				if (loader.isCancelled() || loader.hasFailed())
				{
					return null;
				}

				long age = now - loader.timestamp;

				// For example, with a max age of 86,400,000 and a file timestamp 25 hours old, the
				// age is 90,000,000, so the playlist is marked STALE and null is returned; a
				// timestamp in the future gives a negative age, which is also treated as stale.
				if (maxAgeMillisecs > 0  &&  (age < 0  ||  age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

	/**
	 * Reads the status persisted by saveStatus, so it reflects the latest step of any instance;
	 * with no stored value it reports UNKNOWN, and a stored name must match a PlaylistStatus
	 * constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences data = context.getSharedPreferences(DATA_PREFERENCES, Context.MODE_PRIVATE);

		if (data != null  &&  data.contains(PROP_STATUS))
		{
			status = PlaylistStatus.valueOf(data.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getPackagePrefix ()
	{
		return PACKAGE_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio508300_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all lead to
	 * ERROR_SAVING and an error broadcast; only a completed save sets SAVED and broadcasts the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		boolean error = true;

		if (playlist != null  &&  filename != null  &&  !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The save goes through the shared loader field, which is why onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;

					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String propName, PlaylistStatus status)
	{
		SharedPreferences data = getSharedPreferences(DATA_PREFERENCES, Context.MODE_PRIVATE);

		if (data != null)
		{
			SharedPreferences.Editor dataEditor = data.edit();

			if (dataEditor != null)
			{
				dataEditor.putString(propName, status.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// returns already sees the new value.
				dataEditor.commit();
			}
		}
	}

	/**
	 * Keeps the field, which broadcastError and the not-loaded broadcast put into EXTRA_STATUS, in
	 * step with the persisted copy.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PROP_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		// Skipping the loader while SAVING keeps shutdown from cancelling a save in progress; an
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null  &&  (loader.isPending()  ||  loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null  &&  (expander.isPending()  ||  expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_THRESHOLD);

				if (filename == null  ||  "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading because a cancel can arrive from onStartCommand at any
					// point during load(); loadPlaylist leaves the status unchanged on a cancel,
					// so it is set here.
					if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								intent = new Intent();
								intent.setAction(BROADCAST_PLAYLIST_LOADED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(intent);
							}
						}
						else
						{
							// Reached for STALE, NOT_FOUND and ERROR_LOADING results; receivers
							// tell them apart by the status extra.
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist deflatedPlaylist = currentPlaylist;

				if (deflatedPlaylist != null)
				{
					final String deflatedPlaylistId = deflatedPlaylist.id;

					// Each extra defaults to 0 when absent, and the four resource IDs name string
					// arrays passed to the expander as files, titles, descriptions and track
					// types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off whatever the boolean extra says; any
					// other value, null included, leaves the choice to that extra.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					Resources resources;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, deflatedPlaylist.id);
					}
					else if (deflatedPlaylist != null  &&  (resources = getResources()) != null)
					{
						// Stored in the field so onStartCommand and onDestroy can cancel this
						// expansion while addTracks or build is running.
						expander = new Playlist.PlaylistExpander(deflatedPlaylist.id, deflatedPlaylist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist takes the deflated one's id, name and
							// descriptive fields, so only the track list changes.
							expander.author = deflatedPlaylist.author;
							expander.artwork = deflatedPlaylist.artwork;
							expander.description = deflatedPlaylist.description;
							expander.category = deflatedPlaylist.category;
							expander.ownerClassName = deflatedPlaylist.ownerClassName;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// The expander's own cancel flag is checked after build, so a cancel that
					// arrives during expansion reports CANCELLED_EXPANDING rather than a result.
					if (expander != null  &&  expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, deflatedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Replacing the current playlist before any save means a later SAVE
							// intent writes the expanded tracks.
							currentPlaylist = expandedPlaylist;
							intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(intent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, deflatedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A SAVE request saves whatever currentPlaylist holds at that moment; if none is
				// held, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs on the main thread before the
			// intent is queued, while onHandleIntent would only see it after the running request
			// ends.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
