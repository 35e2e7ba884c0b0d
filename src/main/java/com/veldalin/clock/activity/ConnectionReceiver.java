/*
 * Reacts to connectivity broadcasts. When a connection is reported, it schedules a music-download
 * check 5 seconds later. When the network is also usable, it clears the pending-sync flag, submits
 * server request 1, and, if the sync status is "UNSUBMIT", submits request 4 with the type 3
 * alarm. It also runs the download check at once in mode 100 and logs back into XMPP when that is
 * enabled and a user is logged in. The download check starts the "download.music" service only
 * when there are enabled alarms and a wifi or mobile connection.
 */
package com.veldalin.clock.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.model.ServerRequest;
import com.veldalin.clock.util.DeviceUtils;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Replaced on every onReceive; the delayed handler message and startService both use whichever
     * context came last.
     */
    Context context;


    /**
     * Message 1, sent 5 seconds after a connectivity change, runs the download check with the
     * stored context.
     */
    private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {

	    switch (msg.what) {
		case 1:
		    sendDownloadMusic(context);
		    break;
		default:
		    break;
	    }
	}

    };

    /**
     * Synchronized on the receiver, so the immediate and the delayed calls never overlap. It
     * returns early when there are no enabled alarms (null or empty cursor) or the network type is
     * -1. The finally block closes the cursor on every path, early returns included.
     */
    private void sendDownloadMusic(Context context) {
	synchronized (this) {
	    ContentResolver contentResolver = context.getContentResolver();
	    Cursor cursor = null;
	    boolean wifi = false;
	    boolean mobile = false;
	    try {
		cursor = AlarmProvider.queryEnabledAlarms(contentResolver);
		if (cursor == null || cursor.getCount() <= 0) {
		    return;
		}
		if (DeviceUtils.getNetworkType(context) == -1) {
		    return;
		}
		wifi = DeviceUtils.isWifi(context);
		mobile = DeviceUtils.isMobile(context);
		MyApplication application = (MyApplication) context
			.getApplicationContext();
		if (wifi || mobile) {
		    if (wifi) {
			Logger.log("netstate", "连上wifi了");
		    } else if (mobile) {
			Logger.log("netstate", "连上2G/3G了");
		    }

		    // setPackage limits the service intent to this app's own package, which Android
		    // requires for implicit service intents on newer versions.
		    Intent intent = new Intent("download.music");
		    intent.putExtra("dowhat", 1);
		    intent.putExtra("opportunity", 2);
		    intent.setPackage(context.getPackageName());

		    this.context.startService(intent);
		}
	    } finally {
		if (cursor != null && !cursor.isClosed()) {
		    cursor.close();
		}
	    }
	}
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
	this.context = context;
	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    // When the broadcast says there is no connectivity at all, the whole body is skipped,
	    // including the delayed check.
	    if (!intent.getBooleanExtra(
		    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
		boolean  netstate = !NetworkUtil.isNetworkUnavailable(context);
		Logger.log("netstate", netstate+"");
		
		// This is sent even when netstate is false, so with mode 100 and a usable network the
		// download check runs both immediately and again 5 seconds later.
		handler.sendEmptyMessageDelayed(1, 5 * 1000);
		if (netstate) {
		    Logger.log("netstate", "网络连上了，检查有没有需要同步的数据，有的话上传数据");
		    PrefsUtil.setSyncPending(context, false);
		    MyApplication application = (MyApplication) context
			    .getApplicationContext();
					
		    MyApplication.submit(new ServerRequest(1));
		    String syncStatus = PrefsUtil.getSyncStatus(context);
		    // Request 4 is still submitted when no type 3 alarm exists; its "alarms" list is
		    // simply empty.
		    if ("UNSUBMIT".equals(syncStatus)) {
			Alarm alarm = AlarmProvider.getAlarmOfType(
				context.getContentResolver(),
				3);
					
			ServerRequest request = new ServerRequest(4);
			Map<String, Object> param = new HashMap<String, Object>();
			List<Alarm> alarms = new ArrayList<Alarm>();
			if (alarm != null) {
			    alarms.add(alarm);
			}
			param.put("alarms", alarms);
			request.setParams(param);
			MyApplication.submit(request);
		    }
		    if (PrefsUtil.getMode(context)==100) {
			sendDownloadMusic(context);
		    }
		    // Reconnects only when XMPP is enabled and the login user is neither null nor empty.
		    if (application.xmppEnabled&&application.getLoginUser()!=null&&!"".equals(application.getLoginUser())){
		    	/** 重现连接Xmpp IM服务器 */
	    	    Logger.debug("xmpp", "ConnectionReceiver startMsgService");
	    	    XmppManager xmppManager = XmppManager.getInstance(context.getApplicationContext());
	    	    xmppManager.login();
		    }
		}
	    }
	}

    }

}
