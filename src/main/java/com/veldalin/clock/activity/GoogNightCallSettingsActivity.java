/*
 * Shows the time of the good-night call alarm and routes the user to set it, bind a phone, or view
 * call history. The type-3 alarm and the bound mobile from preferences are reread in every
 * onResume, so changes made in the screens it opens show on return. LoadBindMobileTask, started
 * once in onCreate, asks the server for the bound mobile. When it gets a non-empty one, it sets
 * the field and saves it to preferences.
 */
package com.veldalin.clock.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.android.superdeskclock.SetAlarm;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.util.PrefsUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogNightCallSettingsActivity extends Base_MainActivity implements
		OnClickListener {

	ImageButton phoneButton;
	TextView timeView;
	Alarm alarm;
	String mobile;

	Handler handler = new CallSettingsHandler(this);

	private void bindViews() {
		timeView = (TextView) findViewById(R.id.time);
		phoneButton = (ImageButton) findViewById(R.id.phone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.alarmll:

			// With no bound number the alarm screen is not opened; the bind screen is started with
			// from "qixibind" instead.
			if (mobile == null || "".equals(mobile)) {
				Intent intent = new Intent(this, BindPhoneActivity.class);
				intent.putExtra("from", "qixibind");
				startActivity(intent);

			} else {
				// With no type-3 alarm SetAlarm gets only night true and alarmtype 3; for an
				// existing one its alarm_id and yincang "no" are added.
				if (alarm == null) {
					Intent intent = new Intent(this,SetAlarm.class);
					intent.putExtra("night", true);
					intent.putExtra("alarmtype", 3);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this,SetAlarm.class);
					intent.putExtra("alarm_id", alarm.id);
					intent.putExtra("night", true);
					intent.putExtra("alarmtype", 3);
					intent.putExtra("yincang", "no");
					startActivity(intent);
				}

			}

			break;
		case R.id.phonell:
			startActivity(new Intent(this, GoodNightCallHistoryActivity.class));
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goognightcallsettings);
		bindViews();
		new LoadBindMobileTask().execute(new Void[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		alarm = AlarmProvider.getAlarmOfType(getContentResolver(), 3);
		// The value from preferences is used until LoadBindMobileTask finishes with a non-empty
		// number, which then replaces it.
		mobile =PrefsUtil.getBindMobile(this);

		if (alarm != null) {
			Log.d("days", alarm.daysOfWeek.getSummary(this, true));
			// Zero-pads hour and minutes to two digits: hour 7 and minutes 5 give "07:05", hour 21
			// and minutes 30 give "21:30".
			StringBuffer time = new StringBuffer();
			int hour = alarm.hour;
			if (hour < 10) {
				time.append("0" + hour);
			} else {
				time.append(hour);
			}
			
			time.append(":");
			if (alarm.minutes < 10) {
				time.append("0" + alarm.minutes);
			} else {
				time.append(alarm.minutes);
			}

			timeView.setText(time.toString());
		} else {
			// Cleared so a time shown before no longer appears once no type-3 alarm exists.
			timeView.setText("");
		}
	}

	class LoadBindMobileTask extends AsyncTask {

		String fetchedMobile;

		protected Void fetchBindMobile(Void... voids) {

			JSONObject params = new JSONObject();

			try {
				params.put("userId", app.getLoginUser());
				params.put("session", app.getSession());

			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				ApiResponse resp= ApiClient.post(params, UrlBuilder
						.build("/rest.do?meth=user.getBindMobile"));

				if (resp!=null) {
					String info = resp.getBody();

					if (info != null) {
						JSONObject json = new JSONObject(info);
						if ("ok".equals(json.getString("stat"))) {
							JSONObject data=json.getJSONObject("data");
							// Kept in the task; onPostExecute hands it to the activity's field on
							// the UI thread, where onResume also writes it.
							fetchedMobile=data.getString("mobile");
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void applyBindMobile(Void result) {
			super.onPostExecute(result);
			// A missing or empty number from the server leaves both mobile and the saved
			// preference unchanged.
			if(fetchedMobile!=null&&!"".equals(fetchedMobile)){
				mobile=fetchedMobile;
				PrefsUtil.saveBindPhone(GoogNightCallSettingsActivity.this.getApplicationContext(), mobile);
			
			}

		}

		@Override
		protected Object doInBackground(Object... params) {
			return fetchBindMobile((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyBindMobile((Void) result);
		}

	}

	/** 这个界面不收消息 */
	static class CallSettingsHandler extends Handler {
		CallSettingsHandler(GoogNightCallSettingsActivity activity) {
		}
	}
}
