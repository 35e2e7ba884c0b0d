/* Stand-in for the Qihoo ad SDK's ad WebView: a plain WebView that handles no prompt and tracks no page. */
package com.qihoo.gamead.ui.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

public class WebViewEx extends WebView {
	public WebViewEx(Context context) {
		super(context);
	}

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean handleJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		return false;
	}

	public void notifyPageChanged(WebView view) {
	}
}
