/*
 * Looks up a cached bitmap by a path relative to the app's private files directory; BitmapFactory
 * returns null when the file is missing or unreadable.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class BarcodeHelper extends NetworkHelper {
	
	public Bitmap checkLocalCache( String openPath, Context context ){
		
		// Try opening the file to see if it exists
        String fname = new File(context.getFilesDir(), openPath).getAbsolutePath();
        
        Bitmap bitmap = BitmapFactory.decodeFile(fname);
        
		return bitmap;
	}
	
}
