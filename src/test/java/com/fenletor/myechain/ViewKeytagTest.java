/*
 * Opens a keytag from a home screen with tapIcon and checks what its tab screens show. The barcode
 * image is decoded back with ZXing, so the tests check the code and format actually drawn, not the
 * stored fields. Other tests cover the info screen's phone link, web pages and dialogs, the edit
 * form and its effect on the next image, and the cellfire and loyalty screens. tab() presses a tab
 * button and continues with the screen it opened, so one test can walk through several screens in
 * turn.
 */
package com.fenletor.myechain;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.fenletor.myechainfree.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.google.zxing.common.HybridBinarizer;

@RunWith(RobolectricTestRunner.class)
public class ViewKeytagTest extends AppTest {

	/**
	 * Copies the image view's bitmap into ARGB ints row by row, with the stride equal to the
	 * width. MultiFormatReader then tries every format it knows on a HybridBinarizer of those
	 * pixels; if no code is found, ZXing throws NotFoundException and the test fails.
	 */
	private static Result decodeBarcode(Activity encode) throws Exception {
		Bitmap image = ((BitmapDrawable) ((ImageView) encode.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
	}

	/**
	 * Returns the URL that Robolectric's shadow last recorded as loaded into the screen's
	 * web_view, or null if none was.
	 */
	private static String loadedUrl(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	private static Activity tab(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		return open(screen);
	}

	@Test
	public void tappingAKeytagShowsItsBarcodeAndASecondViewReadsTheCachedImage() throws Exception {
		Keytag tag = keytag(298, "Fresh Basket", "4006381333931", "EAN_13");
		Activity index = home(tag);
		Activity encode = tapIcon(index, 0);
		assertTrue(encode instanceof EncodeActivity);
		Result shown = decodeBarcode(encode);
		assertEquals("4006381333931", shown.getText());
		assertEquals("EAN_13", shown.getBarcodeFormat().name());
		// The image is also written to a file named by the keytag's date_created.
		assertTrue(encode.getFileStreamPath(tag.date_created).length() > 0);

		// The barcode changes only in memory, yet the second view still decodes the old number, so
		// the image is read from that file rather than encoded again.
		DataOperations.sharedDataOperations().keytags.get(0).barcode = "9780201379624";
		assertEquals("4006381333931", decodeBarcode(tapIcon(index, 0)).getText());
	}

	@Test
	public void eachTabOpensItsScreenForTheKeytag() throws Exception {
		Activity encode = tapIcon(home(keytag(298, "Fresh Basket", "4006381333931", "EAN_13")), 0);
		// Set before the tabs open, so the deals and social URLs carry phone-1 as their user.
		DataOperations.sharedDataOperations().phone_id = "phone-1";

		Activity info = tab(encode, R.id.info_button);
		assertTrue(info instanceof Info);
		// Moving to another tab finishes the screen it left.
		assertTrue(encode.isFinishing());
		info.findViewById(R.id.main_number_button).performClick();
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555-0298", call.getDataString());
		assertEquals("http://www.freshbasket.example", loadedUrl(tab(info, R.id.home_page)));
		assertEquals("http://www.freshbasket.example/stores", loadedUrl(tab(info, R.id.store_locator)));

		Activity deals = tab(info, R.id.deals_button);
		assertEquals("https://www.tagwallet.example/deals.php?id=298&user=phone-1", loadedUrl(deals));
		Activity social = tab(deals, R.id.social_button);
		assertEquals("https://www.keytag-service.example/extras.php?id=298&user=phone-1", loadedUrl(social));
		assertTrue(tab(social, R.id.view_button) instanceof EncodeActivity);
		assertTrue(tab(social, R.id.edit_button) instanceof EditTag);

		social.findViewById(R.id.home_button).performClick();
		assertTrue(social.isFinishing());
	}

	@Test
	public void aKeytagWhoseNameWasChangedStillOpensItsCompanysPages() throws Exception {
		// The local name no longer matches the company's, but company id 298 still gives the same
		// pages as in the test above.
		Activity info = tab(tapIcon(home(keytag(298, "Fresh Basket Main St", "4006381333931", "EAN_13")), 0), R.id.info_button);
		assertEquals("http://www.freshbasket.example", loadedUrl(tab(info, R.id.home_page)));
		assertEquals("http://www.freshbasket.example/stores", loadedUrl(tab(info, R.id.store_locator)));
	}

	@Test
	public void infoHidesWhatTheCompanyLacksAndWithNothingToShowGivesItsDialog() throws Exception {
		Activity index = home(keytag(313, "apple Orchard Market", "12345", "CODE_128"), keytag(316, "Quiet Corner", "12345", "CODE_128"));
		Activity info = tab(tapIcon(index, 0), R.id.info_button);
		// Company 313 lacks a store locator but has a home page, so only that button stays and the
		// no-info dialog must not appear. Company 316 has none of the info, so opening it gives
		// that dialog.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.store_locator).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.home_page).getVisibility());
		assertFalse(dialogMessage().startsWith("There is no info"));

		tab(tapIcon(index, 1), R.id.info_button);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialogMessage().startsWith("There is no info"));
	}

	@Test
	public void editTagSavesItsChangesAndANewCodeTypeGivesANewImage() throws Exception {
		Activity index = home(keytag(310, "Book Nook", "12345670", "CODE_128"));
		Activity encode = tapIcon(index, 0);
		assertEquals("CODE_128", decodeBarcode(encode).getBarcodeFormat().name());
		Activity edit = tab(encode, R.id.edit_button);
		((EditText) edit.findViewById(R.id.company_name)).setText("My books");
		((EditText) edit.findViewById(R.id.local_number)).setText("555 7000");
		((Spinner) edit.findViewById(R.id.code_type)).setSelection(3);
		edit.findViewById(R.id.done_button).performClick();
		assertTrue(edit.isFinishing());

		DataOperations datao = DataOperations.sharedDataOperations();
		datao.loadKeytags();
		Keytag saved = datao.keytags.get(0);
		assertEquals("My books", saved.local_name);
		assertEquals("555 7000", saved.local_phone);
		assertEquals("EAN_8", saved.zxing_type);
		// A new code type must give a new image rather than the cached one, so the same number now
		// decodes as EAN_8.
		Result shown = decodeBarcode(tapIcon(index, 0));
		assertEquals("EAN_8", shown.getBarcodeFormat().name());
		assertEquals("12345670", shown.getText());
	}

	@Test
	public void aTypeEditedFromInfoAndANumberEditedAloneShowInTheViewTab() throws Exception {
		Activity index = home(keytag(310, "Book Nook", "12345670", "CODE_128"));
		Activity info = tab(tapIcon(index, 0), R.id.info_button);
		Activity edit = tab(info, R.id.edit_button);
		((Spinner) edit.findViewById(R.id.code_type)).setSelection(3);
		edit.findViewById(R.id.done_button).performClick();
		Activity encode = tab(info, R.id.view_button);
		assertEquals("EAN_8", decodeBarcode(encode).getBarcodeFormat().name());

		edit = tab(encode, R.id.edit_button);
		((EditText) edit.findViewById(R.id.barcode)).setText("96385074");
		edit.findViewById(R.id.done_button).performClick();
		Result shown = decodeBarcode(tapIcon(index, 0));
		assertEquals("EAN_8", shown.getBarcodeFormat().name());
		assertEquals("96385074", shown.getText());
	}

	@Test
	public void aBarcodeTheFormatCantHoldShowsAMessage() throws Exception {
		// Letters can't be encoded as EAN_13, so no image is drawn and the text view explains
		// instead.
		Activity encode = tapIcon(home(keytag(310, "Book Nook", "not digits", "EAN_13")), 0);
		assertNull(((ImageView) encode.findViewById(R.id.image_view)).getDrawable());
		assertTrue(((android.widget.TextView) encode.findViewById(R.id.contents_text_view)).getText().toString().contains("can't"));
	}

	@Test
	public void onlyACellFireMerchantsKeytagShowsTheCellfireButton() throws Exception {
		Activity index = home(keytag(298, "Fresh Basket", "4006381333931", "EAN_13"), keytag(310, "Book Nook", "12345", "CODE_128"));
		Activity cellfireMerchant = tapIcon(index, 0);
		assertEquals(View.VISIBLE, cellfireMerchant.findViewById(R.id.cellfire).getVisibility());
		Activity cellfire = tab(cellfireMerchant, R.id.cellfire);
		// Company 298's cellfire page receives the keytag's barcode as its card parameter. Company
		// 310 has the button removed: GONE rather than INVISIBLE.
		assertTrue(loadedUrl(cellfire).contains("cfm_card_505=4006381333931"));
		assertEquals(View.GONE, tapIcon(index, 1).findViewById(R.id.cellfire).getVisibility());
	}

	@Test
	public void aLoyaltyKeytagOpensItsLoyaltyCard() throws Exception {
		Keytag loyalty = keytag(315, "Movie Palace", "55", "CODE_128");
		loyalty.is_loyalty = 1;
		loyalty.server_id = "77";
		// is_loyalty 1 sends the keytag to LoyaltyCard instead of the barcode view, and the loaded
		// URL's query begins with the company id 315.
		Activity card = tapIcon(home(loyalty), 0);
		assertTrue(card instanceof LoyaltyCard);
		assertTrue(loadedUrl(card).startsWith("https://business.cardwallet.example/view-pass/?query=315a"));
	}
}
