/*
 * Navigation client that calls notifyPageChanged on a WebViewEx at page start, page finish, each
 * resource load and each history update, then runs the default WebViewClient behaviour. Because of
 * the instanceof check, a plain WebView gets only the defaults.
 */
package com.qihoo.gamead.ui.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewExClient extends WebViewClient {

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		// Errors from notifyPageChanged are printed and swallowed, so the super call below still
		// runs.
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// This runs once per resource, so notifyPageChanged can fire many times for a single page
		// and has to tolerate repeats.
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPageStarted(view, url, favicon);
	}

}
