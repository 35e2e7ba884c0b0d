/*
 * Decodes an image file downsampled by a power of two so that its longer side fits within maxSide.
 */
package com.veldalin.clock.chart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 图片文件的读取
 */
public class ImageUtils {

	/** 按 2 的倍数缩小读入，长边不超过 maxSide；读不了时返回 null */
	public static Bitmap decodeFile(File file, int maxSide) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels; an unreadable file
		// reports -1 sizes, so the loop below leaves the scale at 1.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int scale = 1;
		// Doubles the scale until the reduced longer side fits, using integer division: 3000 px
		// with maxSide 800 gives 4, since 3000/2 = 1500 and 3000/4 = 750.
		while (Math.max(opts.outWidth, opts.outHeight) / scale > maxSide) {
			scale *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}
}
