/*
 * Test base for the app's screens: resets the DataOperations and UIHelper singletons before each
 * test, launches screens with Robolectric, and follows each screen to the next one it asked for.
 * It also draws barcodes into fake camera frames and sends taps and gestures to the home grid. The
 * looper is idled after each step, and waitFor also gives background threads real time.
 */
package com.fenletor.myechain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import com.fenletor.myechainfree.R;

/**
 * Starts the app's screens as Android would, and lets their delayed work run.
 */
public abstract class AppTest {

	/**
	 * Holds the controller of the last screen passed to launch; home and the tests pause and
	 * resume through it.
	 */
	protected ActivityController<? extends Activity> controller;

	@Before
	public void freshProcess() {
		// Nulling the singletons makes the app build new ones, so no state leaks from one test
		// into the next.
		DataOperations.singleton = null;
		UIHelper.singleton = null;
	}

	/** Removes the app's files, as a new install has none. */
	protected void freshInstall() {
		freshProcess();
		// Only entries directly in the files folder are deleted, and File.delete does nothing to a
		// folder that still holds files.
		for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) file.delete();
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		// setup runs the screen through create, start and resume; idle then runs anything those
		// steps posted.
		ActivityController<T> started = Robolectric.buildActivity(screen).setup();
		controller = started;
		idle();
		return started.get();
	}

	/** A keytag as AddTag makes it. */
	protected static Keytag keytag(int companyId, String companyName, String barcode, String zxingType) {
		Keytag tag = new Keytag();
		tag.companyId = companyId;
		tag.companyName = companyName;
		tag.barcode = barcode;
		tag.zxing_type = zxingType;
		// The static counter makes each keytag's local_id, date_created and last_mod unique,
		// ending in :0, then :1, and so on; that matters because the barcode image file is named
		// after date_created.
		tag.local_id = tag.date_created = tag.last_mod = "2012-08-13 10:0:" + (created++);
		return tag;
	}

	private static int created;

	/** Starts the free home screen, saves the keytags and comes back to it, so that its grid shows them. */
	protected Activity home(Keytag... keytags) {
		return home(com.fenletor.myechainfree.Index.class, keytags);
	}

	protected Activity home(Class<? extends Activity> screen, Keytag... keytags) {
		Activity index = launch(screen);
		DataOperations datao = DataOperations.sharedDataOperations();
		// The keytags are added to those already loaded and saved, and the pause and resume make
		// the home screen rebuild its grid from them.
		datao.keytags.addAll(Arrays.asList(keytags));
		datao.saveKeytags();
		controller.pause().resume();
		idle();
		return index;
	}

	/** The icon of the keytag at the given position in datao.keytags. */
	protected static TagWrapper icon(Activity index, int position) {
		ViewGroup grid = (ViewGroup) index.findViewById(R.id.button_container);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i).getTag().equals(position)) return (TagWrapper) grid.getChildAt(i);
		throw new AssertionError("no icon for keytag " + position);
	}

	/** Taps the icon of the keytag at the given position in datao.keytags. */
	protected static Activity tapIcon(Activity index, int position) throws Exception {
		// A down and an up at the same point, 10,10, with no move between, make a tap.
		touch(icon(index, position).image, new float[] {10, 10}, new float[] {10, 10});
		return open(index);
	}

	/** Starts the screen that the given one asked for last. */
	protected static Activity open(Activity from) throws Exception {
		return openController(from).get();
	}

	protected static ActivityController<? extends Activity> openController(Activity from) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call follows the next
		// screen asked for; when none was asked for, the null leads to a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The screen is built with the same intent, so its extras reach the new screen.
		ActivityController<? extends Activity> next = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return next;
	}

	protected static String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Hands the scanner's camera a preview frame whose luminance plane shows the barcode (none if text is null). */
	protected static void showCamera(CaptureActivity scanner, String text, BarcodeFormat format) throws Exception {
		// The scanner's private camera is the one opened in onResume; its preview size sets the
		// frame's dimensions.
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is sized like NV21, width * height bytes of luminance plus half that again;
		// for 640 x 480 that is 460800 bytes, with the first 307200 set to 255 (white).
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		if (text != null) {
			// The barcode is asked at three quarters of the width and half the height, then
			// centred; for 640 x 480 it is asked at 480 x 240, and left and top come from the size
			// the writer returns.
			BitMatrix code = new MultiFormatWriter().encode(text, format, size.width * 3 / 4, size.height / 2);
			int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
			for (int y = 0; y < code.getHeight(); y++)
				for (int x = 0; x < code.getWidth(); x++)
					if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
		}
		// The frame goes to the scanner's onPreviewFrame, and idle then runs the work that the
		// result posted.
		shadowOf(camera).invokePreviewCallback(frame);
		idle();
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This allows up to 200 rounds of idling plus 50 ms of real sleep, about ten seconds,
		// because requests finish on other threads; the final check fails the test if the
		// condition never held.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		idle();
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	protected static void idle() {
		// idleFor moves the paused main looper's clock ahead 500 ms and runs every message due by
		// then, delayed ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Taps the home screen's bottom band at the given fraction of its width. */
	protected static void tapBand(Activity index, float across) {
		UIHelper ui = UIHelper.sharedUIHelper();
		// y is the middle of the bottom controls in the container's coordinates; for example, a
		// height of 800 with a 50 top bar, a 50 ad and 100 of controls gives 800 - 50 - 50 - 50 =
		// 650.
		tapGrid(index, ui.screenWidth * across, ui.screenHeight - ui.topNavHeight - ui.admobHeight - ui.bottomControlsHeight / 2f);
	}

	/** Taps the home screen's grid, at a point of the icons' container. */
	protected static void tapGrid(Activity index, float x, float y) {
		View container = index.findViewById(R.id.button_container);
		long now = SystemClock.uptimeMillis();
		// The down and up share one point and are 50 ms apart, which makes a tap.
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Touches a view with the given gesture: a down, then moves, then an up, at view coordinates. */
	protected static void touch(View view, float[]... points) {
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			// The first point is the down and the last the up, with moves between, each 10 ms
			// after the one before; a single point sends only a down.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, action, points[i][0], points[i][1], 0));
		}
		idle();
	}
}
