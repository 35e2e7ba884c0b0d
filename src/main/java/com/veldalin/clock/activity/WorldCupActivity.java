/*
 * Offers two actions on the world cup screen: opening the MucChat activity, or opening
 * RecordMainActivity with wakeMode worldcup and recordType 3. The left button closes the screen.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.veldalin.clock.record.RecordMainActivity;

/**
 * 世界杯：进球迷聊天室（MucChat），或录一段世界杯叫醒声音（RecordMainActivity 的 worldcup 模式，recordType 3）
 */
public class WorldCupActivity extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.worldcup);
		((TextView) findViewById(R.id.TextTitle)).setText(R.string.world_cup);
		findViewById(R.id.leftButton).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every button except the left one starts a new activity on top and leaves this screen
		// open underneath.
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.button1:
			startActivity(new Intent(this, MucChat.class));
			break;
		case R.id.button2:
			Intent intent = new Intent(this, RecordMainActivity.class);
			intent.putExtra("wakeMode", "worldcup");
			intent.putExtra("recordType", 3);
			startActivity(intent);
			break;
		}
	}
}
