/*
 * Shows one playlist of audio tracks and lets the user play, download, share or set them as phone
 * sounds. onCreate builds the playlist from resource arrays, or, for an expandable playlist, asks
 * the playlist manager service to load it and waits for its broadcast. onStart binds AudioService
 * for playback and AudioCacheService for downloads and registers four local receivers; onStop
 * saves, unbinds and unregisters them. State and position broadcasts from the service drive the
 * seek bar, title, play/pause buttons and list rows. CacheSyncTask reconciles cache item states
 * with files on disk and the current playback. Shuffle and repeat modes persist in a private
 * preferences file.
 */
package com.lanlania.laguRamadhan;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of audio files that can be played and/or downloaded.
 * An {@link AudioService} is used to control playback.
 */
public class Audio508233
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.AudioListListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 until onCreate resolves the app name id through AppUtils.getAppNameId.
     */
    int appNameId = -1;

    private static boolean firstLaunch = true;

    /**
     * One static helper shared by every instance; isParentReachable asks it with the "material"
     * theme name.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Keeps its initial value until applyThemeColors assigns it. The accent tints play, pause,
     * prev and next and the title and time texts, and marks active shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    /**
     * Also assigned only in applyThemeColors; it tints the shuffle and repeat indicators when they
     * are in their inactive state.
     */
    private int secondaryColor = -536870913;
    // Background color of the music controls, taken from the toolbar swatch.
    private int swatchColor;

    /**
     * 1, 2 or 3 (ringtone, notification, alarm) while a storage-permission or write-settings
     * request is outstanding, -1 otherwise. It is always set and cleared together with
     * pendingTrackIndex, so either one being -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index of the pending request, or -1.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Used to show toasts so that consecutive toasts replace each other instead of stacking.
    private Toast toast = null;

    /**
     * Found in onCreate, before any other method here touches it. Its adapter is created lazily by
     * refreshList, so getAdapter can return null until a playlist has been shown.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is built from resource arrays in onCreate, replaced by
     * the manager's current playlist on LOADED or EXPANDED broadcasts, or replaced by the
     * service's own playlist on connection when the two match.
     */
    private Playlist playlist;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding by the playlist
     * manager. Then the playlist is loaded, saved and refreshed through that service instead of
     * being built here, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;

    // Non-null when the refresh action is shown.
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before refreshMenuItem existed;
     * onCreateOptionsMenu honours it, and it is saved with the instance state.
     */
    private boolean progressActive;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * Item whose track info is being fetched. It is set before DIALOG_PLEASE_WAIT is shown, read
     * in onPrepareDialog to start the fetch, cleared when the fetch ends or is cancelled, and
     * saved with the instance state so a rotated screen starts the fetch again.
     */
    AudioItem selectedItem;
    private CacheDialog pendingInfoTask;
    /**
     * The running track info fetch, if any; the wait dialog's cancel listener and onDestroy cancel
     * it.
     */
    InfoTask metadataTask;

    // Info of the current track.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog reapplies it after layout, and each newly fetched track
     * resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog should be on screen. Its OK button and cancel clear it;
     * restoring it from the saved state lets onPrepareDialog refill the fields, and it also forces
     * a zero-age playlist load in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    // True when bound to the audio service.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the audio service, before onServiceConnected sets
     * serviceBound. This keeps onStart from binding twice and lets onStop unbind even when the
     * connection has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * First holds the result of bindService for the cache service, then is set again by the
     * connection callback and cleared on disconnect or onStop.
     */
    private boolean cacheBound;
    private boolean retainingInstance;

    /**
     * Feature switches for the context menu entries and the share menu action; all start true, so
     * each entry is offered where the device allows it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * service connects or the list is refreshed, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Body passed to the metadata error callback for codes -1 and -3; it is saved and restored
     * with the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private int lastRotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    // Receiver for intents broadcasted by the audio service.
    private AudioServiceReceiver audioServiceReceiver;
    // Receiver for intents broadcasted by the SetRingtone service.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Receiver for intents sent by the playlist manager service.
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Receiver for intents broadcasted by the audio cache service.
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * All four receivers register with this in-process broadcaster in onStart and unregister in
     * onStop, so broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Name of the current status (which can be different than the title).
    private String statusText;

    /**
     * Ids of the two managed dialogs; onCreateDialog builds them once and onPrepareDialog fills
     * them on every showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * Lowercases the literal, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; setAsSound refuses to set a
     * sound otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The one running cache sync; startCacheSync cancels the previous run before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Compares the playlist with the audio cache and updates the state of cache items that are in the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist and services the task reads; startCacheSync sets it before
         * execute, and the task reads its fields directly on the worker thread.
         */
        Audio508233 audio;

        /**
         * Walks every track and, for each URI the cache service knows, checks that a cached or
         * downloaded file still exists, flipping the cached flag or resetting the item to NONE.
         * With the audio service bound it also starts queued downloads and aligns PLAYING,
         * STREAMING and PAUSED states with the current item. Returns true when anything changed,
         * which tells onPostExecute to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = audio.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (playlist != null && audio.audioCacheService != null) {
                // Both network checks are read once before the loop, so every item is judged
                // against the same network state.
                boolean networkAvailable = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (audio.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands for the
                    // current item, so no track of this playlist counts as current.
                    boolean playingThisPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentAudioItem = playingThisPlaylist ? audio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int totalTracks = audio.playlist.size();
                    // isCancelled is checked before each item, so a cancel from startCacheSync or
                    // onStop ends the loop after the item in progress.
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                // A cached item counts as existing only when the network is
                                // available, its file name is non-empty and that file is on disk;
                                // otherwise its cached flag is cleared.
                                if (cacheItem.cached) {
                                    // Saved file, make sure it still exists.
                                    boolean cacheExists = networkAvailable && audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheExists) {
                                        audio.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // An uncached but DOWNLOADED item is promoted to cached when
                                    // its file is found, or reset to NONE when not; either way
                                    // changed is set.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = networkAvailable && audio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cacheExists) {
                                            audio.audioCacheService.setCacheFlag(uri, true);
                                        } else {
                                            // Cached file doesn't exist, reset cache item.
                                            audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads start only when downloading is allowed and the
                                // item is downloadable and not a live stream. Example: a QUEUED
                                // track seen while downloads aren't allowed stays QUEUED until a
                                // later sync.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An item still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist becomes STOPPED, so
                                    // stale play marks clear when another track or playlist plays.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service's live state, even when its URI is not in the cache; a
                            // stopped service leaves the state as it was.
                            if (playingThisPlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file existence checks run; play states
                    // are left untouched.
                    int totalTracks = audio.playlist.size();
                    for (int i = 0; i < totalTracks && !isCancelled(); i++) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // Saved file, make sure it still exists.
                                    boolean cacheExists = networkAvailable && audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A cached file that still exists needs no change, so the loop
                                    // moves on without reaching changed = true.
                                    if (cacheExists) continue;
                                    audio.audioCacheService.setCacheFlag(uri, false);
                                } else {
                                    // Only DOWNLOADED items are rechecked here; any other uncached
                                    // state is skipped without marking a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                    boolean cacheExists = networkAvailable && audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheExists) {
                                        audio.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        // Cached file doesn't exist, reset cache item.
                                        audio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the flag or state updates above, so
                                // changed stays accurate.
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws the whole list only when the sync changed something and was not cancelled, and
         * only when an adapter exists.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Read from the binder in onServiceConnected; null before binding and after onDestroy. Control
     * paths check it before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Flipped by every blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * Called when an item in the list is clicked.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action. Each entry's group id selects the action and its item id
     * carries the track position, which onContextItemSelected decodes. An invalid position or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(GROUP_TRACK_INFO, position, ORDER_NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone type; see
            // hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, ORDER_NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, ORDER_NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, ORDER_NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, ORDER_NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static final int ORDER_NONE = 0;

    /**
     * Group ids must stay distinct because onContextItemSelected switches on them; groups 11 to 19
     * are handled there as well as the five added by onCreateTrackContextMenu.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PLAY_AND_SAVE = 11;
    private static final int GROUP_SAVE = 12;
    private static final int GROUP_DELETE = 13;
    private static final int GROUP_PLAY_ONLY = 14;
    private static final int GROUP_PLAY_ONLY_PLAYLIST = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_STOP_AND_CANCEL_NOTIFICATION = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio508233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The secondary color is passed on to
     * applyThemeColors, where -1 likewise means take the colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            swatchColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls and list, restores track info and menu state, then either builds the
     * playlist from resource arrays or asks the playlist manager to load an expandable one.
     * Services are bound later, in onStart, so the playlist may exist before the service does.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio508233_activity_title);

        // The stub is inflated with NO_ID so the inflated layout keeps its own id; the control
        // buttons are looked up only after this inflation.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility often; the other buttons only need this click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }

        boolean restoreTrackInfoState;

        // Everything the track info dialog needs is restored, so onPrepareDialog can show it again
        // or restart the fetch for a saved selectedItem.
        if (savedInstanceState != null) {
            restoreTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the item for which track info was being requested.
            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts like a shown dialog, which makes the playlist load below use
            // a zero maximum age.
            if (selectedItem != null) {
                restoreTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the status text back into the title view here shows it before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreTrackInfoState = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, the playlist is either loaded from its saved
        // file or built now. When it is loading, that load's broadcast supplies the playlist to
        // PlaylistManagerReceiver.
        if (!Audio508233_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio508233_track_types,
                    R.array.Audio508233_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                boolean intervalExpired = showingTrackInfo || restoreTrackInfoState;
                // Example: with track info pending the maximum age is 0; otherwise 24 * 3600 *
                // 1000 = 86,400,000 ms, passed to the manager as the maximum age of the saved
                // playlist file.
                long checkInterval = intervalExpired ? 0L : 24 * 3600 * 1000L; // 24 hours
                loadPlaylist(checkInterval);
            } else {
                // create playlist from arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is set in expandPlaylist, so both ways of building this playlist
                // carry one id.
                expander.id = "Audio508233/playlist_0";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Audio508233_track_files, R.array.Audio508233_track_titles,
                                R.array.Audio508233_track_descriptions, R.array.Audio508233_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the saved preferences first; see getShuffleMode and
                // getRepeatMode for the fallbacks.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after a restore it already
            // came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio508233_track_types,
                        R.array.Audio508233_track_files);
                needRefresh = playlistExpandable;
            }

            // If an expansion is already running, the refresh progress is shown, or queued in
            // progressActive until the menu exists.
            if (Audio508233_PlaylistManager.isExpanding(this)) {
                startProgressRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Color the controls before the swatch is delivered.
        applyThemeColors(-1);
    }

    /**
     * Sets the colors to display widgets.
     *
     * @param secondaryColor the color for the controls,
     *                       or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int secondaryColor) {

        // With -1 the toolbar theme's primary color becomes the accent; if there is no toolbar
        // theme, the accent keeps its earlier value.
        if (secondaryColor == -1) {
            int toolbarThemeId = ThemeUtils
                    .getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = secondaryColor;
            }
        } else {
            accentColor = secondaryColor;
        }

        // Fall back to the accent color.
        this.secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils
                .getThemeResId(this, R.attr.toolbar_theme);

        // ThemeUtils.getSecondaryColor receives the accent as its fallback; the result tints only
        // the shuffle and repeat indicators below.
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Play hands this playlist to the service and asks it to play the playlist's current index, or
     * 0 with no playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they move the local current index and redraw the list, or toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist guarantees a non-null audioService for the intent below.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change is saved and announced by a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs once; their contents are filled each time in
     * onPrepareDialog. The track info dialog keeps its inflated view in trackInfoView for that
     * purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_PLEASE_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the wait dialog stops the fetch and drops the selection;
                        // removeDialog discards the dialog so the next request creates a fresh
                        // one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            selectedItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For track info, fills each section and hides its heading, line and text together when that
     * field is empty. For the wait dialog, starts the fetch that suits the selected item: stream
     * metadata for live streams, tag reading for bundled assets, or a remote info task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows a placeholder string instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    final ScrollView scrollView;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when a description is shown, since
                            // only then does the saved scroll need restoring.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        } else {
                            scrollView = null;
                        }

                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, so trackInfoScrollY
                            // applies to the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            case DIALOG_PLEASE_WAIT:
                // Snapshot of selectedItem for the callbacks, which run later, after the field may
                // have been cleared.
                final AudioItem item = selectedItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {

                            selectedItem = item;
                            MetadataFetchTask.DownloadListener callback = new MetadataFetchTask.DownloadListener() {
                                @Override
                                public void onMetadataLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onError(String body, int code) {
                                    // Only error codes -1 and -3 record the response body; other
                                    // errors leave lastBadHtml unchanged and show no dialog.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = body;
                                    }
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(callback);

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Shows the dialog at once with empty metadata, filled from the item
                            // alone.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        selectedItem = item;

                        InfoListener callback = new InfoListener() {
                            // Runs on the UI thread. The tag's artist, album and year replace
                            // the blanks fillTrackInfo leaves.
                            @Override
                            public void onInfoLoaded(TrackDetails details) {
                                metadataTask = null;
                                selectedItem = null;
                                removeDialog(DIALOG_PLEASE_WAIT);

                                fillTrackInfo(item, null);
                                if (details != null) {
                                    trackInfoArtist = details.artist;
                                    trackInfoAlbum = details.album;
                                    trackInfoYear = details.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset tracks are opened relative to the playlist's folder inside the app
                        // assets; e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3", while an
                        // empty or null folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String fileName = item.uri;
                                String baseDir = (playlist != null ? playlist.folder : null);

                                if (baseDir != null && !"".equals(baseDir)) {
                                    fileName = baseDir + "/" + fileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // If the asset cannot be opened the dialog still appears, filled
                                // from the item alone; it is posted so removeDialog and showDialog
                                // run after onPrepareDialog has returned.
                                e.printStackTrace();
                                metadataTask = null;
                                selectedItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PLEASE_WAIT);
                                            fillTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);

                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no selected item the wait dialog is removed on the next loop pass
                    // rather than during its own prepare.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    });
                }

                break;
        }
    }

    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Created when the activity is constructed, so its runnables run on the main thread, where the
     * dialogs and views are touched.
     */
    private final Handler handler = new Handler();

    /**
     * Fills the track info fields from the item and its stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The empty metadata is recognised by identity with StreamMetadata.empty(), so only that
        // instance counts as having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is appended after a blank line; e.g. title "Radio" and
            // song "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                    item.title;

            // Builds a five-line status block: offline when status is 0 and online otherwise, then
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                    getString(metadata.status == 0 ? R.string.metadata_status_offline :
                            R.string.metadata_status_online) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                    metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here; the asset and remote callbacks then
        // overwrite them from the tag details.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the wait dialog for the track info dialog through
     * the handler, so it can be called from fetch callbacks.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Done with the task.
        metadataTask = null;
        selectedItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * On connection, adopts the service's playlist when it matches this one, so the list shows the
     * service's current index and state, or gives this playlist to a service holding none. It then
     * runs any pending autoplay or refresh-triggered play and updates both indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service object, which is read here.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused track of this playlist restarts the blinking time display after rebinding.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist to keep its current index and state.
                        playlist = servicePlaylist;

                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A launch-requested track takes priority over a refresh-triggered play of track
                // 0; both requests are consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag clears; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Syncs the seek bar, time texts, title and play/pause buttons with the service while it plays
     * this playlist, and queues progressRunnable while playing. Otherwise it resets everything to
     * "0:00", shows the no-track title, stops blinking and redraws the list.
     */
    private void updateSeekBar() {
        // Retrieve view on configuration changes and when service sends state broadcasts.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();

                    seekBar.setMax(total);

                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it is the no-track placeholder, so an error or status message already
                    // shown stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    // The service reports -1 when it has no position; that case shows as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    total = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        // A tick is queued each time updateSeekBar runs during playback;
                        // progressRunnable then keeps rescheduling itself every second.
                        seekBar.postDelayed(progressRunnable, 1 * 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act: they seek the service when it plays this playlist, and
                // update the time text in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Used when playback stops; unlike updateSeekBar it leaves the total time, title and buttons
     * alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, reshuffling on SHUFFLE,
     * then updates the indicator, saves the mode under PLAYLIST_MODE and shows the toast if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or its
                // order differs from the freshly shuffled local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes the preference before returning, so later reads of the file see
                // the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent color, SEQUENTIAL with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the image used as indicator based on the given repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // The indicator shows the repeat-one icon for ONE_TRACK and the plain repeat icon
        // otherwise, with accent tint for ONE_TRACK and ALL_TRACKS and secondary tint for OFF.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then updates the icon, saves the
     * mode under REPEAT_MODE and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        AudioService audioService = this.audioService;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffle and repeat modes share this private preferences file; the list scroll position uses
     * the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Runs each second while the service plays: moves the seek bar and time text to the service
     * position and reschedules itself, so the updates stop once playback stops or the service is
     * gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the current time text.
     *
     * @param currentTime the current time text
     */
    private void setCurrentTimeText(String currentTime) {
        // The view is looked up on first use and cached; onStop leaves it cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the total time text.
     *
     * @param totalTime the total time text
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * On connection, points the cache service at the shared audio_cache.dat, merges this screen's
     * own cache file into it, then starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio508233_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingInfoTask = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any cache event redraws the whole list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanlania.laguRamadhan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses, comma-separated
     * and skipping empty ones, then the URI for remote items. Example: title "Song", no album,
     * artist "A", year "2000" gives "Song (A, 2000)". An item without a title uses its URI, and
     * the result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";

        if (item != null) {
            String nameText = item.title;

            if (nameText != null && nameText.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With none of album, artist or year the title stands alone without parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    title = nameText + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                } else {
                    title = nameText;
                }

                // Remote items also append their URI, separated by a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Receives broadcast events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Events are ignored unless the service plays this screen's playlist, so playback started
         * elsewhere doesn't change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanlania.laguRamadhan.extra.STATE");
                intent.getIntExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState newState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the pause button at once and zeroes progress before the
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped blanks the title unless it already shows the no-track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lanlania.laguRamadhan.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanlania.laguRamadhan.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder; a non-empty one is blanked while
                // the service is stopped, unless the placeholder is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    AudioService audioService = Audio508233.this.audioService;

                    // Clear the status while playback is stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanlania.laguRamadhan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blinking only runs while a track of this playlist is paused.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stopping also makes the time visible again so it doesn't stay hidden mid-blink; this happens
     * only once currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Returning to an expandable playlist expands it again when the manager's status is EXPANDED,
     * or reloads the saved file with a one-day age limit when it is SAVED.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio508233_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000L); // 24 hours
            }
        }
    }

    /**
     * Binds both services and registers the four local receivers, each guarded so a second onStart
     * without onStop does not bind or register twice; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0.
            Intent intent =
                    new Intent("com.lanlania.laguRamadhan.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache receiver listens for every cache status action, so any download, delete or
        // load event redraws the list.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.SAVED");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Register intent receivers for broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanlania.laguRamadhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanlania.laguRamadhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanlania.laguRamadhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Restore seek bar progress for configuration changes and ui just becoming visible.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio508233_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }


        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the title and seek bar are looked up again on next use.
        titleView = null;
        seekBar = null;

        stopProgressRefresh();
    }

    /**
     * The list scroll position and current track are saved on each pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the activity
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        selectedItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Updates the status text.
     * @param name current track name
     */
    private void setTrackTitle(String name) {
        // statusText is set even when the view is missing, because other code compares against it
        // and it is saved with the instance state.
        statusText = name;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(name);
        }
    }

    /**
     * Checks the radio entries matching the current shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);
        if (shuffleModes != null) {
            SubMenu subMenu = shuffleModes.getSubMenu();

            if (subMenu != null) {
                MenuItem shuffleMode = subMenu.findItem(
                        getShuffleMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
        if (repeatModes != null) {
            SubMenu subMenu = repeatModes.getSubMenu();

            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(resId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is forced into the toolbar when enabled, and refresh is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);

            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for startProgressRefresh; a progress request made before the
        // menu existed runs now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startProgressRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items are handled only when there is a playlist. Shuffle items change the mode but
     * leave handled false, so the superclass call still runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            // Share text comes from the service's now-playing text when it is prepared, else from
            // this playlist's current item, else a default naming the app.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the refresh progress, or remembers to show it once the refresh action is ready.
     */
    private void startProgressRefresh() {
        // Expands the refresh action view as a progress indicator when the menu exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // With no menu item yet, progressActive records the request for onCreateOptionsMenu;
        // otherwise it is cleared since the view is already expanded.
        progressActive = refreshMenuItem == null;
    }

    private void stopProgressRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Dispatches context actions by group id. Ringtone, notification and alarm first need
     * write-settings access on Android M and later; the codes 1, 2 and 3 then travel through the
     * permission flow to setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int itemId = item.getItemId();

        // Item id -1 cannot be a track position, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // The group id picks the action and the item id is the track position, as set up in
        // onCreateTrackContextMenu.
        switch (groupId) {
            case Audio508233.GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.selectedItem = selectedItem;
                        showDialog(DIALOG_PLEASE_WAIT);
                    }
                }
                break;
            }

            case Audio508233.GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // With write access already granted, only the storage permission may still be
                    // needed.
                    if (canWriteSettings()) {
                        setAsSoundOrRequest(1, itemId);
                    } else {
                        requestWriteSettingsOrSet(1, itemId);
                    }
                }
                break;
            case Audio508233.GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundOrRequest(2, itemId);
                    } else {
                        requestWriteSettingsOrSet(2, itemId);
                    }
                }
                break;
            case Audio508233.GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundOrRequest(3, itemId);
                    } else {
                        requestWriteSettingsOrSet(3, itemId);
                    }
                }
                break;

            case Audio508233.GROUP_SHARE:
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String title = buildListeningText(selectedItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case Audio508233.GROUP_PLAY_ONLY:
            case Audio508233.GROUP_PLAY_ONLY_PLAYLIST:
                playTrack(itemId);

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Play and save: builds a play intent for this track and playlist, wraps it in a
            // PendingIntent and hands it to the cache service with the download. Live streams and
            // non-downloadable items are skipped.
            case Audio508233.GROUP_PLAY_AND_SAVE: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.lanlania.laguRamadhan.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio508233_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlania.laguRamadhan.extra.TITLE", title);
                        }

                        // The play intent also carries a pending intent that loads the saved
                        // playlist file.
                        Intent loadIntent = Audio508233_PlaylistManager.createLoadIntent(this,
                                "Audio508233_playlist.json");
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Both pending intents get their own request code from RequestCodes.next,
                        // so the system does not treat them as the same one.
                        PendingIntent playAudioIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playAudioIntent != null) {
                            // Without a bound cache service the download starts through a service
                            // intent carrying the same autoplay data.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true,
                                        playAudioIntent);
                            } else {
                                intent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT",
                                        playAudioIntent);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Save only: the same download without autoplay, again skipping live streams and
            // non-downloadable items.
            case Audio508233.GROUP_SAVE: {
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancels an ongoing download of the track; needs a bound cache service.
            case Audio508233.GROUP_DELETE:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case Audio508233.GROUP_DELETE_CACHE:
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case Audio508233.GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null &&
                        playlist.matches(this.audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case Audio508233.GROUP_STOP:
                if (this.audioService != null && this.playlist != null &&
                        playlist.matches(this.audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setAutoResume(false);
                    intent = new Intent(this.audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds to 0 when the service plays this track from this playlist, and resets the
            // track's cache progress whenever the cache service is bound. The list redraws after
            // any such change.
            case Audio508233.GROUP_STOP_AND_CANCEL_NOTIFICATION:
                if (this.audioService != null && this.playlist != null) {
                    boolean stopAndCancelNotification = playlist.matches(this.audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

                    if (stopAndCancelNotification) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        stopAndCancelNotification = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        stopAndCancelNotification = true;
                    } else {
                        stopAndCancelNotification = false;
                    }

                    if (stopAndCancelNotification) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, track info fields and scroll,
     * menu progress flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Save track info on screen orientation changes and other configuration changes.
        if (selectedItem != null) {
            savedState.putParcelable("GettingTrackInfo", selectedItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read from the dialog only while it is showing; otherwise the
        // key is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, asking for storage permission first if needed.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex  position in the list of the track to set
     */
    private void setAsSoundOrRequest(int requestCode, int trackIndex) {
        // The request is remembered first, so the rationale dialog or the permission result can
        // complete it later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With storage permission granted the sound is set at once and the pending request
        // cleared.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code doubles as the permissions request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // meant.
                                    ActivityCompat.requestPermissions(Audio508233.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

        } else {
            // Without a rationale to show, the system permission dialog is requested directly with
            // the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * The pending values are cleared on every path, including unknown request codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm and use the track index saved
        // before the request.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, so nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user before opening the system write-settings screen for this package; the outcome
     * returns in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsOrSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanlania.laguRamadhan"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by its which argument;
     * dismissing with back or an outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * Kept apart from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Before Android M no grant was required, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * After the settings screen closes, the saved request resumes through setAsSoundOrRequest,
     * which may still ask for storage permission; without write access it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundOrRequest(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts a service to save and set the given track as ringtone, notification or alarm sound.
     *
     * @param trackIndex position in the list of the track to set
     * @param soundType  kind of sound to set, as in RingtoneManager.TYPE_RINGTONE
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks storage, playlist, index and item type, then passes the item, playlist folder and
        // sound type to SetRingtoneService; each failed check shows a toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams can't be set as a sound.
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices without a phone type; notification and
                    // alarm sounds are still allowed.
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as having one; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int messageId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(messageId);
    }

    /**
     * Starts playback of the given track.
     *
     * @param trackIndex position in the list of tracks to play
     */
    private void playTrack(int trackIndex) {
        // The current index is set even when the service is not bound, so a later play, prev or
        // next starts from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter; without an adapter or item nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ?
                adapter.getItem(trackIndex) :
                null;

        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Cleared so setTrackTitle looks the title view up again.
            titleView = null;

            // If the service connection is not up, the same intent is used to bind, and
            // onServiceConnected then updates the seek bar.
            if (!serviceBound) {
                bindRequested = true;

                // Bind to the service started above.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows a short-duration Toast message, replacing any previous.
     * Does nothing if there is no message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * The saved preference comes first; the playlist, the service and SEQUENTIAL are fallbacks
     * only when the preferences are unavailable. Since getString defaults to SEQUENTIAL, a fresh
     * install reads SEQUENTIAL through the preferences path.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;

        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            shuffleMode = null;
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            repeatMode = null;
        }

        return repeatMode;
    }

    /**
     * Restores the list scroll position.
     */
    private void restoreScrollPosition() {
        // Reads the index saveScrollPosition stored in the activity's own preferences, defaulting
        // to the first row.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the list scroll position.
     */
    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when none is. Player state and current track
        // are saved alongside when there is a playlist.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

            if (state != null) {
                SharedPreferences.Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Much of the UI is gated on this; it is false until the service is bound and while it holds
     * another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService audioService = this.audioService;
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the playlist via background service.
     *
     * @param maxAgeMillisecs max age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.action.LOAD",
                null, this, Audio508233_PlaylistManager.class);

        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME",
                "Audio508233_playlist.json");
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Saves the playlist via background service.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static current playlist, set before the
        // save request starts.
        Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.action.SAVE",
                null, this, Audio508233_PlaylistManager.class);

        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME",
                "Audio508233_playlist.json");
        Audio508233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands playlist in background service.
     */
    private void expandPlaylist() {
        // Builds a playlist with this screen's id and modes but no tracks, sets it as the
        // manager's current playlist, and passes the track resource arrays so the manager fills
        // and then saves it; the result returns as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio508233_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio508233/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio508233_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio508233_track_files);
        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio508233_track_titles);
        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio508233_track_descriptions);
        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio508233_track_types);
        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME",
                        "Audio508233_playlist.json");
        expandIntent
                .putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);

        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startProgressRefresh();
    }

    /**
     * When true, the next service connection or list refresh plays track 0 if the service is idle;
     * cleared in onCreate and whenever it is used.
     */
    private boolean refreshPending;

    /**
     * Receives broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the shown one, keeps the user's saved modes, is handed to
            // the service, redrawn and saved again.
            if ("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the swap: true when the service has no playlist or one matching the
                // old local playlist.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio508233_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio508233_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    handPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Progress stops even when the manager supplied no playlist.
                stopProgressRefresh();
            } else if ("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanlania.laguRamadhan.Audio508233.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; only ERROR_EXPANDING needs a reaction here,
                // which ends the progress.
                String errorType = intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS");

                if (errorType != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(errorType);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the loaded playlist to the service, keeping the service's current track if possible.
         */
        private void handPlaylistToService(Playlist loadedPlaylist) {
            // Needs both a bound service and a playlist; otherwise nothing is handed over.
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    // Playlist.ensureInitialized() runs before any comparison or lookup against the
                    // loaded playlist.
                    Playlist.ensureInitialized();

                    // When the service holds the old local playlist, no index remapping is done.
                    // When it holds an unrelated playlist, the method returns and the service
                    // keeps it. Only a service playlist matching the loaded one has its current
                    // track carried over.
                    if (!servicePlaylist.matches((Object) playlist)) {
                        if (!servicePlaylist.matches(loadedPlaylist)) {
                            return;
                        }

                        int currentIndex = servicePlaylist.getCurrentIndex();

                        // If the service's index no longer points at its current item, that item
                        // is looked up in the loaded playlist with indexOf, then by URI; e.g. a
                        // track at index 3 that moved to index 5 after expansion is found at 5.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                currentIndex = loadedPlaylist.indexOf(currentItem);

                                // Match by URI if the item itself didn't match.
                                if (currentIndex == -1) {
                                    currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        // An index of -1 leaves the loaded playlist's current index unchanged.
                        if (loadedPlaylist.isValidIndex(currentIndex)) {
                            loadedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The loaded playlist takes the service's playback state before replacing the
                    // service's playlist.
                    loadedPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(loadedPlaylist);
                audioService.resumePosition = 0;
            }
        }
    }

    /**
     * Refreshes the list view
     */
    private void refreshList() {
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R
                    .layout.audio_list_row_audio508233);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restore and a new cache sync follow every refresh, so rows show the saved
        // position and current cache states.
        restoreScrollPosition();
        startCacheSync();

        boolean playingThisPlaylist;

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay runs only when the service is stopped, or paused on another playlist,
                // so playback already running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Don't autoplay again.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, refreshPending is left untouched.
                return;
            }

            refreshPending = false;
        }
    }

    // Runs when the cache service is connected and a playlist is shown; a run still going is cancelled.
    private void startCacheSync() {
        if (audioCacheService == null || playlist == null) {
            return;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }
}
