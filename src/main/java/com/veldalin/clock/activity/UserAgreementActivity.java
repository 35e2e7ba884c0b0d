/*
 * Shows the user agreement by loading the agreement.html page bundled in the app's assets into a
 * WebView. The title bar's back button finishes the activity.
 */
package com.veldalin.clock.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UserAgreementActivity extends Base_MainActivity implements
		OnClickListener {

	private TextView titleView;

	public static boolean accepted = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_agreement);
		initTitleBar();
		loadAgreement();

	}

	private void loadAgreement() {
		WebView webView = (WebView) findViewById(R.id.wv);
		webView.loadUrl("file:///android_asset/agreement.html");
	}

	private void initTitleBar() {
		titleView = (TextView) findViewById(R.id.TextTitle);
		titleView.setText(getString(R.string.userAgreement));
		LinearLayout btnGoBack = (LinearLayout) findViewById(R.id.leftButton);
		btnGoBack.setOnClickListener(this);
		((ImageView) findViewById(R.id.leftButtonImg))
				.setBackgroundResource(R.drawable.selector_topbar_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;

		}
	}

}
