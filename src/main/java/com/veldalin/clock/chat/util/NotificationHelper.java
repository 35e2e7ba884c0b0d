package com.veldalin.clock.chat.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 在通知栏显示一条提醒，点击打开 target。
 */
public class NotificationHelper {

	/**
	 * @param requestCode PendingIntent 的请求码
	 * @param sound 是否带提示音
	 */
	public static void show(Intent target, Context context, int icon, String ticker, String title,
			String content, int notifyId, int requestCode, boolean sound) {
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, target, 0);
		Notification n = new Notification(icon, ticker, System.currentTimeMillis());
		n.setLatestEventInfo(context, title, content, pendingIntent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		if (sound) {
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notifyId, n);
	}
}
