/*
 * Native-to-page side of the bridge: each method wraps a JavaScript call in a Runnable and posts
 * it to the WebView, so loadUrl runs on the view's thread.
 */
package com.qihoo.gamead.ui.webview;

import android.text.TextUtils;
import android.webkit.WebView;

public class ClientCallWebViewInterface {
	private final String logTag = "ClientCallWebViewInterface";

	WebView webView = null;
	public ClientCallWebViewInterface(WebView webView) {
		this.webView = webView;
	}
	
	/**
	 * A null or empty infos returns early, so no status call is ever injected without an argument.
	 */
	public void clientAppStatusChange(String infos) {
		if (TextUtils.isEmpty(infos)) {
			return;
		}
		webView.post(new ClientAppStatusRunnable(this,infos)) ;
	}
	
	public void getAppInfos() {
		webView.post(new AppInfosRunnable(this)) ;
	}
}
