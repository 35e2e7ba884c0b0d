package com.veldalin.clock.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldalin.clock.application.MyApplication;

/**
 * 首选项（"Preferences" 文件），每个含义一个键
 */
public class PrefsUtil {
	public static final String FILE = "Preferences";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, Object value) {
		SharedPreferences.Editor ed = sp(context).edit();
		if (value instanceof Integer) {
			ed.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			ed.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			ed.putBoolean(key, (Boolean) value);
		} else {
			ed.putString(key, (String) value);
		}
		ed.commit();
	}

	// 叫醒模式：100 随机，4 收藏的铃声
	public static int getMode(Context context) {
		return sp(context).getInt("mode", 100);
	}

	public static void setWakeUpMode(Context context, int mode) {
		put(context, "mode", mode);
	}

	// 随机模式的性别：1 男，0 女，6 或 -1 都可以；登录时也写在 "sex"
	public static int getAlarmSex(Context context) {
		return sp(context).getInt("sex", 6);
	}

	public static void setRandomSelection(Context context, int sex) {
		put(context, "sex", sex);
	}

	public static int getFollowState(Context context) {
		return sp(context).getInt("follow", 0);
	}

	public static void setFollowState(Context context, int follow) {
		put(context, "follow", follow);
	}

	public static void setCollectionType(Context context, int type) {
		put(context, "collectiontype", type);
	}

	public static boolean isAlarmSexUploaded(Context context) {
		return sp(context).getBoolean("alarmsexuploaded", false);
	}

	public static void setAlarmSexUploaded(Context context, boolean b) {
		put(context, "alarmsexuploaded", b);
	}

	// 绑定的手机
	public static boolean isPhoneBound(Context context) {
		return sp(context).getBoolean("phonebound", false);
	}

	public static void setPhoneBound(Context context, boolean b) {
		put(context, "phonebound", b);
	}

	public static String getBindMobile(Context context) {
		return sp(context).getString("bindphone", null);
	}

	public static void saveBindPhone(Context context, String phone) {
		put(context, "bindphone", phone);
	}

	public static void saveBindType(Context context, String type) {
		put(context, "bindtype", type);
	}

	public static String getPushToken(Context context) {
		return sp(context).getString("pushtoken", "");
	}

	public static void saveLoginTime(Context context, String userId, long time) {
		put(context, "logintime_" + userId, time);
	}

	public static long getLastQueryTime(Context context, String userId) {
		return sp(context).getLong("querytime_" + userId, 0);
	}

	public static void setLastQueryTime(Context context, String userId, long time) {
		put(context, "querytime_" + userId, time);
	}

	public static long getLastVisitTime(Context context, String userId) {
		return sp(context).getLong("visittime_" + userId, 0);
	}

	public static void saveLastVisitTime(Context context, String userId, long time) {
		put(context, "visittime_" + userId, time);
	}

	// 最近一次被叫醒的时间（私信列表的叫醒行），-1 表示没有
	public static long getLastWakeupTime(Context context) {
		return sp(context).getLong("lastwakeuptime", -1);
	}

	public static void setLastWakeupTime(Context context, long time) {
		put(context, "lastwakeuptime", time);
	}

	public static boolean isWakeupLetterRead(Context context) {
		return sp(context).getBoolean("ready_mark", false);
	}

	public static String getLastCallTime(Context context) {
		return sp(context).getString("lastcalltime", null);
	}

	public static int getLocationDay(Context context) {
		return sp(context).getInt("locationday", -1);
	}

	public static void setLocationDay(Context context, int day) {
		put(context, "locationday", day);
	}

	public static boolean isShowMenu(Context context) {
		return sp(context).getBoolean("showmenu", false);
	}

	public static void setShowMenu(Context context, boolean b) {
		put(context, "showmenu", b);
	}

	public static void setSyncPending(Context context, boolean b) {
		put(context, "syncpending", b);
	}

	public static String getSyncStatus(Context context) {
		return sp(context).getString("syncstatus", null);
	}

	public static String getChristmasStartTime(Context context) {
		return sp(context).getString("christmasstart", null);
	}

	public static void setChristmasStartTime(Context context, String time) {
		put(context, "christmasstart", time);
	}

	public static boolean isChristmasChecked(Context context) {
		return sp(context).getBoolean("christmaschecked", false);
	}

	public static void setChristmasChecked(Context context, boolean b) {
		put(context, "christmaschecked", b);
	}

	public static boolean isWorldCupVisible() {
		return sp(MyApplication.getInstance()).getBoolean("worldcupvisible", false);
	}

	public static void setWorldCupVisible(Context context, boolean b) {
		put(context, "worldcupvisible", b);
	}

	// 个人资料
	public static String getBirthday(Context context) {
		return sp(context).getString("birthday", null);
	}

	public static void saveBirthday(Context context, String birthday) {
		put(context, "birthday", birthday);
	}

	public static String getSign(Context context) {
		return sp(context).getString("sign", null);
	}

	public static void saveSign(Context context, String sign) {
		put(context, "sign", sign);
	}

	public static String getDream(Context context) {
		return sp(context).getString("dream", null);
	}

	public static void saveDream(Context context, String dream) {
		put(context, "dream", dream);
	}

	public static void saveDreamState(Context context, int state) {
		put(context, "dmfinish", state);
	}

	// 每日音乐
	public static String getLastDailyMusicDate(Context context) {
		return sp(context).getString("dailymusicdate", null);
	}

	public static void setLastDailyMusicDate(Context context, String date) {
		put(context, "dailymusicdate", date);
	}

	public static String getDailyMusicUrl(Context context) {
		return sp(context).getString("dailymusicurl", null);
	}

	public static void setDailyMusicUrl(Context context, String url) {
		put(context, "dailymusicurl", url);
	}

	public static String getStartSound(Context context) {
		return sp(context).getString("startsoundfile", null);
	}

	// 录音：第一次上传的提示
	public static boolean shouldShowUploadTips(Context context) {
		return sp(context).getBoolean("uploadtips", true);
	}

	public static void setShowUploadTips(Context context, boolean b) {
		put(context, "uploadtips", b);
	}

	// 消息提醒的开关（AccountManagerMessageAlert 保存，默认同它显示的）
	public static boolean isMsgAlertOn(Context context) {
		return sp(context).getBoolean("newmsgalert", true);
	}

	public static boolean isMsgAlertVoiceOn(Context context) {
		return sp(context).getBoolean("newmsgalertvoice", true);
	}

	public static boolean isMsgAlertVibratorOn(Context context) {
		return sp(context).getBoolean("newmsgalertvibrator", false);
	}

	public static boolean isNotDisturbOn(Context context) {
		return sp(context).getBoolean("disturbbar", false);
	}

	// 晚安电话：当天打出的次数
	public static int getCallCount(Context context) {
		return sp(context).getInt("callcount", 0);
	}

	public static void setCallCount(int count, Context context) {
		put(context, "callcount", count);
	}

	public static int getCallDay(Context context) {
		return sp(context).getInt("callday", -1);
	}

	public static void setCallDay(int day, Context context) {
		put(context, "callday", day);
	}
}
