/*
 * Starts the camera, gallery and crop activities used to choose an avatar, all from one Activity.
 * Each method only launches an intent, so the caller's onActivityResult has to dispatch on the
 * request code and chain the steps, for example by feeding a 3022 pick result into cropPhoto.
 */
package com.veldalin.clock.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/** 选头像：拍照(请求码 1)、从相册选(3022)、裁剪(3025)，结果回到调用的 Activity 的 onActivityResult */
public class AvatarPicker {

	/**
	 * Every intent is started from this Activity, so results return to it and not to this object.
	 */
	private final Activity activity;

	public AvatarPicker(Activity activity) {
		this.activity = activity;
	}

	/** 拍照，照片写到 output */
	public void takePhoto(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, 1);
	}

	/** 从相册选图；选中的图由调用者在 3022 的结果里裁剪到 output */
	public void pickPhoto(Uri output) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		activity.startActivityForResult(intent, 3022);
	}

	/** 把 input 裁成 size x size 的正方形 JPEG，写到 output */
	public void cropPhoto(Uri input, Uri output, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(input, "image/*");
		intent.putExtra("crop", "true");
		// Equal aspect values keep the crop frame square, which matches the size x size output.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		activity.startActivityForResult(intent, 3025);
	}
}
