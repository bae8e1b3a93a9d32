/*
 * Drives the account screens of the free app through Robolectric: registering after the terms,
 * signing in, a refused verification, syncing between two installs, and the RX cards added after
 * sign-in. Accounts are made through the real DataOperations requests, and waitFor lets the
 * background work and main looper run until each result shows. Most checks read the newest alert
 * dialog or the visibility of the account screen's buttons. Three tests instead call the tasks'
 * onPostExecute directly with made-up JSON, so a chosen answer is handled without any request.
 * AppTest resets the singletons before each test.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.fenletor.myechainfree.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

	private static int accounts;

	private static String newEmail() {
		return "user" + (++accounts) + "-" + System.nanoTime() + "@mail.example";
	}

	/**
	 * Only the newest dialog is checked, and only the start of its message, so it is false before
	 * any dialog has been shown or after the shown one is dismissed.
	 */
	private static boolean showing(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && dialogMessage().startsWith(message);
	}

	private static boolean visible(Activity screen, int view) {
		return screen.findViewById(view).getVisibility() == View.VISIBLE;
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** An account made through DataOperations, then signed out again, as a second phone would find it. */
	private static String existingAccount(String password) throws Exception {
		String email = newEmail();
		DataOperations datao = DataOperations.sharedDataOperations();
		// The password is given twice so the verify check passes; waitFor holds until
		// checkForAccount reports the new account before the credentials are dropped and reloaded.
		datao.createNewAccount(new JSONObject().put("email", email).put("password", password).put("password_verify", password));
		waitFor(() -> datao.checkForAccount());
		datao.clearCredentials();
		datao.loadCredentials();
		return email;
	}

	/** Signs in through DataOperations, as SignIn does. */
	private static void signIn(String email, String password) throws Exception {
		DataOperations.sharedDataOperations().signIn(new JSONObject().put("email", email).put("password", password));
		waitFor(() -> DataOperations.sharedDataOperations().checkForAccount());
	}

	/**
	 * A tap at nine tenths across the bottom band opens the account screen; the controller is
	 * returned so a test can pause and resume that screen.
	 */
	private ActivityController<? extends Activity> account(Activity index) throws Exception {
		tapBand(index, 0.9f);
		return openController(index);
	}

	@Test
	public void registerAfterTheTermsShowsTheServersMessageThenOpensTheAccount() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		String taken = existingAccount("pw");
		Activity account = account(index).get();
		assertTrue(visible(account, R.id.registerButton) && visible(account, R.id.signInButton));
		account.findViewById(R.id.registerButton).performClick();
		Activity terms = open(account);
		assertEquals("file:///android_asset/terms.html", shadowOf((WebView) terms.findViewById(R.id.web_view)).getLastLoadedUrl());
		terms.findViewById(R.id.agree).performClick();
		assertTrue(terms.isFinishing());
		Activity register = open(terms);
		assertTrue(register instanceof Register);

		String email = newEmail();
		type(register, R.id.emailText, email);
		type(register, R.id.passwordText, "secret");
		type(register, R.id.confirmText, "secrets");
		register.findViewById(R.id.done_button).performClick();
		waitFor(() -> showing("The passwords do not match."));
		// The first message is dismissed, as a user would, before the retry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// a second failure shows its own message
		type(register, R.id.emailText, taken);
		// The confirmation now matches, so the taken email is the only thing wrong.
		type(register, R.id.confirmText, "secret");
		register.findViewById(R.id.done_button).performClick();
		waitFor(() -> showing("An account with this email already exists."));

		type(register, R.id.emailText, email);
		register.findViewById(R.id.done_button).performClick();
		waitFor(() -> register.isFinishing());
		DataOperations datao = DataOperations.sharedDataOperations();
		assertEquals(email, datao.user);
		assertNotNull(datao.user_id);
		assertTrue(visible(account, R.id.syncButton));
		assertFalse(visible(account, R.id.signInButton));

		// the terms come only once
		datao.clearCredentials();
		account.findViewById(R.id.signInButton).performClick();
		assertTrue(open(account) instanceof SignIn);
	}

	@Test
	public void aDoubleTapSendsOneRegistrationAndARebuiltScreenEndsTheOldOnesWait() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		String taken = existingAccount("pw");
		List<Runnable> requests = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<Register> screen = Robolectric.buildActivity(Register.class).setup();
		Register register = screen.get();
		type(register, R.id.emailText, taken);
		type(register, R.id.passwordText, "pw");
		type(register, R.id.confirmText, "pw");
		register.findViewById(R.id.done_button).performClick();
		register.findViewById(R.id.done_button).performClick();
		// idle lets the clicks' posted work run before the queue is counted.
		idle();
		assertEquals(1, requests.size());

		screen.recreate();
		requests.get(0).run();
		waitFor(() -> showing("An account with this email already exists."));
		assertFalse(register.signingUp);
	}

	@Test
	public void answersTheStandInNeverGivesAreShownOrKept() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		DataOperations datao = DataOperations.sharedDataOperations();
		// A Register screen is started before the answer arrives, as during a real sign-up; SignIn
		// is started the same way below.
		Robolectric.buildActivity(Register.class).setup();
		datao.new ARegisterTask().onPostExecute(new JSONObject().put("success", false).put("msg", "Sign-ups are closed.").toString());
		waitFor(() -> showing("Sign-ups are closed."));

		Robolectric.buildActivity(SignIn.class).setup();
		for (String message : new String[] {"Wrong email or password.", "This account is locked."}) {
			datao.new ASignInTask().onPostExecute(new JSONObject().put("authenticated", false).put("msg", message).toString());
			waitFor(() -> showing(message));
		}

		JSONObject custom = new JSONObject().put("company", JSONObject.NULL).put("name", "Corner Deli").put("barcode", "77");
		datao.new ASyncTagsTask().onPostExecute(new JSONObject().put("success", true).put("tags", new JSONArray().put(custom)).toString());
		assertEquals(-1, datao.keytags.get(0).companyId);
		assertEquals("Corner Deli", datao.keytags.get(0).companyName);
	}

	@Test
	public void aSignedInUserWithOneRxCardGetsTheOtherOnTheGrid() throws Exception {
		// Each home screen class gets a fresh install holding an RX family card and one keytag;
		// signing in and resuming must add only the pet card, so there are 2 + 1 = 3 keytags and 3
		// icons.
		for (Class<? extends Activity> home : HomeGridTest.HOMES) {
			freshInstall();
			Keytag family = new Keytag();
			family.isRXCard = family.isFamCard = true;
			family.date_created = "2012-08-13 9:0:0";
			Activity index = home(home, family, keytag(310, "Book Nook", "111", "CODE_128"));
			signIn(existingAccount("pw"), "pw");
			// The RX cards are checked when the home screen resumes, which the count below depends
			// on.
			controller.pause().resume();
			idle();
			assertEquals(3, DataOperations.sharedDataOperations().keytags.size());
			assertEquals(3, ((android.view.ViewGroup) index.findViewById(R.id.button_container)).getChildCount());
		}
	}

	@Test
	public void signInWithTheRightPasswordAndAWrongOne() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		String email = existingAccount("pass1");
		Activity account = account(index).get();
		account.findViewById(R.id.signInButton).performClick();
		Activity terms = open(account);
		terms.findViewById(R.id.disagree).performClick();
		assertTrue(terms.isFinishing());
		assertNull(shadowOf(terms).getNextStartedActivity());

		account.findViewById(R.id.signInButton).performClick();
		terms = open(account);
		terms.findViewById(R.id.agree).performClick();
		Activity signIn = open(terms);
		type(signIn, R.id.emailText, email);
		type(signIn, R.id.passwordText, "wrong");
		signIn.findViewById(R.id.done_button).performClick();
		waitFor(() -> showing("Wrong email or password."));
		assertFalse(DataOperations.sharedDataOperations().checkForAccount());

		type(signIn, R.id.passwordText, "pass1");
		signIn.findViewById(R.id.done_button).performClick();
		waitFor(() -> signIn.isFinishing());
		assertEquals(email, DataOperations.sharedDataOperations().user);
		assertTrue(visible(account, R.id.syncButton));
	}

	@Test
	public void aRefusedVerificationBringsBackTheSignInViewAndACancelledSignInKeepsIt() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		String email = existingAccount("right");
		DataOperations datao = DataOperations.sharedDataOperations();
		// The saved password differs from the account's "right", so the verification the account
		// screen runs on opening is refused.
		datao.saveCredentials(new JSONObject().put("user", email).put("password", "changed").put("phone_id", "p"));
		ActivityController<? extends Activity> accountController = account(index);
		Activity account = accountController.get();
		waitFor(() -> showing("Account Verification Failed"));
		assertTrue(visible(account, R.id.signInButton));
		assertFalse(visible(account, R.id.syncButton));
		assertFalse(datao.checkForAccount());

		account.findViewById(R.id.signInButton).performClick();
		Activity terms = open(account);
		terms.findViewById(R.id.agree).performClick();
		Activity signIn = open(terms);
		// A cancelled sign-in must leave the signed-out buttons in place, even after the account
		// screen is paused and resumed.
		signIn.findViewById(R.id.cancel_button).performClick();
		assertTrue(signIn.isFinishing());
		accountController.pause().resume();
		assertTrue(visible(account, R.id.signInButton));
		assertFalse(visible(account, R.id.syncButton));
	}

	private static void sync(Activity account, String result) throws Exception {
		// Clearing the dialogs first keeps a message from an earlier sync from satisfying showing.
		ShadowAlertDialog.reset();
		account.findViewById(R.id.syncButton).performClick();
		waitFor(() -> showing(result));
	}

	@Test
	public void syncedKeytagsComeBackOnASecondPhoneWithNewCompaniesAndLoyaltyCards() throws Exception {
		Keytag books = keytag(310, "Book Nook", "1111", "EAN_8");
		books.local_phone = "555 1234";
		Keytag coffee = keytag(320, "Harbor Coffee", "2222", "CODE_128");
		Keytag movies = keytag(315, "Movie Palace", "3333", "CODE_128");
		home(books, coffee, movies);
		String email = existingAccount("pw");
		signIn(email, "pw");
		Activity account = account(launch(com.fenletor.myechainfree.Index.class)).get();
		sync(account, "Sync Successful");
		assertTrue(visible(account, R.id.lastSync));

		// a second phone signs in to the same account
		freshInstall();
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		signIn(email, "pw");
		account = account(index).get();
		sync(account, "Sync Successful");

		DataOperations datao = DataOperations.sharedDataOperations();
		assertNotNull(datao.getCompanyWithId(320));
		// The test expects the fetched company image under the file name harborcoffee.png, with a
		// non-zero length.
		assertTrue(new File(index.getFilesDir(), "harborcoffee.png").length() > 0);
		controller.pause().resume();
		idle();
		for (Keytag tag : datao.keytags) {
			// The RX cards added after sign-in are skipped, so only the synced keytags are
			// checked.
			if (tag.isRXCard) continue;
			if (tag.companyId == 310) {
				assertEquals("555 1234", tag.local_phone);
				assertEquals("EAN_8", tag.zxing_type);
			}
			assertEquals(tag.companyId == 315 ? 1 : 0, tag.is_loyalty);
		}
		// Positions are looked up because the test doesn't fix the order after sync; a missing
		// company leaves -1, which makes icon fail.
		int coffeeAt = -1, moviesAt = -1;
		for (int i = 0; i < datao.keytags.size(); i++) {
			if (datao.keytags.get(i).companyId == 320) coffeeAt = i;
			if (datao.keytags.get(i).companyId == 315) moviesAt = i;
		}
		assertTrue(icon(index, coffeeAt).imageLoaded);
		assertTrue(tapIcon(index, moviesAt) instanceof LoyaltyCard);
	}

	@Test
	public void aRefusedSyncShowsTheServersMessage() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		signIn(existingAccount("pw"), "pw");
		DataOperations datao = DataOperations.sharedDataOperations();
		Activity account = account(index).get();
		// Changing the password after sign-in makes the server refuse the sync, and the expected
		// text is "Sync Failed", a line break, then the server's message.
		datao.pass = "not the password";
		sync(account, "Sync Failed\nWrong email or password.");
	}

	@Test
	public void theRxCardsAreAddedOnceAndOpenTheirPages() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		signIn(existingAccount("pw"), "pw");
		DataOperations datao = DataOperations.sharedDataOperations();
		controller.pause().resume();
		idle();
		// One resume after sign-in adds the family and pet cards, and a second resume must not add
		// them again, so the count stays at 2.
		assertEquals(2, datao.keytags.size());
		controller.pause().resume();
		idle();
		assertEquals(2, DataOperations.sharedDataOperations().keytags.size());

		for (int i = 0; i < 2; i++) {
			boolean family = datao.keytags.get(i).isFamCard;
			Activity card = tapIcon(index, i);
			assertTrue(family ? card instanceof RXFamily : card instanceof RXPet);
			String url = shadowOf((WebView) card.findViewById(R.id.web_view)).getLastLoadedUrl();
			File page = new File(url.substring("file://".length()));
			assertEquals(family ? "rxcard.html" : "rxpetcard.html", page.getName());
			assertTrue(new String(Files.readAllBytes(page.toPath())).contains("ME00" + datao.user_id));
		}
	}
}
