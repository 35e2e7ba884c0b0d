/*
 * Reads a photo file's EXIF orientation as a clockwise angle, and turns a bitmap by such an angle;
 * the value readDegree returns is the form that rotate takes.
 */
package com.veldalin.clock.activity.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtil {

	/** 照片需要旋转的角度（0/90/180/270） */
	public static int readDegree(String path) {
		try {
			// A missing tag reads as normal; flipped or transposed orientations fall through to
			// the final return 0, as do read errors.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static Bitmap rotate(int degree, Bitmap bitmap) {
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// With the filter flag set, a 90-degree turn of a 4000x3000 bitmap gives a 3000x4000 one.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may hand back the same object, which must not be recycled; otherwise the
		// source is freed, so callers must use only the returned bitmap.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
