/*
 * Hands out increasing codes from one process-wide atomic counter, so concurrent callers never get
 * the same code; the first code is 1, and the count starts over with each process.
 */
package com.lanlania.laguRamadhan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents differing only in extras stay distinct.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	/** A new code on every call. */
	public static int next()
	{
		return last.incrementAndGet();
	}
}
