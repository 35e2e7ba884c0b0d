/*
 * Shows the logged-in user's wake-up map web page in a ProgressWebView and lets the user share a
 * picture of it. onCreate loads the map URL with JavaScript enabled. The share text in the top bar
 * takes the WebView's drawing cache, saves it as a JPEG through saveBitmap and hands the file path
 * to PlatformShareHelper tagged "wakemap".
 */
package com.veldalin.clock.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.tools.PlatformShareHelper;
import com.veldalin.clock.view.ProgressWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WakeMapActivity extends Base_MainActivity implements OnClickListener {

	ProgressWebView webView;

	/**
	 * Writes the bitmap as JPEG at quality 100 to a fixed name, replacing any earlier file. It
	 * returns the absolute path, or null when there is no picture, the SD card is not mounted or the
	 * write fails.
	 */
	private String saveBitmap(Bitmap bitmap) {
		String imageDir = null;
		FileOutputStream out = null;
		if (bitmap != null && SdCardUtil.isAvailable()) {
			imageDir = SdCardUtil.getImageDir();
			String filePath =null;
			File fileImage = null;
			try {
				// With a fixed file name, each share overwrites the image saved by the previous
				// one.
				fileImage = new File(imageDir, "wsclock_1.jpg");
				if (fileImage != null) {
					if (fileImage.exists())
						fileImage.delete();
				}
				out = new FileOutputStream(fileImage);
				if (out != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					// The path is set only after compress and flush finish, so an IOException on
					// the way leaves it null.
					filePath = fileImage.getAbsolutePath();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The stream is closed in finally so that it is released even when compress or
				// flush throws.
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
			return filePath;
		} else {
			return null;
		}
	}

	private void initViews() {
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		TextView rightText = (TextView) findViewById(R.id.TextRight);
		rightText.setClickable(true);
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(getResources().getString(R.string.share));
		rightText.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.TextTitle);
		titleText.setText(getResources().getString(R.string.we_wakeup_map));
	}

	/**
	 * The saved image comes from the WebView's drawing cache, built just before, so it shows what
	 * the WebView currently draws.
	 */
	private String captureScreenshot() {
		Display display = getWindowManager().getDefaultDisplay();
		Bitmap bitmap = Bitmap.createBitmap(display.getWidth(),
				display.getHeight(), Bitmap.Config.ARGB_8888);
		webView.setDrawingCacheEnabled(true);
		webView.buildDrawingCache();
		return this.saveBitmap(webView.getDrawingCache());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.TextRight:
			String localPath = captureScreenshot();
			PlatformShareHelper shareHelper = new PlatformShareHelper(this, null);
			Map parameter = new HashMap();
			// If the save failed, the share still goes ahead, just without a localpath entry.
			if (localPath != null)
				parameter.put("localpath", localPath);
			parameter.put("from", "wakemap");
			shareHelper.share(parameter);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakemap);
		initViews();
		webView = (ProgressWebView) findViewById(R.id.webView1);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MapWebViewClient(this));
		Log.d("info",
				"url==" + UrlBuilder.build("/alarmmap/?userid=")
						+ this.app.getLoginUser());
		// The login user is appended directly after "userid=" in the URL that UrlBuilder returns.
		webView.loadUrl(UrlBuilder.build("/alarmmap/?userid=")
				+ this.app.getLoginUser());
	}

	/** 地图页里的链接仍在本页打开 */
	static class MapWebViewClient extends WebViewClient {
		WakeMapActivity activity;

		MapWebViewClient(WakeMapActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in the same view and returning true tells the WebView the navigation
			// has been handled, so it is not passed on to another app.
			view.loadUrl(url);
			return true;
		}
	}
}
