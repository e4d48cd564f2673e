package com.lanlania.laguRamadhan;

/** How the audio screens play their tracks: through AudioService's streaming player. */
public enum PlayerType
{
	STREAM
}
