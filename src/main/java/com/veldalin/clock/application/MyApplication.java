/*
 * Application singleton that holds the signed-in user's profile, mirrored to the "userinfo"
 * preferences. It also holds the shared background executors, a main-thread handler and a registry
 * of live activities. onCreate sets the static instance, loads the profile and sets up
 * ImageLoader, so getInstance and the static helpers rely on it having run. Profile setters change
 * memory only: saveUserInfo writes every field at once, and clearUserInfo wipes the file and
 * reloads the defaults. submit runs requests one at a time in order, while execute hands unordered
 * work to a growing pool.
 */
package com.veldalin.clock.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.model.ServerRequest;
import com.veldalin.clock.tools.UidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用：登录信息（保存在 "userinfo" 首选项）、界面登记、后台线程和 XMPP 断开的 Handler
 */
public class MyApplication extends Application {
	private static MyApplication instance;
	/**
	 * A cached pool creates threads as needed and reuses idle ones, so tasks passed to execute may
	 * run at the same time and in any order.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * A single worker thread keeps ServerRequests strictly in submission order.
	 */
	private static final ExecutorService requests = Executors.newSingleThreadExecutor();
	/**
	 * One shared monitor object, handed out by getMusicLock for callers that synchronize on it.
	 */
	private static final Object musicLock = new Object();

	/** 有界面在运行 */
	public static boolean isAppRunning;
	public static boolean isMiui = "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
	public static boolean alertPending;
	public static boolean recommendHidden;

	public boolean inForeground;
	/** onFriendsUpdated 每调用一次加一 */
	public int friendsVersion;
	public boolean xmppEnabled;
	public long lastUpdateTime;

	private final List<Activity> activities = new ArrayList<Activity>();
	private String userId, session, password, username, nickname, avatarUrl, place, sexChanged, token,
			openId, followTime;
	/**
	 * Starts at 1, the same default initUserData uses when the preference is missing.
	 */
	private int sex = 1;
	/**
	 * Kept as a string and starts at "0", meaning no offset until setServerTimeOffset is called.
	 */
	private String timeOffset = "0";
	private String log;

	// 消息 1：在后台待够时间后断开 XMPP
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 is handled; the disconnect is handed to the executor so it does not
			// run on the main looper this handler uses.
			if (msg.what == 1) {
				execute(new Runnable() {
					public void run() {
						XmppManager.getInstance(MyApplication.this).disconnect();
					}
				});
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// instance must be set before initUserData runs and before any submitted request executes,
		// since runRequest and getInstance read it.
		instance = this;
		initUserData();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static void execute(Runnable task) {
		executor.execute(task);
	}

	/** 请求按提交的顺序在后台执行 */
	public static void submit(final ServerRequest request) {
		requests.execute(new Runnable() {
			public void run() {
				// Goes through the static instance, so submit relies on onCreate having already
				// run.
				instance.runRequest(request);
			}
		});
	}

	private void runRequest(ServerRequest request) {
		// Only type 2 triggers any work; other request types finish without doing anything.
		switch (request.getType()) {
		case 2:
			// 下载叫醒声音
			Intent intent = new Intent("download.music");
			intent.putExtra("dowhat", 1);
			intent.putExtra("opportunity", 2);
			// Setting the package makes the service intent explicit to this app, which Android
			// requires for startService on newer versions.
			intent.setPackage(getPackageName());
			startService(intent);
			break;
		}
	}

	public static Object getMusicLock() {
		return musicLock;
	}

	public Handler getHandler() {
		return handler;
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/** 从首选项读回登录信息 */
	public void initUserData() {
		SharedPreferences sp = prefs();
		// Missing keys read as null, and sex falls back to 1, so after clearUserInfo every field
		// is back to its unsigned-in value.
		userId = sp.getString("userId", null);
		session = sp.getString("session", null);
		password = sp.getString("password", null);
		username = sp.getString("username", null);
		nickname = sp.getString("nickname", null);
		avatarUrl = sp.getString("avatarUrl", null);
		place = sp.getString("place", null);
		sexChanged = sp.getString("sexChanged", null);
		token = sp.getString("token", null);
		openId = sp.getString("openId", null);
		followTime = sp.getString("followTime", null);
		sex = sp.getInt("sex", 1);
	}

	/** 保存登录信息，应用重启后还在 */
	public void saveUserInfo() {
		// All fields go in one edit; commit writes synchronously on the calling thread, and null
		// values are written as well.
		prefs().edit().putString("userId", userId).putString("session", session)
				.putString("password", password).putString("username", username)
				.putString("nickname", nickname).putString("avatarUrl", avatarUrl)
				.putString("place", place).putString("sexChanged", sexChanged)
				.putString("token", token).putString("openId", openId).putString("followTime", followTime).putInt("sex", sex)
				.commit();
	}

	/** 登录成功：通知还开着的主界面刷新私信列表 */
	public void broadcastLogin() {
		sendBroadcast(new Intent("action.refreshPrivateLetter"));
	}

	/** 退出登录 */
	public void clearUserInfo() {
		// Reloading after the clear resets every cached field to null or its default.
		prefs().edit().clear().commit();
		initUserData();
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
		isAppRunning = true;
	}

	public void removeActivity(Activity activity) {
		activities.remove(activity);
		// isAppRunning becomes false only when the last registered activity is removed; removing
		// one that was never added leaves the list unchanged.
		isAppRunning = !activities.isEmpty();
	}

	/** 关闭登记的界面，任务的根界面（主界面）除外 */
	public void finishActivities() {
		// Iterates over a copy because finishing an activity can lead to removeActivity changing
		// the list during the loop.
		for (Activity a : new ArrayList<Activity>(activities)) {
			if (!a.isTaskRoot()) {
				a.finish();
			}
		}
	}

	/** 新的闹钟响起：上一个闹钟的贪睡次数（"sharksetting" 的 sharknum）从 1 重新计 */
	public void releaseAlarmState() {
		getSharedPreferences("sharksetting", Context.MODE_PRIVATE).edit().putInt("sharknum", 1).commit();
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string when the package info cannot be found.
			return "";
		}
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** 本机标识，第一次使用时生成 */
	public String getDevice() {
		SharedPreferences sp = getSharedPreferences("device", Context.MODE_PRIVATE);
		String id = sp.getString("id", null);
		// The first call generates a random UUID without dashes (32 hex characters) and stores it,
		// so later calls return the same id for as long as the stored preference remains.
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("id", id).commit();
		}
		return id;
	}

	/** XMPP 服务器的域名 */
	public String getDomain() {
		return "chat.example";
	}

	/** 当前用户的 XMPP 帐号，由用户 id 得出；未登录时为 null */
	public String getXmppUser() {
		// A null userId means no one is signed in, so no XMPP account is derived.
		return userId == null ? null : UidUtil.toXmppUser(userId);
	}

	/** 服务器时间减本机时间（毫秒） */
	public void setServerTimeOffset(String offset) {
		timeOffset = offset;
	}

	public String getTimeOffset() {
		return timeOffset;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getErrorLog() {
		return log;
	}

	public String getLoginUser() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	/** 1 男，0 女 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/** 性别是否已锁定（"1" 已改过，不能再改） */
	public String getSexChanged() {
		return sexChanged;
	}

	public void setSexChanged(String sexChanged) {
		this.sexChanged = sexChanged;
	}

	/** 第三方（QQ）授权的 token */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/** 第三方（QQ）帐号的 openid */
	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getFollowTime() {
		return followTime;
	}

	public void setFollowTime(String followTime) {
		this.followTime = followTime;
		// Unlike the other setters, this one also writes its value straight to the preferences.
		prefs().edit().putString("followTime", followTime).commit();
	}

	/** 找到了新的好友：好友页（FriendsActivity）的名单下次显示时重新加载 */
	public void onFriendsUpdated() {
		friendsVersion++;
	}
}
