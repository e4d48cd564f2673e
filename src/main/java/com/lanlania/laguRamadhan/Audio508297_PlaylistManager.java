/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome by local broadcast. onHandleIntent dispatches on the action: LOAD reads a file
 * through a PlaylistLoader and checks its age, EXPAND builds a fuller playlist from four
 * string-array resources whose ids arrive as extras, and SAVE writes the current playlist to a
 * file. The current playlist lives in a static field shared with other callers. Every status
 * change goes through updateStatus, which also stores it in SharedPreferences so the static
 * helpers can report progress without a reference to the service. CANCEL is caught in
 * onStartCommand, which marks the running loader and expander cancelled.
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

public class Audio508297_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Written in onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing resets it, so once a CANCEL arrives every later LOAD handled
     * by this instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to updateStatus. broadcastError and the not-loaded broadcast
     * read it to tell receivers why the request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save, and playlistExpander holds the latest expander,
     * so that onStartCommand and onDestroy can reach them and cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return "com.lanlania.laguRamadhan.Audio508297.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while a LOAD intent without
     * this extra gets the one-day default (86400000 ms = 24 × 60 × 60 × 1000).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.LOAD", null, context, Audio508297_PlaylistManager.class);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored status rather than the field, so any context can call it. It returns
     * UNKNOWN until some status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.lanlania.laguRamadhan.Audio508297.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.storeStatus("STATUS", newStatus);
    }

    /**
     * commit writes synchronously, so the new status is already stored before the broadcast that
     * follows is sent, and a receiver calling readStatus sees it.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = this.getSharedPreferences("com.lanlania.laguRamadhan.Audio508297.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }

    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    public Audio508297_PlaylistManager() {
        super("Audio508297_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, because playlistFile then holds the
        // save in progress rather than a load.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent joins the worker queue, so a CANCEL takes effect
        // even while onHandleIntent is busy with an earlier intent. The CANCEL intent is still
        // passed to super and queued, and reaches the last branch of onHandleIntent, which does
        // nothing.
        if (intent != null && "com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.LOAD".equals(action)) {
                this.updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name ends at once in ERROR_LOADING, without creating a
                // loader.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel flag on the service, the loader or the expander field turns the
                    // outcome into CANCELLED_LOADING. Otherwise a null playlist is reported as
                    // PLAYLIST_NOT_LOADED, carrying the status loadPlaylist stored, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        Intent broadcast;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getLoadedPlaylist gets the new one.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcast = new Intent();
                            broadcast.setAction("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            } else if ("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.EXPAND".equals(action)) {
                this.updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already set by LOAD or by setLoadedPlaylist. Without one
                // it ends in ERROR_EXPANDING with neither a file name nor an id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Callers must pass all four resource ids. An absent extra leaves 0, which
                    // names no resource.
                    int filesResId = intent.getIntExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing file name passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and name here, and author, artwork,
                            // description and category below. The four arrays are handed to
                            // addTracks as read.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.artwork = playlist.artwork;
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The cancel check comes before the result check, so an expansion cut short by
                    // a cancel is reported as cancelled even if build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        this.updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expanded playlist before receivers get
                        // PLAYLIST_EXPANDED.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expanded;
                            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.SAVE".equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                // With no loaded playlist or no file name, savePlaylist ends in ERROR_SAVING.
                this.savePlaylist(loadedPlaylist, intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand.
                "com.lanlania.laguRamadhan.Audio508297.PlaylistManager.action.CANCEL".equals(action);
            }
        }

    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough. For example, with a max age of 86400000 and a timestamp 25 hours old, age is
     * 90000000 > 86400000, so the status becomes STALE and the result is null. A timestamp in the
     * future gives a negative age and is also treated as STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, fileName);
                if (this.playlistFile.hasFailed()) {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed load returns null. A cancel leaves the status the caller
                // set.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long age = now - this.playlistFile.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.updateStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = this.playlistFile.getPlaylist(this);
                    this.updateStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the load before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast. The new loader replaces playlistFile, and because the status stays
     * SAVING during the write, onDestroy will not cancel it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.updateStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }

            try {
                this.playlistFile.save(this, fileName);
                this.updateStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status is always included. The file name and id are added only when non-null, so
     * receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lanlania.laguRamadhan.Audio508297.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }
}
