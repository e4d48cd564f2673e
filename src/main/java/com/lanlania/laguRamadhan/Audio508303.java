/*
 * Screen that lists a fixed set of audio tracks and acts as the remote control for a bound audio
 * playback service and a bound audio cache service. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it; the services answer through broadcasts
 * that update the seek bar, time labels, title, play/pause buttons and list rows. The playlist is
 * built from resource arrays in onCreate, or, when those arrays are expandable, a playlist manager
 * service loads, expands and saves it as JSON and hands it back through PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts. Playback updates change the controls only when the service is
 * playing this screen's playlist, and shuffle and repeat modes are kept in shared preferences,
 * which take priority over the playlist's own values.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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

public class Audio508303 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the audio service's broadcasts. Nothing is done unless the service's playlist
     * matches this screen's, so playback started from another playlist never moves these controls.
     * STATE_CHANGED sets the buttons, seek bar and time blink from the state extra;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR puts the
     * error text in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lanlania.laguRamadhan.extra.STATE");
                intent.getIntExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so every STATE_CHANGED broadcast
                // must carry a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing a new track: the title comes from the service, the pause button
                    // shows, the blink stops and the position goes back to 0:00 before the first
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is cleared only when it shows something other than the
                        // no-track string, so a track name or error message goes away on stop
                        // while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing: updatePlayerControls reloads the duration, position and title
                        // and posts progressUpdater, which then ticks once a second while playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;
                    // Paused: the play button comes back and the current time starts blinking
                    // until the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows can show the current
                // track's state. recyclerView is read without a null check; it is set in onCreate,
                // before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra is in the same units as the seek bar maximum, which
            // updatePlayerControls sets from getDuration; a missing extra counts as 0.
            if ("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanlania.laguRamadhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text becomes the no-track string. A non-empty text is blanked
            // when the service is stopped and the title currently shows something other than
            // no-track, so a stopped player does not show a track name again.
            if ("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.lanlania.laguRamadhan.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitleText(message);
                return;
            }
            // TRACK_CHANGED is registered in onStart but only ERROR reaches this branch, and only
            // an error message that is present replaces the title.
            if (!"com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanlania.laguRamadhan.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * both services through this reference from the background thread.
         */
        Audio508303 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean anyChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // The cached flag survives only when NetworkState.isAvailable is true and the file
                // is on disk; downloads of queued items start only when isDownloadAllowed is true.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist an empty item stands in for the
                    // current one. Both later uses also test sameList, so its value matters only
                    // when the lists match.
                    boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(trackUri);
                                // A cached entry whose file is gone, or while cacheEnabled is
                                // false, loses its flag. Example: an entry flagged cached whose
                                // file was deleted makes cacheFileExists return false, so the flag
                                // becomes false and anyChanged becomes true.
                                if (ci.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.cacheService.setCacheFlag(trackUri, false);
                                        anyChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry marked DOWNLOADED but not flagged is flagged when
                                    // its file exists; otherwise it goes back to NONE. anyChanged
                                    // is set in both cases.
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName))
                                        activity.cacheService.setCacheFlag(trackUri, true);
                                    else
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // A QUEUED entry is handed to the cache service for download only
                                // when downloads are allowed, the item is downloadable and it is
                                // not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !currentTrack)) {
                                    activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When it is neither,
                            // continue leaves the entry's status unchanged.
                            if (sameList && currentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(trackUri, newState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flag is reconciled; play
                    // states such as PLAYING are left as they are until the service connects.
                    int count = activity.playlist.size();
                    anyChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(trackUri);
                                // Same rule as the bound branch: keep the flag only when
                                // cacheEnabled is true and the file exists, otherwise clear it.
                                if (ci.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheFlag(trackUri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(ci.fileName))
                                        activity.cacheService.setCacheFlag(trackUri, true);
                                    else
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // onPostExecute runs on the UI thread, so the adapter is notified there. The
            // isCancelled check skips the redraw for a run that startCacheSync or onStop has
            // replaced or cancelled.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; in this class only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Every cache broadcast (status change, downloading, downloaded, deleted, loaded, saved,
     * cancelled, error) just redraws the list. No intent data is read, because the rows read their
     * state from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * String resource id of the app name. It is looked up once in onCreate and used in the share
     * text when no track description is available.
     */
    int sourceId = -1;
    /**
     * Hold a set-as request while a permission dialog or the settings screen is open: type 1
     * ringtone, 2 notification, 3 alarm, plus the track position. -1 means no request is pending.
     * The type is also used as the permission request code.
     */
    private int pendingType = -1, pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is made lazily and reused by showToast, so a new message replaces the text of the
     * shown one instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Set from bindService's return value in onStart, so it is true before onServiceConnected
     * runs; cleared by the disconnect callback and in onStop.
     */
    private boolean cacheBound;
    /**
     * Set in cacheConnection.onServiceConnected. Code that uses it checks for null and falls back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * At most one sync runs at a time: startCacheSync cancels the old task before it makes a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in the bundle and applied again after
     * layout through scrollView.post.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections. An empty or null value hides that section's
     * heading, line and text. They are saved and restored through the bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set when dialog 3 is requested and cleared when the
     * result arrives, the fetch fails or is cancelled. It is saved in the bundle so a recreated
     * screen knows a fetch was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel listener
     * set it false.
     */
    boolean showingTrackInfo;
    /**
     * A live stream whose URI equals this value skips the metadata fetch and shows empty metadata.
     * volatile makes a write from any thread visible to the UI thread's reads.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resource arrays need expanding by the playlist manager. Only then is the
     * playlist loaded from and saved to JSON, refreshed on restart and given a refresh menu
     * action.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Opaque white masked to alpha 0xDF, that is 223 of 255, about 87 percent opacity.
     * applyThemeColors replaces it.
     */
    private int accentColor = Color.WHITE & 0xdfffffff;
    /**
     * toolbarColor is set from the toolbar swatch and paints the music control bar;
     * toolbarIconColor tints the shuffle and repeat indicators.
     */
    private int toolbarColor, toolbarIconColor = Color.WHITE & 0xdfffffff;
    /**
     * Set when the player service connects and cleared in onDestroy; nearly every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * May be swapped for the service's own matching playlist when the service connects, so
     * activity and service then share one object, including its current index.
     */
    private Playlist playlist;
    /**
     * bindPending covers the time between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * Feature switches. The first four decide which context menu entries are added and acted on;
     * shareMenuEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    /**
     * Phase of the pause blink; it flips on each tick that finds the time view.
     */
    private boolean blinkVisible = false;
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing, and the phase does not advance, until setCurrentTimeText has
            // looked up the view. stopTimeBlink makes it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressStartPending records a
     * refresh animation asked for before that menu existed, and onCreateOptionsMenu starts it
     * later; both are saved in the bundle.
     */
    private boolean needRefreshAction, progressStartPending;
    /**
     * Made when the activity is constructed, so its posts run on the UI thread's looper; track
     * info results are posted through it.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Mirror of the title text, kept even when the view is missing. Several checks compare it with
     * the no-track string, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * When true, track 0 is played once both the playlist and the service are available; it is
     * then reset to false.
     */
    private boolean playFirstPending;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Player service connection. On connect it takes the service from the binder, redraws the
     * controls, reconciles the playlists and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            Playlist servicePlaylist;
            // The binder must be a ServiceBinder; the service reference it returns may be null,
            // which is why audioService is checked again below.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // A service already paused on this playlist starts the time blink at once, as no
            // STATE_CHANGED broadcast will arrive for that pause.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service holds a matching, non-empty playlist, that instance is adopted so
            // both sides share one current index and state. When the service has none or an empty
            // one, this screen's playlist is given to it. A non-matching playlist belongs to other
            // playback and is left alone.
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Resume position and auto-resume are cleared in both branches so the service
                    // does not resume a stored position on its own.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack comes from the launch intent. It is played once and reset to -1,
                // so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Redrawn after binding because the shuffle and repeat helpers can fall back to the
            // service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Same binder pattern as the player connection, except the result is used without a
            // null check.
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            // The cache service gets its file names before startCacheSync, so the first sync reads
            // entries from that file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio508303_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            pendingRequest = null;
        }
    };
    private CacheDialog pendingRequest;
    int autoPlayTrack = -1;
    /**
     * Keeps the seek bar and current time in step once a second: each run reposts itself through
     * seekBar.postDelayed while the service reports playing, and stops when playback stops or the
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given -1, which a SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000l);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title T, artist A, no album, year Y gives T (A,
     * Y); a remote item then gets a space and its URI. With no title the URI alone is used, and a
     * null item gives an empty description. The result is always passed through the listening_to
     * string.
     */
    private String buildTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYears = year != null && year.length() > 0;
                // The parenthesis is added only when artist, album or year is present, and the
                // present ones are joined with commas in that order.
                if (hasArtist || hasAlbum || hasYears) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum)
                            name += ", " + album;
                        if (hasYears)
                            name += ", " + year;
                    } else {
                        if (hasAlbum) {
                            name += album;
                            if (hasYears)
                                name += ", " + year;
                        } else if (hasYears) {
                            name += year;
                        }
                    }
                    name += ")";
                }
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                desc = name;
            } else {
                // Without a title the URI is used whether the item is remote or not.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Entry point for set-as requests once write-settings access is in place. With storage write
     * permission it starts the job at once and clears the pending request. Without it, a rationale
     * dialog is shown first when the system asks for one, and its OK button requests the
     * permission; otherwise the permission is requested directly. onRequestPermissionsResult then
     * finishes the job.
     */
    private void requestSetAudioAs(final int ringtoneType, final int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // The pending fields are stored before the check so the permission callback can find the
        // track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio508303.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the type (1, 2 or 3), which onRequestPermissionsResult maps back
            // to a RingtoneManager type.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, ringtoneType);
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value starts
            // nothing, but the pending request is still cleared.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist, with maxMilliSecs
     * passed as its maximum age. onCreate passes one day, or 0 when track info is being restored.
     * The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(final long maxMilliSecs) {
        Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.action.LOAD", null, this, Audio508303_PlaylistManager.class);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508303_playlist.json");
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliSecs);
        startService(intent);
    }

    /**
     * Shows the track info dialog for a finished fetch. The task and item are cleared at once. The
     * dialog work is posted to the handler so it runs on the UI thread: the progress dialog goes
     * away, the texts are set and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String desc;
                    removeDialog(3);
                    // Metadata is compared with the empty instance by reference. Real metadata
                    // puts the stream's song title two lines under the track title and lists
                    // status, current and unique listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (metaData != null && metaData != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        String shoutTitle = metaData.getSongTitle();
                        if (shoutTitle.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + shoutTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String running = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        desc = running + eol + getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + eol + getString(R.string.metadata_max_listeners, metaData.maxListeners) + eol + getString(R.string.metadata_bitrate, metaData.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        desc = "";
                    }
                    // Album, artist and year sections are blanked because the fetch results used
                    // here do not fill them; the description comes from the item.
                    trackInfoShoutcast = desc;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Hooks of the track-info callbacks (Audio508303_TrackInfo*).
    static void showTrackInfo(Audio508303 a, AudioItem item, StreamMetadata metaData) {
        a.showTrackInfo(item, metaData);
    }

    /**
     * Only the task reference is dropped; the item and any open dialog stay as they are.
     */
    static void dismissLoadingState(Audio508303 a) {
        a.trackInfoTask = null;
    }

    /**
     * The next track info dialog then opens at the top of its description.
     */
    static void resetTrackInfoScroll(Audio508303 a) {
        a.trackInfoScrollY = 0;
    }

    /**
     * Lets a track info callback end the fetch state without showing a dialog.
     */
    static void clearTrackInfoItem(Audio508303 a) {
        a.gettingTrackInfoItem = null;
    }

    /**
     * Sequential mode tints the shuffle icon with toolbarIconColor, shuffle mode with accentColor.
     * The default branch sets the drawable and returns early without reaching the shared tint
     * below.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = toolbarIconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's, shuffles both when shuffle is
     * chosen, saves PLAYLIST_MODE and shows msg if it is not empty.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String msg) {
        Playlist p = playlist;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        }
        Playlist sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null) {
            sp.shuffleMode = mode;
            // The service playlist is shuffled only when its order differs from the freshly
            // shuffled local one. Example: after onServiceConnected adopted the service's
            // instance, both references are the same object, hasSameOrder is true, and the list is
            // shuffled once, not twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (p == null || !sp.hasSameOrder(p))) {
                sp.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the mode is stored before currentPlaylistOrder is next
        // read.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = toolbarIconColor;
                    break;

                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, redraws the indicator,
     * saves REPEAT_MODE and shows msg if it is not empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or
     * touching outside reaches cancelListener instead.
     */
    private void showPermissionRationale(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and while the service is on this playlist;
     * otherwise play shows. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is missing or the name is null or empty; otherwise the file
     * path comes from the cache service and is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI; true when it differs from lastBadHtml, which includes the case where
     * lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Records the request and asks the user to open the system write-settings screen for this
     * package. OK starts it with request code 50, and onActivityResult continues from there.
     * Cancel, any other button or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanlania.laguRamadhan"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with the newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist loaded) {
        // Both callers assign the loaded playlist to the playlist field before calling, then this
        // hands it to the service. When the service's playlist matches neither, it returns early
        // and the service keeps its own. The index search runs only when the service's list
        // matches the loaded one but not the field.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The current index is kept when it points at the service's current item.
                    // Otherwise that item is looked up in the loaded list, first with indexOf and
                    // then by URI. Example: the service is playing an item found at position 2 of
                    // the loaded list, so the loaded list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state so rows and saved state
                // show it correctly.
                loaded.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, so a fresh service gets the loaded
            // one.
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, including 3, which is listed with the default case.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case 3:
            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
        }
        return getString(nameId);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and toolbarIconColor and tints the controls with them. -1, which is opaque
     * white, means the toolbar theme's primary color; any other value is used as given, so a
     * swatch color of pure white also takes the theme path.
     */
    private void applyThemeColors(final int themeColor) {
        // When the toolbar theme attribute cannot be resolved, accentColor keeps its previous
        // value.
        if (themeColor == 0xffffffff) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
            accentColor = themeColor;
        // The icon color starts as the accent and becomes the theme's secondary color when the
        // theme resolves; getSecondaryColor is given the accent as a second argument.
        toolbarIconColor = accentColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        iv = (android.widget.ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (android.widget.ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        iv = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        iv = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);

    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position and a non-null
     * item, not a live stream, and telephony when a ringtone is asked for. Each failure shows a
     * long toast and returns. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                boolean hasTrackAt = playlist.isValidIndex(trackIndex);
                AudioItem item = hasTrackAt ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // The live-stream message names the sound type through ringtoneTypeName, which
                    // throws for types it does not know.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!(hasTelephony()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The view is looked up lazily; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays the track at index through the service. The playlist's index is set first so the
     * playlist handed to the service already points at it. Without a service, or without an item
     * at that position, only the index moves.
     */
    private void playTrack(int index) {
        AudioItem item;
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is used without a null check; it is set in onCreate.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces a fresh lookup of the title view on the next setTrackTitleText.
            trackTitleView = null;
            // The play intent is also the bind intent; once onServiceConnected runs the controls
            // are redrawn there.
            if (!serviceBound) {
                bindPending = true;
                // bindPending keeps onStart from binding a second time.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns audio_event: the word Audio lower-cased followed by the suffix.
     */
    private static String analyticsEventName() {
        return ((new StringBuilder("Audio")).toString()).toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view cannot be found, so comparisons and saved state
     * follow the last text set.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1)
                    requestSetAudioAs(pendingType, pendingTrackIndex);
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the bar's buttons. Play hands the service the playlist and plays its current index,
     * or 0 without a playlist. Pause and stop only send service actions. Previous and next control
     * the service when it plays this list; otherwise they only move the local cursor and redraw
     * the rows, without playback. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Without a bound service the play button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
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
            // isPlayingCurrentPlaylist already guarantees audioService is not null.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from preferences first, so the toggle follows what the
            // indicator shows.
            if (currentPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // showDialog(3) opens the progress dialog, and onPrepareDialog starts the fetch for
        // gettingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Set-as runs in two permission steps: write-settings access first (needed only on
                // API 23 and up), then storage write permission in requestSetAudioAs.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioAs(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioAs(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAudioAs(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String desc = buildTrackDescription(audioItem);
                            // With an empty description, the share text falls back to the app name
                            // in the listening_to string.
                            String text = desc.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, sourceId)) : desc;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download and play: only downloadable items that are not live streams
                    // qualify; other items fall through to break.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play PendingIntent targets the audio service's play action with the
                        // track position, playlist id, manager prefix, title and a nested
                        // PendingIntent that reloads the JSON playlist. Each PendingIntent gets
                        // its own code from RequestCodes.next, so they are not merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanlania.laguRamadhan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio508303_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanlania.laguRamadhan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio508303_PlaylistManager.createLoadIntent(this, "Audio508303_playlist.json");
                        playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the same URI and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        cacheService.download(audioItem.uri);
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // On the current track of the list being played, playback seeks to 0 and the
                // stored progress is reset; on any other track only the stored progress is reset,
                // which needs the cache service. The rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletion goes through the bound cache service, or through a DELETE intent that
                // starts it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                        cacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Starts a refresh: an empty playlist shell with this screen's id, current modes and owner
     * class is registered with the manager, which then fills it from the four resource arrays and
     * saves it. The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;
        intent = new Intent("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508303_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio508303/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistOrder();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell must be registered before the intent is sent, because the manager works from
        // its current playlist.
        Audio508303_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508303_track_files);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508303_track_titles);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508303_track_descriptions);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508303_track_types);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508303_playlist.json");
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and later only given the new
     * playlist. Then the scroll position is restored, a cache sync starts and any pending
     * auto-play runs.
     */
    private void refreshPlaylistView() {
        PlaylistAdapter adapter;
        if (recyclerView == null)
            return;
        // The adapter gets this activity as item-click and context-menu listener, and uses the
        // screen's row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio508303));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restored on every refresh, so a reloaded or expanded playlist scrolls back to the saved
        // first visible row.
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Example: autoPlayTrack 3 with the service paused on this same list
                // plays nothing, and 3 is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                return;
            } else {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    // Runs when the cache service is connected and a playlist is shown; a run still going is cancelled.
    private void startCacheSync() {
        if (cacheService == null || playlist == null)
            return;
        // cancel(true) also interrupts the old task; its loops check isCancelled before each item.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Player modes live in a named preferences file; the list position uses getPreferences, which
     * belongs to this activity alone.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored preference wins. Because the default passed to getString is SEQUENTIAL, the
     * playlist and service fallbacks are used only when preferences are unavailable. valueOf
     * throws if a stored name is not a ShuffleMode.
     */
    private Playlist.ShuffleMode currentPlaylistOrder() {
        Playlist.ShuffleMode mode = savedPlaylistOrder();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Returns OFF when nothing is stored; valueOf throws if a stored name is not a RepeatMode.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Same order as currentPlaylistOrder: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode savedPlaylistOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Scrolls to the first visible row saved by saveListPosition, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int index = 0;
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);

        } else
            return;
    }

    /**
     * Stores the first completely visible row, plus the playlist's player state and current index
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            if (index == -1) {
                index = 0;
            }
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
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
     * The seek bar is looked up when needed; the time label is reset even if it is missing.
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
     * The gate for most playback UI: the service is bound, a playlist exists, and the service's
     * playlist matches it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio508303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Below API 23 system settings can be written without asking; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs until stopTimeBlink, which pauses it on play, prepare, stop or when the controls are
     * reset.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        // A read-only mount does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The refresh item's action view is expanded while a refresh runs. Before onCreateOptionsMenu
     * has stored the item, the request is remembered in progressStartPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Redraws the control bar from the service. While the service plays this playlist the bar is
     * enabled; when it is prepared, the duration, position, total time and possibly the title are
     * loaded and progressUpdater is posted if playing. Otherwise everything is reset to 0:00 and
     * no-track. It is called on start, on connect, on Playing broadcasts and after playlist loads.
     */
    private void updatePlayerControls() {
        String progressText;
        int duration;
        String totalTimeText;
        // The bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it shows no-track, so an error message or other text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        progressText = TimeFormatter.format(i);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    duration = audioService.getDuration();
                    // An unknown duration, -1, shows as 0:00.
                    totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while the service still plays this playlist; the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if ((!fromUser) || audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                // Passes the service's playing flag, and updatePlayPauseButtons checks again that
                // this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The bar is disabled so drags cannot reach the service while another playlist, or
                // none, is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, which must be set
     * before the SAVE intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.action.SAVE", null, this, Audio508303_PlaylistManager.class);
        intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508303_playlist.json");
        Audio508303_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both indicators are redrawn from the preference-first mode helpers.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(currentPlaylistOrder());
        updateRepeatIndicator(currentRepeatMode());
    }

    /**
     * Acts only once the time view has been looked up; it then stops the timer and forces the view
     * visible, so a pause blink never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            return;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextmenu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for the row;
                // otherwise the header shows a general title.
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check
            // startSetRingtone makes later.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio508303_activity_title);

        // The music controls are inflated from a ViewStub; when inflation returns nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null) {
            imagebutton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // sourceId is looked up only while it still holds its -1 default.
        if (sourceId == -1) {
            sourceId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo = false;
        // Saved state is read before the playlist load so restoringTrackInfo can choose the load's
        // maximum age.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as restoring track info too.
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored title text is shown at once, before the service has connected.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressStartPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to play as soon as the playlist and service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is already loading, for example after recreation, no second load is
        // started and the screen waits for its broadcast.
        if (!Audio508303_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio508303_track_types, R.array.Audio508303_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info being restored, the JSON load is passed a maximum age of one
                // day, 86,400,000 ms; otherwise 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // A fixed track set is built directly from the four resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio508303/playlist_4";
                expander.addTracks(this, R.array.Audio508303_track_files, R.array.Audio508303_track_titles, R.array.Audio508303_track_descriptions, R.array.Audio508303_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistOrder();
                expander.repeatMode = currentRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start decides expandability here; a recreated screen keeps the values
            // read from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio508303_track_types, R.array.Audio508303_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already under way keeps showing the refresh animation.
            if (Audio508303_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyThemeColors for the toolbar theme's primary color; the toolbar swatch can
        // replace it later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // removeDialog(3) throws the instance away, so each fetch gets a fresh progress
            // dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog cancels the fetch, clears its state and
                        // removes the dialog; with no task running it stays.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 is only built here; its texts are filled each time in onPrepareDialog.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super variant is called with this menu's inflater.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuitem) {
        int id = menuitem.getItemId();
        boolean processed = false;
        switch (id) {
            default:
                break;

            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Sets the mode without a toast, unlike the shuffle indicator button.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first, so refreshPlaylistView can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                processed = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Share text sources in order: the prepared service's now-playing text plus its URI
            // for remote items, then the description of the playlist's current item, then the app
            // name.
            case R.id.share:
                processed = true;
                String msg = "";
                // A now-playing text equal to the no-track string is not shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, nowPlaying);
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackDescription always wraps its result in listening_to.
                    msg = buildTrackDescription(playlist.getCurrentItem());
                }
                // Only the service path can leave msg empty, for example with no now-playing text
                // and a non-remote item.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
        }
        return processed || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogid, Dialog dialog) {

        super.onPrepareDialog(dialogid, dialog);
        // Nothing is filled unless showingTrackInfo is true and the view exists.
        if (dialogid == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null)
                        textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, artist, album, year, stream data and description, shows its
                    // heading, line and text together, or hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            // The saved scroll is applied after layout through post; an immediate
                            // scrollTo could run before the text has its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textview != null)
                            textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogid == 3) {
            // With no item, for example after a failed restore, an error runnable is posted
            // instead of starting a fetch.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata from their URI, unless that URI equals
                // lastBadHtml; then empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new Audio508303_TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                // Files get tag info: assets through a file descriptor, everything else through
                // RemoteInfoTask with the URI.
                gettingTrackInfoItem = item;
                InfoListener listener = new Audio508303_TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String file = item.uri;
                        // Asset path: with folder f and URI a.mp3, the asset opened is f/a.mp3. A
                        // null or empty folder, or no playlist yet, uses the URI alone.
                        String dataDir = (playlist != null ? playlist.folder : null);
                        String filename;
                        if (dataDir != null && "".equals(dataDir) == false)
                            filename = dataDir + "/" + file;
                        else
                            filename = file;
                        // openFd can throw for a missing or compressed asset; the catch clears the
                        // fetch state and posts a fallback runnable.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio508303_TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // Non-asset, non-stream items are read from their URI.
                RemoteInfoTask mediaTask = new RemoteInfoTask(listener);
                trackInfoTask = mediaTask;
                mediaTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null)
                handler.post(new Audio508303_TrackInfoErrorRunnable(this));
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu sub;
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // OFF is the default choice, so a mode with no branch of its own shows as repeat
                // off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                // An empty result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending request is cleared after every result, granted, denied or handled by super.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only on this expandable path.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio508303_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start in case the preference changed while the
        // screen was away.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent only binds; playback is started later by play intents sent with
        // startService.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.lanlania.laguRamadhan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DELETED");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.LOADED");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.SAVED");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
            // The default category matches the category the services add to their broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED");
            filter.addAction("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanlania.laguRamadhan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanlania.laguRamadhan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Runs before the service has connected on a fresh start, so the controls reset first and
        // onServiceConnected redraws them.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy loading, expanding or saving.
        if (playlistExpandable && !Audio508303_PlaylistManager.isBusy(this))
            savePlaylistToFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending is unbound too; unbindService also removes a connection that never
        // completed.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These view references are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the stored modes, sync it into the service and redraw. NOT_LOADED
     * starts an expand. An ERROR with ERROR_EXPANDING status stops the refresh animation. SAVED
     * needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sendToService = false;
            if ("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: the new list goes to the service
                // only when the service has none or its list matches the list shown until now.
                sendToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences before the swap, so the stored choices
                // override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                Playlist cp = Audio508303_PlaylistManager.getCurrentPlaylist();
                if (cp != null) {
                    playlist = cp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the loaded list back to the JSON file with the stored modes applied.
                    savePlaylistToFile();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else {
                if ("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as LOADED but without saving, because the expand request already
                    // asked the manager to save, and the refresh animation stops at the end.
                    sendToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    Playlist.ShuffleMode shuffleMode = currentPlaylistOrder();
                    Playlist expanded = Audio508303_PlaylistManager.getCurrentPlaylist();
                    if (expanded != null) {
                        playlist = expanded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistView();
                        updateModeIndicators();
                        if (sendToService) {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    stopRefreshAnimation();
                } else {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING has an action, stopping the refresh animation.
                    if (!"com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lanlania.laguRamadhan.Audio508303.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            switch (PlaylistStatus.valueOf(status)) {
                                default:
                                    break;
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.lanlania.laguRamadhan.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }
}
