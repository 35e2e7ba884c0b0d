/*
 * Turns any broadcast it receives into a start-service request for action download.music inside
 * this app, with dowhat 1 and opportunity 2; the received intent's contents are not read.
 */
package com.veldalin.clock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;

public class NormalDownloadReceiver extends BroadcastReceiver {
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i=new Intent("download.music");
		i.putExtra("dowhat", 1);
		i.putExtra("opportunity", 2);
		i.setPackage(context.getPackageName());
		context.startService(i);
	}

}
