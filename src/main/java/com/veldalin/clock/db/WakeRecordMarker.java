package com.veldalin.clock.db;

import android.content.Context;

/**
 * 记下这次叫醒的记录和它的上传状态（0 等网络，2 正在上传）
 */
public class WakeRecordMarker {
	private final Context context;

	public WakeRecordMarker(Context context) {
		this.context = context.getApplicationContext();
	}

	public void markRecord(AlarmInfo record, int state) {
		AlarmDbHelper.getInstance(context).addRecord(record.getUserId(), record.getMusicPath(), record.getSex(),
				state, record.getNickName(), record.getPhoto(), 0L, record.getAlarmUrl());
	}
}
