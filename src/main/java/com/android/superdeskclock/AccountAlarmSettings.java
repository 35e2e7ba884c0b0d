/*
 * Lets the user toggle shake-to-snooze, the start sound and the next-alarm status bar entry, and
 * pick the alarm volume. Each change is written to the private "Preferences" file as soon as it
 * happens. onCreate reads the stored values into the widgets before attaching this activity as
 * their listener. The change callbacks then commit one key each, and toggling the status bar entry
 * also reschedules alarms through AlarmProvider.
 */
package com.android.superdeskclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.veldalin.clock.activity.R;

/**
 * 闹钟设置，存在 "Preferences" 里：sharkbar 摇一摇小睡，volume 闹钟音量，startsound 启动音，
 * statusbar 状态栏显示下次闹钟（int，1 开 0 关）。
 */
public class AccountAlarmSettings extends Activity implements CompoundButton.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener {
	SharedPreferences preferences;
	CompoundButton shakeButton;
	CompoundButton startSoundButton;
	CompoundButton statusButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_alarm_settings);
		preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
		shakeButton = (CompoundButton) findViewById(R.id.sharkbtn);
		startSoundButton = (CompoundButton) findViewById(R.id.offonbtn);
		statusButton = (CompoundButton) findViewById(R.id.statusbtn);
		shakeButton.setChecked(preferences.getBoolean("sharkbar", false));
		startSoundButton.setChecked(preferences.getBoolean("startsound", true));
		// statusbar is stored as an int, so any non-zero value shows as checked, and the default 0
		// means off.
		statusButton.setChecked(preferences.getInt("statusbar", 0) != 0);
		// Listeners are attached only after the saved states are restored, so restoring does not
		// write the values back or trigger a reschedule.
		shakeButton.setOnCheckedChangeListener(this);
		startSoundButton.setOnCheckedChangeListener(this);
		statusButton.setOnCheckedChangeListener(this);

		// The bar spans 0 to the device's alarm-stream maximum, and a missing volume key starts
		// the bar at that maximum.
		int max = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);
		SeekBar volumeBar = (SeekBar) findViewById(R.id.seekbar);
		volumeBar.setMax(max);
		volumeBar.setProgress(preferences.getInt("volume", max));
		volumeBar.setOnSeekBarChangeListener(this);
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (button == shakeButton) {
			preferences.edit().putBoolean("sharkbar", isChecked).commit();
		} else if (button == startSoundButton) {
			preferences.edit().putBoolean("startsound", isChecked).commit();
		} else {
			preferences.edit().putInt("statusbar", isChecked ? 1 : 0).commit();
			// 重排一次闹钟，状态栏通知随之显示或取消
			AlarmProvider.refreshNextAlert(this);
		}
	}

	/**
	 * Commits on every progress step while dragging, storing the raw stream index rather than a
	 * fraction of the maximum.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		preferences.edit().putInt("volume", progress).commit();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
