/*
 * Shows a prescription discount card as a local HTML page in a transparent WebView. onCreate
 * registers the activity with DataOperations and posts prepareUI 100 ms later, so the nav bar
 * images have measured heights to size the web view. prepareUI builds a UIHelper from those
 * heights and loads rxcard.html from the app's files directory. HelloWebViewClient sends tel:
 * links from that page out as intents. html() returns the card markup with the member id padded
 * with zeros.
 */
package com.fenletor.myechain;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenletor.myechainfree.R;

import java.io.File;

public class RXFamily extends BaseActivity {
	public boolean create;
	UIHelper uihelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the shared data the screen cannot be registered or filled in, so it finishes at
		// once, and the return stops onCreate there.
		if (DataOperations.singleton==null)
		{
			finish();
			return;
		}

		DataOperations datao=DataOperations.sharedDataOperations();
		
		// setting the layout
		setContentView(R.layout.rxfamily);
    	if (datao.isFreeVersion)
    	{
    		ImageView topnav=(ImageView)findViewById(R.id.topnavbar);
    		if (topnav!=null)
    			topnav.setImageResource(R.drawable.topnavbar_menu_free);
    	}

    	datao.rxfamilyActivity=this;
		datao.currentActivity=this;

		// lay out the web view once the nav bars have been measured
		Handler handle =  new Handler()
		{
	        @Override
	        public void handleMessage(Message msg) 
	        {
	            prepareUI();
	        }
	     };
	    handle.sendEmptyMessageDelayed( 0, 100) ;
    }	
	
	public void prepareUI()
	{
		ImageView topNav=(ImageView)findViewById(R.id.topnavbar);
		int navHeight=topNav.getMeasuredHeight();
		ImageView bottomNav=(ImageView)findViewById(R.id.bottomnavbar);
		int bottomHeight=bottomNav.getMeasuredHeight();
	    // A fresh UIHelper is built from this screen's own bars instead of the shared one; its
	    // topNavHeight and bottomNavHeight supply the margins below.
	    uihelper=new UIHelper(getWindowManager(), getWindow(), navHeight, bottomHeight, 0, 0);
	    WebView webView = (WebView)findViewById(R.id.web_view);

	    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)webView.getLayoutParams();
	    lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
	    webView.setLayoutParams(lp);
	    
		webView.setWebViewClient(getWebClient());
	    webView.setBackgroundColor(Color.TRANSPARENT);
	    File f=this.getFilesDir();
	    String loadurl="file://"+f+"/rxcard.html"; 
	    webView.loadUrl(loadurl);
	}
	
	public String html()
	{
		DataOperations datao=DataOperations.sharedDataOperations();
		// The id is read right after loadUserID is called on the shared instance.
		datao.loadUserID();
		String user_id=datao.user_id;
		final int total_length = 7;
		int count = user_id.length();
		// Pads with zeros on the left to seven characters, e.g. 345 becomes 0000345 and shows as
		// MEC0000345; ids already seven or more long are kept as they are.
		while (count < total_length)
		{
			user_id = '0'+user_id;
			++count;
		}
		String html="<html><meta charset=\"UTF-8\" /><body style=\"background-color: transparent;\" text=\"#FFFFFF\">"
+"<style type=\"text/css\">"
+"body {font-family: \"CoolveticaRg-Regular\";}\\n\"</style>"
+"<header class=\"entry-header\"><h1><i>Present Digital Card For Prescription Discounts</i></h1></header>"
+"<div><table border=\"0\"><tr><td><p><FONT COLOR=\"7fc348\">Member:</FONT></p></td><td><p><FONT COLOR=\"7fc348\">MEC"+user_id+"</FONT></p></td><td rowspan=\"4\"><p>10-80% OFF <br>ALL FDA <br>Approved <br>Prescriptions</td></tr>"
+"<tr><td><p><FONT COLOR=\"7fc348\">Group:</FONT></p></td><td><p><FONT COLOR=\"7fc348\">MECRx1</FONT></p></td></tr>"
+"<tr><td><p><FONT COLOR=\"7fc348\">BIN:</FONT></p></td><td><p><FONT COLOR=\"7fc348\">900020</FONT></p></td></tr>"
+"<tr><td><p><FONT COLOR=\"7fc348\">PCN:</FONT></p></td><td><p><FONT COLOR=\"7fc348\">CLAIMNE</FONT></p></td></tr></table>"
+"<p><b>FAQ</b></br><ul><li>This discount card is 100% FREE</li>"
+"<li>Use for your entire family; <b>PETS</b> too</li>"
+"<li>Accepted at over 61,000 pharmacies nationwide</li>"
+"<li>Show This to your Pharmacy &amp; automatically get the lower price of either your insurance or this card</ul></p>"
+"<p><FONT COLOR=\"7fc348\">Pharmacy Help Line: # 888-555-0100</font></p>"
+"<p>This is NOT Insurance</p></body></html>";
		return html;
      }		

	@Override
	public void onDestroy() {
		// Only the rxfamily reference is cleared; currentActivity keeps whatever value it last
		// had.
		if (DataOperations.singleton!=null) {
			DataOperations datao=DataOperations.sharedDataOperations();
			datao.rxfamilyActivity=null;
		}
		super.onDestroy();
	}
	
	private class HelloWebViewClient extends WebViewClient {
	    @Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// tel: links start an ACTION_VIEW intent for the number and do not load in the web
			// view. Returning false lets every other URL load inside it.
			if(url.startsWith("tel:"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}
	        return false;
	    }
	}

	public WebViewClient getWebClient()
	{
		return new HelloWebViewClient();
	}
	
}
