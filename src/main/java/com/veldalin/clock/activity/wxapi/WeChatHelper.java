/*
 * Lazily creates the SDK API object, registers the app with it, and sends the login auth request
 * through it.
 */
package com.veldalin.clock.activity.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录: 向微信注册本应用并发出授权请求, 微信的答复回到 WXEntryActivity
 */
public class WeChatHelper {
	// 微信开放平台分配的 AppID
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private static WeChatHelper instance;
	private IWXAPI api;

	public static synchronized WeChatHelper getInstance() {
		if (instance == null) {
			instance = new WeChatHelper();
		}
		return instance;
	}

	public void register(Context context) {
		// Each call builds and registers a new API object, replacing any earlier one.
		api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID);
		api.registerApp(APP_ID);
	}

	public IWXAPI getWxApi(Context context) {
		if (api == null) {
			register(context);
		}
		return api;
	}

	/**
	 * Call register or getWxApi first; this method uses api without creating it. The state value
	 * comes back with the reply.
	 */
	public void sendAuthRequest() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "login";
		api.sendReq(req);
	}
}
