package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest
{
	/** The smallest screen built the way the audio screens build theirs (no app screen compiles yet). */
	public static class Screen extends AndromoActivity
	{
		private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
		int adLoads, adLoadsDuringCreate = -1;

		@Override
		public void onCreate(Bundle state)
		{
			super.onCreate(state);
			setToolbarTitle(R.string.Audio508303_activity_title);
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			stub.inflate();
			adLoadsDuringCreate = adLoads;
		}

		@Override
		public void onDelayedAdLoad()
		{
			super.onDelayedAdLoad();
			adLoads++;
		}

		@Override
		protected void onToolbarSwatchReady(int color, int secondaryColor)
		{
			if (color != -1)
				((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(color);
			((LinearLayout) findViewById(R.id.music_controls)).setTag(secondaryColor);
		}

		@Override
		protected void setContentView()
		{
			setContentView(R.layout.audio_main);
		}

		@Override
		public String[] getParentClassNamesArray()
		{
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable()
		{
			return helper.isParentReachable(this, "material");
		}

		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return null;
		}

		@Override
		protected String getActivityTypeForAnalytics()
		{
			return null;
		}

		@Override
		protected boolean getHandleCustomWindowColor()
		{
			return false;
		}

		@Override
		protected boolean isDetailActivity()
		{
			return false;
		}
	}

	@Test
	public void screenGetsToolbarTitleUpSwatchAndDelayedAdThenUpOpensTheParent()
	{
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio508303_activity_title), toolbar.getTitle().toString());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// the swatch (the toolbar colour) reaches the control bar the subclass inflated
		View controls = screen.findViewById(R.id.music_controls);
		assertEquals(screen.getResources().getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
		assertEquals(0xffffffff, controls.getTag());
		assertEquals(0, screen.adLoadsDuringCreate);
		assertEquals(1, screen.adLoads);

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void themeColoursComeFromTheToolbarThemeOrFallBack()
	{
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		int overlay = ThemeUtils.getThemeResId(screen, R.attr.toolbar_theme);
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
		assertEquals(Color.WHITE, ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(screen, overlay)));
		assertEquals(screen.getResources().getColor(R.color.primary), ThemeUtils.resolveColor(screen, R.attr.colorPrimary));

		// a theme without toolbar_theme gives 0; one without text colours gives the fallback
		android.content.res.Resources.Theme plain = screen.getResources().newTheme();
		plain.applyStyle(R.style.Theme_AppCompat_Light_NoActionBar, true);
		assertEquals(0, ThemeUtils.getThemeResId(new ContextThemeWrapper(screen, plain), R.attr.toolbar_theme));
		Context bare = new ContextThemeWrapper(screen, screen.getResources().newTheme());
		assertEquals(0x12345678, ThemeUtils.getSecondaryColor(bare, 0x12345678));
	}

	@Test
	public void timesAreMinutesAndSeconds()
	{
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("75:10", TimeFormatter.format(4510000));
	}

	@Test
	public void blinkTimerRunsEveryPeriodUntilStopped()
	{
		final int[] runs = {0};
		BlinkTimer timer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				runs[0]++;
			}
		});
		timer.start();
		timer.start(); // a second start does not double the ticks
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runs[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * BlinkTimer.PERIOD_MS));
		assertEquals(3, runs[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * BlinkTimer.PERIOD_MS));
		assertEquals(3, runs[0]);
	}
}
