/*
 * Editing screen that shares an invite text to Sina or Tencent Weibo through ShareSDK. onCreate
 * builds the invite URL from the logged-in user before initViews puts it into the default text,
 * which the user may edit. The right button sends whatever the box holds at that moment. ShareSDK
 * reports the result through the PlatformActionListener callbacks, each of which posts a code (1
 * done, 2 error, 3 cancelled) to ShareHandler, which shows a toast. The "platform" intent extra
 * picks both the title and the share target; any other value sets no title and shares nothing.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.Logger;

import java.util.HashMap;

/**
 * 微博分享编辑页面：如果直接点发送则把默认的文字发出去。如果修改了输入框里面的文字，
 * 则把输入框里面的文字发出去
 */
public class WeiboEditPageActivity extends Base_MainActivity implements
		OnClickListener, PlatformActionListener {

	/**
	 * Set in onCreate before initViews, which embeds it in the default share text.
	 */
	private String inviteCode = "";
	private String platform;
	private EditText contentEdit;

	/**
	 * Assigned in onCreate before initViews, which reads string resources through it.
	 */
	Context context;
	/**
	 * Created by the field initializer, so the share callbacks can post to it as soon as the
	 * activity exists.
	 */
	private Handler handler = new ShareHandler(this);

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		ShareSDK.initSDK(this);
		Intent intent = getIntent();
		platform = intent.getStringExtra("platform");

		String shareText = "求小伙伴们叫我起床，扫描此二维码（" + inviteCode
				+ "）后直接录音，我明早就会被你的声音叫醒哦。";

		contentEdit = (EditText) findViewById(R.id.content);
		ImageView imageView = (ImageView) findViewById(R.id.shareimg);
		imageView.setVisibility(View.GONE);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		ImageView leftButtonImage = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImage.setBackgroundResource(R.drawable.selector_topbar_back);

		LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);

		ImageView rightButtonImage = (ImageView) findViewById(R.id.rightButtonImg);
		rightButtonImage.setVisibility(View.VISIBLE);
		rightButtonImage.setBackgroundResource(R.drawable.selector_topbar_ok);

		TextView title = (TextView) findViewById(R.id.TextTitle);
		if (SinaWeibo.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_sina_weibo));
		} else if (TencentWeibo.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_tencent_weibo));
		}

		// Pre-fills the box; the send button reads the box at send time, so the user's edits
		// replace this text.
		contentEdit.setText(shareText);
	}

	/*****
	 * 分享内容到新浪或者腾讯微博
	 */
	private void shareContent() {
		// Initialises ShareSDK again before each share, then takes the current text of the box.
		ShareSDK.initSDK(this);
		String text = contentEdit.getText().toString();
		if (SinaWeibo.NAME.equals(platform)) {
			// 新浪微博
			SinaWeibo.ShareParams shareParams = new SinaWeibo.ShareParams();
			shareParams.text = text;
			// Registers this activity as the listener, so the result comes back through
			// onComplete, onError or onCancel.
			Platform sina = ShareSDK.getPlatform(this, SinaWeibo.NAME);
			sina.setPlatformActionListener(this); // 设置分享事件回调
			// 执行分享
			sina.share(shareParams);
		} else if (TencentWeibo.NAME.equals(platform)) {
			TencentWeibo.ShareParams shareParams = new TencentWeibo.ShareParams();
			shareParams.text = text;
			Platform weibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
			weibo.setPlatformActionListener(this); // 设置分享事件回调
			// 执行分享
			weibo.share(shareParams);
		}
	}
	
	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Only posts code 1; the callbacks themselves touch no views.
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Logger.log("twitter", t.getMessage());
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		handler.sendEmptyMessage(3);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.rightButton:
			shareContent();
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		inviteCode = UrlBuilder.buildInviteUrl(((MyApplication)this.getApplicationContext()).getLoginUser());
		setContentView(R.layout.editpage);
		initViews();

	}


	/** 分享结果：1 成功，2 失败，3 取消 */
	static class ShareHandler extends Handler {
		private final WeiboEditPageActivity activity;

		ShareHandler(WeiboEditPageActivity activity) {
			// Bound to the main looper, so the toast is shown from the main thread whichever
			// thread posts the result.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Maps 1 to success and 2 to failure; any other code, including 3, shows the cancel
			// text.
			int text = msg.what == 1 ? R.string.shared_success : msg.what == 2 ? R.string.shared_failed
					: R.string.shared_cancel;
			Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
		}
	}
}
