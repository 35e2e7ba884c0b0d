/*
 * Records a voice clip while drawing a live waveform, then lets the user play it back, upload it
 * or save it locally, with a per-day recording limit kept in shared preferences. Pressing start
 * posts message 1 to handler 500 ms later and takes a wake lock; MessageHandler then starts
 * SoundRecorder, WaveDrawer and the record chronometer through onStateChanged. Stopping, or
 * reaching the 60 s cap in the chronometer tick, calls releaseRecorder, shows the result panel and
 * starts ProcessThread, which turns the .amr file into .wav and repoints the static
 * recordFilePath. Play, upload and save refuse to run while that thread is alive. UploadRecordTask
 * and SaveSoundTask read recordFilePath, and the three panels' visibility decides what the back
 * buttons do.
 */
package com.veldalin.clock.record;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.activity.Base_MainActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.FeatureFlags;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordMainActivity extends Base_MainActivity implements OnClickListener
{
	/**
	 * state only ever holds STATE_INVALID or STATE_IDLE: onStateChanged moves it to STATE_IDLE
	 * once recording starts, and releaseRecorder puts it back. The other three constants serve
	 * only as panel indices for showPanel.
	 */
	final static int STATE_INVALID = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_READY_RECORD = 1;
	private static final int STATE_RECORDING = 2;
	private static final int STATE_READY_PLAY = 3;
	private int state = STATE_INVALID;
	WaveDrawer waveDrawer = new WaveDrawer();
	SurfaceView waveSurface;
	Paint wavePaint;
	private Bitmap background = null;
	/**
	 * The visibility of these three panels acts as the screen mode: the leftButton case in onClick
	 * and onKeyDown choose their dialog by checking which panel is visible.
	 */
	RelativeLayout idlePanel; // R1
	RelativeLayout recordingPanel;// R2
	RelativeLayout resultPanel; // R3
	public ProgressDialog progressDialog;
	private String uploadStat;
	boolean isUploading = false;
	private Button startButton,  stopButton, playButton, cancelButton, okButton, saveButton;
	TextView durationText,tipsText;
	private LinearLayout tipsLayout;
	private TextView titleText;
	private TextView historyText;
	PopupWindow popupWindow = null;
	private View popupView;
	private TextView firstText;
	private TextView christmasBottomText, recordBottomText;
	private ImageView firstImage;
	private TextView tipText ;
	Chronometer recordChronometer,playChronometer;
	boolean isStopped = true;
	SoundRecorder recorder;
	/**
	 * maxRecordSeconds is the cap checked on every record chronometer tick; the starting text in
	 * showRecordSeconds writes 60 literally rather than reading this field.
	 */
	long playedSeconds, recordedSeconds,maxRecordSeconds = 60;
	UploadRecordTask uploadTask = null;
	SaveSoundTask saveTask =null ;
	Thread processThread;
	MyApplication myApp;
	private int counter = 0;
	int duration;
	/**
	 * Static, so every instance shares it. It is set from the recorder at the cap, or by
	 * ProcessThread, which replaces the .amr path with the .wav path once conversion finishes;
	 * both async tasks read whatever value it holds when they run.
	 */
	static String recordFilePath = "";
	/**
	 * These are filled from the launching intent in bindViews. wakeMode "friends" or "worldcup"
	 * changes the labels, the daily limit, the upload recordType and what happens after an upload.
	 */
	String friendId= "";
	String wakeMode= "";
	String nickname;
	
	/**
	 * Returns null when the path is not a regular file or when anything throws while reading.
	 * Otherwise the file is fed to MD5 in chunks of up to 1024 bytes.
	 */
	public static String computeMd5(File file){
		if (!file.isFile()) {  
            return null;  
        }  
        MessageDigest digest = null;  
        FileInputStream in = null;  
        byte buffer[] = new byte[1024];  
        int len;  
        try {  
            digest = MessageDigest.getInstance("MD5");  
            in = new FileInputStream(file);  
            while ((len = in.read(buffer, 0, 1024)) != -1) {  
                digest.update(buffer, 0, len);  
            }  
            in.close();
            
        } catch (Exception e) {  
            e.printStackTrace();  
            return null;
        }
        // The signum of 1 makes the digest a positive number; toString(16) drops leading zeros, so
        // a digest starting with byte 0x0a yields a string that starts with "a" and is shorter
        // than 32 characters.
        return new BigInteger(1, digest.digest()).toString(16);
        
	}
	
	/**
	 * Sends params and an optional file as one multipart POST and returns the body text. It never
	 * returns null: a non-200 status or any exception inside the try gives "".
	 */
	public static String postMultipart(String url, Map<String, String> params, String file_key,
            File file) {

        HttpPost httppost = new HttpPost(url);
        
        String response = "";
        InputStream is = null;
        try {
            MultipartEntity requestContent = new MultipartEntity();
            // With a null or empty map the request carries only the file part, if there is one.
            if (params != null && !params.isEmpty()) {
                for(Map.Entry<String, String> entry : params.entrySet()) {
                    requestContent.addPart(entry.getKey(), new StringBody(entry.getValue()));
                }
            }

            // A file that does not exist is left out silently, and the request is still sent.
            if (file != null && file.exists()) {
                requestContent.addPart(file_key, new FileBody(file));
            }

            httppost.setEntity(requestContent);
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response_http = httpclient.execute(httppost);

            int responseCode = response_http.getStatusLine().getStatusCode();
            // Only an exact 200 is read. Any other code returns "" before the stream is opened, so
            // the finally block has nothing to close.
            if (responseCode == 200) {
                HttpEntity resEntity = response_http.getEntity();
                is = resEntity.getContent();
            } else {
                return "";
            }
            //读取的数据转码UTF-8格式
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line endings and each line gets "\n" back, so a one-line JSON reply
            // comes back with a trailing newline, which JSONObject accepts.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            response = sb.toString();
            System.out.println("upload result:" + response);
        } catch (Exception e) {
            System.out.println("log_tag:Error in http connection " + e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }
	
	/**
	 * This acts only when the current state is STATE_INVALID and only for STATE_IDLE, so a second
	 * call while recording does nothing. The wave drawer starts whatever startRecording returns,
	 * but the timer and the state change wait for the value 1000.
	 */
	private void onStateChanged(int newState){
		int startResult = -1;
		if (state == STATE_INVALID) {
			switch (newState){
			case STATE_IDLE:
				startResult = recorder.startRecording();
				try {
					// This blocks the calling thread (the handler's thread when the call comes
					// from MessageHandler) for 300 ms after recording starts, before the drawer is
					// attached to the recorder's wave buffer.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The waveform is centred vertically; a 300 px tall surface gives a baseline of
				// 150.
				waveDrawer.baseLine = waveSurface.getHeight() / 2;
				waveDrawer.start(recorder.waveSource, recorder.waveSize, waveSurface, wavePaint, background);
				break;
			}
			//返回1000时才开始计时
			if (startResult == 1000) {
				// If startResult is not 1000, state stays STATE_INVALID, so releaseRecorder will
				// neither release the recorder nor stop a timer for this attempt.
				timerTask = new ElapsedTimer();
				new Thread(timerTask).start();
				state = newState;
			}
		}
	}
	
	/**
	 * The confirm dialog for discarding a finished recording. The popupWindow and popupView fields
	 * are overwritten on each call, so the popup checks in onClick and onKeyDown always see the
	 * latest popup. Reset releases the recorder, stops the record chronometer and returns to the
	 * idle panel; cancel only dismisses.
	 */
	private void showRecordDialog(int offsetX, int offsetY, int width, int height){
		LayoutInflater inflate = LayoutInflater.from(this);
		popupView = inflate.inflate(R.layout.record_dialog, null);
		popupWindow = new PopupWindow(popupView, width, height);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		// These two calls replace the width and height passed to the constructor, so a 250x150
		// request ends up full width and as tall as its content; only the offsets keep effect.
		popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, offsetX,
				offsetY);
		Button reset = (Button)popupView.findViewById(R.id.resetrecord);
		Button cancelrecord = (Button)popupView.findViewById(R.id.cancelrecord);
		cancelrecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
		reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				releaseRecorder();
				recordChronometer.stop();
				isStopped = true;
			    idlePanel.setVisibility(View.VISIBLE);
			    recordingPanel.setVisibility(View.GONE);
			    resultPanel.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Shows the starting count against the 60 s cap. Each tick then takes the whole seconds since
	 * the chronometer's base (the tick at start counts 0) and redraws through refreshRecordSeconds.
	 */
	private void showRecordSeconds(long currentSeconds){
		recordedSeconds = currentSeconds;
		// The base is moved back by currentSeconds so that elapsed time continues from that value;
		// with 0, the only value passed here, the base is now.
		recordChronometer.setBase(SystemClock.elapsedRealtime() - currentSeconds * 1000);
		// Only this first text has the "/60s" form; from the first tick on, refreshRecordSeconds
		// writes just "NNs".
		recordChronometer.setText(String.format("%02d/60s", currentSeconds));
		recordChronometer.setTextColor(android.graphics.Color.GRAY);
		recordChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// This uses integer division, so 2999 ms since the base counts as 2 seconds.
				recordedSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
                refreshRecordSeconds();
				// The auto-stop at the cap repeats the stopRecord click path, but it takes the
				// file path straight from the recorder and fixes duration at the cap rather than
				// reading the chronometer.
				if(recordedSeconds>=maxRecordSeconds)
	            {
	               recordedSeconds=1;
	               releaseRecorder();
	               recordChronometer.stop();
	               isStopped = false;
	               recordFilePath = recorder.getFilePath();
	               duration = (int) maxRecordSeconds;
	               showPanel(STATE_RECORDING);
	               durationText.setText(duration + "s");
	               // silencePercent is only written to the log line.
	               double silencePercent = recorder.silenceDuration / duration;
	               Log.i("silencePercent", silencePercent + ", duration:"+ duration+", silenceduration:"+recorder.silenceDuration);
	             	System.out.println("总时长" + duration);
	               // The .amr to .wav conversion runs off the UI thread; play, ok and save show a
	               // "format changing" toast instead of acting while this thread is alive.
	               processThread = new ProcessThread();
	               processThread.start();
	               
	            }
			}
		});
}
	
	/**
	 * Sets the panels for a given index; values other than the three listed leave every panel as
	 * it was.
	 */
	private void showPanel(int index) {
		switch (index) {
		case STATE_READY_RECORD:
			idlePanel.setVisibility(View.GONE);
			recordingPanel.setVisibility(View.VISIBLE);
			resultPanel.setVisibility(View.GONE);
			
			break;
		case STATE_RECORDING:
			idlePanel.setVisibility(View.GONE);
			recordingPanel.setVisibility(View.GONE);
			resultPanel.setVisibility(View.VISIBLE);
			// The recorder's duration is divided by 1000 and truncated, so 12400 shows as "12s".
			// The stopRecord click then overwrites this with the chronometer's seconds.
			durationText.setText(new StringBuilder().append(recorder.getDuration() / 1000).append("s").toString());
			// nickname is only read from the intent in friends mode, so every other mode gets the
			// random-upload tip.
			if (nickname != null) {
				tipsText.setText(String.format(getString(R.string.record_friendsupload_tips), nickname));
			} else {
				tipsText.setText(R.string.record_randomupload_tips);
			}
			break;
		case STATE_READY_PLAY:
			idlePanel.setVisibility(View.GONE);
			recordingPanel.setVisibility(View.GONE);
			resultPanel.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Shown by the top-bar back button while recording or reviewing. Confirming releases the
	 * recorder and goes straight to the superclass's back handling; cancel only dismisses the
	 * popup.
	 */
	private void showReturnDialog(int offsetX, int offsetY, int width, int height){
		LayoutInflater inflate = LayoutInflater.from(this);
		popupView = inflate.inflate(R.layout.returnrecord_dialog, null);
		popupWindow = new PopupWindow(popupView, width, height);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, offsetX, offsetY);
		Button returncancelrecord = (Button)popupView.findViewById(R.id.returncancelrecord);
		Button returnresetrecord = (Button)popupView.findViewById(R.id.returnresetrecord);
		returncancelrecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			
		returnresetrecord.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					isStopped = false;
					releaseRecorder();
					RecordMainActivity.super.onBackPressed();
				}
			});
	}
	
	/**
	 * Playback time comes from counting ticks, not from the chronometer base: playedSeconds starts
	 * at 0 and gains 1 per tick. The argument is not read.
	 */
	private void resetPlayTimer(long currentSeconds){
		playedSeconds = 0;
		// %2d pads with a space, so a 5000 ms clip shows "00/ 5s".
		playChronometer.setText(String.format("00/%2ds", this.recorder.getDuration() / 1000));
		playChronometer.setOnChronometerTickListener(new OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				playedSeconds += 1;
				refreshPlayTime();
				// The cast applies to getDuration() before the division. With 5800 ms the limit is
				// 5: ticks 1 to 5 return here, and tick 6 hides and stops the chronometer and
				// releases the recorder.
				if (playedSeconds <= (int) recorder.getDuration() / 1000) {
					return;
				}

				playChronometer.setVisibility(View.INVISIBLE);
				playChronometer.stop();
				isStopped = true;
				releaseRecorder();
			}
		});
	}
	
	
	/**
	 * This is the same layout and cancel behaviour as showReturnDialog, used by the hardware back
	 * key; confirming finishes the activity instead of calling the superclass's back handling.
	 */
	private void showExitDialog(int offsetX, int offsetY, int width, int height){
		LayoutInflater inflate = LayoutInflater.from(this);
		popupView = inflate.inflate(R.layout.returnrecord_dialog, null);
		popupWindow = new PopupWindow(popupView, width, height);
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setWidth(WindowManager.LayoutParams.FILL_PARENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, offsetX, offsetY);
		Button returncancelrecord = (Button)popupView.findViewById(R.id.returncancelrecord);
		Button returnresetrecord = (Button)popupView.findViewById(R.id.returnresetrecord);
		returncancelrecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
			
		returnresetrecord.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					isStopped = false;
					releaseRecorder();
					finish();
				}
			});
	}

	/**
	 * Must run after setContentView, because every lookup reads the inflated record_one layout. It
	 * also reads the intent extras, and onCreate later uses wakeMode from here for the bottom
	 * text.
	 */
	private void bindViews() {
		tipText = (TextView) findViewById(R.id.firsttext1);
		firstImage = (ImageView) findViewById(R.id.firstimage1);
		startButton = (Button) findViewById(R.id.startRecord);
		stopButton = (Button) findViewById(R.id.stopRecord);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		okButton = (Button) findViewById(R.id.okBtn);
		saveButton = (Button) findViewById(R.id.saveBtn);
		durationText = (TextView) findViewById(R.id.bofangtime);
		tipsText = (TextView) findViewById(R.id.bofangtishi);
		recordChronometer = (Chronometer)findViewById(R.id.chronometer3);
		playButton = (Button) findViewById(R.id.playrecord);
		idlePanel = (RelativeLayout) findViewById(R.id.R1);
		recordingPanel = (RelativeLayout) findViewById(R.id.R2);
		resultPanel = (RelativeLayout) findViewById(R.id.R3);
		firstText = (TextView) findViewById(R.id.textView1);
		christmasBottomText = (TextView) findViewById(R.id.christmas_record_bottom);
		recordBottomText = (TextView) findViewById(R.id.record_bottom);
		playChronometer = (Chronometer)findViewById(R.id.chronometer4);
		((LinearLayout)findViewById(R.id.leftButton)).setOnClickListener(this);
		((ImageView)findViewById(R.id.leftButtonImg)).setBackgroundResource(R.drawable.selector_topbar_back);
		historyText = (TextView) findViewById(R.id.TextRight);
		historyText.setTextSize(17);
		historyText.setVisibility(View.VISIBLE);
		historyText.setText(getResources().getString(R.string.history));
		historyText.setOnClickListener(this);
        tipsLayout = (LinearLayout) findViewById(R.id.tipsTitle);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
        
        titleText=(TextView)findViewById(R.id.TextTitle);
		Intent intent = getIntent();
		friendId = intent.getStringExtra("friendID");
		wakeMode = intent.getStringExtra("wakeMode");
		int recordType = intent.getIntExtra("recordType", 0);
		// recordType 3 swaps the save button for the cancel button; the default of 0 leaves both
		// as the layout sets them.
		if (recordType == 3) {
			cancelButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
		}
		// In friends mode the save button is relabelled as cancel, and the saveBtn case in onClick
		// finishes the activity instead of saving.
		if ("friends".equals(wakeMode)) {
			saveButton.setText(R.string.cancel);
		}
		if ("friends".equals(wakeMode)) {
			titleText.setText(R.string.record_for_fridens);
			nickname = intent.getStringExtra("nickname");
			tipsLayout.setVisibility(View.GONE);
			historyText.setVisibility(View.GONE);
		}else {
			// A null wakeMode falls through to the default title, because the string literal is on
			// the left of each equals call.
			if ("worldcup".equals(wakeMode)) {
				historyText.setVisibility(View.GONE);
				firstText.setText(R.string.record_bottom_tips);
				titleText.setText("");
			} else {
				titleText.setText(getString(R.string.call_bed_record));
			}
        }
	}

    /**
     * Every listener here and in bindViews is this activity, so all clicks go through the single
     * switch in onClick.
     */
    private void bindListeners() {
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        tipsLayout.setOnClickListener(this);
    }
	
	/**
	 * %02d zero-pads, so 7 seconds shows as "07s".
	 */
	final void refreshRecordSeconds() {
		this.recordChronometer.setText(String.format("%02ds", recordedSeconds));
		this.recordChronometer.setTextColor(android.graphics.Color.GRAY);
	}

	/**
	 * With 3 seconds played of a 12000 ms clip this shows "03/12s".
	 */
	final void refreshPlayTime() {
		this.playChronometer.setText(String.format("%02d/%2ds",
				playedSeconds, this.recorder.getDuration() / 1000));
		this.playChronometer.setTextColor(android.graphics.Color.GRAY);
	}
	
    private void initEmpty() {
   }
    
	/**
	 * Safe to call repeatedly. The wake lock is released and the keyguard re-enabled only while
	 * wakeLock is set, and the field is cleared after that; the recorder, drawer and timer are
	 * touched only while state is not STATE_INVALID, which is reset at the end.
	 */
	final void releaseRecorder()
	{
		Log.i("devuser", "mState:" + state);
		// A non-null wakeLock means keyguardLock is set too, because acquireWakeLock is the only
		// place that sets either and it sets both.
		if (wakeLock != null) {
			wakeLock.release();
			keyguardLock.reenableKeyguard();
			wakeLock = null;
		}
			if (state != STATE_INVALID) {
				switch (state){
				case STATE_IDLE:
					// The field is replaced with the SoundRecorder singleton before releasing it.
					// Errors from stopping the drawer or releasing are printed and do not stop the
					// rest of the teardown.
					this.recorder = SoundRecorder.getInstance();
					try {
						this.waveDrawer.stop();
						recorder.release();
					} catch(Exception exc){
						exc.printStackTrace();
					}
					break;
				}
				if (this.timerTask != null) {
					timerTask.stop();
					
				}
				state = STATE_INVALID;
			}
	}
	
	//保存录音文件到本地sd卡和本地数据库中
	public class SaveSoundTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * createtime is fixed when the task is built and serves as both the saved file's name and
		 * the row's createTime, so the two always match. path and toSeconds are filled in by
		 * onPreExecute.
		 */
		String path = "";
		String createtime = System.currentTimeMillis()+"";
		long toSeconds = 0;
		@Override
		protected Void doInBackground(Void... params) {
			return saveRecord(params);
		}

		/**
		 * Runs on the background thread after onPreExecute has moved the file. It inserts one type
		 * 2 collection row with id -1 and an empty ringUrl. Integer.parseInt throws if
		 * getLoginUser() is not a decimal integer.
		 */
		protected Void saveRecord(Void... params){
			AlarmDbHelper alarmDbHelper = AlarmDbHelper.getInstance(getApplicationContext());
			CollectionItem item = new CollectionItem();
			item.id = -1;
			item.ringUrl = "";
			item.taid = Integer.parseInt(myApp.getLoginUser());
			item.nickName = myApp.getNickname();
			item.photo = myApp.getAvatarUrl();
			item.createTime = createtime; // 本地path属性对应time值
			item.path = path; // 本地文件路径
			item.place = myApp.getPlace();
			item.type = 2;
			item.duration = Integer.parseInt(toSeconds+"");
			item.gender = myApp.getSex();
			Logger.log("info", "保存录音文件到本地数据库中，SaveSoundTask，taid = " + item.taid + ",nickNum = " + item.nickName + ",photo = " + item.photo
					+ ",createtime = " + item.createTime + ",path = " + item.path + ",place = " + item.place
					+ ",toSeconds = " + toSeconds);
			alarmDbHelper.insertCollection(item);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showSaveResult(result);
		}
		/**
		 * Runs on the UI thread once the row is inserted: it opens the history list, returns this
		 * screen to the idle panel and confirms with a toast.
		 */
		protected void showSaveResult(Void result){
			super.onPostExecute(result);

			Intent intent = new Intent(RecordMainActivity.this,HistoryRecordList.class);
			startActivity(intent);
			idlePanel.setVisibility(View.VISIBLE);
			recordingPanel.setVisibility(View.GONE);
			resultPanel.setVisibility(View.GONE);
			//提示保存成功
			Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_saveok, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground. If external storage is not mounted,
			// path stays "" and toSeconds stays 0, but the database row is still inserted.
			super.onPreExecute();
			if(Environment.getExternalStorageState().equals(  
	                android.os.Environment.MEDIA_MOUNTED))  
			{
				MediaPlayer mediaPlayer = new MediaPlayer();
				// If MediaPlayer cannot open or prepare the file, record_duration stays 0 and the
				// saved duration becomes 0.
				int record_duration=0;
				try {
					mediaPlayer.setDataSource(recordFilePath);
					mediaPlayer.prepare();
					record_duration=mediaPlayer.getDuration();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mediaPlayer.release();
				}
				// For example, 12345 ms rounds to 12345, the long division by 1000 gives 12, and
				// that is stored as 12 seconds.
				toSeconds=(long) toSeconds(Double.valueOf(record_duration));

				Logger.log("info", "仅保存录音文件时间，recordMillisecond = " + record_duration + ",toSeconds = " + toSeconds);

	            String sdCardPath = SdCardUtil.getRootPath();
	            String path = SdCardUtil.getOrCreateDir(sdCardPath + UrlBuilder.recordDir).getPath();
	      		File fileFolderPath = new File(path);
	      		final String fullPath = RecordMainActivity.recordFilePath;
		        final String fileName = createtime;
		        
	        	File sdFile = new File(fullPath);
	        	// The recording is moved into the record directory under the createtime string,
	        	// with no file extension.
	        	File destFile = new File(fileFolderPath, fileName);
	      		sdFile.renameTo(destFile);
	      		this.path = destFile.getAbsolutePath();
	      		Logger.log("info", "保存录音文件，rename文件的路径是： " + this.path);
			}
		}
	}
		
	/**
	 * The recorder is stopped before saving; any earlier save task is cancelled so only the newest
	 * one runs.
	 */
	private void saveRecording(){
		if (recorder != null) {
			recorder.stop();
		}
		if (saveTask != null) {
        	saveTask.cancel(true);
        	saveTask = null;
        }
		saveTask = new SaveSoundTask();
    	saveTask.execute();
		
	}
	
	/**
	 * When NetworkUtil reports no network, nothing is sent and nothing is shown; otherwise any
	 * earlier upload task is cancelled and a new one starts.
	 */
	private void uploadRecording() {
		if (recorder != null) {
			recorder.stop();
		}
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			if (uploadTask != null) {
				uploadTask.cancel(true);
				uploadTask = null;
			}
			uploadTask = new UploadRecordTask();
			uploadTask.execute();
		}
	}


	//上传录音任务
	public class UploadRecordTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... v){
			return uploadFile(v);
		}
		
		/**
		 * Builds the form fields and posts the file at recordFilePath under the key "file". The
		 * result is whatever postMultipart returns, so it is "" on a failed request, and null only
		 * if postMultipart itself throws.
		 */
		protected String uploadFile(Void... v) {
			MyApplication application = (MyApplication) getApplication();

			String response = null;
			Log.i("devuser", recordFilePath);
			File file = new File(recordFilePath);

			long len = 0;
			// 获得文件长度
			if (file.exists() && !file.isDirectory() && file.isFile()) {
				len = file.length();
				System.out.println(len);
			}
			// map填充要提交的参数和值
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", application.getLoginUser()); // 用户ID
			map.put("session", application.getSession()); // session
			map.put("fmd5", computeMd5(file));// 文件md5值
			// File.length() is 0 for a missing file, so flen is "0" in that case while fmd5 is
			// null.
			map.put("flen", String.valueOf(file.length()));// 文件长度
			map.put("lang", application.getLanguage());
			if ("friends".equals(wakeMode)) {
				map.put("recordType", "2");//0:随机录音;2:个人录音
				map.put("forUser", friendId);
			} else if ("worldcup".equals(wakeMode)) {
				// worldcup uploads use recordType 3; any mode other than friends or worldcup sends
				// 0.
				map.put("recordType", "3");
			} else {
				map.put("recordType", "0");
			}

			MediaPlayer mediaPlayer = new MediaPlayer();
			long record_duration = 0;
			try {
				mediaPlayer.setDataSource(recordFilePath);
				mediaPlayer.prepare();
				record_duration = mediaPlayer.getDuration();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mediaPlayer.release();
			}
			// This uses the same milliseconds-to-seconds conversion as SaveSoundTask; a duration
			// that fails to load is sent as "0".
			map.put("duration", (long) toSeconds(Double.valueOf(record_duration)) + "");// 录音文件长度
			
			String url = UrlBuilder.build("/index.php?meth=alarm.record");
			try {
				response = postMultipart(url, map, "file", new File(recordFilePath));
				isUploading = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}
		
		 @SuppressLint("ShowToast")
		protected void handleUploadResponse(String result) {
				progressDialog.dismiss();
				if (result!=null&&result.length()>0) {
					try {
						JSONObject respObj = new JSONObject(result);
						uploadStat = respObj.getString("stat");
						
						if (uploadStat.equals("ok")) {
							MobclickAgent.onEvent(RecordMainActivity.this, "UpdataRecord");
							releaseRecorder();
							recordChronometer.stop();
							isStopped = true;
							if ("friends".equals(wakeMode)) {
								Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
								finish();
							} else if ("worldcup".equals(wakeMode)) {
								// Only non-friends uploads count toward the daily limit that the
								// start button checks.
								incrementDailyCount();
								Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
								finish();
							} else {
								incrementDailyCount();
								// The gender tip is shown once: the flag is cleared straight after
								// either toast. A sex value of 1 picks the male text and any other
								// value picks the female text.
								if (PrefsUtil.shouldShowUploadTips(RecordMainActivity.this)) {
									if (myApp.getSex() == 1) {
										Toast.makeText(RecordMainActivity.this, R.string.record_upload_tips_male, Toast.LENGTH_LONG).show();
										PrefsUtil.setShowUploadTips(RecordMainActivity.this, false);
									} else {
										Toast.makeText(RecordMainActivity.this, R.string.record_upload_tips_female, Toast.LENGTH_LONG).show();
										PrefsUtil.setShowUploadTips(RecordMainActivity.this, false);
									}
								}
								Intent intent = new Intent(RecordMainActivity.this,HistoryRecordList.class);
								startActivity(intent);
								
								idlePanel.setVisibility(View.VISIBLE);
								recordingPanel.setVisibility(View.GONE);
								resultPanel.setVisibility(View.GONE);
								Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
							}
						} else{
							Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(RecordMainActivity.this, R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
				}
			super.onPostExecute(result);
		 }
		
		@Override
        protected void onPostExecute(String result) {
			
			handleUploadResponse(result);

        }
		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and can be cancelled with back, but a touch outside it
			// does nothing; handleUploadResponse dismisses it.
			progressDialog = ProgressDialog.show(RecordMainActivity.this, "", getResources().getString(R.string.record_uploading), true,true);
			progressDialog.setCanceledOnTouchOutside(false);
			super.onPreExecute();
		}

	}	

	private ElapsedTimer timerTask;
		
	/**
	 * Takes a full wake lock that also turns the screen on, and disables the keyguard;
	 * releaseRecorder undoes both. Because the lock is not reference counted, one release() frees
	 * it however many times acquire ran.
	 */
	private void acquireWakeLock()
    {
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "a");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("a");
        keyguardLock.disableKeyguard();
    }

    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Counts whole seconds on a background thread until stop() is called. running is volatile, so
     * the loop sees the stop at its next check.
     */
    class ElapsedTimer implements Runnable {

		public void stop() {
			this.running = false;

		}

		/**
		 * After each 1 s sleep the count goes up by one; an interrupt cuts the sleep short but
		 * still counts, and stop() takes effect only after the current sleep ends.
		 */
		int elapsedSeconds = 0;

		volatile boolean running = true;

		@Override
		public void run() {

			while (this.running) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				++elapsedSeconds;
			}
		}

	}
    
    /**
     * The start button posts message 1 here with a 500 ms delay; MessageHandler holds a direct
     * reference to this activity.
     */
    Handler handler = new MessageHandler(this);

    //获取文件秒数
	public double toSeconds(double milliseconds) {
		// Math.round returns a long, so the division by 1000L truncates: 12999.6 ms rounds to
		// 13000 and gives 13, and 999 ms gives 0. The result is widened back to double.
		return Math.round(1.0D * milliseconds) / 1000L;
	}
	
	/**
	 * The stored value has the form "yyyyMMdd_count" under "worldcup_soundnum" in worldcup mode
	 * and "soundnum" otherwise. The count is returned only when the stored date is today, so a
	 * value from an earlier day, or no value at all (the default is today_0), gives 0.
	 */
	public int getDailyCount() {
		SharedPreferences sharedPref = getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		int nums = 0;
		String stored = "0";
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strCur = formatter.format(curDate);
		if ("worldcup".equals(wakeMode)){
			stored = sharedPref.getString("worldcup_soundnum", strCur + "_" + 0);
		} else {
			stored = sharedPref.getString("soundnum", strCur + "_" + 0);
		}
		String parts[] = stored.split("_");
		if (parts[0].equals(strCur)) {
			nums = Integer.parseInt(parts[1]);
		}
		return nums;
	}
	
	/**
	 * For a value stamped today, the count goes up by one (today_2 becomes today_3). Anything else
	 * is replaced with today_1, so the count starts over each day. commit() writes synchronously.
	 */
	public void incrementDailyCount() {
		SharedPreferences sharedPref = getSharedPreferences(
				"Preferences", Context.MODE_PRIVATE);
		int nums = 0;
		String stored = "0";
		Date curDate = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		String strCur = formatter.format(curDate);
		if ("worldcup".equals(wakeMode)){
			stored = sharedPref.getString("worldcup_soundnum", strCur + "_" + 0);
		} else {
			stored = sharedPref.getString("soundnum", strCur + "_" + 0);
		}
		String parts[] = stored.split("_");
		if (strCur.equals(parts[0])) {
			nums = Integer.parseInt(parts[1]);
			nums++;
			Editor localEditor = sharedPref.edit();
			if ("worldcup".equals(wakeMode)){
				localEditor.putString("worldcup_soundnum", strCur + "_" + nums);
			} else {
				localEditor.putString("soundnum", strCur + "_" + nums);
			}
			localEditor.commit();
		} else {
			Editor localEditor = sharedPref.edit();
			if ("worldcup".equals(wakeMode)){
				localEditor.putString("worldcup_soundnum", strCur + "_" + 1);
			} else {
				localEditor.putString("soundnum", strCur + "_" + 1);
			}

			localEditor.commit();
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.startRecord:
                // The limit is three recordings a day, not counting friends mode: with a stored
                // count of 3 for today the start button only shows a toast.
                if (getDailyCount() >= 3 && !"friends".equals(wakeMode)) {
                    Toast.makeText(this, R.string.record_restrict_oneday, Toast.LENGTH_LONG).show();
                    break;
                }
                // The wake lock is taken now, but recording itself starts in MessageHandler 500 ms
                // later.
                handler.sendEmptyMessageDelayed(1, 500);
                acquireWakeLock();
                break;

            case R.id.stopRecord:

                // Switching panels and releasing the recorder both happen before the length check,
                // so a clip that is too short has already stopped and been released when the
                // screen returns to idle.
                showPanel(STATE_RECORDING);
                releaseRecorder();
                recordChronometer.stop();
                isStopped = false;
                // 从计时器文本中解析秒数
                String chrono = recordChronometer.getText().toString();
                String afterColon = chrono.substring(chrono.lastIndexOf(':')+1, chrono.length());
                String secondsText = "";
                try {
                    secondsText  = afterColon.substring(0,afterColon.lastIndexOf('s'));
                } catch (Exception e) {
                    e.printStackTrace();
                    secondsText = "0";
                }
                // duration comes from the seconds computed on the last chronometer tick, not from
                // the text parsed above.
                duration = (int) recordedSeconds;
                System.out.println("chronometer:" + recordChronometer.getText().toString());
                System.out.println("duration：" + duration);
                durationText.setText(new StringBuilder().append(duration).append("s").toString());
                // Clips of 3 seconds or less are rejected, so 3 goes back to idle and 4 goes on to
                // conversion.
                if (duration <= 3) {
                    System.out.println("录音时间过短,请大于3秒");
                    Toast.makeText(this, R.string.record_restrict_time, Toast.LENGTH_SHORT).show();
                    idlePanel.setVisibility(View.VISIBLE);
                    recordingPanel.setVisibility(View.GONE);
                    resultPanel.setVisibility(View.GONE);
                    return;
                }
                double silencePercent = recorder.silenceDuration / duration;
                Log.i("silencePercent", silencePercent + ", duration:" + duration + ", silenceduration:" + SoundRecorder.getInstance().silenceDuration);
                System.out.println("总时长" + duration);
                processThread = new ProcessThread();
                processThread.start();

                break;
            case R.id.playrecord:
                if (processThread != null && processThread.isAlive()) {
                    Toast.makeText(this, R.string.record_fileformats_changes, Toast.LENGTH_LONG).show();
                    break;
                }
                showPanel(STATE_READY_PLAY);
                releaseRecorder();
                // Playback takes the singleton again after releaseRecorder; tick counting in
                // resetPlayTimer then drives the play chronometer until the clip length is passed.
                recorder = SoundRecorder.getInstance();
                recorder.play(this);
                isStopped = false;
                durationText.setText("");
                resetPlayTimer(0);
                playChronometer.setFormat("%s");
                playChronometer.start();
                playChronometer.setVisibility(View.VISIBLE);
                break;
            case R.id.cancelBtn:

                showRecordDialog(0, 0, 250, 150);
                break;
            case R.id.okBtn:
                if (processThread != null && processThread.isAlive()) {
                    Toast.makeText(this, R.string.record_fileformats_changes, Toast.LENGTH_LONG).show();
                    break;
                }
                uploadRecording();
                break;
            case R.id.saveBtn:
                if ("friends".equals(wakeMode)) {
                    finish();
                    break;
                }
                if (processThread != null && processThread.isAlive()) {
                    Toast.makeText(this, R.string.record_fileformats_changes, Toast.LENGTH_LONG).show();
                    break;
                }
                saveRecording();
                break;
            case R.id.TextRight:
            	isStopped = true;
				releaseRecorder();
				recordChronometer.stop();
				Intent intent = new Intent();
				intent.setClass(this, HistoryRecordList.class);
				startActivity(intent);
                idlePanel.setVisibility(View.VISIBLE);
                recordingPanel.setVisibility(View.GONE);
                resultPanel.setVisibility(View.GONE);
                break;
            // A showing popup swallows the tap. The idle panel finishes at once. The recording
            // panel shows the return dialog for a null recorder or a recording or stopped state,
            // and does nothing for any other state; the result panel shows it in every case.
            case R.id.leftButton:
                if (popupWindow != null && popupWindow.isShowing()) {
                    break;
                }
                if (idlePanel.getVisibility() == View.VISIBLE) {
                	finish();
                	return;
                }
                if (recordingPanel.getVisibility() == View.VISIBLE) {
					if (recorder == null) {
						showReturnDialog(0, 0, 250, 150);
						return;
					} else if (recorder.getState() == AudioRecord.RECORDSTATE_RECORDING) {
						showReturnDialog(0, 0, 250, 150);
						return;
					} else if (this.recorder.getState() == AudioRecord.RECORDSTATE_STOPPED) {
						showReturnDialog(0, 0, 250, 150);
						return;
					}
					break;
                }
                if (resultPanel.getVisibility() == View.VISIBLE) {
					if (recorder == null) {
						showReturnDialog(0, 0, 250, 150);
					} else if (recorder.isPlaying()) {
						showReturnDialog(0, 0, 250, 150);
					} else {
						showReturnDialog(0, 0, 250, 150);
					}
				}
                break;
        }
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		// setContentView has to come before bindViews, whose lookups read this layout.
		setContentView(R.layout.record_one);
		bindViews();
		bindListeners();
		myApp = (MyApplication) getApplication();
		initEmpty();
        waveSurface = (SurfaceView) findViewById(R.id.surfaceView01);
        wavePaint = new Paint();
        wavePaint.setColor(getResources().getColor(R.color.wave));
        wavePaint.setAntiAlias(true);
        wavePaint.setStrokeWidth(2);
        wavePaint.setStrokeCap(Paint.Cap.ROUND);
        wavePaint.setStyle(Paint.Style.STROKE);
        // The activity opens with the recording panel made visible here; the other panels keep the
        // visibility the layout gives them.
        recordingPanel.setVisibility(View.VISIBLE);
        // If SoundRecorder cannot be created, the catch shows a dialog whose OK button finishes
        // the activity through OkDialogListener.
        try {
            recorder = SoundRecorder.getInstance();
        } catch (Throwable throwable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.record_tips_content).setTitle(R.string.record_tips_title);
            builder.setPositiveButton(R.string.ok, new OkDialogListener(this));
            builder.show();
        }

        // The background bitmap is decoded as RGB_565 and purgeable, and handed to
        // WaveDrawer.start as its backdrop.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        background = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.record_list_bg), null, opt);
        waveDrawer.init(10, 150, 1);

        // wakeMode is already set here because bindViews ran earlier in onCreate.
        if (FeatureFlags.isChristmasEnabled(true) && !"friends".equals(wakeMode)) {
            christmasBottomText.setVisibility(View.VISIBLE);
            recordBottomText.setVisibility(View.GONE);
        } else {
            christmasBottomText.setVisibility(View.GONE);
            recordBottomText.setVisibility(View.VISIBLE);
        }
        MobclickAgent.onEvent(this, "EnterRecordView");
    }

    @Override
    protected void onDestroy()
    {
        // releaseRecorder is idempotent, and recorder.release() below runs whenever the field is
        // set, even if releaseRecorder has just released it.
        super.onDestroy();
        releaseRecorder();
        if (recordChronometer != null)
            recordChronometer.stop();
        if (playChronometer != null)
            playChronometer.stop();
        if (recorder != null)
            recorder.release();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Turns the .amr file into .wav through a .pcm file, removes both intermediate files, and only
     * then publishes the .wav path, so recordFilePath points at the .amr file for the whole run.
     */
    class ProcessThread extends Thread {
        public void run() {
            try {
                RecordMainActivity.recordFilePath = SoundRecorder.getInstance().getFilePath();
                // A null path from the recorder leaves recordFilePath null and skips the
                // conversion.
                if (RecordMainActivity.recordFilePath == null)
                    return;
                // replaceFirst treats its first argument as a regular expression in which '.'
                // matches any character; a path ending in rec.amr becomes rec.pcm, and then
                // rec.wav below.
                String path = RecordMainActivity.recordFilePath
                        .replaceFirst(".amr", ".pcm");
                AmrUtil.decode(RecordMainActivity.recordFilePath, path);

                String wavPath = path.replaceFirst(".pcm", ".wav");
                PcmToWav.convertAudioFiles(path, wavPath);
                File file = new File(path);
                file.delete();
                file = new File(RecordMainActivity.recordFilePath);
                file.delete();
                RecordMainActivity.recordFilePath = wavPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class OkDialogListener implements DialogInterface.OnClickListener {
        private final RecordMainActivity container;

        public OkDialogListener(RecordMainActivity container) {
            this.container = container;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Removing every pending message stops a queued start message from running on the
            // finishing activity.
            this.container.finish();
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the idle-panel case reaches super.onKeyDown. Every other path, and every other key,
        // returns false without calling super, so this method runs no default back action; leaving
        // goes through showExitDialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                if (idlePanel.getVisibility() == View.VISIBLE)
                    return super.onKeyDown(keyCode, event);
                if (recordingPanel.getVisibility() == View.VISIBLE) {
                    if (recorder == null) {
                        showExitDialog(0, 0, 250, 150);
                        return false;
                    } else if (recorder.getState() == AudioRecord.RECORDSTATE_RECORDING) {
                        showExitDialog(0, 0, 250, 150);
                        return false;
                    } else if (this.recorder.getState() == AudioRecord.RECORDSTATE_STOPPED) {
                        showExitDialog(0, 0, 250, 150);
                        return false;
                    }

                } else if (resultPanel.getVisibility() == View.VISIBLE) {
                    if (recorder == null) {

                        showExitDialog(0, 0, 250, 150);
                        return false;
                    } else if (recorder.isPlaying()) {
                        showExitDialog(0, 0, 250, 150);
                        return false;
                    } else {
                        showExitDialog(0, 0, 250, 150);
                        return false;
                    }
                }
            }
        }

        return false;
    }


	@Override
	public void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired with the activity's own onPause and
		// onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** 消息 1：开始录音（点开始后 500 ms） */
	static class MessageHandler extends Handler {
		private final RecordMainActivity activity;

		MessageHandler(RecordMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the handler's thread in this order: show the recording panel, take the
			// recorder, start recording and the waveform (including the 300 ms sleep in
			// onStateChanged), then reset the chronometer to 0 and start it.
			if (msg.what == 1) {
				activity.showPanel(STATE_READY_RECORD);
				activity.recorder = SoundRecorder.getInstance();
				activity.onStateChanged(STATE_IDLE);
				activity.showRecordSeconds(0);
				activity.recordChronometer.start();
			}
		}
	}
	
}
