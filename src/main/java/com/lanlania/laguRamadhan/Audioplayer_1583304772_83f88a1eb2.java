/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives a bound AudioService for
 * playback and a bound AudioCacheService for downloads, and keeps the player bar (title, seek bar,
 * times, play/pause, shuffle and repeat) in step with local broadcasts from those services and
 * from the playlist manager. onCreate either builds the playlist directly from resource arrays or
 * asks the playlist manager service to load or expand it. The PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast then installs the result, syncs it with the service and redraws the list. Services are
 * bound and receivers registered in onStart and released in onStop, and the service fields are
 * filled only by the connection callbacks. Shuffle and repeat modes live in shared preferences and
 * are read back on every query. Track-info lookups, sound-permission flows and list scroll carry
 * their state across recreation through saved-instance keys, pending fields and preferences.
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
 * Acts as the click listener for the player-bar buttons and as the playlist adapter's item-click
 * and context-menu callback, so the adapter sends row taps to onItemClick and long presses to
 * onCreateTrackContextMenu.
 */
public class Audioplayer_1583304772_83f88a1eb2 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioListListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog and onCreateDialog: the get-info id is the spinner shown while
	 * details are fetched, and the info id is the details dialog opened once they arrive.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Context-menu action ids. Each is stored as a menu item's group id, with the track number as
	 * its item id, so the values only need to differ from each other.
	 */
	private static final int SET_RINGTONE_MENU = 1;
	private static final int SET_NOTIFICATION_MENU = 2;
	private static final int SET_ALARM_MENU = 3;
	private static final int SHARE_MENU = 4;
	private static final int INFO_MENU = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU = 11;
	private static final int DOWNLOAD_MENU = 12;
	private static final int CANCEL_DOWNLOAD_MENU = 13;
	private static final int PLAY_MENU = 14;
	private static final int RETRY_STREAMING_MENU = 15;
	private static final int PAUSE_MENU = 16;
	private static final int STOP_MENU = 17;
	private static final int RESET_TO_BEGINNING_MENU = 18;
	private static final int DELETE_MENU = 19;

	/**
	 * Permission request codes. The three sound codes also choose the sound type in
	 * handleStoragePermission and onRequestPermissionsResult, and the write-settings code marks
	 * the return from the system settings screen in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;


	private static boolean sEnabled = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();

	/**
	 * Set in onCreate and used to register and unregister all four receivers, which therefore hear
	 * only broadcasts sent through LocalBroadcastManager in this process.
	 */
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	protected RecyclerView recyclerView;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it; startRefreshAnimation falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyThemeColors. The indicator methods tint an active mode
	 * with primaryColor and an inactive one with secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Track-info dialog state kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched. It is set before showDialog(GET_TRACK_INFO_DIALOG),
	 * read when that dialog is prepared, and cleared once a result is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	InfoTask metadataTask;
	/**
	 * Response body stored by the stream metadata task's error callback for codes -1 and -3. A
	 * live stream whose uri equals it skips the network fetch.
	 */
	volatile String lastBadHtml;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * -1 until onCreate resolves it; used to put the app name into share text when no track text
	 * is available.
	 */
	int appNameId = -1;
	/**
	 * -1 means no ringtone, notification or alarm request is waiting. The permission helpers
	 * always set both fields together, and every exit from the flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackNumber = -1;

	/**
	 * Playlist shown by this screen. It may be replaced by the manager broadcasts, or by the
	 * service's own instance in onServiceConnected.
	 */
	private Playlist playlist;
	private CacheDialog playerHolder;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * At most one cache sync pass is referenced here: startCacheSync cancels the previous one
	 * before starting another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it goes back
	 * to -1 once that track has been played.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	private String statusText;
	/**
	 * When true, track 0 is played once both a playlist and the service are present. onCreate
	 * clears it, and whichever of refreshPlaylistView or onServiceConnected acts on it clears it
	 * again.
	 */
	private boolean pendingRefresh;
	/**
	 * serviceBound becomes true in onServiceConnected, and bindingStarted marks a bindService call
	 * made before that; onStop unbinds when either is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * Holds bindService's return value from onStart and is set again on connection; onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	private boolean retainingInstance;
	/**
	 * All three are saved in the instance state. startProgressWhenReady remembers a spinner
	 * requested before the menu existed, needRefreshAction decides whether the menu keeps its
	 * refresh item, and playlistExpandable decides whether the playlist goes through the manager.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Every use checks it for null
	 * because buttons and menus can be used before the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * View references are looked up lazily by the setters and helpers; onStop clears titleView and
	 * seekBar so both are found again after the next start.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	protected LinearLayoutManager layoutManager;
	private View trackInfoView;

	/**
	 * Phase of the pause blink: the next tick shows the time label when true and hides it when
	 * false, then flips.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; used to
	 * move dialog work out of task callbacks and out of dialog prepare calls.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null only while registered. onStart creates and registers it only if
	 * the field is null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Every flag here starts true and is never changed in this class; they gate the share menu and
	 * the share, ringtone, notification and alarm context entries and actions.
	 */
	private boolean shareMenuVisible = true;
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// toggles the current time label while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {

			// The label is cached only after setCurrentTimeText or another lookup has run, so
			// until then a tick does nothing and blinkVisible stays as it is.
			if (currentTimeView != null) {

				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time label once a second and stops reposting when playback stops. A
	 * position of -1 means none is known, so the label reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {

			if (audioService != null) {

				if (seekBar != null) {

					// Same scale as getDuration, which refreshPlayerUi uses as the seek bar
					// maximum, so the thumb and the label share one unit.
					int position = audioService.getCurrentPosition();

					if (position != -1) {

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));

					} else {

						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The next run is posted on the seek bar. Besides this runnable, only
					// refreshPlayerUi posts it, so after a pause or stop the chain restarts only
					// through a refresh.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True for any non-null uri other than lastBadHtml.
	 */
	private boolean differsFromLastBadHtml(String uri) {

		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * May be called from a metadata task callback, so all dialog and field work is posted to the
	 * main-thread handler. The task and pending item are cleared first so a cancel on the progress
	 * dialog no longer finds a task.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata) {

		metadataTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public final void run() {

					// The spinner is discarded, not just dismissed, before the details dialog
					// opens, so the next request builds a new one and runs its prepare step again.
					removeDialog(GET_TRACK_INFO_DIALOG);


					String trackInfoDetails;

					// Without usable metadata only the item's title and description are shown, and
					// the stream section is left empty so it is hidden.
					if (metadata != null && metadata != StreamMetadata.empty()) {

						// The platform line separator joins the title lines and the status lines.
						String nl = System.getProperty("line.separator");

						// With a song title the dialog title reads "<item title>", a blank line,
						// then "<song title>".
						if (metadata.getSongTitle().length() > 0)
							trackTitle = item.title + nl + nl + metadata.getSongTitle();
						else
							trackTitle = item.title;

						// A status of 0 is reported as offline; any other value as online.
						trackInfoDetails = (metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						// Each status line comes from a format string filled from the metadata
						// fields: current and unique listeners, peak, maximum and bitrate. The
						// lines are joined with nl into the single stream-section text.
						trackInfoDetails = trackInfoDetails + nl +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
							nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
							nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
							nl + getString(R.string.metadata_bitrate, metadata.bitrate);

					} else {

						trackTitle = item.title;

						trackInfoDetails = "";
					}

					// Stream metadata fills only the stream section; artist, album and year are
					// blanked so values from an earlier track do not show.
					trackShoutcast = trackInfoDetails;

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// The details dialog opens at the top; onPrepareDialog scrolls its description
					// to trackInfoScrollY.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// onPrepareDialog reads the fields assigned above, so they must be set before
					// this call.
					showDialog(TRACK_INFO_DIALOG);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Only the shuffle tint and, for sequential or unknown modes, the icon change. SHUFFLE sets no
	 * drawable and keeps whichever icon the button already has, tinted with primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleImg != null) {

			switch (mode) {

				case SEQUENTIAL:

					shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					shuffleImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				
					break;
					
				case SHUFFLE:

					shuffleImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
					
				default:

					shuffleImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					shuffleImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Changes both the local and the service playlist. The service playlist is reshuffled only if
	 * its order differs from the local one, so both keep the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

		if (playlist != null) {

			playlist.shuffleMode = mode;

			// The local list is reordered first, so the service check below compares against its
			// new order.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Written so getShuffleMode, which reads preferences first, returns the new mode from now
		// on.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				
				// Stored by enum name; loadSavedShuffleMode parses it with valueOf, so renaming a
				// constant breaks saved values.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null here, so only the on-screen shuffle and repeat buttons show a
		// toast.
		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * ONE_TRACK gets the repeat-one icon and every other mode the plain repeat icon. ONE_TRACK and
	 * ALL_TRACKS are tinted with primaryColor, while OFF and unknown modes use secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImg != null) {

			switch (mode) {

				case OFF:

					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;

				case ONE_TRACK:

					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					
					repeatImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:

					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImg.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
					
				default:

					repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and persists
	 * it. Unlike shuffle, nothing is reordered, so both lists keep their order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

		if (audioService != null)
			audioService.setRepeatMode(mode);	
		
		if (playlist != null)
			playlist.repeatMode = mode;

		// The indicator follows the requested mode even when neither the service nor a playlist
		// exists yet.
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				
				// Stored by enum name and parsed with valueOf in loadSavedRepeatMode.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			showToast(toastText);
	}

	/**
	 * Both buttons call the same listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		// Built fresh on each call; OK and Cancel both go to clickListener, and back or an outside
		// tap goes to cancelListener.
		new AlertDialog.Builder(this)

			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Runs after the base class's delayed-ad hook and loads an ad into the contentAdLayout
	 * container; onCreate also loads one into the same container.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, layout);
	}

	/**
	 * The pause button shows only when asked and this activity's playlist is the one playing;
	 * otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean show) {

		if (show && isPlayingCurrentPlaylist())
			show = true;
		else
			show = false;
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {

			// The two buttons are mutually exclusive: exactly one is VISIBLE and the other GONE,
			// so they take the same place in the bar.
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {

			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast is reused so quick taps replace the text instead of stacking toasts.
	 */
	private void showToast(String message) {

		if ((message != null) && (message.length() > 0)) {

			// Created lazily with empty text, and later calls only swap the text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {

				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Every action is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {

				if ("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED".equals(action)) {

					String stateString = intent.getStringExtra("com.lanlania.laguRamadhan.extra.STATE");
					
					intent.getIntExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

					// valueOf throws on a missing or unknown state, so the STATE extra must be a
					// PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(stateString)) {

						case Stopped:

							// Looked up again when the cached reference is null, so the reset to 0
							// still reaches the bar.
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							
							// A stop ends the pause blink and leaves the time label visible.
							stopBlinking();

							// A "no track" title is kept on stop; any other title is blanked.
							if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
								;
							else
								setTrackTitle("");

							break;

						case Preparing:

							// The service's now-playing text becomes the title as soon as
							// preparation starts, before any position is known, and the pause
							// button shows during preparation.
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());

							updatePlayPauseButtons(true);
							
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTimeText("0:00");
							break;

						case Playing:

							// A full refresh also sets the seek bar maximum from the duration and
							// restarts the one-second progressUpdater chain.
							refreshPlayerUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:

							// Paused shows the play button and starts the time-label blink;
							// Stopped, Preparing and Playing each call stopBlinking.
							updatePlayPauseButtons(false);

							if (blinker != null)
								blinker.start();

							break;

						default:

							break;
					}

					// Rows show play state, so the list is redrawn after every state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {

						// A missing extra counts as position 0; the value is applied to the bar
						// and label directly, between progressUpdater ticks.
						int position = intent.getIntExtra("com.lanlania.laguRamadhan.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String message = intent.getStringExtra("com.lanlania.laguRamadhan.extra.NOW_PLAYING_TEXT");

					// An empty text becomes "no track". While stopped a real title is blanked
					// unless "no track" is already shown.
					if ((message == null) || (message.length() == 0))
						message = getString(R.string.no_track);
					else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {

						if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
							;
						else
							message = "";
					}

					setTrackTitle(message);

				} else if ("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.lanlania.laguRamadhan.broadcast.ERROR".equals(action)) {

					// Error text replaces the title, while a null message leaves the title as it
					// was.
					String message = intent.getStringExtra("com.lanlania.laguRamadhan.extra.ERROR_MESSAGE");

					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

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
	 * Every cache action registered in onStart leads to a full redraw of the list; the intent's
	 * contents are not read.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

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
	 * Handles the playlist manager's replies. A loaded or expanded playlist is taken from the
	 * manager's shared slot and installed, a failed load falls back to expansion, and an expansion
	 * error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean updateService = false;

				// Decided before the field is replaced: the check compares the service's playlist
				// with the one this screen showed until now. Moving it below the assignment would
				// compare against the newly loaded playlist instead.
				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {

					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot rather than through
				// the intent; an empty slot leaves the screen unchanged.
				Playlist loadedPlaylist = Audioplayer_1583304772_83f88a1eb2_PlaylistManager.getSharedPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					// Repeat and shuffle come from the saved preferences, not from the loaded
					// file, so a reload never changes the modes the user picked.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync runs before the list is redrawn, so the adapter already sees the
					// service's player state on the new object.
					syncWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hands the reloaded playlist, now carrying the preference modes, back to the
					// manager to save.
					savePlaylist();

					// Only when the service had no playlist or was on the one this screen showed
					// before does it switch to the new object and restart from position 0.
					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Refreshes the bar after the service switch, then restarts the blink for a
					// paused service, which the refresh alone does not start.
					refreshPlayerUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused)) {

						if (blinker != null)
							blinker.start();
					}
				}

			} else if ("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same install sequence as for PLAYLIST_LOADED, except that the list is not saved
				// here, because expandPlaylist already sends SAVE_AFTER_EXPANDING, and the bar
				// refresh and blink are left out.
				boolean updateService = false;

				if ((audioService != null)
					&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {

					updateService = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1583304772_83f88a1eb2_PlaylistManager.getSharedPlaylist();

				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {

						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Stops the spinner even when the manager's slot held no playlist.
				stopRefreshAnimation();

			} else if ("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}

 			else if ("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusName = intent.getStringExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.STATUS");

				if (statusName != null) {

					// valueOf throws on an unknown name; only ERROR_EXPANDING has an effect,
					// ending the refresh spinner.
					switch (PlaylistStatus.valueOf(statusName)) {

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
	 * Callers assign the field playlist before calling, so playlist and newPlaylist are the same
	 * object here. A service list that matches it skips the index lookup and adopts the new object
	 * with the service's player state copied in. A null service list adopts it directly, and an
	 * unrelated one is left alone.
	 */
	private void syncWithService(Playlist newPlaylist) {

		if ((audioService != null) && (newPlaylist != null)) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.ensureInitialized();

				// When the service is playing some other playlist that is not the same as the new
				// one, return without handing it over, so unrelated playback keeps running.
				if (!servicePlaylist.matches((Object) playlist)) {

					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise the item is looked up in the new playlist, first by
					// identity and then by uri. With no current item the index stays -1 and is not
					// applied.
					int index = servicePlaylist.getCurrentIndex();

					// For example, if index 3 in the service list no longer holds the service's
					// current item and that item sits at 5 in the new list, index becomes 5; an
					// item found nowhere gives -1 and leaves the new list's index alone.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {

							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);

						} else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the player state so the new list shows the same playing or paused row as
				// the service.
				newPlaylist.playerState = audioService.getState();
			}

			// Also runs when the service had no playlist, which then simply takes newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with what the
	 * service is playing. The owner must be assigned before execute. It returns true when any
	 * entry changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * The activity whose playlist, cacheService and audioService fields the pass reads on the
		 * background thread.
		 */
		Audioplayer_1583304772_83f88a1eb2 owner;

		@Override
		protected final Object doInBackground(Object[] args) {

			boolean listChanged = false;

			if ((owner.playlist != null) && (owner.cacheService != null)) {

				// When the cache is unavailable, fileExists stays false below. Every entry marked
				// downloaded is then reset to not downloaded, and a DOWNLOADED state becomes NONE.
				boolean deleteMissingFiles = NetworkState.isAvailable();
				// QUEUED downloads are restarted only when NetworkState allows downloading.
				boolean refreshQueue = NetworkState.isDownloadAllowed();

				// With a connected audio service the pass also corrects play states; without one
				// only file presence is checked.
				if (owner.audioService != null) {

					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem item = null;

					// For a playlist the service is not playing, items are compared with an empty
					// item, so no row counts as the current one.
					if (isCurrentPlaylist)
						item = owner.audioService.getCurrentItem();
					else
						item = AudioItem.empty();

					int count = owner.playlist.size();

					for (int i = 0; i < count; i++) {

						// Checked on every item so cancel(true) in onStop ends the pass within one
						// item.
						if (isCancelled())
							break;

						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {

							String filenameOrUriOrId = audioItem.uri;
							boolean isCurItem = audioItem.isSameAs(item);

							// Items with no cache entry skip the file checks but can still get a
							// play state in the block further down.
							if (owner.cacheService.containsItem(filenameOrUriOrId)) {

								CacheItem cacheItem = owner.cacheService.getCacheItem(filenameOrUriOrId);

								// A cached entry whose file is gone loses its cached flag. A
								// non-cached DOWNLOADED entry is flagged as cached when its file
								// exists, or reset to NONE when it does not.
								if (cacheItem.cached) {

									boolean fileExists = false;

									if (deleteMissingFiles && (owner.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {

										fileExists = true;
									}

									if (!fileExists) {

										owner.cacheService.setCacheFlag(filenameOrUriOrId, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = false;

									if (deleteMissingFiles && (owner.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {

										fileExists = true;
									}

									if (fileExists)
										owner.cacheService.setCacheFlag(filenameOrUriOrId, true);
									else
										owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.NONE);

									// Counted as a change in both branches, because either the
									// flag or the state is written.
									listChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued downloads are restarted only while connected. Live
								// streams and items that cannot be downloaded are never queued
								// here.
								if (refreshQueue && (cacheState == CacheItem.CacheState.QUEUED)) {

									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										owner.cacheService.download(audioItem.uri);

								} else if (((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING))
									&& (!isCurrentPlaylist || !isCurItem)) {

									// A PLAYING or STREAMING entry that is not the service's
									// current track is marked STOPPED, so only the real current
									// row keeps an active state.
									owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}

							// The current track's state is set last, after the cache checks, so it
							// reflects the service: STREAMING or PLAYING while playing, PAUSED
							// while paused.
							if (isCurrentPlaylist && isCurItem) {

								if (owner.audioService.isPlaying()) {

									if (owner.audioService.isStreaming())
										owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.STREAMING);
									else
										owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.PLAYING);

									listChanged = true;

								} else if (owner.audioService.isPaused()) {

									owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {

					// Without a service only the file checks run, and play states stored in the
					// cache are left as they are.
					int count = owner.playlist.size();

					for (int i = 0; i < count; i++) {

						if (isCancelled())
							break;

						AudioItem audioItem = owner.playlist.getItem(i);

						if (audioItem != null) {

							String filenameOrUriOrId = audioItem.uri;

							if (owner.cacheService.containsItem(filenameOrUriOrId)) {

								CacheItem cacheItem = owner.cacheService.getCacheItem(filenameOrUriOrId);

								if (cacheItem.cached) {

									boolean fileExists = false;

									if (deleteMissingFiles && (owner.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {

										fileExists = true;
									}

									if (!fileExists) {

										owner.cacheService.setCacheFlag(filenameOrUriOrId, false);
										listChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileExists = false;

									if (deleteMissingFiles && (owner.cacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists())) {

										fileExists = true;
									}

									if (fileExists)
										owner.cacheService.setCacheFlag(filenameOrUriOrId, true);
									else
										owner.cacheService.setItemStatus(filenameOrUriOrId, CacheItem.CacheState.NONE);

									listChanged = true;
								}
							}
						}
					}
				}
			}

			// Autoboxed to Boolean, which onPostExecute casts back.
			return listChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {

			// Cancelled passes never touch the adapter, even if they had already changed entries.
			Boolean listChanged = (Boolean) result;

			if (!isCancelled()) {

				if (listChanged) {

					if (owner.recyclerView != null) {

						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds "Listening to" text. Title "Song" with artist "Art" and album "Alb" gives "Song (Art,
	 * Alb)", and a remote item adds a space and its uri. With no title the uri alone is used, or
	 * an empty string.
	 */
	private String describeTrack(AudioItem item) {

		String now_playing_text = "";

		if (item != null) {

			String trackTitle = item.title;

			if ((trackTitle != null) && (trackTitle.length() > 0)) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				if (gotArtist || gotAlbum || gotYear) {

					trackTitle = trackTitle + " (";

					if (gotArtist) {

						trackTitle = trackTitle + artist;

						if (gotAlbum)
							trackTitle = trackTitle + ", " + album;

						if (gotYear)
							trackTitle = trackTitle + ", " + year;

					} else if (gotAlbum) {

						trackTitle = trackTitle + album;

						if (gotYear)
							trackTitle = trackTitle + ", " + year;

					} else if (gotYear)
						trackTitle = trackTitle + year;

					trackTitle = trackTitle + ")";
				}

				// The uri is appended only for remote items, so a local item keeps its title and
				// details alone.
				if (item.isRemote()) {

					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";

					trackTitle = trackTitle + item.uri;
				}

				now_playing_text = trackTitle;

			} else  {

				trackTitle = item.uri;

				if ((trackTitle != null) && (trackTitle.length() > 0))
					now_playing_text = item.uri;
			}
		}

		// The text is always wrapped in the listening_to format, even for a null item, which
		// passes an empty argument.
		return getString(R.string.listening_to, now_playing_text);
	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only or missing card counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;

		return false;
	}

	/**
	 * A color of -1 takes the primary color from the toolbar theme. With no toolbar theme the
	 * field keeps its previous value. Secondary equals primary unless the theme derives another.
	 */
	private void applyThemeColors(int customPrimaryColor) {

		if (customPrimaryColor == -1) {

			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0) {

				Context themeContext = ThemeUtils.getThemedContext(this, themeId);

				primaryColor = ThemeUtils.getPrimaryColor(themeContext);
			}

		} else
			primaryColor = customPrimaryColor;

		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0) {

			Context themedContext = ThemeUtils.getThemedContext(this, themeId);

			secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
		}

		// Play, pause, previous, next and the title and time texts take primaryColor. The shuffle
		// and repeat indicators take secondaryColor until their update methods recolor them for an
		// active mode.
		ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null)
			playIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById(R.id.track_title);

		if (titleText != null)
			titleText.setTextColor(primaryColor);

		TextView currentText = (TextView) findViewById(R.id.time_current);

		if (currentText != null)
			currentText.setTextColor(primaryColor);

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null)
			prevIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null)
			nextIcon.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleImg != null)
			shuffleImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImg != null)
			repeatImg.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		TextView totalText = (TextView) findViewById(R.id.time_total);

		if (totalText != null)
			totalText.setTextColor(primaryColor);
	}

	/**
	 * statusText mirrors the shown title so receivers and refreshPlayerUi can test for "no track".
	 */
	private void setTrackTitle(String title) {

		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The label looked up here is cached in currentTimeView, which the blinker and stopBlinking
	 * also use.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Caches the total-time label the same way as the current-time label.
	 */
	private void setTotalTimeText(String text) {

		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * Ringtones are offered and set only when the device reports a phone type other than NONE;
	 * notification and alarm sounds do not depend on this.
	 */
	private boolean hasTelephony() {

		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// With no telephony service available, the device is treated as able to ring.
		if (phoneManager == null)
			return true;
			
		int phoneType = phoneManager.getPhoneType();

		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The request code and track are kept in fields because the flow continues in onActivityResult
	 * after the system write-settings screen returns.
	 */
	private void handleWriteSettingsPermission(int requestCode, int trackNumber) {

		pendingRequestCode = requestCode;
		pendingTrackNumber = trackNumber;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {

					switch (which) {

						// Opens this app's own write-settings page; the result arrives in
						// onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION.
						case DialogInterface.BUTTON_POSITIVE:

							Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

							settingsIntent.setData(Uri.parse("package:com.lanlania.laguRamadhan"));

							startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);

							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// The negative button, or any other button value, abandons the
							// request.
							pendingRequestCode = -1;
							pendingTrackNumber = -1;

							break;
					}
				}

			}, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {

					pendingRequestCode = -1;
					pendingTrackNumber = -1;
				}
			});
	}

	/**
	 * Second step after write access: asks for storage and runs the action at once when storage is
	 * already granted. Otherwise the action runs from onRequestPermissionsResult using
	 * pendingTrackNumber.
	 */
	private void handleStoragePermission(int requestCode, int trackNumber) {

		pendingRequestCode = requestCode;
		pendingTrackNumber = trackNumber;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// After an earlier denial the reason is shown first, and the request is made only on
			// OK. Cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {

							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:

									// The grant or denial arrives in onRequestPermissionsResult
									// with this same request code, and the track is taken from
									// pendingTrackNumber there.
									ActivityCompat.requestPermissions(Audioplayer_1583304772_83f88a1eb2.this, new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);

									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:

									pendingRequestCode = -1;
									pendingTrackNumber = -1;

									break;
							}
						}

					}, new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {

							pendingRequestCode = -1;
							pendingTrackNumber = -1;
						}
					});

			} else {

				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}

			// Return without clearing the pending fields; the permission callback still needs
			// them.
			return;
		}

		switch (requestCode) {

			case REQUEST_RINGTONE_PERMISSION:

				setAsSystemSound(trackNumber, RingtoneManager.TYPE_RINGTONE);

				break;

			case REQUEST_NOTIFICATION_PERMISSION:

				setAsSystemSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);

				break;

			case REQUEST_ALARM_PERMISSION:

				setAsSystemSound(trackNumber, RingtoneManager.TYPE_ALARM);

				break;

			default:

				break;
		}

		pendingRequestCode = -1;
		pendingTrackNumber = -1;
	}

	/**
	 * Maps a RingtoneManager type to its display string for the toasts in setAsSystemSound.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {

		int stringId;

		switch (ringtoneType) {
		
			case RingtoneManager.TYPE_RINGTONE:
			
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
			
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
			
				stringId = R.string.alarm_sound;
				break;

			default:
			
				// Only the three RingtoneManager types are valid. Any other type throws, which
				// also affects the error toasts below that build their text with this label.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringId);
	}

	/**
	 * Checks storage, playlist, index and item in turn, and each failure shows its own long toast.
	 * A valid item that is not a live stream is sent, with the playlist folder and the sound type,
	 * to SetRingtoneService.
	 */
	private void setAsSystemSound(int playlistPosition, int ringtoneType) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {

				AudioItem item = null;

				// An out-of-range position, such as -1 from a cleared pendingTrackNumber, leaves
				// item null and shows the could-not-get-item toast.
				if (playlist.isValidIndex(playlistPosition))
					item = playlist.getItem(playlistPosition);

				if (item != null) {

					// Live streams cannot become a system sound. A ringtone also needs a phone
					// radio, while notification and alarm sounds do not. The actual work happens
					// in SetRingtoneService.
					if (item.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

					else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanlania.laguRamadhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);

					} else
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Inflates audio_list_options_menu, pins share to the action bar or removes it, and keeps the
	 * refresh item only while needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {

			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {

				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {

					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else
			menu.removeItem(R.id.share);

		// If a refresh started before the menu existed, its animation starts now that the item is
		// available.
		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();

		} else {

			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu opens, so a change
	 * made with the on-screen buttons shows here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;
		SubMenu submenu;

		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {

			submenu = item.getSubMenu();

			if (submenu != null) {

				item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {

			submenu = item.getSubMenu();

			if (submenu != null) {

				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int menuId = R.id.repeat_mode_off;

				switch (getRepeatMode()) {

					case ONE_TRACK:

						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:

						menuId = R.id.repeat_mode_all;
						break;

					default:

						break;
				}

				item = submenu.findItem(menuId);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat entries count as handled only when a playlist exists; unhandled items fall through to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemHandled = false;

		switch (item.getItemId()) {

			case R.id.repeat_mode_all:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}

				break;

			case R.id.repeat_mode_off:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}

				break;

			case R.id.repeat_mode_single:

				if (playlist != null) {

					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}

				break;

			// Shuffle entries leave itemHandled false, so after the mode is applied the item is
			// also passed to super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// The list position is saved first so restoreListScroll, run when the expanded
			// playlist is installed, returns to it.
			case R.id.refresh:

				saveListScroll();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;

			case R.id.share:

				String message = "";

				// Share text prefers the service's now-playing text and remote uri, then the
				// selected track, then the app name.
				if ((audioService != null) && audioService.isPrepared()) {

					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						message = getString(R.string.listening_to, title);

					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote()) {

						if (message.length() > 0)
							message = message + " ";

						message = message + currentItem.uri;
					}

				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					message = describeTrack(playlist.getCurrentItem());

				if (message.length() == 0)
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				
				startActivity(sendIntent);
				itemHandled = true;
				break;

			// Stop is sent through startService with the service's own stop action and class.
			case R.id.stop:

				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				itemHandled = true;
				break;

			default:

				break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Every branch looks the item up again by the stored track number, so if the playlist was
	 * replaced after the menu opened, the action applies to whatever item is now at that position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context menu items carry the track number as item id and the action as group id; see
		// onCreateTrackContextMenu. An item id of -1 is not one of ours.
		int trackNumber = item.getItemId();

		if (trackNumber == -1)
			return super.onContextItemSelected(item);

		int id = item.getGroupId();

		switch (id) {

			case INFO_MENU:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackNumber);

					if (audioItem != null) {

						// The fetch itself starts when the progress dialog is prepared, which
						// reads pendingItem.
						pendingItem = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}

				break;

			case SET_RINGTONE_MENU:

				// Each sound type needs system-settings write access first and then storage
				// access; when write access is missing, the flow continues in onActivityResult.
				if (ringtoneEnabled) {

					if (canWriteSettings())
						handleStoragePermission(REQUEST_RINGTONE_PERMISSION, trackNumber);
					else
						handleWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, trackNumber);
				}

				break;

			case SET_NOTIFICATION_MENU:

				if (notificationEnabled) {

					if (canWriteSettings())
						handleStoragePermission(REQUEST_NOTIFICATION_PERMISSION, trackNumber);
					else
						handleWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, trackNumber);
				}

				break;

			case SET_ALARM_MENU:

				if (alarmEnabled) {

					if (canWriteSettings())
						handleStoragePermission(REQUEST_ALARM_PERMISSION, trackNumber);
					else
						handleWriteSettingsPermission(REQUEST_ALARM_PERMISSION, trackNumber);
				}

				break;

			case SHARE_MENU:

				if (shareEnabled) {

					Intent intent = null;

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(trackNumber);

						if (audioItem != null) {

							String message = describeTrack(audioItem);

							if (message.length() == 0)
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));

							intent = new Intent(Intent.ACTION_SEND);

							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;

			case DOWNLOAD_AND_PLAY_MENU:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackNumber);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Separate request codes for the two PendingIntents keep Android from
						// merging them with earlier ones built from equal intents.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.lanlania.laguRamadhan.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", trackNumber);
						// Player type 0 is the same value sent by onClick and onStart.
						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_ID", playlist.id);

						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583304772_83f88a1eb2_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty())
							playIntent.putExtra("com.lanlania.laguRamadhan.extra.TITLE", title);

						// The load intent travels with the play intent so the service can reload
						// this playlist from its saved file before playing.
						Intent loadIntent = Audioplayer_1583304772_83f88a1eb2_PlaylistManager.createLoadIntent(this, "Audioplayer_1583304772_83f88a1eb2_playlist.json");

						playIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Play intent sent by the cache once the download finishes. Without a
						// bound cache service the same request goes through the DOWNLOAD action
						// with the autoplay extras.
						PendingIntent afterCacheIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (afterCacheIntent != null) {

							if (cacheService != null)
								cacheService.startDownload(audioItem.uri, false, true, afterCacheIntent);
							else {

								Intent cacheIntent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY_INTENT", afterCacheIntent);

								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();

						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}

				break;

			case DOWNLOAD_MENU:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackNumber);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Without a bound cache the request goes out as a DOWNLOAD intent with
						// AUTOPLAY false; with one it goes straight to download.
						if (cacheService == null) {

							Intent intent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lanlania.laguRamadhan.extra.AUTOPLAY", false);

							startService(intent);

						} else
							cacheService.download(audioItem.uri);
					}
				}

				break;

			case CANCEL_DOWNLOAD_MENU:

				// Cancelling needs the bound cache service; without it the selection is ignored.
				if ((playlist != null) && (cacheService != null)) {

					AudioItem audioItem = playlist.getItem(trackNumber);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}

				break;

			// Retry is handled exactly like play: the track starts again through playTrackAt.
			case PLAY_MENU:
			case RETRY_STREAMING_MENU:

				playTrackAt(trackNumber);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case PAUSE_MENU:

				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing.
				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;

			case STOP_MENU:

				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;

			case RESET_TO_BEGINNING_MENU:

				if ((audioService != null) && (playlist != null)) {

					boolean changed = false;

					// For the track the service holds, it seeks to 0 and also saves 0 in the
					// cache. For any other track only the saved cache position is reset, which
					// needs a bound cache service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {

						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(trackNumber), 0);

						changed = true;

					} else if (cacheService != null) {

						cacheService.setProgress(playlist.getUri(trackNumber), 0);
						changed = true;
					}

					if (changed) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;

			// As with download, a DELETE intent is sent when the cache service is not bound.
			case DELETE_MENU:

				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackNumber);

					if (audioItem != null) {

						if (cacheService == null) {

							Intent intent = new Intent("com.lanlania.laguRamadhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanlania.laguRamadhan.extra.FROM_URI", audioItem.uri);

							startService(intent);

						} else
							cacheService.deleteCache(audioItem.uri);
					}
				}

				break;

			default:

				return super.onContextItemSelected(item);
		}

		// Every matched group returns true even when its conditions blocked the action, so the
		// base class never sees these items.
		return true;
	}

	/**
	 * Closing the info dialog by OK or back clears showingTrackInfo, so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
			
			case TRACK_INFO_DIALOG:

				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// text fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)

					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {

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

			case GET_TRACK_INFO_DIALOG:

				// An indeterminate spinner; back cancels it, which runs the listener below.
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling while fetching stops the task and discards the dialog so the next
				// request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {

							if (metadataTask != null) {

								metadataTask.cancel(true);
								metadataTask = null;

								pendingItem = null;

								removeDialog(GET_TRACK_INFO_DIALOG);									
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
	 * Fills the details dialog from the track fields each time it is shown. For the progress
	 * dialog it starts the fetch that suits the item: stream metadata for live streams, an asset
	 * read for assets, and RemoteInfoTask for everything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {

			// Each section's heading, divider and text are hidden together when its value is
			// empty.
			if (showingTrackInfo && (trackInfoView != null)) {

				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				// An empty or null title shows the track_has_no_title text instead.
				if (titleText != null)
					titleText.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackArtist != null) && (trackArtist.length() > 0)) {

					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {

						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}

				} else {

					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {

					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {

						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}

				} else {

					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackYear != null) && (trackYear.length() > 0)) {

					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {

						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}

				} else {

					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {

					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {

						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}

				} else {

					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackDescription != null) && (trackDescription.length() > 0)) {

					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {

						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {

							// Posted so the scroll runs after layout; before that the view has no
							// height to scroll.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}

				} else {

					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}

		} else if (id == GET_TRACK_INFO_DIALOG) {

			// Runs every time the progress dialog is shown, so each
			// showDialog(GET_TRACK_INFO_DIALOG) starts a new fetch.
			AudioItem audioItem = pendingItem;

			if (audioItem != null) {

				if (audioItem.type.isLiveStream()) {

					// A live stream whose uri equals lastBadHtml skips the network fetch and shows
					// the dialog with empty metadata.
					if (differsFromLastBadHtml(audioItem.uri)) {

						pendingItem = audioItem;

						// The listener keeps the item it was built for, so the result is shown for
						// that item even if pendingItem changes in the meantime.
						MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {

							@Override
							public final void onMetadataLoaded(StreamMetadata metadata) {

								showTrackInfo(audioItem, metadata);
							}

							@Override
							public final void onError(String body, int code) {

								// The body is kept only for -1 (not the expected format) and -3
								// (HTTP failure).
								if ((code == -3) || (code == -1))
									lastBadHtml = body;
							}
						});

						metadataTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}

					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				pendingItem = audioItem;

				// Shared by the asset and remote tasks. On completion it discards the spinner,
				// copies the item's title and description and any loaded details, and opens the
				// details dialog.
				InfoListener listener = new InfoListener() {

					@Override
					public final void onInfoLoaded(TrackDetails info) {

						removeDialog(GET_TRACK_INFO_DIALOG);
						metadataTask = null;

						trackTitle = audioItem.title;

						if (info != null) {

							trackArtist = info.artist;
							trackAlbum = info.album;
							trackYear = info.year;

						} else {

							trackArtist = "";
							trackAlbum = "";
							trackYear = "";
						}

						// Only live streams fill the stream section, so it is blanked for these
						// items.
						trackShoutcast = "";
						trackDescription = audioItem.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						pendingItem = null;

						showDialog(TRACK_INFO_DIALOG);
					}
				};

				if (audioItem.isAsset()) {

					AssetInfoTask task = new AssetInfoTask(listener);

					metadataTask = task;

					try {

						String fileName = audioItem.uri;
						String folder = (playlist != null ? playlist.folder : null);
						// Asset path is "folder/uri" when the playlist has a folder, else the uri
						// alone; for example folder "a" and uri "b.mp3" give "a/b.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;

						// openFd throws IOException for an asset it cannot open, which the catch
						// below turns into a details dialog without loaded details.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;

					} catch (IOException e) {

						// If the asset cannot be opened, the dialog still opens with the item's
						// own title and description, posted so it runs after this prepare call
						// returns.
						e.printStackTrace();

						metadataTask = null;
						pendingItem = null;

						if (handler != null) {

							handler.post(new Runnable() {

								@Override
								public final void run() {

									// Only the item's own title and description; the other
									// fields are blanked so earlier values do not show.
									removeDialog(GET_TRACK_INFO_DIALOG);

									trackTitle = audioItem.title;
									trackArtist = "";
									trackAlbum = "";
									trackYear = "";
									trackShoutcast = "";
									trackDescription = audioItem.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;

									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}

						return;
					}
				}

				// Any item that is neither a live stream nor an asset is looked up from its uri by
				// RemoteInfoTask.
				RemoteInfoTask task = new RemoteInfoTask(listener);

				metadataTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}

			// No pending item, so there is nothing to fetch. Removal and toast are posted so the
			// progress dialog is not torn down inside its own prepare call.
			if (handler != null) {

				handler.post(new Runnable() {

					@Override
					public final void run() {

						removeDialog(GET_TRACK_INFO_DIALOG);
						Toast.makeText(Audioplayer_1583304772_83f88a1eb2.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Inflates the player controls, wires the buttons, sets up the list and restores saved state.
	 * Then it either leaves a busy manager alone, starts a load through the manager, or builds the
	 * playlist directly. Playback waits for the service bind started in onStart.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

		// Must be set before onStart, which uses it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1583304772_83f88a1eb2_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {

			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) keeps the id that the inflated root has in its own layout.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleImg != null)
			shuffleImg.setOnClickListener(this);

		ImageButton repeatImg = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatImg != null)
			repeatImg.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so updates avoid a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppUtils.getAppNameId(this);

		boolean restoredTrackInfo = false;

        if (savedInstanceState != null) {

			// Key names must match those written in onSaveInstanceState, including "LastBad7Html".
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoredTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a track-info fetch was in progress, which counts as
			// restoring track info.
			if (pendingItem != null)
				restoredTrackInfo = true;
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The last shown title is put back at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {

			// -1 when the intent carries no auto-play request; refreshPlaylistView or
			// onServiceConnected uses it once.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Playback when the playlist arrives therefore depends only on autoPlayTrack.
		pendingRefresh = false;

		// While the manager is busy, no second load is started. Only a fresh launch recomputes
		// whether the playlist is expandable; after recreation the saved flags are used.
		if (Audioplayer_1583304772_83f88a1eb2_PlaylistManager.isLoadingOrExpanding(this)) {

			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583304772_83f88a1eb2_track_types, R.array.Audioplayer_1583304772_83f88a1eb2_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running gets its spinner back; it stops when PLAYLIST_EXPANDED or
			// an ERROR_EXPANDING broadcast arrives.
			if (Audioplayer_1583304772_83f88a1eb2_PlaylistManager.isExpanding(this))
				startRefreshAnimation();


		} else {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583304772_83f88a1eb2_track_types, R.array.Audioplayer_1583304772_83f88a1eb2_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				long maxAge;

				// 86400000 ms is 24 hours. The age limit drops to 0 when track info is being shown
				// or restored.
				if ((!showingTrackInfo) && !restoredTrackInfo)
					maxAge = 86400000L;
				else
					maxAge = 0L;

				// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver start an expansion.
				loadPlaylist(maxAge);

			} else {

				// A non-expandable playlist is built directly from the resource arrays and never
				// goes through the manager.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				// The same id string is used in expandPlaylist.
				playlistExpander.id = "Audioplayer_1583304772_83f88a1eb2/playlist_5";

				Playlist.PlaylistExpander expanderWithTracks = playlistExpander.addTracks(this, R.array.Audioplayer_1583304772_83f88a1eb2_track_files, R.array.Audioplayer_1583304772_83f88a1eb2_track_titles, R.array.Audioplayer_1583304772_83f88a1eb2_track_descriptions, R.array.Audioplayer_1583304772_83f88a1eb2_track_types);

				expanderWithTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				expanderWithTracks.shuffleMode = getShuffleMode();
				expanderWithTracks.repeatMode = getRepeatMode();
				expanderWithTracks.ownerClassName = getClass().getName();

				playlist = expanderWithTracks.build();

				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			lastRotation = display.getRotation();

		// -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply a custom
		// color later.
		applyThemeColors(-1);
    }

	/**
	 * Puts the current playlist into the adapter, creating the adapter the first time, restores
	 * the scroll, starts a cache pass, and then handles any pending auto-play.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583304772_83f88a1eb2));
		else {

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

        restoreListScroll();
		startCacheSync();

		if (playlist == null)
			return;

        // Auto-play waits for the service; onServiceConnected handles it if the service binds
        // later.
        if (audioService == null)
        	return;

		// The auto-play track from the launching intent is used once. It plays only if the service
		// is stopped, or paused on another playlist; current playback of this playlist is left
		// alone.
		if (autoPlayTrack >= 0) {

			boolean isCurrentPlaylist = false;

			if (playlist.matches(audioService.getPlaylist()))
				isCurrentPlaylist = true;

			// Example: with autoPlayTrack 2, a service paused on another screen's list plays track
			// 2, while a service paused on this list or playing anything is left alone.
			if (audioService.isStopped())
				playTrackAt(autoPlayTrack);
			else if (!audioService.isPaused() || isCurrentPlaylist)
				;
			else
				playTrackAt(autoPlayTrack);

			autoPlayTrack = -1;

		} else {

			// Without an auto-play track, the same rule applies to track 0, but only when
			// pendingRefresh is set.
			if (!pendingRefresh)
				return;

    		boolean isCurrentPlaylist = false;

			if (playlist.matches(audioService.getPlaylist()))
    			isCurrentPlaylist = true;

			if (audioService.isStopped())
				playTrackAt(0);
			else if (!audioService.isPaused() || (isCurrentPlaylist == true))
				;
			else
				playTrackAt(0);
		}

		pendingRefresh = false;
	}

	// Runs when the cache service is connected and a playlist is shown; a pass still running is
	// cancelled.
	private void startCacheSync() {

		if ((cacheService == null) || (playlist == null))
			return;

		if (cacheTask != null)
			cacheTask.cancel(true);

		cacheTask = new CacheSyncTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

    /**
     * Asks the manager to load the saved playlist file, passing maximumAge in milliseconds as its
     * age limit; the reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maximumAge) {

		Intent playlistIntent = new Intent("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.LOAD", null, this, Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audioplayer_1583304772_83f88a1eb2_playlist.json");
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);

		startService(playlistIntent);
	}

    /**
     * Sends EXPAND with the four resource arrays and SAVE_AFTER_EXPANDING, then starts the
     * spinner; the result comes back as PLAYLIST_EXPANDED or as a manager ERROR.
     */
    private void expandPlaylist() {

		Intent playlistIntent = new Intent("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.id = "Audioplayer_1583304772_83f88a1eb2/playlist_5";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		// The playlist is handed to the manager before the EXPAND action starts, so the service
		// works from this expander's settings (asset path, modes, owning activity).
		Audioplayer_1583304772_83f88a1eb2_PlaylistManager.setSharedPlaylist(playlistExpander.build());

		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583304772_83f88a1eb2_track_files);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583304772_83f88a1eb2_track_titles);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583304772_83f88a1eb2_track_descriptions);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583304772_83f88a1eb2_track_types);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audioplayer_1583304772_83f88a1eb2_playlist.json");
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		startRefreshAnimation();
	}

    private void savePlaylist() {

		Intent playlistIntent = new Intent("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.action.SAVE", null, this, Audioplayer_1583304772_83f88a1eb2_PlaylistManager.class);
		playlistIntent.putExtra("com.lanlania.laguRamadhan.PlaylistManager.extra.FILENAME", "Audioplayer_1583304772_83f88a1eb2_playlist.json");

		// The manager takes the playlist through this static handoff, not through the intent, so
		// it must be set before startService.
		Audioplayer_1583304772_83f88a1eb2_PlaylistManager.setSharedPlaylist(playlist);

		startService(playlistIntent);
	}

    /**
     * Without the menu item, the request is remembered and carried out in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {

		if (refreshMenuItem != null) {

			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;

		} else
			startProgressWhenReady = true;
	}

    /**
     * Also clears startProgressWhenReady, so a menu created later does not restart a spinner that
     * has already been stopped.
     */
    private void stopRefreshAnimation() {

		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Saves the scroll position, player state and current track every time the screen leaves the
	 * foreground.
	 */
	@Override
    public void onPause() {

		super.onPause();

		saveListScroll();

		retainingInstance = false;
	}

	@Override
    public void onResume() {

        super.onResume();
    }

	/**
	 * Modes go to a shared named file; the list scroll uses this activity's own preferences.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.lanlania.laguRamadhan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value falls back to SEQUENTIAL, so the playlist and service are consulted only
	 * when getPrefs() returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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
	 * As with shuffle, the saved value falls back to OFF, so the other sources apply only without
	 * preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = loadSavedRepeatMode();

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

	/**
	 * valueOf throws IllegalArgumentException for a stored name that is no longer a ShuffleMode
	 * constant; a missing key gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * Same as the shuffle loader: a missing key gives OFF, and an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {

			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

    /**
     * Scrolls to the row stored by saveListScroll, or to row 0 when nothing was stored.
     */
    private void restoreListScroll() {

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences; nothing is written before the layout manager exists.
     */
    private void saveListScroll() {

		int index = 0;

        if (layoutManager != null) {

			index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// -1 means no row is fully visible; 0 is stored instead.
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();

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
	 * Row taps from the adapter: negative numbers are ignored, and any other number goes to
	 * playTrackAt.
	 */
	@Override
    public final void onItemClick(int trackNumber) {

		if (trackNumber < 0)
			return;

		playTrackAt(trackNumber);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True when the service is connected and its playlist matches this screen's; it does not check
	 * whether anything is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {

		if (audioService != null) {

			if (playlist != null) {

				if (playlist.matches(audioService.getPlaylist()))
					return true;
			}
		}

		return false;
	}

	/**
	 * The playlist index is set before the row is looked up. An invalid track or a missing service
	 * stops here with only the index changed.
	 */
	private void playTrackAt(int trackNumber) {

		if (playlist != null)
			playlist.setCurrentIndex(trackNumber);
		
		AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
			audioItem = adapter.getItem(trackNumber);

        if (audioItem == null)
			return;

        if (audioService == null)
			return;

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setAutoResume(false);

        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        // The track index travels in the intent. The service is started, not only bound, so it
        // keeps running after onStop unbinds.
        serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", trackNumber);

        startService(serviceIntent);

        // Clearing titleView makes refreshPlayerUi rewrite the title from the service.
        titleView = null;

        // A first play before binding binds with the play intent; refreshing waits for
        // onServiceConnected.
        if (!serviceBound) {

			bindingStarted = true;
			
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);

        } else
            refreshPlayerUi();
    }

	/**
	 * The seek bar is looked up again on every call because onStop drops the cached reference.
	 * Controls are live only while the service plays this activity's playlist.
	 */
	private void refreshPlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if ((audioService != null) && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// The duration becomes the bar's maximum, so position values map straight onto
					// the thumb.
					seekBar.setMax(audioService.getDuration());

					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getCurrentPosition();
					String positionText;

					if (position != -1) {
						
						seekBar.setProgress(position);

						positionText = TimeFormatter.format(position);
						
					} else {

						seekBar.setProgress(0);

						positionText = "0:00";
					}

					setCurrentTimeText(positionText);

					int total = audioService.getDuration();

					if (total != -1)
						setTotalTimeText(TimeFormatter.format(total));
					else
						setTotalTimeText("0:00");

					// Starts the one-second progress loop; progressUpdater keeps reposting only
					// while playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				} else
					seekBar.setProgress(0);

				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
							
							// Only user drags seek, and only on this activity's playlist, while
							// the label follows the thumb either way.
							if (fromUser && (audioService != null)) {

								if (isPlayingCurrentPlaylist())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar bar) {}

						@Override
						public final void onStopTrackingTouch(SeekBar bar) {}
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

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Stores the service from the binder's serviceReference, refreshes the bar, reconciles the two
     * playlists and then acts on any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceReference.get();

            serviceBound = true;

            refreshPlayerUi();

			if ((audioService != null) && isPlayingCurrentPlaylist()
				&& (audioService.getState() == AudioService.PlaybackState.Paused)) {

				if (blinker != null)
					blinker.start();
			}

			if ((playlist != null) && (audioService != null)) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this playlist. A matching one replaces the local copy, so
				// activity and service share one object and its index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

					audioService.setPlaylist(playlist);					
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

				} else if (playlist.matches(servicePlaylist)) {

					playlist = servicePlaylist;

					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Auto-play is deferred to here when the service was not yet bound in
				// refreshPlaylistView.
				if (autoPlayTrack >= 0) {

					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;

					pendingRefresh = false;

				} else if (pendingRefresh) {

					playTrackAt(0);

					pendingRefresh = false;
				}
			}

			// Indicators are redrawn from the saved modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
        }

		@Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Points the cache at the shared audio_cache.dat file, calls mergeAndDelete with this screen's
     * own cache file name, and then starts a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();

            cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audioplayer_1583304772_83f88a1eb2_cache.dat");
			startCacheSync();
        }

		@Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
			playerHolder = null;
        }
    };

	/**
	 * Binds both services and registers the four local receivers, then refreshes the bar; onStop
	 * undoes all of this.
	 */
	@Override
    public void onStart() {

        super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// bindingStarted stops a second bind while the first is still pending; onStop resets both
		// flags.
		if (!serviceBound && !bindingStarted) {

			bindingStarted = true;

			// The START action with player type 0 is only the bind intent here; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent serviceIntent = new Intent("com.lanlania.laguRamadhan.audio.action.START", null, this, AudioService.class);
			
			serviceIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// A false return from bindService leaves cacheBound false, so the next start tries again.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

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

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

        // Receivers are created once per start and removed in onStop, so each broadcast is handled
        // once.
        if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.broadcast.STATE_CHANGED");

			filter.addAction("com.lanlania.laguRamadhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanlania.laguRamadhan.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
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

			IntentFilter filter = new IntentFilter("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanlania.laguRamadhan.Audioplayer_1583304772_83f88a1eb2.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlayerUi();
    }

	@Override
	protected void onRestart() {

		super.onRestart();

		// After returning to the screen, reload by manager status: re-expand after an expansion,
		// reload the file (24-hour limit) after a save.
		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audioplayer_1583304772_83f88a1eb2_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();

			else if (status == PlaylistStatus.SAVED) {

				long maxAge = 86400000L;

				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {

        super.onStop();

		if (playlistExpandable) {

			// Saves only when the manager is not already saving or expanding, which would write
			// the file anyway.
			if (!Audioplayer_1583304772_83f88a1eb2_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheTask != null) {

			// cancel(true) keeps the cache pass from redrawing a stopped activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}

        // bindingStarted alone is enough to unbind, so a bind that has not connected yet is
        // released too.
        if (serviceBound || bindingStarted) {

            unbindService(audioConnection);

            serviceBound = false;
			bindingStarted = false;																					
        }

		if (cacheBound) {

			unbindService(cacheConnection);

			cacheBound = false;
		}

		if (cacheReceiver != null) {

			broadcastManager.unregisterReceiver(cacheReceiver);

			cacheReceiver = null;
		}

		if (audioReceiver != null) {

			broadcastManager.unregisterReceiver(audioReceiver);

			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);

			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {

			broadcastManager.unregisterReceiver(playlistReceiver);

			playlistReceiver = null;
		}

		// Dropped so the next start looks the views up again.
		titleView = null;
		seekBar = null;

		// The spinner is collapsed on every stop; onRestart expands the playlist again only when
		// the manager status is EXPANDED.
		stopRefreshAnimation();
    }

	/**
	 * Cancels any running track-info fetch and drops the service reference before the base class
	 * tears the activity down.
	 */
	@Override
	public void onDestroy() {

		if (metadataTask != null) {

			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		audioService = null;
		
		super.onDestroy();
    }

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Does nothing until the time label has been looked up; otherwise it stops the blinker and
	 * leaves the label visible whatever phase it was in.
	 */
	private void stopBlinking() {

		if ((blinker != null) && (currentTimeView != null)) {

			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play, pause and stop go to the service as intents; prev and next either drive the service or
	 * only move the local selection; the two indicators cycle their modes with a toast.
	 */
	@Override
    public void onClick(View view) {

        Intent dataIntent = null;

        if (view != null) {

			int viewId = view.getId();

            if (viewId == R.id.play) {

                if (audioService != null) {

                    // Play always hands this screen's playlist to the service first, so pressing
                    // play takes over from whatever list was playing.
                    audioService.setPlaylist(playlist);					
					audioService.resumePosition = 0;

					dataIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Without a playlist, track 0 is requested.
					dataIntent.putExtra("com.lanlania.laguRamadhan.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					dataIntent.putExtra("com.lanlania.laguRamadhan.extra.PLAYER_TYPE", 0);

                    startService(dataIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null) {

                    dataIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(dataIntent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {

                    dataIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(dataIntent);
                }

            } else if (viewId == R.id.prev) {

                if (isPlayingCurrentPlaylist()) {

                    dataIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(dataIntent);

                } else if (playlist != null) {

					// With another playlist playing, prev and next only move this list's
					// selection.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    dataIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(dataIntent);

				} else if (playlist != null) {

					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			} else if (viewId == R.id.indicator_shuffle) {

				// Toggles between the two shuffle modes and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					String message = getString(R.string.audio_shuffle_is_on);

					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);

				} else {

					String message = getString(R.string.audio_shuffle_is_off);

					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
				}

			} else if (viewId == R.id.indicator_repeat) {

				Playlist.RepeatMode mode = getRepeatMode();

				// Cycle: off, then one track, then all tracks, then off.
				switch (mode) {

					case OFF:

						String message = getString(R.string.repeating_current_song);

						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
						break;

					case ONE_TRACK:

						message = getString(R.string.repeating_all_songs);

						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
						break;

					case ALL_TRACKS:

						message = getString(R.string.repeat_is_off);

						setRepeatMode(Playlist.RepeatMode.OFF, message);
						break;

					default:

						break;
				}
			}
        }
    }

	/**
	 * Saves the track-info state, the pending fetch item, the menu flags and the shown title under
	 * the keys onCreate reads back.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

		// GettingTrackInfo is written only while a fetch is running, so onCreate reads null
		// otherwise.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is read from the live view only while the dialog is showing; otherwise the last
		// stored offset is not saved.
		if (showingTrackInfo && (trackInfoView != null)) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Completes a storage request. On a grant, the stored track becomes the chosen system sound; a
	 * denial does nothing more.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case REQUEST_RINGTONE_PERMISSION: {

                // grantResults can be empty when the request was interrupted, hence the length
                // check before reading the first result.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSystemSound(pendingTrackNumber, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case REQUEST_NOTIFICATION_PERMISSION: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSystemSound(pendingTrackNumber, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case REQUEST_ALARM_PERMISSION: {

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSystemSound(pendingTrackNumber, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		// Cleared whatever the outcome, so a later result cannot replay an old track.
		pendingRequestCode = -1;
		pendingTrackNumber = -1;
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

			// Back from the system settings screen: continue to the storage step only if access
			// was granted and a request is still pending.
			if (canWriteSettings()) {

				if ((pendingRequestCode != -1) && (pendingTrackNumber != -1))
					handleStoragePermission(pendingRequestCode, pendingTrackNumber);

			} else {

				pendingRequestCode = -1;
				pendingTrackNumber = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
    }

	/**
	 * Supplies audio_main as the layout, which must contain the stub, buttons and recycler looked
	 * up in onCreate.
	 */
	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
    protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audioplayer_1583304772_83f88a1eb2_activity_title);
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
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        // A background of -1 leaves the controls unchanged; the foreground goes to
        // applyThemeColors, where -1 means "use the theme".
        if (backgroundColor != -1) {

			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(foregroundColor);
    }

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Delegates to the shared ActivityHelper with "material" as its second argument.
	 */
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

       	return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isToolbarEnabled() {

        return true;
    }

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	/**
	 * The action is the group id and the track is the item id, as read back in
	 * onContextItemSelected. The ringtone entry needs a phone radio.
	 */
	@Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {

        // An invalid index leaves the menu without any entries.
        if ((this.playlist != null) && this.playlist.isValidIndex(trackNumber)) {

            AudioItem audioItem = this.playlist.getItem(trackNumber);

            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);
				menu.add(INFO_MENU, trackNumber, 0, R.string.audio_context_menu_track_info);

            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(SET_RINGTONE_MENU, trackNumber, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(SET_NOTIFICATION_MENU, trackNumber, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(SET_ALARM_MENU, trackNumber, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(SHARE_MENU, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }
}
