/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist with an age
 * check, expanding the current playlist with tracks from four resource string arrays, and saving a
 * playlist to a file. Callers start it with LOAD, EXPAND or SAVE intents and learn the outcome
 * from local broadcasts that carry the filename, playlist id and status name. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can read it from any context. A static current playlist is shared between requests: a
 * successful load or expand sets it, and EXPAND and SAVE read it, so a load must come before
 * either. CANCEL is handled in onStartCommand on the main thread, where it flags cancellation and
 * cancels the active loader or expander.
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

/**
 * Background service that loads playlists from file, expands them from
 * resource arrays and saves them to file.
 */
public class Audio508303_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
     * volatile; its name is also copied into every error and not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PACKAGE = "com.lanlania.laguRamadhan";
    /**
     * SHARED_PREFS_TAG also names the preferences file (PREFS_NAME) and prefixes actions
     * and broadcasts. For example, ACTION_LOAD is
     * "com.lanlania.laguRamadhan.Audio508303.PlaylistManager.action.LOAD".
     */
    private static final String SHARED_PREFS_TAG = PACKAGE + ".Audio508303.PlaylistManager";

    /**
     * Extras use a different prefix, without the Audio508303 segment. For example, EXTRA_FILENAME
     * is "com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = SHARED_PREFS_TAG + ".broadcast.";
    private static final String ACTION_PREFIX = SHARED_PREFS_TAG + ".action.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String PREFS_NAME = SHARED_PREFS_TAG;

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Static so it outlives each service instance; set when a playlist is loaded or expanded, or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by CANCEL on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled = false;

    /**
     * Holds the task in progress so onStartCommand and onDestroy, on the main thread, can cancel
     * it; savePlaylist reuses this field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio508303_PlaylistManager() {
        super("Audio508303_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio508303_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE, 0l);

        return intent;
    }

    /**
     * EXPANDING counts here as well as LOADING; these helpers read the status from preferences, so
     * they reflect the last value written by any service instance.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means a save or an expansion is under way; a plain load does not count.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per instance before any intent reaches onHandleIntent; every broadcast
        // method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is caught here because onHandleIntent takes intents one at a time, so a
            // cancel queued behind a long load would only run after it; here it acts at once by
            // flagging the worker and cancelling the loader and expander directly.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // onDestroy() is called after this.
            }
        }
        // The intent is still passed on and queued, but the CANCEL branch of onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // - not saving;
        // - loader exists;
        //   - loader is either pending or running;
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that has already finished or been cancelled is left as is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The intent that caused this service to start.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // The status is stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24l * 60l * 60l * 1000l);

                // A null or empty name ends the request with ERROR_LOADING and an error broadcast
                // that has no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Any of the three cancellation signals turns the result into CANCELLED_LOADING,
                // even if a playlist was read, and that playlist then does not become current.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    // A null playlist here means the file was missing or stale or the load failed;
                    // loadPlaylist has already set the matching status, which the not-loaded
                    // broadcast carries.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the expansion works from one playlist even if the
                // static field changes meanwhile.
                Playlist originalPlaylist = Audio508303_PlaylistManager.currentPlaylist;
                String originalPlaylistId = null;

                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;


                    // All four array ids must be supplied; the default 0 names no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still gives true here, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            &&
                            intent.getBooleanExtra(EXTRA_SAVE, false)
                            ;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field so a cancel on the main thread can reach it while
                            // addTracks runs; id, name and the metadata below carry over from the
                            // original.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id,
                                    originalPlaylist.name

                            );

                            if (expander != null) {

                                expander.description = originalPlaylist.description;
                                expander.category = originalPlaylist.category;
                                expander.author = originalPlaylist.author;
                                expander.artwork = originalPlaylist.artwork;

                                // The resource arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.addTracks(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId)
                                ).build(); // build the expanded playlist
                            }

                        }
                    }

                    // A null expander means no resources were available, so expandedPlaylist stays
                    // null and this reports ERROR_EXPANDING; a cancelled expander gives
                    // CANCELLED_EXPANDING whatever was built.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService hears of the new playlist before the broadcast, which
                            // also makes it current; saving comes last, so listeners hear of the
                            // expansion even if the write fails.
                            com.lanlania.laguRamadhan.AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }

                } else {
                    // originalPlaylist == null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }

        }

    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to the error branch, as does an
        // IOException, because only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist does the writing; since status is SAVING,
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the filename, with no status or playlist id.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Loads the playlist from the given file; returns null if it could not be
     * loaded or is older than maxAgeMs (a non-positive maxAgeMs accepts any age).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so the age is measured from the start of the
            // request.
            long timeNow = System.currentTimeMillis();

            loader.load(this, filename);
            // A cancelled load leaves the status at LOADING here, for the caller to replace with
            // CANCELLED_LOADING.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // Allow the loaded playlist to become current only if it is ok;
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // Loaded recently or freshened up?
                long dT = timeNow - loader.timestamp;

                // A non-positive limit accepts any age; otherwise the timestamp must not lie after
                // timeNow and must be within the limit. With a limit of 86,400,000 and a timestamp
                // 3,600,000 ms before timeNow, dT is 3,600,000 and the playlist is FRESH; at
                // 90,000,000 ms it is STALE and null is returned.
                if (maxAgeMs <= 0l || dT >= 0l && dT <= maxAgeMs) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here; it becomes current only later, in
                    // broadcastPlaylistLoaded, and only if the load was not cancelled.
                    com.lanlania.laguRamadhan.AudioService.onPlaylistLoaded(playlist);
                } else {
                    // Stale data
                    setStatus(PlaylistStatus.STALE);
                }
            }


        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so this catch must come first to give
            // NOT_FOUND rather than ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio508303_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio508303_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * This is the preferences tag with a trailing dot, e.g.
     * "com.lanlania.laguRamadhan.Audio508303.PlaylistManager.".
     */
    public static String getPrefix() {
        return SHARED_PREFS_TAG + ".";
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows
     * it goes out.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The single key "STATUS" holds only the latest value, which getStatus reads back.
        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN until a status has been written; valueOf relies on the stored string being
     * an enum name, as saveStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is taken from the field at call time, so each caller sets it before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Load and save errors pass a filename, expand errors a playlist id; absent values are
        // left out of the intent.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Made current before the broadcast, so receivers that call getCurrentPlaylist see the
            // new playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Same order as for a loaded playlist: it becomes current first, then the broadcast
            // goes out.
            currentPlaylist = expandedPlaylist;

            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

}
