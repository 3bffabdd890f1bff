/*
 * Callbacks the photo loader and saver tasks use to report their results, with status false on
 * failure.
 */
package com.zalrebex.media.ui.listener;

import android.graphics.Bitmap;

public interface PhotoPreprocessingStateListener {

	public void onSaveComplete(final boolean status, final String destPhotoPath, final byte[] finalPhotoByteArray);
	public void onLoadComplete(final boolean status, final Bitmap photo);
}
