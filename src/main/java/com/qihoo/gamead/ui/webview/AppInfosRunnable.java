/*
 * Asks the loaded page to run its global getAppInfos function, on the thread the WebView posts to,
 * when the page defines one; ClientCallWebViewInterface creates it and supplies the WebView.
 */
package com.qihoo.gamead.ui.webview;

import android.util.Log;

import com.qihoo.gamead.AdDebugConfig;

class AppInfosRunnable implements Runnable {
  final ClientCallWebViewInterface callInterface;
  AppInfosRunnable(ClientCallWebViewInterface ccwvi) {
      callInterface = ccwvi;
  }

  public void run() {
    if (callInterface.webView != null) {
      String js_1 = "window.getAppInfos && (typeof window.getAppInfos == 'function') && window.getAppInfos()";
      // The javascript: URL runs the expression in the page, the && chain makes a missing or
      // non-function getAppInfos a no-op, and the try/catch keeps page errors inside the page.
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
