/*
 * Receives the WeChat SDK's callback intents and hands them to the shared API object, which then
 * calls back onReq or onResp. A successful auth response either starts a background bind with the
 * openId and code, when the static bindRequested flag was set, or forwards both to LoginActivity.
 * Every path ends by finishing this activity.
 */
package com.veldalin.clock.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.veldalin.clock.activity.AccountManagerBindActivity;
import com.veldalin.clock.activity.LoginActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.AccountUtil;

/**
 * 微信回调的界面: 授权结果在绑定帐号时交给后台绑定 (类型 "8"), 否则交给登录界面做第三方登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	// AccountManagerBindActivity 在发出授权请求前置为 true
	public static boolean bindRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest callback when the running activity is
		// reused.
		setIntent(intent);
		handle(intent);
	}

	private void handle(Intent intent) {
		// handleIntent returns false for an intent it cannot parse; no callback will follow, so
		// the screen closes here.
		if (!WeChatHelper.getInstance().getWxApi(this).handleIntent(intent, this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// The flag is read and cleared before any check, so a failed or unrelated response still
		// resets it and the next login is not taken for a bind.
		boolean bind = bindRequested;
		bindRequested = false;
		if (resp.errCode != BaseResp.ERR_OK || !(resp instanceof SendAuth.Resp)) {
			finish();
			return;
		}
		String code = ((SendAuth.Resp) resp).code;
		if (bind) {
			new BindTask().execute(resp.openId, code);
			return;
		}
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running LoginActivity through onNewIntent instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("wx_openid", resp.openId);
		intent.putExtra("wx_code", code);
		startActivity(intent);
		finish();
	}

	class BindTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Runs off the main thread; params are openId then code, in the order passed to
			// execute.
			return Boolean.valueOf(AccountUtil.bind(params[0], "8", params[1]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Toast.makeText(WXEntryActivity.this, result.booleanValue() ? R.string.bind_success : R.string.bind_error,
					Toast.LENGTH_LONG).show();
			// 回到绑定界面, 它在 onNewIntent 里刷新绑定状态
			Intent intent = new Intent(WXEntryActivity.this, AccountManagerBindActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}
}
