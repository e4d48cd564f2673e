/*
 * Sets up the audio screens. onCreate sets the layout, installs the toolbar when enabled and turns
 * on Up when a parent is reachable. It then posts the ad load to the main looper, so the load runs
 * after the subclass's onCreate has built its views. onPostCreate hands the theme's primary colour
 * to onToolbarSwatchReady. An Up press reopens the first parent screen and finishes this one.
 * onDestroy drops a pending ad load so it never reaches a destroyed screen.
 */
package com.lanlania.laguRamadhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: content view, toolbar as action bar, Up to the parent screen, the
 * toolbar swatch and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Tells whether Up may lead to an activity's parent. */
	public static class ActivityHelper
	{
		/**
		 * In the "material" style Up leads to the first parent class, when the activity names one
		 * other than itself.
		 */
		public boolean isParentReachable(Activity activity, String style)
		{
			// Any other style, or an activity outside this hierarchy, never gets Up.
			if (!"material".equals(style) || !(activity instanceof AndromoActivity))
			{
				return false;
			}
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			// Example: parents {"x.Main"} on an activity of class x.Main gives false, so a screen
			// never leads Up to itself.
			return parents != null && parents.length > 0
					&& !activity.getClass().getName().equals(parents[0]);
		}
	}

	/**
	 * A main-looper handler, so the posted load runs on the UI thread once the current message
	 * (onCreate) has finished.
	 */
	private final Handler adHandler = new Handler(Looper.getMainLooper());
	private final Runnable adLoader = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find R.id.toolbar.
		setContentView();

		if (isToolbarEnabled())
		{
			// A layout without R.id.toolbar keeps whatever action bar the theme supplies, which
			// may be none.
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// The same isParentReachable check guards the home press in onOptionsItemSelected, so the
		// Up arrow and its handling stay in step.
		if (actionBar != null && isParentReachable())
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// After the subclass's onCreate, so its views (the control bar) exist.
		adHandler.post(adLoader);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The swatch is the toolbar's own colour; 0xffffffff (no colour) lets the secondary
		// colour come from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), 0xffffffff);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels the ad load if the screen is destroyed before the posted runnable ran.
		adHandler.removeCallbacks(adLoader);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
			// delivers to that instance instead of creating a new one.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			// This screen is finished so it is not left behind the parent.
			finish();
			return true;
		}
		// Other items, and a home press with no reachable parent, go to the framework.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The screens inflate their own menu, then end here (all pass false for addOwnItems; the base
	 * has no items of its own).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems)
	{
		// Returns the framework's result; inflater and addOwnItems are not used here.
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleRes)
	{
		// Sets both the activity title and the action bar's title; the action bar may be null.
		setTitle(titleRes);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(titleRes);
		}
	}

	/** Posted from onCreate, once the screen is built. The ad area is the subclass's. */
	public void onDelayedAdLoad()
	{
	}

	/** Colours for the screen's own bars; 0xffffffff means no swatch colour. */
	protected void onToolbarSwatchReady(int color, int secondaryColor)
	{
	}

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the parent screens; Up leads to the first. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
