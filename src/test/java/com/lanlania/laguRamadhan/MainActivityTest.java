/*
 * Robolectric tests for MainActivity's list of screens and for ColumnGridLayoutManager's column
 * count. The first test lays the list out at a fixed size so cells exist. It checks that there is
 * one cell per SCREENS entry, that the fourth cell holds Audio508300's title, and that clicking it
 * starts that activity. The other two tests lay out a bare RecyclerView at a chosen width and call
 * onAttachedToWindow. In portrait the given count is kept; in landscape the width is divided into
 * columns of half the screen width.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheScreensByTitleAndATapStartsOne()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Explicit measure and layout give the RecyclerView child cells to read with getChildAt.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 1920);

		assertEquals(MainActivity.SCREENS.length, recycler.getAdapter().getItemCount());
		// Child 3 is the fourth entry, expected to be the Audio508300 screen.
		TextView cell = (TextView) recycler.getChildAt(3);
		assertEquals(activity.getString(R.string.Audio508300_activity_title), cell.getText().toString());

		cell.performClick();
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lanlania.laguRamadhan.Audio508300", started.getComponent().getClassName());
	}

	@Test
	public void spanCountFollowsTheWidthOnlyWhenAdaptive()
	{
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recycler.getContext(), 2);
		recycler.setLayoutManager(manager);
		int screenWidth = ThemeUtils.getScreenWidth(recycler.getContext());

		// portrait phone: not adaptive, the given count stays
		recycler.layout(0, 0, screenWidth * 2, 100);
		manager.onAttachedToWindow(recycler);
		assertEquals(2, manager.getSpanCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void adaptiveSpanCountFitsTheTargetWidth()
	{
		RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE,
				recycler.getResources().getConfiguration().orientation);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recycler.getContext(), 2);
		recycler.setLayoutManager(manager);
		// Target column width is half the screen width. For example, a 640-pixel screen gives a
		// 320 target, and a 960-pixel view then fits 3 columns.
		int target = ThemeUtils.getScreenWidth(recycler.getContext()) / 2;

		// a view three targets wide takes three columns
		recycler.layout(0, 0, target * 3, 100);
		manager.onAttachedToWindow(recycler);
		assertEquals(3, manager.getSpanCount());
	}
}
