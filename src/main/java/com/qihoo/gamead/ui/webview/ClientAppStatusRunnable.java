/*
 * Passes a status string to the page's global clientAppStatusChange function on the WebView's
 * thread, and does nothing if the view is null or the function is absent.
 */
package com.qihoo.gamead.ui.webview;

import android.util.Log;

import com.qihoo.gamead.AdDebugConfig;

class ClientAppStatusRunnable implements Runnable {
	private final String infos;
	final ClientCallWebViewInterface callInterface;
	ClientAppStatusRunnable(ClientCallWebViewInterface ccwvi, String infos) {
		callInterface = ccwvi;
		this.infos = infos;
	}

	public void run() {
		if (callInterface.webView != null) {

			// infos is inserted without quotes, so it must already be a valid JavaScript
			// expression such as a JSON object literal; clientAppStatusChange filters out null and
			// empty values before this runs.
			String js_1 = "window.clientAppStatusChange && (typeof window.clientAppStatusChange == 'function') && window.clientAppStatusChange(" + this.infos + ")";

			String js = "javascript:try{" + js_1 + "}catch(e){}";

			try {
				callInterface.webView.loadUrl(js);
			} catch (Exception e) {
				String msg = e.getMessage();
				if (AdDebugConfig.DEBUG_ERROR) {
					Log.v("ClientCallWebViewInterface", msg);
				}
			}
		}
	}
}
