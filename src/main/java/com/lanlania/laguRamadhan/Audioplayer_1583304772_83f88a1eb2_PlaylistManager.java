/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. A load reads a playlist file and rejects it if it is older than the
 * requested age. It then keeps the playlist in a static shared slot and notifies AudioService. An
 * expand builds a larger playlist from the shared one plus string-array resources, replaces the
 * shared slot and can then save it, while a save writes the shared playlist to a file. Every
 * status change is also written to private SharedPreferences, so the static query methods can
 * report progress to other components, and cancel requests are caught on the main thread to flag
 * the running loader or expander.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each start intent is handled in turn by onHandleIntent on one worker
 * thread, while onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * read and written from both sides.
 */
public class Audioplayer_1583304772_83f88a1eb2_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status set through setStatus. broadcastError and the not-loaded
     * broadcast send its name, so the status must be set before those calls.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader of the current load or save so that a cancel on the main thread can mark it
     * CANCELLED; it is replaced on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and not cleared anywhere in this class; load and
     * expand check it to skip expanding or to replace their result broadcast with an error.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist handed from a load to later expand and save requests; it stays null
     * until a load or expand succeeds or setSharedPlaylist is called.
     */
    private static Playlist sharedPlaylist;

    private static final String ACTION_LOAD = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000; // 24 hours; 1000 * 60 * 60 * 24

    // prefs
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1583304772_83f88a1eb2_PlaylistManager() {
        super("Audioplayer_1583304772_83f88a1eb2_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old it is; load intents without the extra fall back to the
     * 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable, failed, cancelled
     * or stale, leaving a matching status for the caller to broadcast. On success it sets FRESH
     * and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The clock is read before loading, so the time spent reading the file doesn't
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // skip if loading was cancelled or failed
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    // Example: with maxAge 86400000 and a file stamped 25 hours ago, age is
                    // 90000000, which is over the limit, so STALE is set and null returned. A
                    // timestamp in the future gives a negative age and is rejected the same way.
                    if (maxAge > 0) {
                        long age = now - playlistIo.timestamp;
                        if (age < 0 || age > maxAge) {
                            // Playlist is too old; discard it
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    result = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } // else: don't do anything
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status last written by writeStatus, which uses the same preferences file name, and
     * returns UNKNOWN when nothing is stored. valueOf throws if the stored string isn't a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Same prefix that starts the action and broadcast names above, so other code can build or
     * match those names without the private constants.
     */
    public static String getPrefix() {
        return "com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audioplayer_1583304772_83f88a1eb2_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. Otherwise SAVED and a saved broadcast follow a write that throws no IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step: the field feeds this instance's
     * broadcasts, and the preference feeds readStatus callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made right
     * afterwards sees the new value.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These query helpers see only the persisted status, so they reflect the most recent setStatus
     * call rather than this instance's field.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is set here, before any intent is handled, because every broadcast method
        // uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading or expanding if started but not finished
        // don't cancel saving, if happening
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // A missing max-age extra means 24 hours. A null or empty filename skips loading and
            // ends in ERROR_LOADING with an error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                boolean error = false;

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);

                    // Don't broadcast the result if cancelled
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // A cancel overrides whatever status loadPlaylist set, so receivers get a
                        // single error broadcast with CANCELLED_LOADING instead of a loaded or
                        // not-loaded broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The shared playlist is set before the loaded broadcast goes out, so
                    // receivers can fetch it through getSharedPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Intent with action BROADCAST_PLAYLIST_NOT_LOADED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as NOT_FOUND,
                        // ERROR_LOADING or STALE, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    error = true;
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a shared playlist from an earlier load or expand. Without one
                // the result is ERROR_EXPANDING, with an error broadcast that carries no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getSharedPlaylist();
                String parentPlaylistId = null;
                int fileNamesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionsArrayId = 0;
                int trackTypesArrayId = 0;
                boolean save = false;
                String filename = null;
                Playlist result = null;
                if (playlist != null) {
                    parentPlaylistId = playlist.id;
                    // The four resource ids name string arrays whose entries are passed together
                    // to addTracks; each defaults to 0 when its extra is absent.
                    fileNamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag to be set. A null filename passes this
                    // check but is then rejected by savePlaylist as ERROR_SAVING.
                    save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Don't expand if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the parent's id and name, and its
                            // description, artwork, author and category are copied from the parent
                            // below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] fileNamesArray = res.getStringArray(fileNamesArrayId);
                                String[] titlesArray = res.getStringArray(titlesArrayId);
                                String[] descriptionsArray = res.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = res.getStringArray(trackTypesArrayId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                result = expander.addTracks(fileNamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // This check comes after build, so a cancel that arrives during expansion
                    // discards the built result and sends CANCELLED_EXPANDING instead.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                        return;
                    }
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the shared playlist and the broadcast use the expanded
                        // result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared slot now holds the expanded playlist, so a later save or
                            // expand works on it rather than on the parent.
                            setSharedPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs within the same intent, after the expanded broadcast, and
                        // sends its own status and broadcast.
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if none is set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so the cancel reaches a task
        // already running in onHandleIntent instead of waiting behind it in the queue. The intent
        // is still passed to super, which queues it, and onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistIo != null) {
                // Cancel loading/saving process
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
