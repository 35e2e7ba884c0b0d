/* Stand-in for Umeng update: an update service, not rebuilt; every check answers "no update". */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	// the callers read status 0 as "an update exists"; 1 is "no update"
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener updateListener;

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void update(Context context) {
		if (updateListener != null) {
			updateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
		}
	}

	public static void forceUpdate(Context context) {
		update(context);
	}
}
