/*
 * Fetches a stream server's status page on a background thread and turns it into StreamMetadata.
 * doInBackground derives the page URL from the stream URL, reads the body and parses it, and when
 * something fails it stores an error code and the body in fields. onPostExecute, on the UI thread,
 * passes those fields to the listener. errorCode stays 0 on success, which is how the two cases
 * are told apart, and onMetadataLoaded is called once for every run that completes.
 */
package com.lanlania.laguRamadhan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page (7.html) of a stream's server. On failure the listener gets
 * onError and then StreamMetadata.empty(), so the track info still opens.
 */
class MetadataFetchTask extends InfoTask<String, StreamMetadata>
{
	interface DownloadListener
	{
		void onMetadataLoaded(StreamMetadata metadata);

		/** code -1: the page is not a status page; -3: HTTP or network failure (body null when none came). */
		void onError(String body, int code);
	}

	/**
	 * The pattern is non-greedy and uses DOTALL, so it takes the text of the first body element
	 * across line breaks, whatever attributes the tag has.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;
	/**
	 * errorBody and errorCode are written in doInBackground and read in onPostExecute; AsyncTask
	 * runs these two steps in that order.
	 */
	private String errorBody;
	private int errorCode;

	MetadataFetchTask(DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... streamUrls)
	{
		HttpURLConnection connection = null;
		String body = null;
		try
		{
			URL stream = new URL(streamUrls[0]);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html").openConnection();
			// a Shoutcast server gives the page only to browsers, others get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// For codes of 400 and above the body is in the error stream. When that stream is
			// null, no body is kept.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null)
				body = readAll(in);
			if (code == HttpURLConnection.HTTP_OK)
			{
				StreamMetadata metadata = parse(body);
				if (metadata != null)
					return metadata;
				// A 200 reply with a page that does not parse gives -1. Any other status, or an
				// IOException, gives -3.
				errorCode = -1;
			}
			else
			{
				errorCode = -3;
			}
		}
		catch (IOException e)
		{
			errorCode = -3;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		// Only failures reach this line, so errorBody stays null after a success.
		errorBody = body;
		return StreamMetadata.empty();
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		// onError comes first, so the listener already has the message when the empty metadata
		// arrives.
		if (errorCode != 0)
			listener.onError(errorBody, errorCode);
		listener.onMetadataLoaded(metadata);
	}

	/**
	 * The line inside body: current listeners, status, peak, max, unique listeners, bitrate, song
	 * title (which may hold commas); null when the page has another format.
	 */
	private static StreamMetadata parse(String page)
	{
		Matcher m = BODY.matcher(page);
		if (!m.find())
			return null;
		// The limit of 7 keeps any commas in the last field: "5,1,12,100,4,128,Song, Live" gives
		// fields[6] = "Song, Live". Fewer than 7 fields, or a non-number in the first six, gives
		// null.
		String[] fields = m.group(1).trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			// The bytes are decoded only after all of them are read, so a UTF-8 character split
			// across two chunks still decodes correctly.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
