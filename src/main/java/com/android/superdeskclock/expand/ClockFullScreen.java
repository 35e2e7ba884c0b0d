/*
 * Runs the full-screen alarm screen: it wakes the device, plays a wake-up recording chosen from
 * the local database (or a bundled sound), and waits for the user either to slide the dialog icon
 * past half the screen width, which ends the check as a success, or to shake the phone, which
 * starts a five-minute nap. onCreate takes the wake and keyguard locks, shows the dialog and binds
 * views, then setupWakeCheck picks the record and starts the start sound or startVoicePlayback. A
 * nap count kept as sharknum in the sharksetting preferences rises with each nap, makes the fourth
 * ring onward a last attempt that skips the recording, and is reset to 1 by finishCheck.
 * MessageHandler is the timing hub: it polls playback progress, turns 93 seconds without response
 * into a nap alarm and 120 more into a failed check, restarts the screen after a nap, and releases
 * the locks. Results go to the undelprefs preferences, the database and the server.
 */
package com.android.superdeskclock.expand;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmKlaxon;
import com.veldalin.clock.activity.Base_MainActivity;
import com.veldalin.clock.activity.ChristmasCheckActivity;
import com.veldalin.clock.activity.LoginActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.FeatureFlags;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.ClockStateListener;
import com.veldalin.clock.chart.TextCodec;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.db.WakeRecordMarker;
import com.veldalin.clock.utils.AudioPlayer;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.tools.PlatformShareHelper;
import com.veldalin.clock.tools.SoundPlayer;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.view.PlayView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ClockFullScreen extends Base_MainActivity implements
		SensorEventListener, OnClickListener, ClockStateListener {
	/**
	 * Message codes handled by MessageHandler; the other codes it handles (51 to 54, 58, 59) are
	 * written as literals in the handler and in the code that posts them.
	 */
	private static final int handlerReopenKey = 30;// 重新打开自己
	private static final int handlerQuitKey = 55;// 释放唤醒锁和键盘锁
	private static final int handlerRefreshKey = 56;// 重新刷新自己
	private static final int handlerNoResponseKey = 57;// 小睡后2分钟无响应，置为失败
	private static final int storageInsufficient = 60;
	/**
	 * Time of the last "not logged in" toast, used by isLoggedIn to show that toast at most once
	 * every 5 seconds.
	 */
	long lastToastTime = 0;
	public ImageView alarmDeleteButton;
	private TextView userNameView; // 用户头像旁的昵称
	private ImageView sexIcon; // 用户头像旁边的性别icon
	private TextView distanceView; // 与性别icon在同一行的距离
	ImageView dreamLogo; // logo
	CircularImage userHead; // 用户头像

	private TextView checkNameView;
	/**
	 * Alarm from the launch intent, replaced in onNewIntent; a type of 3 switches to other bundled
	 * sounds and avatars and skips the preference writes in onCheckSuccess and markSkipped.
	 */
	protected Alarm wakeAlarm;
	Dialog fullscreenDialog;
	TextView dialogText;

	PlayView playView;
	ImageView slidingImage;
	public MyApplication application;
	AnimationDrawable slideAnimation;
	SharedPreferences settings;
	ImageView voiceStartImage;
	Button backButton, micButton;
	ImageView dialogImage;
	Drawable voiceSendDrawable;
	/**
	 * Alarm read from the intent in setupWakeCheck; its hour and minutes give the stored wake
	 * time, and it is passed on in the nap, reopen and download intents.
	 */
	private Alarm currentAlarm;
	CheckBox likedCheck, playPauseCheck;
	SharedPreferences preferences;

	/**
	 * Recording chosen to wake the user; null means the bundled sounds and the official name are
	 * used, and prepareRingtone sets it back to null when its audio file is missing.
	 */
	AlarmInfo wakeRecord;
	TextView voiceTipsView;

	public boolean checkEnabled = false;

	/**
	 * User id of the record's owner; set to 10000 when there is no record (in onSensorChanged) or
	 * when it is still 0 at success.
	 */
	public int wakeTargetId;
	long startTime;
	DisplayImageOptions imageOptions;
	int playbackPosition = 1;

	public int userType;
	private ClientHelper clientHelper = null;
	KeyguardLock keyguardLock;
	boolean alarmFiring = false, alive = true;
	Thread thread;
	String headUrl = "";
	String userName = "";
	Context context;

	/**
	 * Stores the nap count; commit writes it synchronously, and the callers read it back with
	 * settings.getInt right afterwards.
	 */
	private void saveSharkCount(int sharkCount) {
		Editor editor = settings.edit();
		editor.putInt("sharknum", sharkCount);
		editor.commit();
	}

	/**
	 * Runs the upload on the application's executor; the result comes back to MessageHandler as
	 * message 59.
	 */
	private void sendVoiceMessage(String path, long voiceDuration) {
		MyApplication.execute(new VoiceSendTask(this, path, voiceDuration));
	}

	/**
	 * Turns the screen on and hides the keyguard so the alarm shows over the lock screen;
	 * releaseLocks undoes both steps.
	 */
	private void acquireWakeLock() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "a");

		// Without reference counting one release frees the lock however often it was acquired, so
		// releaseLocks can run from the quit message and again from onDestroy.
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("a");
		keyguardLock.disableKeyguard();
	}

	/**
	 * Must run after setContentView and before setupWakeCheck, which writes to these views. On the
	 * play control, checked is the idle state: PlayViewListener starts playback only when it turns
	 * unchecked.
	 */
	private void initViews() {
		voicePlayer = new SoundPlayer(this, new MediaPlayer());

		ShareSDK.initSDK(this);
		weixinShareIcon = (ImageView) findViewById(R.id.from_weixin_share);
		userNameView = (TextView) findViewById(R.id.username1);
		sexIcon = (ImageView) findViewById(R.id.usersex1);
		distanceView = (TextView) findViewById(R.id.distance);
		christmasHatIcon = (ImageView) findViewById(R.id.christmas_hat_check);
		dreamLogo = (ImageView) findViewById(R.id.dreamlogo);
		alarmDeleteButton = (ImageView) findViewById(R.id.alarmDel);
		checkNameView = (TextView) findViewById(R.id.checkname);
		userHead = (CircularImage) findViewById(R.id.userhead);
		likedCheck = (CheckBox) findViewById(R.id.Checkliked);
		playPauseCheck = (CheckBox) findViewById(R.id.btn_play_pause);
		// Liking the waker follows that user on the server; see CheckedListener.
		likedCheck.setOnCheckedChangeListener(new CheckedListener(this));

		backButton = (Button) findViewById(R.id.alarmback);
		backButton.setOnClickListener(this);
		playView = (PlayView) findViewById(R.id.btn_play23);
		playView.setChecked(true);
		playPauseCheck.setChecked(true);
		voiceStartImage = (ImageView) findViewById(R.id.start_voice_img);
		voiceSendDrawable = getResources().getDrawable(
				R.anim.voice_send_check);
		voiceTipsView = (TextView) findViewById(R.id.check_voice_tips);
		micButton = (Button) findViewById(R.id.micphone);
		// Hold-to-talk recording for a voice reply; see MicTouchListener.
		micButton.setOnTouchListener(new MicTouchListener(this));
	}

	/**
	 * Returns true when a non-empty login user is stored. Otherwise it returns false and toasts;
	 * Math.abs keeps the 5-second throttle working even if the clock moves backwards.
	 */
	final boolean isLoggedIn() {
		String userId = MyApplication.getInstance().getLoginUser();
		if (userId != null && !"".equals(userId)) {
			return true;
		}
		// 5秒内只提示一次
		if (Math.abs(System.currentTimeMillis() - lastToastTime) > 5000) {
			Toast.makeText(
					context,
					context.getResources().getString(
							R.string.check_not_login), 100).show();
			lastToastTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * Used only to stamp trace log lines with the current time.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Set to "1" by BlacklistFetchTask when the server answers with ack "1".
	 */
	String ackFlag = "0";
	/**
	 * Filled on the AsyncTask's background thread and iterated on the UI thread in onVoiceSend; a
	 * copy-on-write list lets both happen without locking.
	 */
	private List blacklist = new CopyOnWriteArrayList<String>();

	/**
	 * True once sharknum reaches 4: no record is picked, no shake listener is registered when
	 * playback starts, the mic is hidden and the bundled nonap sound plays.
	 */
	boolean lastAttempt;

	/**
	 * Loads the ids of users to whom voice replies must not be sent. It is started at the end of
	 * onCreate, after setupWakeCheck, so wakeTargetId already holds the chosen record's owner, or
	 * 0 with no record.
	 */
	class BlacklistFetchTask extends AsyncTask<Void, Object, Void> {
		@Override
		protected Void doInBackground(Void... args) {

			try {
				String json = ApiClient.getBlacklist(application.getLoginUser(),
						application.getToken(), null, application.getLanguage(), 0, 0,
						wakeTargetId + "").getBody();
				if (json != null) {
					JSONObject jresult = new JSONObject(json);
					String stat = jresult.getString("stat");
					// Only an "ok" answer changes anything; timeouts and JSON errors are printed,
					// and the list stays as it was.
					if ("ok".equals(stat)) {
						String ack = jresult.getString("ack");
						if ("1".equals(ack)) {
							ackFlag = "1";
						}
						JSONArray userjarray = jresult.optJSONArray("list");
						if (userjarray != null && userjarray.length() > 0) {
							for (int index = 0; index < userjarray.length(); index++) {
								String userid = (String) userjarray.get(index);
								blacklist.add(userid);
							}
						}
					}

				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	/**
	 * Holds the activity through a weak reference, and most cases do nothing once it is gone. The
	 * class is not static, so cases 59, 58 and storageInsufficient use the outer fields directly.
	 */
	class MessageHandler extends Handler {
		WeakReference reference;

		public MessageHandler(ClockFullScreen screen) {
			this.reference = new WeakReference<ClockFullScreen>(screen);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Intent intent;
			switch (msg.what) {
			// msg.obj is the Boolean posted by VoiceSendTask.
			case 59:// 语音信息发送结果
				boolean isSuccess = (Boolean) msg.obj;
				if (isSuccess) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.check_voice_send_success),
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.check_voice_send_failed),
							Toast.LENGTH_SHORT).show();

				}

				break;
			// Posted 60 seconds after recording starts. Setting recordTimedOut keeps
			// MicTouchListener from stopping the recorder a second time on ACTION_UP.
			case 58:
				voiceRecorder.stop(false);
				recordTimedOut = true;
				break;
			case storageInsufficient:
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.check_voice_send_loss),
						Toast.LENGTH_SHORT).show();
				break;
			// Posted 1 second after startNap and 5 seconds after finishCheck.
			case handlerQuitKey:
				ClockFullScreen main = (ClockFullScreen) reference.get();
				if (main != null) {
					main.releaseLocks();
				}
				break;
			// Sent by NapCountdownTask 5 minutes after a nap. It drops any quit message still
			// pending, then finishes and restarts the activity with the same intent, so onCreate
			// runs again with the nap count already raised.
			case handlerRefreshKey:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					removeMessages(handlerQuitKey);
					Logger.trace("check", "收到小睡消息,重新启动自己...");
					Intent startIntent = main.getIntent();
					main.finish();
					main.startActivity(startIntent);
				}
				break;

			// Progress poll: while the ring player plays, it re-posts itself every 500 ms; when
			// playback stops it resets the control to idle at 0. The return skips the break below.
			case 51:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					main.playbackPosition = main.ringPlayer.getCurrentPosition();
					main.playView.setProgress(main.playbackPosition);
					if (main.ringPlayer != null && main.ringPlayer.isPlaying()) {
						sendEmptyMessageDelayed(51, 500);
					} else {
						main.playView.setChecked(true);
						main.playView.setProgress(0);
					}
					return;
				}
				break;
			// Cancels the pending 93-second timeout (message 53).
			case 54:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					removeMessages(53);
				}
				break;
			// Posted 93 seconds after startVoicePlayback; with no slide or shake in that time,
			// playback stops and the nap alarm starts.
			case 53:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					main.playView.setChecked(true);
					if (main.ringPlayer != null) {
						main.ringPlayer.stop();
					}
					Logger.debug("AlarmKlaxon", "全屏90秒，要进入check失败状态");
					Logger.trace("check", "check失败");
					main.startNapAlarm();
				}
				break;
			// Asks AlarmKlaxon to act with dowhat 4 and start 0.
			case 52:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					intent = new Intent(main, AlarmKlaxon.class);
					intent.putExtra("dowhat", 4);
					intent.putExtra("start", 0);
					main.startService(intent);
					Logger.debug("AlarmKlaxon", "全屏播放60秒，发送消息开始暂停");

				}
				break;
			// Posted 120 seconds after startNapAlarm; with still no response, shaking stops, the
			// check fails and the locks are freed.
			case handlerNoResponseKey:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					main.sensorManager.unregisterListener(main);
					main.onCheckFailed();
					main.releaseLocks();
				}
				break;
			// Opens a new instance with currentAlarm; while the keyguard is in restricted input
			// mode it also starts the download.music service with the record's sex and follow
			// values.
			case handlerReopenKey:
				main = (ClockFullScreen) reference.get();
				if (main != null) {
					intent = new Intent(main, ClockFullScreen.class);
					intent.putExtra("intent.extra.alarm", main.currentAlarm);
					main.startActivity(intent);
					KeyguardManager mkeyguard = (KeyguardManager) main
							.getSystemService(Context.KEYGUARD_SERVICE);
					if (mkeyguard.inKeyguardRestrictedInputMode()) {
						Intent downloadIntent = new Intent("download.music");
						downloadIntent.putExtra("dowhat", 1);
						downloadIntent.putExtra("downtype", 0);
						downloadIntent.putExtra("opportunity", 4);
						downloadIntent.putExtra("sex", main.wakeRecord.getSex());
						downloadIntent.putExtra("follow", main.wakeRecord.getFollow());
						downloadIntent.setPackage(main.getPackageName());
						main.startService(downloadIntent);
					}
				}
				break;
			}
		}
	}

	/**
	 * Prefers the small photo, falls back to the full photo, and returns null for a null record or
	 * when both are null or empty; for example, an empty small photo with photo "p.jpg" gives
	 * "p.jpg".
	 */
	public String getHeadUrl(AlarmInfo record) {
		String url = null;
		if (record != null) {
			url = record.getSmallPhoto();
			if (url == null || "".equals(url)) {
				url = record.getPhoto();
				if (url == null || "".equals(url)) {
					return null;
				} else {
					return url;
				}
			}
			return url;
		}
		return url;
	}

	/**
	 * Hides the mic and its tips on the last attempt, with no record, in mode 4, for source type
	 * 2, or during a nap, and shows them otherwise. Returns true when they are hidden; finishCheck
	 * calls it after the result.
	 */
	private boolean updateButtonsVisibility() {

		if (lastAttempt || wakeRecord == null) {
			micButton.setVisibility(View.GONE);
			voiceTipsView.setVisibility(View.GONE);
			return true;
		} else {
			if (checkMode == 4) {
				micButton.setVisibility(View.GONE);
				voiceTipsView.setVisibility(View.GONE);
				return true;
			} else if (wakeRecord != null && wakeRecord.getSourceType() == 2) {
				micButton.setVisibility(View.GONE);
				voiceTipsView.setVisibility(View.GONE);
				return true;
			} else if (sleeping) {
				micButton.setVisibility(View.GONE);
				voiceTipsView.setVisibility(View.GONE);
				return true;
			} else {
				micButton.setVisibility(View.VISIBLE);
				voiceTipsView.setVisibility(View.VISIBLE);
				return false;
			}

		}
	}

	Vibrator vibrator = null;
	/**
	 * True once a nap starts, by shake or by startNapAlarm; finishCheck then always takes the
	 * failure path, and a later shake does not raise the nap count again.
	 */
	boolean sleeping = false;
	public SensorManager sensorManager = null;
	SoundPlayer voicePlayer;
	private ImageView weixinShareIcon;
	private ImageView christmasHatIcon;

	/**
	 * Only called when wakeRecord is non-null; stores the waker's id, recording URL and head URL
	 * in undelprefs.
	 */
	private void saveWakeRecord() {
		SharedPreferences.Editor ed = getSharedPreferences("undelprefs",
				Context.MODE_PRIVATE).edit();
		ed.putInt("lastWakeUpMeId", wakeRecord.getUserId());
		ed.putString("lastalarmRecord", wakeRecord.getAlarmUrl());
		ed.putString("lastHeadUrl", getHeadUrl(wakeRecord));
		ed.commit();
	}

	/**
	 * Either a local file path or an android.resource URI. prepareRingtone tests it with
	 * File.exists, so a resource URI counts as missing and the bundled raw sound plays instead.
	 */
	private String musicPath;
	AlarmDbHelper wakeRecordManager;
	WakeRecordMarker recordMarker;
	/**
	 * Mode from PrefsUtil.getMode; 100 and 4 choose different record handling on success and on
	 * shake.
	 */
	int checkMode;
	Timer timer;
	/**
	 * startPlayer plays the start sound on the first ring; ringPlayer plays the wake-up voice and
	 * is reused across prepareRingtone calls.
	 */
	MediaPlayer startPlayer, ringPlayer;
	int tick = 0;

	/**
	 * Reached from message 53. It has the music service play the bundled dmusic resource (dowhat
	 * 10), listens for shakes again, stores a record, raises the nap count and starts the
	 * 120-second no-response timer.
	 */
	public void startNapAlarm() {
		String uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
				+ this.getPackageName() + "/raw/" + R.raw.dmusic;
		Intent intent = new Intent("service.play.music");
		intent.putExtra("dowhat", 10);
		intent.putExtra("path", uri);
		intent.putExtra("alarm", currentAlarm);
		intent.putExtra("defaultmusic", "1");
		intent.setPackage(getPackageName());
		startService(intent);

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		wakeRecordManager.addRecord(wakeTargetId, musicPath, sex, 3, null,
				null, 0L, null);
		// Example: a count of 1 becomes 2; once it reaches 4, the next setupWakeCheck treats the
		// ring as the last attempt.
		int sharkCount = settings.getInt("sharknum", 1);
		sharkCount = sharkCount + 1;
		saveSharkCount(sharkCount);
		sleeping = true;
		// Cleared here so that only a shake after the nap alarm starts sets it again.
		shaken = false;

		handler.sendEmptyMessageDelayed(handlerNoResponseKey, 120000);
	}

	/**
	 * True when the alarm's type is 2; it shows the alternate logo and hides the like box on
	 * success.
	 */
	boolean specialMode = false;

	/**
	 * The start-sound switch lives under "startsound" in the Preferences file and defaults to on.
	 */
	private boolean isStartSoundEnabled() {
		SharedPreferences alarmPrefs = getSharedPreferences("Preferences",
				MODE_PRIVATE);
		// 判断是否有启动音开关
		return alarmPrefs.getBoolean("startsound", true);
	}

	/**
	 * Failure path, used on timeout, from finishCheck(true) or while napping. Clearing every
	 * handler message stops the progress poll and the timers before the screen is reset.
	 */
	private void onCheckFailed() {
		markSkipped();
		handler.removeCallbacksAndMessages(null);
		if ((fullscreenDialog != null) && fullscreenDialog.isShowing()) {
			fullscreenDialog.dismiss();
		}
		if (wakeRecord != null) {

			if (wakeRecord.getSex() == 0) {
				userHead.setImageResource(R.drawable.avatar_female_default);
			} else {
				userHead.setImageResource(R.drawable.avatar_default);
			}
		}
		// Re-prepared without looping so the play control can replay the voice once.
		prepareRingtone(false);
		playView.setProgress(0);
		playView.setChecked(true);
		checkNameView.setText(context.getResources().getString(
				R.string.today_no_wakeup));
		backButton.setVisibility(View.GONE);
		likedCheck.setVisibility(View.GONE);
		// dowhat 8 is the same request startNap and finishCheck send to the music service.
		Intent intent = new Intent("service.play.music");
		intent.putExtra("dowhat", 8);
		intent.setPackage(getPackageName());
		this.startService(intent);
		MobclickAgent.onEvent(this, "CheckFailBackground");
	}

	/**
	 * Success path. Except for type-3 alarms, it stores in undelprefs who woke the user and when,
	 * then updates the screen and, when possible, reports the record as used.
	 */
	private void onCheckSuccess() {
		playView.setChecked(true);
		if (wakeAlarm.type != 3) {
		SharedPreferences.Editor ed = getSharedPreferences("undelprefs",
				Context.MODE_PRIVATE).edit();
		ed.putString("success", "2");
		if (wakeRecord != null) {
			ed.putString("wakemewho", wakeRecord.getNickName());
			ed.putString("wakemeheadimg", getHeadUrl(wakeRecord));
			ed.putString("wakemetaid", wakeTargetId + "");
			if (wakeRecord.getSourceType() == 2) {
				ed.putBoolean("iswechat", true);
			} else {
				ed.putBoolean("iswechat", false);
			}
		} else {
			ed.putString("wakemetaid", "10000");
		}
		// Zero-pads to two digits: hour 7 and minutes 5 give "07:05".
		String h = null;
		if (currentAlarm.hour >= 10) {
			h = currentAlarm.hour + "";
		} else {
			h = "0" + currentAlarm.hour;
		}
		String m = null;
		if (currentAlarm.minutes >= 10) {
			m = currentAlarm.minutes + "";
		} else {
			m = "0" + currentAlarm.minutes;
		}
		long now = System.currentTimeMillis();
		ed.putLong("wakeupday", now);
		Logger.debug("MainActivity", "wakeupday==fullscreenchecksuccess"+now);
		ed.putString("wakemetime", h + ":" + m);
		ed.commit();
		}

		MobclickAgent.onEvent(ClockFullScreen.this, "CheckSuccessBackground");
		// 10000 stands in for "no waker" here, as in markSkipped and onSensorChanged.
		if (wakeTargetId == 0) {
			wakeTargetId = 10000;
		}
		String who = getString(R.string.check_official_name);
		if (wakeRecord != null) {
			String headUrl = getHeadUrl(wakeRecord);
			who = wakeRecord.getNickName();
			int sex = wakeRecord.getSex();
			checkNameView.setText(String.format(
					getString(R.string.check_wakeup_onebody), who));
			userNameView.setText(who);
			// The distance is divided by 1000 and shown in whole km: "2500" shows "2km", and "800"
			// shows the less-than-one-kilometre text.
			if (wakeRecord.getDistance() != null && !"".equals(wakeRecord.getDistance())) {
				double distance = Double.parseDouble(wakeRecord.getDistance());
				if (distance / 1000 >= 1) {
					int km = (int) (distance / 1000);
					distanceView.setText(km + "km");
				} else {
					distanceView
							.setText(R.string.check_distance_lessonekilometre);
				}
			} else {
				distanceView.setText(R.string.check_unkown_distance);
			}
			// Source types 0 and 1 show the logo and type 2 the share icon; for other types,
			// specialMode shows the alternate logo and otherwise both are hidden.
			if (wakeRecord.getSourceType() == 0 || wakeRecord.getSourceType() == 1) {
				dreamLogo.setVisibility(View.VISIBLE);
			} else if (wakeRecord.getSourceType() == 2) {
				weixinShareIcon.setVisibility(View.VISIBLE);
			} else {
				if (specialMode) {
					dreamLogo.setImageResource(R.drawable.check_fifa2014);
					dreamLogo.setVisibility(View.VISIBLE);
				} else {
					dreamLogo.setVisibility(View.GONE);
					weixinShareIcon.setVisibility(View.GONE);
				}
			}

			if (headUrl == null || "".equals(headUrl.trim())) {
				headUrl = getHeadUrl(wakeRecord);
			}
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(headUrl, userHead, imageOptions);
			ClockFullScreen.this.headUrl = headUrl;
			userName = who;
			if (sex == 0) {
				userHead.setImageResource(R.drawable.avatar_female_default);
				sexIcon.setImageResource(R.drawable.profile_female);
			} else if (sex == 1) {
				sexIcon.setImageResource(R.drawable.profile_male);
			}
			if (specialMode) {
				likedCheck.setVisibility(View.GONE);
			}
			// A local message about the waker is saved only when logged in, the source type is not
			// 2, and checkMode is 100.
			if ((application.getLoginUser() != null) && (application.getToken() != null)) {
				if ((wakeRecord != null) && (wakeRecord.getSourceType() != 2)) {
					StoredMessage message = new StoredMessage();
					message.setTargetId(wakeRecord.getUserId() + "");
					JSONObject state = new JSONObject();
					try {
						state.put("music", wakeRecord.getAlarmUrl());
						message.setContent(state.toString());
					} catch (JSONException e) {

						e.printStackTrace();
					}
					message.setSender(TextCodec.encode(application.getXmppUser()));
					message.setType(StoredMessage.WOKEUPME);
					message.setNickName(wakeRecord.getNickName());
					message.setHeadUrl(getHeadUrl(wakeRecord));
					message.setExtra("0");
					message.setReadState("READ_YES");
					message.setSendStatus("SEND");
					message.setCategory(4);
					if (checkMode == 100) {
						AlarmDbHelper.getInstance(getApplicationContext()).saveMessage(message);
					}
				}
			}

			// Online, mode 100 always marks the record with 2 and uploads it, while mode 4 does so
			// only when the record has no aac path and the database has no record for that user.
			// Offline, the same cases are marked with 0 and nothing is uploaded.
			if (wakeRecord.getSourceType() != 2) {
				if (!NetworkUtil.isNetworkUnavailable(this)) {
					if (wakeRecord != null && wakeRecord.getUserId() != 0) {
						if (checkMode == 100) {
							recordMarker.markRecord(wakeRecord, 2);
							new UploadTask(this).execute(application, wakeRecord);
						} else if (checkMode == 4) {
							String musicPath = wakeRecord.getAacPath();
							if ((musicPath == null || "".equals(musicPath))
									&& !wakeRecordManager.hasRecord(wakeRecord.getUserId())) {
								recordMarker.markRecord(wakeRecord, 2);
								new UploadTask(this).execute(application, wakeRecord);
							}
						}
					}
				} else {
					if (checkMode == 100) {
						recordMarker.markRecord(wakeRecord, 0);
					} else if (checkMode == 4) {
						String musicPath = wakeRecord.getAacPath();
						if ((musicPath == null || "".equals(musicPath))
								&& !wakeRecordManager.hasRecord(wakeRecord.getUserId())) {
							recordMarker.markRecord(wakeRecord, 0);
						}
					}
				}
			}
		} else {

			// With no record, type-3 alarms get their own avatar and text; other alarms show the
			// clock icon and the official name.
			if (wakeAlarm.type == 3) {
				userHead.setImageResource(R.drawable.qixi_avtar);
				checkNameView.setText(R.string.qi_nobody_wakeup);
				userNameView.setText(R.string.qi_nobody_wakeup);
			} else {
			userHead.setImageResource(R.drawable.ic_clock_strip_desk_clock);
			checkNameView.setText(R.string.check_official_name);
		}
	}
	}

	/**
	 * Shake-triggered nap. It clears all pending messages (the 93-second and 120-second timers
	 * included), stops the audio, frees the locks after 1 second, and arranges two wake-ups 5
	 * minutes out: an AlarmManager start of AlarmKlaxon and a Timer that restarts this screen.
	 */
	private void startNap() {
		handler.removeCallbacksAndMessages(null);
		Logger.trace("check", "打断正常逻辑进入小睡,当前时间是=="
				+ timeFormat.format(new Date()));
		Intent intent = new Intent("service.play.music");
		intent.putExtra("dowhat", 8);
		intent.setPackage(getPackageName());
		startService(intent);
		if (ringPlayer != null) {
			ringPlayer.setLooping(false);
			ringPlayer.pause();
		}
		SharedPreferences.Editor ed = getSharedPreferences("undelprefs",
				Context.MODE_PRIVATE).edit();
		// Stored the same way as on success, so the nap is recorded as success "2".
		ed.putString("success", "2");
		ed.commit();
		handler.sendEmptyMessageDelayed(handlerQuitKey, 1000);
		Intent downloadIntent = new Intent("download.music");
		downloadIntent.putExtra("dowhat", 1);
		downloadIntent.putExtra("downtype", 0);
		downloadIntent.putExtra("opportunity", 4);
		downloadIntent.putExtra("sex", currentAlarm.sex);
		downloadIntent.putExtra("follow", currentAlarm.follow);
		downloadIntent.setPackage(getPackageName());
		startService(downloadIntent);
		long now = System.currentTimeMillis();
		// A cancelled Timer cannot schedule again, so a fresh one replaces any earlier timer.
		if (timer == null) {
			timer = new Timer();
		} else {
			timer.cancel();
			timer = new Timer();
		}
		// 5分钟后重新响铃
		PendingIntent service = PendingIntent.getService(this, 0, new Intent(
				this, AlarmKlaxon.class), PendingIntent.FLAG_CANCEL_CURRENT);
		// Example: for a nap at time T, AlarmKlaxon starts at T + 299000 ms, one second before
		// NapCountdownTask sees 300000 ms elapsed.
		alarmManager.set(AlarmManager.RTC_WAKEUP, 300000L + now - 1000L,
				service);
		// Runs every 1 ms from now; the task checks the elapsed time itself and cancels itself
		// when done.
		timer.schedule(new NapCountdownTask(this, now), new Date(), 1L);
	}

	/**
	 * Starts the wake-up voice, either right after setup or when the start sound ends or fails. It
	 * plays on loop, posts the progress poll (51), and arms the 93-second timeout (53).
	 */
	public void startVoicePlayback() {
		// On the last attempt shaking is not enabled here, so a nap cannot start until
		// startNapAlarm registers the listener.
		if (!lastAttempt) {
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		restoreVolume();
		prepareRingtone(true);
		if (ringPlayer != null) {
			ringPlayer.start();
			handler.sendEmptyMessage(51);
			playView.setDuration(ringPlayer.getDuration());

		}
		Logger.trace("check",
				"开始播放用户声音,现在的时间是"
						+ timeFormat.format(new Date()));

		startTime = new Date().getTime();
		Message message = new Message();
		message.what = 53;
		handler.sendMessageDelayed(message, 93000);
	}

	/**
	 * Ends the check, with false from the dialog slide. It resets the nap count to 1, stops every
	 * sound source, then runs the failure path (always while napping) or the success path, and
	 * schedules lock release.
	 */
	public void finishCheck(boolean failed) {
		Editor shareEditor = settings.edit();
		shareEditor.putInt("sharknum", 1);
		shareEditor.commit();
		if (voicePlayer != null && playView != null) {
			playView.setChecked(true);
		}
		if (startPlayer != null && startPlayer.isPlaying()) {
			startPlayer.stop();
			// If the start sound was still playing, the ring player has no prepared source yet, so
			// one is loaded for replay.
			prepareRingtone(false);
		}
		if (ringPlayer != null && ringPlayer.isPlaying()) {
			ringPlayer.setLooping(false);
			ringPlayer.pause();
		}
		Intent intent = new Intent("service.play.music");
		intent.putExtra("dowhat", 8);
		intent.setPackage(getPackageName());
		startService(intent);
		sensorManager.unregisterListener(this);
		// Clears the pending timeouts and the poll so none of them can fire after the result is
		// decided.
		handler.removeCallbacksAndMessages(null);
		if (sleeping) {
			onCheckFailed();
		} else {
			if (failed) {
				onCheckFailed();
			} else {
				onCheckSuccess();
				boolean christmasChecked = PrefsUtil.isChristmasChecked(context);
				boolean christmasEnabled = FeatureFlags.isChristmasEnabled(false);
				if (!NetworkUtil.isNetworkUnavailable(context) && christmasEnabled
						&& !christmasChecked) {
					Intent nextScreen = null;
					if (application.getLoginUser() != null && application.getToken() != null) {
						nextScreen = new Intent(context,
								ChristmasCheckActivity.class);
					} else {
						nextScreen = new Intent(context, LoginActivity.class);
					}
					context.startActivity(nextScreen);
				}
			}
		}
		updateButtonsVisibility();
		// Posted after the clear above so it survives it.
		handler.sendEmptyMessageDelayed(handlerQuitKey, 5000);
	}

	/**
	 * Sets the alarm stream to the saved "volume" value, or to the maximum when none is saved;
	 * flag 0 shows no volume UI.
	 */
	void restoreVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				preferences.getInt("volume", maxVolume), 0);
	}

	/**
	 * Null checks allow a call before the locks exist; called from the quit and no-response
	 * messages and from onDestroy.
	 */
	public void releaseLocks() {

		if (wakeLock != null) {
			wakeLock.release();
		}

		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Except for type-3 alarms, records the check as skipped ("3") with the waker's sex and id, or
	 * 1 and "10000" when there is no record.
	 */
	public void markSkipped() {

		if (wakeAlarm.type != 3) {

		SharedPreferences.Editor ed = getSharedPreferences("undelprefs",
				Context.MODE_PRIVATE).edit();
		ed.putString("success", "3");

		if (wakeRecord != null) {
			ed.putInt("checksex", wakeRecord.getSex());
			ed.putString("taid", wakeTargetId + "");
		} else {
			ed.putInt("checksex", 1);
			ed.putString("taid", "10000");
		}
		ed.commit();
	}
	}

	public void savePlaybackPath(Context context, String path) {
		SharedPreferences.Editor ed = context.getSharedPreferences(
				"undelprefs", Context.MODE_PRIVATE).edit();
		ed.putString("path", path);
		ed.commit();
	}

	/**
	 * Loads ringPlayer with the recorded file when wakeRecord, musicPath and the file all exist.
	 * Otherwise it loads a bundled sound: nonap on the last attempt, qixi for type 3, and tiantian
	 * for anything else. isOn sets looping; errors are printed, and the player is then left
	 * unprepared.
	 */
	void prepareRingtone(boolean isOn) {
		if (ringPlayer != null) {
			// reset returns the reused player to the idle state, where setDataSource is allowed.
			ringPlayer.reset();
		} else {
			ringPlayer = new MediaPlayer();
		}
		ringPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		try {
			boolean fileExists = true;
			if (musicPath != null) {
				File file = new File(musicPath);
				fileExists = file.exists();
			}
			if (wakeRecord == null || musicPath == null || !fileExists) {
				if (!fileExists) {
					// Dropping the record makes later code (success text, mic visibility) behave
					// as if no waker was found.
					wakeRecord = null;
				}
				if (lastAttempt) {
					rawFd = getResources().openRawResourceFd(R.raw.nonap);
				} else {
					if (wakeAlarm.type == 3) {
						rawFd = getResources().openRawResourceFd(R.raw.qixi);
					} else {
					rawFd = getResources().openRawResourceFd(R.raw.tiantian);
					}
				}

				if (rawFd != null) {
					ringPlayer.setDataSource(rawFd.getFileDescriptor(),
							rawFd.getStartOffset(), rawFd.getLength());
					// The player keeps its own reference, so the descriptor can be closed once
					// setDataSource returns.
					rawFd.close();

				}

			} else {
				ringPlayer.setDataSource(musicPath);
			}
			ringPlayer.prepare();
			ringPlayer.setLooping(isOn);
		} catch (Exception e) {

			e.printStackTrace();
		}
		// The listener is attached again on every call and drives replay from the play control.
		playView.setOnCheckedChangeListener(new PlayViewListener(this));
	}

	/**
	 * Reads the alarm and the nap count, picks a wake record and resolves its audio file, fills
	 * the name view, then plays the start sound on the first ring or goes straight to
	 * startVoicePlayback.
	 */
	private void setupWakeCheck() {
		ShareSDK.initSDK(this);
		Intent intent = getIntent();
		preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		if (intent.getParcelableExtra("intent.extra.alarm") != null) {
			currentAlarm = (Alarm) intent.getParcelableExtra("intent.extra.alarm");
		}
		Log.d("atype", currentAlarm.type + "");
		specialMode = currentAlarm.type == 2 ? true : false;

		int sharkCount = settings.getInt("sharknum", 1);
		if (sharkCount > 1) {
			Logger.trace("check", "第" + sharkCount + "次小睡来了,现在的时间是"
					+ timeFormat.format(new Date()));
		} else {
			Logger.trace("check",
					"我定的闹钟来了,现在的时间是"
							+ timeFormat.format(new Date()));
		}
		// Example: sharknum 4 (after three naps) sets lastAttempt, so no record is picked and
		// prepareRingtone chooses nonap.
		lastAttempt = sharkCount >= 4;

		if (!lastAttempt) {
			boolean noRetry = false;
			// On a nap ring (count above 1), noRetry is passed to the record picker.
			if (sharkCount > 1) {
				noRetry = true;
			}
			if (wakeAlarm.type != 3) {
			wakeRecord = wakeRecordManager.pickWakeRecord(this, noRetry, specialMode);
		}
		}
		// Without a record, the like and share controls are hidden. For non-type-3 alarms that are
		// not the last attempt, musicPath becomes the tiantian resource URI.
		if (wakeRecord == null) {
			likedCheck.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);

			if (wakeAlarm.type == 3) {
				userHead.setImageResource(R.drawable.qixi_avtar);
			} else {
				if (lastAttempt) {
					userHead.setImageResource(R.drawable.ic_clock_strip_desk_clock);
				} else {
					userHead.setImageResource(R.drawable.ic_clock_strip_desk_clock);
					musicPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
							+ this.getPackageName() + "/raw/"
							+ R.raw.tiantian;
				}
			}

		} else {
			saveWakeRecord();
			if (application.getLoginUser() != null) {
				// The user's own recording gets no like or share controls.
				if (application.getLoginUser().equals(wakeRecord.getUserId() + "")) {
					likedCheck.setVisibility(View.INVISIBLE);
					backButton.setVisibility(View.INVISIBLE);
				}
			}
			userType = wakeRecord.getUserType();
			musicUri = wakeRecord.getAlarmUrl();
			// Source type 2 looks for the file by name in wechatMusicDir and then in musicDir;
			// other types take the music path in mode 100 or the aac path in mode 4.
			if (SdCardUtil.isAvailable()) {
				Logger.trace("check",
						"判断有没有SD卡,现在的时间是"
								+ timeFormat.format(new Date()));
				int mode = PrefsUtil.getMode(this);
				if (wakeRecord.getSourceType() == 2) {
					if (SdCardUtil.isAvailable()) {
						File musicFile = SdCardUtil.getOrCreateDir(SdCardUtil
								.getRootPath() + UrlBuilder.wechatMusicDir);
						String musicUrl = wakeRecord.getAlarmUrl();
						if (musicUrl != null) {
							// The file name is the last path segment with its extension removed.
							// "a/b/song.mp3" gives "song"; a segment without one stays whole.
							String musicName = musicUrl.substring(
									musicUrl.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
							File wechatmusicFile = new File(musicFile, musicName);
							if (wechatmusicFile.exists()) {
								musicPath = wechatmusicFile.getAbsolutePath();
							} else {
								wechatmusicFile = new File(SdCardUtil.getRootPath()
										+ UrlBuilder.musicDir, musicName);
								if (wechatmusicFile.exists()) {
									musicPath = wechatmusicFile
											.getAbsolutePath();
								}
							}
						}
					}
				} else {
					if (mode == 100) {
						musicPath = wakeRecord.getMusicPath();
					} else if (mode == 4) {
						musicPath = wakeRecord.getAacPath();
					}
				}
				// A found file's absolute path is saved to undelprefs under "path".
				if (musicPath != null) {
					File musicFile = new File(musicPath);
					if (musicFile.exists()) {
						musicPath = musicFile.getAbsolutePath();
						savePlaybackPath(this, musicPath);
						Logger.trace(
								"check",
								"保存要播放的文件路径"
										+ timeFormat
												.format(new Date()));
					}
				}
			}
			wakeTargetId = wakeRecord.getUserId();
			headUrl = getHeadUrl(wakeRecord);
			// 绑定唤醒者的数据,最后一次小睡时显示官方名称
			if (settings.getInt("sharknum", 1) == 4) {
				checkNameView.setText(R.string.check_official_name);
			} else {
				String who = wakeRecord.getNickName();
				checkNameView.setText(String.format(
						getString(R.string.check_wakeup_onebody), who));
			}

		}
		boolean isOn = isStartSoundEnabled();
		Logger.trace("check",
				"检查是否有启动音" + timeFormat.format(new Date()));
		Logger.debug("MainActivity", isOn + "是否有启动音");
		if (isOn) {
			// A count above 1 means a nap ring, which skips the start sound and starts the voice
			// directly.
			int sharkNum = settings.getInt("sharknum", 1);
			// 第一次响铃时先播放启动音
			if (sharkNum == 1) {
				restoreVolume();
				if (startPlayer != null) {
					startPlayer.reset();
				} else {
					startPlayer = new MediaPlayer();
				}
				startPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Opened before the choice below; each branch closes it.
				rawFd = getResources().openRawResourceFd(R.raw.start);
				String alarmSdcardMusic = PrefsUtil
						.getStartSound(this);
				File mediaFile = null;
				if (alarmSdcardMusic == null) {

				} else {
					if (SdCardUtil.isAvailable()) {

						File musicFile = SdCardUtil.getOrCreateDir(SdCardUtil
								.getRootPath() + UrlBuilder.startSoundDir);

						mediaFile = new File(musicFile, alarmSdcardMusic);
						if (!mediaFile.exists()) {
							mediaFile = null;
						}
					}
				}
				try {
					// A custom file on external storage wins over the bundled descriptor, which is
					// closed unused.
					if (mediaFile != null && mediaFile.exists()) {
						rawFd.close();
						startPlayer.setDataSource(mediaFile.getAbsolutePath());
					} else if (rawFd != null) {
						startPlayer.setDataSource(rawFd.getFileDescriptor(),
								rawFd.getStartOffset(), rawFd.getLength());
						rawFd.close();
					}
					startPlayer.prepare();
					// Completion and error both lead to startVoicePlayback, so the voice follows
					// the start sound even when it cannot play.
					startPlayer.setOnErrorListener(new ErrorListener(this));
					startPlayer.setOnCompletionListener(new CompletionListener(
							this));
					startPlayer.start();

					Logger.trace("check",
							"播放启动音,现在的时间是"
									+ timeFormat.format(new Date()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				startVoicePlayback();
			}

		} else {
			startVoicePlayback();
		}

	}

	DisplayMetrics metrics;

	/**
	 * Stores the display metrics that DialogTouchListener uses for its half-width threshold, and
	 * shows a non-cancelable full-screen dialog whose image must be dragged to finish.
	 */
	public void showFullScreenDialog() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		fullscreenDialog = new Dialog(ClockFullScreen.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		fullscreenDialog.setContentView(R.layout.fullscreen_dialog);

		dialogImage = (ImageView) fullscreenDialog.findViewById(R.id.im);
		slidingImage = (ImageView) fullscreenDialog
				.findViewById(R.id.imageView1);
		slidingImage.setBackgroundResource(R.drawable.slidinganimation);
		slideAnimation = (AnimationDrawable) slidingImage.getBackground();
		// Stopping first makes start() run the frame animation again from its first frame.
		slideAnimation.stop();
		slideAnimation.start();
		dialogText = (TextView) fullscreenDialog.findViewById(R.id.textView1);
		fullscreenDialog.show();
		fullscreenDialog.setCancelable(false);
		dialogImage.setOnTouchListener(new DialogTouchListener(this));
	}

	/**
	 * Shared by prepareRingtone and setupWakeCheck; closed after each use.
	 */
	AssetFileDescriptor rawFd;
	/**
	 * The chosen record's alarm URL, passed as "musicuri" when sharing from onClick.
	 */
	public String musicUri;

	/**
	 * The order matters: settings, handler and context must exist before setupWakeCheck reads the
	 * nap count, posts messages or shows toasts; the dialog and views must exist before
	 * setupWakeCheck fills them. imageOptions is only read later, on success.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calcnew);

		settings = getSharedPreferences("sharksetting", MODE_PRIVATE);
		handler = new MessageHandler(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		context = this;
		// Recorder callbacks (onVoiceSend and the others below) come back to this activity.
		voiceRecorder.setListener(this);

		if (getIntent().getParcelableExtra("intent.extra.alarm") != null) {
			wakeAlarm = (Alarm) getIntent().getParcelableExtra("intent.extra.alarm");
		}

		Logger.trace("check",
				"ClockFullScreen的onCreate，当前时间是"
						+ timeFormat.format(new Date()) + "闹钟时间"
						+ wakeAlarm.hour + ":" + wakeAlarm.minutes);
		acquireWakeLock();
		wakeRecordManager = AlarmDbHelper
				.getInstance(getApplicationContext());
		recordMarker = new WakeRecordMarker(this);
		checkMode = PrefsUtil.getMode(this);
		application = (MyApplication) getApplication();
		showFullScreenDialog();
		initViews();
		setupWakeCheck();
		MobclickAgent.onEvent(this, "AlarmRunning");
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.cacheInMemory(false).cacheOnDisc(true).build();
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new BlacklistFetchTask().execute();
		}


	}

	/**
	 * Frees the players, stops the timer and the handler, and unregisters the sensor. The
	 * AlarmManager entry from startNap is not cancelled here, so AlarmKlaxon still starts after a
	 * nap.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.trace("check", "摧毁方法被调用");
		alive = false;
		if (startPlayer != null) {
			startPlayer.release();
			startPlayer = null;
		}
		if (ringPlayer != null) {
			ringPlayer.release();
			ringPlayer = null;
		}
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		if (timer != null) {
			timer.cancel();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			// A null handler makes NapCountdownTask, VoiceSendTask and PlayViewListener skip their
			// posts after destruction.
			handler = null;
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (fullscreenDialog != null && fullscreenDialog.isShowing()) {
			fullscreenDialog.dismiss();
		}
		releaseLocks();
	}

	/**
	 * Consumes the listed keys so they do nothing on this screen; all other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MUTE:
			return true;
		}

		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.trace("check", "又来了一个");
		// Only the alarm is replaced; the screen state and currentAlarm stay as they were.
		wakeAlarm = (Alarm) intent.getParcelableExtra("intent.extra.alarm");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// The hat icon follows the Christmas feature flag on each resume.
		if (FeatureFlags.isChristmasEnabled(true)) {
			christmasHatIcon.setVisibility(View.VISIBLE);
		} else {
			christmasHatIcon.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	MessageHandler handler;
	PowerManager.WakeLock wakeLock;
	AlarmManager alarmManager;

	/**
	 * Set true by the strong shake and cleared when startNapAlarm begins.
	 */
	boolean shaken = false;
	/**
	 * Tells MicTouchListener the 60-second timeout already stopped the recorder.
	 */
	boolean recordTimedOut = false;

	@Override
	public void onRecordStart() {

	}

	@Override
	public void onProgressUpdate(long key, long timer) {

	}

	/**
	 * Recorder callback after a finished recording. It is refused with a toast when the waker's
	 * id, as a string, is on the blacklist; for example, wakeTargetId 123 matches "123".
	 */
	@Override
	public void onVoiceSend(long duration, String path) {
		if (blacklist != null && blacklist.size() > 0) {
			for (Iterator iterator = blacklist.iterator(); iterator.hasNext();) {
				String userId = (String) iterator.next();
				if (userId != null && userId.equals(wakeTargetId + "")) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.wakemeperson_blacklist),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		sendVoiceMessage(path, duration);
	}

	@Override
	public void onRecordStop() {

	}

	@Override
	public void onRecordCancel() {

	}

	/**
	 * Field initializer, so it exists before onCreate attaches the listener; it records to a fixed
	 * file on external storage.
	 */
	AudioPlayer voiceRecorder = new AudioPlayer(
			Environment.getExternalStorageDirectory() + "/clockchat.mp3", 8000);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shake detection, only when the "sharkbar" preference is on. The first reading above 7 on x
	 * or y pauses listening for 0.5 s and re-registers at game rate. Later readings above 17 start
	 * a nap; for example, 8 then -18 on x.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		float[] values = event.values;
		if (preferences.getBoolean("sharkbar", false)
				&& type == Sensor.TYPE_ACCELEROMETER) {
			if ((Math.abs(values[0]) > 7 || Math.abs(values[1]) > 7)
					&& !shakePaused) {
				// 首次晃动后暂停监听0.5秒，再以更高频率重新监听
				shakePaused = true;
				try {
					sensorManager.unregisterListener(this);
					Log.i("fanzhuan", "进入休眠0.5秒");
					Thread.sleep(500);
					sensorManager.registerListener(this, sensorManager
							.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_GAME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17) {
				sensorManager.unregisterListener(this);
				Log.i("fanzhuan", "进行了摇一摇动作");
				// Without a record the sex stays 1 and the target becomes 10000, the values
				// startNapAlarm's record also uses.
				sex = 1;
				if (wakeRecord != null) {
					wakeTargetId = wakeRecord.getUserId();
					sex = wakeRecord.getSex();
				} else {
					wakeTargetId = 10000;
				}
				shaken = true;
				// Only up to the third nap; at a count of 4 or more the strong shake just stops
				// listening.
				if (settings.getInt("sharknum", 1) <= 3) {
					// While already napping, startNapAlarm has already raised the count, so it is
					// not raised twice.
					if (!sleeping) {
						Logger.trace("check", "播放文件路径==" + musicPath);
						if (checkMode == 100) {
							wakeRecordManager.addRecord(wakeTargetId,
									musicPath, sex, 3, null, null, 0L, null);
						}
						saveSharkCount(settings.getInt("sharknum", 1) + 1);
						Logger.trace("check", "下次小睡次数==="
								+ settings.getInt("sharknum", 1) + 1);
					}
					sleeping = true;
					vibrator.vibrate(500);
					startNap();
				}
			}
		}
	}

	boolean finished = false;
	public boolean busy = false;

	boolean shakePaused = false;
	int sex = 1;

	@Override
	public void onClick(View v) {
		Intent intent;
		// alarmDel asks AlarmKlaxon to act with dowhat 3 and closes the screen; alarmback shares
		// the record's music and photo, but only when online.
		switch (v.getId()) {
		case R.id.alarmDel:
			intent = new Intent(this, AlarmKlaxon.class);
			intent.putExtra("dowhat", 3);
			startService(intent);
			alarmFiring = false;
			thread = null;
			voicePlayer.stop();
			finish();
			break;
		case R.id.alarmback:
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				PlatformShareHelper helper = new PlatformShareHelper(this,
						findViewById(R.id.popwindowparent));
				Map params = new HashMap<String, String>();
				if (musicUri != null) {
					params.put("musicuri", musicUri);
				}
				if (headUrl != null) {
					params.put("photo", headUrl);
				}
				helper.share(params);
			}
			break;
		}

	}

	/** 5 分钟小睡到时，发消息重新打开响铃界面 */
	static class NapCountdownTask extends TimerTask {
		/**
		 * Runs on the Timer thread and reads screen.handler each time, so once onDestroy sets it
		 * to null no message is sent.
		 */
		private final ClockFullScreen screen;
		private final long start;

		NapCountdownTask(ClockFullScreen screen, long start) {
			this.screen = screen;
			this.start = start;
		}

		@Override
		public void run() {
			// Example: with start T, the first run at or after T + 300000 cancels the task and
			// posts handlerRefreshKey.
			if (System.currentTimeMillis() - start >= 300000L) {
				cancel();
				MessageHandler h = screen.handler;
				if (h != null) {
					h.sendEmptyMessage(handlerRefreshKey);
				}
			}
		}
	}

	/** 启动音放完（或放不了）后播放叫醒声音 */
	static class CompletionListener implements MediaPlayer.OnCompletionListener {
		private final ClockFullScreen screen;

		CompletionListener(ClockFullScreen screen) {
			this.screen = screen;
		}

		public void onCompletion(MediaPlayer mp) {
			screen.startVoicePlayback();
		}
	}

	/**
	 * Returning true marks the error as handled, so the completion listener does not also fire and
	 * the voice starts only once.
	 */
	static class ErrorListener implements MediaPlayer.OnErrorListener {
		private final ClockFullScreen screen;

		ErrorListener(ClockFullScreen screen) {
			this.screen = screen;
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			screen.startVoicePlayback();
			return true;
		}
	}

	/** 把对话框里的闹钟图标滑过半个屏幕宽，关掉对话框，完成叫醒 */
	static class DialogTouchListener implements View.OnTouchListener {
		private final ClockFullScreen screen;
		private float downX;

		DialogTouchListener(ClockFullScreen screen) {
			this.screen = screen;
		}

		/**
		 * Drags the view right only (the offset is clamped at 0). On release it finishes as a
		 * success when the drag passes half the screen width; for example, at 1080 px wide, 600 px
		 * dismisses and 500 px snaps back.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			// Computed before the switch from the previous downX; on ACTION_DOWN the value is
			// unused.
			float dx = event.getRawX() - downX;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				break;
			case MotionEvent.ACTION_MOVE:
				v.setTranslationX(Math.max(0, dx));
				break;
			case MotionEvent.ACTION_UP:
				if (dx > screen.metrics.widthPixels / 2) {
					screen.fullscreenDialog.dismiss();
					screen.finishCheck(false);
				} else {
					v.setTranslationX(0);
				}
				break;
			}
			return true;
		}
	}

	/** 点播放键重听叫醒声音，再点暂停 */
	static class PlayViewListener implements CompoundButton.OnCheckedChangeListener {
		private final ClockFullScreen screen;

		PlayViewListener(ClockFullScreen screen) {
			this.screen = screen;
		}

		/**
		 * Unchecked plays from the current position and starts the progress poll; checked pauses
		 * only if playing. Calls after destroy, with no handler, are ignored.
		 */
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			MediaPlayer player = screen.ringPlayer;
			if (player == null || screen.handler == null) {
				return;
			}
			if (!isChecked) {
				player.start();
				screen.handler.sendEmptyMessage(51);
			} else if (player.isPlaying()) {
				player.pause();
			}
		}
	}

	/** 按住说话，松开发给唤醒者；最长 60 秒 */
	class MicTouchListener implements View.OnTouchListener {
		MicTouchListener(ClockFullScreen screen) {
		}

		/**
		 * Down starts recording only when logged in and storage is available, and arms the
		 * 60-second limit (58). Up or cancel removes that limit and stops the recorder unless the
		 * limit already did, passing whether the gesture was cancelled.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isLoggedIn()) {
					break;
				}
				if (!SdCardUtil.isAvailable()) {
					handler.sendEmptyMessage(storageInsufficient);
					break;
				}
				recordTimedOut = false;
				if (voiceRecorder.start()) {
					voiceStartImage.setImageDrawable(voiceSendDrawable);
					((AnimationDrawable) voiceSendDrawable).start();
					handler.sendEmptyMessageDelayed(58, 60000);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeMessages(58);
				voiceStartImage.setImageDrawable(null);
				if (!recordTimedOut) {
					voiceRecorder.stop(event.getAction() == MotionEvent.ACTION_CANCEL);
				}
				break;
			}
			return true;
		}
	}

	/** 把录好的声音作为给唤醒者的叫醒录音上传，结果（Boolean）发到消息 59 */
	static class VoiceSendTask implements Runnable {
		private final ClockFullScreen screen;
		private final String path;
		private final long duration;

		VoiceSendTask(ClockFullScreen screen, String path, long duration) {
			this.screen = screen;
			this.path = path;
			this.duration = duration;
		}

		/**
		 * Posts the recording with its size, duration in whole seconds (4500 ms gives "4") and the
		 * waker's id as forUser. Success needs a stat of "ok"; any exception counts as failure.
		 */
		public void run() {
			boolean ok = false;
			MyApplication app = screen.application;
			File file = new File(path);
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", app.getLoginUser());
			map.put("session", app.getSession());
			map.put("flen", String.valueOf(file.length()));
			map.put("lang", app.getLanguage());
			map.put("duration", String.valueOf(duration / 1000));
			map.put("recordType", "2");
			map.put("forUser", String.valueOf(screen.wakeTargetId));
			try {
				String body = ApiClient.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"), map,
						file, "file");
				ok = body != null && "ok".equals(new JSONObject(body).optString("stat"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			MessageHandler h = screen.handler;
			if (h != null) {
				h.obtainMessage(59, ok).sendToTarget();
			}
		}
	}

	/** 喜欢唤醒者：关注他（取消即取消关注）；没登录时不改 */
	class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		CheckedListener(ClockFullScreen screen) {
		}

		/**
		 * When not logged in, a check is undone; the setChecked(false) calls back with false,
		 * which returns here again. When logged in, the follow or unfollow call runs on the
		 * executor and its result is toasted on the UI thread.
		 */
		public void onCheckedChanged(CompoundButton button, final boolean isChecked) {
			if (!isLoggedIn()) {
				if (isChecked) {
					button.setChecked(false);
				}
				return;
			}
			// Read on the UI thread before the background call runs.
			final String taId = String.valueOf(wakeTargetId);
			MyApplication.execute(new Runnable() {
				public void run() {
					boolean ok = false;
					try {
						ApiResponse res = isChecked
								? ApiClient.addFollow(application.getLoginUser(), application.getSession(), taId, application.getLanguage())
								: ApiClient.cancelFollow(application.getLoginUser(), application.getSession(), taId, application.getLanguage());
						ok = res != null && "ok".equals(new JSONObject(res.getBody()).optString("stat"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					final int text = ok ? R.string.check_like_success : R.string.check_like_fail;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}

	/** 把叫醒成功告诉服务器（哪条声音叫醒了我），参数：MyApplication，AlarmInfo */
	static class UploadTask extends AsyncTask<Object, Void, Void> {
		private final int mode;

		UploadTask(ClockFullScreen screen) {
			// The mode is captured when the task is built and sent as wupMode; params must be the
			// application, then the record.
			mode = screen.checkMode;
		}

		@Override
		protected Void doInBackground(Object... params) {
			MyApplication app = (MyApplication) params[0];
			AlarmInfo record = (AlarmInfo) params[1];
			try {
				JSONObject json = new JSONObject();
				json.put("userId", app.getLoginUser());
				json.put("session", app.getSession());
				json.put("taId", String.valueOf(record.getUserId()));
				json.put("alarmId", record.getAlarmId());
				json.put("wupMode", mode);
				ApiClient.post(json, UrlBuilder.build("/rest.do?meth=wup.upload"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
