/*
 * Shows a form for adding a keytag, prefilled from the barcode and company staged on the shared
 * DataOperations instance, and passes the built Keytag to addKeytag on confirm. onCreate registers
 * the activity, fills the fields and picks the company icon: first a bundled asset, then the local
 * icon cache, then the app icon. Typed text survives recreation through onSaveInstanceState, and
 * cancel just finishes the activity.
 */
package com.fenletor.myechain;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

import java.io.IOException;
import java.util.Calendar;

public class AddTag extends BaseActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DataOperations singleton = DataOperations.singleton;
        // The activity closes at once, before any layout is set, when the shared instance is
        // missing.
        if( singleton == null ){
        	finish();
        	return;
        }
        
        DataOperations datao = DataOperations.sharedDataOperations();
        datao.addTagActivity = this;
        datao.currentActivity = this;
        setContentView(R.layout.add_tag);
        
        if( datao.isFreeVersion ){
    		ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
    		if( topnav != null ){
    			topnav.setImageResource(R.drawable.topnavbar_menu_free);
    		}
    	}
        
    	Typeface face = Typeface.createFromAsset(getAssets(), 
    	                                         "fonts/coolvetica_rg.ttf");
	    TextView barcodeLabel = (TextView) findViewById(R.id.barcode_label);
	    barcodeLabel.setTypeface(face);
	    TextView companyNameLabel = (TextView) findViewById(R.id.company_name_label);
	    companyNameLabel.setTypeface(face);
    	
    	EditText barcode = (EditText) findViewById(R.id.barcode);
    	EditText company = (EditText) findViewById(R.id.company_name);
    	
    	// Staged values are applied first, so saved text restored at the end of onCreate overrides
    	// them.
    	if( datao.tempBarcode != null ){
    		barcode.setText(datao.tempBarcode);
    	}
    	ImageView companyIcon = (ImageView) findViewById(R.id.companyIcon);
    	
    	if( datao.tempCompany != null ){
    		company.setText(datao.tempCompany.name);
    		
    		// Try to use the bundled company image
			if( !setButtonImageFromAsset(companyIcon, datao.getImageForCompany(datao.tempCompany.id)) ){
			
				// Fall back to the locally cached image
	    		IconHelper ih = new IconHelper();
	    		// The cache is looked up by the company's photo path; a null bitmap means nothing
	    		// usable is cached, so the app icon is shown.
	    		Bitmap bitmap = ih.checkLocalCache(datao.tempCompany.photo, this);
	    		if( bitmap == null ){
					companyIcon.setImageResource(R.drawable.icon);
	    		} else {
	    			companyIcon.setImageBitmap(bitmap);
	    		}
			}
    		
    	} else {
    		companyIcon.setImageResource(R.drawable.icon);
    	}
    	
    	// UI Stuff
    	UIHelper uihelper = UIHelper.sharedUIHelper();
    	// The minimum size from UIHelper's tagSize keeps the icon area full size even for a small
    	// image.
    	companyIcon.setMinimumHeight(uihelper.tagSize);
    	companyIcon.setMinimumWidth(uihelper.tagSize);
    	
    	ImageView add = (ImageView) findViewById(R.id.done_button);
        add.setOnClickListener(addListener);
        
        ImageView cancel = (ImageView) findViewById(R.id.cancel_button);
        cancel.setOnClickListener(cancelListener);
        
        LinearLayout form_wrapper = (LinearLayout) findViewById(R.id.form_wrapper);
        // Padding equal to the top and bottom nav heights keeps the form clear of both bars.
        form_wrapper.setPadding(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
        
        // Only the saved keys are restored, so a field emptied before recreation falls back to the
        // staged value set above; clearing the barcode and rotating shows tempBarcode again.
        if( savedInstanceState != null ){
        	if( savedInstanceState.containsKey("barcode") ){
        		barcode.setText(savedInstanceState.getString("barcode"));
        	}
        	if( savedInstanceState.containsKey("company") ){
        		company.setText(savedInstanceState.getString("company"));
        	}
        }
    }
	
	@Override
	public void onDestroy(){
		if( DataOperations.singleton != null ){
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.addTagActivity = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ){
		EditText barcode = (EditText) findViewById(R.id.barcode);
    	EditText company = (EditText) findViewById(R.id.company_name);
		
    	// Only non-empty text is stored, so an emptied field is not restored as empty.
    	if( barcode.getText().toString().length() > 0 ){
    		outState.putString("barcode", barcode.getText().toString());
    	}
    	if( company.getText().toString().length() > 0 ){
    		outState.putString("company", company.getText().toString());
    	}
	}
	
	private View.OnClickListener addListener = new View.OnClickListener() {
        public void onClick( View v ){
        	DataOperations datao = DataOperations.sharedDataOperations();
        	
        	EditText barcode = (EditText) findViewById(R.id.barcode);
        	EditText company = (EditText) findViewById(R.id.company_name);
        	Company tempComp = datao.tempCompany;
        	
        	// The tag takes the typed text, not the staged values, so user edits win; info repeats
        	// the company name, and the barcode type comes from datao.tempBarcodeType.
        	Keytag tag = new Keytag();
        	tag.barcode = barcode.getText().toString();
        	tag.companyName = company.getText().toString();
        	
        	tag.zxing_type = datao.tempBarcodeType;
        	tag.info = tag.companyName;
        	
        	if( tempComp != null ){
        		tag.companyId = tempComp.id;
        	} else {
        		// -1 marks a tag with no staged company.
        		tag.companyId = -1;
        	}
        	
        	Calendar rightNow = Calendar.getInstance();
        	java.sql.Date sqlDate = new java.sql.Date(rightNow.getTimeInMillis());
        	String dateCreated = sqlDate.toString();
        	// java.sql.Date gives yyyy-mm-dd, then hour, minute and second follow without zero
        	// padding, so 9:05:07 becomes " 9:5:7". Two tags made in the same second get the same
        	// string, which also serves as local_id.
        	dateCreated = dateCreated + " " + rightNow.get(Calendar.HOUR_OF_DAY) + ":" + rightNow.get(Calendar.MINUTE) + ":" + rightNow.get(Calendar.SECOND);
        	tag.local_id = dateCreated;
        	tag.date_created = dateCreated;
        	tag.last_mod = dateCreated;
        	
        	
        	// The activity is not finished by this listener.
        	datao.addKeytag(tag);
        }
    };
    
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick( View v ){
        	customFinish();
        }
    };
    
    /**
     * Returns true after setting the decoded asset as a centered background. It returns false on
     * an IOException, such as a missing asset, so the caller falls back to the cache.
     */
    private boolean setButtonImageFromAsset( ImageView iv, String imageFile ){
    	try {
	        AssetFileDescriptor asset = this.getAssets().openFd(imageFile);
		    Bitmap bitmap = BitmapFactory.decodeStream(asset.createInputStream());
		    asset.close();
		    BitmapDrawable bitmapD = new BitmapDrawable(bitmap);
		    iv.setScaleType(ImageView.ScaleType.CENTER);
		    iv.setBackgroundDrawable(bitmapD);
    	} catch( IOException e ){
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
}
