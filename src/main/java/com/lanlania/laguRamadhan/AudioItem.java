/*
 * Describes one track: its uri (also the cache key), title, description, optional tag fields and
 * kind. It is written to a Parcel field by field. The player treats two items as the same track by
 * isSameAs, which compares uri, type and title.
 */
package com.lanlania.laguRamadhan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** The kind of a track, as named in the track-type arrays. */
	public enum TrackType
	{
		ASSET, URL, STREAM;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type for a track-type array entry ("asset", "url", "stream"). */
		public static TrackType fromName(String name)
		{
			// Trims and upper-cases in the US locale, so " stream " gives STREAM. An unknown name
			// makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.US));
		}
	}

	/**
	 * The null uri makes isSameAs false against every item, this one included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	/** Asset file name (under the playlist folder), file URL or stream URL; also the cache key. */
	public String uri;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		// A null title or description becomes "", so isSameAs can call title.equals without a null
		// check.
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.type = type;
	}

	/** The "no current item" value. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** Remote tracks are shared with their URL. */
	public boolean isRemote()
	{
		return type == TrackType.URL || type == TrackType.STREAM;
	}

	/** Only remote files can be kept in the offline cache. */
	public boolean isDownloadable()
	{
		return type == TrackType.URL;
	}

	public boolean isSameAs(AudioItem other)
	{
		// Example: the same uri and type with titles "A" and "B" gives false, and a null uri
		// always gives false.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& title.equals(other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// A null first item gives false rather than an exception.
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order must match createFromParcel: uri, title, description, type name, artist,
		// album, year.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates the arguments left to right, so the reads follow the order in which
			// the fields were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			// The tag fields are set after the constructor, which leaves them at "".
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
