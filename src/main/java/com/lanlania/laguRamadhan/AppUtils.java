/*
 * Supplies the string id of the app name and turns such an id into text through the given context.
 */
package com.lanlania.laguRamadhan;

import android.content.Context;

/**
 * The app's name, the fallback of the share text.
 */
public final class AppUtils
{
	private AppUtils()
	{
	}

	/** String id of the app name (the manifest label). */
	public static int getAppNameId(Context context)
	{
		// The context is not used; the id is always the same resource.
		return R.string.app_name;
	}

	public static String getAppName(Context context, int nameId)
	{
		return context.getString(nameId);
	}
}
