/*
 * Keeps a self-reposting Runnable on a Handler bound to the main looper. Each tick runs the task
 * and then schedules itself 500 ms later, so the gap is counted from the end of each run.
 */
package com.lanlania.laguRamadhan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread every half second, from start() until stop().
 */
public class BlinkTimer
{
	static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task)
	{
		tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, PERIOD_MS);
			}
		};
	}

	/** Starts at once; a running timer starts over rather than running twice. */
	public void start()
	{
		// Removing any queued tick first means at most one tick is ever queued.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
