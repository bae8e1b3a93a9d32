package com.fenletor.myechain;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

/**
 * Opens the store locator page of the selected keytag's company in a WebView.
 */
public class StoreLocator extends TagTab {
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    //check if the app is runing
    if (DataOperations.singleton == null)
    {
      finish();
      return;
    }
    
    DataOperations datao = DataOperations.sharedDataOperations();
    super.setContentView(R.layout.home_page);
    
    //Set the top navigation bar image
    if(datao.isFreeVersion)
    {
      ImageView topnav = (ImageView) findViewById(R.id.topnavbar);
      if(topnav!=null)
        topnav.setImageResource(R.drawable.topnavbar_menu_free);
    }
    
    datao.storeLocatorActivity = this;
    datao.currentActivity = this;
    
    // Looked up by id, as Info does before it offers this screen, so a renamed keytag still finds
    // its company.
    Company company = datao.getCompanyWithId(datao.selectedKeytag.companyId);
    
    WebView webView = (WebView)findViewById(R.id.web_view);
    webView.getSettings().setJavaScriptEnabled(true);

    UIHelper uihelper = UIHelper.sharedUIHelper();
	
	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams();
	// Keeps the page between the top and bottom navigation bars.
	lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
	webView.setLayoutParams(lp);
	    
    WebViewClient secureWC = super.getSecureWebClient();

	webView.setWebViewClient(secureWC);
	    
	webView.getSettings().setBuiltInZoomControls(true);
    
	// prefix a scheme only when the locator has none
	if(company.locator.contains("http://") || company.locator.contains("https://"))
		webView.loadUrl(company.locator);
	else
		webView.loadUrl("http://" + company.locator);

  }
								

  @Override
  public void onDestroy()
  {
    // onCreate may have finished early with no singleton, so it is checked again here.
    if(DataOperations.singleton!=null)
    {
      DataOperations datao = DataOperations.sharedDataOperations();
      datao.storeLocatorActivity = null;
    }
    super.onDestroy();
  }

}
