package com.veldalin.clock.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.veldalin.clock.activity.EditPageActivity;
import com.veldalin.clock.activity.R;

import java.util.Map;

/**
 * 分享：选一个平台，再到编辑页（EditPageActivity）编辑文字后分享。
 * 参数：musicuri 声音地址，photo 图片地址，localpath 本地图片
 */
public class PlatformShareHelper {
	private static final String[] PLATFORMS = { SinaWeibo.NAME, TencentWeibo.NAME, Facebook.NAME, Twitter.NAME };
	private final Activity activity;

	public PlatformShareHelper(Activity activity, View anchor) {
		this.activity = activity;
	}

	public void share(final Map<String, String> params) {
		String[] names = { activity.getString(R.string.share_to_sina_weibo),
				activity.getString(R.string.share_to_tencent_weibo), activity.getString(R.string.share_to_facebook),
				activity.getString(R.string.share_to_twitter) };
		new AlertDialog.Builder(activity).setTitle(R.string.share_to)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String text = activity.getString(R.string.share_content);
						if (params.get("musicuri") != null) {
							text = text + " " + params.get("musicuri");
						}
						Intent intent = new Intent(activity, EditPageActivity.class);
						intent.putExtra("platform", PLATFORMS[which]);
						intent.putExtra("photo", params.get("photo"));
						intent.putExtra("localpath", params.get("localpath"));
						intent.putExtra("text", text);
						activity.startActivity(intent);
					}
				}).show();
	}
}
