package com.lanlania.laguRamadhan;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Theme and screen helpers.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** Adaptive grid columns on large screens, or in landscape. */
	public static boolean useAdaptiveColumns(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		return configuration.smallestScreenWidthDp >= 600
				|| configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
