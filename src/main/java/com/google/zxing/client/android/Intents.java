/*
 * Holds the Intent action string for the barcode screen, grouped under Encode.
 */
package com.google.zxing.client.android;

/**
 * Intent actions of the scanner and barcode screens.
 */
public final class Intents {

	public static final class Encode {
		public static final String ACTION = "com.google.zxing.client.android.ENCODE";
	}
}
