package com.fenletor.myechain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads company logos and hands them to DataOperations to store. It also reads earlier copies
 * back from the app's files directory.
 */
public class IconHelper extends NetworkHelper {

	/**
	 * Given a logo path or URL create a URL request
	 * for the company's logo and create a drawable
	 * from it then save it.
	 * 
	 * @param path		Full URL or path relative to the logo directory.
	 */
	
	public void getIconFromURL( String path ) {
		
		// A path that contains the base logo URL anywhere is used as is. Anything else is treated
		// as relative, so "acme.png" becomes the base plus "acme.png".
		if ( !path.contains("https://tagwallet.example/companylogos/") )
			this.setUrlPath("https://tagwallet.example/companylogos/" + path);
		else
			this.setUrlPath( path );
		
		// The local name is the URL without the base, e.g. base plus "a/b.png" gives "a/b.png".
		// This matches the name checkLocalCache looks for.
		savePath = this.getUrlPath().replace("https://tagwallet.example/companylogos/", "");
		
		Log.d("IconHelper", "icon helper downloading " + this.getUrlPath() );
    	try {
			
            // This is a blocking network read. Android rejects network I/O on the main thread, so
            // call this method off it.
            InputStream is = (InputStream) new URL(this.getUrlPath()).getContent();
            
            // The source name is not used.
            drawable = Drawable.createFromStream(is, "src name");
            is.close();
            
            // Save it.
            if ( drawable != null )
            	saveToDisk();
            
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
    
    /**
     * See if the logo for a given company exists on disk.
     * 
     * @param path		Full or local path.
     * @param context	Context used for file io.
     * @return			The cached logo, or null if it can't be decoded.
     */
    public Bitmap checkLocalCache( String path, Context context ) {
    	
    	// Chop off the first stuff, truncating it down to the local name so that
    	// we can see if there is a local copy of the file.
    	path = path.replace("https://tagwallet.example/companylogos/", "");
    	
    	// decodeFile returns null when the file is missing or cannot be decoded.
    	String fname = new File(context.getFilesDir(), path).getAbsolutePath();
    	Bitmap bitmap  =  BitmapFactory.decodeFile(fname);
    	return bitmap;
    }
    
    /**
     * Save this downloaded logo for later use.
     */
    private void saveToDisk() {
    	
        // The cast needs the downloaded drawable to be a BitmapDrawable. Any other Drawable type
        // throws ClassCastException.
        BitmapDrawable bd = (BitmapDrawable) drawable;
    	DataOperations datao = DataOperations.sharedDataOperations();
    	datao.saveCompanyLogo(bd, savePath);
    }

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	boolean finalIcon = false;
	private String savePath = null;
	private String urlPath = null;
	private Drawable drawable = null;
}
