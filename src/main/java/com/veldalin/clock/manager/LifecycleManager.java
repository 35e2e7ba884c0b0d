package com.veldalin.clock.manager;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 界面关闭时释放图片占用的内存
 */
public class LifecycleManager {
	private static LifecycleManager instance;

	public static synchronized LifecycleManager getInstance(Context context) {
		if (instance == null) {
			instance = new LifecycleManager();
		}
		return instance;
	}

	public void release() {
		ImageLoader.getInstance().clearMemoryCache();
	}
}
