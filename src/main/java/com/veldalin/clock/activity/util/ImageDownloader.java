/*
 * Process-wide singleton that fetches a drawable from a URL on MyApplication's executor and keeps
 * it under a soft reference keyed by URL, so the memory can be reclaimed under pressure.
 * loadDrawable either answers from the cache at once or returns null and later calls back on the
 * main thread through a Handler bound to the main Looper.
 */
package com.veldalin.clock.activity.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.veldalin.clock.application.MyApplication;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载网络图片，并在内存中缓存
 */
public class ImageDownloader {
	private static ImageDownloader instance;
	/**
	 * Guarded by synchronizing on the map itself, because lookups run on the caller's thread while
	 * inserts run on the worker thread.
	 */
	private final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable drawable, String url);
	}

	public static synchronized ImageDownloader getInstance() {
		if (instance == null) {
			instance = new ImageDownloader();
		}
		return instance;
	}

	/** 已缓存时直接返回图片；否则返回 null，下载完后在主线程回调 */
	public Drawable loadDrawable(final String url, final ImageCallback callback) {
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(url);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		MyApplication.execute(new Runnable() {
			public void run() {
				Drawable d = null;
				try {
					InputStream in = new URL(url).openStream();
					d = Drawable.createFromStream(in, url);
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Failed downloads are not cached, so the next request for the same url tries the
				// network again.
				if (d != null) {
					synchronized (cache) {
						cache.put(url, new SoftReference<Drawable>(d));
					}
				}
				final Drawable drawable = d;
				// The callback always runs, with a null drawable when the download failed, so
				// callers must handle null.
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, url);
					}
				});
			}
		});
		return null;
	}
}
