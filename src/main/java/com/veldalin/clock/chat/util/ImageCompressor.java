/*
 * Prepares an image for sending. When asked to, it decodes the source bounded by maxSize, rotates
 * it by the given degrees and saves it as a JPEG named after the current millisecond in the image
 * directory; it returns that path either way.
 */
package com.veldalin.clock.chat.util;

import android.graphics.Bitmap;

import com.veldalin.clock.activity.util.ExifUtil;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.ImageUtils;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.File;

/**
 * 发送前的图片处理：缩到 maxSize 以内、按角度转正，存为图片目录下的 <毫秒>.jpg
 */
public class ImageCompressor {

	/** process 为 false 时只返回新文件的路径 */
	public static String compress(boolean process, File src, int maxSize, int degree) {
		// The path is chosen before any processing, so with process false the caller still gets a
		// new name but no file is written to it.
		String path = SdCardUtil.getImageDir() + File.separator + System.currentTimeMillis() + ".jpg";
		if (process) {
			Bitmap bitmap = ExifUtil.rotate(degree, ImageUtils.decodeFile(src, maxSize));
			SdCardUtil.saveBitmap(MyApplication.getInstance(), bitmap, path);
		}
		return path;
	}
}
