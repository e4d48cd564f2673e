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

import com.lanlania.laguRamadhan.Playlist.RepeatMode;
import com.lanlania.laguRamadhan.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls back into onItemClick and onCreateTrackContextMenu through the two
 * listener interfaces, and the music control buttons wired up in onCreate all send their taps to
 * onClick, which tells them apart by view id.
 */
public class Audio508293 extends AndromoActivity implements PlaylistAdapter.AudioListListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

	/**
	 * Registered in onStart for the cache status, download, delete, load, save, cancel and error
	 * actions, and unregistered in onStop. Whatever the action, the whole adapter is redrawn,
	 * since rows may show the cache state of any track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

		@Override
		public void onReceive(Context context, Intent intent) {
			if (playlistView != null) {
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	// Every playback broadcast is dropped unless the service's playlist matches this
        	// activity's playlist, so a different list playing elsewhere leaves this screen's
        	// controls untouched.
        	if (!isPlayingThisPlaylist()) {
        		return;
        	} else if ("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED".equals(action)) {
	            // Enum.valueOf throws if the state extra is missing or names no PlaybackState
	            // constant; the sender is expected to always include a valid name.
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.lanlania.laguRamadhan.extra.STATE"));
	            
	            @SuppressWarnings("unused")
                int playerType = intent.getIntExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
	            
	            // Paused shows the play button and starts blinking the elapsed time; Playing
	            // redraws the whole control area through updatePlaybackUi, which also restarts the
	            // one-second progress ticks; Preparing shows the pause button and zeroes the time;
	            // Stopped resets everything and shows the play button.
	            switch (state) {
	            case Paused:
            		updatePlayPauseButtons(false);
	            	startTimeBlink();
	        	    break;
	            case Playing:
	            	updatePlaybackUi();
            		updatePlayPauseButtons(true);
	            	stopTimeBlink();
	        	    break;
	            case Preparing:
	            	if (audioService != null) {
	            		setTitleText(audioService.getNowPlayingText());
	            	}
            		updatePlayPauseButtons(true);
	            	
	            	stopTimeBlink();
	            	
	            	// Clear other things.
	            	if (seekBar != null) {
	            		seekBar.setProgress(0);
	            	}
	            	setCurrentTimeText("0:00");
	            	break;
	            case Stopped:
            		// Reset the seek bar and duration.
            		if (seekBar == null) {
            			// onStop clears the seekBar field, so a Stopped broadcast arriving after a
            			// restart looks the view up again before resetting it.
            			seekBar = (SeekBar) findViewById(R.id.seekbar);
            		}
            		if (seekBar != null) {
            			seekBar.setProgress(0);
            		}
	            	setCurrentTimeText("0:00");
            		updatePlayPauseButtons(false);
            		stopTimeBlink();
            		// The title is blanked only when it is not already the "no track" text, so a
            		// screen showing that text keeps it after a stop.
            		if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            			setTitleText("");
            		}
            		break;
	            default:
	            	break;
	            }
            	// After any state change the rows are redrawn, whatever branch ran above.
            	RecyclerView.Adapter adapter = playlistView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            } else if ("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED".equals(action)) {
            	// Set the seek bar to the event's extra.
            	if (seekBar != null) {
            		// The position uses the same units as the seek bar's maximum, which
            		// updatePlaybackUi sets from audioService.getDuration(); a missing extra reads
            		// as 0 and shows as the start of the track.
            		int position = intent.getIntExtra("com.lanlania.laguRamadhan.extra.SEEK_POSITION", 0);
            		seekBar.setProgress(position);
            		setCurrentTimeText(TimeFormatter.format(position));
            	}
            } else if ("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            String title = intent.getStringExtra("com.lanlania.laguRamadhan.extra.NOW_PLAYING_TEXT");
            	// A null or empty title becomes the "no track" text. When the service is stopped
            	// and the label shows something other than that text, the new title is replaced by
            	// an empty string, matching what the Stopped branch above does.
            	if ((title == null) || (title.length() == 0)) {
	            	title = getString(R.string.no_track);
	            } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
            		// Don't use stopped text unless needed.
            		if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            			title = "";
            		}
            	}
            	
            	setTitleText(title);
            } else if ("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED".equals(action)) {
            	// Nothing to do.
            } else if ("com.lanlania.laguRamadhan.broadcast.ERROR".equals(action)) {
            	// Handle error.
            	String errorMessage = intent.getStringExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");
            	
            	// Without a message extra the current title stays as it is.
            	if (errorMessage != null) {
            		setTitleText(errorMessage);
            	}
            }
      	}
    }

	/**
	 * Handles the answers from Audio508293_PlaylistManager: a loaded or expanded playlist replaces
	 * the current one, a failed load starts an expansion, a save needs nothing, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals(action)) {
				// If we are playing either the old or new playlists, we
				// want to switch over to the new one.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// Worked out before the playlist field is replaced, because matches compares
					// against the old list. A service with no playlist at all also counts as
					// playing this one, so it is handed the new list below.
					playingThisPlaylist = (audioPlaylist == null) || audioPlaylist.matches(playlist);
				}
	
				// Save current settings so we can apply them to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio508293_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					// The loaded playlist becomes the activity's list and takes the remembered
					// repeat and shuffle modes, so a reload never changes the user's modes.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Refresh the service's playlist.
					syncServicePlaylist(playlist);
				
					// Refresh UI.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					// Now save the playlist.
					savePlaylist();
				
					// playingThisPlaylist can only be true when audioService was non-null above,
					// so the service calls here need no further check.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					// Runs after the service has the new list, so isPlayingThisPlaylist inside
					// updatePlaybackUi compares against the replaced playlist.
					updatePlaybackUi();
				
					// A service paused on this list makes the elapsed time blink again, since the
					// redraw above does not start the blinker.
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if (Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// The playlist didn't load. try to expand it.
				expandPlaylist();
			} else if (Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// We need to set the playlist if it was different
				// from our current one.
				boolean playingThisPlaylist = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					playingThisPlaylist = (audioPlaylist == null) || audioPlaylist.matches(playlist);
				}
	
				// Save current settings so we can apply them to the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio508293_PlaylistManager.getCurrentPlaylist();
				
				// Mirrors the loaded case, except that no save is requested here: expandPlaylist
				// already asked the manager to save after expanding.
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Refresh the service's playlist.
					syncServicePlaylist(playlist);
				
					// Refresh UI.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The spinner stops whether or not an expanded playlist was available.
				stopRefreshAnimation();
			} else if (Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do.
			} else if (Audio508293_PlaylistManager.BROADCAST_ACTION_ERROR.equals(action)) {
				// Find out if we need to stop the refresh animation if one is running.
				String statusName = intent.getStringExtra(Audio508293_PlaylistManager.EXTRA_STATUS);
				
				if (statusName != null) {
					// The status name comes from the manager; Enum.valueOf throws if it names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					// Only an expansion error ends the refresh spinner; other error statuses leave
					// the UI as it is.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered and unregistered with the other receivers; both ringtone result actions are
	 * received and deliberately ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// Nothing to do.
            } else if ("com.lanlania.laguRamadhan.SetRingtoneService.ERROR".equals(action)) {
            	// Nothing to do.
            }
		}
	}

	/**
	 * Background pass that reconciles each playlist entry known to the cache service with the
	 * files on disk and with what the player is doing. host must be set before execute, as
	 * startCacheSync does. The task returns a Boolean that is true when any cache entry was
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio508293 host;

		@Override
		protected final Object doInBackground(Object... dummy) {
			boolean updated = false;
			
			// Nothing is checked until both a playlist and a bound cache service exist; the result
			// is then false.
			if (host.playlist != null && host.audioCacheService != null) {
				// A cached entry keeps its flag only while NetworkState.isAvailable() is true and
				// its file exists; queued downloads start only when
				// NetworkState.isDownloadAllowed() is true.
				boolean isDataConnected = NetworkState.isAvailable();
				boolean isWifiConnected = NetworkState.isDownloadAllowed();

				if (host.audioService != null) {
					// When the service is playing another list, currentItem is AudioItem.empty(),
					// so isSameAs below compares each track against that placeholder instead of
					// against null.
					boolean isPlayingThisPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked per track so that cancel(true) from startCacheSync or onStop
						// ends the loop early; the partial result is then discarded by
						// onPostExecute.
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								// A cached entry whose file is gone loses its cached flag. An
								// entry marked DOWNLOADED is promoted to cached when its file
								// exists, or reset to NONE when it does not; either way the list
								// needs redrawing.
								if (cacheItem.cached) {
									boolean success = isDataConnected && host.cachedFileExists(cacheItem.fileName);
									if (!success) {
										host.audioCacheService.setCacheFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean success = isDataConnected && host.cachedFileExists(cacheItem.fileName);
									if (success) {
										host.audioCacheService.setCacheFlag(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
	
								// A QUEUED entry is downloaded only when downloads are allowed,
								// the item is downloadable and it is not a live stream. A PLAYING
								// or STREAMING entry is set back to STOPPED unless it is the
								// service's current item on this playlist.
								CacheItem.CacheState s = cacheItem.state;
								if (isWifiConnected && (s == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.download(item.uri);
									}
								} else if ((s == CacheItem.CacheState.PLAYING) || (s == CacheItem.CacheState.STREAMING)) {
									// If it's PLAYING or STREAMING and not current, clear to STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							// Check to see if the current item's state has changed.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (host.audioService.isPlaying()) {
									host.audioCacheService.setItemStatus(uri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no playback service bound yet, only the file checks run; queue and play
					// states are left for a later sync.
					int count = host.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean success = isDataConnected && host.cachedFileExists(cacheItem.fileName);
									if (!success) {
										host.audioCacheService.setCacheFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean success = isDataConnected && host.cachedFileExists(cacheItem.fileName);
									if (success) {
										host.audioCacheService.setCacheFlag(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			// Autoboxed to Boolean, which onPostExecute casts back.
			return updated;
		}

		@Override
	    protected final void onCancelled() {
		}

		@Override
	    protected final void onPostExecute(Object result) {
	        // onPostExecute runs on the UI thread, so the adapter can be told to redraw here; a
	        // cancelled or unchanged run leaves the list alone.
	        Boolean updated = (Boolean) result;
	        if (!isCancelled() && updated && (host.playlistView != null)) {
	        	RecyclerView.Adapter adapter = host.playlistView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
				}
			}
	    }
	}
	
    private static boolean sInitialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it about the "material" theme.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: one shows
	 * the track info, the other is the progress dialog shown while it is fetched.
	 */
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once, and
     * the share texts use it.
     */
    int appNameId = -1;
	private int toolbarColor;
	/**
	 * Mirrors whatever setTitleText last put in the title label, even when the view was missing.
	 * It survives recreation through the saved state and is compared against the "no track" text
	 * to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Holds bindService's return value, so a bind that failed is tried again at the next onStart;
	 * the connection callbacks also set and clear it.
	 */
	private boolean cacheBound;
	private CacheDialog cacheDialog;

	private LocalBroadcastManager broadcastManager;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found. It is saved in the instance
	 * state.
	 */
	private boolean startProgressWhenReady;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

    /**
     * -1 means no ringtone request is pending. pendingRequestCode holds the menu group (1, 2 or
     * 3). pendingPosition holds the track position, not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	private PlayerType playbackMode = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	
	private Toast toast = null;

	/**
	 * bindPending is set before bindService so a second onStart before the connection callback
	 * does not bind again. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false; 	
	private boolean bindPending = false; 
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded and carried across recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True when the track list is built by the playlist manager rather than straight from
	 * resources; it selects loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;

	private boolean timeBlinkVisible = false;
	
	private AudioServiceReceiver audioServiceReceiver;

	private AudioService audioService;

	private AudioCacheService audioCacheService;
	/**
	 * Created on the thread that builds the activity, so runnables posted from the info tasks'
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each tick flips the visibility of the current-time label.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Starting tint values; applyThemeColors replaces them before any control is coloured.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	
	/**
	 * A swatch of -1 takes the primary colour from the toolbar theme; if that theme attribute
	 * resolves to 0, primaryColor keeps its previous value. The secondary colour is derived from
	 * the primary one through the toolbar theme. Buttons, title and times get the primary colour
	 * and the shuffle and repeat indicators the secondary one, though updateShuffleIndicator and
	 * updateRepeatIndicator recolour those two by mode.
	 */
	private void applyThemeColors(int swatchInt) {
		// Applies the accent color to the music controls; -1 means use the toolbar theme's color.
		if (swatchInt == -1) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
			}
		} else {
			primaryColor = swatchInt;
		}
		
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context toolbarThemeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, primaryColor);
		}
		
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tview = (TextView) findViewById(R.id.track_title);
		if (tview != null) {
			tview.setTextColor(primaryColor);
		}
		tview = (TextView) findViewById(R.id.time_current);
		if (tview != null) {
			tview.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tview = (TextView) findViewById(R.id.time_total);
		if (tview != null) {
			tview.setTextColor(primaryColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and asks it to start at the playlist's current index, 0
	 * when there is no playlist. Pause and stop only send the action. Previous and next go through
	 * the service when it is playing this list, and otherwise move the local selection and redraw
	 * it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			Intent intent = null;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					// The action string comes from the service instance and the intent targets the
					// service's own class, so startService delivers the command to the bound
					// service.
					intent = new Intent(audioService.getPlayAction(), null, Audio508293.this, audioService.getClass());
					intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					
					intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio508293.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio508293.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, Audio508293.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Nothing is playing from this list, so only the highlighted track moves;
					// nothing starts playing.
					playlist.previous();

					// Refresh.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(Audio508293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, Audio508293.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					// Refresh.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	                Toast.makeText(Audio508293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				ShuffleMode newMode = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
				setPlaylistMode(newMode, (newMode == ShuffleMode.SHUFFLE) ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode oldMode = getRepeatMode();

				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (oldMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The new mode goes to the service, the local playlist, the indicator and the "REPEAT_MODE"
	 * preference, which getRepeatMode reads first from then on. Menu callers pass a null message,
	 * so only the indicator tap shows a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, as set in
		// onCreateTrackContextMenu; groups 1 to 4 and 6 are added there and the remaining groups
		// are handled by the same switch.
		int position = item.getItemId();
		
		if (position != -1) {
			int menuType = item.getGroupId();
			
			switch (menuType) {
			case 1: { // Ringtone
				if (ringtoneEnabled) {
					// Setting a sound needs write-settings access first and storage access second;
					// the group number 1, 2 or 3 travels through both requests as the permission
					// request code.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(menuType, position);
					} else {
						requestWriteSettingsPermission(menuType, position);
					}
				}
			}
		 	break;
			case 2: { // Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(menuType, position);
					} else {
						requestWriteSettingsPermission(menuType, position);
					}
				}
			}
		 	break;
			case 3: { // Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(menuType, position);
					} else {
						requestWriteSettingsPermission(menuType, position);
					}
				}
			}
		 	break;
			case 4: { // Share
				if (shareEnabled) {
	                String contentToShare = null;
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(position);
						if (sharedItem != null) {
		                	String itemText = describeItem(sharedItem);
		                	// An empty description is replaced by the app-level "listening to"
		                	// text built from the app name.
		                	contentToShare = (itemText.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(Audio508293.this, appNameId)) : itemText;
						} else {
				            Toast.makeText(Audio508293.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
			            Toast.makeText(Audio508293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	                if (contentToShare != null) {
		                Intent intent = new Intent(Intent.ACTION_SEND);
		                intent.setType("text/plain");
		                intent.putExtra(Intent.EXTRA_TEXT, contentToShare);
						startActivity(intent);
	                }
				}
			}
		 	break;
			case 6: { // Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Stored before showDialog because onPrepareDialog reads trackInfoItem to
						// decide which fetch to start.
						this.trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;
			// Downloads the track and plays it when done: a PLAY intent for AudioService, with
			// track index, playlist id, manager prefix, title and a PendingIntent that reloads the
			// saved playlist, is wrapped in a PendingIntent the cache service fires on completion.
			// Two RequestCodes.next() values keep the two PendingIntents from being treated as the
			// same one.
			case 11: { // Cache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String name = audioItem.title;
						Intent playIntent = new Intent("com.lanlania.laguRamadhan.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_MANAGER_PREFIX", Audio508293_PlaylistManager.getActionPrefix());
						if ((name != null) && !name.isEmpty()) {
							playIntent.putExtra("com.lanlania.laguRamadhan.extra.TITLE", name);
						}
						Intent loadIntent = Audio508293_PlaylistManager.createLoadIntent(this, "Audio508293_playlist.json");
						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
			                // When the cache service is not bound yet, the same download is
			                // started through a DOWNLOAD intent carrying the uri, the autoplay
			                // flag and the autoplay PendingIntent.
			                if (audioCacheService != null) {
			                	audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
			                } else {
					            Intent cacheIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
					            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", true);
					            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
			                }
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		 	break;
			case 12: { // Cache Button
				// Cache the file but don't play when done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

	                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		                // Without a bound cache service the download is requested by intent with
		                // autoplay false; otherwise the bound service downloads directly.
		                if (audioCacheService == null) {
				            Intent cacheIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
				            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false);
							startService(cacheIntent);
		                } else {
		                	audioCacheService.download(audioItem.uri);
		                }
					}
				}
			}
		 	break;
			case 13: { // Cancel Cache Button
				// Cancel the cache request.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14: // Play Button
			case 15: { // Play Button (streaming)
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16: { // Pause Button
				// Pause and stop act only when the position is the current track of the list the
				// service is playing; the resume position is zeroed and auto-resume turned off
				// before the command is sent.
				if (audioService != null && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case 17: { // Stop Button
				if (audioService != null && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// On the track now playing this seeks to 0 and also zeroes the saved cache progress;
			// on any other track only the saved progress is zeroed, which needs the cache service.
			// The list is redrawn only if something changed.
			case 18: { // Rewind to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: { // Delete from Cache Button
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
		                if (audioCacheService == null) {
				            Intent cacheIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				            cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
		                } else {
		                	audioCacheService.deleteCache(audioItem.uri);
		                }
					}
				}
			}
			break;
			default:
				// Unknown groups go to the superclass; every group handled above returns true,
				// even when its feature flag is off and nothing happened.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the broadcast manager and views must exist before the playlist is built,
		// because refreshPlaylistView and the receivers use playlistView and broadcastManager.
		super.onCreate(savedInstanceState);

		// Get a broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio508293_activity_title);
        
		// Inflates the control bar in place of the stub; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
		// so notifyDataSetChanged calls do not force a relayout of the view.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

        boolean showingOrGettingTrackInfo;

		// Restores the dialog and title state written by onSaveInstanceState; a pending track-info
		// item counts as track info being shown, which makes the playlist load below accept any
		// age.
		if (savedInstanceState != null) {
			showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingOrGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingOrGettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackinfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingOrGettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A track index of -1 means no autoplay; refreshPlaylistView or the service connection
			// consumes the value once.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// When no manager load is running, an expandable playlist is loaded asynchronously and
		// arrives through PlaylistManagerReceiver, while a fixed one is built from the resource
		// arrays right away.
		if (!Audio508293_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio508293_track_types, R.array.Audio508293_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// DEFAULT_MAX_PLAYLIST_AGE_MILLISECS is 24 hours, the accepted age of a saved
				// playlist. While track info is shown or being fetched, 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !showingOrGettingTrackInfo) ? Audio508293_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS : 0L);
			} else {
				// Built synchronously from the track resource arrays under a fixed id and owner
				// class, with the current modes, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio508293/playlist_1";
				expander = expander.addTracks(this, R.array.Audio508293_track_files, R.array.Audio508293_track_titles, R.array.Audio508293_track_descriptions, R.array.Audio508293_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}

		} else {
			// A load already running, for example across a rotation, is not restarted; on a fresh
			// start only the flags are worked out, and a running expansion brings the spinner
			// back.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio508293_track_types, R.array.Audio508293_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio508293_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Handle any ads stuff.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the current screen rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation in effect when the activity was created is stored in screenRotation.
		if (display != null) {
			screenRotation = display.getRotation();
		}
		
		// Get initial color.
		applyThemeColors(-1);
    }

	/**
	 * SHOWING_TRACK_INFO inflates the info layout into an alert whose OK and cancel both clear
	 * showingTrackInfo. GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts
	 * the running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_SHOWING_TRACK_INFO:
        	LayoutInflater inflater = LayoutInflater.from(this);
        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				showingTrackInfo = false;        	
        			}
        		})
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public final void onCancel(DialogInterface dialog) {
        				showingTrackInfo = false;        	
        			}
        		})
        		.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog proDialog = new ProgressDialog(this);
        	dialog = proDialog;
        	proDialog.setMessage(getString(R.string.getting_track_info));
            proDialog.setIndeterminate(true);
            proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
            		// removeDialog discards the managed dialog so the next showDialog builds and
            		// prepares a fresh one.
            		if (infoTask != null) {
            			infoTask.cancel(true);
            			infoTask = null;
            			trackInfoItem = null;
                		Audio508293.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only when the playlist can be expanded. A spinner requested
        // before the menu existed starts now.
        // Keep the refresh item only when the playlist can be refreshed.
        if (needRefreshAction) {
	        // The item is kept so start and stop of the refresh spinner can expand and collapse
	        // its action view.
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        
	        if (startProgressWhenReady) {
	        	startRefreshAnimation();
	        }
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Handle any ads stuff.
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels a track-info fetch still running and drops the service reference before the
		// activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
    public void onStart() {
    	super.onStart();
        
    	// Read on every start from PodcastPreferences and kept in playbackMode.
    	playbackMode = PodcastPreferences.getPlayerType(this);
		
    	// Bind to the service if needed.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then sets serviceBound and fills audioService.
			Intent intent = new Intent("com.lanlania.laguRamadhan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so a receiver is registered at most once per start.
		if (audioServiceReceiver == null) {
			// Register the playback state and position receivers.
			IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			// Register the cache status receiver.
			IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.DELETED");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.LOADED");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.SAVED");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.lanlania.laguRamadhan.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			// Register the ringtone result receiver.
			IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanlania.laguRamadhan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			// Register the playlist manager receiver.
			IntentFilter manFilter = new IntentFilter(Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
			manFilter.addAction(Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			manFilter.addAction(Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
			manFilter.addAction(Audio508293_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
			manFilter.addAction(Audio508293_PlaylistManager.BROADCAST_ACTION_ERROR);
			manFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, manFilter);
			}
		}
		
		// Brings the controls up to date with whatever service is already connected; with none,
		// they show the stopped state.
		updatePlaybackUi();
    }

	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// sync, unbinds both services and unregisters all receivers, in the reverse of the onStart
		// setup.
		super.onStop();

		// Save playlist in case any changes were made.
		if (playlistExpandable && !Audio508293_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Handle any cache sync task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unregister listeners and receivers.
		if (serviceBound || bindPending) {
			// Unbinding happens while bound or while a bind is pending, and clears both flags.
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			this.unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioCacheServiceReceiver != null) {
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
		
		// Clear out the UI refs.
		titleView = null;
		// Clearing these view fields makes setTitleText and the broadcast handlers look the views
		// up again after the next start.
		seekBar = null;
		
		stopRefreshAnimation();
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
	public final void onItemClick(int index) {
		// A negative index from the adapter is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio508293_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Create a context menu as needed.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem menuItem = playlist.getItem(position);
			if (menuItem != null) {
				menu.setHeaderTitle(menuItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// Ringtone option needs a phone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
				
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
	    // is now granted, the remembered request moves on to the storage permission; otherwise it
	    // is dropped.
	    case 50: // Returned from the write settings screen.
	    	boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                	requestStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
				pendingRequestCode = -1;
				pendingPosition = -1;
            }
            break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Process taps on the ActionBar elements.
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Shows a toast saying there is no current track; the list is not scrolled.
            Toast.makeText(Audio508293.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        	break;
        case R.id.refresh:
			// The scroll position is saved first because refreshPlaylistView restores it when the
			// expanded list arrives.
			saveListPosition();

        	expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
            handled = true;
        	break;
        case R.id.share:
        	// Share the stream.
            String contentToShare = "";
            
            if ((audioService != null) && audioService.isPrepared()) {
                // Get the text of the stream.
            	String text = audioService.getNowPlayingText();
            	if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
	                contentToShare = getString(R.string.listening_to, text);
            	}
            	
            	// Now get the url to share if any.
            	AudioItem current = audioService.getCurrentItem();
            	if ((current != null) && current.isRemote()) {
	            	if (contentToShare.length() > 0) {
	            		contentToShare += " ";
	            	}
	            	contentToShare += current.uri;
            	}
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Get the text of the stream.
            	contentToShare = describeItem(playlist.getCurrentItem());
            }
            if (contentToShare.length() == 0) {
            	contentToShare = getString(R.string.listening_to, AppUtils.getAppName(Audio508293.this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, contentToShare);
			startActivity(intent);

            handled = true;
        	break;
        // handled stays false for the shuffle items, so super.onOptionsItemSelected also receives
        // them.
        case R.id.shuffle_mode_off:
        	setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        	break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(ShuffleMode.SHUFFLE, null);
        	break;
        case R.id.repeat_mode_off:
        	// Repeat items change the mode only when a playlist exists and are otherwise passed on
        	// to the superclass.
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        case R.id.stop:
        	if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
        	}
            handled = true;
        	break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();

		// Save the current list position in case the user leaves the screen.
		saveListPosition();
		// Cleared here so that it only reads true while a configuration change is retaining the
		// instance.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section of the info dialog (artist, album, year, stream status, description) shows
		// its heading, rule and text only when the text is non-empty, and is hidden otherwise. A
		// missing title shows the "no title" text.
		if (id == DIALOG_SHOWING_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tView != null) {
					tView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View tSubView = trackInfoView.findViewById(R.id.artist_heading);
				View tLine = trackInfoView.findViewById(R.id.artist_line);
				tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (tSubView != null) {
						tSubView.setVisibility(View.VISIBLE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoArtist);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tSubView != null) {
						tSubView.setVisibility(View.GONE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				tSubView = trackInfoView.findViewById(R.id.album_heading);
				tLine = trackInfoView.findViewById(R.id.album_line);
				tView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (tSubView != null) {
						tSubView.setVisibility(View.VISIBLE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoAlbum);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tSubView != null) {
						tSubView.setVisibility(View.GONE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				tSubView = trackInfoView.findViewById(R.id.year_heading);
				tLine = trackInfoView.findViewById(R.id.year_line);
				tView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (tSubView != null) {
						tSubView.setVisibility(View.VISIBLE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoYear);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tSubView != null) {
						tSubView.setVisibility(View.GONE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				tSubView = trackInfoView.findViewById(R.id.shoutcast_heading);
				tLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String dynText = trackInfoShoutcast; 
				if ((dynText != null) && (dynText.length() > 0)) {
					if (tSubView != null) {
						tSubView.setVisibility(View.VISIBLE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(dynText);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (tSubView != null) {
						tSubView.setVisibility(View.GONE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				tSubView = trackInfoView.findViewById(R.id.description_heading);
				tLine = trackInfoView.findViewById(R.id.description_line);
				tView = (TextView) trackInfoView.findViewById(R.id.description_text);
				dynText = trackInfoDescription; 
				if ((dynText != null) && (dynText.length() > 0)) {
					if (tSubView != null) {
						tSubView.setVisibility(View.VISIBLE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(dynText);
						tView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null) {
					        // Posted so the scroll happens after the dialog is laid out, restoring
					        // the offset saved in onSaveInstanceState.
					        scrollView.post(new Runnable() {
					            @Override
					            public final void run() {
					                scrollView.scrollTo(0, trackinfoScrollY);
					            }
					        });
						}
					}
				} else {
					if (tSubView != null) {
						tSubView.setVisibility(View.GONE);
					}
					if (tLine != null) {
						tLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch stream metadata unless their URI equals lastBadHtml, in which
			// case only the item's own fields are shown. Assets are read through a file
			// descriptor, and other items through RemoteInfoTask. Each branch returns so only one
			// task runs.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewHtml(item.uri)) {
						// Wait for the stream's metadata.
						this.trackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio508293_TrackInfoDownloadListener(this, item));
		        	    infoTask = task;
		        		task.execute(new String[]{item.uri});
		        		return;
		        	}
	        		// Show basic track info based on what's in the item.
	        		showTrackInfo(item, StreamMetadata.empty());
	        		return;
				}
	        	this.trackInfoItem = item;
	        	InfoListener listener = new Audio508293_TrackInfoLoadListener(this, item);
	        			
        	    if (item.isAsset()) {
        	    	AssetInfoTask assetTask = new AssetInfoTask(listener);
        	    	infoTask = assetTask;
	        	    try {
	        	    	String uri = item.uri;
	        	    	String playlistBaseDir = (playlist != null ? playlist.folder : null);
	        	    	// With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3"; a
	        	    	// null or empty folder uses "a.mp3" alone.
	        	    	String path = ((playlistBaseDir != null) && !"".equals(playlistBaseDir)) ? playlistBaseDir + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
	            		infoTask = null;
	            		this.trackInfoItem = null;
	            		if (handler != null) {
		            		handler.post(new Audio508293_TrackInfoFallbackRunnable(this, item));
	            		}
	            		return;
					}
        	    }
        	    RemoteInfoTask httpTask = new RemoteInfoTask(listener);
        	    infoTask = httpTask;
        	    httpTask.execute(new String[]{item.uri});
        	    return;
			}
			// With no item, the progress dialog is closed and a toast says the info is unavailable.
			if (handler != null) {
        		handler.post(new Audio508293_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		
		// Ticks the submenu entry that matches the current shuffle mode, and then the one for the
		// repeat mode, which defaults to the "off" entry.
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			
			if (shuffleModeMenu != null) {
				ShuffleMode shuffle = getShuffleMode();
				MenuItem shuffleModeItem = shuffleModeMenu.findItem((shuffle == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		

		// Check the current repeat mode.
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			
			if (repeatModeMenu != null) {
				RepeatMode repeat = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (repeat) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				MenuItem repeatModeItem = repeatModeMenu.findItem(id);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 are the context menu groups, and the track position comes from
	 * pendingPosition. A denied or empty result sets nothing.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
            case 2: // Notification sound
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
            case 3: // Alarm sound
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPosition, RingtoneManager.TYPE_ALARM);
	            }
	            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    	// The pending request is cleared after any result, granted, denied or for another code, so
    	// a later result cannot reuse it.
    	pendingRequestCode = -1;
		pendingPosition = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// SAVED reloads the saved file if it is no older than the default age, and other statuses
		// do nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			
			PlaylistStatus status = Audio508293_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist.
				loadPlaylist(Audio508293_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// The keys must match the ones onCreate reads; the info dialog's scroll offset is read
		// from the live view before being stored.
		super.onSaveInstanceState(outState);

		// Save any resolving stuff.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackinfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackinfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int accentColorToUse) {
		// Use the color to set the music controls' background.
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout linLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linLayout != null) {
				linLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColorToUse);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		// Default.
		setContentView(R.layout.audio_main);
	}
	
	private boolean refreshPending;
	private boolean canWriteSettings() {
		boolean ret = true;
		
		// Before Android M the permission is granted at install time, so only newer systems ask
		// Settings.System.canWrite.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and cancel share one listener, which tells them apart by the button code; dismissing
        // the dialog runs the cancel listener.
        new AlertDialog.Builder(this)
	    	.setMessage(text)
	    	.setPositiveButton(android.R.string.ok, buttonListener)
	    	.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
	    	.create().show();
	}
	
	/**
	 * The request is remembered first because the answer may arrive later in
	 * onRequestPermissionsResult. With storage access already granted the sound is set at once;
	 * otherwise a rationale dialog or the system prompt is shown and the request code 1, 2 or 3 is
	 * reused as the permission request code.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int position) {
		// Set the request code and item.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// If we have the permission, fall through and perform it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
	                	@Override
	                	public final void onClick(DialogInterface dialog, int which) {
	                		switch (which) {
	                			case DialogInterface.BUTTON_POSITIVE:
			            		    // Prompt the user once explanation has been shown.
			            		    ActivityCompat.requestPermissions(Audio508293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	                				break;
	                			case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingPosition = -1;
                		    		break;
                		    	default:
									pendingRequestCode = -1;
									pendingPosition = -1;
	                				break;
	                		}
	                	}
					},
					new DialogInterface.OnCancelListener() {
	                	@Override
	                	public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingPosition = -1;
	                	}
					});
        		return;
		    }
	
		    // Request the permission.
		    ActivityCompat.requestPermissions(Audio508293.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		    return;
		}

		// Permission has already been granted.
		switch (requestCode) {
		case 1:
			setAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Remembers the request, then asks the user to open this package's write-settings screen; code
	 * 50 brings the answer to onActivityResult, and refusing or dismissing clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
            	@Override
            	public final void onClick(DialogInterface dialog, int which) {
            		switch (which) {
            			case DialogInterface.BUTTON_POSITIVE:
            				// Open the system screen for the write settings permission.
            				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            				intent.setData(Uri.parse("package:com.lanlania.laguRamadhan"));
            				Audio508293.this.startActivityForResult(intent, 50);
            				break;
            			case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
        		    		break;
        		    	default:
							pendingRequestCode = -1;
							pendingPosition = -1;
            				break;
            		}
            	}
			},
			new DialogInterface.OnCancelListener() {
            	@Override
            	public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
            	}
			});
	}

	// Fills the track info fields from the item and any stream metadata.
	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String shoutcastInfoText;
		// Metadata is compared by identity with StreamMetadata.empty(). With metadata, a title
		// "Radio" and song "Tune" give "Radio", two line breaks, then "Tune"; the stream text
		// lists online state (status not 0), listeners, peak, maximum and bitrate, one per line.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + newline + newline + metadata.getSongTitle()) : item.title;
			shoutcastInfoText = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfoText = "";
		}
		trackInfoShoutcast = shoutcastInfoText;
		// Artist, album and year are cleared because this path carries no tag data; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Called when track metadata is ready.
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The task and pending item are cleared at once, while the dialog swap runs later on the
		// UI thread through the handler.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
        	handler.post(new Runnable() { // Run on UI thread.
				@Override
				public final void run() {
        			removeDialog(DIALOG_GETTING_TRACK_INFO);
        			fillTrackInfo(item, metadata);
	            	trackinfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Hooks of the track-info callbacks (Audio508293_TrackInfo*).
	void resetTrackInfoState() {
		infoTask = null;
	}

	void resetTrackInfoScroll() {
		trackinfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		trackInfoItem = null;
	}

	/**
	 * True when the URI differs from lastBadHtml; a null URI gives false, so no stream metadata
	 * fetch is started for it.
	 */
	private boolean hasNewHtml(String uri) {
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName) {
		// Exists only with a bound cache service and a non-empty file name, resolved to a path by
		// the service.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the new playlist to the service, keeping the current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service the new list while keeping the track it is on. A service list matching
		// neither the current nor the new list is left alone. Otherwise its current index is kept
		// if it still points at the service's current item, or else that item is found in the new
		// list by item and then by URI; for example a track at 2 that moved to 5 becomes current
		// index 5.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				if (!audioPlaylist.matches((Object) playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// See if the same audio is selected in the new playlist.
					int trackIndex = audioPlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								// Look for a matching URI in case the track moved.
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the new list shows what the service is doing; the
				// service then receives the new list whether it had one or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void updateShuffleIndicator(ShuffleMode shufflemode) {
    	ImageButton sbutton = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;

        if (sbutton != null) {
        	// Shuffle on keeps the current icon and uses the primary colour; sequential and any
        	// other mode restore the shuffle icon with the secondary colour.
        	switch (shufflemode) {
        	case SEQUENTIAL:
        		sbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		color = secondaryColor;
        		break;
        	case SHUFFLE:
        		color = primaryColor;
        		break;
        	default:
        		sbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        		color = secondaryColor;
        		break;
        	}
 			sbutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView rview = (ImageView) findViewById(R.id.indicator_repeat);
		int color;

        if (rview != null) {
        	// OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one
        	// icon and ALL_TRACKS the plain icon, both in the primary colour.
        	switch (repeatMode) {
    		case OFF:
                rview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
        		break;
            case ONE_TRACK:
                rview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
            	break;
            case ALL_TRACKS:
                rview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                rview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
            	break;
	        default:
	    		rview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		color = secondaryColor;
	    		break;
            }
 			rview.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
	}

	/**
	 * Switching to shuffle reorders the local list; the service's list is reshuffled only when its
	 * order differs from the local one, so a list shared by both is shuffled once. The mode is
	 * stored under "PLAYLIST_MODE", which getShuffleMode reads first.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shufflePlaylist = true;
				if (playlist != null) {
					shufflePlaylist = !audioPlaylist.hasSameOrder(playlist);
				}
				if (shufflePlaylist) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means none.
		return ((tman == null) || (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)); 
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Looks first at the saved preference, then at the local playlist, then at the service, and
	 * finally uses OFF.
	 */
	private RepeatMode getRepeatMode() {
		// First check if we have a preferred value from the user.
		RepeatMode mode = loadSavedRepeatMode();

		if (mode == null) {
			// Next use the playlist's.
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			// Next use the playlist in the service.
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			
			// Nothing? Default to RepeatMode.OFF.
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		// First check if we have a preferred value from the user.
		ShuffleMode mode = loadSavedShuffleMode();

		if (mode == null) {
			// Next use the playlist's.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			// Next use the playlist in the service.
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			
			// Nothing? Default to ShuffleMode.SEQUENTIAL.
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Track-info dialog state, written by the info callbacks and saved and restored with the
	 * instance so an open dialog survives recreation.
	 */
	boolean showingTrackInfo;
	int trackinfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	InfoTask infoTask;
	private View trackInfoView;
	/**
	 * Takes the service from the binder's reference, which may yield null. An empty service list
	 * is given the local one; a matching one replaces the local list so both share one object and
	 * the adapter shows it. A pending autoplay track, or track 0 when refreshPending is set, then
	 * starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI. 
            updatePlaybackUi();
            
            // Blink the time while paused.
            if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startTimeBlink();
            }
            
            // Update the playlist.
        	if (playlist != null) {
        		if (audioService != null) {
        			Playlist audioPlaylist = audioService.getPlaylist();

        			if (audioPlaylist == null || audioPlaylist.size() == 0) {
        				audioService.setPlaylist(playlist);
        				audioService.resumePosition = 0;
		    			audioService.setAutoResume(false);
        			} else {
                		// If the service's playlist is the same as ours, use the service's copy.
        				boolean samePlaylist = playlist.matches(audioPlaylist);
        				
        				if (samePlaylist) {
        					playlist = audioPlaylist;
        					audioService.resumePosition = 0;
        		    		audioService.setAutoResume(false);

    						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    						if (adapter != null) {
    							adapter.setPlaylist(audioPlaylist);
    						}
        				}
        			}
        			// The autoplay index is used once and cleared, and so is refreshPending.
        			if (autoPlayTrack >= 0) {
        				playTrack(autoPlayTrack);
        				autoPlayTrack = -1;
        				refreshPending = false;
        			} else if (refreshPending) {
        				playTrack(0);
        				refreshPending = false;
        			}
        		}
        	}
        	
        	// Sync the UIs with the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };


	/**
	 * Once bound, the cache service is given its file name and asked to merge the activity's own
	 * cache file before the first sync, so the sync reads the entries after both calls.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio508293_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheDialog = null;
        }
    };

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself reaches the manager through
		// the static setCurrentPlaylist, which must be called before startService.
		Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508293.PlaylistManager.action.SAVE", null, this, Audio508293_PlaylistManager.class);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508293_playlist.json");
		Audio508293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the
	 * position is invalid, the track is a live stream, or a ringtone is asked for on a device
	 * without a phone. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsRingtoneType(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
	            	if (item.type.isLiveStream()) {
	            		Toast.makeText(Audio508293.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	            	} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio508293.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	            	} else {
			        	Intent intent = new Intent(Audio508293.this, SetRingtoneService.class);
			        	intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM", item);
			        	intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        	intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
	                Toast.makeText(Audio508293.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
                Toast.makeText(Audio508293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
    		Toast.makeText(Audio508293.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private int screenRotation = -1;
	private int autoPlayTrack = -1;
	/**
	 * The adapter is created once and afterwards only given the new list; the scroll position is
	 * restored and a cache sync restarted. A pending autoplay track, or track 0 for
	 * refreshPending, plays only when the service is stopped or paused on another list, and is
	 * then cleared. Without a service the autoplay value is left for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio508293));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
    			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrack(autoPlayTrack);
    			}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
    			boolean matchingPlaylist = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !matchingPlaylist)) {
					playTrack(0);
    			}
				refreshPending = false;
			} else {
				return;
			}
		}
	}

	// Runs when the cache service is connected and a playlist is shown; a run still going is cancelled.
	private void startCacheSync() {
		if ((audioCacheService == null) || (playlist == null)) {
			return;
		}
		// A running sync is cancelled and a new task made each time, since an AsyncTask can be
		// executed only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.host = this;
		cacheSyncTask.execute();
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// With nothing stored the default name OFF is used; a stored name that matches no
			// constant makes valueOf throw.
			String name = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		return mode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String name = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// A named preference file for the modes, unlike getPreferences in the list-position
		// methods, which uses this activity's own file.
		return getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// A single Toast is reused so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service exists and its playlist matches the local one; a null service
		// playlist depends on how matches treats null.
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The index is set on the playlist before the adapter is asked for the item, and nothing is
	 * sent when the adapter has no item there. If the service is not bound, the same play intent
	 * is used to bind and the UI update waits for the connection; clearing titleView makes the
	 * next update fetch the title view again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// Set the index to play.
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(index) : null;
		
		if ((selectedItem != null) && (audioService != null)) {
            // Tell the service to play as if it was a user action.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio508293.this, audioService.getClass());
			intent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
		    if (!serviceBound) {
		    	bindPending = true;
    			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    			return;
		    }
		    updatePlaybackUi();
		}
	}

	private void stopRefreshAnimation() {
		// Collapsing the action view ends the spinner, and the pending-start flag is cleared so
		// onCreateOptionsMenu does not start it again.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startRefreshAnimation() {
		// Without a refresh menu item yet, the start is deferred through startProgressWhenReady;
		// otherwise the action view is expanded now.
		boolean startAnimation;
		if (refreshMenuItem == null) {
			startAnimation = true;
		} else {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startAnimation = false;
		}
		startProgressWhenReady = startAnimation;
	}
	
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call because onStop clears the field. It is active
		// only while the service plays this playlist; when prepared, its maximum is the duration
		// and both times are shown, with -1 shown as "0:00", and while playing, progress ticks
		// start one second later.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
            	seekBar.setEnabled(true);
            	if (audioService.isPrepared()) {
	                seekBar.setMax(audioService.getDuration());
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
		            int position = audioService.getCurrentPosition();
		            String currentTime = "0:00";

		            if (position != -1) {
		                seekBar.setProgress(position);
		                currentTime = TimeFormatter.format(position);
		            }else{
		                seekBar.setProgress(0);
		            }
		            setCurrentTimeText(currentTime);

		            int duration = audioService.getDuration();
		            currentTime = "0:00";
		            if (duration != -1) {
		                currentTime = TimeFormatter.format(duration);
		            }

		            setTotalTimeText(currentTime);
		            if (audioService.isPlaying()) {
		                seekBar.postDelayed(progressRunnable, 1000);
		            }
            	} else {
	                seekBar.setProgress(0);
            	}
	            // Only changes from the user seek the player, so the setProgress calls made by
	            // broadcasts and ticks cause no seeks; the elapsed time follows the drag even when
	            // another list is playing.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	                @Override
	                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    if (fromUser) {
	    		            if (audioService != null) {
	    		            	if (isPlayingThisPlaylist()) {
	    		            		audioService.seekTo(progress);
	    		            	}
	    						setCurrentTimeText(TimeFormatter.format(progress));
	    		            }
	                    }
	                }

	                @Override
	                public final void onStartTrackingTouch(SeekBar seekBar) {}

	                @Override
	                public final void onStopTrackingTouch(SeekBar seekBar) {}
	            });

	            // Update Toggle
	            updatePlayPauseButtons(audioService.isPlaying());
            } else {
            	// No service or another list playing: controls are disabled and reset to the "no
            	// track" state, and the rows are redrawn.
            	seekBar.setEnabled(false);
            	seekBar.setProgress(0);
            	updatePlayPauseButtons(false);
            	setCurrentTimeText("0:00");
            	setTotalTimeText("0:00");
            	setTitleText(getString(R.string.no_track));
				stopTimeBlink();
            	
            	// Tell the adapter that the UI is changing.
            	RecyclerView.Adapter adapter = playlistView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
        }
	}
	
	/**
	 * Reposts itself every 1000 ms while the service is playing; the chain ends when playback
	 * stops, the service is gone or onStop has cleared the seekBar field.
	 */
	private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }else{
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
        
    };
    
    private void updatePlayPauseButtons(boolean playing) {
    	// The play state is forced to false unless this playlist is the one in the service, so the
    	// two buttons are never both visible and only pause shows while this list plays.
    	playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
           	playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
           	pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

	private void setTitleText(String title) {
		// The text is remembered even when the view is missing, so a later save or comparison sees
		// the intended title.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// The blinker is stopped only once the time view is known, and the view is then left
		// visible instead of in a hidden blink phase.
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
		}
	}

	volatile String lastBadHtml;

	private static String getEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Title with any of artist, album and year in brackets, e.g. title "Song", artist "A", album
	 * "B" gives "Song (A, B)"; a remote item adds a space and its URI. Without a title the URI
	 * alone is used, and without that an empty string. The result is always wrapped in the
	 * "listening to" text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			if ((item.title != null) && (item.title.length() > 0)) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				if ((item.uri != null) && (item.uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private String getSoundTypeName(int type) {
		int resource = 0;

		// Only the ringtone, notification and alarm types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		
		return getString(resource);
	}

	/**
	 * A playlist holding only the id, source, modes and owner is handed to the manager, and the
	 * intent names the resource arrays from which the manager builds the tracks and saves them to
	 * the playlist file. The finished list comes back as an EXPANDED broadcast, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio508293_PlaylistManager.class);
		
		// Build the playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio508293/playlist_1";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio508293_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio508293_track_files);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio508293_track_titles);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio508293_track_descriptions);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio508293_track_types);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508293_playlist.json");
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Start the refresh animation.
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with a LOADED broadcast, or NOT_LOADED when no usable saved list
		// exists, which makes the receiver expand one instead; maxAge 0 is passed while track info
		// is shown or fetched.
		Intent intent = new Intent("com.lanlania.laguRamadhan.Audio508293.PlaylistManager.action.LOAD", null, this, Audio508293_PlaylistManager.class);
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audio508293_playlist.json");
		intent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
     * Restores the last list position.
     */
    private void restoreListPosition() {
    	SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

    	if (settings != null) {
    		// Position 0 is used when nothing was saved.
    		int visibleIndex = settings.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(visibleIndex);
    		}
    	}
    }

	private void saveListPosition() {
		// Save the list position.
		int visibleIndex = 0;
		
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is; the playlist's player state
			// and current index go into the same commit. Nothing is saved before the layout
			// manager exists.
			visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}
			
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					
					// Also save the player state and current track.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

}
