/*
 * Edits four message-alert switches stored in the "Preferences" file. onCreate reads each key with
 * its default, sets the toggles and the section visibility, and only then attaches the listeners.
 * Each listener commits its own key at once, and two of them also show or hide sections: the
 * voice, vibrate and do-not-disturb sections appear only while new-message alerts are on, and the
 * do-not-disturb time section follows the disturb switch.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class AccountManagerMessageAlert extends Activity implements View.OnClickListener {
	private ToggleButton disturbToggle;
	private ToggleButton newMsgToggle;
	private ToggleButton voiceToggle;
	private ToggleButton vibrateToggle;
	LinearLayout disturbLayout;
	LinearLayout voiceVibrateLayout;
	LinearLayout disturbBarLayout;
	SharedPreferences preferences;
	/**
	 * One editor is shared by all four listeners; each commit writes only the key that listener
	 * just put.
	 */
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager_msg_alert);
		preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftButton);
		leftLayout.setOnClickListener(this);
		ImageView leftImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftImg.setBackgroundResource(R.drawable.selector_topbar_back);
		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		textTitle.setText(R.string.msg_alert);
		disturbToggle = (ToggleButton) findViewById(R.id.disturb);
		newMsgToggle = (ToggleButton) findViewById(R.id.new_msg_alert);
		voiceToggle = (ToggleButton) findViewById(R.id.new_msg_alert_voice);
		vibrateToggle = (ToggleButton) findViewById(R.id.new_msg_alert_vibrator);
		voiceVibrateLayout = (LinearLayout) findViewById(R.id.voice_vibrate_layout);
		disturbBarLayout = (LinearLayout) findViewById(R.id.disturb_linearlayout);
		disturbLayout = (LinearLayout) findViewById(R.id.disturblayout);
		editor = preferences.edit();
		// If a key is missing, these defaults apply: do not disturb off, alerts on, voice on,
		// vibration off.
		boolean disturb = preferences.getBoolean("disturbbar", false);
		boolean newmsgalert = preferences.getBoolean("newmsgalert", true);
		boolean newmsgalertvoice = preferences.getBoolean("newmsgalertvoice", true);
		boolean newmsgalertvibrator = preferences.getBoolean("newmsgalertvibrator", false);
		// The toggles are set before any listener is attached, so these initial values trigger no
		// writes.
		newMsgToggle.setChecked(newmsgalert);
		disturbToggle.setChecked(disturb);
		voiceToggle.setChecked(newmsgalertvoice);
		vibrateToggle.setChecked(newmsgalertvibrator);
		if (newmsgalert) {
			voiceVibrateLayout.setVisibility(View.VISIBLE);
			disturbBarLayout.setVisibility(View.VISIBLE);
			// The time section is only decided while alerts are on; with alerts off, it keeps the
			// visibility given by the layout.
			if (disturb) {
				disturbLayout.setVisibility(View.VISIBLE);
			} else {
				disturbLayout.setVisibility(View.GONE);
			}
		} else {
			voiceVibrateLayout.setVisibility(View.GONE);
			disturbBarLayout.setVisibility(View.GONE);
		}
		disturbToggle.setOnCheckedChangeListener(new DisturbToggleListener(this));
		newMsgToggle.setOnCheckedChangeListener(new NewMsgToggleListener(this));
		voiceToggle.setOnCheckedChangeListener(new VoiceToggleListener(this));
		vibrateToggle.setOnCheckedChangeListener(new VibrateToggleListener(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		}
	}

	/** 勿扰：保存开关，勿扰时段跟着显示或隐藏 */
	static class DisturbToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final AccountManagerMessageAlert activity;

		DisturbToggleListener(AccountManagerMessageAlert activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// commit writes synchronously, so the stored value is in place before the view
			// changes.
			activity.editor.putBoolean("disturbbar", checked).commit();
			activity.disturbLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	/** 新消息提醒：关掉时声音、振动和勿扰都隐藏 */
	static class NewMsgToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final AccountManagerMessageAlert activity;

		NewMsgToggleListener(AccountManagerMessageAlert activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			activity.editor.putBoolean("newmsgalert", checked).commit();
			// The time section is not touched here, so it keeps whatever DisturbToggleListener
			// last set.
			activity.voiceVibrateLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
			activity.disturbBarLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	static class VoiceToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final AccountManagerMessageAlert activity;

		VoiceToggleListener(AccountManagerMessageAlert activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Only the stored value changes; this screen has no view that depends on the voice
			// switch.
			activity.editor.putBoolean("newmsgalertvoice", checked).commit();
		}
	}

	static class VibrateToggleListener implements CompoundButton.OnCheckedChangeListener {
		private final AccountManagerMessageAlert activity;

		VibrateToggleListener(AccountManagerMessageAlert activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			// Like the voice switch, it changes only the stored value and no view.
			activity.editor.putBoolean("newmsgalertvibrator", checked).commit();
		}
	}
}
