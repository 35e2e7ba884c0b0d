package com.veldalin.clock.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.veldalin.clock.activity.util.UrlBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SdCardUtil {

	/** SD 卡是否可用 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** 目录不存在时创建 */
	public static File getOrCreateDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getImageDir() {
		return getOrCreateDir(getRootPath() + UrlBuilder.IMAGE_DIR).getPath();
	}

	/** 新头像文件的路径 */
	public static String createAvatarPath(Context context) {
		return new File(context.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg").getPath();
	}

	public static void saveBitmap(Context context, Bitmap bitmap, String path) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
