/*
 * Runnable for the Audio508303 screen that opens dialog 2 with the item's own title and
 * description after closing dialog 3 and the loading state.
 */
package com.lanlania.laguRamadhan;

final class Audio508303_TrackInfoFallbackRunnable implements Runnable
{
	final Audio508303 outer;
	final AudioItem item;
	
	Audio508303_TrackInfoFallbackRunnable(final Audio508303 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback that shows only the item's title and description. Every other field is cleared so
	 * values from an earlier track do not remain.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// The loading state is dismissed before any field changes.
		Audio508303.dismissLoadingState(outer);

		// The item is cleared before the fields are filled; the load listener does this after
		// filling them.
		Audio508303.clearTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio508303.resetTrackInfoScroll(outer);
	
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
