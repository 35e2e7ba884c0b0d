/*
 * Shows only the shared top bar, with the statistics title and a back button.
 */
package com.veldalin.clock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 统计界面（"谁叫醒了我"右上角的入口，该入口目前隐藏）：只有标题栏
 */
public class Statistics extends Base_MainActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topbar);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.statistics);
		findViewById(R.id.leftButtonImg).setBackgroundResource(R.drawable.selector_topbar_back);
		findViewById(R.id.leftButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back button is the only registered view, so any click closes the screen.
		finish();
	}
}
