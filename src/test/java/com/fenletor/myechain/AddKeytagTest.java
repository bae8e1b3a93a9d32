/*
 * Walks the add-keytag flow from the home screen through the company list, the scanner and the
 * AddTag form, using AppTest to start screens and feed the camera a drawn barcode frame. The tests
 * check the list's order, its search and its fast-scroll sections, and an accented name sorting
 * last. They also cover one company that skips the scanner, a keytag with no company, and a plain
 * scan whose result stays on the scanner screen.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenletor.myechainfree.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class AddKeytagTest extends AppTest {

	/**
	 * This is the company list's ListView, whose adapter items are the company names as Strings.
	 */
	private static ListView list(Activity companyList) {
		return (ListView) companyList.findViewById(R.id.list_view);
	}

	/**
	 * Clicks the first item equal to name, with no row view, and returns the screen that the click
	 * started; a name that isn't listed fails the test.
	 */
	private static Activity pick(Activity companyList, String name) throws Exception {
		ListView list = list(companyList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(name)) {
				list.performItemClick(null, i, i);
				return open(companyList);
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void addsAKeytagFromTheHomeScreenThroughTheScanner() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		tapBand(index, 0.1f);
		Activity companies = open(index);
		assertTrue(companies instanceof CompanyList);

		CaptureActivity scanner = (CaptureActivity) pick(companies, "Fresh Basket");
		showCamera(scanner, "4006381333931", BarcodeFormat.EAN_13);
		Activity addTag = open(scanner);
		assertEquals("4006381333931", ((EditText) addTag.findViewById(R.id.barcode)).getText().toString());
		assertEquals("Fresh Basket", ((EditText) addTag.findViewById(R.id.company_name)).getText().toString());

		addTag.findViewById(R.id.done_button).performClick();
		assertTrue(addTag.isFinishing() && scanner.isFinishing() && companies.isFinishing());
		// A full stop-and-restart cycle is run, as when the user comes back to the home screen
		// from the finished screens.
		controller.pause().stop().restart().start().resume();
		idle();

		ViewGroup grid = (ViewGroup) index.findViewById(R.id.button_container);
		assertEquals(1, grid.getChildCount());
		assertEquals(View.INVISIBLE, index.findViewById(R.id.welcome_inst_1).getVisibility());
		Keytag saved = DataOperations.sharedDataOperations().keytags.get(0);
		assertEquals(298, saved.companyId);
		assertEquals("4006381333931", saved.barcode);
		assertEquals("EAN_13", saved.zxing_type);
	}

	@Test
	public void searchKeepsTheNamesHoldingTheTextIgnoringCase() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		Activity companies = launch(CompanyList.class);
		assertEquals("7 Day Pharmacy", list(companies).getAdapter().getItem(0));
		assertEquals("apple Orchard Market", list(companies).getAdapter().getItem(1));
		EditText search = (EditText) companies.findViewById(R.id.searchText);
		search.setText("BAS");
		assertEquals(1, list(companies).getAdapter().getCount());
		assertEquals("Fresh Basket", list(companies).getAdapter().getItem(0));
		search.setText("");
		assertEquals(10, list(companies).getAdapter().getCount());
		companies.findViewById(R.id.home_button).performClick();
		assertTrue(companies.isFinishing());
	}

	@Test
	public void theFastScrollIndexCountsTheListedSections() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		SectionIndexer indexer = (SectionIndexer) list(launch(CompanyList.class)).getAdapter();
		// Section letters keep their case ("a"), and names starting with a digit fall under "#".
		assertArrayEquals(new String[] {"#", "a", "B", "C", "F", "M", "Q", "S", "Z"}, indexer.getSections());
		assertEquals(0, indexer.getPositionForSection(0));
		assertEquals(7, indexer.getPositionForSection(7));
		// Section 8 ("Z") starts at position 9, so positions 7 and 8 both belong to section 7
		// ("S").
		assertEquals(9, indexer.getPositionForSection(8));
		assertEquals(0, indexer.getSectionForPosition(0));
		assertEquals(7, indexer.getSectionForPosition(7));
		assertEquals(7, indexer.getSectionForPosition(8));
		assertEquals(8, indexer.getSectionForPosition(9));
	}

	@Test
	public void aNameStartingWithAnAccentedLetterIsListedLastAndCanBePicked() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		Company eclair = new Company();
		eclair.id = 400;
		eclair.name = "\u00c9clair Bakery";
		eclair.photo = "eclair.png";
		// The company is added under key "400" before the list screen is built, so the list reads
		// it.
		DataOperations.sharedDataOperations().localCompanies.put("400", eclair);
		Activity companies = launch(CompanyList.class);
		// "É" gets its own tenth section after "Z", and picking it must leave tempCompany set to
		// this same object.
		assertEquals("\u00c9", ((SectionIndexer) list(companies).getAdapter()).getSections()[9]);
		assertTrue(pick(companies, eclair.name) instanceof CaptureActivity);
		assertSame(eclair, DataOperations.sharedDataOperations().tempCompany);
	}

	@Test
	public void starbucksGoesStraightToTheFormAsPdf417() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		Activity addTag = pick(launch(CompanyList.class), "Starbucks");
		assertTrue(addTag instanceof AddTag);
		assertEquals("PDF_417", DataOperations.sharedDataOperations().tempBarcodeType);
		addTag.findViewById(R.id.cancel_button).performClick();
		assertTrue(addTag.isFinishing());
		assertTrue(DataOperations.sharedDataOperations().keytags.isEmpty());
	}

	@Test
	public void aKeytagForACompanyNotInTheListHasNoCompany() throws Exception {
		launch(com.fenletor.myechainfree.Index.class);
		Activity companies = launch(CompanyList.class);
		companies.findViewById(R.id.add_company_button).performClick();
		// The add-company button opens the scanner with no company chosen, so the saved keytag has
		// companyId -1 and the typed name.
		CaptureActivity scanner = (CaptureActivity) open(companies);
		showCamera(scanner, "CARD-77", BarcodeFormat.CODE_128);
		Activity addTag = open(scanner);
		((EditText) addTag.findViewById(R.id.company_name)).setText("Corner Deli");
		addTag.findViewById(R.id.done_button).performClick();
		Keytag saved = DataOperations.sharedDataOperations().keytags.get(0);
		assertEquals(-1, saved.companyId);
		assertEquals("Corner Deli", saved.companyName);
		assertEquals("CODE_128", saved.zxing_type);
	}

	@Test
	public void aPlainScanShowsItsResultAndAFrameWithNoBarcodeChangesNothing() throws Exception {
		Activity index = launch(com.fenletor.myechainfree.Index.class);
		tapBand(index, 0.5f);
		CaptureActivity scanner = (CaptureActivity) open(index);
		// A null text gives an all-white frame with no barcode, which must leave tempBarcode null
		// and the result hidden.
		showCamera(scanner, null, null);
		assertNull(DataOperations.sharedDataOperations().tempBarcode);
		assertEquals(View.GONE, scanner.findViewById(R.id.result_view).getVisibility());

		showCamera(scanner, "0123456789", BarcodeFormat.CODE_39);
		// A plain scan doesn't set captureTag, so no screen starts and the result shows in place.
		assertNull(shadowOf(scanner).getNextStartedActivity());
		assertEquals(View.VISIBLE, scanner.findViewById(R.id.result_view).getVisibility());
		assertEquals("0123456789", ((TextView) scanner.findViewById(R.id.contents_text_view)).getText().toString());
		assertEquals("CODE_39", ((TextView) scanner.findViewById(R.id.format_text_view)).getText().toString());
		scanner.findViewById(R.id.scanner_info).performClick();
		assertTrue(open(scanner) instanceof ScannerInfo);
	}
}
