/*
 * Reads a network response stream to the end as UTF-8 text and returns it as one String, for the
 * subclasses that fetch data.
 */
package com.fenletor.myechain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base of the classes that read from the network.
 */
public class NetworkHelper {

	/**
	 * Reads the whole stream as text, keeping its line breaks.
	 */
	public String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int count;
		// read returns -1 only at the end of the stream, and each chunk is appended as read, so
		// line breaks survive untouched.
		while ((count = reader.read(buffer)) != -1) {
			text.append(buffer, 0, count);
		}
		return text.toString();
	}
}
