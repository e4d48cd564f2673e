/*
 * Reads the ID3 tag of the first given asset descriptor in the background and hands the details,
 * or null after an I/O failure, to the listener once done.
 */
package com.lanlania.laguRamadhan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an asset file.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackDetails>
{
	private final InfoListener listener;

	AssetInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			// the stream covers only the asset's own bytes and closes the descriptor
			InputStream in = files[0].createInputStream();
			try
			{
				// The stream is closed in finally even when reading throws.
				return TrackDetails.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			// Only an IOException is turned into null; the listener then gets no details.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		listener.onInfoLoaded(details);
	}
}
