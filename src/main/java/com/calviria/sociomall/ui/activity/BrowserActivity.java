/*
 * Shows the page whose address comes in the "urlPayPal" extra inside a WebView with JavaScript and
 * built-in zoom enabled. When the caller passes a "jsessionid" extra, it is set as a cookie for
 * that address before loading, and the cookie store is synced after the load starts. Links open in
 * the same view, and Back steps through the view's history before leaving the activity.
 */
package com.calviria.sociomall.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calviria.sociomall.R;

public class BrowserActivity extends Activity {

	
	CookieSyncManager cookieSyncManager;
	CookieManager cookieManager;
	WebView webView;
	String urlPayPal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		urlPayPal = getIntent().getStringExtra("urlPayPal");
		String jSessionID = getIntent().getStringExtra("jsessionid");

		webView = (WebView) findViewById(R.id.webViewBrowser);
		webView.setWebViewClient(new BrowserWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// The cookie is added only when a session id was passed; it is scoped to the same URL that
		// is loaded next, so the first request can carry it.
		if (jSessionID != null)
			cookieManager.setCookie(urlPayPal, "JSESSIONID=".concat(jSessionID));

		webView.loadUrl(urlPayPal);
		cookieSyncManager.sync();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = false;
		// Back is consumed only while the WebView has history; otherwise default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	private class BrowserWebViewClient extends WebViewClient {
    	
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every clicked link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }
    }
}
