/*
 * Builds the barcode screen for datao.selectedKeytag, taking the format and number from the Intent
 * extras when present and otherwise from the keytag. The image is looked up in the local cache
 * first and is only encoded and saved on a miss, so an existing file wins over changed data or
 * format. An encoding failure leaves the image empty and replaces the number with a message. The
 * Cellfire button shows only when CellFireHelper allows it for the keytag's company.
 */
package com.google.zxing.client.android.encode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.myechain.BarcodeHelper;
import com.fenletor.myechain.CellFireHelper;
import com.fenletor.myechain.CellFireTab;
import com.fenletor.myechain.DataOperations;
import com.fenletor.myechain.Keytag;
import com.fenletor.myechain.TagTab;
import com.fenletor.myechain.UIHelper;
import com.fenletor.myechainfree.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Barcode screen of the selected keytag: its barcode as an image, with the number beneath. The
 * image is kept in the app's files under the keytag's creation date (else its local id), the
 * file DataOperations.deleteImageForTag empties to have it made again.
 */
public class EncodeActivity extends TagTab {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is the same guard as in the scanner, because everything below reads the shared
		// DataOperations.
		if (DataOperations.singleton == null) {
			finish();
			return;
		}

		DataOperations datao = DataOperations.sharedDataOperations();
		setContentView(R.layout.encode);

		// Only the free build swaps the top bar image, and the swap is skipped if the layout has
		// no such view.
		if (datao.isFreeVersion) {
			ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
			if (topnav != null) topnav.setImageResource(R.drawable.topnavbar_menu_free);
		}

		// encodeActivity stays set until onDestroy clears it.
		datao.encodeActivity = this;
		datao.currentActivity = this;

		Keytag keytag = datao.selectedKeytag;
		Intent intent = getIntent();

		// The tab bar passes the keytag's code_type, which may be spelt like "EAN-13".
		String format = intent.getStringExtra("ENCODE_FORMAT");
		// For example, an extra of "EAN-13" is translated for ZXing; with no extra and a
		// zxing_type of "none" or null, CODE_128 is used.
		if (format != null) format = keytag.translateToZxingCode(format);
		else format = keytag.zxing_type;
		if (format == null || format.equalsIgnoreCase("none")) format = "CODE_128";

		String data = intent.getStringExtra("ENCODE_DATA");
		// A missing ENCODE_DATA extra falls back to the keytag's stored number.
		if (data == null) data = keytag.barcode;

		TextView contents = (TextView) findViewById(R.id.contents_text_view);
		contents.setText(data);

		// The file name is the keytag's creation stamp, or local_id when no stamp is set, so two
		// keytags with equal stamps would share one image.
		String fileName = keytag.date_created != null ? keytag.date_created : keytag.local_id;
		// On a cache hit nothing is encoded, and the stored image stays until
		// DataOperations.deleteImageForTag empties it.
		Bitmap bitmap = new BarcodeHelper().checkLocalCache(fileName, this);
		if (bitmap == null) {
			try {
				// BarcodeFormat.valueOf throws IllegalArgumentException for a name it doesn't
				// know, and the writer throws for data the format can't hold; either way nothing
				// is saved.
				bitmap = encode(data, BarcodeFormat.valueOf(format));
				datao.saveBarcodeImage(new BitmapDrawable(getResources(), bitmap), fileName);
			} catch (WriterException | IllegalArgumentException e) {
				// data that the format can't hold
				contents.setText("This barcode can't be shown as " + format + ": " + data);
			}
		}
		// bitmap is still null here only after a failed encode, and the image view is then left
		// empty.
		if (bitmap != null) {
			((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
		}

		ImageView cellfireButton = (ImageView) findViewById(R.id.cellfire);
		// When the helper says no, the button is hidden rather than left without an action.
		if (new CellFireHelper().showCellfireLink(keytag.companyId)) {
			cellfireButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), CellFireTab.class));
				}
			});
		} else {
			cellfireButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the barcode black on white, as wide as the screen less its margins.
	 */
	private Bitmap encode(String data, BarcodeFormat format) throws WriterException {
		UIHelper uihelper = UIHelper.sharedUIHelper();
		// For example, a screen 480 wide with margins of 40 asks for 440 x 220; the loop uses the
		// matrix's own size, which the writer may make different from what was asked.
		int width = uihelper.screenWidth - uihelper.barcodeMargins;
		int height = width / 2;
		BitMatrix matrix = new MultiFormatWriter().encode(data, format, width, height);

		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// The pixels are stored row by row, at index y * w + x, which is the layout createBitmap
		// expects.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void onDestroy() {
		// This only clears the reference when DataOperations exists, the same condition onCreate
		// required before setting it.
		if (DataOperations.singleton != null) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.encodeActivity = null;
		}
		super.onDestroy();
	}
}
