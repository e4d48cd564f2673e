/*
 * Runs as a single JUnit test under Robolectric. It creates MainActivity and can swap in another
 * activity by class name, then runs the started services for a while. Finally it lays out the
 * decor view at a fixed 1080×1920, prints its visible texts and saves a PNG. ScreenHost is told of
 * the bound services before the screen is built, and runStartedServices comes after the screen is
 * set up, so services that setup starts are run too.
 */
package com.lanlania.laguRamadhan;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host (README): the launcher, then the screen named by
 * -Dscreen (a class name) if given; prints the texts shown and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		String screen = System.getProperty("screen", "");
		if (screen.length() > 0)
		{
			// The host's part of bindService: the screens bind the real services
			ScreenHost.boundPlayer();
			ScreenHost.boundCache();
			// The screen name is relative to the app package, so -Dscreen=SomeActivity names the
			// package's SomeActivity; a class that is not an Activity fails in asSubclass.
			Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).setup().get();
		}
		runStartedServices(activity.getApplication());
		View root = activity.getWindow().getDecorView();
		// Exact specs force a 1080×1920 frame whatever the default display, and the bitmap is the
		// same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or this throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote target/screen.png");
	}

	/** The host's part of startService: runs the services the app started, for a few seconds. */
	private static void runStartedServices(Application app) throws Exception
	{
		// Polls for five seconds, pausing 100 ms between rounds, so services started later by
		// other services or by posted work are run as well.
		long end = System.currentTimeMillis() + 5000;
		int startId = 0;
		while (System.currentTimeMillis() < end)
		{
			Intent started;
			while ((started = Shadows.shadowOf(app).getNextStartedService()) != null)
			{
				// Robolectric lists the bind intents too
				if (ScreenHost.isBind(started))
					continue;
				Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
				// Each intent gets a new service instance, created and started once with a rising
				// startId; none is destroyed.
				Robolectric.buildService(type, started).create().startCommand(0, ++startId);
			}
			// Runs the work posted to the main looper, such as toasts and other handler callbacks
			// from the services.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Walks the tree depth-first in child order, printing only shown TextViews that have text.
	 */
	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
