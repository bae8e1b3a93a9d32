/*
 * The pet version of the prescription discount screen, with the same flow as RXFamily. After a 100
 * ms delay it loads rxpetcard.html from the files directory into a transparent WebView sized
 * between the nav bars, and sends tel: links out as ACTION_VIEW intents. The activity registers as
 * datao.rxpetActivity and currentActivity, and onDestroy clears rxpetActivity.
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

public class RXPet extends BaseActivity {
	public boolean create;
	UIHelper uihelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without the shared data the screen cannot be registered, so it finishes before any
		// layout is set.
		if (DataOperations.singleton==null)
		{
			finish();
			return;
		}

		DataOperations datao=DataOperations.sharedDataOperations();
		
		// setting the layout
		setContentView(R.layout.rxpet);
    	if (datao.isFreeVersion)
    	{
    		ImageView topnav=(ImageView)findViewById(R.id.topnavbar);
    		if (topnav!=null)
    			topnav.setImageResource(R.drawable.topnavbar_menu_free);
    	}

    	datao.rxpetActivity=this;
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
	    // The delay lets a layout pass measure the nav bars before prepareUI reads their heights,
	    // which are 0 until then.
	    handle.sendEmptyMessageDelayed( 0, 100) ;
    }	
	
	public void prepareUI()
	{
		ImageView topNav=(ImageView)findViewById(R.id.topnavbar);
		int navHeight=topNav.getMeasuredHeight();
		ImageView bottomNav=(ImageView)findViewById(R.id.bottomnavbar);
		int bottomHeight=bottomNav.getMeasuredHeight();
	    // The helper's topNavHeight and bottomNavHeight, built from the measured bars, become the
	    // web view's margins.
	    uihelper=new UIHelper(getWindowManager(), getWindow(), navHeight, bottomHeight, 0, 0);
	    WebView webView = (WebView)findViewById(R.id.web_view);

	    RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)webView.getLayoutParams();
	    lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
	    webView.setLayoutParams(lp);
	    
		webView.setWebViewClient(getWebClient());
	    webView.setBackgroundColor(Color.TRANSPARENT);
	    DataOperations datao=DataOperations.sharedDataOperations();
		datao.loadUserID();
		String user_id=datao.user_id;
		final int total_length = 7;
		int count = user_id.length();
		// Pads with zeros on the left to seven characters, e.g. 12345 becomes 0012345; longer ids
		// are kept as they are.
		while (count < total_length)
		{
			user_id = '0'+user_id;
			++count;
		}
	    File f=this.getFilesDir();
	    String loadurl="file://"+f+"/rxpetcard.html"; 
	    webView.loadUrl(loadurl);
	}

	@Override
	public void onDestroy() {
		if (DataOperations.singleton!=null) {
			DataOperations datao=DataOperations.sharedDataOperations();
			datao.rxpetActivity=null;
		}
		super.onDestroy();
	}
	
	private class HelloWebViewClient extends WebViewClient {
	    @Override 
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Phone links go to ACTION_VIEW outside the web view, and false keeps all other
			// navigation inside it.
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
