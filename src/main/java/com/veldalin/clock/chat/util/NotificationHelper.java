/*
 * Posts a status-bar notification that opens the given intent when tapped and removes itself once
 * tapped. Chat alerts first consult the message-alert preferences and may be dropped entirely;
 * non-chat alerts always post and make no sound or vibration.
 */
package com.veldalin.clock.chat.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veldalin.clock.util.PrefsUtil;

import java.util.Calendar;

/**
 * 在通知栏显示一条提醒，点击打开 target。
 */
public class NotificationHelper {

	/**
	 * @param requestCode PendingIntent 的请求码
	 * @param chat 聊天提醒：按"消息提醒"的设置（关掉时、勿扰时段 23:00 至 08:00 不提醒，声音和振动按开关）；
	 *        否则不带提示音
	 */
	public static void show(Intent target, Context context, int icon, String ticker, String title,
			String content, int notifyId, int requestCode, boolean chat) {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Returns without posting a chat alert when alerts are off, or when do-not-disturb is on
		// and the hour is 23 or earlier than 8; at 7:59 the hour is 7, so the alert is suppressed,
		// while at 08:00 it posts.
		if (chat && (!PrefsUtil.isMsgAlertOn(context) || PrefsUtil.isNotDisturbOn(context) && (hour >= 23 || hour < 8))) {
			return;
		}
		// With flags 0, a later call with the same requestCode and an equal intent gets the
		// existing PendingIntent back, extras included.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, target, 0);
		Notification n = new Notification(icon, ticker, System.currentTimeMillis());
		n.setLatestEventInfo(context, title, content, pendingIntent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		if (chat && PrefsUtil.isMsgAlertVoiceOn(context)) {
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		if (chat && PrefsUtil.isMsgAlertVibratorOn(context)) {
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, n);
	}
}
