/*
 * Immutable snapshot of a Shoutcast status: listener counts, status, bitrate and the current song,
 * all fixed at construction. empty() returns the same instance on every call, zero in every number
 * and with an empty title. A caller can therefore tell an unknown status from a parsed one without
 * checking each field.
 */
package com.lanlania.laguRamadhan;

/**
 * A Shoutcast server's status: the numbers of its status page and the song now playing.
 */
class StreamMetadata
{
	/** No status known; the one shared instance, compared by reference. */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	static StreamMetadata empty()
	{
		return EMPTY;
	}

	/** The song now playing, "" when none. */
	String getSongTitle()
	{
		return songTitle;
	}
}
