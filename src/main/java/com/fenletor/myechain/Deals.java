/*
 * Shows a deals web page for the company of the currently selected keytag inside a WebView.
 * onCreate finds the company by the keytag's companyName and enables JavaScript and zoom. It then
 * sets margins so the page sits between the nav bars, installs the web client from TagTab, and
 * loads the page with the company id and datao.phone_id as query parameters, or with id 0 when no
 * company matches. reloadWebView repeats that setup with a fixed user agent string and loads only
 * when a company is found. The activity records itself in DataOperations and clears dealsActivity
 * on destroy.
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

public class Deals extends TagTab {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		if ( DataOperations.singleton == null ) {
			finish();
			return;
		}
		
		DataOperations datao = DataOperations.sharedDataOperations();

        super.setContentView(R.layout.deals);

        // Hack.
        if ( datao.isFreeVersion ) {
        	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
        	if (topnav != null) topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }
        
        // Keep track of this activity.
        datao.dealsActivity = this;
        datao.currentActivity = this;

        // selectedKeytag must already be set when this screen opens; the lookup is by name and may
        // return null.
        Company company = datao.companyWithName(datao.selectedKeytag.companyName);
		WebView webView = (WebView) findViewById(R.id.web_view);
		
		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);

		UIHelper uihelper = UIHelper.sharedUIHelper();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams(); 
		// Top and bottom margins equal the nav bar heights so the page is not drawn under either
		// bar.
		lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight );
		webView.setLayoutParams(lp);
		
		// Make sure we get redirects that happen.
		WebViewClient webViewClient = super.getSecureWebClient();
		webView.setWebViewClient( webViewClient );
        
		webView.getSettings().setBuiltInZoomControls(true);

		if ( company != null )
			webView.loadUrl("https://www.tagwallet.example/deals.php?id=" + company.id + "&user=" + datao.phone_id );
		else
			webView.loadUrl("https://www.tagwallet.example/deals.php?id=0&user=" + datao.phone_id );
		
	}
	
	public void reloadWebView() {
				
        DataOperations datao = DataOperations.sharedDataOperations();
        Company company = datao.companyWithName(datao.selectedKeytag.companyName);
		
		WebView webView = (WebView) findViewById(R.id.web_view);
		
		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);
	    WebSettings sets = webView.getSettings();
	    sets.setUserAgentString("Apple-iPhone/701.341");

		UIHelper uihelper = UIHelper.sharedUIHelper();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams(); 
		lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight );
		webView.setLayoutParams(lp);
		
		// Make sure we get redirects that happen.
		WebViewClient webViewClient = super.getSecureWebClient();
		webView.setWebViewClient( webViewClient );
        
		webView.getSettings().setBuiltInZoomControls(true);
		
		// With no matching company nothing is loaded, so the WebView keeps whatever page it
		// already shows.
		if ( company != null ) {
			String url = "https://www.tagwallet.example/deals.php?id=" + company.id + "&user=" + datao.phone_id; 
			webView.loadUrl( url );
			// The logged URL includes the phone id.
			Log.d("Deals", "url " + url );
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		if ( DataOperations.singleton != null ) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.dealsActivity = null;
		}
		
		super.onDestroy();
	}
}
