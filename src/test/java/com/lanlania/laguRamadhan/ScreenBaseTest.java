/*
 * Checks three small screen helpers: colours and resource ids resolved from themes, with 0 or a
 * given fallback when the attribute is absent; millisecond times written as minutes and seconds;
 * and a repeating timer driven by the main looper.
 */
package com.lanlania.laguRamadhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest
{
	@Test
	public void themeColoursComeFromTheToolbarThemeOrFallBack()
	{
		MainActivity screen = Robolectric.setupActivity(MainActivity.class);
		int overlay = ThemeUtils.getThemeResId(screen, R.attr.toolbar_theme);
		// The launcher screen's theme names the dark action-bar overlay as its toolbar theme, and
		// that overlay's primary colour is white.
		assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, overlay);
		assertEquals(Color.WHITE, ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(screen, overlay)));
		assertEquals(screen.getResources().getColor(R.color.primary), ThemeUtils.resolveColor(screen, R.attr.colorPrimary));

		// a theme without toolbar_theme gives 0; one without text colours gives the fallback
		android.content.res.Resources.Theme plain = screen.getResources().newTheme();
		plain.applyStyle(R.style.Theme_AppCompat_Light_NoActionBar, true);
		// A plain AppCompat theme lacks the app's toolbar_theme attribute, so the lookup gives 0.
		assertEquals(0, ThemeUtils.getThemeResId(new ContextThemeWrapper(screen, plain), R.attr.toolbar_theme));
		Context bare = new ContextThemeWrapper(screen, screen.getResources().newTheme());
		// A theme with no style applied has no text colours, so the fallback passed in comes back
		// unchanged.
		assertEquals(0x12345678, ThemeUtils.getSecondaryColor(bare, 0x12345678));
	}

	@Test
	public void timesAreMinutesAndSeconds()
	{
		// Partial seconds are dropped: 999 ms is still 0:00.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		// Minutes are never folded into hours: 4510000 ms is 4510 s, which is 75 min 10 s.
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
		// The first tick runs as soon as the looper idles, without waiting a period.
		assertEquals(1, runs[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * BlinkTimer.PERIOD_MS));
		// Two more periods give two more ticks, three in all.
		assertEquals(3, runs[0]);
		timer.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * BlinkTimer.PERIOD_MS));
		// After stop, ten further periods add nothing.
		assertEquals(3, runs[0]);
	}
}
