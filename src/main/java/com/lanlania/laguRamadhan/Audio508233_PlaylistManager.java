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

/**
 * {@link android.app.IntentService} loads and expands playlists in its own background thread
 * and broadcasts results back to listeners using a LocalBroadcastManager.
 */
public class Audio508233_PlaylistManager extends IntentService {
  // ================================================================================
  // Constants
  // ================================================================================
  
  private static final String BASE_ACTION = "com.lanlania.laguRamadhan.Audio508233.PlaylistManager.";
  
  /**
   * Prefix of the extras sent with intents and broadcasts.
   */
  private static final String BASE_EXTRA = "com.lanlania.laguRamadhan.PlaylistManager.";
  
  /**
   * Preference key under which the status is stored.
   */
  private static final String PREF_STATUS = "STATUS";
  
  /**
   * Playlist load action.
   */
  private static final String ACTION_LOAD = BASE_ACTION + "action.LOAD";
  
  /**
   * Playlist expand action.
   */
  private static final String ACTION_EXPAND = BASE_ACTION + "action.EXPAND";
  
  /**
   * Playlist cancel action (cancels whatever operation is currently running, if any).
   */
  private static final String ACTION_CANCEL = BASE_ACTION + "action.CANCEL";
  
  /**
   * Playlist save action.
   */
  private static final String ACTION_SAVE = BASE_ACTION + "action.SAVE";
  
  /**
   * Broadcast sent when playlist saving is complete.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
  
  /**
   * Broadcast sent when loading is done.
   */
  public static final String BROADCAST_PLAYLIST_LOADED = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcast sent when playlist could not be loaded for some reason.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Broadcast sent when playlist has been expanded.
   */
  public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Broadcast sent when error occurs trying to save or load playlist.
   */
  public static final String BROADCAST_ERROR = BASE_ACTION + "broadcast.ERROR";
  
  /**
   * Used to send the status along with a broadcast.
   */
  private static final String EXTRA_STATUS = BASE_EXTRA + "extra.STATUS";
  
  /**
   * Extra used to pass the playlist filename.
   */
  private static final String EXTRA_FILENAME = BASE_EXTRA + "extra.FILENAME";
  
  /**
   * Extra used to pass the max age of a playlist file.  When an attempt is made to load a saved playlist
   * that is older than this, the status will be set to {@link PlaylistStatus#STALE}.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA + "extra.MAX_AGE_MILLISECS";
  
  /**
   * Extra used to pass the playlist ID along with a broadcast.
   */
  private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA + "extra.PLAYLIST_ID";
  
  /**
   * Extra used to pass the playlist files resource ID to the expander (pass an INT).
   */
  private static final String EXTRA_FILES_RES_ID = BASE_EXTRA + "extra.FILES_RES_ID";
  
  /**
   * Extra used to pass the playlist titles resource ID to the expander (pass an INT).
   */
  private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA + "extra.TITLES_RES_ID";
  
  /**
   * Extra used to pass the playlist descriptions resource ID to the expander (pass an INT).
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA + "extra.DESCRIPTIONS_RES_ID";
  
  /**
   * Extra used to pass the playlist track types resource ID to the expander (pass an INT).
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA + "extra.TRACK_TYPES_RES_ID";
  
  /**
   * Extra so callers can specify that the playlist is to be saved after it is expanded.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA + "extra.SAVE_AFTER_EXPANDING";
  
  // ================================================================================
  // Static members
  // ================================================================================
  
  /**
   * The current playlist.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Create an intent to load/expand a playlist, save it, or cancel an operation.
   * 
   * @param action
   *          the action to perform
   * @param context
   *          the context creating the Intent
   * @return an Intent
   */
  private static Intent createIntent(String action, Context context) {
    // An explicit component intent, so the action is delivered only to this service class.
    return new Intent(action, null, context, Audio508233_PlaylistManager.class);
  }
  
  /**
   * Create an intent to load a playlist with a given filename.
   * 
   * @param context
   *          the context creating the Intent
   * @param filename
   *          the filename of the playlist to load
   * @return an Intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = createIntent(ACTION_LOAD, context);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 means a loaded file is never reported STALE. The 24-hour default in
    // onHandleIntent applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Read status from shared preferences.
   * 
   * @param ctx
   *          the context that can read the preferences
   * @return the current status of the {@link Audio508233_PlaylistManager} service
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is BASE_ACTION without its trailing dot,
    // "com.lanlania.laguRamadhan.Audio508233.PlaylistManager". It must match persistStatus, or
    // every read returns UNKNOWN.
    SharedPreferences prefs = ctx.getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length() - 1), Context.MODE_PRIVATE);
    if(prefs == null || !prefs.contains(PREF_STATUS)) {
      return status;
    }
    // A stored string that is not a PlaylistStatus constant name makes valueOf throw
    // IllegalArgumentException.
    return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
  }
  
  /**
   * A static accessor that returns the action prefix.
   * 
   * @return the action prefix.
   */
  public static String getActionPrefix() {
    return BASE_ACTION;
  }
  
  /**
   * Set the current playlist.
   * 
   * @param c
   *          the current playlist
   */
  static void setCurrentPlaylist(Playlist c) {
    // Static and shared by every caller and service instance. The expand and save actions read the
    // playlist from here, so it must be set before they are sent.
    Audio508233_PlaylistManager.currentPlaylist = c;
  }
  
  /**
   * Gets the current playlist from the local cache (may be null if caller has not yet set it).
   * 
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Determine whether the backing service is currently expanding a playlist.
   * 
   * @param c
   *          the context used to invoke the service
   * @return whether the service is expanding a playlist
   */
  static boolean isExpanding(ContextWrapper c) {
    // Reads the persisted status, so it reports the last status any instance wrote, even after the
    // service has stopped.
    return readStatus(c) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Determine whether the backing service is currently loading or expanding a playlist.
   * 
   * @param c
   *          the context used to invoke the service
   * @return whether the service is loading or expanding a playlist
   */
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus s = readStatus(c);
    // An expansion counts as loading here.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }
  
  
  /**
   * Determine whether the backing service is currently saving or expanding a playlist.
   * 
   * @param c
   *          the context used to invoke the service
   * @return whether the service is saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper c) {
    PlaylistStatus s = readStatus(c);
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }
  
  
  // ================================================================================
  // Non-static members
  // ================================================================================
  
  /**
   * The current status of the service.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * The playlist loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * The playlist expander.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * The local broadcast manager singleton.
   */
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Whether the operation has been cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Constructor.
   */
  public Audio508233_PlaylistManager() {
    // The name given to the IntentService worker thread.
    super("Audio508233_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method uses this field; onCreate always runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is writing during SAVING is left alone so the save completes. Any other read
    // or write in progress is marked cancelled.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (loader.isPending() || loader.isRunning())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.expander != null && (expander.isPending() || expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the worker thread, one queued intent at a time.
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        // 86400000 ms is 24 hours. It is used only when the extra is missing.
        long myMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Playlist p = null;
        // A null or empty filename goes straight to ERROR_LOADING without creating a loader.
        if (filename != null && !"".equals(filename)) {
          // will set status
          p = loadPlaylist(filename, myMaxAge);
          // A cancel from the flag, the loader or the expander turns the result into
          // CANCELLED_LOADING, even when a playlist was returned.
          if (!cancelled && (this.loader == null || !this.loader.isCancelled()) && !(this.expander != null && this.expander.isCancelled())) {
            if (p != null) {
              this.broadcastPlaylistLoaded(filename, p);
            } else {
              // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and
              // that status travels in the broadcast.
              this.broadcastPlaylistNotLoaded(filename);
            }
          } else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // start with the current playlist
        Playlist p = currentPlaylist;
        if (p != null) {
          final String playlistId = p.id;
          Playlist e = null;
          // All four resource IDs must be supplied; 0 is not a valid resource ID for
          // getStringArray.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING for it.
          final boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, p.id);
          } else if (p != null) {
            Resources res = this.getResources();
            if (res != null) {
              // Stored in a field so onStartCommand and onDestroy can cancel it from another
              // thread.
              this.expander = new Playlist.PlaylistExpander(p.id, p.name);
              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The playlist defaults are copied onto the expander before expand runs.
                expander.description = p.description;
                expander.author = p.author;
                expander.category = p.category;
                expander.artwork = p.artwork;
                // Blocks this worker thread until expansion finishes or is cancelled.
                e = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // A cancel takes precedence even if expand produced a playlist.
          if (this.expander != null && this.expander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (e != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService, the broadcast and currentPlaylist receive the expanded e.
            AudioService.onPlaylistExpanded(e);
            broadcastPlaylistExpanded(e);
            
            if (saveAfterExpanding) {
              // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first and
              // then SAVED or an error.
              savePlaylist(e, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
        
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever is in the shared static field. A null playlist or a null or empty
        // filename ends in ERROR_SAVING.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        this.savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing to do
      }
    }
  }
  
  /**
   * Handles the cancel action as soon as it arrives, so a running operation can be
   * stopped before the intent is dequeued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. Without this, a cancel
    // would wait behind the running operation.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // cancel current operation, regardless of what it is
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      this.stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Load a playlist
   * 
   * @param filename
   *          the filename of the playlist to load
   * @param myMaxAgeMillis
   *          the max age in milliseconds that the file can be (0 or less means never stale)
   */
  private Playlist loadPlaylist(String filename, long myMaxAgeMillis) {
    Playlist p = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The time is taken before reading, so the time spent reading does not add to the file's
        // age.
        long before = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        // If the read was cancelled or failed, p stays null. A cancel leaves the status as the
        // caller set it.
        if (!(loader.isCancelled()) && !(loader.hasFailed())) {
          // Example: lastModified 1000 and before 86401000 give age 86400000. With a max age of
          // 86400000 this is not stale, because the test is strictly greater. A negative age
          // (modified in the future) counts as stale whenever a limit is set.
          final long age = before - loader.timestamp;
          if (myMaxAgeMillis > 0 && (age < 0 || age > myMaxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
            return p;
          }
          p = loader.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService is notified only after the status is FRESH.
          AudioService.onPlaylistLoaded(p);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is an IOException, so this catch must stay before the general one.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return p;
  }
  
  /**
   * Save a playlist (blocking).
   * 
   * @param pl
   *          the playlist to save
   * @param filename
   *          the filename to save the playlist as
   */
  private void savePlaylist(Playlist pl, String filename) {
    if (pl != null && filename != null && !"".equals(filename)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the loader with a writer, so cancel and onDestroy act on the save.
      this.loader = new Playlist.PlaylistLoader(pl);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(filename);
        // This return skips the error path below.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    // Reached for a null playlist, a null or empty filename, or a failed write.
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }
  
  /**
   * Sends a local broadcast to anyone listening after saving the playlist. The broadcast
   * includes the filename of the playlist.
   * 
   * @param filename
   *          the filename
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  
  
  /**
   * Set the PLAYLIST status.
   * 
   * @param status
   *          the new loading status
   */
  private void setStatus(PlaylistStatus status) {
    // The field feeds the broadcast extras; the preference lets readStatus see the status from
    // other components.
    this.status = status;
    this.persistStatus(PREF_STATUS, status);
  }
  
  /**
   * Persist the playlist loading status.
   * 
   * @param prefName
   *          the stored preference name
   * @param status
   *          the new loading status
   */
  private void persistStatus(String prefName, PlaylistStatus status) {
    SharedPreferences prefs = this.getSharedPreferences(BASE_ACTION.substring(0, BASE_ACTION.length() - 1), Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, status.name());
        // commit writes synchronously, so a readStatus immediately afterwards sees the new value.
        // It runs on the worker thread.
        editor.commit();
      }
    }
  }
  
  /**
   * Sends a local broadcast to anyone listening after loading the playlist. The
   * broadcast includes the filename of the playlist.
   * 
   * @param filename
   *          the filename
   * @param p
   *          the loaded playlist
   */
  private void broadcastPlaylistLoaded(String filename, Playlist p) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The static field is updated before sending, so receivers calling getCurrentPlaylist get this
    // playlist.
    currentPlaylist = p;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Sends a local broadcast when the playlist could not be loaded. The broadcast includes
   * the status and the filename of the playlist.
   * 
   * @param filename
   *          the filename
   */
  private void broadcastPlaylistNotLoaded(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status carries the reason the playlist was not loaded.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Send a local broadcast after expanding the playlist.
   * 
   * @param expandedPlaylist
   *          the expanded playlist
   */
  private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
    if (expandedPlaylist != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = expandedPlaylist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      this.broadcastManager.sendBroadcast(broadcastIntent);
    }
  }
  
  /**
   * Broadcast errors.
   * 
   * @param filename
   *          the filename
   * @param playlistId
   *          the ID of the unplayable playlist
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is always included. The filename and playlist ID are included only when non-null.
    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
}
