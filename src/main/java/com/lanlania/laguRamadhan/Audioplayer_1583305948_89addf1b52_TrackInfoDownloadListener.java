/*
 * Takes MetadataFetchTask results for one AudioItem. Loaded metadata goes, together with the
 * activity and the item fixed at construction, to a static method of the activity. An error
 * message is kept in the activity's metadataError field.
 */
package com.lanlania.laguRamadhan;

/**
 * Forwards fetched metadata for this item to the activity.
 */
final class Audioplayer_1583305948_89addf1b52_TrackInfoDownloadListener
	implements MetadataFetchTask.DownloadListener
{
	final Audioplayer_1583305948_89addf1b52 outer;
	final AudioItem item;
	
	Audioplayer_1583305948_89addf1b52_TrackInfoDownloadListener(Audioplayer_1583305948_89addf1b52 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		Audioplayer_1583305948_89addf1b52.onTrackMetadataLoaded(outer, item, metadata);
	}

	@Override
	public final void onError(String msg, int id)
	{
		// Only ids -3 and -1 keep the message. Any other error id is dropped.
		if (id == -3 || id == -1)
			outer.metadataError = msg;
	}
}
