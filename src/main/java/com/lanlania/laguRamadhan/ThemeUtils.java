/*
 * Static helpers that read a Context's configuration, display metrics and theme attributes. Every
 * colour and resource lookup resolves a single attribute through obtainStyledAttributes against
 * the context's theme, then recycles the TypedArray before returning.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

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
		// The 600dp limit is checked against the smallest width, which does not change on
		// rotation, so a 360dp phone gets adaptive columns only in landscape and a 600dp tablet in
		// both.
		return configuration.smallestScreenWidthDp >= 600
				|| configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Screen width in pixels. */
	public static int getScreenWidth(Context context)
	{
		// Follows the current orientation, so it changes on rotation.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Resource id a theme attribute holds (a style such as R.attr.toolbar_theme), 0 if unset. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int resId = values.getResourceId(0, 0);
		// Recycled right after the read; the array must not be used afterwards.
		values.recycle();
		return resId;
	}

	/** The context with the given theme (overlay) applied over its own. */
	public static Context getThemedContext(Context context, int themeRes)
	{
		// A new wrapper on each call; lookups through it see themeRes layered over the context's
		// theme.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour (the toolbar theme's text colour); white if unset. */
	public static int getPrimaryColor(Context themed)
	{
		// A colour-state-list attribute yields its default colour.
		return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or fallback if unset. */
	public static int getSecondaryColor(Context themed, int fallback)
	{
		return getColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour a theme attribute holds, such as R.attr.colorPrimary; 0 if unset. */
	public static int resolveColor(Context context, int attr)
	{
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
