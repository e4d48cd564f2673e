/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.lanlania.laguRamadhan;

/**
 * Playback times as shown by the control bar.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** Milliseconds as "m:ss"; minutes are not wrapped into hours. */
	public static String format(int ms)
	{
		// Integer division drops the milliseconds: 125400 gives 125 seconds, shown as "2:05", and
		// 3725000 gives "62:05".
		int seconds = ms / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}
}
