/*
 * Hides the container given to loadAd and loads nothing, skipping a null container; refresh has no
 * effect.
 */
package com.lanlania.laguRamadhan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ad and hides the ad
 * container.
 */
public final class AdHelper
{
	/**
	 * Private constructor, because only the static methods are used.
	 */
	private AdHelper()
	{
	}

	public static void loadAd(Activity activity, LinearLayout container)
	{
		if (container != null)
		{
			container.setVisibility(View.GONE);
		}
	}

	/** Called from onRestart; without ads there is nothing to refresh. */
	public static void refresh()
	{
	}
}
