/*
 * Lets the user edit a text and share it, with an image, to one of four ShareSDK platforms chosen
 * by the "platform" extra. The preview image comes from the "localpath" file when one is given,
 * and otherwise from the "photo" URL. For Facebook and Twitter, the photo URL is downloaded on a
 * background thread into a cache file whose path becomes imagePath, and only that path is shared.
 * Share results arrive through the PlatformActionListener callbacks, which post codes to the
 * handler so the toast is shown from the handler's thread.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.veldalin.clock.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

public class EditPageActivity extends Base_MainActivity implements
		OnClickListener, PlatformActionListener {

	private EditText content;
	/**
	 * Replaced by the "photo" extra in initViews, so it can become null.
	 */
	private String photoUrl = "";
	/**
	 * Written by ShareImageThread once a download finishes; it stays null until then. A Facebook
	 * or Twitter share made before that goes out with text only.
	 */
	String imagePath;
	Context context;
	private Bitmap bitmap;
	private String platform;
	private String localPath = null;
	
	/**
	 * Code 1 means success, 2 failure and 3 cancel; each shows the matching toast.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 1:
				Toast.makeText(EditPageActivity.this,
						R.string.shared_success, Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				Toast.makeText(EditPageActivity.this,
						R.string.shared_cancel, Toast.LENGTH_LONG)
						.show();
				break;
			case 2:
				Toast.makeText(EditPageActivity.this,
						R.string.shared_failed, Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editpage);
		context = this;
		initViews();
	}

	/**
	 * Reads the extras and sets the title for the platform. Only Facebook and Twitter start the
	 * image download, because only they share from imagePath. A platform name that matches none of
	 * the four leaves the title unset.
	 */
	private void initViews() {
		ShareSDK.initSDK(this);
		platform = getIntent().getStringExtra("platform");
		photoUrl = getIntent().getStringExtra("photo");
		localPath = getIntent().getStringExtra("localpath");
		String text = getIntent().getStringExtra("text");
		content = (EditText) findViewById(R.id.content);
		ImageView image = (ImageView) findViewById(R.id.shareimg);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.leftButton);
		backLayout.setOnClickListener(this);
		ImageView backImg = (ImageView) findViewById(R.id.leftButtonImg);
		backImg.setBackgroundResource(R.drawable.selector_topbar_back);
		LinearLayout doneLayout = (LinearLayout) findViewById(R.id.rightButton);
		doneLayout.setOnClickListener(this);
		ImageView doneImg = (ImageView) findViewById(R.id.rightButtonImg);
		doneImg.setVisibility(View.VISIBLE);
		doneImg.setBackgroundResource(R.drawable.selector_topbar_ok);
		TextView title = (TextView) findViewById(R.id.TextTitle);
		if (SinaWeibo.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_sina_weibo));
			
		} else if (TencentWeibo.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_tencent_weibo));

		} else if (Facebook.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_facebook));
			loadImage(photoUrl);
		} else if (Twitter.NAME.equals(platform)) {
			title.setText(context.getResources().getString(
					R.string.share_to_twitter));
			loadImage(photoUrl);
		}
		content.setText(text);
		// A local file takes priority over the URL for the preview. The catch covers any Throwable
		// thrown while decoding, including errors.
		if(localPath != null){
			try {
				bitmap = BitmapFactory.decodeFile(localPath);
				image.setImageBitmap(bitmap);
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}else{
			ImageLoader.getInstance().displayImage(photoUrl, image);
		}
	}

	/**
	 * Starts a fresh share each time. Sina and Tencent send the photo URL, plus the local file
	 * when one is given; Twitter and Facebook send only the downloaded imagePath. An unknown
	 * platform shares nothing.
	 */
	private void share() {
		ShareSDK.initSDK(this);
		String text = content.getText().toString();
		if (SinaWeibo.NAME.equals(platform)) {
			SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
			sp.text = text;
			sp.imageUrl = photoUrl;
			if(localPath != null)
				sp.imagePath = localPath;
			Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
			weibo.setPlatformActionListener(this);
			// The outcome comes back later through onComplete, onError or onCancel on this
			// activity.
			weibo.share(sp);

		} else if (TencentWeibo.NAME.equals(platform)) {
			TencentWeibo.ShareParams sp = new TencentWeibo.ShareParams();
			sp.imageUrl = photoUrl;
			if(localPath != null)
				sp.imagePath = localPath;
			sp.text = text;
			Platform weibo = ShareSDK.getPlatform(this, TencentWeibo.NAME);
			weibo.setPlatformActionListener(this);

			weibo.share(sp);
		} else if (Twitter.NAME.equals(platform)) {
			Twitter.ShareParams sp = new Twitter.ShareParams();
			sp.text = text;
			if (null != imagePath) {
				sp.imagePath = imagePath;
			}
			Platform twitter = ShareSDK.getPlatform(this, Twitter.NAME);
			twitter.setPlatformActionListener(this);

			twitter.share(sp);
		} else if (Facebook.NAME.equals(platform)) {
			Facebook.ShareParams sp = new Facebook.ShareParams();
			sp.text = text;
			if (null != imagePath) {

				sp.imagePath = imagePath;
			}
			Platform facebook = ShareSDK.getPlatform(this, Facebook.NAME);

			facebook.setPlatformActionListener(this);

			facebook.share(sp);
		}

	}

	/**
	 * Does nothing for a null or empty URL; otherwise each call starts a new download thread.
	 */
	public void loadImage(final String photoUrl) {
		if (photoUrl == null || "".equals(photoUrl)) {
			return;
		}
		new ShareImageThread(this, photoUrl).start();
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
			share();
			break;
		default:
			break;
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap res) {

		handler.sendEmptyMessage(1);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Logger.log("twitter", t.getMessage());
		handler.sendEmptyMessage(2);
	}
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Frees the bitmap decoded from localPath; it stays null when the preview came from the
	    // URL.
	    if((null != bitmap)&&(!bitmap.isRecycled())){
	    	bitmap.recycle();
	    	bitmap = null;
	    }
	}

	/** 把网络图片下载到缓存目录，下载好后 imagePath 指向它（Facebook、Twitter 分享用） */
	static class ShareImageThread extends Thread {
		private final EditPageActivity activity;
		private final String url;

		ShareImageThread(EditPageActivity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		@Override
		public void run() {
			// The name includes the current time in milliseconds, so each download gets its own
			// cache file.
			File file = new File(activity.getCacheDir(), "share_" + System.currentTimeMillis() + ".jpg");
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				// read blocks until at least one byte is available or returns -1 at end of stream,
				// which ends the copy.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				// Set only after the whole file has been written, so a share never picks up a
				// partial file; an IOException leaves the field unchanged.
				activity.imagePath = file.getPath();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
