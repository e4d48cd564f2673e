/*
 * Runs File.delete on the AsyncTask worker thread and hands the boolean result to the callback on
 * the UI thread.
 */
package com.lanlania.laguRamadhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread, then reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is deleted. The result is false when the file is missing or cannot
		// be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
