/*
 * Opens the back camera on resume and decodes each preview frame with one reused reader until a
 * frame yields a barcode. The first hit closes the camera, so no later frame can deliver a second
 * result. The result then goes into the shared DataOperations, and its captureTag flag picks the
 * next step. The camera is released on every pause and opened again on resume. The screen
 * registers itself in DataOperations while it lives.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenletor.myechain.AddTag;
import com.fenletor.myechain.BaseActivity;
import com.fenletor.myechain.DataOperations;
import com.fenletor.myechain.ScannerInfo;
import com.fenletor.myechainfree.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scanner screen. The back camera's preview frames are decoded until a barcode is found. Its text
 * and format go to datao.tempBarcode and datao.tempBarcodeType; while a keytag is being added
 * (datao.captureTag) AddTag opens next, otherwise the result is shown here.
 */
public class CaptureActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private Camera camera;
	/**
	 * One reader serves every frame; onPreviewFrame resets it after each attempt, so state from
	 * one frame never carries into the next.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the shared DataOperations there is nowhere to put a result, so the screen closes
		// at once; onResume and onDestroy check the same field before touching it.
		if (DataOperations.singleton == null) {
			finish();
			return;
		}

		DataOperations datao = DataOperations.sharedDataOperations();
		setContentView(R.layout.capture);

		// captureActivity lets other code reach this screen, and onDestroy sets it back to null;
		// currentActivity is only overwritten by the next screen.
		datao.captureActivity = this;
		datao.currentActivity = this;

		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		preview.getHolder().addCallback(this);

		ImageView infoButton = (ImageView) findViewById(R.id.scanner_info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ScannerInfo.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DataOperations.singleton == null) return;

		// The preview may start before its surface exists; surfaceCreated then shows it.
		camera = Camera.open();
		// The callback is set before the preview starts, so every frame from the first one reaches
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPause() {
		// Releasing the camera on every pause frees it for other apps, and onResume always opens a
		// new one, so camera is non-null only while the screen is in the foreground.
		closeCamera();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (DataOperations.singleton != null) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.captureActivity = null;
		}
		super.onDestroy();
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame during
			// release; setting camera to null makes a second call, such as onPause after a decode,
			// do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Decodes the frame's luminance plane (the first width x height bytes of the preview's
	 * YUV frame). A frame holding no barcode changes nothing.
	 */
	public void onPreviewFrame(byte[] data, Camera previewCamera) {
		// The crop covers the whole frame, from 0,0 to the full width and height, without
		// mirroring; for a 640 x 480 preview the first 307200 bytes are read as grey levels.
		Camera.Size size = previewCamera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		Result result;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException re) {
			// Any ReaderException (no barcode, or a bad checksum or format) just drops this frame;
			// the camera keeps running and the next frame is tried.
			return;
		} finally {
			reader.reset();
		}
		// The camera is closed before the result is handled, so the callback is removed and no
		// later frame can call handleResult again.
		closeCamera();
		handleResult(result);
	}

	private void handleResult(Result result) {
		DataOperations datao = DataOperations.sharedDataOperations();
		datao.tempBarcode = result.getText();
		datao.tempBarcodeType = result.getBarcodeFormat().name();

		// captureTag is set by the add-keytag path; when it is set the form takes over, otherwise
		// the result replaces the status text on this screen.
		if (datao.captureTag) {
			startActivity(new Intent(getApplicationContext(), AddTag.class));
		} else {
			((TextView) findViewById(R.id.contents_text_view)).setText(datao.tempBarcode);
			((TextView) findViewById(R.id.format_text_view)).setText(datao.tempBarcodeType);
			findViewById(R.id.status_view).setVisibility(View.GONE);
			findViewById(R.id.result_view).setVisibility(View.VISIBLE);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Without an open camera there is nothing to attach the surface to; if attaching fails,
		// the error is only printed.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
