/*
 * Opens the first URL in doInBackground, parses the response body with TrackDetails.read, and
 * passes the result to the listener in onPostExecute. A non-200 reply or any IOException yields
 * null, and the listener receives that null as well.
 */
package com.lanlania.laguRamadhan;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tag of a remote file over HTTP.
 */
class RemoteInfoTask extends InfoTask<String, TrackDetails>
{
	private final InfoListener listener;

	RemoteInfoTask(InfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			try
			{
				return TrackDetails.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			// Runs on every path, including the early return on a non-200 reply.
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details)
	{
		listener.onInfoLoaded(details);
	}
}
