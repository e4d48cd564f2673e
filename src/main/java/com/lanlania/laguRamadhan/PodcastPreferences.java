/*
 * Maps one stored preference, the player type, to a PlayerType.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, read from the app's default shared preferences.
 */
public class PodcastPreferences
{
	private static final String PLAYER_TYPE = "player_type";

	/** The chosen player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context)
	{
		// The default applies only when the key is absent; a stored string that is not a
		// PlayerType name makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
