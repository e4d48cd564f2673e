/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start intents (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS) and by bound screens through its getters and seekTo. Each change is
 * announced by local broadcasts. play releases the old player, builds a new one and prepares it
 * asynchronously from an asset, a cached file or the network. The prepared, completion and error
 * callbacks then drive the state. The static instance lets playlist managers hand over fresh or
 * expanded copies from worker threads, and a waiting PLAY is resumed on the main thread.
 */
package com.lanlania.laguRamadhan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlists of the audio screens. The playlist managers tell a running service about
 * playlists they load or expand, so it keeps playing the newest copy of its own playlist.
 */
public class AudioService extends Service
{
	/** Exact names: receivers parse them with valueOf, screens keep them in their preferences. */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Prefixes of the start actions, broadcast actions and extras; CHANNEL_ID names the playback
	 * notification channel.
	 */
	private static final String ACTION = "com.lanlania.laguRamadhan.audio.action.";
	private static final String BROADCAST = "com.lanlania.laguRamadhan.broadcast.";
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	private static final String CHANNEL_ID = "audio_playback";

	/** The running service, null when none runs. */
	private static volatile AudioService instance;

	/**
	 * Volatile because the static callbacks read it from worker threads.
	 */
	private volatile Playlist playlist;

	/** Where the next prepared track starts (ms); used once. */
	public int resumePosition;
	/** A PLAY that waits for its playlist to load starts by itself once it arrives. */
	private volatile boolean autoResume;
	/**
	 * Volatile because onPlaylistLoaded reads it on a worker thread. The index and title beside it
	 * are written in onPlay and read only by the runnable posted to the main thread.
	 */
	private volatile String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	/**
	 * Null between releasePlayer and the next play.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * True from onPrepared until releasePlayer; every call that needs a prepared player checks it.
	 */
	private boolean prepared;
	private boolean streaming;
	/**
	 * Kept from the last PLAY that carried it and sent with every STATE_CHANGED broadcast.
	 */
	private int playerType;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// From Android O, notifications need a channel; creating one that already exists does not
		// duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Set last, once the handler exists, because onPlaylistLoaded posts to it.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared only while it still points to this service, so a newer instance is kept.
		if (instance == this)
		{
			instance = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches none of the branches.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action))
		{
			onPlay(intent);
		}
		else if (getPauseAction().equals(action))
		{
			// Pause works only from Playing, the state in which the player exists; Preparing and
			// Paused ignore it.
			if (state == PlaybackState.Playing)
			{
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			next();
		}
		else if (getPreviousAction().equals(action))
		{
			previous();
		}
		// NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** A new copy of the same playlist without an owner keeps the owner the service knew. */
	public void setPlaylist(Playlist playlist)
	{
		Playlist old = this.playlist;
		// Example: the old playlist is owned by "x.Screen" and a matching new copy has no owner,
		// so the copy takes "x.Screen". A copy with its own owner keeps it.
		if (playlist != null && playlist.ownerClassName == null && old != null && playlist.matches(old))
		{
			playlist.ownerClassName = old.ownerClassName;
		}
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	/** Whether a track is loaded (prepared and not stopped). */
	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/** Whether the current track comes over the network (not from the assets or the cache). */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** Milliseconds, -1 when unknown. */
	public int getCurrentPosition()
	{
		// Without a prepared player the getters give -1 instead of touching a released or null
		// player.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 when unknown. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			// Ignored when nothing is prepared, and then no POSITION_CHANGED is sent.
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		Playlist p = playlist;
		// With no playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
		return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		Playlist p = playlist;
		if (p != null)
		{
			p.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		Playlist p = playlist;
		return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * PLAY from a screen (its playlist already set) or from a PendingIntent (after a download),
	 * which names its playlist: when the service holds another one, the manager's LOAD intent is
	 * fired and the track starts once {@link #onPlaylistLoaded} delivers the list.
	 */
	private void onPlay(Intent intent)
	{
		// A PLAY without PLAYER_TYPE keeps the previous type; a missing TRACK_INDEX means 0.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
		String title = intent.getStringExtra(EXTRA + "TITLE");
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		Playlist p = playlist;
		// A null id means the screen has already set the playlist. A differing id, or no playlist
		// yet, parks the request.
		if (id != null && (p == null || !id.equals(p.id)))
		{
			pendingPlaylistId = id;
			pendingTrackIndex = index;
			pendingTitle = title;
			autoResume = true;
			// Without a load intent the request waits until a manager reports a playlist with that
			// id through onPlaylistLoaded.
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			if (load != null)
			{
				try
				{
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					e.printStackTrace();
				}
			}
			// Nothing plays yet and the state does not change.
			return;
		}
		// A newer request replaces one still waiting for its playlist.
		autoResume = false;
		play(trackIndex(index, title));
	}

	/** The index, or the track with the title when the list changed its order meanwhile. */
	private int trackIndex(int index, String title)
	{
		Playlist p = playlist;
		AudioItem item = p != null ? p.getItem(index) : null;
		// Example: the title is "C" but index 2 now holds "B", and "C" sits at 4, so 4 is
		// returned. If no title matches, or no title was given, the index stands.
		if (p != null && title != null && (item == null || !title.equals(item.title)))
		{
			for (int i = 0; i < p.size(); i++)
			{
				if (title.equals(p.getItem(i).title))
				{
					return i;
				}
			}
		}
		return index;
	}

	/** Starts the track there; the track the service is paused on resumes instead. */
	private void play(int index)
	{
		Playlist p = playlist;
		if (p == null)
		{
			return;
		}
		// -1 stands for no chosen track and starts the first one.
		if (index == -1)
		{
			index = 0;
		}
		AudioItem item = p.getItem(index);
		// When getItem gives null, nothing changes, not even the current index.
		if (item == null)
		{
			return;
		}
		p.setCurrentIndex(index);
		// Resumes only when paused on this same track; restart clears currentItem to force a fresh
		// preparation.
		if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is released before a new one is built, so at most one exists.
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title;
		// The broadcast order is TRACK_CHANGED, then STATE_CHANGED with Preparing, then
		// NOW_PLAYING_TEXT_CHANGED.
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(text);

		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				prepared = true;
				// Example: resumePosition 42000 seeks to 42 s and is then zeroed, so the next
				// track starts at 0.
				if (resumePosition > 0)
				{
					mp.seekTo(resumePosition);
					resumePosition = 0;
				}
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				onTrackEnd();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		try
		{
			if (item.isAsset())
			{
				String folder = p.folder;
				// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty
				// folder opens "a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0
						? item.uri : folder + "/" + item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer does not depend on the caller's descriptor after setDataSource
				// returns, so it is closed here.
				afd.close();
			}
			else
			{
				AudioCacheMap cache = AudioCacheService.getCache(AudioCacheMap.SCREEN_CACHE_FILE);
				// Only the screens' shared cache file is checked. A downloaded copy plays from its
				// path, and anything else streams from the uri.
				String path = cache != null && cache.isDownloaded(item.uri) ? cache.getFilePath(item.uri) : "";
				streaming = path.length() == 0;
				player.setDataSource(streaming ? item.uri : path);
			}
			// The state stays Preparing until onPrepared starts playback.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// A missing asset, a bad uri or an illegal player state all end in fail.
			fail();
		}
		catch (RuntimeException e)
		{
			fail();
		}
	}

	/** The next track by the repeat mode: OFF stops after the last, ONE_TRACK repeats, ALL_TRACKS wraps. */
	private void onTrackEnd()
	{
		Playlist p = playlist;
		if (p == null)
		{
			stop();
		}
		else if (p.repeatMode == Playlist.RepeatMode.ONE_TRACK)
		{
			// The track plays again from the start with no state change and no broadcast.
			player.seekTo(0);
			player.start();
		}
		else if (p.getCurrentIndex() < p.size() - 1 || p.repeatMode == Playlist.RepeatMode.ALL_TRACKS)
		{
			next();
		}
		else
		{
			stop();
		}
	}

	/** Plays the next track of the list's order (shuffled or not); nothing past the last unless repeating all. */
	private void next()
	{
		Playlist p = playlist;
		// A NEXT on the last track is ignored unless repeating all.
		if (p == null || (p.getCurrentIndex() == p.size() - 1 && p.repeatMode != Playlist.RepeatMode.ALL_TRACKS))
		{
			return;
		}
		p.advance(Playlist.AdvanceReason.MANUAL);
		restart(p.getCurrentIndex());
	}

	/** Plays the previous track; the first track starts again unless repeating all. */
	private void previous()
	{
		Playlist p = playlist;
		if (p != null)
		{
			p.previous();
			restart(p.getCurrentIndex());
		}
	}

	private void restart(int index)
	{
		// Clearing currentItem keeps play from taking the resume branch, even when the same track
		// is chosen again.
		currentItem = null;
		play(index);
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		// The service ends itself; onDestroy then clears instance.
		stopSelf();
	}

	/** The track cannot be played: Stopped, then ERROR (its message outlasts the Stopped title reset). */
	private void fail()
	{
		AudioItem item = currentItem;
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track,
				item != null ? item.title : ""));
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Both flags are reset even when no player existed.
		prepared = false;
		streaming = false;
	}

	/** Broadcasts the state, keeps it on the playlist for the list rows, and shows the notification while playing. */
	private void setState(PlaybackState newState)
	{
		state = newState;
		Playlist p = playlist;
		if (p != null)
		{
			p.playerState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
		// Playing puts the service in the foreground with the notification. Preparing leaves the
		// foreground state as it was, and Paused or Stopped removes it together with the
		// notification.
		if (newState == PlaybackState.Playing)
		{
			startForeground(R.id.audio_playback_notification, buildNotification());
		}
		else if (newState != PlaybackState.Preparing)
		{
			stopForeground(true);
		}
	}

	/** A tap opens the playlist's screen, told by "fromNotification" where it comes from. */
	private Notification buildNotification()
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(nowPlayingText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false);
		Playlist p = playlist;
		// Without an owner the notification has no content text and no tap action.
		if (p != null && p.ownerClassName != null)
		{
			Intent intent = new Intent();
			intent.setClassName(this, p.ownerClassName);
			intent.putExtra("fromNotification", true);
			builder.setContentText(p.name)
					.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	private static Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * A manager loaded a fresh copy of a playlist (worker thread). A PLAY waiting for that
	 * playlist starts now (on the main thread). Otherwise a running service that holds the
	 * playlist with the same id takes the new copy, staying on the track it is at.
	 */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// The instance is read once, so it cannot change between the checks and the post.
		final AudioService service = instance;
		if (loaded != null && service != null && service.autoResume && loaded.id != null
				&& loaded.id.equals(service.pendingPlaylistId))
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Checked again on the main thread, because a newer PLAY may have cleared
					// autoResume after the post.
					if (service.autoResume && loaded.id.equals(service.pendingPlaylistId))
					{
						// Cleared before playing, so another copy of the same playlist arriving
						// later does not start again.
						service.autoResume = false;
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						// The saved title finds the track again if the new copy changed the order.
						service.play(service.trackIndex(service.pendingTrackIndex, service.pendingTitle));
					}
				}
			});
			return;
		}
		// otherwise taken over as an expanded copy is
		onPlaylistExpanded(loaded);
	}

	/**
	 * A manager expanded a playlist (worker thread). A running service that holds the playlist
	 * with the same id takes the expanded copy, staying on the track it is at, in its own modes.
	 */
	static void onPlaylistExpanded(Playlist expanded)
	{
		AudioService service = instance;
		Playlist current = service != null ? service.playlist : null;
		// Ignored when no service runs, when it has no playlist, when the copy is the same object,
		// or when it is a different playlist.
		if (expanded == null || current == null || current == expanded || !current.matches(expanded))
		{
			return;
		}
		AudioItem item = current.getCurrentItem();
		if (item != null)
		{
			int index = expanded.indexOf(item);
			// The item is looked up first and then, if indexOf gives -1, by its uri; when both
			// give -1, setCurrentIndex receives -1.
			expanded.setCurrentIndex(index != -1 ? index : expanded.indexOfUri(item.uri));
		}
		// The running playlist's modes and player state carry over, so the user's repeat and
		// shuffle choices survive the swap.
		expanded.shuffleMode = current.shuffleMode;
		expanded.repeatMode = current.repeatMode;
		expanded.playerState = current.playerState;
		// setPlaylist keeps the known owner when the copy has none.
		service.setPlaylist(expanded);
	}
}
