package com.lanlania.laguRamadhan;

import android.content.Context;

/** Player settings of the audio screens. */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** AudioService's streaming player is the only player the app has. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
