package com.lanlania.laguRamadhan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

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

	/** The running service, null when none runs. */
	private static volatile AudioService instance;

	private volatile Playlist playlist;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/**
	 * A manager loaded a fresh copy of a playlist (worker thread). A running service that holds the
	 * playlist with the same id takes the new copy, staying on the track it is at.
	 */
	static void onPlaylistLoaded(Playlist loaded)
	{
		AudioService service = instance;
		Playlist current = service != null ? service.playlist : null;
		if (loaded == null || current == null || current == loaded || !current.matches(loaded))
		{
			return;
		}
		AudioItem item = current.getCurrentItem();
		if (item != null)
		{
			int index = loaded.indexOf(item);
			loaded.setCurrentIndex(index != -1 ? index : loaded.indexOfUri(item.uri));
		}
		loaded.shuffleMode = current.shuffleMode;
		loaded.repeatMode = current.repeatMode;
		loaded.playerState = current.playerState;
		service.setPlaylist(loaded);
	}

	/**
	 * A manager expanded a playlist (worker thread); it passes the request, the playlist before
	 * expansion, which carries the screen's current modes and owner. A running service that holds
	 * the playlist with that id takes them over; its tracks are replaced by the screen that asked.
	 */
	static void onPlaylistExpanded(Playlist request)
	{
		AudioService service = instance;
		Playlist current = service != null ? service.playlist : null;
		if (request == null || current == null || current == request || !current.matches(request))
		{
			return;
		}
		current.shuffleMode = request.shuffleMode;
		current.repeatMode = request.repeatMode;
		if (request.ownerClassName != null)
		{
			current.ownerClassName = request.ownerClassName;
		}
	}
}
