/*
 * Shows the bundled terms page in a WebView between the top and bottom bars and records the user's
 * answer. onCreate closes straight away when the shared DataOperations does not exist yet.
 * Otherwise it registers itself there and defers prepareUI by 100 ms so the bars have been
 * measured. Agreeing stores the flag and moves on to registration or sign-in, while disagreeing
 * just closes the screen.
 */
package com.fenletor.myechain;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

public class TermsAndConditions extends BaseActivity {


	// bottom buttons
	private View.OnClickListener agreeListener  = new View.OnClickListener() {
			// Stores the agreement, then opens Register when createAccount is set and SignIn
			// otherwise. finish then closes this screen, so going back does not return to it.
			public void onClick(View view) {
				DataOperations datao = DataOperations.sharedDataOperations();
				datao.setAgreedToLicense(true);
				if(datao.createAccount){
					Intent intent = new Intent(getApplicationContext(), Register.class);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(getApplicationContext(), SignIn.class);
					startActivity(intent);
				}
				
				finish();
			}
	};
	
	private View.OnClickListener disagreeListener  = new View.OnClickListener() {
			public void onClick(View view) {
				 finish();
			}
	};

	public boolean create;
	 UIHelper uihelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

        	DataOperations datao;
        	
        	// In this case nowhere else to go so close the screen
        	if(DataOperations.singleton==null) {
        		finish();	
        	}
        	else {

        		datao = DataOperations.sharedDataOperations();
        		setContentView(R.layout.t_and_c);
        		
        		// The free build swaps in its own top bar image when that view is present.
        		if(datao.isFreeVersion) {
        			ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
        			if(topnav!=null)topnav.setImageResource(R.drawable.topnavbar_menu_free);
        		}
		   	    
        		
	        	 // Registered on DataOperations so other code can reach this screen. onDestroy
	        	 // clears tAndCActivity again.
	        	 datao.tAndCActivity=this;
	    	 	 datao.currentActivity = this;
	
	    	 	 //  topbar height is calculated in prepare UI
	    	 	 // this is needed because the topbar may not be fully drawn yet at this stage
		 		 Handler createHandler = new Handler() {
				     public void handleMessage(Message msg) {
				    	 prepareUI();
				     }
				 };
				 
			
    	 		createHandler.sendEmptyMessageDelayed(0, 100);
        
   	     	}  
        	
        	
        	
    }
    
	/**
	 * Must run after layout, because it reads measured bar heights; a height of 0 leaves the
	 * WebView with no margin on that side. It builds its own UIHelper with zero tab and ad
	 * heights, and the constructor does not set the shared singleton.
	 */
	public void  prepareUI() {
		
		// set the top and bottom nav bars
		 int topheight=0;
	     int bottomheight=0;
	     ImageView topNav = (ImageView) findViewById(R.id.topnavbar);
		 topheight = topNav.getMeasuredHeight();
		 ImageView bottomNav = (ImageView) findViewById(R.id.bottomnavbar);
		 bottomheight = bottomNav.getMeasuredHeight();

		 uihelper = new UIHelper(getWindowManager(), getWindow(), topheight, bottomheight, 0,0);
		 
		 // size the containing webwiew 
		 WebView webView = (WebView) findViewById(R.id.web_view);
		 RelativeLayout.LayoutParams  lparams = (RelativeLayout.LayoutParams)  webView.getLayoutParams();
		 lparams.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
		 webView.setLayoutParams(lparams);
		
		 WebViewClient webViewClient=getWebClient();
		 webView.setWebViewClient(webViewClient);
		 webView.setBackgroundColor(Color.TRANSPARENT);
		 
		 // Loaded from the app's assets, and HelloWebViewClient keeps links in the page inside
		 // this WebView.
		 String androidTerms = "file:///android_asset/terms.html";
		 webView.loadUrl(androidTerms);
		 
		 ImageView agree = (ImageView) findViewById(R.id.agree);
         agree.setOnClickListener(agreeListener);
		 ImageView disagree = (ImageView) findViewById(R.id.disagree);
		 disagree.setOnClickListener(disagreeListener);

	}
	    
    @Override 
    public void onDestroy() { 

    	// Guarded the same way as onCreate, which may have finished before DataOperations existed.
    	if(DataOperations.singleton!=null){
    		DataOperations datao = DataOperations.sharedDataOperations();
    		datao.tAndCActivity = null;
    	}
    	
    	super.onDestroy(); 
    } 
    
    public WebViewClient getWebClient() {
		return new HelloWebViewClient();
	}
    
    private class HelloWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

	}
		
	    
}
