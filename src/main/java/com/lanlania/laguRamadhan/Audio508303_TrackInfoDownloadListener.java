/*
 * Receives a stream-metadata result for one item on behalf of the Audio508303 screen. A success is
 * passed to the screen's static showTrackInfo together with the item.
 */
package com.lanlania.laguRamadhan;

final class Audio508303_TrackInfoDownloadListener implements MetadataFetchTask.DownloadListener
{
	final Audio508303 outer;
	final AudioItem item;
	
	Audio508303_TrackInfoDownloadListener(final Audio508303 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata aStreamMetadata)
	{
		// The static helper takes the screen explicitly, together with the item the request was
		// made for.
		Audio508303.showTrackInfo(outer, item, aStreamMetadata);
	}
	
	@Override
	public final void onError(String aHttpResponse, int aResponseCode)
	{
		// Only response codes -1 and -3 keep the raw response in lastBadHtml. Other codes leave it
		// unchanged.
		if ((aResponseCode == -3 || aResponseCode == -1))
		{
			outer.lastBadHtml = aHttpResponse;
		}
	}
}
