package com.fenletor.myechain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.fenletor.myechainfree.R;

/**
 * Starts the app's screens as Android would, and lets their delayed work run.
 */
public abstract class AppTest {

	protected ActivityController<? extends Activity> controller;

	@Before
	public void freshProcess() {
		DataOperations.singleton = null;
		UIHelper.singleton = null;
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		ActivityController<T> started = Robolectric.buildActivity(screen).setup();
		controller = started;
		idle();
		return started.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Taps the home screen's bottom band at the given fraction of its width. */
	protected static void tapBand(Activity index, float across) {
		View container = index.findViewById(R.id.button_container);
		UIHelper ui = UIHelper.sharedUIHelper();
		float x = ui.screenWidth * across;
		float y = ui.screenHeight - ui.topNavHeight - ui.admobHeight - ui.bottomControlsHeight / 2f;
		long now = SystemClock.uptimeMillis();
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}
}
