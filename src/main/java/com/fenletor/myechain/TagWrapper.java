/*
 * A RelativeLayout that carries a Keytag, its grid slot, an image-loaded flag and its child views
 * as public fields.
 */
package com.fenletor.myechain;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class TagWrapper extends RelativeLayout {

	public Keytag tag;
	public int gridIndex;
	public boolean imageLoaded;
	public FrameLayout labelFrame;
	public ImageView deleteIcon;
	public ImageView image;
	
    public TagWrapper(Context context) {
    	super(context);
	}
}
