/*
 * Runs the home screen of an alarm clock: a sliding-menu layout whose content pane holds the
 * repeat-alarm list and a header showing the last wake-up state, and whose right pane lists
 * private letters. onCreate builds the views through initContent and initMenu, registers four
 * broadcast receivers, and starts sync, profile and alarm-sex tasks. onResume then re-reads
 * preferences to redraw the header, mode text and unread badge, and starts the wake-up-count,
 * location and account-check tasks. The AsyncTask classes call the server on a worker thread and
 * apply results on the UI thread. WakeupCountTask always ends by reloading letters through
 * loadLetterPage. State is shared through fields such as targetId, audioPath, player,
 * unreadMsgCount and pageIndex, and through the SharedPreferences files "undelprefs",
 * "Preferences", "global" and "isFirstLoad"; onDestroy unregisters the receivers and releases the
 * player, cursor and database helper.
 */
package com.veldalin.clock.activity;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.android.superdeskclock.AlarmStore;
import com.android.superdeskclock.SetAlarm;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.FeatureFlags;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.LocalDataManager;
import com.veldalin.clock.activity.util.MessageSummary;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.adapter.message.MessageListAdapter;
import com.veldalin.clock.adapter.message.PrivateLetterAdapter;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.cache.WakeupCache;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.data.LocalDataCleaner;
import com.veldalin.clock.data.SyncTask;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.model.ServerRequest;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.sync.UpdateRemindListener;
import com.veldalin.clock.task.LogoutTask;
import com.veldalin.clock.util.DataCleaner;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.view.PullToRefreshViewRight;
import com.veldalin.clock.view.SlidingMenu;
import com.veldalin.clock.view.TimeCircleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own header and menu views, as an item-click listener, and as
 * both header and footer pull-to-refresh listener for the letter pane.
 */
@SuppressWarnings({ "deprecation", "unused", "unchecked", "rawtypes" ,"static-access"})
public class MainActivity extends Base_MainActivity implements OnClickListener, OnItemClickListener,
		PullToRefreshViewRight.OnHeaderRefreshListener, PullToRefreshViewRight.OnFooterRefreshListener {

	// Used only for the timestamp logged by clearLocalData; loadLetterPage declares local
	// formatters of the same name that include seconds.
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**闹钟列表**/
	public ListView alarmList;

	public boolean autoLoad = true;

	/**数据库管理器**/
	private AlarmDbHelper dbManager;
	// Cursor over the repeat alarms that backs AlarmCursorAdapter; the activity keeps it open for
	// its whole life and closes it in onDestroy.
	Cursor alarmCursor = null;
	
	/**录音路径**/
	private String audioPath;
	// Both preference handles are opened in initContent: localPrefs is the "undelprefs" file and
	// preferences is the "Preferences" file.
	private SharedPreferences localPrefs;
	SharedPreferences preferences;

	TextView modeText;
	ImageButton modeButton;
	Typeface fontTypeface;
	
	// These four widgets belong to the mode popup and stay null until the popup is first opened
	// from onClick, which is why refreshModeText checks collectionNameText for null.
	TextView collectionNameText;
	CheckBox sexMaleBox;
	CheckBox sexFemaleBox;
	CheckBox followBox;
	
	private LayoutInflater inflater;
	
	public Context appContext;
	
	/**唤醒录音的播放按钮 **/
	private CheckBox playBox; 

	int state = 0;
	int letterCount = 0;
	
	CircularImage userHeadImage;
	private CircularImage headImage;
	private TextView nicknameText;
	
	private ImageView headIcon;
	private TextView promptText;
	ImageView goodNightImage;
	
	RelativeLayout menuButton0, menuButton1, menuButton2, menuButton3;
	private RelativeLayout christmasLayout;
	private ImageView christmasImage;
	
	TextView alarmModeText;
	FrameLayout toModeLayout;
	private LinearLayout addAlarmLayout;
	
	private ImageView weixinShareIcon;

	public MyApplication application;
	// Raw list of ClientHelper rows shown by privateLetterAdapter; loadLetterPage clears and
	// refills it, and click and context-menu positions index straight into it.
	public List privateLetters;
	// Number of 12-letter pages loaded so far; the footer refresh raises it by one before loading,
	// and nothing in this class lowers it.
	public int pageIndex = 1;
	public ListView privateLetterList;
	LinearLayout emptyLayout;
	public PrivateLetterAdapter privateLetterAdapter;
	private MessageListAdapter messageAdapter;
	private UpdateUiReceiver xmppReceiver;
	PullToRefreshViewRight pullRefreshView;
	SlidingMenu slidingMenu;
	View menuView;
	View contentView;
	int selectedPosition;
	
	// Latest fix from the location listener; LocationUploadTask sends these as a
	// "latitude,longitude" string.
	double latitude;
	double longitude;
	double distance = 0.0;

	/**第一次启动闹铃弹出的界面**/
	private LinearLayout firstLoadLayout;
	public LocationClient locationClient = null;
	// Set only by refreshUnreadCount from the database's unread count; the badge and menu label
	// read it afterwards.
	public int unreadMsgCount;
	private final int sourceType = 2;
	// Message 1, posted 500 ms after onCreate, arms firstTouch so the next touch hides the
	// first-load overlay; touches in those first 500 ms leave it shown.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				firstTouch = true;
			}
		}
	};
	/**第一次启动时的点击事件**/
	boolean firstTouch = false;
	
	// Sender id of the last wake-up, read from "undelprefs" as "taid" by showPendingWakeup or
	// "wakemetaid" by showWakeupSuccess; playback and head clicks compare it with "10000" and
	// "999" and parse it as an int.
	private String targetId;
	
	UpdateRemindListener updateListener;
	
	/**左侧菜单按钮**/
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			slidingMenu.closeMenu();
			// 首页只关菜单，其余各项关菜单后打开对应的界面
			Class<?> target = null;
			// Home (radio_button0) matches no case, so target stays null and the tap only closes
			// the menu.
			switch (v.getId()) {
			case R.id.radio_button1:
				target = FindsActivity.class;
				break;
			case R.id.radio_button2:
				target = FriendsActivity.class;
				break;
			case R.id.radio_button3:
				target = Me_WorkUpActivity.class;
				break;
			case R.id.christmas_activities_layout:
				target = ChristmasActivity.class;
				break;
			}
			if (target != null) {
				startActivity(new Intent(MainActivity.this, target));
			}
		}
	};

	boolean isPlaying = false;
	
	// Registered in initPrivateLetters for "action.refreshPrivateLetter"; reloads as many pages as
	// are currently shown.
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			loadLetterPage(pageIndex);
		}
	};
	
	private UnreadMessageReceiver unreadReceiver;
	RedSpotReceiver redSpotReceiver;
	DisplayImageOptions imageOptions;
	// Read only in loadLetterPage, where only the value 1 can drop the extra rows; it starts at 6.
	int pageIndex2 = 6;
	TextView recordText;
	TextView friendsText;
	TextView wakeupText;
	TextView homeText;
	ImageView recordIcon;
	ImageView friendsIcon;
	ImageView wakeupIcon;
	ImageView homeIcon;
	ImageView menuLabelView;

	private ImageView menuSettingImage; // 设置
	private TextView unreadBadge; // 未读消息数量提示
	
	// Time of the back press that showed the exit toast; a second press within 2000 ms of it goes
	// to the home screen.
	private long lastBackPressTime = 0;   

	// Created lazily by playRingtone and released and set to null in onPause, onDestroy, the error
	// listener and the setup catch block, so a null player always means the next play builds a
	// fresh one.
	MediaPlayer player;
	PopupWindow modePopup;
	private SlidingMenu.OnMenuStateListener menuListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		Logger.debug("MainActivity", "onCreate");
		// Arms firstTouch after half a second; see the handler above.
		handler.sendEmptyMessageDelayed(1, 500);

		// Loaded once and applied to each alarm time text in AlarmCursorAdapter.newView.
		fontTypeface = Typeface.createFromAsset(getAssets(),
				"fonts/OmnesLight.ttf");
		
		// Avatar options: the default avatar stands in while loading, for an empty URL and on
		// failure; images are cached on disk but not in memory.
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.avatar_default)
		.showImageForEmptyUri(R.drawable.avatar_default)
		.showImageOnFail(R.drawable.avatar_default).cacheInMemory(false)
		.cacheOnDisc(true).build();

		appContext = MainActivity.this;
		// initLocation must follow this line because it sets options on the client created here.
		locationClient = new LocationClient(getApplicationContext());
		initLocation();
		// Each fix stores the coordinates and starts LocationUploadTask, whose completion stops
		// the client; refreshLocation restarts it at most once per day of the month.
		locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					new LocationUploadTask().execute();
				}
			}

			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
		application = MyApplication.getInstance();
		MyApplication.submit(new ServerRequest(2));
		unreadReceiver = new UnreadMessageReceiver();
		redSpotReceiver = new RedSpotReceiver();

		// The same action is sent by sendPeopleBroadcast, so those broadcasts refresh the unread
		// count through UnreadMessageReceiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MY_RECEIVER");
		registerReceiver(unreadReceiver, filter);

		// One receiver handles all three actions and branches on the action string.
		IntentFilter redSpotFilter = new IntentFilter();
		redSpotFilter.addAction("com.veldalin.clock.action.addredspot");
		redSpotFilter.addAction("com.veldalin.clock.action.removeredspot");
		redSpotFilter.addAction("com.veldalin.clock.action.chageheadimg");
		registerReceiver(redSpotReceiver, redSpotFilter);
		
		// Singleton database helper, closed in onDestroy.
		dbManager = AlarmDbHelper.getInstance(getApplicationContext());
		// initContent must run first: it assigns unreadBadge, menuLabelView and firstLoadLayout,
		// which refreshUnreadCount and checkFirstLoad use just below.
		initContent();
		checkFirstLoad();
		// "Logged in" throughout this class means both the user id and the session are non-null.
		if (application.getLoginUser() != null && application.getSession() != null) {
			refreshUnreadCount();
			
			// unreadMsgCount was just refreshed, so the badge shows the current number and hides
			// the menu label.
			if (unreadMsgCount > 0) {
				unreadBadge.setText(unreadMsgCount + "");
				unreadBadge.setVisibility(View.VISIBLE);
				if(menuLabelView.getVisibility() == View.VISIBLE)
					menuLabelView.setVisibility(View.GONE);
			}
		}
		// The background sync starts only when the network is available.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			SyncTask sync = new SyncTask();
			sync.execute(getApplicationContext(), false);
		}
		
		// Must follow initContent so the letter list and adapter exist before any receiver or the
		// right pane's open listener calls loadLetterPage.
		initPrivateLetters();
		if(!NetworkUtil.isNetworkUnavailable(this)){
			// The alarm sex is uploaded only while its uploaded flag is false; saveRandomSex
			// clears the flag when the choice changes.
			if(application.getLoginUser() != null && !"".equals(application.getLoginUser())){
				if(!PrefsUtil.isAlarmSexUploaded(this)){
					AlarmSexTask alarmsex = new AlarmSexTask();
					alarmsex.execute();
				}
			}
		}
		// Wraps the menuListener set in initContent, so each menu state change updates the red
		// badge and then refreshes the unread count.
		setStateListener(new SlidingMenu.OnMenuStateListener() {
			
			@Override
			public void onMenuStateChanged(int menuState) {
				refreshUnreadCount();
			}
		});
	}
	
	private void initLocation(){
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");//设置返回的定位结果坐标系
		option.setServiceName("com.baidu.location.service_v2.9");
		option.setPriority(2);//设置定位优先级
		option.setAddrType("all");//返回的定位结果包含地址信息
		
		locationClient.setLocOption(option);
	}

	/**
	 * 初始化左侧menu
	 */
	private void initMenu() {
		// The badge and label live in contentView although they are set up here; on the first call
		// from onCreate unreadMsgCount is still 0, so the badge starts INVISIBLE until
		// refreshUnreadCount sets the real number.
		unreadBadge = (TextView) contentView.findViewById(R.id.unredmsgnum);
		menuLabelView = (ImageView) contentView.findViewById(R.id.menu_lableview);
		if (unreadMsgCount > 0) {
			unreadBadge.setVisibility(View.VISIBLE);
			if (menuLabelView.getVisibility() == View.VISIBLE)
				menuLabelView.setVisibility(View.GONE);
		} else {
			unreadBadge.setVisibility(View.INVISIBLE);
		}
		// refreshUnreadCount hides the badge with GONE when the count is zero but never makes it
		// visible; the branch above and the callers do that.
		refreshUnreadCount();
		menuSettingImage = (ImageView) menuView.findViewById(R.id.menu_setting);
		menuSettingImage.setOnClickListener(this);
		menuButton0 = (RelativeLayout)menuView.findViewById(R.id.radio_button0);
		menuButton1 = (RelativeLayout)menuView.findViewById(R.id.radio_button1);
		menuButton2 = (RelativeLayout)menuView.findViewById(R.id.radio_button2);
		menuButton3 = (RelativeLayout)menuView.findViewById(R.id.radio_button3);
		christmasLayout = (RelativeLayout) menuView.findViewById(R.id.christmas_activities_layout);
		christmasImage = (ImageView) menuView.findViewById(R.id.user_bg_menu_chrismas);
		
		homeText = (TextView) menuView.findViewById(R.id.shouye_textview);
		homeIcon = (ImageView) menuView.findViewById(R.id.shouye_imageview);
		recordText = (TextView)menuView.findViewById(R.id.record_textview);
		recordIcon = (ImageView)menuView.findViewById(R.id.record_imageview);
		wakeupText = (TextView)menuView.findViewById(R.id.wakeupme_textview);
		wakeupIcon = (ImageView)menuView.findViewById(R.id.wakeupme_imageview);
		friendsText = (TextView)menuView.findViewById(R.id.friends_textview);
		friendsIcon = (ImageView)menuView.findViewById(R.id.friends_imageview);
		headImage = (CircularImage) menuView.findViewById(R.id.menu_head);
		headImage.setOnClickListener(this);
		nicknameText = (TextView) menuView.findViewById(R.id.menu_name);
		// The stored avatar URL is shown only for a logged-in user; otherwise the default avatar
		// drawable is set.
		String headImgUrl = application.getAvatarUrl();
		if (application.getLoginUser() != null && application.getSession() != null) {
			ImageLoader.getInstance().displayImage(headImgUrl, headImage, imageOptions);
		}else {
			headImage.setImageResource(R.drawable.avatar_default);
		}
		
		menuButton0.setOnClickListener(menuClickListener);
		menuButton1.setOnClickListener(menuClickListener);
		menuButton2.setOnClickListener(menuClickListener);
		menuButton3.setOnClickListener(menuClickListener);

		// Always highlights the home row, since this activity is the home entry of the menu.
		updateMenuSelection();
		
		christmasLayout.setOnClickListener(menuClickListener);
	}

	// 左侧menu中高亮首页项
	private void updateMenuSelection() {
		menuButton0.setBackgroundResource(R.drawable.menu_pressed);
		menuButton1.setBackgroundResource(0);
		menuButton2.setBackgroundResource(0);
		menuButton3.setBackgroundResource(0);

		homeIcon.setBackgroundResource(R.drawable.btn_sidebar_home_pressed);
		homeText.setTextColor(getResources().getColor(R.color.white));
		recordIcon.setBackgroundResource(R.drawable.btn_sidebar_rec_normal);
		recordText.setTextColor(getResources().getColor(R.color.gray));
		wakeupIcon.setBackgroundResource(R.drawable.btn_sidebar_setting_normal);
		wakeupText.setTextColor(getResources().getColor(R.color.gray));
		friendsIcon.setBackgroundResource(R.drawable.btn_sidebar_friends_normal);
		friendsText.setTextColor(getResources().getColor(R.color.gray));
	}
	
	// 菜单开合时除了 initContent 设的 menuListener，也通知 listener
	void setStateListener(final SlidingMenu.OnMenuStateListener listener) {
		slidingMenu.setOnMenuStateListener(new SlidingMenu.OnMenuStateListener() {
			@Override
			public void onMenuStateChanged(int menuState) {
				// menuListener runs first, so the badge/label swap happens before the extra
				// listener's work.
				menuListener.onMenuStateChanged(menuState);
				listener.onMenuStateChanged(menuState);
			}
		});
	}

	// 左侧菜单的名字：登录后是昵称，未登录是"登录"
	void refreshView() {
		if (application.getLoginUser() != null && application.getSession() != null) {
			nicknameText.setText(application.getNickname());
		} else {
			nicknameText.setText(R.string.login_s);
		}
	}

	// The update-check dialog reports to this listener; onDestroy sets the dialog listener back to
	// null.
	private void initUpdateListener() {
		updateListener = new UpdateRemindListener(this);
		UmengUpdateAgent.setDialogListener(updateListener);
	}

	/**
	 * 初始化MainActivity的内容及其所包含控件的状态
	 */
	private void initContent() {
		application = (MyApplication) appContext.getApplicationContext();
		slidingMenu = (SlidingMenu)this.findViewById(R.id.slidingmenulayout);
		menuListener = new SlidingMenu.OnMenuStateListener() {
			@Override
			public void onMenuStateChanged(int menuState) {
				updateRedBadge();
			}
		};
		slidingMenu.setMenuMode(2);
		slidingMenu.setMenuOffset(0.35f);
		slidingMenu.setFadeDegree(0.5f);
		slidingMenu.setOnMenuStateListener(menuListener);
		// The right-hand pane holds the private-letter layout, and opening it reloads the letters
		// through the open listener below.
		slidingMenu.setSecondaryMenu(R.layout.privateletter_right);
		slidingMenu.setTouchMode(1);
	
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				loadLetterPage(pageIndex);
			}
		});
		
		// Views of the main content are looked up through contentView and menu views through
		// menuView, while the title bar further down uses the activity's own findViewById.
		menuView = slidingMenu.getMenuView();
		contentView = slidingMenu.getContentView();
		preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
		localPrefs = getSharedPreferences("undelprefs", MODE_PRIVATE);
		initMenu();
		
		//模式
		modeText =  (TextView) contentView.findViewById(R.id.cmodeText);
		modeButton =  (ImageButton) contentView.findViewById(R.id.cmodebtn);
		
		// 初始化第一次启动闹钟的图片
		firstLoadLayout = (LinearLayout) contentView.findViewById(R.id.firstloadimg);
		goodNightImage = (ImageView) contentView.findViewById(R.id.good_night_image);

		addAlarmLayout = (LinearLayout) contentView.findViewById(R.id.addAlarmBtn);

		getSharedPreferences("global", MODE_PRIVATE).getString("success", "0");

		inflater = LayoutInflater.from(appContext);//导入布局所需的对象
		playBox = (CheckBox) contentView.findViewById(R.id.play);
		// 初始化用户头像
		userHeadImage = (CircularImage) contentView.findViewById(R.id.userHead);
		headIcon = (ImageView) contentView.findViewById(R.id.icon_userHead);
		weixinShareIcon = (ImageView) contentView.findViewById(R.id.from_weixin_share);
		toModeLayout = (FrameLayout) contentView.findViewById(R.id.tomodellayout);
		headIcon.setOnClickListener(this);
		userHeadImage.setOnClickListener(this);
		alarmModeText = (TextView) contentView.findViewById(R.id.alarmmodetext);
		promptText = (TextView) contentView.findViewById(R.id.promptInfo);
		alarmList = (ListView) contentView.findViewById(R.id.alarmlist);
		alarmList.setVerticalScrollBarEnabled(true);
		// The cursor is owned by the activity and closed in onDestroy.
		alarmCursor = AlarmProvider.queryRepeatAlarms(getContentResolver());
		AlarmCursorAdapter adapter = new AlarmCursorAdapter(appContext, alarmCursor);
		alarmList.setAdapter(adapter);
		// Opens SetAlarm for the tapped alarm, passing the cursor row id cast to int as
		// "alarm_id".
		alarmList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(appContext, SetAlarm.class);
				intent.putExtra("alarm_id", (int) id);
				intent.putExtra("yincang", "yes");
				startActivity(intent);
			}

		});
		
		initUpdateListener();
		// The profile is fetched only when the user is logged in and the network is available.
		if ((application.getLoginUser() != null && application.getSession() != null)
				&& !NetworkUtil.isNetworkUnavailable(this)) {
			UserInfoTask task = new UserInfoTask();
			task.execute();
		}
		
		// Hides the title bar's left button and divider and makes its background transparent, with
		// a black title.
		findViewById(R.id.leftButton).setVisibility(View.GONE);
		TextView titleTextView = (TextView) findViewById(R.id.TextTitle);
		titleTextView.setText(R.string.wakemeperson_xiaoxi);
		titleTextView.setTextColor(Color.BLACK);
		FrameLayout topLayout = (FrameLayout) findViewById(R.id.topbg);
		topLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		findViewById(R.id.topbar_divide).setVisibility(View.GONE);
	}
	
	/**
	 * 唤醒失败状态
	 */
	private void showPendingWakeup() {
		// The "checksex" value 1, which is also the default, selects the "he" wording and the
		// default avatar; any other value selects "she" and the female avatar.
		SharedPreferences prefs= getSharedPreferences("undelprefs", MODE_PRIVATE);
		targetId = prefs.getString("taid", "");
		String sexString;
		if (prefs.getInt("checksex", 1) == 1) {
			// 他
			sexString=appContext.getResources().getString(R.string.sex_he);
			userHeadImage.setImageResource(R.drawable.avatar_default);
		} else {
			// 她
			sexString=appContext.getResources().getString(R.string.sex_she);
			userHeadImage.setImageResource(R.drawable.avatar_female_default);
		}
		
		// The recording path is loaded for every sender except "10000".
		if (!"10000".equals(targetId)) {
			loadAudioPath();
		}
		alarmModeText.setVisibility(View.VISIBLE);
		
		// When the stored target is the logged-in user, their own avatar and a check-failed
		// message are shown; otherwise the wake-up-failed format string gets the he/she word.
		if (targetId !=null && !"".equals(targetId)
				&& application.getLoginUser() !=null && targetId.equals(application.getLoginUser())) {
			ImageLoader.getInstance().displayImage(application.getAvatarUrl(), userHeadImage);
			alarmModeText.setText(R.string.main_check_fail_text);
		}else {
			String wakeupFailString = getResources().getString(R.string.set_alarm_wakeup_fail); 
			alarmModeText.setText(String.format(wakeupFailString, sexString));
		}
		// The header avatar is not clickable in this state; showWakeupSuccess makes it clickable
		// again.
		userHeadImage.setClickable(false);
		toModeLayout.setVisibility(View.VISIBLE);
		playBox.setVisibility(View.VISIBLE);
		playBox.setOnClickListener(MainActivity.this);
		promptText.setVisibility(View.GONE);
	}

	/**
	 * 初始状态
	 */
	private void showFirstDefault() {
		toModeLayout.setVisibility(View.VISIBLE);
		promptText.setVisibility(View.VISIBLE);
		// The prompt is set to 17 sp here; no other state method in this class changes its size.
		promptText.setTextSize(17.0f);
		promptText.setText(appContext.getResources().getString(R.string.first_default_txt));
		userHeadImage.setClickable(false);
	}
	
	private void showDefaultState(){
		// Status "1" shows the same header as status "0".
		showFirstDefault();
	}
	
	/**
	 * 唤醒成功状态
	 */
	private void showWakeupSuccess() {
		// The success string takes the day label from formatDay and the stored time string; for
		// example a wake-up stored for yesterday fills in the "yesterday" text.
		String successFormatString = getResources().getString(R.string.set_alarm_wakeup_success); 
		SharedPreferences prefs = getSharedPreferences("undelprefs", MODE_PRIVATE);
		String headName = prefs.getString("wakemewho", "");
		targetId = prefs.getString("wakemetaid", "");
		
		String headimg = prefs.getString("wakemeheadimg", "");
		Logger.debug("MainActivity", "==========headimg="+headimg);
		String wakemetime = prefs.getString("wakemetime", "");
		// With no stored day the default is now, so formatDay yields "today".
		long wakemeday = prefs.getLong("wakeupday", new Date().getTime());
		Logger.debug("MainActivity", "==========上次叫醒时间"+wakemeday);
		
		loadAudioPath();
		String wakeupSuccess = String.format(successFormatString, formatDay(wakemeday),wakemetime);
		toModeLayout.setVisibility(View.VISIBLE);
		alarmModeText.setVisibility(View.VISIBLE);
		alarmModeText.setText(wakeupSuccess);
		promptText.setVisibility(View.VISIBLE);
		// Sender "10000" shows the official name and the clock icon; other senders show the stored
		// name and avatar, each only when it is non-empty.
		if ("10000".equals(targetId)) {
			promptText.setText(appContext.getResources().getString(R.string.app_official));
			userHeadImage.setImageResource(R.drawable.ic_clock_strip_desk_clock);
		}else {
			if (!"".equals(headName)) {
				promptText.setText(headName);
			}
			if (!"".equals(headimg)) {
				ImageLoader.getInstance().displayImage(headimg, userHeadImage, imageOptions);
			}
		}
		
		userHeadImage.setClickable(true);
		userHeadImage.setOnClickListener(this);

		// The share icon is shown only while the iswechat flag in "undelprefs" is true.
		boolean iswechat = localPrefs.getBoolean("iswechat", false);
		Logger.debug("MainActivity", "微信分享，iswechat = "+iswechat);
		if(iswechat){
			weixinShareIcon.setVisibility(View.VISIBLE);
		}else{
			weixinShareIcon.setVisibility(View.GONE);
		}
		
		playBox.setVisibility(View.VISIBLE);
		playBox.setOnClickListener(MainActivity.this);
	}

	/**
	 * 清除标题栏红点标记
	 */
	private void clearRedPot() {
		// Writes false to "titleBarhasRedPot" in the "global" preferences, the flag the title-bar
		// red dot uses.
		Editor editor = getSharedPreferences("global", MODE_PRIVATE)
				.edit();
		editor.putBoolean("titleBarhasRedPot", false);
		editor.commit();
	}

	// 清除未读来信标记
	private void clearUnread(){
		// Clears the unread mark in three places: the message adapter when present, the "unread"
		// preference and the title-bar red dot.
		if(messageAdapter!= null){
			messageAdapter.setUnread(false);
			messageAdapter.notifyDataSetChanged();
		}
		Editor editor = getSharedPreferences("Preferences", MODE_PRIVATE).edit(); 
		editor.putBoolean("unread", false);
		editor.commit();
		clearRedPot();
	}

	// 弹窗里只勾男声为 1、只勾女声为 0，都勾或都不勾为 6；性别变了由 AlarmSexTask 重新上传
	private void saveRandomSex(){
		int sex = sexMaleBox.isChecked() == sexFemaleBox.isChecked() ? 6 : sexMaleBox.isChecked() ? 1 : 0;
		// Compared with the stored alarm sex before the new selection is saved, so an unchanged
		// choice keeps the uploaded flag.
		if (sex != PrefsUtil.getAlarmSex(this)) {
			PrefsUtil.setAlarmSexUploaded(this, false);
		}
		// Mode 100 is the random mode, so refreshModeText then takes its random branch.
		PrefsUtil.setWakeUpMode(this, 100);
		PrefsUtil.setRandomSelection(this, sex);
		refreshModeText();
	}

	private void refreshModeText(){
		// Mode 100 shows random male for alarm sex 1, random female for 0, and random all for any
		// other value such as 6; other modes show the collection title.
		if (PrefsUtil.getMode(this) == 100) {
			// 随机模式
			int alarmsex = PrefsUtil.getAlarmSex(this);
			if (alarmsex == 1) {
				modeText.setText(appContext.getResources().getString(R.string.random_male));
			} else if (alarmsex == 0) {
				modeText.setText(appContext.getResources().getString(R.string.random_female));
			} else {
				modeText.setText(appContext.getResources().getString(R.string.random_all));
			}
		} else {
			modeText.setText(R.string.collection_title);
			CollectionItem item = AlarmDbHelper.getInstance(getApplicationContext()).getCollection();
			// Only when the popup has been opened and a collection is stored are its name shown
			// and all three checkboxes cleared.
			if (item != null && collectionNameText != null) {
				collectionNameText.setText(item.name);
				collectionNameText.setTextColor(getResources().getColor(R.color.mode_custorm));
				sexFemaleBox.setChecked(false);
				sexMaleBox.setChecked(false);
				followBox.setChecked(false);
				modeText.setText(R.string.collection_title);
			}
		}
	}
	
	private void checkUpdate(){
		//友盟检查更新
		SharedPreferences settings = getSharedPreferences("global",MODE_PRIVATE);
		// Zero means no next-update time is stored, so the check runs now; otherwise it runs only
		// once the stored time has passed.
		long nextupdatetime  = settings.getLong("nextupdatetime", 0);
		long currenttime = System.currentTimeMillis();
		if(nextupdatetime != 0){
			if(nextupdatetime < currenttime){
				UmengUpdateAgent.update(this);
			}
		} else{
			//未记录下次更新时间时直接检查
			UmengUpdateAgent.update(this);
		}
	}
	
	private void openSetAlarm(){
		// At most three repeat alarms are allowed; a fourth attempt shows the limit toast,
		// matching onResume hiding the add button at three.
		int alarmcount = AlarmProvider.countRepeatAlarms(getContentResolver());
		if (alarmcount >= 3) {
			Toast.makeText(this,
						R.string.set_alarm_limit, Toast.LENGTH_LONG)
						.show();
		}else {
			Intent intent = new Intent(appContext, SetAlarm.class);

			startActivity(intent);
		}
	}

	/**清除个人信息**/
	private void clearLocalData(){
		// Share-platform accounts are removed first, then stored messages and cache, other local
		// data and user info; the next alert is refreshed, the "onelogin" key is set to "1", and
		// chat and messaging are reset, with logout before release.
		Platform [] plats = null;
		ShareSDK.initSDK(this);
		plats = ShareSDK.getPlatformList(this);
		if (plats != null && plats.length > 0) {
			for (Platform platform : plats) {
				platform.removeAccount();
			}
		}
		
		AlarmDbHelper dbHelper = AlarmDbHelper.getInstance(getApplicationContext());
		dbHelper.clearMessages();
		
		dbHelper.clearCache();
		
		LocalDataCleaner cleaner = new LocalDataCleaner(MainActivity.this);
		cleaner.clean();
		String now = dateFormat.format(new Date());
		Logger.warn("check", "MainActivity中的清除本地信息，当前时间是=="+now);
		
		AlarmProvider.refreshNextAlert(MainActivity.this);
		LocalDataManager.getInstance(getApplicationContext()).clear();
		MyApplication.getInstance().clearUserInfo();
		DataCleaner.clean(this);
		
		getSharedPreferences("onelogin", MODE_PRIVATE).edit().putString("key", "1").commit();
		
		ChatManager.getInstance().reset();
		XmppManager.getInstance(getApplicationContext()).logout();
		XmppManager.getInstance(getApplicationContext()).release();
	}
	
	public int dpToPx(Context context, float dp) {
		// Adds 0.5 before truncating to round to the nearest pixel; for example 60 dp at density
		// 1.33 gives 79.8 + 0.5 = 80.3, so 80 px.
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		return (int) (dp * d.density + 0.5f);
	}

	/**
	 * 把时间显示为今天、昨天、前天或者月日
	 * @param time 毫秒时间
	 */
	public String formatDay(long time) {
		Calendar today = Calendar.getInstance();
		Calendar old = Calendar.getInstance();
		old.setTimeInMillis(time);
		// Both calendars are cut to midnight so the difference is a whole number of days; a time
		// at 23:50 yesterday read at 00:10 today gives -1 and so "yesterday".
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		old.set(Calendar.HOUR_OF_DAY, 0);
		old.set(Calendar.MINUTE, 0);
		old.set(Calendar.SECOND, 0);
		old.set(Calendar.MILLISECOND, 0);
		long intervalMilli = old.getTimeInMillis() - today.getTimeInMillis();
		// Rounded to whole days, so a 23- or 25-hour span across a daylight-saving change still
		// counts as one day.
		int days = (int) Math.round(intervalMilli / 86400000.0);
		Logger.debug("MainActivity", "intervalMilli=" + intervalMilli + "days=" + days
				+ "old.getTimeInMillis()=" + old.getTimeInMillis()
				+ "today.getTimeInMillis()=" + today.getTimeInMillis());
		if (days == 0) {
			return appContext.getResources().getString(R.string.today);
		}
		if (days == -1) {
			return appContext.getResources().getString(R.string.yesterday);
		}
		if (days == -2) {
			return appContext.getResources().getString(R.string.before_yesterday);
		}
		// Any other difference, including future days such as +1, falls through to the month-day
		// format.
		return new SimpleDateFormat(getResources().getString(R.string.main_month_day_format))
				.format(old.getTime());
	}

	@Override
	public void onHeaderRefresh(PullToRefreshViewRight view) {
		// Reloads the same pages after a one-second delay.
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadLetterPage(pageIndex);
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshViewRight view) {
		pullRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The pre-increment means each footer pull adds one more page before loading; from
				// page 2 a pull loads pages 1 to 3.
				loadLetterPage(++pageIndex);
			}
		}, 1000);
	}

	/**
	 * 加载录音
	 */
	public void loadAudioPath() {
		SharedPreferences settings = getSharedPreferences(
				"undelprefs", MODE_PRIVATE);
		// When no path is stored or the file is missing, audioPath keeps its previous value.
		File copy = new File(settings.getString("path", ""));

		if (copy.exists()) {
			audioPath = copy.getAbsolutePath();
		}
	}

	/**启动音乐下载服务**/
	private void sendDownloadMusic(Context context){
		// The intent is limited to this app's package, so only a service of this app can receive
		// it.
		Intent intent = new Intent("download.music");
		intent.putExtra("dowhat", 1);
		intent.putExtra("opportunity", 2);
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}

	/*首页顶部 play按钮的点击事件*/
	private void onPlayClick(View view){
		CheckBox box = (CheckBox) view;
		
		if (player != null) {
			// Pauses only when a player exists, is playing and isPlaying is set; in every other
			// case playRingtone either resumes the existing player or builds a new one.
			if (player.isPlaying() && isPlaying ) {
				player.pause();
				box.setChecked(false);
				isPlaying = false;
			}else {
				playRingtone(box);
			}
		}else {
			playRingtone(box);
		}
	}
	
	/**
	 * 播放唤醒录音,如果音频录制文件存在的话，播放录制的音频文件
	 * @param box 页面的播放状态按钮
	 */
	private void playRingtone(final CheckBox box){
		SharedPreferences sp = getSharedPreferences("undelprefs", MODE_PRIVATE);
		String status = sp.getString("success", "0");
		// Set before setup; the error listener, completion listener and catch block reset it to
		// false.
		isPlaying = true;
		
		if (player == null) {
			player = new MediaPlayer();
			player.reset();
			try{
			// status "0" and "1" are the states before any wake-up and play the bundled default
			// clip. Other states play the bundled tiantian clip for senders 10000 and 999, and the
			// stored recording for anyone else.
			if (!"0".equals(status) && !"1".equals(status)) { //正常唤醒
				if ("10000".equals(targetId)
						|| "999".equals(targetId)) {
					player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.tiantian));
				}else {
					player.setDataSource(audioPath);
				}
				
			}else{  //准备唤醒
				player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + R.raw.first_default));
			}
			// Prepared synchronously before the listeners are attached and playback starts.
			player.prepare();
			player.setLooping(false);//是否循环播放
			player.setOnErrorListener(new OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mp.release();
					player = null;
					isPlaying = false;
					box.setChecked(false);
					// release() drops the completion listener, so it is not called after this
					// even though false is returned; the box is unchecked here.
					return false;
				}
			});
			
			player.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					box.setChecked(false);
					isPlaying = false;
				}
			});
			player.start();
			
			}catch (Exception e) {
				// Any failure while setting up or starting playback releases the player, so the
				// next tap builds a new one, and leaves the button unchecked.
				player.release();
				player = null;
				Logger.debug("MainActivity", "播放器抛异常了");
				isPlaying = false;
				box.setChecked(false);
			}
		}else {
			// An existing player, for example one paused by onPlayClick, resumes from where it
			// stopped.
			player.start();
		}
	}
	
	// status is the wake-up status (setting "success"): "0" first send or ready, "1" default, "2" woken, "3"
	// wake-up failed. Any other value leaves the header as it is.
	private void applyStatus(String status){
		if ("0".equals(status)) {  // 第一次发送，准备状态
			showFirstDefault();
		}else if ("3".equals(status)) {  //失败状态
			showPendingWakeup();
		}else if ("2".equals(status)) {    //成功状态
			showWakeupSuccess();
		}else if("1".equals(status)){
			showDefaultState();
		}
	}

	/**设置闹钟是否开启**/
	final void toggleAlarm(boolean enabled, ImageView lookHead, Alarm alarm) {
		// The provider's enabled flag is always written; a new schedule is made only when
		// enabling.
		AlarmProvider.enableAlarm(appContext, alarm.id, enabled);
		if (enabled) {
			SetAlarm.scheduleAlarm(appContext, alarm.hour, alarm.minutes,
					alarm.daysOfWeek, alarm.alert, 0);
		}
	}
	
	private void sendPeopleBroadcast(String userId){
		Intent intent;
		// The broadcast is sent only when the stored people table has this user pair;
		// UnreadMessageReceiver handles it by refreshing the unread count.
		if (AlarmDbHelper.getInstance(
				getApplicationContext()).containsPeople(application.getLoginUser(),
						userId)) {
			intent = new Intent();
			intent.setAction("android.intent.action.MY_RECEIVER");
			
			intent.putExtra("IfExitXmppPeople", 3);
			appContext.sendBroadcast(intent);
		}
	}
	
	// Only the remove action changes anything, by clearing the unread marks; the add action just
	// logs message types 0 to 3, and a head-image change does nothing.
	class RedSpotReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int msgtype = intent.getIntExtra("msgtype", -1);
			if ("com.veldalin.clock.action.addredspot".equals(action)) {
				if (msgtype == 1 || msgtype == 0) {
					Logger.debug("MainActivity", "收到XMPP--push消息=============");
					intent.getBooleanExtra("show", false);
				}
				else if (msgtype == 2 || msgtype == 3) {
					if (msgtype == 2) {
						Logger.debug("MainActivity", "收到叫醒消息=============");
					}else {
						Logger.debug("MainActivity", "收到赞消息=============");
					}
					
					intent.getBooleanExtra("show", false);
				}
			}else if("com.veldalin.clock.action.removeredspot".equals(action)){
				Log.i("xmpplinerlable.7", "remove");
				clearUnread();
			}else if ("com.veldalin.clock.action.chageheadimg".equals(action)) {
				// 头像更换不做处理
			}
		}
	}
	
	// Registered for "android.intent.action.MY_RECEIVER"; refreshes the count and keeps the badge
	// and menu label mutually exclusive.
	private class UnreadMessageReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadCount();
			Logger.debug("MainActivity", "收到xmpp服务器的消息");
			System.out.println("unReadMsgCnt!!!!!!!!!!!!!!"+unreadMsgCount);
			if (unreadMsgCount > 0) {
				unreadBadge.setVisibility(View.VISIBLE);
				if (menuLabelView.getVisibility() == View.VISIBLE) 
					menuLabelView.setVisibility(View.GONE);
			} else {
				unreadBadge.setVisibility(View.INVISIBLE);
			}
			intent.getIntExtra("IfExitXmpp", 0);
		}
	}
	
	public boolean isUnreadFlagSet(Context context) {
		// Reads the "unread" flag that clearUnread sets to false.
		return context.getSharedPreferences("Preferences", MODE_PRIVATE)
				.getBoolean("unread", false);
	}
	
	/**
	 * 刷新新消息未读数
	 */
	public void refreshUnreadCount(){
		// The database read flag is set to "YES" before the unread count is read.
		AlarmDbHelper.getInstance(getApplicationContext()).setReadFlag("YES");
		isUnreadFlagSet(appContext);
		
		unreadMsgCount = AlarmDbHelper.getInstance(getApplicationContext()).getUnreadCount();
		unreadBadge.setText(unreadMsgCount+"");
		if(unreadMsgCount <= 0){
			unreadBadge.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through here, so once firstTouch is armed any tap anywhere hides the
		// first-load overlay.
		if (firstTouch) {
			firstLoadLayout.setVisibility(View.GONE);
		}
		firstTouch=false;
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	void updateRedBadge(){
		// The menu label is shown exactly when the unread badge is not visible.
		if (unreadBadge.getVisibility() == View.VISIBLE) 
			menuLabelView.setVisibility(View.GONE);
		else menuLabelView.setVisibility(View.VISIBLE);
	}
	
	/**每天最多请求一次定位**/
	void refreshLocation() {
		if (application.getLoginUser() != null && application.getSession() != null) {
			// Compares only the day of the month, so the 5th of one month and the 5th of the next
			// count as the same day.
			int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			int lastDay = PrefsUtil.getLocationDay(MainActivity.this);
			if(lastDay != currentDay){
			if (locationClient != null) {
				locationClient.start();
				locationClient.requestLocation();
			}
			// The day is stored even when the client is null, so the request is not retried that
			// day.
			PrefsUtil.setLocationDay(appContext, currentDay);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("activity", "main activity resume");
		// The Christmas menu entry and image are both shown or both hidden by the feature flag.
		if (FeatureFlags.isChristmasEnabled(true)) {
			christmasLayout.setVisibility(View.VISIBLE);
			christmasImage.setVisibility(View.VISIBLE);
		}else {
			christmasLayout.setVisibility(View.GONE);
			christmasImage.setVisibility(View.GONE);
		}
		
		long currenttimestamp = System.currentTimeMillis();
		// 14400000 ms is four hours; the time is kept on the application object, so the fetch
		// happens at most once per four hours across activity instances.
		if(currenttimestamp - application.lastUpdateTime > 14400000){
			fetchServerTime();
			application.lastUpdateTime = currenttimestamp;
		}
		
		// The one-shot flag opens the left menu after login or registration and is then cleared.
		if (PrefsUtil.isShowMenu(appContext)) {
			//登录或注册成功后，调起左侧菜单
			slidingMenu.showMenu();
			PrefsUtil.setShowMenu(appContext, false);
		}
		
		if (modePopup != null && modePopup.isShowing()) {
			modePopup.dismiss();
		}
		
		// A new count task runs on every resume and ends by reloading the letter list.
		WakeupCountTask countTask = new WakeupCountTask();
		countTask.execute();

		refreshLocation();
		
		//加载模式
		refreshModeText();
		
		// An "isfirstShark" value of 2 is moved to 3 on resume; other values are left alone.
		SharedPreferences firstLoadPrefs = this.getSharedPreferences("isFirstLoad", MODE_PRIVATE);
		int isfirstShake = firstLoadPrefs.getInt("isfirstShark", 0);
		if(isfirstShake == 2){
			Editor e = firstLoadPrefs.edit();
			e.putInt("isfirstShark",3);
			e.commit();
		}
		
		SharedPreferences sp = getSharedPreferences("undelprefs", MODE_PRIVATE);
		String status = sp.getString("success", "0");
		// The wake-up status in "undelprefs" picks which header state is drawn.
		applyStatus(status);
		
		checkUpdate();
		MobclickAgent.onResume(this);
		
		// This is the count from the last refresh; the fresh count is read only by
		// refreshUnreadCount at the end of onResume.
		boolean hasUnread =(unreadMsgCount>0);
		if (hasUnread) {
			Log.i("xmpplinerlable.3", hasUnread+"");
		}else {
			Log.i("xmpplinerlable.4", hasUnread+"");
			clearRedPot();
		}

		// The count comes from the alarm cursor adapter and controls the add button with the same
		// limit of three as openSetAlarm.
		int alarmcount = alarmList.getCount();
		if (alarmcount >= 3) {
			addAlarmLayout.setVisibility(View.GONE);
		}else{
			//不足三个时显示添加按钮
			addAlarmLayout.setVisibility(View.VISIBLE);
		}
		
		// The account check runs only when logged in and online; its result may open a sign-out
		// dialog.
		if ((application.getLoginUser() != null && application.getSession() != null) && !NetworkUtil.isNetworkUnavailable(this)) {
			//检测用户是否停用账号
			UserAuthTask userTask = new UserAuthTask();
			userTask.execute();
		}
		
		refreshUnreadCount();
		refreshView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here means the next play builds a fresh player from the current status, and
		// the play box is unchecked.
		if (player != null) {
			player.release();
			player = null;
			isPlaying = false;
			if (playBox != null)
				playBox.setChecked(false);
		}
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws the menu avatar and name as initMenu and refreshView do, in case login state
		// changed while stopped.
		String headImgUrl = application.getAvatarUrl();
		if (application.getLoginUser() != null && application.getSession() != null) {
			ImageLoader.getInstance().displayImage(headImgUrl, headImage, imageOptions);
		}else {
			headImage.setImageResource(R.drawable.avatar_default);
		}
		
		if (application.getLoginUser() != null && application.getSession() != null) {
			nicknameText.setText(application.getNickname());
		}else {
			nicknameText
			.setText(appContext.getResources().getString(R.string.login_s));
		}
	}
	
	// The fields are written on the worker thread in fetchWakeupCount and read on the UI thread in
	// onWakeupCount.
	class WakeupCountTask extends AsyncTask<Void, Long, Boolean> {

		int wakeupCount = 0;
		long lastWakeupTime;
		long serverTime;

		protected Boolean fetchWakeupCount(Void... params) {
			try {
				if (application.getLoginUser() == null ) {
					return false;
				}
				String userId,session,coreUser; 
				// userId was checked for null just above, so userId and coreUser are both the current user
				// id here.
				userId = (application.getLoginUser() == null) ? "1000" : application.getLoginUser();
				session =  (application.getSession() == null) ? "" : application.getSession();
				coreUser = (application.getLoginUser() == null) ? "1000" : application.getLoginUser();
				// The last query time is stored per user, and onWakeupCount advances it only after
				// a successful reply.
				ApiResponse response = ApiClient.getWakeupCount(userId, session, coreUser, application.getToken(), "1",
						PrefsUtil.getLastQueryTime(application.getApplicationContext(), application.getLoginUser()));
				if (response == null) {
					return false;
				}
				String body = response.getBody();
				Logger.debug("MainActivity", " WupTask : result = "+body);
				if(body !=null){
					JSONObject json = new JSONObject(body);
					if(json.getString("stat").equals("ok")){
						
						JSONObject  data = json.getJSONObject("data");

						// "cnt", "lastTime" and "time" are read from the data object, and the
						// whole data object is cached under the wup.getCnt key for the user;
						// loadLetterPage later reads its "total" field.
						wakeupCount = data.getInt("cnt");
						lastWakeupTime = data.getLong("lastTime");
						serverTime = data.getLong("time");
						WakeupCache cache = new WakeupCache("/rest.do?meth=wup.getCnt", data.toString(),
									Integer.parseInt(application.getLoginUser()));
						AlarmDbHelper.getInstance(appContext).saveCache(cache);
						
						return true;
					}
				}
			}
			 catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			return false;
		}
		
		protected void onWakeupCount(Boolean result) {
			super.onPostExecute(result);
			// A parsed non-zero last wake-up time is saved; loadLetterPage builds its wake-up
			// summary row from it.
			if (lastWakeupTime != 0) {
				PrefsUtil.setLastWakeupTime(MainActivity.this, Long.valueOf(lastWakeupTime));
			}
			if (result) {
				// A positive count updates the badge and sets "me_wakeup_flag" to 1; tapping
				// wakeupother later moves it to 2.
				if(wakeupCount > 0){
					updateRedBadge();
					Editor editor = preferences.edit();
					editor.putInt("me_wakeup_flag", 1); //有未读的叫醒信息
					editor.commit();
				}
				PrefsUtil.setLastQueryTime(appContext, application.getLoginUser(), System.currentTimeMillis());
			}
			// Letters are reloaded whether or not the request succeeded.
			loadLetterPage(pageIndex);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchWakeupCount(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onWakeupCount(result);
		}
	}
	
	class AlarmSexTask extends AsyncTask<Void, Boolean, Boolean> {
		/**
		 * On an "ok" reply the uploaded flag is set so onCreate stops resending; any other outcome
		 * returns false and the flag stays unset.
		 */
		protected Boolean setAlarmSex(Void... params) {
			JSONObject context = new JSONObject();
			try {
				context.put("userId", application.getLoginUser());
				context.put("session", application.getSession());
				context.put("alarmSex", PrefsUtil.getAlarmSex(MainActivity.this));
				
				ApiResponse response = ApiClient.setAlarmSex(context);
	
				String result = response.getBody();
				if (result != null) {
					JSONObject json = new JSONObject(result);
					if ("ok".equals(json.getString("stat"))) {
						PrefsUtil.setAlarmSexUploaded(MainActivity.this, true);
						return true;
					}else if ("fail".equals(json.getString("stat"))) {
						Logger.debug("MainActivity", " SetAlarmSexTask : fail : json = "+json.toString());
						return false;
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return setAlarmSex(params);
		}
	}
	
	class UserAuthTask extends AsyncTask<Void, Void, Void>{
		/**
		 * Stays 0 when the user is logged out, the request fails or the reply isn't "ok", so no
		 * dialog is shown; 1, 2 and 3 each open a sign-out dialog.
		 */
		int authState;
		
		protected Void authUser(Void... params){
			if (application.getLoginUser() == null ) {
				return null;
			}
			try{
				JSONObject context = new JSONObject();
				context.put("userId", application.getLoginUser());
				context.put("session", application.getSession());
				context.put("device", application.getDevice());
				context.put("appver", application.getAppVersion());
				ApiResponse response = ApiClient.post( context,
										UrlBuilder.build("/rest.do?meth=user.auth") );
				if(response == null)return null;
				String result = response.getBody();
				System.out.println("user.home:"+result);
				if(result ==null)return null;
				JSONObject jsonObject = new JSONObject(result);
				if(!jsonObject.getString("stat").equals("ok"))return null;
				JSONObject data = jsonObject.getJSONObject("data");
				authState = data.getInt("state");
			}catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		protected void onAuthResult(Void result){
			super.onPostExecute(result);
			// The state value is used as the dialog id handled by onCreateDialog.
			switch (authState) {
			case 1:
				showDialog(1);
				break;
			case 2:
				showDialog(2);
				break;
			case 3:
				showDialog(3);
				break;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return authUser(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onAuthResult(result);
		}
	}
	
	class LocationUploadTask extends AsyncTask<Void, Boolean, Boolean>{
		/**
		 * Posts the latest coordinates as one "latitude,longitude" string with map type "baidu".
		 */
		protected Boolean uploadLocation(Void... params){
			 JSONObject context = new JSONObject();
			 try{
			 context.put("userId", application.getLoginUser());
			 context.put("session", application.getSession());
			 context.put("location", latitude+","+longitude);
			 context.put("mapType", "baidu");
			 ApiResponse response = ApiClient.uploadLocation(context);
			 String result = response.getBody();
			 Logger.debug("MainActivity", "上传经纬度"+latitude + "," + longitude);
			 if (result != null) {
					JSONObject json = new JSONObject(result);
					if ("ok".equals(json.getString("stat"))) {
						return true;
					}else if ("fail".equals(json.getString("stat"))) {
						Logger.debug("MainActivity", " SetAlarmSexTask : fail : json = "+json.toString());
						return false;
					}
			 }
			 } catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		protected void onLocationUploaded(Boolean result){
			super.onPostExecute(result);
			// The location client is stopped once the upload finishes, whatever the result.
			if (locationClient != null) {
				locationClient.stop();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return uploadLocation(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onLocationUploaded(result);
		}
	}
	
	/**
	 * 签出
	 */
	public void signOut() {
		// The logout request runs in the background while local data is cleared at once; the
		// activity then finishes and starts a new MainActivity with LoginActivity on top.
		LogoutTask logoutTask = new LogoutTask();
		logoutTask.execute((MyApplication) getApplicationContext());
		
		clearLocalData();
		MyApplication myApp = MyApplication.getInstance();
		if (MyApplication.getInstance().getLoginUser() != null) {
			Logger.debug("MainActivity", " signOut : getUserId = "+MyApplication.getInstance().getLoginUser());
		}
		myApp.clearUserInfo();
		finish();
		startActivity(new Intent(this, MainActivity.class));
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	void initPrivateLetters() {
		// The list must exist before initPrivateLetterList hands it to the adapter.
		privateLetters = new ArrayList();
		initPrivateLetterList();
		MobclickAgent.onEvent(this, "EnterMessage");
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.refreshPrivateLetter");
		registerReceiver(refreshReceiver, filter);
	}
	
	public void initPrivateLetterList() {

		pullRefreshView = (PullToRefreshViewRight) findViewById(R.id.main_pull_refresh_view);
		pullRefreshView.setOnFooterRefreshListener(this);
		pullRefreshView.setOnHeaderRefreshListener(this);
		
		privateLetterList = (ListView) findViewById(R.id.privatelitterlist);
		privateLetterAdapter = new PrivateLetterAdapter(appContext, privateLetters);
		
		privateLetterList.setEmptyView(emptyLayout);
		privateLetterList.setAdapter(privateLetterAdapter);
		privateLetterList.setOnCreateContextMenuListener(this);
		emptyLayout = (LinearLayout) findViewById(R.id.empty);
		//消息接收
		xmppReceiver = new UpdateUiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.MY_RECEIVER_UPXMPP");
		registerReceiver(xmppReceiver, filter);
		
		final SharedPreferences setting = appContext.getSharedPreferences("Preferences", MODE_PRIVATE);	
		privateLetterList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only wake-up summary rows (type 3) react: they set "ready_mark", start the music
				// download service and are marked read in the list.
				ClientHelper letter  = (ClientHelper) privateLetters.get(position);
				if (letter.getType() == 3) {
					Editor e = setting.edit();
					e.putBoolean("ready_mark", true);
					e.commit();
					sendDownloadMusic(appContext);
					letter.setReadState("READ_YES");
					privateLetterAdapter.notifyDataSetChanged();
				}
			}
		});
		// Opening the letters clears the pending chat notification.
		NotificationManager noticeManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		noticeManager.cancel(XmppManager.NOTIFY_ID);
	}

	private class UpdateUiReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("UpdateUIBroadcastReceiver", "有新消息，刷新UI和列表");
			// Any new-message broadcast reloads all pages shown so far.
			intent.getIntExtra("UpXmpp", 0);
			loadLetterPage(pageIndex);
		}
	}
	
	// Loads pages 1 to page of private letters into a cleared privateLetters and then re-sorts the
	// whole list, so every reload shows all pages paged so far. Page p reads from offset
	// (p - 1) * 12, so page 1 reads from 0 and page 3 from 24. Any exception, including a non-numeric user id at the cache
	// lookup, ends in the refresh-failed toast. The adapter is notified either way.
	private void loadLetterPage(int page){
		int count = 12;
		
		privateLetterList.setEmptyView(emptyLayout);
		List letters;
		try {
			letters = new ArrayList();
			privateLetters.clear();
			for (int p = 1; p <= page; p++)
				letters.addAll(AlarmDbHelper.getInstance(appContext).getLetters((p -1) * count));
			ClientHelper systemLetter = AlarmDbHelper.getInstance(getApplicationContext()).getSystemLetter();
			long wakeupTime = PrefsUtil.getLastWakeupTime(this);
			
			boolean hasLetters;
			// hasLetters is false only when pageIndex2 is 1 and the database returned no letters. In
			// that case the system letter, the wake-up summary row and the latest-message row are
			// all left out.
			if(pageIndex2 == 1 && letters.size() <= 0){
				hasLetters = false;
			}else{
				hasLetters = true;
			}
			
			// The system letter is tagged type 2, which lets the context menu delete it through
			// deleteSystemLetter.
			if(systemLetter!=null && hasLetters){
				systemLetter.setType(2);
				letters.add(systemLetter);
			}
			// -1 from getLastWakeupTime means no wake-up time is stored. Otherwise a type 3
			// summary row is built, and its read state comes from the stored wake-up-letter read
			// flag.
			if (wakeupTime != -1 && hasLetters) {
				ClientHelper row = new ClientHelper();
				
				row.setType(3);
				if (PrefsUtil.isWakeupLetterRead(this)) {
					row.setReadState("READ_YES");
				}else {
					row.setReadState("READ_NO");
				}
				
				String result = AlarmDbHelper.getInstance(getApplicationContext()).getCache( "/rest.do?meth=wup.getCnt", Integer.parseInt(application.getLoginUser()));
				if(result !=null){
					try {
						JSONObject json = new JSONObject(result);
						int total =json.getInt("total");
						row.setCount(total+"");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				row.setTime(dateFormat.format(new Date(wakeupTime)));
				letters.add(row);
			}
			
			// The latest-message row is type 4 and goes straight into privateLetters, which the
			// context menu skips.
			MessageSummary latest = AlarmDbHelper.getInstance(appContext).getLatestMessage();
			if (latest != null&&hasLetters) {
				ClientHelper row = new ClientHelper();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// latest.getTime() holds epoch milliseconds as a string; a non-numeric value throws
				// into the outer catch.
				row.setTime(dateFormat.format(new Date(Long.parseLong(latest.getTime()))));
				row.setContent(latest.getContent());
				row.setType(4);
				privateLetters.add(row);
			}

			privateLetters.addAll(letters);
			
			// ClientHelper itself serves as the comparator, so the final order is whatever its
			// compare method defines.
			ClientHelper comparator = new ClientHelper();
			Collections.sort(privateLetters, comparator);
			
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(appContext, getResources().getString(R.string.refersh_fail), 100).show();
		}
		// The adapter is notified even after a failure, so the list shows whatever was added
		// before the exception.
		privateLetterAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Builder builder = new Builder(this);
		builder.setCancelable(false);
		builder.setTitle(appContext.getResources().getString(R.string.dialog_toast));
		switch (id) {
		case 1:
			builder.setMessage(appContext.getResources().getString(R.string.login_again_info));
			builder.setPositiveButton(appContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					signOut();
					dialog.dismiss();
				}
			});
			
			builder.show();
			break;
		case 2:
			builder.setMessage(appContext.getResources().getString(R.string.illegal_account));
			builder.setPositiveButton(appContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					signOut();
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		case 3:
			builder.setMessage(appContext.getResources().getString(R.string.illegal_account));
			builder.setPositiveButton(appContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					signOut();
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; entries that need an account send logged-out users to
		// LoginActivity instead.
		switch (v.getId()) {

			case R.id.good_night_image :
				if ((application.getLoginUser() != null && application.getSession() != null)) {
					Intent gnIntent = new Intent(this, GoodNightCallActivity.class);
					startActivity(gnIntent);
				} else {
					Intent loginIntent = new Intent(this, LoginActivity.class);
					startActivity(loginIntent);
					return;
				}
				break;
				
			case R.id.addAlarmBtn:
				openSetAlarm();
				break;
			case R.id.tomodellayout:
				startActivity(new Intent(this, WakeUpModelActivity.class));
				break;
			case R.id.menu_setting:
			{
				if ((application.getLoginUser() != null && application.getSession() != null)) {
					Intent menuSettingIntent = new Intent(appContext, AccountManagerActivity.class);
					appContext.startActivity(menuSettingIntent);
				} else {
					Intent intent = new Intent(appContext, LoginActivity.class);
					appContext.startActivity(intent);
				}
			}	
				break;
			case R.id.play:
				onPlayClick(v);
				break; 
				
			case R.id.vpplay:
				onPlayClick(v);
				break;
			case R.id.menu_head:
			{
				System.out.println("头像点击");
				if ((application.getLoginUser() != null && application.getSession() != null)) {
					Intent menuHeadIntent = new Intent(appContext, PersonnelSetActivity.class);
					appContext.startActivity(menuHeadIntent);
				} else {
					Intent headIntent = new Intent(appContext, LoginActivity.class);
					startActivity(headIntent);
				}
			}
				break;
			case R.id.btnBack2:
			{
				clearRedPot();
				slidingMenu.closeMenu();
			}
				break;

			case R.id.modeLayout:
			{
				// The popup is rebuilt from scratch on each tap, after closing any one already
				// shown.
				if (modePopup != null && modePopup.isShowing()) {
					modePopup.dismiss();
				}
				View modeView = LayoutInflater.from(this).inflate(R.layout.mode_item, null);
				PrefsUtil.getAlarmSex(this);
				int followState = PrefsUtil.getFollowState(this);
				RelativeLayout femaleLayout = (RelativeLayout) modeView.findViewById(R.id.female_layout);
				RelativeLayout maleLayout = (RelativeLayout) modeView.findViewById(R.id.male_layout);
				RelativeLayout customerLayout = (RelativeLayout) modeView.findViewById(R.id.customer_layout);
				modeView.findViewById(R.id.follow_layout);
				collectionNameText = (TextView) modeView.findViewById(R.id.coll_name);
				sexMaleBox = (CheckBox) modeView.findViewById(R.id.sex_male);
				sexFemaleBox = (CheckBox) modeView.findViewById(R.id.sex_female);
				followBox = (CheckBox) modeView.findViewById(R.id.follow_btn);
				if (followState == 0) {
					followBox.setChecked(false);
				} else {
					followBox.setChecked(true);
				}
				int mode = PrefsUtil.getMode(this);
				if (mode == 100) {
					// 随机模式
					int alarmsex = PrefsUtil.getAlarmSex(this);
					// In random mode a stored sex of 6 or -1 checks both boxes, 1 checks male
					// only, and any other value checks female only.
					if (alarmsex != 6 && alarmsex != -1) {
						if (alarmsex == 1) {
							sexMaleBox.setChecked(true);
							sexFemaleBox.setChecked(false);
							modeText.setText(appContext.getResources().getString(R.string.random_male));
						} else {
							sexFemaleBox.setChecked(true);
							sexMaleBox.setChecked(false);
							modeText.setText(appContext.getResources().getString(R.string.random_female));
						}
					} else {
						sexMaleBox.setChecked(true);
						sexFemaleBox.setChecked(true);
						modeText.setText(appContext.getResources().getString(R.string.random_all));
					}
					collectionNameText.setText(R.string.mode_choose_music);
					collectionNameText.setTextColor(getResources().getColor(R.color.silver));
				} else if (mode == 4) {
					// 自定义模式
					sexMaleBox.setChecked(false);
					sexFemaleBox.setChecked(false);
					modeText.setText(appContext.getResources().getString(R.string.collection_title));
					CollectionItem item = AlarmDbHelper.getInstance(getApplicationContext()).getCollection();
					if (item != null && collectionNameText != null) {
						collectionNameText.setText(item.name);
						collectionNameText.setTextColor(getResources().getColor(R.color.mode_custorm));
					}
				}
				sexMaleBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveRandomSex();
					}
				});
				sexFemaleBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveRandomSex();
					}
				});
				followBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PrefsUtil.setFollowState(MainActivity.this, isChecked ? 1 : 0);
					}
				});
				// Tapping a row clicks its checkbox, which toggles it and then saves through
				// saveRandomSex.
				femaleLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sexFemaleBox.performClick();
					}
				});
				maleLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						sexMaleBox.performClick();
					}
				});
				customerLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The custom row closes the popup before opening the collection screen.
						modePopup.dismiss();
						startActivity(new Intent(MainActivity.this, CollectionActivity.class));
					}
				});
				modePopup = new PopupWindow(modeView, dpToPx(this, 282.0f), dpToPx(this, 288.0f));
				modePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_mode_bg));
				modePopup.setFocusable(true);
				modePopup.setTouchable(true);
				modePopup.setOutsideTouchable(true);
				modePopup.update();
				View decorView = getWindow().getDecorView();
				// Centres the 282 dp by 288 dp popup horizontally, 60 dp from the top; on a 1080
				// px wide window at density 3 the popup is 846 px wide, so x is (1080 - 846) / 2 =
				// 117.
				int popupX = (decorView.getWidth() - modePopup.getWidth()) / 2;
				modePopup.showAtLocation(decorView, Gravity.NO_GRAVITY, popupX, dpToPx(this, 60.0f));
			}
				break;

			case R.id.wakeupother:
			{
				menuLabelView.setVisibility(View.GONE);
				// Opening the menu moves the wake-up flag from 1 to 2; other values stay as they
				// are.
				if (preferences.getInt("me_wakeup_flag", 0) == 1) {
					Editor editor = preferences.edit();
					editor.putInt("me_wakeup_flag", 2);
					editor.commit();
				}
				slidingMenu.showMenu();
			}
				break;

			case R.id.head:
			{
				MobclickAgent.onEvent(MainActivity.this, "EnterLastWake");
				Intent intent = new Intent(MainActivity.this, WorkUp_MePersonnelSetActivity.class);
				intent.putExtra("taid", Integer.parseInt(targetId));
				Logger.debug("MainActivity", "首页" + Integer
						.parseInt(targetId));
				startActivity(intent);
			}
				break;

			case R.id.userHead:
			{
				int mode = PrefsUtil.getMode(this);
				Logger.debug("MainActivity", "userHead，mode是："+mode);
				// Acts only when the iswechat flag is false, the mode is not 4, and the target is
				// neither "10000" nor empty; a null target passes those checks and is sent as taid
				// 0.
				if (!localPrefs.getBoolean("iswechat", false) && 4 != mode) {
					Logger.debug("MainActivity", "微信分享，onClick，iswechat == true");
					if (!"10000".equals(targetId) && !"".equals(targetId)) {
						MobclickAgent.onEvent(MainActivity.this, "EnterLastWake");
						Intent intent = new Intent(MainActivity.this, WorkUp_MePersonnelSetActivity.class);
						if("".equals(targetId) || targetId == null)
						{
						 intent.putExtra("taid", 0);
						 Logger.debug("MainActivity", "首页0" );
						}else{
						intent.putExtra("taid", Integer.parseInt(targetId));
						Logger.debug("MainActivity", "首页"+Integer.parseInt(targetId) );
						}
						startActivity(intent);
					}
				}
			}
				break;

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item 1 is delete: summary rows (type 3) are kept, the system letter (type 2) is deleted
		// and the list reloaded, and any other letter is deleted by id and removed in place; item
		// 3 does nothing.
		AdapterContextMenuInfo info = 
				(AdapterContextMenuInfo) item.getMenuInfo();
		selectedPosition = info.position;
		switch(item.getItemId()) {
		case 1:
			ClientHelper letter = (ClientHelper)privateLetters.get(selectedPosition);
			int type = letter.getType();
			if (type != 3) {
				if (type==2) {
					AlarmDbHelper.getInstance(appContext).deleteSystemLetter();
					loadLetterPage(pageIndex);
				}else {
					Logger.debug("MainActivity", "!!!!!!!!!!"+((ClientHelper)privateLetters.get(selectedPosition)).getLetterId());
					AlarmDbHelper dbManager = AlarmDbHelper.getInstance(appContext);
					dbManager.deleteLetter(((ClientHelper)privateLetters.get(selectedPosition)).getLetterId());
					privateLetters.remove(letter);
					privateLetterAdapter.notifyDataSetChanged();
				}
			}
			// The unread count is refreshed after any delete choice, since a deleted letter may
			// have been unread.
			refreshUnreadCount();
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		ClientHelper letter = ((ClientHelper)privateLetters.get(info.position));
		int type = letter.getType();
		// Summary and latest-message rows get no menu; all other rows get delete (id 1) and cancel
		// (id 3).
		if (type==3||type==4) {
			return;
		}
		
		if (type!=2) {
			menu.setHeaderTitle(R.string.privateletter_step);
			menu.add(0, 1, 1, R.string.privateletter_delete);
			menu.add(0, 3, 3, R.string.privateletter_cancel);
		}else {
			menu.setHeaderTitle(R.string.privateletter_step);
			menu.add(0, 1, 1, R.string.privateletter_delete);
			menu.add(0, 3, 3, R.string.privateletter_cancel);
		}
	}

	@Override
	public void onDestroy() {
		// Stops the location client, closes the database helper, unregisters the four receivers
		// and releases the player, cursor and popup.
		super.onDestroy();
		Logger.debug("MainActivity", "onDestroy");
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
		}
		dbManager.close();
		AlarmStore.release();
		unregisterReceiver(unreadReceiver);
		unregisterReceiver(redSpotReceiver);
		unregisterReceiver(xmppReceiver);
		unregisterReceiver(refreshReceiver);
		
		if (player != null) {
			player.release();
			player = null;
		}
		if (alarmCursor != null) {
			alarmCursor.close();
		}
		
		if(modePopup != null && modePopup.isShowing()){
			modePopup.dismiss();
		}
		Logger.debug("MainActivity", "main执行了ondestory");
		UmengUpdateAgent.setDialogListener(null);
		// Frees the view tree under R.id.pview through the base class helper.
		recycleView(findViewById(R.id.pview));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(appContext, SetAlarm.class);
		intent.putExtra("alarm_id", (int) id);
		intent.putExtra("yincang", "yes");
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back first closes an open menu; otherwise a second press within 2000 ms goes to the
			// home screen without finishing, and each earlier press shows the exit toast.
			if (slidingMenu.isMenuShowing() || slidingMenu.isSecondaryMenuShowing()) {
				slidingMenu.closeMenu();
			} else {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					Toast.makeText(appContext,
							appContext.getResources().getString(R.string.next_exit),
							Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Caches the row widgets so bindView avoids findViewById on every bind.
	private static class AlarmViewHolder {
		TextView timeText;
		TimeCircleView daysView;
		TextView labelText;
		CheckBox enabledBox;
	}
	
	class AlarmCursorAdapter extends CursorAdapter {
		
		/**
		 * One holder field is shared by the adapter and reassigned from each row's tag in
		 * bindView.
		 */
		AlarmViewHolder holder;
		public AlarmCursorAdapter(Context context, Cursor cur) {
			super(context, cur);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The click listener captures this row's Alarm, so it is set again on every bind as
			// rows are reused.
			final Alarm alarm = new Alarm(cursor);
			
			Logger.debug("MainActivity", "闹钟列表bindView================================我被调用了"+alarm.enabled);
			holder = (AlarmViewHolder) view.getTag();
			
			if (alarm.enabled) {
				holder.enabledBox.setChecked(true);
			}else{
				holder.enabledBox.setChecked(false);
			}
			
			holder.enabledBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					toggleAlarm(checked, null, alarm);
				}
			});
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);

			// Hours 0 to 9 get a leading zero, and so do minutes 0 to 9, so 7:05 shows as "07:05"
			// and 7:30 as "07:30".
			if(alarm.hour >= 0 && alarm.hour <= 9){
				if (alarm.minutes >= 0 && alarm.minutes <= 9) {
					holder.timeText
					.setText("0"+alarm.hour+":0" + alarm.minutes);
				}else {
					holder.timeText
					.setText("0" + alarm.hour+ ":" + alarm.minutes);
				}
			}
			// Hours above 9 are not padded, so 14:05 shows as "14:05" and 14:30 as "14:30".
			if(alarm.hour > 9){
				if (alarm.minutes >= 0 && alarm.minutes <= 9) {
					holder.timeText
					.setText(String.valueOf(alarm.hour) + ":0" + alarm.minutes);
				}else {
					holder.timeText
					.setText(String.valueOf(alarm.hour) + ":" + alarm.minutes);
				}
			}
			
			// The repeat days go to the circle view as one boolean per weekday.
			boolean[] days = alarm.daysOfWeek.toBits();
			holder.daysView.setDays(days);
			holder.labelText.setText(alarm.message == null ? "" : alarm.message);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v;
			// Builds a row and stores its holder as the tag that bindView reads back.
			v = inflater.inflate(R.layout.alarm_item,
					parent, false);
			holder = new AlarmViewHolder();
			holder.enabledBox = (CheckBox) v.findViewById(R.id.offonbtn);//开关按钮
			holder.timeText = (TextView) v.findViewById(R.id.timeDisplay);//时间
			holder.timeText.setTypeface(fontTypeface);
			holder.labelText = (TextView) v.findViewById(R.id.label);
			holder.daysView = (TimeCircleView) v
					.findViewById(R.id.days);
			v.setTag(holder);
			return v;
		}

	}
	
	public boolean checkFirstLoad() {
		SharedPreferences prefs = this.getSharedPreferences("isFirstLoad", MODE_PRIVATE);
		this.getSharedPreferences("onelogin", MODE_PRIVATE);
		try{
	    	// A missing "firstkey1" (-1) marks the first run: the key is set to 1, the overlay is
	    	// shown, NeedToKnow opens and true is returned; on later runs the overlay is hidden
	    	// and false is returned.
	    	int isFirstLoad = prefs.getInt("firstkey1", -1);
	    	if(isFirstLoad < 0){
	    		Editor e = prefs.edit();
	    		e.putInt("firstkey1", 1);
	    		e.putString("mask", "1");
	    		e.commit();
	    		firstLoadLayout.setVisibility(View.VISIBLE);
	    		startActivity(new Intent(this,NeedToKnow.class));
	    		return true;
	    	}else{
	    		firstLoadLayout.setVisibility(View.GONE);
	    		Editor e = prefs.edit();
	    		e.putInt("firstkey1", 1);
	    		e.putString("mask", "1");
	    		e.commit();
	    	}
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return false;
	}
	
	public class UserInfoTask extends AsyncTask<Void, Boolean, Boolean> {

		int sex;
		int alarmSex;
		/**
		 * Returns true whenever no caught exception is thrown, even when the body is null or stat
		 * isn't "ok"; then sex and alarmSex both stay 0, so no mode change follows.
		 */
		protected Boolean fetchUserInfo(Void... params) {

			try {
				String result = ApiClient.getUserHome(application.getLoginUser(), application.getSession(), "", "0",
								application.getToken()).getBody();
				System.out.println("user.home:" + result);
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getString("stat").equals("ok")) {
						JSONObject data = jsonObject.getJSONObject("data");
						application.setNickname(data.getString("nickNm"));
						application.setAvatarUrl(data.getString("photo"));
						
						String place = data.getString("place");
						application.setPlace(place);
						
						sex = data.getInt("sex");
						application.setSex(sex);
						Logger.debug("MainActivity", "MainActivity，userSex = "+sex);
						alarmSex = PrefsUtil.getAlarmSex(appContext);
						Logger.debug("MainActivity", "MainActivity，alarmSex = "+alarmSex);

						// The "lockSex" value is stored as a string through setSexChanged.
						application.setSexChanged(""+data.getInt("lockSex"));
						PrefsUtil.saveBirthday(MainActivity.this, data.getString("birthDay"));//在主页获取生日并存入本地
						
						// A "dmFinish" value of 0 stores dream state 1; other values leave it
						// unchanged.
						if (data.getInt("dmFinish") == 0) {
							PrefsUtil.saveDreamState(MainActivity.this, 1);
						}
					}
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			 catch (ConnectTimeoutException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

			return false;
		}

		protected void onUserInfo(Boolean result) {
			super.onPostExecute(result);
			nicknameText.setText(application.getNickname());
			if (result) {
				Logger.debug("MainActivity", "头像加载了"+application.getAvatarUrl());
				ImageLoader.getInstance().displayImage(application.getAvatarUrl(), headImage, imageOptions);
				
				//用户性别发生变化时，主动切换随机模式
				if(sex != alarmSex){
					PrefsUtil.setRandomSelection(appContext, sex);
					refreshModeText();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchUserInfo(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onUserInfo(result);
		}
	}
}
