/*
 * Shows the contact details of the keytag selected in the shared DataOperations instance: its
 * name, its company's phone, its own phone, the company icon, and buttons to the company home page
 * and store locator. onCreate reads the selection once and keeps the keytag and company in fields
 * for the click listeners. Each contact item is shown only when its value passes a presence check.
 * When none of the four contact items is shown, a dialog says there is no info. The activity
 * registers itself as infoActivity on the shared instance and clears that in onDestroy.
 */
package com.fenletor.myechain;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

import java.io.IOException;
import java.util.Date;

public class Info extends TagTab {
	/**
	 * Dialog id passed to showDialog in onCreate and matched in onCreateDialog.
	 */
	private final int DIALOG_NO_DATA = 1;
	private Keytag keytag;
	private Company company;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the shared instance there is no selected keytag to read, so the screen closes;
		// the return stops the rest of onCreate.
		if (DataOperations.singleton == null) {
			this.finish();
			return;
		}

		DataOperations datao = DataOperations.sharedDataOperations();

		super.setContentView(R.layout.info);
		
		if (datao.isFreeVersion) {
	   	 	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
	   	 	if (topnav != null) {
	   	 		topnav.setImageResource(R.drawable.topnavbar_menu_free);
	   	 	}
		}

		// Registers this screen on the shared instance; onDestroy sets infoActivity back to null.
		datao.infoActivity = this;
		datao.currentActivity = this;
		keytag = datao.selectedKeytag;
		company = datao.getCompanyWithId(keytag.companyId);

		Typeface face = Typeface.createFromAsset(getAssets(),"fonts/coolvetica_rg.ttf");
		// company name label set
		TextView companyLabel = (TextView) findViewById(R.id.company_name);
		if (companyLabel != null) {
			companyLabel.setTypeface(face);
			companyLabel.setText(keytag.local_name);
		}

		// Set by any of the company phone, local phone, home page or store locator sections; the
		// name and icon do not count.
		boolean dataPresent = false;

		String localNumber = keytag.local_phone;
		ImageView mainButton = (ImageView) findViewById(R.id.main_number_button);
		// Button and label start hidden and are shown together only when a number is present, so a
		// missing number leaves no dead button.
		mainButton.setVisibility(View.INVISIBLE);
		TextView label = (TextView) findViewById(R.id.main_number_label);
		label.setVisibility(View.INVISIBLE);

		// A company value counts as present only when the company exists and the value is
		// non-null, non-empty and does not contain the text null; for example "null" is treated as
		// missing.
		if (this.company != null && this.company.phone != null && this.company.phone.length() > 0 && !this.company.phone.contains("null")) {
			dataPresent = true;
			label.setTypeface(face);
			label.setVisibility(View.VISIBLE);
			TextView main_num = (TextView) findViewById(R.id.main_number);
			main_num.setTypeface(face);
			main_num.setText(this.company.phone);
			mainButton.setOnClickListener(mainPhoneListener);
			mainButton.setVisibility(View.VISIBLE);
		}
		
		ImageView localButton = (ImageView) findViewById(R.id.local_number_button);
		localButton.setVisibility(View.INVISIBLE);
		label = (TextView) findViewById(R.id.local_number_label);
		label.setVisibility(View.INVISIBLE);

		// The keytag's own number is only checked for null and empty, not for the null text.
		if (localNumber != null && localNumber.length() > 0) {
			dataPresent = true;
			label.setTypeface(face);
			label.setVisibility(View.VISIBLE);
			TextView local_num = (TextView) findViewById(R.id.local_number);
			local_num.setTypeface(face);
			local_num.setText(localNumber);
			localButton.setOnClickListener(localPhoneListener);
			localButton.setVisibility(View.VISIBLE);
		}

		// company icon set
		ImageView companyIcon = (ImageView) findViewById(R.id.companyIcon);
		// Three fallbacks in order: the bundled asset, then the icon cache, then the app icon.
		// Only the asset path sets the background; the other two set the image.
		if (!setButtonImageFromAsset(companyIcon, datao.getImageForCompany(keytag.companyId))) {
			IconHelper ih = new IconHelper();
			String photo = datao.getImageForCompany(keytag.companyId);
			// The cache is keyed by file name alone, e.g. company_icons/a.png becomes a.png.
			photo = photo.replace("company_icons/", "");
			Bitmap bitmap = ih.checkLocalCache(photo, this);
			if (bitmap == null) {
				companyIcon.setImageResource(R.drawable.icon);
			} else {
				companyIcon.setImageBitmap(bitmap);
			}
		}
		UIHelper uihelper = UIHelper.sharedUIHelper();
		companyIcon.setMinimumHeight(uihelper.tagSize);
		companyIcon.setMinimumWidth(uihelper.tagSize);

		// home page set
		ImageView view = (ImageView) findViewById(R.id.home_page);
		if (this.company != null && this.company.website != null && this.company.website.length() > 0 && !this.company.website.contains("null")) {
			dataPresent = true;
			view.setOnClickListener(homePageListener);
		} else {
			// INVISIBLE keeps the button's space in the layout, so the other buttons do not move.
			view.setVisibility(View.INVISIBLE);
		}

		// store locator set
		view = (ImageView) findViewById(R.id.store_locator);
		if (this.company != null && this.company.locator != null && this.company.locator.length() > 0 && !this.company.locator.contains("null")) {
			dataPresent = true;
			view.setOnClickListener(storeLocatorListener);
		} else {
			view.setVisibility(View.INVISIBLE);
		}

		if (!dataPresent) {
			// The dialog only informs; the screen stays open behind it.
			showDialog(DIALOG_NO_DATA);
		}
	}

	@Override
	public void onDestroy() {
		if (DataOperations.singleton != null) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.infoActivity = null;
		}
		super.onDestroy();
	}

	/**
	 * Decodes the asset at imageFile and sets it as the centered background of iv. Returns false
	 * when the asset cannot be opened or read, so the caller can try the cache.
	 */
	private boolean setButtonImageFromAsset(ImageView iv, String imageFile) {
		boolean success = true;
		try {
			AssetFileDescriptor asset = this.getAssets().openFd(imageFile);
			Bitmap bitmap = BitmapFactory.decodeStream(asset.createInputStream());
			asset.close();
			BitmapDrawable bitmapD = new BitmapDrawable(bitmap);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setBackgroundDrawable(bitmapD);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	// ------------------------------------------------------------------------------------------------
	// Dialog implementation
	// ------------------------------------------------------------------------------------------------
	/*
	 * Callback used to build dialog boxes.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		// Not cancelable, so only OK, which has no listener and just dismisses, closes it.
		case DIALOG_NO_DATA:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There is no info for custom Loyalty Cards.")
			.setCancelable(false)
			.setPositiveButton("OK", null);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		break;
		}
		return dialog;
	}

	// ------------------------------------------------------------------------------------------------
	// Click listeners
	// ------------------------------------------------------------------------------------------------
	private View.OnClickListener mainPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			DataOperations datao = DataOperations.sharedDataOperations();
			// Records when the app hands control to the call screen.
			datao.lostFocusDate = new Date();
			// Surrounding spaces are trimmed, e.g. " 555 1234 " gives tel:555 1234; ACTION_CALL
			// places the call at once rather than opening the dialer.
			String uri = "tel:" + company.phone.trim();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	};

	private View.OnClickListener localPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.lostFocusDate = new Date();
			String uri = "tel:" + keytag.local_phone.trim();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);
		}
	};

	private View.OnClickListener homePageListener = new View.OnClickListener() {
		public void onClick(View v) {
			DataOperations datao = DataOperations.sharedDataOperations();
			// Both web buttons run dismissViewTag on the shared instance first; the intent carries
			// no extras.
			datao.dismissViewTag();
			startActivity(new Intent(getApplicationContext(), HomePage.class));
		}
	};

	private View.OnClickListener storeLocatorListener = new View.OnClickListener() {
		public void onClick(View v) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.dismissViewTag();
			startActivity(new Intent(getApplicationContext(), StoreLocator.class));
		}
	};
}
