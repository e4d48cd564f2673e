/*
 * Runs as an IntentService: onStartCommand sees every arriving intent on the main thread, while
 * onHandleIntent handles the requests one by one on a worker thread. Cancel requests are written
 * into a shared concurrent map, which the worker checks before connecting and after each chunk it
 * reads, so a cancel can stop a download already running. Every outcome goes out as a local
 * broadcast whose action is the broadcast prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR.
 */
package com.lanlania.laguRamadhan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".part" file renamed when
 * complete, so TO_PATH only ever holds a whole file. Every reply echoes the request's extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * A cancel intent carries the same FROM_URI extra as the download it stops, and may also carry
	 * a TIMESTAMP.
	 */
	static final String ACTION_CANCEL = "com.lanlania.laguRamadhan.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.lanlania.laguRamadhan.FileDownloader.broadcast.";
	private static final String EXTRA = "com.lanlania.laguRamadhan.extra.";
	/**
	 * The minimum number of milliseconds between two PROGRESS broadcasts.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	//	Cancel times by id: a download requested at or before that time stops
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Noted here, on the main thread, so it reaches the download running on the worker
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		// Every intent is still queued, cancels included; onHandleIntent returns at once for the
		// cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: a cancel recorded at 1000 stops requests stamped 900 or 1000 but not 1100. A
	 * request without TIMESTAMP counts as 0, so any cancel recorded for its uri stops it.
	 */
	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		return (cancelTime != null && cancelTime >= timestamp);
	}

	/**
	 * The request's extras are copied first and the reply's own extras after them. A receiver can
	 * therefore match a reply by FROM_URI or TO_PATH, and the reply's keys win on a clash.
	 */
	private void reply(Intent request, String name, Intent extras)
	{
		Intent reply = new Intent(BROADCAST + name);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		if (extras != null)
			reply.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private void replyError(Intent request, String message)
	{
		reply(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// This check comes before any network work, so a request cancelled while it waited in the
		// queue never connects.
		if (isCancelled(uri, timestamp))
		{
			reply(intent, "CANCELLED", null);
			return;
		}
		// An existing target counts as already downloaded unless OVERWRITE is true, and no request
		// is made.
		if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			reply(intent, "DOWNLOADED", null);
			return;
		}
		reply(intent, "DOWNLOADING", null);

		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				replyError(intent, "HTTP " + code + ": " + uri);
				return;
			}
			String type = connection.getContentType();
			// The media type is cut at the first ';', trimmed and lowercased: "Text/HTML;
			// charset=UTF-8" becomes "text/html", which is the form the refused list must hold. A
			// missing header gives "".
			String mimeType = (type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "");
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(mimeType))
			{
				replyError(intent, "Unacceptable type " + mimeType + ": " + uri);
				return;
			}

			// 0 when the length is unknown, as for a stream
			long total = Math.max(connection.getContentLength(), 0);
			boolean cancelled = false;
			// Creates the target's folder if needed. The part file sits beside the target, so the
			// final rename stays inside one folder.
			part.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				// Starting at 0 makes the first chunk always report, because now minus 0 is far
				// above the interval.
				long lastReport = 0;
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked after each read and before the write, so a cancel loses at most the
					// chunk just read.
					if (isCancelled(uri, timestamp))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = System.currentTimeMillis();
					if (now - lastReport >= PROGRESS_INTERVAL)
					{
						lastReport = now;
						reply(intent, "PROGRESS", new Intent()
								.putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}

			if (cancelled)
			{
				part.delete();
				reply(intent, "CANCELLED", null);
			}
			else if ((target.exists() && !target.delete()) || !part.renameTo(target))
			{
				part.delete();
				replyError(intent, "Unable to write " + target);
			}
			else
				reply(intent, "DOWNLOADED", null);
		}
		catch (IOException e)
		{
			// Network and file errors both end as ERROR with the exception text, and the part file
			// is removed so a retry starts from scratch.
			part.delete();
			replyError(intent, e.toString());
		}
		finally
		{
			// Runs on every path, the early error replies included.
			if (connection != null)
				connection.disconnect();
		}
	}
}
