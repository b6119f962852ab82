package com.pelrerex.pro.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads a page in the app's WebView (links stay in it), or hands a URL to the browser.
 */
public class WebviewLoad {

	private WebView webView;

	public WebviewLoad(WebView webView, Activity activity) {
		this.webView = webView;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	/** Opens the URL outside the app, in the browser. */
	public static void loadOutWebview(String url, Context context) {
		NetUtils.startWebsite(context, url);
	}
}
