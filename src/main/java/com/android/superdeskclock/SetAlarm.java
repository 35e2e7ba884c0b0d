/*
 * Edits one alarm through a preference screen. onCreate loads the alarm by id or builds a new one
 * at the current hour and minute, then fills the preferences; the time preference opens a picker
 * that updates the alarm fields directly. Save copies the enabled, repeat, vibrate and label
 * preferences into the alarm, adds or updates it through AlarmProvider, and for enabled alarms
 * shows how long until it rings. scheduleAlarm is static and computes the next ring time without
 * this activity's state.
 */
package com.android.superdeskclock;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TimePicker;
import android.widget.Toast;

import com.veldalin.clock.activity.R;

import java.util.Calendar;

/**
 * 编辑闹钟。extras：alarm_id 编辑已有闹钟；alarmtype 新闹钟的类型（默认 1，3 为晚安电话）；
 * night 晚安电话的闹钟，新建时每天重复；yincang="yes" 从列表进入，列表行已有开关，隐藏"启用"一项。
 */
public class SetAlarm extends PreferenceActivity implements TimePickerDialog.OnTimeSetListener,
		View.OnClickListener, Preference.OnPreferenceChangeListener {

	CheckBoxPreference enabledPref;
	Preference timePref;
	RepeatPreference repeatPref;
	CheckBoxPreference vibratePref;
	EditTextPreference labelPref;
	/**
	 * The alarm being edited; an id of -1 marks one not yet stored.
	 */
	Alarm alarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_alarm);
		addPreferencesFromResource(R.xml.alarm_prefs);
		enabledPref = (CheckBoxPreference) findPreference("on");
		timePref = findPreference("time");
		repeatPref = (RepeatPreference) findPreference("setRepeat");
		vibratePref = (CheckBoxPreference) findPreference("vibrate");
		labelPref = (EditTextPreference) findPreference("label");
		labelPref.setOnPreferenceChangeListener(this);

		Intent intent = getIntent();
		int id = intent.getIntExtra("alarm_id", -1);
		if (id != -1) {
			alarm = AlarmProvider.getAlarmById(getContentResolver(), id);
		}
		// Reached when no id was passed or the lookup gave null; the new alarm keeps id -1, so
		// save inserts it.
		if (alarm == null) {
			alarm = new Alarm();
			Calendar c = Calendar.getInstance();
			alarm.hour = c.get(Calendar.HOUR_OF_DAY);
			alarm.minutes = c.get(Calendar.MINUTE);
			alarm.type = intent.getIntExtra("alarmtype", 1);
			if (intent.getBooleanExtra("night", false)) {
				// 0x7f sets all seven day bits, so a night-call alarm repeats every day.
				alarm.daysOfWeek = new Alarm.DaysOfWeek(0x7f);
			}
			// A new alarm has no stored row, so the delete button is hidden.
			findViewById(R.id.alarm_delete).setVisibility(View.GONE);
		}
		if ("yes".equals(intent.getStringExtra("yincang"))) {
			// The removed preference still holds the enabled state set below, so save keeps the
			// alarm's enabled value unchanged.
			getPreferenceScreen().removePreference(enabledPref);
		}
		enabledPref.setChecked(alarm.enabled);
		repeatPref.setDaysOfWeek(alarm.daysOfWeek);
		vibratePref.setChecked(alarm.vibrate);
		labelPref.setText(alarm.message);
		labelPref.setSummary(alarm.message);
		updateTime();

		findViewById(R.id.alarm_save).setOnClickListener(this);
		findViewById(R.id.alarm_revert).setOnClickListener(this);
		findViewById(R.id.alarm_delete).setOnClickListener(this);
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		if (preference == timePref) {
			// The picker starts at the alarm's current time and reports back through onTimeSet.
			new TimePickerDialog(this, this, alarm.hour, alarm.minutes,
					AlarmProvider.use24HourFormat(this)).show();
		}
		return super.onPreferenceTreeClick(screen, preference);
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		alarm.hour = hourOfDay;
		alarm.minutes = minute;
		updateTime();
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only the label preference registers this listener, so newValue is its edited text.
		preference.setSummary((String) newValue);
		return true;
	}

	private void updateTime() {
		// Uses today's date only to format the hour and minute for the summary.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		timePref.setSummary(AlarmProvider.formatTime(this, c));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alarm_save:
			alarm.enabled = enabledPref.isChecked();
			// Copies the bits into the alarm's existing DaysOfWeek instead of sharing the
			// preference's object.
			alarm.daysOfWeek.copyFrom(repeatPref.getDaysOfWeek());
			alarm.vibrate = vibratePref.isChecked();
			alarm.message = labelPref.getText();
			if (alarm.id == -1) {
				AlarmProvider.addAlarm(this, alarm);
			} else {
				AlarmProvider.updateAlarm(this, alarm);
			}
			if (alarm.enabled) {
				// Only enabled alarms get the countdown toast.
				scheduleAlarm(this, alarm.hour, alarm.minutes, alarm.daysOfWeek, alarm.alert, 0);
			}
			finish();
			break;
		case R.id.alarm_delete:
			// Reachable only for stored alarms, since the delete button is hidden when id is -1.
			AlarmProvider.deleteAlarm(this, alarm.id);
			finish();
			break;
		default:
			finish();
		}
	}

	/**
	 * 提示闹钟还有多久响起。
	 * 
	 * @return 下一次响铃的时间（毫秒）
	 */
	public static long scheduleAlarm(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek,
			Uri alert, int kind) {
		long time = AlarmProvider.computeAlarmCalendar(hour, minute, daysOfWeek).getTimeInMillis();
		// Whole minutes until the ring time, rounded down by integer division.
		long minutes = (time - System.currentTimeMillis()) / 60000;
		String[] formats = context.getResources().getStringArray(R.array.alarm_set);
		// Example: 1565 minutes gives 1565 / 1440 = 1 day, 1565 / 60 % 24 = 2 hours and 1565 % 60
		// = 5 minutes. Under one minute, the first format is shown with no numbers.
		String text = minutes < 1 ? formats[0] : String.format(formats[1], minutes / 1440,
				minutes / 60 % 24, minutes % 60);
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		return time;
	}
}
