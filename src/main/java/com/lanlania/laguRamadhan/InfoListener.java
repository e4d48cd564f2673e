/*
 * Callback for a finished track-tag lookup, with a single method that receives the details.
 */
package com.lanlania.laguRamadhan;

/**
 * Receives the tag of a file on the UI thread; the details are null when the file has no tag or
 * could not be read.
 */
interface InfoListener
{
	void onInfoLoaded(TrackDetails details);
}
