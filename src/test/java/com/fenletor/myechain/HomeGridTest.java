/*
 * Runs Robolectric tests on the home screen's icon grid, repeating each grid test for both home
 * activities in HOMES after freshInstall(). Each test builds a home holding chosen keytags with
 * home(), then drives long presses, drags, flings and taps through the AppTest helpers. Views are
 * checked directly. Positions and counts are read from the DataOperations singleton, calling
 * loadKeytags() first where the test needs what was stored. The last two tests write the tags file
 * themselves with saveTags() before launching.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.fenletor.myechainfree.R;

@RunWith(RobolectricTestRunner.class)
public class HomeGridTest extends AppTest {

	/**
	 * Java can't create a Class<? extends Activity>[] directly, so a raw Class array is assigned,
	 * which is what the warning is about; the free home comes first, then the full one.
	 */
	@SuppressWarnings("unchecked")
	static final Class<? extends Activity>[] HOMES = new Class[] {com.fenletor.myechainfree.Index.class, Index.class};

	/**
	 * The keytags share one company and format and differ only in barcode, which is 1000 followed
	 * by the index: for count 3 these are 10000, 10001 and 10002.
	 */
	private static Keytag[] keytags(int count) {
		Keytag[] tags = new Keytag[count];
		for (int i = 0; i < count; i++) tags[i] = keytag(310, "Book Nook", "1000" + i, "CODE_128");
		return tags;
	}

	@Test
	public void aLongPressStartsDeleteModeAndATapOnTheGridEndsIt() throws Exception {
		for (Class<? extends Activity> home : HOMES) {
			freshInstall();
			Activity index = home(home, keytags(2));
			// A long press on one icon must start the animation and show the delete badge on every
			// icon, not just the pressed one.
			icon(index, 0).image.performLongClick();
			for (int i = 0; i < 2; i++) {
				assertNotNull(icon(index, i).image.getAnimation());
				assertEquals(View.VISIBLE, icon(index, i).deleteIcon.getVisibility());
			}
			tapGrid(index, 160, 250);
			for (int i = 0; i < 2; i++) {
				assertNull(icon(index, i).image.getAnimation());
				assertEquals(View.INVISIBLE, icon(index, i).deleteIcon.getVisibility());
			}
		}
	}

	@Test
	public void aDraggedIconSnapsToItsSlotAndPushesTheOthersOn() throws Exception {
		for (Class<? extends Activity> home : HOMES) {
			freshInstall();
			Activity index = home(home, keytags(3));
			ImageView third = icon(index, 2).image;
			third.performLongClick();
			// The third icon is pressed at x 10 and dragged 100 pixels left. Afterwards the stored
			// order must put the dragged keytag in slot 0 and push the first two to slots 1 and 2.
			touch(third, new float[] {10, 10}, new float[] {-90, 10}, new float[] {-90, 10}, new float[] {10, 10});

			DataOperations datao = DataOperations.sharedDataOperations();
			datao.loadKeytags();
			assertEquals(1, datao.keytags.get(0).gridIndex);
			assertEquals(2, datao.keytags.get(1).gridIndex);
			assertEquals(0, datao.keytags.get(2).gridIndex);
		}
	}

	@Test
	public void theDeleteBadgeAsksThenRemovesAndTheOtherIconsStillOpenTheirKeytags() throws Exception {
		for (Class<? extends Activity> home : HOMES) {
			freshInstall();
			Keytag family = new Keytag();
			family.isRXCard = family.isFamCard = true;
			family.date_created = "2012-08-13 9:0:0";
			Activity index = home(home, family, keytag(310, "Book Nook", "111", "CODE_128"), keytag(101, "Starbucks", "222", "CODE_128"));
			icon(index, 0).image.performLongClick();

			touch(icon(index, 0).deleteIcon, new float[] {5, 5}, new float[] {5, 5});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Are you sure you want to delete your family's prescription discount card?", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();

			touch(icon(index, 1).deleteIcon, new float[] {5, 5}, new float[] {5, 5});
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// Three keytags less the confirmed Book Nook leaves two, both in the stored list and
			// as views in the grid.
			assertEquals(2, DataOperations.sharedDataOperations().keytags.size());
			assertEquals(2, ((ViewGroup) index.findViewById(R.id.button_container)).getChildCount());

			tapGrid(index, 160, 250);
			// With Book Nook gone, icon 1 is the Starbucks keytag, so barcode 222 shows that the
			// remaining icons still open their own keytags.
			tapIcon(index, 1);
			assertEquals("222", DataOperations.sharedDataOperations().selectedKeytag.barcode);

			// the removed icon leaves its slot free for the next drag
			ImageView first = icon(index, 0).image;
			first.performLongClick();
			// The family card is dragged 100 pixels right into slot 1, and the Starbucks keytag is
			// pushed on to slot 2.
			touch(first, new float[] {10, 10}, new float[] {110, 10}, new float[] {10, 10});
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.loadKeytags();
			assertEquals(1, datao.keytags.get(0).gridIndex);
			assertEquals(2, datao.keytags.get(1).gridIndex);
		}
	}

	/**
	 * Returns the index of the page dot whose pixel (4,4) is white, or the last such dot if
	 * several are, and -1 if none is; it fails the test when the dots are hidden.
	 */
	private static int markedDot(Activity index) {
		ViewGroup dots = (ViewGroup) index.findViewById(R.id.page_control);
		assertEquals(View.VISIBLE, dots.getVisibility());
		int marked = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			BitmapDrawable dot = (BitmapDrawable) ((ImageView) dots.getChildAt(i)).getDrawable();
			if (dot.getBitmap().getPixel(4, 4) == Color.WHITE) marked = i;
		}
		return marked;
	}

	@Test
	public void moreIconsThanAPageHoldGiveMorePagesWithDotsAndAFlingMovesOne() throws Exception {
		for (Class<? extends Activity> home : HOMES) {
			freshInstall();
			Activity index = home(home, keytags(10));
			// Ten icons need two pages, so the container is 640 pixels wide, two dots are shown
			// and the first is marked.
			assertEquals(640, index.findViewById(R.id.button_container).getLayoutParams().width);
			assertEquals(2, ((ViewGroup) index.findViewById(R.id.page_control)).getChildCount());
			assertEquals(0, markedDot(index));

			// A leftward swipe from x 300 to x 20 along y 345 moves on to page 1; the mirror swipe
			// moves back to page 0.
			touch(index.findViewById(R.id.button_container), new float[] {300, 345}, new float[] {200, 345}, new float[] {100, 345}, new float[] {20, 345});
			assertEquals(1, markedDot(index));
			touch(index.findViewById(R.id.button_container), new float[] {20, 345}, new float[] {100, 345}, new float[] {200, 345}, new float[] {300, 345});
			assertEquals(0, markedDot(index));
		}
	}

	@Test
	public void theFreeHomeScreensAdAndBuyButtonOpenTheStorePage() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		// The first start is ended, so the checks run on a second start of the free home.
		controller.pause().stop().destroy();
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		for (int view : new int[] {R.id.buy_button, R.id.our_ad}) {
			index.findViewById(view).performClick();
			// Each view must start an ACTION_VIEW intent for the full app's store page, taken one
			// at a time from the started activities.
			Intent store = shadowOf(index).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("https://market.android.com/details?id=com.fenletor.myechain", store.getDataString());
		}
		assertEquals(View.INVISIBLE, launch(Index.class).findViewById(R.id.our_ad).getVisibility());
	}

	/**
	 * Writes the keytags as a JSON array of their jsonRepresentation() into the app's private file
	 * named tags (mode 0 is MODE_PRIVATE), replacing any earlier content.
	 */
	private static void saveTags(Keytag... tags) throws Exception {
		JSONArray saved = new JSONArray();
		for (Keytag tag : tags) saved.put(tag.jsonRepresentation());
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("tags", 0)) {
			out.write(saved.toString().getBytes());
		}
	}

	@Test
	public void keytagsSharingACreationDateGetDatesOfTheirOwnOnce() throws Exception {
		Keytag first = keytag(310, "Book Nook", "1", "CODE_128");
		Keytag second = keytag(101, "Starbucks", "2", "CODE_128");
		// Two keytags share a creation date; on the first launch the first keeps it and the second
		// must be given another.
		second.date_created = first.date_created;
		saveTags(first, second);
		launch(com.fenletor.myechainfree.Index.class);
		DataOperations datao = DataOperations.sharedDataOperations();
		assertEquals(first.date_created, datao.keytags.get(0).date_created);
		assertNotEquals(first.date_created, datao.keytags.get(1).date_created);

		controller.pause().stop().destroy();
		// The same clashing pair is written again, and this time both keep the shared date, so a
		// new date is handed out on one launch only.
		saveTags(first, second);
		launch(com.fenletor.myechainfree.Index.class);
		assertEquals(first.date_created, DataOperations.sharedDataOperations().keytags.get(1).date_created);
	}
}
