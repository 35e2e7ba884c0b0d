package com.veldalin.clock.sync;

import android.content.Context;

import com.umeng.update.UmengDialogButtonListener;

import java.util.Calendar;

/**
 * 更新对话框："以后再说"（按钮 6）时两天后再检查更新
 */
public class UpdateRemindListener implements UmengDialogButtonListener {
	private final Context context;

	public UpdateRemindListener(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void onClick(int status) {
		if (status == 6) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 2);
			context.getSharedPreferences("global", Context.MODE_PRIVATE).edit()
					.putLong("nextupdatetime", calendar.getTimeInMillis()).commit();
		}
	}
}
