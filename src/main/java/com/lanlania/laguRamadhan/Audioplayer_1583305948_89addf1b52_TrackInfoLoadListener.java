/*
 * Handles a finished tag lookup for one AudioItem. It removes dialog 3, stops the loading, copies
 * artist, album and year from the details into the activity's info fields and opens dialog 2.
 */
package com.lanlania.laguRamadhan;

/**
 * Fills the info fields from the looked-up details, then opens dialog 2.
 */
final class Audioplayer_1583305948_89addf1b52_TrackInfoLoadListener
	implements InfoListener
{
	final Audioplayer_1583305948_89addf1b52 outer;
	final AudioItem item;
	
	Audioplayer_1583305948_89addf1b52_TrackInfoLoadListener(Audioplayer_1583305948_89addf1b52 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackDetails details)
	{
		outer.removeDialog(3);
		Audioplayer_1583305948_89addf1b52.stopTrackInfoLoading(outer);
		// Title and location always come from the item, never from details.
		outer.infoTitle = item.title;
		// With null details, artist, album and year are blanked rather than left over from an
		// earlier track.
		if (details != null)
		{
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;
			outer.infoYear = details.year;
		} else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// The comment field is always cleared, whether or not details came.
		outer.infoComment = "";
		outer.infoLocation = item.uri;
		Audioplayer_1583305948_89addf1b52.resetTrackInfoScroll(outer);
		// Set after all fields are filled and before showDialog, so the dialog sees complete data.
		outer.infoReady = true;
		// The pending item is cleared here after infoReady is set, whereas the fallback clears it
		// before it fills any field.
		Audioplayer_1583305948_89addf1b52.clearTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
