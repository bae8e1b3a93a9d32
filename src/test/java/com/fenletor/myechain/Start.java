/*
 * Launches one screen through the launcher intent the package manager resolves, lets its delayed
 * work run, and saves what it draws.
 */
package com.fenletor.myechain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a tap on its icon would: the activity the manifest marks MAIN/LAUNCHER, or
 * with -Dstart.full=true the full version's home screen. Its delayed work runs, then the screen
 * is written to a PNG under target/. Not part of the test run (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Boolean.getBoolean is true only when start.full equals true, ignoring case. setClassName
		// keeps the launcher intent's action and category but points it at the full Index.
		if (Boolean.getBoolean("start.full")) intent.setClassName(context, Index.class.getName());
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);

		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// The paused main looper runs only the work that falls due within this one simulated
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The file is named after the fully qualified class name, e.g.
		// target/com.fenletor.myechain.Index.png. The target folder must already exist, or
		// FileOutputStream throws.
		File file = new File("target", screen.getName() + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file);
	}
}
