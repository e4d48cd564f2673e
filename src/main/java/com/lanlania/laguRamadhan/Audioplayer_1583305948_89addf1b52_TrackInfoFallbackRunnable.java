/*
 * Used when no track details are available. It removes dialog 3, stops the loading, clears the
 * pending item, fills the activity's info fields from the item alone and then opens dialog 2.
 */
package com.lanlania.laguRamadhan;

/**
 * Fallback with no details: only title and location are filled, and the rest are blank.
 */
final class Audioplayer_1583305948_89addf1b52_TrackInfoFallbackRunnable
	implements Runnable
{
	final Audioplayer_1583305948_89addf1b52 outer;
	final AudioItem item;
	
	Audioplayer_1583305948_89addf1b52_TrackInfoFallbackRunnable(Audioplayer_1583305948_89addf1b52 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1583305948_89addf1b52.stopTrackInfoLoading(outer);
		Audioplayer_1583305948_89addf1b52.clearTrackInfoItem(outer);
		outer.infoTitle = item.title;
		// These are set to blank strings rather than null, the same as the load listener does when
		// details are missing.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoLocation = item.uri;
		Audioplayer_1583305948_89addf1b52.resetTrackInfoScroll(outer);
		// Fields are filled before showDialog so the dialog reads this item's values.
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
