/*
 * Shows a web page for the selected keytag in a WebView that sits between the app's navigation
 * bars. onCreate registers the activity in the shared DataOperations object. onResume builds the
 * URL from the keytag's barcode and company id and loads it, and onDestroy clears the
 * registration. The WebView is set up again and the page reloaded on every resume, with a progress
 * bar shown while each page loads.
 */
package com.fenletor.myechain;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenletor.myechainfree.R;

import java.io.File;

public class CellFireTab extends TagTab {
    /**
     * Looked up in onCreate. It stays null when setup is skipped or the layout has no progress
     * bar, which is why the page callbacks check it before use.
     */
    private ProgressBar mProgress;
    
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // Without the shared data object there is nothing to show, so the activity finishes before
        // any layout is set or any field is assigned.
        if (DataOperations.singleton == null) {
            finish();
        }
        else {
            final DataOperations d = DataOperations.sharedDataOperations();
            
            super.setContentView(R.layout.cellfire);
            
            mProgress = (ProgressBar) findViewById(R.id.progress_bar);
            
            if (d.isFreeVersion) {
                ImageView v = (ImageView)findViewById(R.id.topnavbar);
                if (v != null) {
                    v.setImageResource(R.drawable.topnavbar_menu_free);
                }
            }
            
            // Registers this tab in the shared state. onDestroy later clears cellFireTabActivity
            // but leaves currentActivity pointing here.
            d.cellFireTabActivity = this;
            d.currentActivity = this;
        }
    }
    
    public void reloadWebView() {
    }
    
    public void onResume() {
        super.onResume();
        
        // place the web view between the top and bottom navigation bars
        final DataOperations d = DataOperations.sharedDataOperations();
        
        WebView webView = (WebView)findViewById(R.id.web_view);
        
        final UIHelper uihelper = UIHelper.sharedUIHelper();
        // The margins come from the bar heights stored in UIHelper, and they take effect only once
        // the params are set back on the view.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams();
        lp.setMargins(0, uihelper.topNavHeight, 0, uihelper.bottomNavHeight);
        webView.setLayoutParams(lp);
        
        // selectedKeytag must be non-null here, since its barcode and company id are read
        // directly.
        Keytag keytag = d.selectedKeytag;
        CellFireHelper cfhelper = new CellFireHelper();
        String url = cfhelper.urlStringForBarcodeAndMerchantId(keytag.barcode, keytag.companyId);
        
        if (url != null) {
            
            // Inside the anonymous clients below, this would mean the client itself, so the
            // activity is captured here for Toast and setProgress.
            final CellFireTab tab = this;
            
            // A private app directory, created if absent, whose path becomes the WebView database
            // path.
            File baseDir = this.getDir("qmobile", MODE_PRIVATE);
            
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            Log.i("QMobile Demo", "Base Directory path " + baseDir.getAbsolutePath());
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDatabasePath(baseDir.getAbsolutePath());
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAppCacheEnabled(true);
            
            webView.setWebChromeClient(new WebChromeClient()
            {
                
                public void onProgressChanged(WebView view, int progress)
                {
                    // WebChromeClient reports progress from 0 to 100, so multiplying by 100 gives
                    // 0 to 10000; for example, 50 becomes 5000.
                    tab.setProgress(progress * 100);
                }
                
                public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                        long currentQuota, long estimatedSize,
                        long totalUsedQuota,
                        WebStorage.QuotaUpdater quotaUpdater)
                {
                    // Grants a fixed quota of 200000 bytes, whatever estimatedSize asks for.
                    quotaUpdater.updateQuota(200000);
                }
            });
            
            webView.setWebViewClient(new WebViewClient()
            {
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                {
                    // Cancelling stops the load on any certificate error instead of going on.
                    handler.cancel();
                }
                
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    Toast.makeText(tab, "Oh no! " + errorCode + " " + failingUrl + " " + description, Toast.LENGTH_LONG).show();
                }
                
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                        String host, String realm) {
                    Log.w("QMobile Demo", "Got Auth Req " + host + " " + realm);
                }
                
                // Every link is loaded in this same WebView rather than handed to another app.
                // Returning true marks the URL as handled here.
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    view.loadUrl(url);
                    return true;
                }
                
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    if (mProgress != null)
                        showProgressIndicator();
                    super.onPageStarted(view, url, favicon);
                }
                
                public void onPageFinished(WebView view, String url)
                {
                    if (mProgress != null)
                        hideProgressIndicator();
                    super.onPageFinished(view, url);
                }
            });
            
            webView.loadUrl(url);
        }
    }
    
    public void showProgressIndicator() {
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
    }
    
    /**
     * INVISIBLE hides the bar but keeps its space in the layout.
     */
    public void hideProgressIndicator() {
        mProgress.setProgress(100);
        mProgress.setVisibility(View.INVISIBLE);
    }
    
    public void onDestroy() {
        // This matches onCreate, which registers the tab only when the singleton exists.
        if (DataOperations.singleton != null) {
            final DataOperations d = DataOperations.sharedDataOperations();
            d.cellFireTabActivity = null;
        }
        
        super.onDestroy();
    }

}
