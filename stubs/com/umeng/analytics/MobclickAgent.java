/* Stand-in for Umeng analytics: an analytics service, not rebuilt; records nothing. */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onEvent(Context context, String eventId) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
