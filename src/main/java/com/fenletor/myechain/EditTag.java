package com.fenletor.myechain;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.fenletor.myechainfree.R;

import java.io.IOException;

/**
 * Edits the selected keytag's name, barcode, local phone and code type. Changes are written back
 * only when Done is pressed.
 */
public class EditTag extends BaseActivity {
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
		
		if ( DataOperations.singleton == null ) {
			finish();
			return;
		}
		
        DataOperations datao = DataOperations.sharedDataOperations();
                
        setContentView(R.layout.edit_tag);
        
        // Hack.
        if ( datao.isFreeVersion ) {
        	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
        	if (topnav != null) topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }
        
        // Keep track of this activity.
        datao.editTagActivity = this;        
        datao.currentActivity = this;
                
    	// Set the text field for the company name.
        EditText companyText = (EditText)this.findViewById(R.id.company_name);
        if ( companyText != null ) {
        	
        	companyText.setText( datao.selectedKeytag.local_name );

        }

        // Set the barcode.
        EditText barcode = (EditText)this.findViewById(R.id.barcode);
        barcode.setText( datao.selectedKeytag.barcode );
        
        // Set the local phone number.
        EditText localPhone = (EditText)this.findViewById(R.id.local_number);
        // A null local_phone leaves the field empty.
        if ( datao.selectedKeytag.local_phone != null )
        	localPhone.setText( datao.selectedKeytag.local_phone );

        // Set the icon.
        ImageView companyIcon = (ImageView)this.findViewById(R.id.companyIcon);
        this.setButtonImageFromAsset(companyIcon, datao.getImageForCompany( datao.selectedKeytag.companyId ));
        UIHelper uihelper = UIHelper.sharedUIHelper();
        companyIcon.setMinimumHeight( uihelper.tagSize );
        companyIcon.setMinimumWidth( uihelper.tagSize );
        
        // We'll set this over again in case we need to use an alternate value from 
        // Bundle save instance.
        String type = datao.selectedKeytag.zxing_type;
        
        // Check to see if we had a saved setting.
	    if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("barcode")) {
				barcode.setText(savedInstanceState.getString("barcode"));
			}
			if (savedInstanceState.containsKey("company")) {
				companyText.setText(savedInstanceState.getString("company"));
			}
			if (savedInstanceState.containsKey("local_phone")) {
				localPhone.setText(savedInstanceState.getString("local_phone"));
			}
			
			// The saved code type replaces the keytag's one.
			type = savedInstanceState.getString("code_type");
	    }
	    
	    Spinner type_spinner = (Spinner)findViewById(R.id.code_type);
	    SpinnerAdapter adapter = type_spinner.getAdapter();
	    // Falls back to the first spinner item when no item equals type, ignoring case. If several
	    // items match, the last one wins.
	    int index = 0;
	    
	    for ( int i = 0, m = adapter.getCount(); i < m; i++ ) {
	    	
	    	String compareValue = (String)adapter.getItem(i);
	    	if ( compareValue.equalsIgnoreCase( type ) )
	    		index = i;
	    }
	    
	    type_spinner.setSelection(index);

		ImageView cancelButton = (ImageView)this.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener( cancelListener );
		
		ImageView doneButton = (ImageView)this.findViewById(R.id.done_button);
		doneButton.setOnClickListener( doneListener );
		
        LinearLayout formWrapper = (LinearLayout)this.findViewById(R.id.form_wrapper);
        formWrapper.setPadding(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight );

        // Test to see if we've been passed the flag that indicates we're expected to 
        // fire the menu at startup so that the user will be prompted to select the
        // barcode type.  We can do this by firing the Spinner via
        // performClick.
        Intent intent = getIntent();
        if ( intent.hasExtra("skipToCodeType") )
        	skipToCodeType = intent.getBooleanExtra("skipToCodeType", false);        	
        if ( skipToCodeType ) {
        	// Cleared so that later reads of this intent do not open the spinner again.
        	intent.putExtra("skipToCodeType", false);
        	// Opens the code type picker straight away so the user chooses a type first.
        	type_spinner.performClick();
        }
	}
		
    @Override
    protected void onSaveInstanceState( Bundle outState ) {

		EditText company = (EditText)this.findViewById(R.id.company_name);
		EditText barcode = (EditText)this.findViewById(R.id.barcode);
		EditText localPhone = (EditText)this.findViewById(R.id.local_number);
		Spinner type_spinner = (Spinner)this.findViewById(R.id.code_type);
		
		// Empty fields are not saved. On restore they show the keytag's stored value again.
		if ( company.getText().toString().length() > 0 )
			outState.putString("company", company.getText().toString() );
		
		if ( barcode.getText().toString().length() > 0 )
			outState.putString("barcode", barcode.getText().toString() );
		
		if ( localPhone.getText().toString().length() > 0 )
			outState.putString("local_phone", localPhone.getText().toString() );
		
		String type = (String)type_spinner.getSelectedItem();
		// code_type is always written, even when it is null.
		outState.putString("code_type", type );
    }
	
	@Override
	public void onDestroy() {
		if ( DataOperations.singleton != null ) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.editTagActivity = null;
		}
		super.onDestroy();
	}

	private View.OnClickListener doneListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Save the keytag with the info that was entered.
			DataOperations datao = DataOperations.sharedDataOperations();
			Keytag tag = datao.selectedKeytag;
			EditText companyField = (EditText)findViewById(R.id.company_name);
			tag.local_name = companyField.getText().toString();

			// Save the barcode.
			EditText barcodeField = (EditText)findViewById(R.id.barcode);
			String oldBarcode = tag.barcode;
			tag.barcode = barcodeField.getText().toString();
			
			// Save the local phone no.
			EditText localPhoneField = (EditText)findViewById(R.id.local_number);
			tag.local_phone = localPhoneField.getText().toString();
			
			// Save the code type.
			Spinner spinner = (Spinner)findViewById(R.id.code_type);
			String tempType = (String)spinner.getSelectedItem();
			
			// If barcode type or number changed, invalidate the existing image, which is 
			// generated for the barcode.  We need to generate/force generation
			// of a new image i.e. based on the new barcode type and number.
			if ( tempType.compareTo( tag.zxing_type ) != 0 || !tag.barcode.equals( oldBarcode ) )
				datao.deleteImageForTag(tag);
			
			tag.zxing_type = tempType;
			tag.code_type = tag.translateToZbarCode(tempType);
			
			// Persists all keytags before the screen closes.
			datao.saveKeytags();
			
			customFinish();
		}
		
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			customFinish();		
		}
	};
	
	  /**
	   * Unlike the CompanyList version, this one returns nothing. A failure is only logged, and
	   * the icon stays unset.
	   */
	  private void setButtonImageFromAsset( ImageView iv, String imageFile ) {
		  
		  try {
			// Open the image a Drawable.
			AssetFileDescriptor image 
				= getAssets().openFd( imageFile );
			Bitmap bitmap = BitmapFactory.decodeStream( image.createInputStream() );
			image.close();
			BitmapDrawable bitmapD = new BitmapDrawable( bitmap );

			// Set its drawable.
			iv.setScaleType( ImageView.ScaleType.CENTER );
			iv.setBackgroundDrawable( bitmapD );
			
		} catch (IOException e) {

			e.printStackTrace();
		}
	  }
	  
	  boolean skipToCodeType = false;
	  public String selectedCodeType;

}
