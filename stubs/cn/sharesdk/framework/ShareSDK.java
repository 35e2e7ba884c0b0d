/* Stand-in for ShareSDK's entry point: a sign-in and share service, not rebuilt; hands out the local platforms. */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	private static final String[] NAMES = { SinaWeibo.NAME, TencentWeibo.NAME, QZone.NAME, Wechat.NAME,
			WechatMoments.NAME, Facebook.NAME, Twitter.NAME };

	/**
	 * Empty here, whereas ShareSDK's initSDK sets up the SDK and its platform settings.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context.getApplicationContext(), name);
	}

	public static Platform[] getPlatformList(Context context) {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = getPlatform(context, NAMES[i]);
		}
		return list;
	}
}
