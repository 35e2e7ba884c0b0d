/*
 * Runs one chat conversation screen. It reads the partner's id and profile from the launching
 * intent, loads the latest page of 20 stored messages for that partner from the local database,
 * and shows them in a pull-to-refresh list that prepends older pages on demand. Text is sent
 * through XmppManager. Pictures and recorded voice are handed to MyApplication.execute as
 * runnables that upload the file and send its address as JSON content. A broadcast receiver
 * reloads the list when messages change, and the shared AudioPlayer both records and plays voice,
 * calling back so the playing row and its progress image are redrawn. Many small static listener
 * classes keep a reference to the activity and work directly on its fields.
 */
package com.veldalin.clock.chart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.veldalin.clock.activity.Base_MainActivity;
import com.veldalin.clock.activity.ChatPicBrowseActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.ExifUtil;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.model.ChatMessage;
import com.veldalin.clock.chat.util.ChatMessageFactory;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.helper.ForwardHelper;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.utils.AudioPlayer;
import com.veldalin.clock.utils.MusicSaver;
import com.veldalin.clock.utils.ClipboardUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.utils.UrlUtil;
import com.veldalin.clock.view.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with audioPlayer through setListener, so the player's start, end, progress and
 * recorded callbacks land in this activity. The sensor callbacks only log proximity readings.
 */
public class FormClient extends Base_MainActivity implements
		SensorEventListener, OnClickListener, ClockStateListener {
	private static int defaultCode = 1337;
	/* 数据装载 */
	List blacklist = new ArrayList();
	/** ListView 适配器 */
	ChatAdapter chatAdapter;
	/** 消息记录广播接收器 */
	private MessageReceiver refreshReceiver;
	/** 数据库操作 */
	private AlarmDbHelper messageStore;
	private List pendingList = new ArrayList();
	private Dialog dialog = null;
	/** 消息输入 */
	EditText messageInput;
	private ProgressBar loadingBar;
	/** 录音 */
	Button recordButton;
	/** 发送按钮 */
	Button sendButton;
	/** 表情按钮 */
	View emojiToggle;
	/** 模式切换 CheckBox */
	CheckBox voiceModeCheck;
	/** 图片 GridView */
	GridView attachGrid;
	/** 附件切换 CheckBox */
	CheckBox attachCheck;
	/** 发送 */
	View sendTipsView;
	ImageView dialogImage;
	TextView dialogTips;
	/** UI更新 */
	Handler uiHandler = new ChatHandler(this);
	Context context;
	public MyApplication myApplication = null;
	/**
	 * Partner id of the chat in the foreground, or 0 when none. It is set in readIntentExtras and
	 * onResume and cleared in onPause and onDestroy. A taid extra that is not a whole number makes
	 * Integer.valueOf throw.
	 */
	public static int currentTalkerId = 0;
	/**
	 * Set together with currentTalkerId in readIntentExtras, but never cleared here, so it keeps
	 * the last partner after the screen closes.
	 */
	public static int lastTalkerId = 0;
	/**
	 * Stays "0" unless FetchBlacklistTask gets stat "ok" together with ack "1".
	 */
	String ackState = "0";
	public String pendingText = "";
	/** 表情页 */
	ArrayList pageViews;
	int[] emojiImages;
	String[] emojiNames;
	InputMethodManager inputMethodManager;
	private RelativeLayout emojiLayout;
	private String userId;
	/** 当前表情页 */
	private ImageView pageDot0;
	private ImageView pageDot1;
	/** 表情页 */
	ViewPager emojiPager;
	GridView emojiGrid0;
	GridView emojiGrid1;
	int[] secondPageImages;
	String[] secondPageNames;
	/**
	 * Index into messages of the row tapped most recently for playback. onStartPlay and onEndPlay
	 * use it to find which message to flag.
	 */
	int currentPosition;
	/** 音频管理 */
	AudioManager audioManager;
	/** 播放声音 */
	AudioPlayer audioPlayer = new AudioPlayer(
			Environment.getExternalStorageDirectory() + "/clockchat.mp3", 8000);
	/** 传感器管理 */
	SensorManager sensorManager;
	/** 距离传感器 */
	Sensor proximitySensor;
	int screenWidth;
	int screenHeight;
	int state;
	boolean recording = false;
	/**
	 * 1-based page of 20 messages. RefreshCallback recomputes it from the size of messages before
	 * each older load.
	 */
	public int pageNumber = 1;
	/**
	 * TouchListener casts this to AnimationDrawable, so the voice_send resource must be a frame
	 * animation.
	 */
	Drawable voiceSendAnim;
	/**
	 * File the camera writes into. onSaveInstanceState keeps it so a recreated screen can still
	 * find the photo.
	 */
	public String capturePath;
	private String chatUser = "";
	String nickName = "";
	String photoUrl = "";
	private String wakeUpText = "";
	String targetUserId = "";
	/**
	 * Oldest message first. Index i is list position i + 1, because the pull-down header takes
	 * position 0.
	 */
	List messages = new ArrayList();
	PullToRefreshListView listView;
	ImageView playingImage;
	/**
	 * -100 means no row has been played yet. Any other value is the messages index of the row
	 * played last.
	 */
	int playingPosition = -100;

	/** type 为 2 时返回语音目录下的路径，为 3 时返回图片目录下的路径 */
	public static String getMediaPath(String fileName, int type) {
		// The target directory is created if it is missing. For example, type 2 with "5.amr" gives
		// the voice directory, a separator, then "5.amr". Any type other than 2 or 3 returns null,
		// and callers then build a File from that null.
		if (type == 2) {
			return SdCardUtil.getOrCreateDir(
					SdCardUtil.getRootPath() + UrlBuilder.VOICE_DIR).getPath()
					+ File.separator + fileName;
		}
		if (type == 3) {
			return SdCardUtil.getOrCreateDir(
					SdCardUtil.getRootPath() + UrlBuilder.IMAGE_DIR).getPath()
					+ File.separator + fileName;
		}
		return null;
	}

	/**
	 * The two scroll callbacks only print. Page selection swaps which of the two dots shows as
	 * current.
	 */
	class EmojiPageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			System.out.println("页面滚动" + state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			System.out.println("换页了" + position);
		}

		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				pageDot0.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_current));
				pageDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_normal));
				break;
			case 1:
				pageDot1.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_current));
				pageDot0.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_normal));
				// The second grid gets a new adapter and click listener every time page 1 is
				// selected, built from the first 18 entries of secondPageImages, so that array
				// needs at least 18 entries.
				List list = new ArrayList();
				for (int i = 0; i < 18; i++) {
					Map map = new HashMap();
					map.put("image", secondPageImages[i]);
					list.add(map);
				}
				SimpleAdapter adapter = new SimpleAdapter(context, list,
						R.layout.singleexpression, new String[] { "image" },
						new int[] { R.id.vpimage });
				emojiGrid1.setAdapter(adapter);
				emojiGrid1
						.setOnItemClickListener(new SecondEmojiItemClickListener(this));
				break;
			default:
				break;

			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.formclient);
		context = this;
		// The bundle is non-null only when the activity is being recreated, and then it carries
		// the camera path saved in onSaveInstanceState.
		if (bundle != null) {
			capturePath = bundle.getString("capturePath");
		}
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		audioPlayer.setListener(this);
		audioPlayer
				.setOnPlayStateListener(new MyOnPlayStateListener(this));
		// Must run before the title is set and before the database query below, since both read
		// nickName and targetUserId filled here.
		readIntentExtras();
		messageInput = (EditText) findViewById(R.id.formclient_text);
		voiceModeCheck = (CheckBox) findViewById(R.id.voice_input_modechangebtn);
		voiceModeCheck.setChecked(false);
		sendButton = (Button) findViewById(R.id.formclient_btsend);
		attachCheck = (CheckBox) findViewById(R.id.formclient_btattach);
		attachCheck.setChecked(false);
		emojiToggle = findViewById(R.id.att_biaoqing);
		sendTipsView = findViewById(R.id.sendtips);
		dialogImage = (ImageView) findViewById(R.id.dialog_image);
		dialogTips = (TextView) findViewById(R.id.dialog_tips);

		voiceSendAnim = getResources().getDrawable(R.anim.voice_send);

		messageInput.setOnClickListener(new InputClickListener(this));

		messageInput.addTextChangedListener(new MyTextWatcher(this));

		emojiImages = ExpressionData.firstPageImages;
		emojiNames = ExpressionData.firstPageNames;
		secondPageImages = ExpressionData.secondPageImages;
		secondPageNames = ExpressionData.secondPageNames;
		pageDot0 = (ImageView) findViewById(R.id.page0_select);
		pageDot1 = (ImageView) findViewById(R.id.page1_select);

		emojiPager = (ViewPager) findViewById(R.id.viewpager);

		// initEmojiPages needs emojiImages and emojiPager assigned above. initButtons needs
		// voiceModeCheck and attachCheck already looked up.
		initEmojiPages();
		initButtons();

		myApplication = (MyApplication) getApplication();
		refreshReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Pairs with unregisterReceiver in onDestroy. Without that call the receiver would stay
		// registered after the screen closes.
		filter.addAction("android.intent.action.MY_RECEIVER_UPXMPP");
		// 注册广播
		registerReceiver(refreshReceiver, filter);
		((TextView) findViewById(R.id.TextTitle)).setText(nickName);
		((LinearLayout) findViewById(R.id.leftButton)).setOnClickListener(this);
		emojiLayout = (RelativeLayout) findViewById(R.id.biaoqinglayout);

		((ImageView) findViewById(R.id.leftButtonImg))
				.setBackgroundResource(R.drawable.selector_topbar_back);

		userId = getIntent().getStringExtra("USERID");

		listView = (PullToRefreshListView) findViewById(R.id.formclient_listview);
		listView.setOnScrollListener(new ScrollListener(this));

		listView.setOnTouchListener(new ListTouchListener(this));
		listView.setDivider(null);

		loadingBar = (ProgressBar) findViewById(R.id.formclient_pb);

		messageStore = AlarmDbHelper.getInstance(getApplicationContext());

		System.out.println("选择聊天对话中，对方用户id:" + targetUserId);
		// Loads page 1. It is reversed and inserted at index 0, the same steps the receiver and
		// RefreshCallback use, so messages keeps one order throughout.
		List tempList = AlarmDbHelper.getInstance(getApplicationContext()).getMessages(
				targetUserId, pageNumber, 20);
		Collections.reverse(tempList);
		messages.addAll(0, tempList);
		chatAdapter = new ChatAdapter(messages, listView, this, this);

		listView.setAdapter(chatAdapter);
		listView.setOnCreateContextMenuListener(this);

		// Posting defers the scroll until the list has laid out its rows, so getCount already
		// includes the loaded messages.
		if (messages.size() > 0)
			listView.post(new ScrollToLastRunnable(this));

		listView.setOnRefreshListener(new RefreshCallback(
				this));

		sendButton.setOnClickListener(new SendClickListener(this));

		listView.setOnItemClickListener(new MessageItemClickListener(this));
		// Sends action.refreshPrivateLetter with no extras each time a chat is opened.
		Intent intent = new Intent();
		intent.setAction("action.refreshPrivateLetter");
		sendBroadcast(intent);

		// The blacklist is fetched only when a network is available. Otherwise it stays empty for
		// this screen.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new FetchBlacklistTask().execute(new Void[0]);
		}

	}

	/** 接收器 刷新的广播接收器 */
	private class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			int upXmpp = bundle.getInt("UpXmpp");

			// UpXmpp 2 reloads only when XMPPMSGTAID equals this partner's id. UpXmpp 4 reloads
			// for any partner and then jumps to the last row. Both replace the whole list with
			// page 1, so older pages loaded by pulling down are dropped.
			switch (upXmpp) {
				case 2:
					String xmppMsgId = bundle.getString("XMPPMSGTAID");
					if (xmppMsgId.equals(targetUserId)) {
						List itemArray = AlarmDbHelper.getInstance(
								getApplicationContext()).getMessages(targetUserId, 1, 20);
						// A null or empty page leaves the current messages untouched, but the
						// adapter is still notified.
						if (itemArray != null && itemArray.size() > 0) {
							messages.clear();
							Collections.reverse(itemArray);
							messages.addAll(0, itemArray);
						}
						chatAdapter.notifyDataSetChanged();
					}
					break;
				case 4:
					final List itemArray = messageStore.getMessages(targetUserId, 1, 20);
					if (itemArray != null && itemArray.size() > 0) {
						messages.clear();
						Collections.reverse(itemArray);
						messages.addAll(0, itemArray);
					}
					// When the list has no rows the adapter is set again rather than only
					// notified.
					if (listView.getCount() > 0) {
						chatAdapter.notifyDataSetChanged();
					} else {
						listView.setAdapter(chatAdapter);
					}
					listView.setSelection(listView.getCount() - 1);
					break;
				default:
					break;
			}

		}
	}

	private void initButtons() {
		recordButton = (Button) findViewById(R.id.recordBtn);
		recordButton.setOnTouchListener(new TouchListener(this));
		voiceModeCheck.setOnCheckedChangeListener(new VoiceModeListener(
				this));

		attachGrid = (GridView) findViewById(R.id.attachView);

		// The order matters: entry 0 is the gallery and entry 1 is the camera, which is how
		// AttachItemClickListener reads the position.
		List dataList = new ArrayList();
		Map map = new HashMap();
		map.put("ItemImage", R.drawable.selector_pictrure_pick_btn);
		map.put("ItemText", "图片");
		dataList.add(map);
		map = new HashMap();
		map.put("ItemImage", R.drawable.selector_camera_pick_btn);
		map.put("ItemText", "拍照");
		dataList.add(map);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, dataList,
				R.layout.attachment_item, new String[] { "ItemImage",
				"ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText });
		attachGrid.setAdapter(simpleAdapter);
		attachGrid
				.setOnItemClickListener(new AttachItemClickListener(
						this));

		attachCheck.setOnCheckedChangeListener(new AttachCheckListener(
				this));
	}

	final void hideKeyboard() {
		// Does nothing when no view has focus, because there is then no window token to hide the
		// keyboard from.
		View focus = getCurrentFocus();
		if (focus != null) {
			inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void initEmojiPages() {

		LayoutInflater inflater = LayoutInflater.from(this);
		pageViews = new ArrayList();

		emojiGrid0 = (GridView) inflater.inflate(R.layout.grid1, null);
		List list = new ArrayList();

		// Shows the first 18 entries of emojiImages. EmojiItemClickListener maps a clicked
		// position to emojiNames at the same index, so the two arrays must line up.
		for (int i = 0; i < 18; i++) {
			Map map = new HashMap();
			map.put("image", emojiImages[i]);
			list.add(map);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(context, list,
				R.layout.singleexpression, new String[] { "image" },
				new int[] { R.id.vpimage });
		emojiGrid0.setAdapter(simpleAdapter);
		emojiGrid0
				.setOnItemClickListener(new EmojiItemClickListener(
						this));
		pageViews.add(emojiGrid0);

		// Left without an adapter until EmojiPageListener fills it on the first switch to page 1.
		emojiGrid1 = (GridView) inflater.inflate(R.layout.grid2, null);

		pageViews.add(emojiGrid1);

		EmojiPagerAdapter emojiPagerAdapter = new EmojiPagerAdapter(
				this);
		emojiPager.setAdapter(emojiPagerAdapter);
		emojiPager.setOnPageChangeListener(new EmojiPageListener());
	}

	/**
	 * SendImageTask calls sendMedia with type 3 and ".jpg", so the upload and send take place in
	 * the runnable handed to MyApplication.execute.
	 */
	private void uploadImage(String imagePath) {
		MyApplication.execute(new SendImageTask(this, imagePath));
	}

	/**
	 * SendVoiceTask moves the recording into the voice directory and sends it as type 2 with its
	 * duration.
	 */
	private void submitMessage(String path, long duration) {
		MyApplication.execute(new SendVoiceTask(this, path, duration));
	}

	private void showKeyboard(View messageInput) {
		inputMethodManager.showSoftInput(messageInput,
				InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Plays the "music" URL stored in a message's JSON content, with the same tap-again-to-stop
	 * rule as voice rows.
	 */
	class PlayClickListener implements View.OnClickListener {
		public int position;
		StoredMessage currentItem = null;

		public PlayClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			Logger.debug("play", "PlayViewClickListener");
			// With TRANSCRIPT_MODE_NORMAL the list follows new data only when its last row is
			// visible, so the play-state refreshes below do not pull the list away from a row
			// higher up.
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

			currentPosition = position;

			// 如果现在有播放的这个按钮就停止播放
			if (playingPosition != -100) {
				StoredMessage playingMsg = (StoredMessage) messages
						.get(playingPosition);
				if (playingMsg != null && playingMsg.isPlaying()) {
					playingMsg.setPlaying(false);
					chatAdapter.notifyDataSetChanged();
					// Tapping the row that is already playing only stops it, so a second tap works
					// as a toggle instead of restarting the clip. The player is stopped only after
					// this check, as stop() calls onEndPlay, which clears the state.
					if (playingPosition == currentPosition) {
						audioPlayer.stop();
						return;
					}
				}
			}
			// Any other clip still playing is stopped before the new one starts, so only one plays
			// at a time.
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}

			playingPosition = currentPosition;
			StoredMessage item = (StoredMessage) messages.get(playingPosition);

			if (item == null) {
				return;
			}
			String recPath = item.getContent();
			try {
				// A missing music key or content that is not JSON throws JSONException, which is
				// only printed, so nothing plays but playingPosition has already moved to this
				// row.
				JSONObject message = new JSONObject(recPath);
				recPath = message.getString("music");
				if (recPath == null) {
					return;
				}

				audioPlayer.playUrl(recPath, FormClient.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays voice messages (type 2). It tries the sender's local file first, then a cached
	 * download, and otherwise downloads the file before playing.
	 */
	class SoundClickListener implements View.OnClickListener {

		public int position;

		public SoundClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			Logger.debug("play", "SoundViewOnClickListener");
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

			playingImage = (ImageView) v;
			currentPosition = position;

			StoredMessage item = (StoredMessage) messages.get(position);

			if (item.getType() == 2 && item != null) {
				// The remote recording address is read from the tapped image's tag, not from the
				// message content.
				String remoteRecordingUrl = (String) playingImage.getTag();

				if (playingPosition != -100) {
					StoredMessage playingMsg = (StoredMessage) messages
							.get(playingPosition);
					if (playingMsg != null && playingMsg.isPlaying()) {
						playingMsg.setPlaying(false);
						chatAdapter.notifyDataSetChanged();
						// Same toggle rule as the music row: a second tap on the playing voice
						// message stops it and does not replay it. The player is stopped only
						// after this check, as stop() calls onEndPlay, which clears the state.
						if (playingPosition == currentPosition) {
							audioPlayer.stop();
							return;
						}
					}
				}
				if (audioPlayer.isPlaying()) {
					audioPlayer.stop();
				}

				playingPosition = currentPosition;
				String recPath = item.getContent();

				try {
					// optString returns "" when localpath is absent. That fails the checks below,
					// and playback falls through to the cached copy.
					recPath = new JSONObject(recPath).optString("localpath");
					if (recPath != null && !"".equals(recPath)
							&& new File(recPath).exists()) {
						audioPlayer.play(recPath);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The cache file takes the file name from the remote address. For example, an
				// address ending in /a.amr maps to a.amr inside the voice directory.
				String savePath = FormClient.getMediaPath(
						UrlUtil.getFileName(remoteRecordingUrl), 2);

				if (new File(savePath).exists()) {
					audioPlayer.play(savePath);
					return;
				}
				// Downloads off the UI thread. DownloadTask plays the file only if the download
				// succeeds.
				MyApplication.execute(new DownloadTask(this,
						remoteRecordingUrl, savePath));
			}
		}
	}

	/**
	 * Each extra is optional. A missing one leaves its field at its default, which is "" for the
	 * strings and 0 for the talker ids.
	 */
	public void readIntentExtras() {
		Intent intent = getIntent();
		if (intent.hasExtra("xmppUser")) {
			chatUser = intent.getStringExtra("xmppUser");
			System.out.println("xmppUser:"+chatUser);
		}
		if (intent.hasExtra("NickNm")) {
			nickName = intent.getStringExtra("NickNm");
			System.out.println("昵称:" + nickName);
		}
		if (intent.hasExtra("Photo")) {
			photoUrl = intent.getStringExtra("Photo");
			System.out.println("头像:" + photoUrl);
		}
		if (intent.hasExtra("WupCnt")) {
			wakeUpText = intent.getStringExtra("WupCnt");
			System.out.println("叫醒:" + wakeUpText);
		}
		if (intent.hasExtra("taid")) {
			targetUserId = intent.getStringExtra("taid");
			currentTalkerId = Integer.valueOf(targetUserId);
			lastTalkerId = currentTalkerId;
		}

	}

	@Override
	public void onPlayStopped() {
	}

	@Override
	public void onStartPlay() {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		int count = listView.getChildCount();
		Logger.debug(
				"cpostion",
				"currentPosition======" + currentPosition + "==onStartPlay"
						+ "start====" + start + "=======end===" + end
						+ "==count===" + count);
		// The row is found by currentPosition, the last tapped index, rather than by
		// playingPosition.
		final StoredMessage currentMsg = (StoredMessage) messages.get(currentPosition);

		if (null != currentMsg) {
			currentMsg.setPlaying(true);
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onEndPlay() {
		Logger.debug("cpostion", currentPosition + "===end");
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		Logger.debug(
				"cpostion",
				"currentPosition======" + currentPosition + "==onEndPlay"
						+ "start====" + start + "=======end===" + end);

		final StoredMessage currentMsg = (StoredMessage) messages.get(currentPosition);

		if (null != currentMsg) {
			currentMsg.setPlaying(false);
			chatAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPlayProgress(long current, long max) {
		// Both values are cut to int for the message. ChatHandler turns them into an image level.
		Message message = uiHandler.obtainMessage();
		message.what = 7;
		message.arg1 = (int) current;
		message.arg2 = (int) max;
		message.sendToTarget();

	}

	@SuppressLint("NewApi")
	@Override
	public void onVoiceRecorded(long duration, String path) {
		// Hands the recording to SendVoiceTask through submitMessage. The file path and the
		// duration pass through unchanged.
		submitMessage(path, duration);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pick and camera results are ignored. Both request codes go to
		// handlePickedImage, which tells them apart by whether the result carries a data URI.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 100:
				handlePickedImage(data);
				break;
			case 101:
				handlePickedImage(data);
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo menuInfo) {
		// 列表头部占用第 0 项
		int position = -1 + ((AdapterContextMenuInfo) menuInfo).position;
		StoredMessage item = (StoredMessage) messages.get(position);
		int type = item.getType();
		menu.setHeaderTitle("请选择");
		// Outgoing messages that were sent get Copy and Delete, or only Delete for voice (2) and
		// image (3). Outgoing messages that were not sent get Resend and Delete. Incoming messages
		// follow the same rule as sent ones. Item ids 1, 2 and 3 are the cases handled in
		// onMenuItemSelected.
		if ("OUT".equals(item.getDirection())) {
			if ("SEND".equals(item.getSendStatus())) {
				if (type != 2 && type != 3) {
					menu.add(0, 1, 1, "复制");
					menu.add(0, 2, 2, "删除");
					return;
				}
				menu.add(0, 2, 2, "删除");
				return;
			}
			menu.add(0, 3, 1, "重发");
			menu.add(0, 2, 1, "删除");
			return;
		}
		if (type != 2 && type != 3) {
			menu.add(0, 1, 1, "复制");
			menu.add(0, 2, 2, "删除");
			return;
		}
		menu.add(0, 2, 2, "删除");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 拍照时界面可能被回收重建，照片路径要留到结果回来
		outState.putString("capturePath", capturePath);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases what onCreate set up: the receiver, the foreground talker id and the audio
		// player.
		unregisterReceiver(refreshReceiver);
		currentTalkerId = 0;
		audioPlayer.setStopped(true);
		audioPlayer.release();
		if (inputMethodManager != null) {
			inputMethodManager = null;
		}
		recycleView(findViewById(R.id.pview));
		System.gc();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Applies the same header offset of one as onCreateContextMenu, so position indexes
		// messages.
		int position = -1 + ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		StoredMessage message = (StoredMessage) messages.get(position);
		switch (item.getItemId()) {
			case 1:
				// Copy acts only on type 1 messages. For any other type this item does nothing.
				if (message.getType() == 1) {
					ClipboardUtil.copy(this, message.getContent().toString());
				}
				break;
			case 2:
				// The row leaves the list only if the database delete succeeds, which keeps the
				// list and the store in step.
				if (AlarmDbHelper.getInstance(getApplicationContext()).deleteMessage(message)) {
					messages.remove(position);
					chatAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				// Resend uses a separate resend directory, created if missing, and ForwardHelper
				// does the work.
				String dir = SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath()
						+ UrlBuilder.RESEND_DIR).getPath();
				ForwardHelper.getInstance(getApplicationContext()).resend(
						getApplicationContext(), message, dir);
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause() {
		// The proximity listener registered in onResume is removed here. The read flag for this
		// partner is written on a separate thread.
		super.onPause();
		MobclickAgent.onPause(this);
		currentTalkerId = 0;
		sensorManager.unregisterListener(this);
		new PauseSaveThread(this).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Restores the foreground talker id that onPause cleared, and registers again for
		// proximity updates.
		currentTalkerId = Integer.valueOf(targetUserId);
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		// With the attachment panel open the input is made unfocusable, so requesting focus below
		// does not raise the keyboard over the panel.
		if (attachCheck.isChecked()) {
			messageInput.setFocusable(false);
		}
		messageInput.requestFocus();
		messageInput.requestFocusFromTouch();
	}

	public void onSensorChanged(SensorEvent event) {
		Log.d("ss", event.values[0] + "====" + "mSensor.getMaximumRange()="
				+ proximitySensor.getMaximumRange());
	}

	public void setCapturePath(final String path) {
		this.capturePath = path;
	}

	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
	}

	/**
	 * Gallery results carry a URI and camera results do not. A missing URI means the photo was
	 * written to capturePath by the camera intent.
	 */
	public void handlePickedImage(final Intent intent) {
		if (intent == null || intent.getData() == null) {
			// Camera path: the rotation comes from the photo's EXIF data, and nothing is sent if
			// the file was not written.
			File file = new File(this.capturePath);
			if (file.exists()) {
				uploadImage(this.saveImage(true, file, 640,
						ExifUtil.readDegree(file.getAbsolutePath())));
			}
		} else {
			final Uri uri = intent.getData();
			Cursor cursor = getContentResolver().query(uri, null, null,
					null, null);
			try {
				if (cursor != null) {
					// A result of -1 means there is no orientation column. The ternary below then
					// uses a rotation of 0.
					final int columnIndex = cursor
							.getColumnIndex("orientation");
					if (cursor.moveToFirst()) {
						// Reads the file path from its column; degree is taken only when the
						// orientation column is found.
						final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						final int degree = (columnIndex >= 0) ? cursor
								.getInt(columnIndex) : 0;
						File file = new File(path);
						if (file.exists()) {
							this.uploadImage(this.saveImage(true, file, 640,
									degree));
						}
					}
				} else if (uri != null) {
					File file = new File(uri.getPath());
					if (file.exists()) {
						this.uploadImage(this.saveImage(true, file, 640,
								ExifUtil.readDegree(file.getAbsolutePath())));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The cursor is closed on every path, including when an exception was caught.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Every call names a new file by the current time in milliseconds inside the image directory.
	 * When process is true, the source is decoded at the given size (640 from handlePickedImage),
	 * rotated when degree is non-zero, for example 90, and written there. When process is false,
	 * only the path is returned and nothing is written.
	 */
	public String saveImage(final boolean process, final File file, final int size,
			final int degree) {
		final String path = SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath()
				+ UrlBuilder.IMAGE_DIR).getPath()
				+ File.separator
				+ System.currentTimeMillis()
				+ ".jpg";
		if (process) {
			Bitmap bitmap = ImageUtils.decodeFile(file, size);
			if (degree != 0) {
				bitmap = ExifUtil.rotate(degree, bitmap);
			}
			SdCardUtil.saveBitmap(this, bitmap, path);
		}
		return path;
	}

	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.leftButton:
				this.finish();
				break;
		}

	}

	/**
	 * Does all its work in doInBackground and has no onPostExecute, so results reach the activity
	 * only through the blacklist and ackState fields.
	 */
	class FetchBlacklistTask
			extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(final Void... array) {
			try {

				String body = ApiClient.getBlacklist(myApplication.getLoginUser(),
						myApplication.getToken(), null,
						myApplication.getSession(), 0, 0, targetUserId).getBody();
				if (body == null) {
					return null;
				}

				JSONObject jsonObject = new JSONObject(body);
				// ack "1" is kept only when stat is "ok"; items are appended to blacklist, and
				// an empty or missing list leaves it as it was.
				if (("ok".equals(jsonObject.getString("stat")))) {
					// The ack is read with getString, so a reply that has stat "ok" but no ack key
					// throws, and no ids are added.
					if (("1".equals(jsonObject.getString("ack")))) {
						ackState = "1";
					}
					JSONArray jsonArray = jsonObject.optJSONArray("list");
					if ((jsonArray == null) || (jsonArray.length() <= 0)) {
						return null;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each element is cast straight to String, so the list is expected to hold
						// JSON strings.
						String blockedId = (String) jsonArray.get(i);
						blacklist.add(blockedId);
					}
				}
				return null;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				return null;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
	}


	/** what 7：播放进度（arg1/arg2） */
	static class ChatHandler extends Handler {
		private final FormClient fc;

		ChatHandler(FormClient fc) {
			super(Looper.getMainLooper());
			this.fc = fc;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only what 7 is handled. Progress is ignored until a voice row has been tapped, and
			// when max is 0.
			if (msg.what == 7 && fc.playingImage != null && msg.arg2 > 0) {
				// The multiply is done in long so large positions cannot overflow int. For
				// example, 3000 of 12000 gives level 2500, a quarter of 10000.
				fc.playingImage.setImageLevel((int) (10000L * msg.arg1 / msg.arg2));
			}
		}
	}

	/** 播放开始或结束时刷新列表里的播放状态 */
	static class MyOnPlayStateListener implements AudioPlayer.OnPlayStateListener {
		private final FormClient fc;

		MyOnPlayStateListener(FormClient fc) {
			this.fc = fc;
		}

		/**
		 * The playing flag is not used. Only a redraw is requested, so the rows show whatever
		 * isPlaying each message already holds.
		 */
		public void onPlayStateChanged(boolean playing) {
			fc.chatAdapter.notifyDataSetChanged();
		}
	}

	/** 点输入框：收起面板，弹出键盘 */
	static class InputClickListener implements OnClickListener {
		private final FormClient fc;

		InputClickListener(FormClient fc) {
			this.fc = fc;
		}

		public void onClick(View v) {
			// Unchecking attachCheck triggers AttachCheckListener, which hides the emoji panel
			// before the keyboard is shown.
			fc.attachCheck.setChecked(false);
			fc.showKeyboard(fc.messageInput);
		}
	}

	/** 有字时才能发送 */
	static class MyTextWatcher implements TextWatcher {
		private final FormClient fc;

		MyTextWatcher(FormClient fc) {
			this.fc = fc;
		}

		public void afterTextChanged(Editable s) {
			// Keeps the button disabled for empty input. SendClickListener still checks the length
			// itself.
			fc.sendButton.setEnabled(s.length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	static class ScrollListener implements AbsListView.OnScrollListener {
		private final FormClient fc;

		ScrollListener(FormClient fc) {
			this.fc = fc;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The keyboard hides as soon as a drag or fling starts, not when the list comes to
			// rest.
			if (scrollState != SCROLL_STATE_IDLE) {
				fc.hideKeyboard();
			}
		}

		public void onScroll(AbsListView view, int first, int visible, int total) {
		}
	}

	/** 点列表时收起键盘和面板 */
	static class ListTouchListener implements View.OnTouchListener {
		private final FormClient fc;

		ListTouchListener(FormClient fc) {
			this.fc = fc;
		}

		public boolean onTouch(View v, MotionEvent event) {
			fc.hideKeyboard();
			fc.attachCheck.setChecked(false);
			// Returning false lets the list still handle the touch, so scrolling, item clicks and
			// long presses keep working.
			return false;
		}
	}

	static class ScrollToLastRunnable implements Runnable {
		private final FormClient fc;

		ScrollToLastRunnable(FormClient fc) {
			this.fc = fc;
		}

		public void run() {
			fc.listView.setSelection(fc.listView.getCount() - 1);
		}
	}

	/** 下拉：接着已显示的消息读更早的一页（20 条）；不满整页时已读完 */
	static class RefreshCallback implements PullToRefreshListView.OnRefreshListener {
		private final FormClient fc;

		RefreshCallback(FormClient fc) {
			this.fc = fc;
		}

		public void onRefresh() {
			// A size that is a multiple of 20 means the last load was a full page. For example, 40
			// messages gives page 3. With 35 messages the oldest page was partial, so nothing is
			// loaded. With no messages page 1 is queried again.
			if (fc.messages.size() % 20 == 0) {
				fc.pageNumber = fc.messages.size() / 20 + 1;
				List older = AlarmDbHelper.getInstance(fc).getMessages(fc.targetUserId, fc.pageNumber, 20);
				Collections.reverse(older);
				fc.messages.addAll(0, older);
				fc.chatAdapter.notifyDataSetChanged();
			}
			// Called on every path so the pull-down header always resets, even when nothing was
			// loaded.
			fc.listView.onRefreshComplete();
		}
	}

	/** 把输入的文字发给对方 */
	static class SendClickListener implements OnClickListener {
		private final FormClient fc;

		SendClickListener(FormClient fc) {
			this.fc = fc;
		}

		public void onClick(View v) {
			String text = fc.messageInput.getText().toString();
			if (text.length() == 0) {
				return;
			}
			// The message is built from the text and the partner's address, photo and nickname.
			// messages is not changed here.
			XmppManager.getInstance(fc).sendMessage(
					ChatMessageFactory.create(text, fc.chatUser, fc.photoUrl, fc.nickName));
			fc.messageInput.setText("");
		}
	}

	/** 图片消息打开大图 */
	static class MessageItemClickListener implements AdapterView.OnItemClickListener {
		private final FormClient fc;

		MessageItemClickListener(FormClient fc) {
			this.fc = fc;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 第 0 项是下拉头部
			StoredMessage msg = (StoredMessage) fc.messages.get(position - 1);
			if (msg.getType() != 3) {
				return;
			}
			try {
				JSONObject json = new JSONObject(msg.getContent());
				// Keys that are absent become "" through optString.
				fc.startActivity(new Intent(fc, ChatPicBrowseActivity.class).putExtra("url", json.optString("url"))
						.putExtra("localpath", json.optString("localpath")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** 按住录音，上滑到按钮以外松开则取消；录好的声音由 onVoiceRecorded 发出 */
	static class TouchListener implements View.OnTouchListener {
		private final FormClient fc;

		TouchListener(FormClient fc) {
			this.fc = fc;
		}

		public boolean onTouch(View v, MotionEvent event) {
			// A negative y means the finger is above the top edge of the record button, which
			// counts as sliding out to cancel.
			boolean outside = event.getY() < 0;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Recording counts as started only if start() succeeds. Otherwise recording stays
				// false, and the later move and up events are ignored.
				if (fc.audioPlayer.start()) {
					fc.recording = true;
					fc.sendTipsView.setVisibility(View.VISIBLE);
					fc.dialogImage.setImageDrawable(fc.voiceSendAnim);
					((AnimationDrawable) fc.voiceSendAnim).start();
					fc.dialogTips.setText(R.string.msg_rec_up_slide_cancel);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (fc.recording) {
					fc.dialogTips.setText(outside ? R.string.msg_rec_cancel : R.string.msg_rec_up_slide_cancel);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (fc.recording) {
					fc.recording = false;
					fc.sendTipsView.setVisibility(View.GONE);
					// Passes true when the finger lifts outside the button or the gesture is
					// cancelled by the system, and false for a normal release.
					fc.audioPlayer.stop(outside || event.getActionMasked() == MotionEvent.ACTION_CANCEL);
				}
				break;
			}
			// Every event is consumed, so the button gets the whole press-move-release sequence.
			return true;
		}
	}

	/** 文字输入和按住说话之间切换 */
	static class VoiceModeListener implements CompoundButton.OnCheckedChangeListener {
		private final FormClient fc;

		VoiceModeListener(FormClient fc) {
			this.fc = fc;
		}

		public void onCheckedChanged(CompoundButton button, boolean voice) {
			fc.hideKeyboard();
			// Voice mode shows only the record button. Text mode shows the input and the send
			// button.
			fc.recordButton.setVisibility(voice ? View.VISIBLE : View.GONE);
			fc.messageInput.setVisibility(voice ? View.GONE : View.VISIBLE);
			fc.sendButton.setVisibility(voice ? View.GONE : View.VISIBLE);
		}
	}

	/** 打开或收起表情和图片面板 */
	static class AttachCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final FormClient fc;

		AttachCheckListener(FormClient fc) {
			this.fc = fc;
		}

		public void onCheckedChanged(CompoundButton button, boolean checked) {
			if (checked) {
				fc.hideKeyboard();
			}
			// The keyboard is hidden only when opening the panel. Closing it leaves the keyboard
			// as it is.
			fc.emojiToggle.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	/** 第 0 项从相册选图（请求码 100），第 1 项拍照（101） */
	static class AttachItemClickListener implements AdapterView.OnItemClickListener {
		private final FormClient fc;

		AttachItemClickListener(FormClient fc) {
			this.fc = fc;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				fc.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 100);
			} else {
				// The path is stored before the camera starts, because the camera result carries
				// no data and handlePickedImage reads capturePath.
				String path = getMediaPath(System.currentTimeMillis() + ".jpg", 3);
				fc.setCapturePath(path);
				fc.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
						.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path))), 101);
			}
		}
	}

	/** 第一页表情：把名字插到光标处 */
	static class EmojiItemClickListener implements AdapterView.OnItemClickListener {
		private final FormClient fc;

		EmojiItemClickListener(FormClient fc) {
			this.fc = fc;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Inserts the spannable for the clicked emoji's name at the cursor, so the emoji shows
			// inside the text.
			fc.messageInput.getText().insert(fc.messageInput.getSelectionStart(),
					ExpressionData.toSpannable(fc, fc.emojiNames[position]));
		}
	}

	/** 第二页表情 */
	class SecondEmojiItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * The listener argument is ignored. The inner class reaches messageInput and
		 * secondPageNames through the outer activity.
		 */
		SecondEmojiItemClickListener(EmojiPageListener listener) {
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			messageInput.getText().insert(messageInput.getSelectionStart(),
					ExpressionData.toSpannable(FormClient.this, secondPageNames[position]));
		}
	}

	static class EmojiPagerAdapter extends PagerAdapter {
		private final FormClient fc;

		EmojiPagerAdapter(FormClient fc) {
			this.fc = fc;
		}

		@Override
		public int getCount() {
			return fc.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same two grid views are added and removed each time, which works because
			// destroyItem detaches a view before it can be added again.
			View v = (View) fc.pageViews.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** 上传图片，再把地址和本地路径作为图片消息发出 */
	static class SendImageTask implements Runnable {
		private final FormClient fc;
		private final String imagePath;

		SendImageTask(FormClient fc, String imagePath) {
			this.fc = fc;
			this.imagePath = imagePath;
		}

		public void run() {
			fc.sendMedia(3, imagePath, ".jpg", null);
		}
	}

	/** 录好的声音移到语音目录，上传，再作为语音消息发出 */
	static class SendVoiceTask implements Runnable {
		private final FormClient fc;
		private final String path;
		private final long duration;

		SendVoiceTask(FormClient fc, String path, long duration) {
			this.fc = fc;
			this.path = path;
			this.duration = duration;
		}

		public void run() {
			File voice = new File(getMediaPath(System.currentTimeMillis() + ".amr", 2));
			// For example, the recording becomes a timestamp-named .amr file in the voice
			// directory. If the rename fails, the original path is uploaded instead.
			fc.sendMedia(2, new File(path).renameTo(voice) ? voice.getPath() : path, ".amr", duration);
		}
	}

	/** type 2 语音、3 图片：内容为 {url, localpath[, duration]}；传不上去时存为没发出的 */
	void sendMedia(int type, String localPath, String ext, Long duration) {
		// Runs on the executor thread. A null url means the upload failed: the content then holds
		// "" as its url, and send gets false.
		String url = ApiClient.uploadChatFile(new File(localPath), ext);
		try {
			JSONObject content = new JSONObject().put("url", url == null ? "" : url).put("localpath", localPath);
			if (duration != null) {
				content.put("duration", duration);
			}
			ChatMessage msg = ChatMessageFactory.create(content.toString(), chatUser, photoUrl, nickName);
			msg.setType(type);
			XmppManager.getInstance(this).send(msg, url != null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 下载语音到 savePath，再播放 */
	class DownloadTask implements Runnable {
		private final String url;
		private final String savePath;

		/**
		 * The listener argument is ignored. Playback goes through the outer activity's
		 * audioPlayer.
		 */
		DownloadTask(SoundClickListener listener, String url, String savePath) {
			this.url = url;
			this.savePath = savePath;
		}

		public void run() {
			// Plays only after a successful download, and posts the play call back to the UI
			// thread. A failed download plays nothing and shows nothing.
			if (MusicSaver.download(url, savePath)) {
				runOnUiThread(new Runnable() {
					public void run() {
						audioPlayer.play(savePath);
					}
				});
			}
		}
	}

	/** 离开聊天时把和对方的消息标为已读 */
	static class PauseSaveThread extends Thread {
		private final FormClient fc;

		PauseSaveThread(FormClient fc) {
			this.fc = fc;
		}

		@Override
		public void run() {
			// Runs on its own thread so the database write does not block onPause.
			AlarmDbHelper.getInstance(fc).setReadFlag(fc.targetUserId);
		}
	}
}
