/*
 * Background task that records whether a sync is still pending and then submits ServerRequest 1 to
 * the application. Callers must pass a Context and then a Boolean, or the casts in doInBackground
 * throw.
 */
package com.veldalin.clock.data;

import android.content.Context;
import android.os.AsyncTask;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.model.ServerRequest;
import com.veldalin.clock.util.PrefsUtil;

/**
 * 与服务器同步：params 为 (Context, Boolean 是否仍待同步)，和网络恢复时（ConnectionReceiver）一样提交请求 1
 */
public class SyncTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		Context context = (Context) params[0];
		PrefsUtil.setSyncPending(context, (Boolean) params[1]);
		MyApplication.submit(new ServerRequest(1));
		return null;
	}
}
