/*
 * Checks that each home screen's first launch writes a non-empty companies file and shows its
 * welcome dialog and instructions over an empty grid. A restart must then read the companies from
 * that file and show no dialog.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.fenletor.myechainfree.R;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTest {

	private void freshInstallThenRestart(Class<? extends Activity> home) throws Exception {
		Activity index = launch(home);
		File companies = index.getFileStreamPath("companies");
		assertTrue(companies.length() > 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, index.findViewById(R.id.welcome_inst_1).getVisibility());
		assertEquals(0, ((android.view.ViewGroup) index.findViewById(R.id.button_container)).getChildCount());
		tapBand(index, 0.9f);
		assertEquals(Account.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();

		// started again, the companies come from the file
		String saved = new String(java.nio.file.Files.readAllBytes(companies.toPath()));
		// Renaming Book Nook to Book Barn in the saved file marks this copy, so finding Book Barn
		// after the restart can only come from the file.
		java.nio.file.Files.write(companies.toPath(), saved.replace("Book Nook", "Book Barn").getBytes());
		// Cleared so that the null check below sees only dialogs from the second launch.
		ShadowDialog.reset();
		launch(home);
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(DataOperations.sharedDataOperations().companyWithName("Book Barn"));
	}

	@Test
	public void freeHomeScreenFirstLaunchAndRestart() throws Exception {
		freshInstallThenRestart(com.fenletor.myechainfree.Index.class);
	}

	@Test
	public void fullHomeScreenFirstLaunchAndRestart() throws Exception {
		freshInstallThenRestart(Index.class);
	}
}
