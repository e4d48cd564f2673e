/*
 * Called when the background read of a track's details ends. It copies the details and the item's
 * text into the Audio508303 screen's track info fields and opens dialog 2.
 */
package com.lanlania.laguRamadhan;

final class Audio508303_TrackInfoLoadListener implements InfoListener
{
	final Audio508303 outer;
	final AudioItem item;

	Audio508303_TrackInfoLoadListener(final Audio508303 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Clears dialog 3 and the loading state before filling in the fields. Null details blank the
	 * artist, album and year so earlier values never show.
	 */
	@Override
	public final void onInfoLoaded(TrackDetails aTrackDetails)
	{
		outer.removeDialog(3);
		Audio508303.dismissLoadingState(outer);

		// The title always comes from the item, never from the details.
		outer.trackInfoTitle = item.title;
		
		if (aTrackDetails != null)
		{
			outer.trackInfoArtist = aTrackDetails.artist;
			outer.trackInfoAlbum = aTrackDetails.album;
			outer.trackInfoYear = aTrackDetails.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// The shoutcast field is always blank here, and the description comes from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio508303.resetTrackInfoScroll(outer);

		// The flag is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		// The item is cleared after every field and the flag are set, right before dialog 2 opens.
		Audio508303.clearTrackInfoItem(outer);
		outer.showDialog(2);
	}
}
