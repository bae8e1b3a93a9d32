package com.fenletor.myechain;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

public class HomePage extends TagTab {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		if ( DataOperations.singleton == null ) {
			finish();
			return;
		}
		
		DataOperations datao = DataOperations.sharedDataOperations();

        super.setContentView(R.layout.home_page);
        
        // Hack.
        if ( datao.isFreeVersion ) {
        	ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
        	if (topnav != null) topnav.setImageResource(R.drawable.topnavbar_menu_free);
        }
        
        // Keep track of this activity.
        datao.homePageActivity = this;
        datao.currentActivity = this;

        // Looked up by id, as Info does before it offers this screen.
        Company company = datao.getCompanyWithId(datao.selectedKeytag.companyId);
		// Both the company returned above and its website field are dereferenced below without
		// checks, so they must be non-null here.
		WebView webView = (WebView) findViewById(R.id.web_view);
		
		// Enable Javascript
		webView.getSettings().setJavaScriptEnabled(true);

		UIHelper uihelper = UIHelper.sharedUIHelper();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams(); 
		lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight );
		webView.setLayoutParams(lp);
		
		// The client is set before loadUrl so it already handles the first page load.
		WebViewClient webViewClient = super.getSecureWebClient();
		webView.setWebViewClient( webViewClient );
        
		webView.getSettings().setBuiltInZoomControls(true);
		// Prefix a scheme only when the website has none.
		if ( company.website.contains("http://") || company.website.contains("https://") )
			webView.loadUrl(company.website);
		else
			webView.loadUrl("http://" + company.website);
		
	}
	
	@Override
	public void onDestroy() {
		
		if ( DataOperations.singleton != null ) {
			DataOperations datao = DataOperations.sharedDataOperations();
			datao.homePageActivity = null;
		}
		
		super.onDestroy();
	}
}
