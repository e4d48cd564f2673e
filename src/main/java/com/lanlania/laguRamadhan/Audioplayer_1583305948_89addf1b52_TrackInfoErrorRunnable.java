package com.lanlania.laguRamadhan;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1583305948_89addf1b52_TrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1583305948_89addf1b52 outer;
	
	Audioplayer_1583305948_89addf1b52_TrackInfoErrorRunnable(Audioplayer_1583305948_89addf1b52 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
