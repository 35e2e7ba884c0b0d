package com.veldalin.clock.util;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;

/**
 * 分享圣诞活动页到微信：moments 为 true 时分享到朋友圈，否则分享给好友
 */
public class ShareHelper {
	private final Context context;
	private final boolean moments;

	public ShareHelper(Context context, boolean moments) {
		this.context = context;
		this.moments = moments;
	}

	public void share() {
		ShareSDK.initSDK(context);
		Platform platform = ShareSDK.getPlatform(context, moments ? WechatMoments.NAME : Wechat.NAME);
		Platform.ShareParams params = new Platform.ShareParams();
		params.text = context.getString(R.string.christmas_check_share) + " "
				+ UrlBuilder.getChristmasCheckUrl(MyApplication.getInstance().getOpenId());
		platform.share(params);
	}
}
