/*
 * Opens a page without a title bar that loads, in a WebView, the check URL built for the current
 * open id, with share and close buttons. Whenever a page in that WebView finishes loading,
 * ChristmasCheckWebClient records in preferences that the check was seen.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.util.ShareHelper;

/**
 * 圣诞活动查询页面
 */
public class ChristmasCheckActivity extends Base_MainActivity implements
		OnClickListener {

	Context context;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.christmas_check_share: { // 分享好友
			Logger.log("ChristmasCheckActivity", "onClick : share");
			// Shares with flag true, while ChristmasActivity passes false; no login check is made
			// here.
			ShareHelper share = new ShareHelper(context, true);
			share.share();
			break;
		}
		case R.id.christmas_check_close: { // 关闭页面
			Logger.log("ChristmasCheckActivity", "onClick : close");
			this.finish();
			break;
		}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		this.setContentView(R.layout.christmas_check);
		WebView webView = (WebView) this.findViewById(R.id.mWebView);

		String url = UrlBuilder.getChristmasCheckUrl(app.getOpenId());
		webView.loadUrl(url);
		webView.setWebViewClient(new ChristmasCheckWebClient(this));
	}

	// 页面载入完就算查看过，叫醒成功后不再自动打开
	static class ChristmasCheckWebClient extends WebViewClient {
		private final Activity activity;

		ChristmasCheckWebClient(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Sets the flag on every finished load, including later navigations; nothing here
			// clears it.
			PrefsUtil.setChristmasChecked(activity, true);
		}
	}
}
