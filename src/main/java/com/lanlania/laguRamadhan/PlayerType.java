/*
 * Lists the ways audio can be played; STREAM is the only one.
 */
package com.lanlania.laguRamadhan;

/**
 * How the audio screens play their tracks; kept in the preferences by name.
 */
public enum PlayerType
{
	STREAM
}
