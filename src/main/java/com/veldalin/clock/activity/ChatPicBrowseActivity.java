/*
 * Shows one chat picture full screen. When the "url" extra is null or empty, the picture is
 * decoded from the "localpath" file; otherwise it is fetched through ImageDownloader, and
 * ChatPicLoadCallback hides the progress bar when it is invoked. Any touch closes the screen, and
 * onDestroy recycles a bitmap decoded from a local file.
 */
package com.veldalin.clock.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.veldalin.clock.activity.util.ImageDownloader;

import java.io.FileInputStream;
import java.io.IOException;

public class ChatPicBrowseActivity extends Base_MainActivity {

	ProgressBar progressBar;
	Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, which Android enforces by
		// throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chatpicbrowser);
		progressBar = (ProgressBar) findViewById(R.id.pb);
		ImageView view = (ImageView) findViewById(R.id.img);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		if(url==null||"".equals(url)){
			String localPath = intent.getStringExtra("localpath");
			
			// try-with-resources closes the stream. A missing file throws FileNotFoundException,
			// which shows the toast and leaves the screen open.
			try (FileInputStream in = new FileInputStream(localPath)) {
				bitmap = BitmapFactory.decodeStream(in);
				view.setImageBitmap(bitmap);
				progressBar.setVisibility(View.GONE);
			} catch (IOException e) {
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.not_found_picture),
						Toast.LENGTH_LONG).show();
				return;
			} catch(java.lang.OutOfMemoryError e){
				// On OutOfMemoryError the view stays empty and only a garbage collection is
				// requested.
				System.gc();
			}
		}else {		
			Drawable drawable = ImageDownloader.getInstance().loadDrawable(url, new ChatPicLoadCallback(this,view));
			// A non-null return is shown at once; otherwise the image appears only when the
			// callback is invoked.
			if (drawable != null) {
				view.setImageDrawable(drawable);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressBar != null) {
			if(progressBar.isShown()){
				progressBar.setVisibility(View.GONE);
			}
		}
		// Only the locally decoded bitmap is recycled, and drawables from ImageDownloader are left
		// alone; the isRecycled check prevents a second recycle.
		if (bitmap != null&&!bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event that reaches the activity, including the first down event, finishes
		// it.
		finish();
		return super.onTouchEvent(event);
	}

	

	/** 下载完成：显示图片，收起进度；下载不了时提示 */
	static class ChatPicLoadCallback implements ImageDownloader.ImageCallback {
		private final ChatPicBrowseActivity activity;
		private final ImageView view;

		ChatPicLoadCallback(ChatPicBrowseActivity activity, ImageView view) {
			this.activity = activity;
			this.view = view;
		}

		public void imageLoaded(Drawable drawable, String url) {
			// Hides the progress bar whether or not the download produced a drawable.
			activity.progressBar.setVisibility(View.GONE);
			if (drawable != null) {
				view.setImageDrawable(drawable);
			} else {
				Toast.makeText(activity, R.string.not_found_picture, Toast.LENGTH_LONG).show();
			}
		}
	}
}
