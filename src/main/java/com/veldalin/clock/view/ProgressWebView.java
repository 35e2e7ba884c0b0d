package com.veldalin.clock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/** 顶部带加载进度条的 WebView，加载完成后进度条隐藏 */
public class ProgressWebView extends WebView {

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		addView(bar, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (3 * getResources().getDisplayMetrics().density), 0, 0));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				bar.setProgress(newProgress);
				bar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
			}
		});
	}
}
