/*
 * Shows a fixed community page full-screen in a WebView with JavaScript on. Before loading,
 * syncCookies clears session cookies and sets three cookies for that URL from the application's
 * token and open id, so the first request already carries them. The WebView client then keeps
 * every link inside the same view.
 */
package com.veldalin.clock.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldalin.clock.application.MyApplication;

public class ChuangXieSheQuActivity extends Activity {
	private WebView webView;

	/**
	 * Static and works for any URL. It reads from the MyApplication singleton, so a null token or
	 * open id is concatenated as the text "null".
	 */
	public static void syncCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Removes cookies that have no expiry, for every site, before the new ones are set.
		cookieManager.removeSessionCookie();
		String cookieValue = "openappid=YOUR_QQ_APP_ID;qaccesstoken="
				+ MyApplication.getInstance().getToken() + ";qopenid="
				+ MyApplication.getInstance().getOpenId();
		// setCookie takes one name=value pair per call
		for (String pair : cookieValue.split(";")) {
			cookieManager.setCookie(url, pair);
		}
		// Pushes the in-memory cookie store to storage.
		CookieSyncManager.getInstance().sync();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window changes must come before setContentView, as Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.chuangxie_shequ);
		this.webView = (WebView) this.findViewById(R.id.chuangxie_webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		syncCookies(this, "https://m.wsq.qq.com/192198226"); // 同步cookie
		this.webView.loadUrl("https://m.wsq.qq.com/192198226");

		webView.setWebViewClient(new ChuangXieWebClient(this));
	}

	/** 页面内的链接仍在本 WebView 中打开 */
	static class ChuangXieWebClient extends WebViewClient {
		Activity activity;

		ChuangXieWebClient(Activity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
