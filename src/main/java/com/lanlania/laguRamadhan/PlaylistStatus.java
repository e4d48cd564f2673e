/*
 * Values for the load, expand and save phases: a running state, its success and its error, plus
 * cancellation for load and expand.
 */
package com.lanlania.laguRamadhan;

/**
 * Status of a playlist manager, kept by name in its preferences (key "STATUS") and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
