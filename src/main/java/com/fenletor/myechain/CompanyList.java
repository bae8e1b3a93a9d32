/*
 * Shows a searchable, alphabetised list of the companies held in the shared DataOperations store,
 * and starts tag capture for the one the user taps. onCreate copies each company name out of
 * localCompanies, sorts the names case-insensitively and hands them to a CompanyIndexer that backs
 * the ListView. The search box's TextWatcher rebuilds that same indexer on every edit. Taps and
 * the add buttons pass their choice to the next screen through fields on DataOperations
 * (tempCompany, tempBarcode, tempBarcodeType, captureTag), so those fields must be set before
 * startActivity. The activity registers itself in DataOperations on create and clears its
 * companyListActivity slot on destroy.
 */
package com.fenletor.myechain;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletor.myechainfree.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyList extends BaseActivity {

	/**
	 * Adapter behind the ListView; it is created once in onCreate and refilled in place by
	 * searchListener, so the ListView never needs a new adapter.
	 */
	CompanyIndexer companyIndexer;
	CompanyList thisActivity;

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate(savedInstanceState);
		
		// Everything below reads the shared DataOperations, so without it the screen closes at
		// once instead of building an empty list.
		if ( DataOperations.singleton == null ) {
			finish();
			return;
		}
		
		DataOperations datao = DataOperations.sharedDataOperations();

		thisActivity = this;
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.company_list);
        
        // Hack.
        if ( datao.isFreeVersion ) {
        	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
        	if (topnav != null) topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }

        // Keep track of this activity.
        datao.companyListActivity = this;    
        // Every screen shown here writes itself into currentActivity in onCreate, so this field
        // names the most recently created one.
        datao.currentActivity = this;
        
        ArrayList<String> companyNames = new ArrayList<String>();
        
		JSONObject companyHash = datao.localCompanies;
		// JSONObject key order is not defined, which is why the names are sorted after they are
		// collected.
		Iterator<String> keysIterator = companyHash.keys();
		while ( keysIterator.hasNext() ) {
			String key = keysIterator.next();
	        try {
				// Values in localCompanies are Company objects rather than JSON, so get is cast
				// directly; a JSONException from get is logged and that key is skipped.
				Company company = (Company) companyHash.get(key);
	        	companyNames.add( company.name );
			} 
	        catch (JSONException e) {
			
				e.printStackTrace();
			}
		}		
		// Case-insensitive order keeps, for example, apple, Banana, cherry in that order instead
		// of putting every capitalised name first.
		Collections.sort(companyNames, String.CASE_INSENSITIVE_ORDER);
		
		companyIndexer = new CompanyIndexer(this, R.layout.company_item, R.id.list_text, companyNames);
		companyIndexer.context = this;
		companyIndexer.companies = companyNames;
		// initialize is called after companies is assigned, the same order searchListener uses, so
		// the indexer works on the final sorted list.
		companyIndexer.initialize();
		
        LinearLayout listWrapper = (LinearLayout)this.findViewById(R.id.companyListWrapper);
        UIHelper uihelper = UIHelper.sharedUIHelper();
        // Top padding clears the top nav bar, and bottom padding is 1.4 times the bottom bar
        // truncated to int; a 50 px bar gives 70 px.
        listWrapper.setPadding(0, uihelper.topNavHeight, 0, (int)(uihelper.bottomNavHeight * 1.4));

		//---list of items---
		ListView list_view = (ListView) findViewById(R.id.list_view);
		list_view.setAdapter(companyIndexer);
		list_view.setFastScrollEnabled(true);
		// The adapter's built-in text filter stays off because searchListener does the filtering
		// itself by rebuilding companyIndexer.
		list_view.setTextFilterEnabled(false);
		list_view.setOnItemClickListener( myClickListener );
	    list_view.setFocusable(false);
	    
	    // Add the listener so that we can track the text being entered.
	    EditText search = (EditText)this.findViewById(R.id.searchText);
	    search.setSingleLine(true);
	    // The watcher is attached before the saved text is restored, so the setText below fires it
	    // and the list reopens already filtered.
	    search.addTextChangedListener(searchListener);
	    
	    // Filter txt if we need to.
	    if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("search_text")) {
				search.setText(savedInstanceState.getString("search_text"));
			}
	    }
	    
	    ImageView homeButton = (ImageView)this.findViewById(R.id.home_button);
	    homeButton.setOnClickListener(homeListener);
	    
	    ImageView addCompanyButton = (ImageView)this.findViewById(R.id.add_company_button);
	    addCompanyButton.setOnClickListener(addCompanyListener);
	    
	    ImageView companyMessageButton = (ImageView)this.findViewById(R.id.company_message);
	    // The message button reuses addCompanyListener, so it starts the same empty capture flow
	    // as the add button.
	    companyMessageButton.setOnClickListener(addCompanyListener);
	}

	@Override
	public void onDestroy() {
		
		if ( DataOperations.singleton != null ) {

			DataOperations datao = DataOperations.sharedDataOperations();
			// Clearing the slot stops the shared data from holding on to a destroyed activity.
			datao.companyListActivity = null;
			thisActivity = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		EditText search = (EditText)this.findViewById(R.id.searchText);
		// Only non-empty text is saved, so after an empty search onCreate finds no key and shows
		// the full list.
		if ( search.getText().toString().length() > 0 )
			outState.putString("search_text", search.getText().toString() );
	}
	
    private AdapterView.OnItemClickListener myClickListener 
    	= new AdapterView.OnItemClickListener() {

    	public void onItemClick(AdapterView<?> parent, 
    	  View v, int position, long id) {

    		  // position indexes the indexer's current list, which may be filtered, so the lookup
    		  // must go through companyIndexer rather than localCompanies.
    		  Company company = companyIndexer.companyForPosition(position);
    		  
    		  DataOperations datao = DataOperations.sharedDataOperations();
    		  // The chosen company and captureTag travel to the next screen via DataOperations;
    		  // tempBarcode is cleared so nothing from an earlier capture is carried over.
    		  datao.tempCompany = company;
    		  datao.captureTag = true;
    		  
    		  datao.tempBarcode = null;
    		
    		  boolean skipReaderForPDF417 = false;
    		
    		  // Two fixed company names, compared case-insensitively, bypass the scanner.
    		  if ( company.name.compareToIgnoreCase("Starbucks") == 0 )
    			  skipReaderForPDF417 = true;
    		  else if ( company.name.compareToIgnoreCase("Sonic") == 0 )
    			  skipReaderForPDF417 = true;
    		  
    		  // For those names the code type is preset to PDF_417 and AddTag opens directly;
    		  // every other company goes through the ZXing CaptureActivity to scan its barcode.
    		  if ( skipReaderForPDF417 ) {
    			  datao.tempBarcodeType = "PDF_417";
    			  startActivity(new Intent(getApplicationContext(), AddTag.class));
    		  }
    		  else 
    			  startActivity( new Intent(getApplicationContext(), com.google.zxing.client.android.CaptureActivity.class) );
    	}
    };
    
    
	private TextWatcher searchListener = new TextWatcher() {
	    public void afterTextChanged(Editable s) {
	    	
	    	// Runs after every edit and rebuilds the list from all of localCompanies, not from the
	    	// subset on screen, so deleting characters brings names back.
	    	String filterText = s.toString();
	    	
	    	DataOperations datao = DataOperations.sharedDataOperations();
	    	
	    	// Scan through all of the companies and add them to the indexer as needed.
	    	ArrayList<String> companyNames = new ArrayList<String>();
	    	
			JSONObject companyHash = datao.localCompanies;
			Iterator<String> keysIterator = companyHash.keys();
			while ( keysIterator.hasNext() ) {
				String key = keysIterator.next();
		        try {
					Company company = (Company)companyHash.get(key);
		    		String cName = company.name;
		        	
		        	// Figure out if the name matches the filter.
		        	String ctolName = cName.toLowerCase(Locale.getDefault());
		        	// Both sides are lowercased with the default locale, making the match
		        	// case-insensitive; lowercasing filterText again on each pass leaves it
		        	// unchanged.
		        	filterText = filterText.toLowerCase(Locale.getDefault());
		        	
		        	companyIndexer.remove( cName );
		        	// lastIndexOf > -1 means the filter occurs anywhere in the name, so "ar"
		        	// matches Harbor; a blank or whitespace-only filter keeps every name. Each
		        	// name is removed first, so a kept name is added back once rather than twice.
		        	if (ctolName.lastIndexOf(filterText) > -1 || filterText.trim().length() == 0 ) {
		        		companyNames.add( cName );
		        		companyIndexer.add( cName );
		        	}
		        	
				} 
		        catch (JSONException e) {
				
					e.printStackTrace();
				}
			}		
			
			// The kept names are sorted the same way as in onCreate, then assigned, and initialize
			// runs before notifyDataSetChanged so the ListView redraws from the finished list.
			Collections.sort(companyNames, String.CASE_INSENSITIVE_ORDER);

			//initializing list
			companyIndexer.companies = companyNames;
			companyIndexer.initialize();
	    	companyIndexer.notifyDataSetChanged();
	    }

	    public void beforeTextChanged(CharSequence s, int start,
	            int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start,
	            int before, int count) {
	    }
	};
	
	
	private KeyListener keyListener = new KeyListener() {

		public int getInputType() {
			return InputType.TYPE_CLASS_TEXT;
		}

		public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
			return false;
		}

		public boolean onKeyOther(View view, Editable text, KeyEvent event) {
			return false;
		}

		public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {

			return false;
		}

		public void clearMetaKeyState(View view, Editable content, int states) {

		}
	};
	
	
	private View.OnClickListener homeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			customFinish();
			
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			
			
		}
		
	};
	
	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return false;
        }
    };
    
	/**
	 * Set up a button i.e. ImageView from a png image stored in the project's asset directory.
	 * 
	 * @param iv	ImageView of which we want to set it's Drawable
	 * @param imageFile	The png file name.
	 * @return	true or false
	 */
	public boolean setButtonImageFromAsset( ImageView iv, String imageFile ) {

		// Starts as false and only becomes true after the drawable is set, so any IOException from
		// opening or reading the asset yields false.
		boolean result = false; // Assume failure

		try {
			// Open the image a Drawable.
			AssetFileDescriptor image 
				= getAssets().openFd( imageFile );
			// The bitmap is decoded from the descriptor's stream before the descriptor is closed.
			Bitmap bitmap = BitmapFactory.decodeStream( image.createInputStream() );
			image.close();
			BitmapDrawable bitmapD = new BitmapDrawable( bitmap );

			// Set its drawable.
			iv.setScaleType( ImageView.ScaleType.CENTER );
			iv.setBackgroundDrawable( bitmapD );

			result = true;
		}
		catch ( IOException e ) {
			result = false;
			e.printStackTrace();
		}
			
		return result;
	}
	
	private View.OnClickListener addCompanyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			DataOperations datao = DataOperations.sharedDataOperations();
			// Clearing company, barcode and type starts capture with nothing preselected, unlike a
			// list tap, which presets the company.
			datao.tempCompany = null;
			datao.tempBarcode = null;
			datao.tempBarcodeType = null;
			datao.captureTag = true;
			
			startActivity( new Intent(getApplicationContext(), com.google.zxing.client.android.CaptureActivity.class) );
		}
	};
	
        
	
    
	ArrayList<View> companiesButtons = new ArrayList<View>();

}
