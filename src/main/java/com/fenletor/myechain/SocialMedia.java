/*
 * Shows a page for the selected keytag's company inside a WebView. onCreate finds the company by
 * the keytag's companyName and sets up the view with JavaScript, a fixed user agent, margins for
 * the navigation bars, the web client from TagTab and zoom controls. It then loads a page keyed by
 * company.id and datao.phone_id, or by id 0 when no company matches. reloadWebView repeats that
 * setup on the same view and loads again, and the screen registers as socialMediaActivity and
 * currentActivity, with onDestroy setting socialMediaActivity back to null.
 */
package com.fenletor.myechain;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

public class SocialMedia extends TagTab {

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //check if the app is runing
    if (DataOperations.singleton == null)
    {
      // Without the shared instance the screen closes at once, and the return skips all setup
      // below.
      finish();
      return;
    }
    
    DataOperations datao = DataOperations.sharedDataOperations();
    super.setContentView(R.layout.social_media);
    
    //Set the top navigation bar image
    if (datao.isFreeVersion)
    {
      ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
      if (topnav != null)
        topnav.setImageResource(R.drawable.topnavbar_menu_free);
    }
    
    datao.socialMediaActivity = this;
    datao.currentActivity = this;
    
    // A companyName that matches no company gives null, which the id-0 branch below covers.
    Company company = datao.companyWithName(datao.selectedKeytag.companyName);
    
    WebView webView = (WebView) findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setUserAgentString("Apple-iPhone/701.341");
    
    UIHelper uihelper = UIHelper.sharedUIHelper();
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
    // Margins equal to the UIHelper navigation heights keep the page between the top and bottom
    // bars.
    lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
    webView.setLayoutParams(lp);
    
    WebViewClient secureWC = super.getSecureWebClient();
	webView.setWebViewClient(secureWC);
	    
	webView.getSettings().setBuiltInZoomControls(true);
	
    if (company != null)
    {
    	// The query carries company.id and then phone_id, each appended in its string form.
    	webView.loadUrl("https://www.keytag-service.example/extras.php?id=" + company.id + "&user=" + datao.phone_id);
    } else
    {
    	webView.loadUrl("https://www.keytag-service.example/extras.php?id=0&user=" + datao.phone_id);
    }
  }
  
  /**
   * Reads selectedKeytag again, so a selection changed since onCreate shows here; when no company
   * matches, nothing is loaded and the current page stays.
   */
  public void reloadWebView() {
	  
	  DataOperations datao = DataOperations.sharedDataOperations();
	  Company company = datao.companyWithName(datao.selectedKeytag.companyName);
	   
	  WebView webView = (WebView) findViewById(R.id.web_view);
	  webView.getSettings().setJavaScriptEnabled(true);
	  webView.getSettings().setUserAgentString("Apple-iPhone/701.341");
	  
	  UIHelper uihelper = UIHelper.sharedUIHelper();
	  RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
	  lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
	  webView.setLayoutParams(lp);
	  
	  WebViewClient secureWC = super.getSecureWebClient();
	  webView.setWebViewClient(secureWC);
	      
	  webView.getSettings().setBuiltInZoomControls(true);
	  
	  if (company != null)
	  {
	  	webView.loadUrl("https://keytag-service.example/extras.php?id=" + company.id + "&user=" + datao.phone_id);
	    // Logs the same address that was just loaded.
	    Log.d("SocialMedia", "url https://keytag-service.example/extras.php?id=" + company.id + "&user=" + datao.phone_id);
	  }
  }
    
  @Override
  public void onDestroy()
  {
    // Only clears the reference when the shared instance still exists.
    if (DataOperations.singleton != null)
    {
      DataOperations datao = DataOperations.sharedDataOperations();
      datao.socialMediaActivity = null;
    }
    super.onDestroy();
  }

}
