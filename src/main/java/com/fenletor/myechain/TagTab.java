/*
 * Base activity for screens with a bottom tab bar. Its setContentView override wires the info,
 * social, view, deals, edit and home buttons to listeners, and most of them call dismissViewTag on
 * the shared DataOperations and then open or reload the matching screen. The tab buttons start
 * invisible. A delayed message later measures them, asks the shared UIHelper for an even margin
 * and shows them. It also supplies two WebViewClient kinds that keep links inside the same WebView
 * and show or hide the progress bar as pages start and finish.
 */
package com.fenletor.myechain;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.zxing.client.android.Intents;
import com.google.zxing.client.android.encode.EncodeActivity;
import com.fenletor.myechainfree.R;

public class TagTab extends BaseActivity {

	/**
	 * Progress bar taken from the loaded layout in setContentView. It stays null if the layout has
	 * no such view, which is why both web clients check it before use.
	 */
	private ProgressBar mProgress;

	
	/**
	 * Clears the viewed tag, then opens the Info screen. On the info layout this listener is
	 * removed, so the tab does nothing there.
	 */
	private View.OnClickListener infoListener  = new View.OnClickListener() {
			public void onClick(View view) {

				DataOperations datao = DataOperations.sharedDataOperations();
				datao.dismissViewTag();

        		Intent intent = new Intent(getApplicationContext(), Info.class);
        		startActivity(intent);
			}
	};
		
	
	private View.OnClickListener editListener  = new View.OnClickListener() {
			public void onClick(View view) {

        		Intent intent = new Intent(getApplicationContext(), EditTag.class);
        		startActivity(intent);
			}
	};
	
	/**
	 * Loyalty tags (is_loyalty equal to 1) go to the loyalty card screen, and an already open one
	 * is reloaded instead of started again. All other tags are drawn as a barcode by the encode
	 * screen.
	 */
	private View.OnClickListener viewListener  = new View.OnClickListener() {
		public void onClick(View view) {
	
			DataOperations datao = DataOperations.sharedDataOperations();
			
			Keytag tag = datao.selectedKeytag;
			if(tag.is_loyalty==1){
				
				// if all ready in loyalty then just load the tag
				if(datao.loyaltyCardActivity!=null){
					datao.loyaltyCardActivity.reloadWebView();
				}
				else {
					datao.selectedKeytag = tag;
					Intent intent = new Intent(getApplicationContext(), LoyaltyCard.class);
			        intent.setAction(Intents.Encode.ACTION);
					startActivity(intent);
				}
				
			}
			else {
			
				datao.dismissViewTag();
				Intent intent = new Intent(getApplicationContext(), EncodeActivity.class);
		        // The encoder reads this action plus the ENCODE_FORMAT and ENCODE_DATA extras. A
		        // null code_type, or "NONE" in any letter case, falls back to CODE_128, and any
		        // other value is passed through unchanged.
		        intent.setAction(Intents.Encode.ACTION);
		        // format to use
		        if(tag.code_type==null) intent.putExtra("ENCODE_FORMAT", "CODE_128");
		        else if(tag.code_type.equalsIgnoreCase("NONE"))intent.putExtra("ENCODE_FORMAT", "CODE_128");
		        else intent.putExtra("ENCODE_FORMAT", tag.code_type);
		        // Leading zeros are stripped one at a time, so "00123" becomes "0123" and then
		        // "123", and an all-zero barcode ends up empty. replaceFirst always removes the
		        // leading character here, because the loop only runs while the first character is
		        // '0'.
		        String barcode = tag.barcode;
		        while((barcode.length()>0)&&(barcode.charAt(0)=='0')) barcode=barcode.replaceFirst("0","");
		        intent.putExtra("ENCODE_DATA", barcode);		        
				startActivity(intent);
			}
		}
	};
	
		
	/**
	 * Reloads a Deals screen that is already registered on DataOperations. Only when none exists
	 * does it clear the viewed tag and start a new one.
	 */
	private View.OnClickListener dealsListener  = new View.OnClickListener() {
			public void onClick(View view) {

				DataOperations datao = DataOperations.sharedDataOperations();
				
				if(datao.dealsActivity!=null){
					datao.dealsActivity.reloadWebView();
				}
				else {
					datao.dismissViewTag();
					Intent intent = new Intent(getApplicationContext(), Deals.class);
					startActivity(intent);
				}

			}
	};

		
	
	/**
	 * Same reuse-or-start pattern as the deals tab, applied to the social media screen.
	 */
	private View.OnClickListener socialListener  = new View.OnClickListener() {
			public void onClick(View view) {

				DataOperations datao = DataOperations.sharedDataOperations();
				
				
				if(datao.socialMediaActivity!=null){
					datao.socialMediaActivity.reloadWebView();
				}
				else {
					datao.dismissViewTag();
					Intent intent = new Intent(getApplicationContext(), SocialMedia.class);
					startActivity(intent);
				}

			}
	};
	
	
	
	/**
	 * Home only clears the viewed tag and starts no new screen.
	 */
	private View.OnClickListener homeListener  = new View.OnClickListener() {
			public void onClick(View view) {

				DataOperations datao = DataOperations.sharedDataOperations();
				datao.dismissViewTag();
			}
	};
		
	/**
	 * Every layout passed here must contain the info, social, view, deals and home buttons,
	 * because each is used without a null check. Only the edit button is optional.
	 */
	@Override
	public void	setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
		
		ImageView infoButton = (ImageView) findViewById(R.id.info_button);
		infoButton.setOnClickListener(infoListener);
		// Tab buttons stay hidden until spaceBottomTab has set their margins and made them
		// visible.
		infoButton.setVisibility(View.INVISIBLE);
		
		ImageView socialButton = (ImageView) findViewById(R.id.social_button);
		socialButton.setOnClickListener(socialListener);
		socialButton.setVisibility(View.INVISIBLE);
		
		ImageView viewButton = (ImageView) findViewById(R.id.view_button);
		viewButton.setOnClickListener(viewListener);
		viewButton.setVisibility(View.INVISIBLE);
		
		ImageView dealsButton = (ImageView) findViewById(R.id.deals_button);
		dealsButton.setOnClickListener(dealsListener);
		dealsButton.setVisibility(View.INVISIBLE);
		
		ImageView editButton  = (ImageView) findViewById(R.id.edit_button);
		if(editButton!=null) editButton.setOnClickListener(editListener);
		
		
		ImageView homeButton  = (ImageView) findViewById(R.id.home_button);
		homeButton.setOnClickListener(homeListener);
		
		
		// disable tag tab for current page;
		switch(layoutResID) {
		
		// On the encode and info layouts, the tab for the page already showing loses its listener,
		// so tapping it does nothing.
		case R.layout.encode:
			ImageView viewTab  = (ImageView) findViewById(R.id.view_button);
			viewTab.setOnClickListener(null);
			break;
			
		case R.layout.info:
			ImageView infoTab  = (ImageView) findViewById(R.id.info_button);
			infoTab.setOnClickListener(null);
			break;
		}
		
		// add button margins
	     Handler progressHandler = new Handler() {
		     public void handleMessage(Message msg) {
		    	 spaceBottomTab();
		     }
		};
		// Views are not measured yet at this point, so the spacing runs 200 ms later through a
		// Handler bound to the calling thread's looper.
		progressHandler.sendEmptyMessageDelayed(0, 200);
		
	}
	
    /**
     * Resets the bar to 0 before showing it, so each new page load starts from empty. The hide
     * method sets it to 100 and then hides it.
     */
    public void showProgressIndicator() {
    	
      	Log.d("TagTab", "Show progress indicator");
      	mProgress.setProgress(0);
      	mProgress.setVisibility(View.VISIBLE);
    }

    public void hideProgressIndicator() {
    	Log.d("TagTab", "Hide progress indicator");
    	mProgress.setProgress(100);
    	mProgress.setVisibility(View.INVISIBLE);
    }
		
    /**
     * Spreads the tabs using the margin UIHelper derives from the info button's width. Until that
     * button has a measured width, it computes with an estimate of 86 and reschedules itself every
     * 100 ms. Once measured, it sets the margins and shows the buttons. It needs the shared
     * UIHelper to exist already, since sharedUIHelper() only returns the stored instance.
     */
    private void spaceBottomTab() {

    	UIHelper uihelper  =  UIHelper.sharedUIHelper();
		
        ImageView imageCtrl = (ImageView) findViewById(R.id.info_button); 
	    int iwidth = imageCtrl.getMeasuredWidth(); 

        if(iwidth==0){
        		// the button is not measured yet
        		//lets make an estimate
	 	        uihelper.calculateTagTabUI(86); 
	            // try again after a thread wakeup to get the correct width
	        	   Handler progressHandler = new Handler() {
		     			public void handleMessage(Message msg) {
		     				spaceBottomTab();
		     			}
	   			};
	   			progressHandler.sendEmptyMessageDelayed(0, 100);
        }
        else {
	        // With a 480-pixel screen and an 86-pixel button, the margin is (480-344)/5 = 27.
	        uihelper.calculateTagTabUI(iwidth);
	        int margin = uihelper.tagTabMargin;
   	         
	        RelativeLayout.LayoutParams params;
	        
	 	    params = (RelativeLayout.LayoutParams) imageCtrl.getLayoutParams();
	 	    // The info, social, view and deals buttons all get the same left margin, no right
	 	    // margin and an 8-pixel bottom gap. The edit button is not touched here.
	 	    params.leftMargin = margin;
	 	    params.rightMargin = 0;
	 	    params.bottomMargin = 8;
		    imageCtrl.setLayoutParams(params);
		    imageCtrl.setVisibility(View.VISIBLE);

		   
		    DataOperations datao = DataOperations.sharedDataOperations();
		    // Reads selectedKeytag without a null check, so a tag must already be selected when
		    // the tabs are spaced.
		    datao.companyWithName(datao.selectedKeytag.companyName);
		        
		    imageCtrl = (ImageView) findViewById(R.id.social_button); 
		   
		    params = (RelativeLayout.LayoutParams) imageCtrl.getLayoutParams();
		    params.leftMargin = margin;
		    params.rightMargin = 0;
		    params.bottomMargin = 8;
			imageCtrl.setLayoutParams(params);
		
		    imageCtrl.setVisibility(View.VISIBLE);

		    
		    imageCtrl = (ImageView) findViewById(R.id.view_button); 
		    params = (RelativeLayout.LayoutParams) imageCtrl.getLayoutParams();
		    params.leftMargin = margin;
		    params.rightMargin = 0;
		    params.bottomMargin = 8;
			imageCtrl.setLayoutParams(params);
			imageCtrl.setVisibility(View.VISIBLE);

		    imageCtrl = (ImageView) findViewById(R.id.deals_button); 
		    params = (RelativeLayout.LayoutParams) imageCtrl.getLayoutParams();
		    params.leftMargin = margin;
		    params.rightMargin = 0;
		    params.bottomMargin = 8;
			imageCtrl.setLayoutParams(params);
			imageCtrl.setVisibility(View.VISIBLE);
		    
        }
		
    }
	
	/**
	 * Each call returns a new client instance.
	 */
	public WebViewClient getSecureWebClient() {
		return new SecureWebViewClient();
	}

	public WebViewClient getUnsecureWebClient() {
		return new UnsecureWebViewClient();
	}
	
    /**
     * Loads every followed link in the same WebView rather than handing it elsewhere, and shows
     * the progress bar from page start to page finish.
     */
    private class SecureWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		      if (mProgress != null) {
		         showProgressIndicator();
		      }
		      super.onPageStarted(view, url, favicon);
		   }

		   @Override
		   public void onPageFinished(WebView view, String url) {
		      if (mProgress != null) {
		         hideProgressIndicator();
		      }
		      super.onPageFinished(view, url);
		   }
	}
    
    /**
     * Behaves like the secure client until a link is followed. It then installs a secure client on
     * the WebView before loading the link, so every later page is handled by that client.
     */
    private class UnsecureWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.setWebViewClient(getSecureWebClient());
			view.loadUrl(url);
			return true;
		}

		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		      if (mProgress != null) {
		         showProgressIndicator();
		      }
		      super.onPageStarted(view, url, favicon);
		   }

		   @Override
		   public void onPageFinished(WebView view, String url) {
		      if (mProgress != null) {
		         hideProgressIndicator();
		      }
		      super.onPageFinished(view, url);
		   }
		   
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			    super.onReceivedSslError(view, handler, error);
			}

	}

}
