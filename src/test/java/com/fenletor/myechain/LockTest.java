/*
 * Exercises the PIN lock: creating and removing it from the Account screen, a locked home screen
 * that keeps its grid empty until verification, the two-minute rule for showing the lock again,
 * and submitting from the keyboard. PINs are typed into lockText and confirmText and sent with the
 * done button. The stored PIN is checked through the DataOperations singleton.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.fenletor.myechainfree.R;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends AppTest {

	/**
	 * Fills both PIN fields, presses done, then calls idle() before returning. Removal and
	 * verification leave the confirm field empty.
	 */
	private static void enter(Activity lockInput, String pin, String confirm) {
		((EditText) lockInput.findViewById(R.id.lockText)).setText(pin);
		((EditText) lockInput.findViewById(R.id.confirmText)).setText(confirm);
		lockInput.findViewById(R.id.done_button).performClick();
		idle();
	}

	/**
	 * Opens the Account screen from the free home with tapBand(index, 0.9f) and returns its
	 * controller, so a test can pause and resume that screen.
	 */
	private ActivityController<? extends Activity> account() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		tapBand(index, 0.9f);
		return openController(index);
	}

	@Test
	public void accountCreatesThenRemovesThePin() throws Exception {
		ActivityController<? extends Activity> accountScreen = account();
		Activity account = accountScreen.get();
		account.findViewById(R.id.lockButton).performClick();
		Activity create = open(account);
		// A mismatch keeps the form open with a message; matching entries close it and store 1234.
		enter(create, "1234", "1235");
		assertTrue(dialogMessage().startsWith("Passwords do not match"));
		assertFalse(create.isFinishing());
		enter(create, "1234", "1234");
		assertTrue(create.isFinishing());
		assertTrue(DataOperations.sharedDataOperations().checkLock("1234"));

		// The Account screen is paused and resumed before the second press, after which the same
		// lock button opens the form with the delete extra.
		accountScreen.pause().resume();
		account.findViewById(R.id.lockButton).performClick();
		Activity remove = open(account);
		assertTrue(remove.getIntent().hasExtra("delete"));
		enter(remove, "9999", "");
		assertTrue(dialogMessage().startsWith("Incorrect password"));
		enter(remove, "1234", "");
		assertTrue(remove.isFinishing());
		assertEquals("", DataOperations.sharedDataOperations().lock);
	}

	@Test
	public void aHomeScreenStartedWithAPinLoadsItsGridOnlyOnceVerified() throws Exception {
		home(keytag(310, "Book Nook", "1", "CODE_128"));
		DataOperations.sharedDataOperations().saveLock("1234");
		controller.pause().stop().destroy();

		Activity index = launch(com.fenletor.myechainfree.Index.class);
		ViewGroup grid = (ViewGroup) index.findViewById(R.id.button_container);
		// With a PIN stored, the restarted home must start verification and leave its grid empty
		// until the result comes back.
		assertEquals(0, grid.getChildCount());
		Intent verifying = shadowOf(index).peekNextStartedActivityForResult().intent;
		Activity lockInput = open(index);
		assertEquals(View.INVISIBLE, lockInput.findViewById(R.id.cancel_button).getVisibility());

		lockInput.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogMessage().contains("currently locked"));
		enter(lockInput, "4321", "");
		assertTrue(dialogMessage().startsWith("Incorrect password"));
		assertFalse(lockInput.isFinishing());

		enter(lockInput, "1234", "");
		assertTrue(lockInput.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(lockInput).getResultCode());
		// Robolectric does not pass a finished activity's result back to its caller, so the result
		// is handed to the home by hand with the request intent peeked earlier; only then does the
		// grid get its one icon.
		shadowOf(index).receiveResult(verifying, shadowOf(lockInput).getResultCode(), shadowOf(lockInput).getResultIntent());
		idle();
		assertEquals(1, grid.getChildCount());
	}

	@Test
	public void twoMinutesAwayShowTheLockAndLessOrTheAppsOwnScreensDoNot() throws Exception {
		ActivityController<? extends Activity> accountScreen = account();
		Activity account = accountScreen.get();
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.saveLock("1234");
		shadowOf(account).clearNextStartedActivities();

		// Leaving for the app's own register screen must not set lostFocusDate, so no lock time
		// starts.
		account.findViewById(R.id.registerButton).performClick();
		accountScreen.pause();
		assertNull(datao.lostFocusDate);
		accountScreen.resume();
		// Started activities are cleared after each step, so the later check sees only what the
		// resume itself starts.
		shadowOf(account).clearNextStartedActivities();

		accountScreen.pause();
		// 119000 ms is one second short of two minutes, so resuming starts nothing. At 120000 ms,
		// exactly two minutes, LockInput opens with the verify extra.
		datao.lostFocusDate = new Date(new Date().getTime() - 119000);
		accountScreen.resume();
		assertNull(shadowOf(account).getNextStartedActivity());

		accountScreen.pause();
		datao.lostFocusDate = new Date(new Date().getTime() - 120000);
		accountScreen.resume();
		Intent lock = shadowOf(account).getNextStartedActivity();
		assertEquals(LockInput.class.getName(), lock.getComponent().getClassName());
		assertTrue(lock.hasExtra("verify"));
	}

	@Test
	public void doneOnTheKeyboardSubmitsThePin() throws Exception {
		Activity account = account().get();
		account.findViewById(R.id.lockButton).performClick();
		Activity create = open(account);
		((EditText) create.findViewById(R.id.lockText)).setText("2468");
		EditText confirm = (EditText) create.findViewById(R.id.confirmText);
		confirm.setText("2468");
		// The keyboard's done action on the confirm field submits like the done button, closing
		// the form and storing 2468.
		confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(create.isFinishing());
		assertTrue(DataOperations.sharedDataOperations().checkLock("2468"));
	}
}
