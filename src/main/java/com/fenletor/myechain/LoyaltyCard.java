/*
 * Shows a store's loyalty card in a WebView. onCreate closes the activity when the shared
 * DataOperations singleton is gone. Otherwise it registers this activity as both the loyalty-card
 * activity and the current activity, fits the web view between the nav bars and loads a pass page
 * whose query comes from the selected keytag and the user id. reloadWebView repeats that setup and
 * load so code holding datao.loyaltyCardActivity can refresh the card, and onDestroy clears that
 * reference.
 */
package com.fenletor.myechain;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

public class LoyaltyCard extends TagTab {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the singleton there is no selected keytag or user id to build the card URL from,
		// so the activity finishes before any layout is set; the return keeps the rest of onCreate
		// from running on a finishing activity.
		if (DataOperations.singleton==null)
		{
			finish();
			return;
		}

		DataOperations datao=DataOperations.sharedDataOperations();
		
		// setting the layout
		super.setContentView(R.layout.social_media);
    	// The free build only swaps the top bar image, and a layout without topnavbar gets past
    	// the null check.
    	if (datao.isFreeVersion)
    	{
    		ImageView topnav=(ImageView)findViewById(R.id.topnavbar);
    		if (topnav!=null)
    			topnav.setImageResource(R.drawable.topnavbar_menu_free);
    	}

		// Other code reaches this screen through loyaltyCardActivity, so it is set here and nulled
		// again in onDestroy.
		datao.loyaltyCardActivity=this;
		datao.currentActivity=this;

		// loading the loyalty card for appropriate store

	   datao.companyWithName(datao.selectedKeytag.companyName);


	    // Setup the webview
	    WebView webView = (WebView)findViewById(R.id.web_view);
	    webView.getSettings().setJavaScriptEnabled(true);
	    WebSettings webSettings=webView.getSettings();
	    webSettings.setUserAgentString("Apple-iPhone/701.341");
	    UIHelper uihelper=UIHelper.sharedUIHelper();

	    // The margins keep the page between the top and bottom bars, using heights cached in the
	    // shared UIHelper; the cast requires the web view to sit in a RelativeLayout.
	    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)webView.getLayoutParams();
	    lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
	    webView.setLayoutParams(lp);
		WebViewClient webViewClient=super.getUnsecureWebClient();
		webView.setWebViewClient(webViewClient);
	    webView.getSettings().setBuiltInZoomControls(true);
		int company_id=datao.selectedKeytag.companyId;
		String user_id=datao.user_id;
		String tag_id=datao.selectedKeytag.server_id;
	    // The query packs three ids behind letter separators, e.g. company 12, user 345 and tag 67
	    // give query=12a345b67c.
	    Log.d("LoyaltyCard", "loyalty card url"+"https://business.cardwallet.example/view-pass/?query="+company_id+"a"+user_id+"b"+tag_id+"c");
		webView.loadUrl("https://business.cardwallet.example/view-pass/?query="+company_id+"a"+user_id+"b"+tag_id+"c");
      }	

	/**
	 * Repeats the onCreate web-view setup against whatever datao.selectedKeytag is now, so calling
	 * it after the selection changes loads the new store's card; it relies on onCreate having
	 * already set the content view.
	 */
	public void reloadWebView()
	{
		DataOperations datao=DataOperations.sharedDataOperations();
		   datao.companyWithName(datao.selectedKeytag.companyName);


		    // Setup the webview
		    WebView webView = (WebView)findViewById(R.id.web_view);
		    webView.getSettings().setJavaScriptEnabled(true);
		    WebSettings webSettings=webView.getSettings();
		    webSettings.setUserAgentString("Apple-iPhone/701.341");
		    UIHelper uihelper=UIHelper.sharedUIHelper();

		    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)webView.getLayoutParams();
		    lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
		    webView.setLayoutParams(lp);
			WebViewClient webViewClient=super.getUnsecureWebClient();
			webView.setWebViewClient(webViewClient);
		    webView.getSettings().setBuiltInZoomControls(true);
			int company_id=datao.selectedKeytag.companyId;
			String user_id=datao.user_id;
			String tag_id=datao.selectedKeytag.server_id;
		    Log.d("LoyaltyCard", "loyalty card url"+"https://business.cardwallet.example/view-pass/?query="+company_id+"a"+user_id+"b"+tag_id+"c");
			webView.loadUrl("https://business.cardwallet.example/view-pass/?query="+company_id+"a"+user_id+"b"+tag_id+"c");
	}
	
	@Override
	public void onDestroy() {
		// Only the loyalty-card reference is cleared; currentActivity keeps whatever value it last
		// had.
		if (DataOperations.singleton!=null) {
			DataOperations datao=DataOperations.sharedDataOperations();
			datao.loyaltyCardActivity=null;
		}
		super.onDestroy();
	}
}
