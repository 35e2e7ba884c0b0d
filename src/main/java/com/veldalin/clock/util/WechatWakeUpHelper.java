package com.veldalin.clock.util;

import android.app.Activity;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.activity.wxapi.WeChatHelper;
import com.veldalin.clock.application.MyApplication;

import java.util.Map;

/**
 * 微信叫醒：把邀请链接发给微信好友，请好友录一段叫醒自己的声音。
 * 参数 from 标明入口（official：发现页），随链接带给服务器。
 */
public class WechatWakeUpHelper {
	private final Activity activity;

	public WechatWakeUpHelper(Activity activity) {
		this.activity = activity;
	}

	public void launch(Map<String, String> params) {
		if (!WeChatHelper.getInstance().getWxApi(activity).isWXAppInstalled()) {
			Toast.makeText(activity, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show();
			return;
		}
		ShareSDK.initSDK(activity);
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.text = activity.getString(R.string.weixin_share_text) + " "
				+ UrlBuilder.buildInviteUrl(MyApplication.getInstance().getLoginUser()) + "&from=" + params.get("from");
		ShareSDK.getPlatform(activity, Wechat.NAME).share(sp);
	}
}
