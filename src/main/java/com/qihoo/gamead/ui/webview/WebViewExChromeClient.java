/*
 * Chrome client that passes page events to a WebViewEx when the view is one. JS prompts go to
 * handleJsPrompt first, and progress and title updates call notifyPageChanged. Exceptions from
 * WebViewEx are printed and never reach the WebView.
 */
package com.qihoo.gamead.ui.webview;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewExChromeClient extends WebChromeClient {
	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		try {
			if (view instanceof WebViewEx) {
				// true consumes the prompt; false or an exception falls back to the default prompt
				// handling in super.
				boolean handleResult = ((WebViewEx) view).handleJsPrompt(view, url, message, defaultValue, result);
				if (handleResult) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onJsPrompt(view, url, message, defaultValue, result);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// Unlike the other overrides, this one does not call super.
		try {
			if (view instanceof WebViewEx) {
				((WebViewEx) view).notifyPageChanged(view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
