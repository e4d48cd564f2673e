/*
 * Adapts a Playlist to a RecyclerView. onCreateViewHolder inflates the row layout given at
 * construction, onBindViewHolder fills a row from the AudioItem at its position, and each
 * RowHolder passes taps and context-menu creation back through the two listener interfaces. A
 * row's look is worked out at bind time from two shared sources: the playlist's current index and
 * playerState, and the screen cache map of AudioCacheService. The adapter observes neither, so
 * after either changes the owner must call setPlaylist or a notify method for icons and menus to
 * follow.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: title, description and one state icon (playing or paused for the
 * current track, else the track's download state). A tap plays the row; a long press opens its
 * context menu, the screen's own items first, then the playback and cache items (groups 11-19).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/**
	 * Receives the row's adapter position from onClick, which does not filter out
	 * RecyclerView.NO_POSITION.
	 */
	public interface AudioListListener
	{
		void onItemClick(int position);
	}

	/**
	 * Called before addTrackItems on the same menu, with a position already checked against
	 * NO_POSITION.
	 */
	public interface ContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final AudioListListener listListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	/**
	 * May be null; getItem then returns null and getItemCount returns 0, so the list shows empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, AudioListListener listListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.listListener = listListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Replaces the whole list and rebinds every row, since no finer change is known.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself.
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
			return;
		if (holder.title != null)
			holder.title.setText(item.title);
		if (holder.description != null)
		{
			holder.description.setText(item.description);
			// A null or empty description hides its view, so a title-only row has no blank line.
			holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		}
		AudioService.PlaybackState playState = getPlayState(position);
		// True only for the current track when it is not stopped; rows are reused, so this is set
		// on every bind.
		holder.itemView.setActivated(playState != null);
		if (holder.state == null)
			return;
		// 0 means no icon. The play state wins over the download state: a paused current track
		// shows the pause icon, any other non-stopped one the play icon, and only the remaining
		// rows can show a download icon.
		int icon = 0;
		if (playState == AudioService.PlaybackState.Paused)
			icon = android.R.drawable.ic_media_pause;
		else if (playState != null)
			icon = android.R.drawable.ic_media_play;
		else
		{
			CacheItem cacheItem = getCacheItem(item);
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				icon = android.R.drawable.stat_sys_download;
			else if (cacheItem.cached)
				icon = android.R.drawable.stat_sys_download_done;
		}
		// Hidden rather than left alone, because a reused row may still carry the previous track's
		// icon.
		if (icon != 0)
		{
			holder.state.setImageResource(icon);
			holder.state.setVisibility(View.VISIBLE);
		}
		else
			holder.state.setVisibility(View.GONE);
	}

	/**
	 * The playlist's player state when the row is its current track and the player is not stopped,
	 * else null.
	 */
	private AudioService.PlaybackState getPlayState(int position)
	{
		if (playlist == null || !playlist.isCurrentIndex(position) || playlist.playerState == null
				|| playlist.playerState == AudioService.PlaybackState.Stopped)
			return null;
		return playlist.playerState;
	}

	private static CacheItem getCacheItem(AudioItem item)
	{
		// Looked up on every bind and every menu; an item without a uri gets CacheItem.empty().
		AudioCacheMap map = AudioCacheService.getCache(AudioCacheMap.SCREEN_CACHE_FILE);
		return map != null && item.uri != null ? map.getItem(item.uri) : CacheItem.empty();
	}

	/** Groups 11-19 for the row; the item id is the position, as for the screen's own items. */
	private void addTrackItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
			return;
		AudioService.PlaybackState playState = getPlayState(position);
		CacheItem cacheItem = getCacheItem(item);
		// Download entries appear only for downloadable items that are not live streams: group 13
		// while queued or downloading, otherwise 11 and 12 when not yet cached.
		if (item.isDownloadable() && !item.type.isLiveStream())
		{
			if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			else if (!cacheItem.cached)
			{
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Both play entries share one title, but group 14 marks a row that is not the active track
		// and 15 a paused one, so a handler tells them apart by group; any other active state
		// offers pause.
		if (playState == null)
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		else if (playState == AudioService.PlaybackState.Paused)
			menu.add(15, position, 0, R.string.audio_context_menu_play);
		else
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		if (playState != null)
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		// A kept file also keeps its play position, which restart resets
		if (playState != null || cacheItem.cached)
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		// Stop needs an active track, while delete needs only a cached file.
		if (cacheItem.cached)
			menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
	}

	/**
	 * Inner class, so it can reach the adapter's listeners and addTrackItems.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View itemView)
		{
			super(itemView);
			// A layout may lack any of these views; onBindViewHolder then skips the missing ones.
			title = (TextView) itemView.findViewById(R.id.audio_item_title);
			description = (TextView) itemView.findViewById(R.id.audio_item_description);
			state = (ImageView) itemView.findViewById(R.id.audio_item_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (listListener != null)
				listListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// NO_POSITION means the row was removed or the data reset before layout; no items are
			// added then.
			if (position == RecyclerView.NO_POSITION)
				return;
			if (menuListener != null)
				menuListener.onCreateTrackContextMenu(menu, position);
			// The track items are added whether or not a menuListener is set.
			addTrackItems(menu, position);
		}
	}
}
