/*
 * Closes dialog 3 on the Audio508303 screen and reports with a long toast that track info could
 * not be obtained.
 */
package com.lanlania.laguRamadhan;

import android.widget.Toast;

final class Audio508303_TrackInfoErrorRunnable implements Runnable
{
	final Audio508303 outer;
	
	Audio508303_TrackInfoErrorRunnable(final Audio508303 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast instead of dialog 2.
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
