/*
 * Holds one screen's ordered tracks and a cursor, currentIndex, which setCurrentIndex, shuffle,
 * advance and previous move, with the repeat mode deciding whether the cursor wraps at either end.
 * PlaylistExpander builds a Playlist from parallel string arrays, optionally on a worker thread
 * that reads M3U files and can be stopped through a shared connection and volatile flags.
 * PlaylistLoader writes a Playlist to an app-private JSON file through toJson and reads it back
 * through fromJson. The static assets field is shared: isExpandable and the Context constructor of
 * PlaylistExpander set it, and addM3u reads it for M3U locations that are not URLs.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen with a cursor (the current track) and the play modes. Built by
 * {@link PlaylistExpander} from the screen's track arrays, or read back by {@link PlaylistLoader}
 * from the JSON file a playlist manager saved.
 */
public class Playlist
{
	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum AdvanceReason
	{
		MANUAL
	}

	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/** Track type of an entry to be replaced by the entries of an M3U file. */
	private static final String TYPE_PLAYLIST = "playlist";

	/**
	 * One generator shared by every shuffle.
	 */
	private static final Random RANDOM = new Random();

	/** Assets of the app, for M3U files shipped as assets (the managers' expanders have no Context). */
	private static volatile AssetManager assets;

	/** "AudioNNN/playlist_K", sent by the managers as PLAYLIST_ID. */
	public String id;
	public String name;
	/** Asset sub-folder of the asset tracks; null or "" = the assets root. */
	public String folder;
	/** The screen that built the playlist, opened from the playback notification. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaylistSource source;
	public String description;
	public String author;
	public String artwork;
	public String category;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means there is no current track. setCurrentIndex and shuffle always leave it at -1 or at
	 * a valid index into items.
	 */
	private int currentIndex = -1;

	/**
	 * Private, so instances come only from PlaylistExpander.build and fromJson.
	 */
	private Playlist()
	{
	}

	/** Whether the track types hold a "playlist" entry: then the screen loads and expands through its manager. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		// As a side effect this stores the context's assets for later M3U reads. The type match
		// trims and ignores case, so " Playlist " counts.
		assets = context.getAssets();
		for (String type : context.getResources().getStringArray(typesRes))
		{
			if (TYPE_PLAYLIST.equalsIgnoreCase(type.trim()))
			{
				return true;
			}
		}
		return false;
	}

	/** Called before a loaded playlist is compared with others; comparisons need no shared state to prepare. */
	public static void ensureInitialized()
	{
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		// An index out of range, -1 included, gives null instead of throwing; getUri and
		// getCurrentItem rely on this.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps isCurrentIndex(-1) false even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// The first item for which isSameAs is true wins, so later duplicates are never
			// reported.
			if (items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null uri never matches, not even an item whose uri is null. The first equal uri
			// wins.
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: compared by id, not by object. */
	public boolean matches(Playlist other)
	{
		// Two playlists whose ids are null match only when they are the same object.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	/** The same object. */
	public boolean matches(Object other)
	{
		// Overloads are chosen at compile time: an argument whose static type is Playlist gets the
		// id comparison, while one typed as Object gets only this identity check.
		return other == this;
	}

	/** Same tracks in the same order, so a list is not shuffled twice. */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == this)
		{
			return true;
		}
		// Playlists of different sizes cannot match. This check also keeps the loop below from
		// reading past the end of other.items.
		if (other == null || other.size() != size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle()
	{
		// The current item is taken before the shuffle and looked up again afterwards, so the
		// cursor follows the track rather than the position. For example, A,B,C with B current at
		// 1 becomes C,A,B with the cursor at 2.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, RANDOM);
		currentIndex = current != null ? items.indexOf(current) : -1;
	}

	/**
	 * Moves the cursor to the next track (the first when there is none). A manual step leaves a
	 * repeated track too; past the last track it wraps round only when repeating all tracks.
	 */
	public void advance(AdvanceReason reason)
	{
		// With 3 tracks, an index of -1, 0 or 1 steps forward by one. An index of 2 wraps to 0
		// under ALL_TRACKS and otherwise stays at 2.
		if (currentIndex < items.size() - 1)
		{
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = 0;
		}
	}

	/** Moves the cursor to the previous track; before the first it wraps round only when repeating all tracks. */
	public void previous()
	{
		// With 3 tracks, 2 goes to 1. 0 goes to 2 only under ALL_TRACKS and otherwise stays at 0.
		// -1 goes to 0, so stepping back with no current track starts at the first track.
		if (currentIndex > 0)
		{
			currentIndex--;
		}
		else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS)
		{
			currentIndex = items.size() - 1;
		}
		else if (currentIndex == -1 && !items.isEmpty())
		{
			currentIndex = 0;
		}
	}

	/**
	 * Writes every field except playerState, so a reloaded playlist starts in the default Stopped
	 * state. save adds a timestamp key on top of this.
	 */
	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		// org.json's put removes the key when the value is null, so a null source is left out of
		// the file and fromJson's has check then finds no source.
		json.put("source", source != null ? source.name() : null);
		json.put("description", description);
		json.put("author", author);
		json.put("artwork", artwork);
		json.put("category", category);
		json.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
		{
			JSONObject track = new JSONObject();
			track.put("uri", item.uri);
			track.put("title", item.title);
			track.put("description", item.description);
			// The type is stored by its enum name so that fromJson can use TrackType.valueOf. A
			// renamed constant makes older files fail there with IllegalArgumentException.
			track.put("type", item.type.name());
			track.put("artist", item.artist);
			track.put("album", item.album);
			track.put("year", item.year);
			tracks.put(track);
		}
		json.put("tracks", tracks);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException
	{
		Playlist playlist = new Playlist();
		// optString with a null fallback keeps missing strings null rather than empty.
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		// shuffleMode and repeatMode are required: getString throws JSONException when either is
		// absent, and valueOf throws for an unknown name.
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
		playlist.description = json.optString("description", null);
		playlist.author = json.optString("author", null);
		playlist.artwork = json.optString("artwork", null);
		playlist.category = json.optString("category", null);
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++)
		{
			JSONObject track = tracks.getJSONObject(i);
			// Each track needs a uri and a type. A missing title or description becomes the empty
			// string that optString returns.
			AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
					track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
			item.artist = track.optString("artist");
			item.album = track.optString("album");
			item.year = track.optString("year");
			playlist.items.add(item);
		}
		// The index is set last, after the tracks, so setCurrentIndex checks the saved value
		// against the loaded size. A value out of range becomes -1.
		playlist.setCurrentIndex(json.optInt("currentIndex", -1));
		return playlist;
	}

	/**
	 * Reads (or writes) a saved playlist, an app-private JSON file, on a manager's worker thread.
	 * Writing CANCELLED to {@link #state} from another thread stops a running read.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * The field is volatile so that a CANCELLED written by another thread is seen by the read
		 * loop in load. start and finish never overwrite CANCELLED.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded copy was saved (ms since the epoch). */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * json stays null when load was cancelled or could not open or parse the file, and
		 * getPlaylist then throws.
		 */
		private JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		/** Reads the file; FileNotFoundException when there is none. Returns early when cancelled. */
		public void load(Context context, String file) throws IOException
		{
			// A loader cancelled before it starts does nothing and returns normally. Callers
			// therefore have to check isCancelled rather than wait for an exception.
			if (!start())
			{
				return;
			}
			try
			{
				InputStream in = context.openFileInput(file);
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// Checked once per 8 KB chunk. The early return skips finish, so the state
						// stays CANCELLED and json stays null.
						if (isCancelled())
						{
							return;
						}
						bytes.write(buffer, 0, count);
					}
					json = new JSONObject(bytes.toString("UTF-8"));
					// A file with no timestamp key fails here with JSONException and is reported
					// as not a saved playlist.
					timestamp = json.getLong("timestamp");
				}
				finally
				{
					in.close();
				}
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Not a saved playlist: " + file, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		/** The playlist {@link #load} read. */
		public Playlist getPlaylist(Context context) throws IOException
		{
			if (json == null)
			{
				throw new IOException("No playlist loaded");
			}
			try
			{
				// Builds a new Playlist from the parsed JSON on every call, so repeated calls
				// return separate objects.
				return fromJson(json);
			}
			catch (JSONException e)
			{
				throw new IOException("Not a saved playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String file) throws IOException
		{
			if (!start())
			{
				return;
			}
			try
			{
				// toJson runs before the file is opened, so a JSON failure leaves any earlier file
				// untouched. The timestamp is added only to the copy that is written.
				JSONObject out = playlist.toJson();
				out.put("timestamp", System.currentTimeMillis());
				// MODE_PRIVATE replaces the whole file, which load later opens by the same name
				// through openFileInput.
				OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
				try
				{
					stream.write(out.toString().getBytes("UTF-8"));
				}
				finally
				{
					stream.close();
				}
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + file, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
			finish();
		}

		/**
		 * Returns false only when the loader is already cancelled. Otherwise it sets RUNNING, even
		 * after an earlier DONE or FAILED.
		 */
		private boolean start()
		{
			if (isCancelled())
			{
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish()
		{
			if (!isCancelled())
			{
				state = LoaderState.DONE;
			}
		}
	}

	/**
	 * Builds a playlist from a screen's parallel track arrays (files, titles, descriptions, types).
	 * On a manager's worker thread each "playlist" entry is replaced by the entries of its M3U file
	 * (a URL, or an asset); {@link #cancel()} may be called from the main thread meanwhile.
	 */
	public static class PlaylistExpander
	{
		public String id;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String artwork;
		public String category;

		private final String name;
		/**
		 * add and addM3u fill this list in array order, and build copies it into each Playlist it
		 * makes.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * isPending and isRunning read these volatile flags from other threads while add runs.
		 * started is set when add begins and finished in its finally block, whether the run
		 * completes, fails or is cancelled.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		/**
		 * Set only for an IOException that was not caused by a cancel; build then returns null.
		 */
		private boolean failed;
		/**
		 * Holds the connection while an M3U is fetched so that cancel, on another thread, can
		 * disconnect it. It is cleared when add ends.
		 */
		private volatile URLConnection connection;

		public PlaylistExpander(Context context)
		{
			this(null, null);
			// Also stores the context's assets for asset M3U files. name stays null, and id stays
			// null until the public field is set.
			assets = context.getAssets();
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the arrays as they are ("playlist" entries are left to the managers). */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources();
			add(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
					res.getStringArray(typesRes), false);
			return this;
		}

		/** Adds the tracks, replacing each "playlist" entry by its M3U entries; blocks until done or cancelled. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			add(files, titles, descriptions, types, true);
			return this;
		}

		/**
		 * The arrays are parallel, with entry i of each describing one track, and each of the
		 * other three must be at least as long as files. cancelled is checked before each entry,
		 * so a cancel also stops the loop between tracks.
		 */
		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
		{
			started = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					// Types are trimmed before matching, and every type other than "playlist" goes
					// through TrackType.fromName.
					String type = types[i].trim();
					if (!TYPE_PLAYLIST.equalsIgnoreCase(type))
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(type)));
					}
					else if (expand)
					{
						addM3u(files[i], descriptions[i]);
					}
				}
			}
			catch (IOException e)
			{
				// An IOException after a cancel is the expected result of cancel closing the
				// connection, so it does not count as a failure.
				if (!cancelled)
				{
					e.printStackTrace();
					failed = true;
				}
			}
			catch (RuntimeException e)
			{
				// closing the connection from another thread can break it in any way
				if (!cancelled)
				{
					throw e;
				}
			}
			finally
			{
				// Always runs, so isRunning turns false and the connection reference is dropped
				// even after an exception.
				finished = true;
				connection = null;
			}
		}

		/** Entries are remote files (resolved against the M3U's URL) or assets; #EXTINF gives a title. */
		private void addM3u(String location, String description) throws IOException
		{
			URL base = null;
			InputStream in;
			// A location containing "://" is fetched as a URL with 15-second connect and read
			// timeouts. Anything else is opened as an asset path from the shared assets.
			if (location.contains("://"))
			{
				base = new URL(location);
				URLConnection c = base.openConnection();
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				// The connection is published before connect so that a cancel during the connect
				// can disconnect it.
				connection = c;
				c.connect();
				// a cancel while connecting could not close the connection yet
				if (cancelled)
				{
					return;
				}
				in = c.getInputStream();
			}
			else
			{
				// assets is read once into a local variable because another thread may replace it.
				AssetManager am = assets;
				if (am == null)
				{
					throw new IOException("No assets to open " + location);
				}
				in = am.open(location);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try
			{
				String title = null;
				String line;
				// cancelled is checked before every line is read.
				while (!cancelled && (line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// Example: "#EXTINF:215,Song A" gives the title "Song A". Everything after
						// the first comma is kept, and with no comma the title is null.
						title = comma != -1 ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						String uri = base != null ? new URL(base, line).toString() : line;
						// The track type follows the resolved uri, so an asset M3U can still list
						// URL entries.
						boolean remote = uri.contains("://");
						if (title == null || title.length() == 0)
						{
							title = uri.substring(uri.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(uri, title, description,
								remote ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
						// Reset so that one #EXTINF names only the entry right after it.
						title = null;
					}
				}
			}
			finally
			{
				// Closing the reader also closes the stream beneath it, whether that came from the
				// connection or from the assets.
				reader.close();
			}
		}

		/** Stops a running expansion (any thread): closing the connection ends a read waiting for the server, else its timeout does. */
		public void cancel()
		{
			// The flag is set before disconnecting so that the worker, when it sees the resulting
			// exception, already knows it was a cancel.
			cancelled = true;
			// The field is read once into a local; only an HttpURLConnection can be disconnected
			// here.
			URLConnection c = connection;
			if (c instanceof HttpURLConnection)
			{
				((HttpURLConnection) c).disconnect();
			}
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			// False once add has begun, or when a cancel came first.
			return !started && !cancelled;
		}

		public boolean isRunning()
		{
			return started && !finished;
		}

		/** The playlist, or null when an M3U could not be read or the expansion was cancelled. */
		public Playlist build()
		{
			// A cancelled or failed expansion never produces a partial list.
			if (failed || cancelled)
			{
				return null;
			}
			// Copies the expander's settings and collected items into a new Playlist. folder is
			// not set here and stays null.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
