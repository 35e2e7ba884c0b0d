package com.veldalin.clock.util;

import android.content.Context;

import java.io.File;

/**
 * 退出登录时清除本地缓存文件
 */
public class DataCleaner {

	public static void clean(Context context) {
		delete(context.getCacheDir());
		delete(context.getExternalCacheDir());
	}

	private static void delete(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				delete(f);
			}
			f.delete();
		}
	}
}
