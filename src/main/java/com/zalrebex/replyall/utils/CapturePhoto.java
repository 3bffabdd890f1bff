package com.zalrebex.replyall.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo with the camera or picks one from the gallery, has it cropped, and keeps the
 * profile picture in the cache. The results come back to the activity's onActivityResult: 8 after
 * the camera, 1 after the gallery (with the picked URI), 2 after cropping (the bitmap in "data").
 */
public final class CapturePhoto {

	private static final String TAG = "CapturePhoto";

	/** The image to crop: the camera's temporary file, or the URI picked from the gallery. */
	public Uri imageCaptureUri = null;

	private final Activity mActivity;

	public CapturePhoto(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Asks whether to take a new photo or to choose one from the gallery.
	 */
	public final void showOptions() {
		final String[] items = { "Take photo", "Choose from gallery" };
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Select photo");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					imageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
							"tmp_profile_" + System.currentTimeMillis() + ".jpg"));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri);
					mActivity.startActivityForResult(intent, 8);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					mActivity.startActivityForResult(intent, 1);
				}
			}
		});
		builder.show();
	}

	/**
	 * Crops imageCaptureUri to a square picture that is returned as a bitmap.
	 */
	public final void doCrop() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageCaptureUri, "image/*");
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		mActivity.startActivityForResult(intent, 2);
	}

	/**
	 * Saves the bitmap as the cached profile picture (profilepic.jpg, read back through
	 * FileStore.getFileFromCache). Returns false when it could not be written.
	 */
	public final boolean saveInCache(Bitmap bitmap) {
		File file = new File(mActivity.getCacheDir(), "profilepic.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "saveInCache: ", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
