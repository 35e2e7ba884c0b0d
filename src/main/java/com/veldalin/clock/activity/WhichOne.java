/*
 * Shows one of five layouts chosen by the "whichone" int extra, values 0 to 4, then wires its two
 * buttons. button1 and the back key open NeedToKnow and close this screen, and button2 just closes
 * it.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class WhichOne extends Activity implements OnClickListener {
	
	SharedPreferences firstLoadPrefs;
	SharedPreferences oneLoginPrefs;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The extra defaults to -1 when absent, which matches no layout case.
		int whichone = intent.getIntExtra("whichone", -1);
		switch (whichone) {
		case 0:
			setContentView(R.layout.qihu);
			break;
		case 1:
			setContentView(R.layout.tenxun);
			break;
		case 2:
			setContentView(R.layout.lbe);
			break;
		case 3:
			setContentView(R.layout.youhuadashi);
			break;
		case 4:
			setContentView(R.layout.miui);
			break;
		default:
			break;
		}

		Button onebtn = (Button) findViewById(R.id.button1);
		Button twobtn = (Button) findViewById(R.id.button2);
		onebtn.setOnClickListener(this);
		twobtn.setOnClickListener(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		firstLoadPrefs = getSharedPreferences("isFirstLoad", MODE_PRIVATE);
		oneLoginPrefs = getSharedPreferences("onelogin", MODE_PRIVATE);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(this, NeedToKnow.class);
			startActivity(intent);
			finish();
			break;
		}
		// For back, super.onKeyDown still runs after NeedToKnow has been started and finish()
		// called.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.button1:
			Intent intent = new Intent(this, NeedToKnow.class);
			startActivity(intent);
			finish();
			break;
		case R.id.button2:
			// Closes this screen without opening NeedToKnow.
			finish();
			break;
		}
	}

}
