/*
 * Shows a track list with a player bar, driving playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built directly from resource
 * arrays or, when expandable, obtained from the playlist manager service, whose answers arrive as
 * local broadcasts. onStart binds both services and registers four receivers, and onStop undoes
 * this. Connection callbacks and receivers reconcile the activity's playlist with the service's
 * and refresh the controls and list. Context-menu actions go to the services or, for sounds,
 * through a permission chain to SetRingtoneService; track info is fetched behind a progress
 * dialog.
 */
package com.lanlania.laguRamadhan;

import android.Manifest;
import android.app.Activity;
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
import java.util.concurrent.TimeUnit;

/**
 * The adapter receives this activity three times, as context and as both its click and
 * context-menu listener. Row taps therefore arrive in onItemClick and menu requests in
 * onCreateTrackContextMenu.
 */
public class Audioplayer_1583305948_89addf1b52 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.AudioListListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Set in onCreate. playTrack, refreshControls and the service receiver use it without a null
   * check, so none of them may run before onCreate.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreate builds it or a PlaylistManagerReceiver broadcast delivers it. On connect
   * it may be replaced by the service's own matching instance, after which both sides share one
   * object and its current index.
   */
  private Playlist playlist;
  /**
   * Looked up again by refreshControls and set to null in onStop. While it is null,
   * progressRunnable and POSITION_CHANGED updates do nothing.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  /**
   * The last text given to setTrackTitle, saved under StatusText. refreshControls and the Stopped
   * and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track text to decide whether to
   * overwrite it.
   */
  private String statusText;
  /**
   * -1 when no auto-play is pending.
   */
  private int autoPlayTrack = -1;
  /**
   * Decided from the track types and files arrays. When true, the playlist comes from the manager,
   * onRestart reloads or re-expands it, and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * A request to play track 0 once both the playlist and the service are ready. The connect path
   * and refreshPlaylistView clear it once they have handled it.
   */
  private boolean refreshPending;
  private boolean startProgressOnReady;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. Expandable playlists set it, and it is
   * saved across recreation.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean retainingConfig;
  private int displayRotation = -1;
  /**
   * At most one sync is kept. startCacheSync cancels the previous task before starting another,
   * and onStop cancels and drops the current one.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The dark swatch color from onToolbarSwatchReady, used as the control bar's background.
   */
  private int toolbarColor;
  /**
   * ARGB white at alpha 0xdf, which is 223 of 255, about 87%.
   */
  private int primaryColor = 0xdfffffff;
  /**
   * Tint for the shuffle and repeat indicators in their off state. applyThemeColors recomputes it
   * from the theme or copies the primary.
   */
  private int secondaryColor = 0xdfffffff;

  /**
   * Context-menu group ids. onCreateTrackContextMenu adds entries only with groups 1 to 4 and 6;
   * onContextItemSelected also dispatches groups 11 to 19.
   */
  private static final int RINGTONE_MENU = 1;
  private static final int NOTIFICATION_MENU = 2;
  private static final int ALARM_MENU = 3;
  private static final int SHARE_MENU = 4;
  private static final int GET_TRACK_INFO_MENU = 6;
  private static final int START_MENU_GROUP = 11;
  /**
   * Shares the value 11 with START_MENU_GROUP, so the DOWNLOAD case in onContextItemSelected
   * answers group 11.
   */
  private static final int DOWNLOAD_MENU_ITEM = START_MENU_GROUP;
  private static final int QUEUE_MENU_ITEM = 12;
  private static final int CANCEL_MENU_ITEM = 13;
  private static final int PLAY_MENU_ITEM = 14;
  private static final int PLAY_ALL_MENU_ITEM = 15;
  private static final int PAUSE_MENU_ITEM = 16;
  private static final int STOP_MENU_ITEM = 17;
  private static final int RESTART_MENU_ITEM = 18;
  private static final int DELETE_MENU_ITEM = 19;

  /**
   * Ids for the activity's managed dialogs. onCreateDialog builds them, onPrepareDialog fills them
   * on every show, and removeDialog forces a rebuild.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  /**
   * -1 means unset. onCreate replaces it with the app name's resource id, which the share paths
   * pass to AppUtils.getAppName for their fallback text.
   */
  int defaultTitleRes = -1;

  /**
   * Request codes for requestPermissions, routed back in onRequestPermissionsResult. 50 is the
   * activity request code for the write-settings screen and stays apart from them.
   */
  private static final int RINGTONE_PERMISSION_REQUEST = 1;
  private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int ALARM_PERMISSION_REQUEST = 3;
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
  /**
   * Pending permission flow: the request code (1 to 3) and the track position it is for, both -1
   * when none. They are kept in fields because the answer arrives in a separate callback.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackPosition = -1;

  /**
   * Sound kinds passed to SetRingtoneService. getRingtoneTypeName accepts only these three values.
   */
  private static final int RINGTONE_TYPE_RINGTONE = 1;
  private static final int RINGTONE_TYPE_NOTIFICATION = 2;
  /**
   * The alarm type is 4 while its request code is 3. ensureStoragePermission and
   * onRequestPermissionsResult therefore map each request code to its type explicitly instead of
   * passing the code on.
   */
  private static final int RINGTONE_TYPE_ALARM = 4;

  /**
   * Read again from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Saved track info dialog state; the dialog shows the comment in the Shoutcast section and the
  // track's location (its uri) in the Description section.
  int trackInfoScrollY;
  /**
   * Filled by setTrackInfo or the track-info listeners and shown by onPrepareDialog. They are
   * saved in onSaveInstanceState so a recreated activity can refill the dialog.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoComment;
  String infoLocation;
  /**
   * Non-null while a fetch is pending. onSaveInstanceState stores it so onCreate can tell that a
   * fetch was running. It is cleared when the result dialog is scheduled, when the fetch is
   * cancelled or fails, and in onDestroy.
   */
  AudioItem trackInfoItem;
  /**
   * The running fetch, kept so the progress dialog's cancel listener and onDestroy can stop it.
   */
  InfoTask infoTask;
  /**
   * Kept by the metadata listener when a fetch fails; saved across recreation.
   */
  volatile String metadataError;

  private Toast toast = null;
  /**
   * Content view of the result dialog, from onCreateDialog. onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * True while the result dialog holds data to show. It is saved under ShowingTrackInfo so a
   * recreated activity refills the dialog, and cleared by the dialog's OK button or by cancelling
   * it.
   */
  boolean infoReady;

  /**
   * Bundle keys shared by onSaveInstanceState and onCreate. A key changed on only one side makes
   * that value come back as null, false or 0.
   */
  private static final String KEY_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_COMMENT = "TrackInfoComment";
  private static final String KEY_TRACK_INFO_LOCATION = "TrackInfoLocation";
  private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
  private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
  private static final String KEY_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";

  /**
   * Set when the player connection arrives and cleared on disconnect and in onStop. It decides
   * whether playTrack binds or refreshes.
   */
  private boolean serviceBound = false;
  /**
   * Taken from bindService's return value in onStart, so it is true before the connection callback
   * fires and onStop unbinds only what was actually bound.
   */
  private boolean cacheBound;
  private boolean bindRequested = false;
  /**
   * Switches for the context-menu sound entries and the share entries. Each one gates both adding
   * its entry and acting on it.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Taken from the binder's serviceReference when the connection arrives and cleared in onDestroy.
   * Playback paths check it for null before use.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Used for local broadcasts only. It is set in onCreate, before onStart registers the four
   * receivers with it.
   */
  private LocalBroadcastManager broadcastManager;
  private BlinkTimer blinkTimer;
  /**
   * Flipped on each blink tick, so the time label alternates between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run
   * there and may touch views.
   */
  private final Handler handler = new Handler();

  private CacheDialog sessionHolder;
  /**
   * Static, so one checker serves every instance; isParentReachable asks it with the "material"
   * tag.
   */
  private static ActivityHelper parentChecker = new ActivityHelper();
  /**
   * Cached on the first successful lookup, by onCreate or by updatePlayPauseButtons.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;

  {
    playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName arg0, IBinder binder) {
        // The binder must be a ServiceBinder. audioService is null-checked below, so a cleared
        // reference is tolerated. If the service has no tracks, it takes this activity's playlist.
        // If it already holds the same playlist, the activity adopts the service's instance so
        // both share one index and state. A different non-empty service playlist is left alone.
        audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
        // refreshControls runs before the playlist reconciliation below, so it works with the
        // service's playlist as it was at connect time.
        serviceBound = true;
        refreshControls();

        if ((audioService != null)) {
          // A paused queue stops the time blink on connect, as the Paused broadcast does.
          if (isPlayingQueue()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }

        if ((playlist != null) && (audioService != null)) {
          Playlist servicePlaylist = audioService.getPlaylist();

          if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            // With an empty service, this activity's playlist becomes the service's queue,
            // starting from position 0 with auto-resume off.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
          } else if (playlist.matches(servicePlaylist)) {
            // Use whatever is in the service and just refresh the list view.
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The adapter must be pointed at the new object too, because it still holds the old
            // playlist that the field no longer refers to.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }

          // A track asked for through the AutoPlayTrack extra wins over a pending refresh. Both
          // are cleared so the play is issued only once.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            refreshPending = false;
          } else if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }

        // The indicators are redrawn after every connect, whether or not a playlist exists yet.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        serviceBound = false;
      }
    };

    cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName arg0, IBinder binder) {
        // The binder must be a ServiceBinder here too. The cache service is then used without a
        // null check.
        audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
        cacheBound = true;
        // The cache file is chosen and the activity's own cache file is merged into it before
        // startCacheSync runs. startCacheSync returns at once if no playlist exists yet.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audioplayer_1583305948_89addf1b52_cache.dat");
        startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
        cacheBound = false;
        sessionHolder = null;
      }
    };

    // Each tick flips the current-time label. startTimeBlink starts the timer; a Paused broadcast,
    // or a paused queue found on connect, stops it.
    blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
        // A tick that comes before the time view has been looked up does nothing and leaves
        // blinkVisible unchanged.
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  }

  /**
   * True for a non-null URL other than metadataError.
   */
  private boolean isNewHtml(String html) {
    // Because String.equals is used, a null metadataError matches nothing, so before any failure
    // every non-null url counts as new.
    return (html != null) && !html.equals(metadataError);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while the service plays this activity's playlist. Exactly one of
    // play and pause is visible.
    playing = (playing && isPlayingQueue());

    // Looked up again only while the cached field is still null.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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
   * Tints the player controls. 0xffffffff means use the toolbar theme's primary color. If no theme
   * resolves, primaryColor keeps its previous value, initially 0xdfffffff. The secondary color
   * comes from the theme when one resolves and otherwise equals the primary. The shuffle and
   * repeat indicators get the secondary color; everything else gets the primary.
   */
  private void applyThemeColors(int primaryColor) {
    if (primaryColor == 0xffffffff) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (themeResId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        this.primaryColor = primaryColor;
      }
    } else {
      this.primaryColor = primaryColor;
    }

    // The secondary tint starts as a copy of the primary, so without a toolbar theme all controls
    // share one color.
    secondaryColor = this.primaryColor;

    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
          this.primaryColor);
    }

    // These locals shadow the cached fields of the same names, so the cached buttons and text
    // views are left as they are.
    ImageView playButton = (ImageView)findViewById(R.id.play);

    if (playButton != null) {
      playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);

    if (pauseButton != null) {
      pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null) {
      titleView.setTextColor(this.primaryColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.primaryColor);
    }

    ImageView skipButton = (ImageView)findViewById(R.id.prev);

    if (skipButton != null) {
      skipButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    skipButton = (ImageView)findViewById(R.id.next);

    if (skipButton != null) {
      skipButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.primaryColor);
    }
  }

  /**
   * Plays the tapped row through playTrack, which moves the playlist cursor first and plays only
   * when the service is known.
   */
  @Override
  public void onItemClick(int position) {
    // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the per-track menu. Every entry carries the track position, so the action later applies
   * to the row that was pressed even if the playlist cursor is elsewhere.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    // Entries are added only for a valid position. Track info is offered only when the item
    // exists.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);

      if (audioItem != null) {
        // The header shows the track's title, and only then is the track-info entry added, since
        // the fetch needs the item.
        String title = audioItem.title;

        contextMenu.setHeaderTitle(title);
        contextMenu.add(GET_TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered under the same hasTelephony() condition that setAsRingtone
      // checks.
      if (ringtoneEnabled && hasTelephony()) {
        contextMenu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        contextMenu.add(NOTIFICATION_MENU, position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        contextMenu.add(ALARM_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        contextMenu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
      }

    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The same string resource titles the toolbar in onCreate.
    return getString(R.string.Audioplayer_1583305948_89addf1b52_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen. resultCode is not consulted; the grant is read
    // again. If it is now held, the stored request goes on to the storage check. Otherwise it is
    // dropped.
    switch (requestCode) {
    case WRITE_SETTINGS_PERMISSION_REQUEST:
      if (canWriteSettings()) {
        // Both stored values must still be set; if either was cleared in the meantime, the flow
        // simply ends.
        if ((permissionRequestCode != -1) && (permissionTrackPosition != -1)) {
          ensureStoragePermission(permissionRequestCode, permissionTrackPosition);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
      }

      break;
    }

    // super is called after the switch for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control bar. Play, pause and stop send intents to the service; prev and next move
   * either the service or only the cursor; the indicators toggle shuffle and cycle repeat.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      Intent serviceIntent;
      int id = view.getId();

      // Hands this playlist to the service and plays its current index, or 0 with no playlist.
      // PLAYER_TYPE is always 0.
      if (id == R.id.play) {
        if (audioService != null) {
          // Setting the playlist first makes the service play from this activity's list even when
          // it held another one.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;

          serviceIntent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // The service starts at the playlist's current index, which prev and next move while
          // nothing is playing. With no playlist it gets 0.
          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);

          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

          startService(serviceIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause and stop go to the service whatever playlist it holds; only prev and next check
        // isPlayingQueue.
        if (audioService != null) {
          serviceIntent =
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          serviceIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        // When the service isn't playing this playlist, prev and next only move the playlist's
        // cursor and redraw the list. Nothing plays.
        if (isPlayingQueue()) {
          serviceIntent =
              new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          // previous and advance(MANUAL) only move the cursor. notifyDataSetChanged then redraws
          // every row.
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingQueue()) {
          serviceIntent =
              new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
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
        // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so each tap toggles between the
        // two, with a toast naming the new state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  /**
   * Runs the chosen action for one track. Sound entries start the permission chain, share builds a
   * text intent, and track info opens the progress dialog. The cache groups download, queue,
   * cancel, restart or delete through the cache service, and the playback groups go to the player.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // Each context-menu entry carries the track position as its item id and the action as its
    // group id, as set in onCreateTrackContextMenu. Id -1 is not a track.
    int position = menuItem.getItemId();

    if (position == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Reused by each case for a service or share intent; only the share case looks at it
    // afterwards.
    Intent serviceIntent = null;

    // Setting a sound needs the write-settings grant and then storage permission. Without the
    // first, the settings screen is offered, and onActivityResult resumes the flow.
    switch (groupId) {
    case RINGTONE_MENU:
      if (ringtoneEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, position);
        } else {
          ensureWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
        }
      }

      break;

    case NOTIFICATION_MENU:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST, position);
        } else {
          ensureWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
        }
      }

      break;

    case ALARM_MENU:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          ensureStoragePermission(ALARM_PERMISSION_REQUEST, position);
        } else {
          ensureWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
        }
      }

      break;

    case SHARE_MENU:
      if (shareEnabled) {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            String text = buildNowPlayingText(audioItem);

            if (text.length() == 0) {
              text = getString(R.string.listening_to,
                  AppUtils.getAppName(this, defaultTitleRes));
            }

            // ACTION_SEND with text/plain lets any app that accepts shared text receive it.
            // startActivity below runs only when this intent was built.
            serviceIntent = new Intent(Intent.ACTION_SEND);
            serviceIntent.setType("text/plain");
            serviceIntent.putExtra(Intent.EXTRA_TEXT, text);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (serviceIntent != null) {
          startActivity(serviceIntent);
        }
      }

      break;

    case GET_TRACK_INFO_MENU:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
          // The item must be stored before showDialog, because preparing the progress dialog reads
          // trackInfoItem to start the fetch.
          trackInfoItem = audioItem;
          showDialog(GETTING_TRACK_INFO_DIALOG);
        }
      }

      break;

    case DOWNLOAD_MENU_ITEM:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        // Items that can't be downloaded, and live streams, are skipped without a message.
        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Create a pending intent to start the AudioService after the cache has been downloaded.
          int autoPlayRequestCode = RequestCodes.next();
          Playlist localPlaylist = playlist;
          String trackTitle = audioItem.title;
          serviceIntent = new Intent("com.lanlania.laguRamadhan.audio.action.PLAY", null, this,
              AudioService.class);
          // The play intent names AudioService by class with a fixed PLAY action instead of asking
          // audioService, so it can be built while the player isn't bound.
          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", position);

          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

          if (localPlaylist != null) {
            serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_ID",
                localPlaylist.id);
          }

          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_MANAGER_PREFIX",
              Audioplayer_1583305948_89addf1b52_PlaylistManager.getActionPrefix());

          // The title extra is left out for a null or empty title.
          if (!((trackTitle == null || trackTitle.isEmpty()))) {
            serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.TITLE", trackTitle);
          }

          // Pending intent that has the playlist manager load the playlist.
          Intent loadIntent = Audioplayer_1583305948_89addf1b52_PlaylistManager.createLoadIntent(this,
              "Audioplayer_1583305948_89addf1b52_playlist.json");

          // A second PendingIntent, with its own request code, starts the manager's load of
          // Audioplayer_1583305948_89addf1b52_playlist.json. It travels inside the play intent.
          serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          // A fresh request code from RequestCodes.next keeps this PendingIntent distinct from
          // earlier ones for the same service, so a stored match with other extras isn't returned
          // instead.
          PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode,
              serviceIntent, 0);

          // A bound cache service is called directly. Otherwise the same request goes out as a
          // DOWNLOAD intent with AUTOPLAY set.
          if (pendingIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
            } else {
              serviceIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(serviceIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          } else {
            // A null PendingIntent starts nothing and only shows the error toast.
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
          }
        }
      }

      break;

    case QUEUE_MENU_ITEM:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // Queues a download without auto-play. A bound cache service is called directly.
          if (audioCacheService == null) {
            serviceIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
            serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false);
            startService(serviceIntent);
          } else {
            audioCacheService.download(audioItem.uri);
          }
        }
      }

      break;

    case CANCEL_MENU_ITEM:
      // Cancelling works only while the cache service is bound; without it this entry does
      // nothing.
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }

      break;

    // Pause, stop and restart reach the service only when it plays this playlist and
    // isCurrentIndex(position) holds.
    case PAUSE_MENU_ITEM:
      if ((audioService != null) && (playlist != null)) {
        boolean sameQueue = playlist.matches(audioService.getPlaylist());

        if (sameQueue && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          serviceIntent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(serviceIntent);
        }
      }

      break;

    case STOP_MENU_ITEM:
      if ((audioService != null) && (playlist != null)) {
        boolean sameQueue = playlist.matches(audioService.getPlaylist());

        if (sameQueue && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          serviceIntent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }

      break;

    case PLAY_ALL_MENU_ITEM:
    // Play and play-all both play only the chosen position.
    case PLAY_MENU_ITEM:
      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();

      break;

    // With the service on this playlist, a restart seeks to 0 and resets the cached progress.
    // Otherwise only the cached progress is reset, which needs the cache service. The list is
    // redrawn only if one of these happened.
    case RESTART_MENU_ITEM:
      boolean restarted = false;

      if ((audioService != null) && (playlist != null)) {
        boolean sameQueue = playlist.matches(audioService.getPlaylist());

        if (sameQueue && playlist.isCurrentIndex(position)) {
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
          audioService.seekTo(0);

          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
          }

          restarted = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getUri(position), 0);
          restarted = true;
        }

        if (restarted) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      break;

    case DELETE_MENU_ITEM:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
          // With the cache service unbound, the delete goes out as a DELETE intent, so it still
          // works before the binding arrives.
          if (audioCacheService == null) {
            serviceIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
            startService(serviceIntent);
          } else {
            audioCacheService.deleteCache(audioItem.uri);
          }
        }
      }

      break;

    default:
      // Unknown groups return super's answer instead of true.
      return super.onContextItemSelected(menuItem);
    }

    // Every handled group reports the selection as consumed, even when a check above stopped it
    // from doing anything.
    return true;
  }

  /**
   * Sets up the views and restores saved state, then obtains a playlist. It is built directly from
   * resource arrays, loaded through the manager when expandable, or awaited when the manager is
   * already busy. The theme tint is applied last, once the controls exist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before onStart, which registers all receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1583305948_89addf1b52_activity_title);

    // The control bar is inflated before the button lookups below, which may find their views in
    // it.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated controls keep their own root id instead of taking the stub's.
      viewStub.setInflatedId(View.NO_ID);

      View inflatedView = viewStub.inflate();

      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler. It is used without a null check here and in
    // playTrack.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes don't change its own size, so a
    // data change needs no relayout of its parent.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Whether a fetch was pending before recreation. Together with infoReady, it lowers the
    // playlist load's max age below.
    boolean gettingTrackInfo = false;

    if (defaultTitleRes == -1) {
      defaultTitleRes = AppUtils.getAppNameId(this);
    }

    if (savedInstanceState != null) {
      infoReady = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO_DIALOG);
      metadataError = savedInstanceState.getString(KEY_LAST_BAD7_HTML);

      // Restore state for track info dialog.
      AudioItem audioItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

      // A saved item means a fetch was in progress. It starts again when the restored progress
      // dialog is prepared, and the playlist load below then uses max age 0.
      if (audioItem != null) {
        trackInfoItem = audioItem;
        gettingTrackInfo = true;
      }

      infoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      infoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      infoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      infoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      infoComment = savedInstanceState.getString(KEY_TRACK_INFO_COMMENT);
      infoLocation = savedInstanceState.getString(KEY_TRACK_INFO_LOCATION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

      // The saved title is shown again at once, before any service connection can refresh it.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressOnReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ON_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      // playlistExpandable is recomputed below whenever the manager is idle, so the restored value
      // counts only while the manager is still loading or expanding.
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }

    Intent intent = getIntent();

    if (intent != null) {
      // -1 means no track was asked for. A value of 0 or more plays once both the playlist and the
      // service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // The manager may still be loading or expanding from an earlier instance. Then no new request
    // is made, and the playlist comes later through PlaylistManagerReceiver.
    if (!Audioplayer_1583305948_89addf1b52_PlaylistManager.isLoadingOrExpanding(this)) {
      // An expandable playlist is loaded through the manager from the saved JSON file. Any other
      // playlist is built here directly from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1583305948_89addf1b52_track_types, R.array.Audioplayer_1583305948_89addf1b52_track_files);

      // needRefreshAction is only ever switched on here; for a non-expandable playlist it keeps
      // its restored or default value.
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean keepCurrentPlaylist = infoReady || gettingTrackInfo;
        // While a track-info dialog is shown or being fetched, the load uses max age 0 instead of
        // one day, which is 86,400,000 ms.
        long maxAgeMillis = keepCurrentPlaylist ? 0L : TimeUnit.DAYS.toMillis(1);
        // The result comes back as a manager broadcast. Until then playlist stays null and no
        // adapter is attached.
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        // A non-expandable playlist is built here synchronously. audioService is still null in a
        // new instance, so refreshPlaylistView only attaches the adapter and restores the scroll,
        // and any auto-play waits for onServiceConnected.
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        // The same id is used in expandPlaylist, so both ways of building give the playlist one
        // id.
        playlistExpander.id = "Audioplayer_1583305948_89addf1b52/playlist_7";
        playlistExpander = playlistExpander.addTracks(this,
            R.array.Audioplayer_1583305948_89addf1b52_track_files, R.array.Audioplayer_1583305948_89addf1b52_track_titles,
            R.array.Audioplayer_1583305948_89addf1b52_track_descriptions, R.array.Audioplayer_1583305948_89addf1b52_track_types);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come first from the saved preferences, so a rebuilt playlist keeps the user's
        // shuffle and repeat choice.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        playlist = playlistExpander.build();
        refreshPlaylistView();
      }
    } else {
      // Only a fresh start recomputes these values. After recreation, the values restored above
      // are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1583305948_89addf1b52_track_types, R.array.Audioplayer_1583305948_89addf1b52_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Only an expansion, not a load, brings the refresh spinner back here.
      if (Audioplayer_1583305948_89addf1b52_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The hardware volume keys then change the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      // displayRotation stays -1 when no display is returned.
      displayRotation = display.getRotation();
    }

    // 0xffffffff asks applyThemeColors to take the primary color from the toolbar theme.
    applyThemeColors(0xffffffff);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    // Each dialog is built once per id until removeDialog. onPrepareDialog refills it on every
    // show, which is why its content view is kept in trackInfoView.
    case TRACK_INFO_DIALOG:
      LayoutInflater factory = LayoutInflater.from(this);
      // Inflated with a null parent, since the AlertDialog provides the container.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // Cleared so the dialog is not shown again after recreation.
              infoReady = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              infoReady = false;
            }
          }).create();

    case GETTING_TRACK_INFO_DIALOG:
      // The dialog itself holds no work; onPrepareDialog starts the fetch each time it is shown.
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling stops the fetch and removes the dialog, so it is built afresh next time.
          // With no task running, the dialog is only dismissed.
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            trackInfoItem = null;
            removeDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
      });

      return progressDialog;
    }

    return super.onCreateDialog(id);
  }

  /**
   * Inflates the options menu, then removes the share or refresh items that don't apply and styles
   * the ones kept.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing enabled, the share item is forced into the action bar with its own icon;
    // otherwise it is removed from the menu.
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

    // The refresh action is kept only for playlists that can be expanded.
    if (needRefreshAction) {
      // Kept so that startRefreshSpinner and stopRefreshSpinner can expand and collapse its action
      // view later.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressOnReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Loads into the same content ad layout that onCreate uses.
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The running fetch is cancelled, and the track-info and service references are dropped,
    // before super runs.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;
    // Only the reference is dropped here; unbinding is done in onStop.
    audioService = null;

    super.onDestroy();
  }

  /**
   * Sends the EXPAND request and starts the refresh spinner. The resulting playlist is handled by
   * PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1583305948_89addf1b52_PlaylistManager.class);
    // Asks the manager to rebuild the playlist from the track resource arrays and save it as
    // Audioplayer_1583305948_89addf1b52_playlist.json. A playlist holding only name, source, modes and
    // owner is set as the manager's current playlist before the EXPAND intent is sent.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audioplayer_1583305948_89addf1b52/playlist_7";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = getClass().getName();
    // The skeleton goes through the manager's static setCurrentPlaylist; the receiver later reads
    // the manager's playlist back through getCurrentPlaylist.
    Audioplayer_1583305948_89addf1b52_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    // The four resource array ids tell the manager where to read the files, titles, descriptions
    // and track types: the same arrays onCreate uses for a direct build.
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1583305948_89addf1b52_track_files);
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1583305948_89addf1b52_track_titles);
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1583305948_89addf1b52_track_descriptions);
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1583305948_89addf1b52_track_types);
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.FILENAME",
        "Audioplayer_1583305948_89addf1b52_playlist.json");
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status, or onStop.
    startRefreshSpinner();
  }

  /**
   * Options menu. Refresh re-expands the playlist, the repeat and shuffle entries set modes
   * without a toast, share builds text from the service or the playlist, and stop goes to the
   * service.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    case R.id.goto_current_track:
      // This entry only shows the no_current_track toast; it neither scrolls nor plays.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;

    case R.id.refresh:
      // The scroll row is saved first so refreshPlaylistView can restore it once the expanded
      // playlist arrives.
      saveListPosition();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        // The repeat entries need a playlist; without one the item goes on to super.
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }

      break;

    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }

      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }

      break;

    case R.id.share:
      Intent serviceIntent = null;
      String text = "";

      // The service's title is used unless it equals the no_track text, and a remote current item
      // adds its URL. Without a service track, the playlist's current item is used. A text that is
      // still empty falls back to the default title.
      if ((audioService != null) && audioService.isPrepared()) {
        String trackTitle = audioService.getNowPlayingText();

        if ((trackTitle != null) && (trackTitle.length() > 0)) {
          // The no_track placeholder is never shared as a title.
          if (!trackTitle.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackTitle);
          }
        }

        AudioItem audioItem = audioService.getCurrentItem();

        // Only remote items add their URL. For example, title "X" with a remote uri "u" gives the
        // listening_to text for "X", then a space and "u".
        if ((audioItem != null) && audioItem.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }

          text += audioItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        // A current index of -1 means no current track, which leaves the text empty for the
        // app-name fallback below.
        text = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
      }

      serviceIntent = new Intent(Intent.ACTION_SEND);
      serviceIntent.setType("text/plain");
      serviceIntent.putExtra(Intent.EXTRA_TEXT, text);

      startActivity(serviceIntent);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // handled stays false, so the item also reaches super.onOptionsItemSelected.
      handled = false;
      break;

    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;

    case R.id.stop:
      // The stop entry goes to the service whichever playlist it holds.
      if (audioService != null) {
        serviceIntent =
            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(serviceIntent);
      }

      break;

    default:
      handled = false;
    }

    if (handled) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position and playlist snapshot are written on every pause, before the activity can
    // be stopped or destroyed.
    saveListPosition();

    retainingConfig = false;
  }

  /**
   * For the result dialog, refills its views from the saved fields. For the progress dialog,
   * starts the fetch that fits the item: stream metadata, asset details or remote details.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      // Fills the dialog only while infoReady is set. Each section's heading, divider and
      // text are shown for a non-empty value and hidden otherwise.
      if (!infoReady || (trackInfoView == null)) {
        // Without data, the dialog keeps whatever its views held from the last fill.
        return;
      }

      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

      if (titleText != null) {
        if ((infoTitle != null) && (infoTitle.length() > 0)) {
          titleText.setText(infoTitle);
        } else {
          // An empty title shows track_has_no_title instead of hiding the field, unlike the
          // sections below.
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }

      View heading = trackInfoView.findViewById(R.id.artist_heading);
      View divider = trackInfoView.findViewById(R.id.artist_line);
      TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

      if ((infoArtist != null) && (infoArtist.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(infoArtist);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (divider != null) {
          divider.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.album_heading);
      divider = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView)trackInfoView.findViewById(R.id.album_text);

      if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(infoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (divider != null) {
          divider.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.year_heading);
      divider = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView)trackInfoView.findViewById(R.id.year_text);

      if ((infoYear != null) && (infoYear.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(infoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (divider != null) {
          divider.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      divider = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if ((infoComment != null) && (infoComment.length() > 0)) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }

        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(infoComment);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (divider != null) {
          divider.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      heading = trackInfoView.findViewById(R.id.description_heading);
      divider = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView)trackInfoView.findViewById(R.id.description_text);

      if ((infoLocation != null) && (infoLocation.length() > 0)) {
        // The heading text is replaced with track_info_location whenever this section is shown.
        if (heading != null) {
          ((TextView)heading).setText(R.string.track_info_location);
          heading.setVisibility(View.VISIBLE);
        }

        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }

        if (textView != null) {
          textView.setText(infoLocation);
          textView.setVisibility(View.VISIBLE);

          // Only this branch restores the scroll, so without a location the saved offset is not
          // applied.
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // Posted so the saved scroll offset is applied after the new text has been laid out.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }

        if (divider != null) {
          divider.setVisibility(View.GONE);
        }

        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }
    } else if (id == GETTING_TRACK_INFO_DIALOG) {
      // A null item closes the progress dialog with a toast. The removal is posted so it runs after
      // this prepare call returns.
      final AudioItem audioItem = trackInfoItem;

      if (audioItem == null) {
        if (handler != null) {
          handler.post(new Audioplayer_1583305948_89addf1b52_TrackInfoErrorRunnable(this));
        }

        return;
      }

      // Live streams fetch metadata over HTTP unless the URL is null or equals metadataError; then
      // the dialog opens with empty data straight away.
      if (audioItem.type.isLiveStream()) {
        if (isNewHtml(audioItem.uri)) {
          // trackInfoItem stays set while the fetch runs, so a save during it records a fetch in
          // progress.
          trackInfoItem = audioItem;

          MetadataFetchTask metadataTask =
              new MetadataFetchTask(new Audioplayer_1583305948_89addf1b52_TrackInfoDownloadListener(this, audioItem));
          infoTask = metadataTask;
          // The URL is the task's only argument.
          metadataTask.execute(new String[] { audioItem.uri });
        } else {
          showTrackInfoDialog(audioItem, StreamMetadata.empty());
        }
      } else {
        // Non-live items share one details listener, whether they are read from assets or fetched
        // remotely.
        this.trackInfoItem = audioItem;

        InfoListener listener = new Audioplayer_1583305948_89addf1b52_TrackInfoLoadListener(this, audioItem);

        // Assets are read locally through a file descriptor; other items are fetched by url.
        if (audioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
          infoTask = assetInfoTask;

          try {
            String url = audioItem.uri;
            String folder = (playlist != null ? playlist.folder : null);

            // Asset paths are relative to the playlist folder when one is set. For example, folder
            // "audio" and url "a.mp3" open "audio/a.mp3".
            if ((folder != null) && !("".equals(folder))) {
              url = folder + "/" + url;
            }

            // openFd throws IOException for a missing asset or for one stored compressed in the
            // package. The catch then ends the fetch and posts the fallback runnable.
            AssetFileDescriptor afd = getAssets().openFd(url);
            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
          } catch (IOException ex) {
            ex.printStackTrace();
            // The fields are cleared first, so a save before the posted runnable runs doesn't
            // record a fetch that has stopped.
            infoTask = null;
            trackInfoItem = null;

            if (handler != null) {
              handler.post(new Audioplayer_1583305948_89addf1b52_TrackInfoFallbackRunnable(this, audioItem));
            }
          }
        } else {
          RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
          infoTask = remoteInfoTask;
          remoteInfoTask.execute(new String[] { audioItem.uri });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Called before each menu show, so the checked shuffle and repeat entries always follow the
    // current modes.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        int itemId = R.id.shuffle_mode_off;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Any mode other than SEQUENTIAL checks the shuffle-on entry.
        if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_on;
        }

        MenuItem subItem = subMenu.findItem(itemId);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);

    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
        case OFF:
          itemId = R.id.repeat_mode_off;
          break;

        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;

        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        }

        MenuItem subItem = subMenu.findItem(itemId);

        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    // Uses the position stored in permissionTrackPosition when the request began. The pending state
    // is cleared whatever the outcome, also for codes passed to super.
    switch (requestCode) {
    case RINGTONE_PERMISSION_REQUEST:

      // An empty result array counts as a refusal.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // permissionTrackPosition is read here, before the reset at the end of the method.
        setAsRingtone(permissionTrackPosition, RINGTONE_TYPE_RINGTONE);
      }

      break;

    case NOTIFICATION_PERMISSION_REQUEST:

      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(permissionTrackPosition, RINGTONE_TYPE_NOTIFICATION);
      }

      break;

    case ALARM_PERMISSION_REQUEST:

      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(permissionTrackPosition, RINGTONE_TYPE_ALARM);
      }

      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    permissionRequestCode = -1;
    permissionTrackPosition = -1;
  }

  /**
   * Applies only to expandable playlists. After EXPANDED status the playlist is expanded again.
   * After SAVED it is reloaded from file with a one-day max age. Other statuses leave it alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      // AdHelper.refresh is also called only for expandable playlists.
      AdHelper.refresh();

      PlaylistStatus loadingStatus = Audioplayer_1583305948_89addf1b52_PlaylistManager.readStatus(this);

      if (loadingStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadingStatus == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(TimeUnit.DAYS.toMillis(1));
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    // Saved only while a fetch is pending. onCreate reads its presence as a fetch in progress.
    if (trackInfoItem != null) {
      state.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
    }

    // metadataError is saved even when null, and then restores as null.
    state.putString(KEY_LAST_BAD7_HTML, metadataError);
    state.putBoolean(KEY_SHOWING_TRACK_INFO_DIALOG, infoReady);

    // The scroll offset is read only while the dialog is showing. Otherwise the last known value
    // is saved.
    if (infoReady && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
      }
    }

    // The track-info strings are saved every time, whether or not a dialog is showing.
    state.putString(KEY_TRACK_INFO_TITLE, infoTitle);
    state.putString(KEY_TRACK_INFO_ALBUM, infoAlbum);
    state.putString(KEY_TRACK_INFO_ARTIST, infoArtist);
    state.putString(KEY_TRACK_INFO_YEAR, infoYear);
    state.putString(KEY_TRACK_INFO_COMMENT, infoComment);
    state.putString(KEY_TRACK_INFO_LOCATION, infoLocation);

    state.putBoolean(KEY_START_PROGRESS_ON_ACTION_READY, startProgressOnReady);
    state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    state.putString(KEY_STATUS_TEXT, statusText);
  }

  /**
   * Binds the player and cache services and registers the four local receivers, each only if not
   * already done, then refreshes the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    Intent serviceIntent;

    // Refreshed on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested blocks a second bind while one is pending. Both flags are reset only in
    // onStop, after an unbind.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // BIND_AUTO_CREATE creates the service if it isn't running; onServiceConnected then
      // reconciles the playlist.
      serviceIntent =
          new Intent("com.lanlania.laguRamadhan.audio.action.START", null, this, AudioService.class);

      serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // A refused bind leaves cacheBound false, so the next onStart tries again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered once per start and set back to null in onStop, so the null
    // checks prevent a second registration.
    if (audioCacheServiceReceiver == null) {
      IntentFilter broadcastFilter =
          new IntentFilter("com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADING");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DELETED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.LOADED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.SAVED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.CANCELLED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
      // An intent matches only if every category it carries is in the filter; broadcasts without
      // categories still match.
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
    }

    if (audioServiceReceiver == null) {
      IntentFilter broadcastFilter =
          new IntentFilter("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter broadcastFilter =
          new IntentFilter("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET");
      broadcastFilter.addAction("com.lanlania.laguRamadhan.SetRingtoneService.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter broadcastFilter = new IntentFilter(
          "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_LOADED");
      broadcastFilter.addAction(
          "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastFilter.addAction(
          "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastFilter.addAction(
          "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      broadcastFilter.addAction(
          "com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.ERROR");
      broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
      }
    }

    // On a first start audioService is still null, so the controls show the no-service state with
    // 0:00 and no_track.
    refreshControls();
  }

  /**
   * Undoes onStart. It saves an expandable playlist, cancels the sync, unbinds both services,
   * unregisters the receivers and stops the spinner.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving is skipped while the manager is still saving or expanding.
    if (playlistExpandable && !Audioplayer_1583305948_89addf1b52_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      // Dropping the reference lets the next startCacheSync create a task without cancelling this
      // one again.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || bindRequested) {
      // The connection is unbound even when only a bind was requested, since bindService
      // registered it before any callback.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioCacheServiceReceiver != null) {
      // The receivers are removed so no broadcast updates views while the activity is stopped.
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropped so the next start looks them up again. A null seekBar also ends the progress
    // polling.
    titleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantDark, int vibrantLightCustomColor) {
    // 0xffffffff means no swatch color, so the control bar background is left as it is. The light
    // color still goes to applyThemeColors, where the same value falls back to the theme.
    if (vibrantDark != 0xffffffff) {
      toolbarColor = vibrantDark;
      // The bar is found by this id only when the inflated control root carries the id itself,
      // since setInflatedId(NO_ID) in onCreate keeps the root's own id.
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(vibrantLightCustomColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Before API 23 there is no separate grant, so writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Always returns "audio_event": "Audio" lowercased is "audio", and "_event" is then appended.
   */
  private static String getEventName() {
    String eventName = "Audio";
    eventName = eventName.toLowerCase() + "_event";

    return eventName;
  }

  /**
   * True when no TelephonyManager is available, or when its phone type is anything other than
   * PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager =
        (TelephonyManager)Audioplayer_1583305948_89addf1b52.this.getSystemService(TELEPHONY_SERVICE);

    if (telephonyManager == null) {
      return true;
    }

    return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();

    // Only MEDIA_MOUNTED counts; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and is
    // refused.
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Looks up the seek bar again and fills the controls from the service. When the service isn't
   * playing this activity's playlist, the controls reset to 0:00 with the no_track title and a
   * blinking time, and the list is redrawn.
   */
  private void refreshControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      if ((audioService != null) && isPlayingQueue()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          // Max and progress both come straight from the service with no scaling, so the bar uses
          // the service's units.
          seekBar.setMax(audioService.getDuration());

          // A null titleView (cleared by playTrack and onStop) forces the title to be taken from
          // the service. Otherwise a title already shown is kept unless it is the no_track text.
          if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();

          // -1 from getCurrentPosition means no position and shows as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            String formatted = TimeFormatter.format(position);
            setCurrentTime(formatted);
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          String formatted = "0:00";

          if (duration != -1) {
            formatted = TimeFormatter.format(duration);
          }

          setTotalTime(formatted);

          if (audioService.isPlaying()) {
            // Starts the once-a-second updates. progressRunnable posts itself again only while the
            // service is playing.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on every refresh.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only when the service plays this playlist. The time label
            // follows the thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingQueue()) {
                audioService.seekTo(progress);
              }

              String formatted = TimeFormatter.format(progress);
              setCurrentTime(formatted);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        // The buttons follow isPlaying, which updatePlayPauseButtons again combines with
        // isPlayingQueue.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The manager gets the playlist through the static setCurrentPlaylist, not the intent, so it is
   * set before SAVE is sent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1583305948_89addf1b52_PlaylistManager.class);
    // Same file name as the load and expand paths, so the next load reads what this writes.
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.FILENAME",
        "Audioplayer_1583305948_89addf1b52_playlist.json");
    Audioplayer_1583305948_89addf1b52_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to load the saved JSON playlist; the outcome is handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent intent = Audioplayer_1583305948_89addf1b52_PlaylistManager.createLoadIntent(this,
        "Audioplayer_1583305948_89addf1b52_playlist.json");
    // The max age travels as a long extra. onCreate passes 0 or one day, and onRestart passes one
    // day.
    intent.putExtra("com.example.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private SharedPreferences getPrefs() {
    // A fixed preferences name holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
    // preferences used for the list position.
    return getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins. loadSavedShuffleMode returns null only when getPrefs does, so the
   * playlist, service and SEQUENTIAL fallbacks apply only then.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

    if (shuffleMode == null) {
      if ((playlist != null)) {
        shuffleMode = playlist.shuffleMode;
      } else if ((audioService != null)) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * True only when both exist and the service's playlist matches this one. Controls, receivers and
   * menu actions use it to tell whether the service is playing this activity's list.
   */
  private boolean isPlayingQueue() {
    return ((audioService != null) && (playlist != null)
        && playlist.matches(audioService.getPlaylist()));
  }

  /**
   * Scrolls to the row stored by saveListPosition, or to 0 when none was stored.
   */
  private void restoreListPosition() {
    // getPreferences uses a file tied to this activity, the same one saveListPosition writes.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    if (preferences == null) {
      return;
    }

    int listIndex = preferences.getInt("listIndex", 0);

    if (layoutManager != null) {
      layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is (-1). When a playlist exists, also
   * stores its playback state name and current index. commit writes synchronously.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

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
   * Same order as getShuffleMode. The fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.lanlania.laguRamadhan.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Attaches or updates the list adapter, restores the saved scroll row, then handles any pending
   * auto-play. Does nothing before the recycler is set up.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // Created once, with this activity as context and both listeners; later calls only swap the
      // playlist.
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audioplayer_1583305948_89addf1b52));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // The scroll position is restored after the adapter update, and a cache sync starts on every
    // refresh.
    restoreListPosition();
    startCacheSync();

    if ((playlist != null) && (audioService != null)) {
      // The requested track plays only if the service reports isStopped, or is paused on a
      // different playlist. autoPlayTrack is reset either way, so in any other state the request
      // is dropped.
      if (autoPlayTrack >= 0) {
        // isNewPlaylist compares against the service's playlist before playTrack replaces it.
        boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        refreshPending = false;
      } else if (refreshPending) {
        boolean isNewPlaylist = !playlist.matches(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
          playTrack(0);
        }

        refreshPending = false;
      }
    }
  }

  /**
   * Runs a CacheSyncTask once the cache service is connected and a playlist is shown; a run still
   * going is cancelled first.
   */
  private void startCacheSync() {
    if ((audioCacheService == null) || (playlist == null)) {
      return;
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }

    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * The refresh item exists only after onCreateOptionsMenu, and only when needRefreshAction is
   * set. Until then startProgressOnReady records the request, and onCreateOptionsMenu starts the
   * spinner. The flag survives recreation through the saved state.
   */
  private void startRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressOnReady = false;
    } else {
      startProgressOnReady = true;
    }
  }

  /**
   * Also drops any deferred start.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressOnReady = false;
  }

  /**
   * The title is kept in statusText even when no title view exists, so later saves and comparisons
   * see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    // Looked up only while null; playTrack and onStop clear it to force a fresh lookup.
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Polls the service position every 1000 ms. The chain ends when the service stops playing,
   * audioService is cleared, or seekBar is null, which onStop causes.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int position = audioService.getCurrentPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          String formattedTime = TimeFormatter.format(position);
          setCurrentTime(formattedTime);
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          // Posted on the seek bar, so the next poll runs on the UI thread.
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  private void setCurrentTime(String formatted) {
    // Cached after the first lookup; unlike titleView and seekBar, onStop never clears it.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(formatted);
    }
  }

  private void setTotalTime(String formatted) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(formatted);
    }
  }

  /**
   * Builds the share text. With a title, whichever of artist, album and year are set go in
   * brackets, comma-separated: title "T", artist "A" and year "Y" give "T (A, Y)". A remote item
   * also gets a space and its URL. Without a title only the URL is used. The result is always
   * wrapped in listening_to, even when empty or when audioItem is null.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String text = "";

    if (audioItem != null) {
      String trackTitle = audioItem.title;

      if ((trackTitle != null) && (trackTitle.length() > 0)) {
        String trackArtist = audioItem.artist;
        String trackAlbum = audioItem.album;
        String trackYear = audioItem.year;
        boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
        boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
        boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

        if (hasArtist || hasAlbum || hasYear) {
          trackTitle += " (";

          // Example: title "T" with album "B" and year "Y" but no artist gives "T (B, Y)"; with
          // only an album it gives "T (B)".
          if (hasArtist) {
            trackTitle += trackArtist;

            if (hasAlbum) {
              trackTitle += ", " + trackAlbum;
            }

            if (hasYear) {
              trackTitle += ", " + trackYear;
            }
          } else if (hasAlbum) {
            trackTitle += trackAlbum;

            if (hasYear) {
              trackTitle += ", " + trackYear;
            }
          } else if (hasYear) {
            trackTitle += trackYear;
          }

          trackTitle += ")";
        }

        if (audioItem.isRemote()) {
          // trackTitle is non-empty here, so a space always separates it from the URL.
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }

          trackTitle += audioItem.uri;
        }

        text = trackTitle;
      } else {
        // Without a title, a local item's uri is used in the same way as a remote one's.
        String trackFilename = audioItem.uri;

        if ((trackFilename != null) && (trackFilename.length() > 0)) {
          text = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Moves the playlist index even when nothing can play. Playback starts only if the adapter has
   * an item at index and the service is known. This playlist then becomes the service's queue. If
   * not bound yet, binding uses the same play intent; once bound, the controls are refreshed at
   * once.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // The item is taken from the adapter, not the playlist, so index counts adapter rows;
    // recyclerView must already be set.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);

    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      // Unlike the play button, this path adds no PLAYER_TYPE extra.
      serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", index);

      startService(serviceIntent);

      // Clearing titleView makes the next refreshControls call take the title from the service.
      titleView = null;

      if (!serviceBound) {
        bindRequested = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshControls();
      }
    }
  }

  private void startTimeBlink() {
    // Does nothing until setCurrentTime has cached the time view. The view is made visible so the
    // blink starts from a shown state.
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only for a non-empty key whose file exists at the path the cache service reports. Always
   * false while the cache service isn't bound.
   */
  private boolean isCached(String cacheKey) {
    return (audioCacheService != null) && (cacheKey != null) && (cacheKey.length() > 0)
        && new File(audioCacheService.getFilePath(cacheKey)).exists();
  }

  /**
   * Reconciles cache entries with the playlist on an AsyncTask worker thread. Pinned items lose
   * the pin when caching isn't allowed or the file is gone. Downloaded items are pinned when
   * caching is allowed and the file exists, and reset to NONE otherwise. isCancelled is checked
   * for every track, so onStop's cancel ends the loop early.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Must be assigned before execute; doInBackground dereferences it.
     */
    Audioplayer_1583305948_89addf1b52 activity;

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean cacheModified = false;

      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Network state is read once per run, so a change during the loop takes effect only on the
        // next sync.
        boolean cacheAllowed = NetworkState.isAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        // With a player service, the sync also starts queued downloads and sets playback statuses;
        // the branch without one only checks pins.
        if (activity.audioService != null) {
          boolean isSamePlaylist =
              activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another list, isSamePlaylist is false, so the current-item
          // branch below never runs.
          AudioItem serviceItem =
              isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null) {
              String fromUri = audioItem.uri;
              boolean isSameItem = audioItem.isSameAs(serviceItem);

              if (activity.audioCacheService.containsItem(fromUri)) {
                // getCacheItem is called only after containsItem, so the entry is expected to
                // exist.
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.cached) {
                  if (!(cacheAllowed && activity.isCached(cacheItem.fileName))) {
                    activity.audioCacheService.setCacheFlag(fromUri, false);
                    cacheModified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAllowed && activity.isCached(cacheItem.fileName)) {
                    activity.audioCacheService.setCacheFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }

                  // Any DOWNLOADED item counts as a change, whichever way it went.
                  cacheModified = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued items start downloading once downloads are allowed. A PLAYING or
                // STREAMING entry that isn't the service's current item becomes STOPPED.
                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                  // The same downloadable, non-live check as the download menu entry guards this
                  // automatic start.
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                    || (cacheState == CacheItem.CacheState.STREAMING))
                    && (!isSamePlaylist || !isSameItem)) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                  cacheModified = true;
                }
              }

              // The current item takes the service's streaming, playing or paused state.
              if (isSamePlaylist && isSameItem) {
                // A service that is neither playing nor paused leaves the current item's status
                // untouched.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                    cacheModified = true;
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                    cacheModified = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                  cacheModified = true;
                }
              }
            }
          }
        } else {
          // Without a player service, queued downloads and playback statuses are left alone.
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);

            if (audioItem != null) {
              String fromUri = audioItem.uri;

              if (activity.audioCacheService.containsItem(fromUri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                if (cacheItem.cached) {
                  if (!(cacheAllowed && activity.isCached(cacheItem.fileName))) {
                    activity.audioCacheService.setCacheFlag(fromUri, false);
                    cacheModified = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAllowed && activity.isCached(cacheItem.fileName)) {
                    activity.audioCacheService.setCacheFlag(fromUri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                  }

                  cacheModified = true;
                }
              }
            }
          }
        }
      }

      return cacheModified;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Boolean cacheModified) {
      // The list is redrawn only when something changed and the task was not cancelled.
      if (!this.isCancelled() && cacheModified && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Keeps the control bar in step with service broadcasts: state changes, position, now-playing
   * text and errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about a playlist other than this activity's are ignored.
      if (!isPlayingQueue()) {
        return;
      }

      if ("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.lanlania.laguRamadhan.extra.STATE");
        intent.getIntExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

        // STATE must be a PlaybackState constant name. Enum.valueOf throws for null or an unknown
        // name.
        switch (AudioService.PlaybackState.valueOf(state)) {
        case Stopped:
          // Looked up again here because onStop may have cleared it.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTime("0:00");
          updatePlayPauseButtons(false);
          startTimeBlink();

          // Stopping blanks the title but leaves the no_track text in place.
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }

          break;

        // During preparation the pause button shows and the time blinks at 0:00 until Playing
        // refreshes the controls.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);
          startTimeBlink();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }

          setCurrentTime("0:00");
          break;

        case Playing:
          // refreshControls re-reads title, position and duration, and restarts the polling while
          // the service plays.
          refreshControls();
          updatePlayPauseButtons(true);
          startTimeBlink();
          break;

        case Paused:
          // Pausing stops the time blink and shows the time. Stopped, Preparing and Playing start
          // it again.
          updatePlayPauseButtons(false);

          if (blinkTimer != null) {
            blinkTimer.stop();
          }

          if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
          }

          break;

        default:
          break;
        }

        // Every state change ends with a full redraw so the rows reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while the seek bar is unset; a missing SEEK_POSITION extra
        // reads as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.lanlania.laguRamadhan.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          String formattedTime = TimeFormatter.format(position);
          setCurrentTime(formattedTime);
        }
      } else if ("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.lanlania.laguRamadhan.extra.NOW_PLAYING_TEXT");

        // An empty text shows no_track. While the service is stopped and a real title is showing,
        // the new text is replaced by an empty title.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getState() == AudioService.PlaybackState.Stopped)
            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }

        setTrackTitle(text);
      } else if ("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.lanlania.laguRamadhan.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");

        // An error replaces the title with its message; a null message is ignored.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Registered for every cache broadcast action from STATUS_CHANGE to ERROR.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Every cache broadcast, whatever its action, only redraws the list.
      if (recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Takes results from the playlist manager. A loaded or expanded playlist replaces this one, a
   * failed load starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // This must be decided before the playlist field is replaced below, because it compares
        // against the old one. It is false with no service or when the service holds a different
        // playlist. It is true when the service has no playlist yet.
        boolean samePlaylist = true;

        if ((audioService == null) || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().matches(playlist))) {
          samePlaylist = false;
        }

        // Updating the playlist may lose the repeat and shuffle modes so save them for later.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands over the playlist through its static slot, not through the broadcast.
        Playlist p = Audioplayer_1583305948_89addf1b52_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // After a load the playlist is written back through the manager.
          savePlaylist();

          // Only when the service was already on this playlist is the reloaded copy pushed again
          // here. syncServicePlaylist above sets it too whenever its checks pass.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          // Only the load path refreshes the controls here; the expand branch below doesn't.
          refreshControls();

          if ((audioService != null) && isPlayingQueue()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.stop();
              }
            }
          }
        }
      } else if ("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No saved playlist could be loaded, so one is rebuilt by expanding the resource arrays.
        expandPlaylist();
      } else if ("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean samePlaylist = true;

        if ((audioService == null) || ((audioService.getPlaylist() != null)
            && !audioService.getPlaylist().matches(playlist))) {
          samePlaylist = false;
        }

        // Updating the playlist may lose the repeat and shuffle modes so save them for later.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist p = Audioplayer_1583305948_89addf1b52_PlaylistManager.getCurrentPlaylist();

        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Unlike a load, an expansion isn't saved here; expandPlaylist already asked the manager
          // to save after expanding.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        // The spinner stops on expansion even when the manager returned no playlist.
        stopRefreshSpinner();
      } else if ("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.example.laguRamadhan.Audioplayer_1583305948_89addf1b52.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status =
            intent.getStringExtra("com.example.laguRamadhan.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The STATUS extra must be a PlaylistStatus constant name. Enum.valueOf throws
          // IllegalArgumentException for any other value.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
          // Only an expansion error stops the spinner. Other error statuses leave it running.
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Hands newPlaylist to the service but keeps the service's place in it. At both call sites
   * this.playlist already is newPlaylist. If the service holds a list that neither matches it nor
   * is the same playlist, the method returns and the service keeps its own list. Otherwise the
   * service's current item is located in newPlaylist and its playback state is copied over. With
   * no service playlist at all, newPlaylist is simply set.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.ensureInitialized();

        // If the service's list already matches this.playlist, the index search is skipped and
        // only the playback state is copied below.
        if (!servicePlaylist.matches((Object)playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The playlist has been reloaded so determine if the current track has changed.
          int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

          // The service's index can't be trusted when it is -1 or no longer points at the item the
          // service is playing, so the item is searched for.
          if ((servicePlaylistIndex == -1) || !AudioItem.areSame(
              servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
            // The track needs to be searched for in the new playlist.
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              // For example, a service playing an item that moved from index 3 to index 5 in the
              // reloaded list gets index 5 from indexOf.
              servicePlaylistIndex = newPlaylist.indexOf(currentItem);

              if (servicePlaylistIndex == -1) {
                // When no equal item is found, a track with the same URL is accepted.
                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              servicePlaylistIndex = -1;
            }
          }

          // An index still at -1 leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
            newPlaylist.setCurrentIndex(servicePlaylistIndex);
          }
        }

        newPlaylist.playerState = audioService.getState();
      }

      // With no service playlist, this is the only effect: newPlaylist is handed over with its own
      // current index.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Builds the dialog text for a live stream. With real data, the stream name follows the title
   * after two line separators, giving "Title", blank line, "Stream". The shoutcast section then
   * lists status, current listeners with limit, peak, max and bitrate, one per line. Null or
   * StreamMetadata.empty(), compared by reference, gives the plain title and no section. Artist, album
   * and year are always cleared; the location is the item's uri.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata trackData) {
    String shoutcast;

    if ((trackData != null) && (trackData != StreamMetadata.empty())) {
      // line.separator gives the platform's line ending, which is "\n" on Android.
      String lineSep = System.getProperty("line.separator");

      if (trackData.getSongTitle().length() > 0) {
        infoTitle = item.title + lineSep + lineSep + trackData.getSongTitle();
      } else {
        infoTitle = item.title;
      }

      // Any non-zero status reads as online; only 0 is offline.
      int statusResId = (trackData.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline);
      shoutcast = getString(statusResId) + lineSep;
      shoutcast += getString(R.string.metadata_current_listeners,
          trackData.currentListeners, trackData.uniqueListeners) + lineSep;
      shoutcast += getString(R.string.metadata_peak_listeners, trackData.peakListeners)
          + lineSep;
      shoutcast += getString(R.string.metadata_max_listeners, trackData.maxListeners)
          + lineSep;
      shoutcast += getString(R.string.metadata_bitrate, trackData.bitrate);
    } else {
      infoTitle = item.title;
      shoutcast = "";
    }

    infoComment = shoutcast;
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoLocation = item.uri;
  }

  /**
   * Clears the pending fetch at once, then posts the switch to the info dialog to the handler.
   */
  private void showTrackInfoDialog(final AudioItem item, final StreamMetadata trackData) {
    infoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the result dialog opens, so only one of them is
          // on screen.
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          setTrackInfo(item, trackData);
          // A fresh result starts at the top; the saved offset applies only to a restored dialog.
          trackInfoScrollY = 0;

          infoReady = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Hooks of the track-info callbacks (Audioplayer_1583305948_89addf1b52_TrackInfo*).
  static void onTrackMetadataLoaded(Audioplayer_1583305948_89addf1b52 a, AudioItem item, StreamMetadata metadata) {
    // showTrackInfoDialog is private, so this package-level hook is how classes outside reach it
    // for the activity passed in.
    a.showTrackInfoDialog(item, metadata);
  }

  static void stopTrackInfoLoading(Audioplayer_1583305948_89addf1b52 a) {
    // Only the reference is dropped; the task isn't cancelled here.
    a.infoTask = null;
  }

  static void resetTrackInfoScroll(Audioplayer_1583305948_89addf1b52 a) {
    a.trackInfoScrollY = 0;
  }

  static void clearTrackInfoItem(Audioplayer_1583305948_89addf1b52 a) {
    a.trackInfoItem = null;
  }

  /**
   * Applies the shuffle mode to this playlist and to the service's, then updates the indicator and
   * saves the name under PLAYLIST_MODE. Turning shuffle off only changes the mode; the shuffled
   * order stays.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String alertMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      // Change the playlist to match the shuffle mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      // The service's list isn't shuffled again when it has the same tracks as this playlist,
      // which was shuffled just above.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null)
          || !servicePlaylist.hasSameOrder(playlist))) {
        // Change the playlist to match the shuffle mode.
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);
    // The saved name is what getShuffleMode reads first, so the choice outlives this activity.
    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((alertMessage != null) && (alertMessage.length() > 0)) {
      showToast(alertMessage);
    }
  }

  /**
   * SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL resets the icon
   * and uses the secondary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      int tintColor = 0;

      switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));

        tintColor = secondaryColor;
        break;

      case SHUFFLE:
        tintColor = primaryColor;
        break;

      // Any other mode gets the SEQUENTIAL icon and tint.
      default:
        shuffleIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));

        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and the playlist, updates the indicator, and saves the name
   * under REPEAT_MODE. Options-menu calls pass a null message, so no toast appears.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String alertMessage) {
    if (audioService != null) {
      // The service gets the repeat mode through its own setter, whereas shuffle is written onto
      // the service's playlist.
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((alertMessage != null) && (alertMessage.length() > 0)) {
      showToast(alertMessage);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon. OFF tints with the secondary color; ALL_TRACKS and
   * ONE_TRACK end with the primary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      int tintColor = 0;

      switch (repeatMode) {
      case OFF:
        repeatIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));

        tintColor = secondaryColor;
        break;

      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));

        tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        repeatIndicator.setColorFilter(tintColor);
        tintColor = primaryColor;
        break;

      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));

        tintColor = primaryColor;
        break;

      default:
        repeatIndicator.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist, a valid index, a non-live
   * stream, then the hasTelephony rule for the RINGTONE type only. Each failure shows a toast and
   * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, final int ringtoneType) {
    if (!isExternalStorageMounted()) {
      String message = getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // The index is checked before getItem, so a stale or -1 position from the permission flow
    // gives a toast instead of a lookup.
    AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
      return;
    }

    if (audioItem.type.isLiveStream()) {
      String message = getString(R.string.unable_to_set_live_stream,
          getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Only the RINGTONE type is refused when hasTelephony() is false. Notification and alarm sounds
    // are not subject to this check.
    if (!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    serviceIntent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM", audioItem);
    // The playlist folder goes along with the item, as asset uris in this activity are relative to
    // it.
    serviceIntent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_FOLDER",
        playlist.folder);

    serviceIntent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE",
        ringtoneType);

    startService(serviceIntent);
  }

  /**
   * Throws IllegalArgumentException for anything but 1, 2 or 4.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;

    switch (ringtoneType) {
    case RINGTONE_TYPE_RINGTONE:
      resId = R.string.ringtone;
      break;

    case RINGTONE_TYPE_NOTIFICATION:
      resId = R.string.notification_sound;
      break;

    case RINGTONE_TYPE_ALARM:
      resId = R.string.alarm_sound;
      break;

    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * An absent entry reads as OFF. A stored name that isn't a RepeatMode constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode loadSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      String repeatModeName =
          preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    return repeatMode;
  }

  /**
   * An absent entry reads as SEQUENTIAL. An unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getPrefs();

    if (preferences != null) {
      String playlistModeName = preferences
          .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }

    return shuffleMode;
  }

  /**
   * One Toast is reused, so successive messages update a single toast. Null or empty messages are
   * ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Records the pending request, then offers the system write-settings screen for this package.
   * Declining or cancelling clears the pending state.
   */
  private void ensureWriteSettingsPermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionTrackPosition = position;
    String message = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package uri opens the write-settings page for this app only.
          intent.setData(Uri.parse("package:com.lanlania.laguRamadhan"));
          // The answer comes back to onActivityResult under request code 50, which checks the
          // grant again.
          startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
          break;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          permissionRequestCode = -1;
          permissionTrackPosition = -1;
          break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackPosition = -1;
      }
    };

    showPermissionDialog(message, dialogListener, cancelListener);
  }

  /**
   * Runs the sound action for a track at once if storage permission is held. Otherwise it shows
   * the rationale dialog or requests the permission directly. The pending fields stay set so
   * onRequestPermissionsResult can finish the action.
   */
  private void ensureStoragePermission(int requestCode, int position) {
    permissionRequestCode = requestCode;
    permissionTrackPosition = position;
    Activity activity = Audioplayer_1583305948_89addf1b52.this;

    int permissionCheck = ContextCompat.checkSelfPermission(activity,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // The rationale is offered when the user has refused before; its OK button then sends the
      // same request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audioplayer_1583305948_89addf1b52.this, new String[] {
                  Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              permissionTrackPosition = -1;
              break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackPosition = -1;
          }
        };

        showPermissionDialog(message, dialogListener, cancelListener);

        return;
      }

      // The answer to this request arrives in onRequestPermissionsResult, which reads the stored
      // position.
      ActivityCompat.requestPermissions(activity,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }

    // Permission already held: act now and clear the pending state.
    switch (requestCode) {
    case RINGTONE_PERMISSION_REQUEST:
      setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
      break;

    case NOTIFICATION_PERMISSION_REQUEST:
      setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
      break;

    case ALARM_PERMISSION_REQUEST:
      setAsRingtone(position, RINGTONE_TYPE_ALARM);
      break;

    default:
      break;
    }

    permissionRequestCode = -1;
    permissionTrackPosition = -1;
  }

  /**
   * One listener serves both the OK and the Cancel entry. Callers' listeners branch on which and
   * treat anything but BUTTON_POSITIVE as a refusal.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder =
        new AlertDialog.Builder(this);
    builder.setMessage(message);
    builder.setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener);
    // The dialog is shown directly and is not managed by the activity, so it isn't restored after
    // recreation.
    builder.create().show();
  }
}
