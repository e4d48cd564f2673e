/*
 * A Runnable that holds only the activity. run() removes dialog 3, so a later showDialog(3) builds
 * it again, and then shows a long Toast.
 */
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
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
