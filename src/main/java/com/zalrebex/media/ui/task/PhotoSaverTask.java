/*
 * Compresses and saves a bitmap off the main thread, capturing the bytes written into a byte
 * buffer, and reports the saved path and those bytes to a weakly held listener. A null path means
 * the save failed.
 */
package com.zalrebex.media.ui.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrebex.media.ui.listener.PhotoPreprocessingStateListener;
import com.zalrebex.media.utils.MediaUtils;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public final class PhotoSaverTask extends AsyncTask<Bitmap, Void, String> {

	private final String srcPhotoPath;
	private final WeakReference<PhotoPreprocessingStateListener> listenerRef;
	/**
	 * Written on the background thread in doInBackground and read on the main thread in
	 * onPostExecute; stays null when saving fails.
	 */
	private volatile byte[] photoMD5;				// we don't need to synchronize on this despite using it across threads
	
	public PhotoSaverTask(String srcPhotoPath, PhotoPreprocessingStateListener listener) {
		this.srcPhotoPath = srcPhotoPath;
		listenerRef = new WeakReference<PhotoPreprocessingStateListener>(listener);
	}

	@Override
	protected final String doInBackground(Bitmap... finalPhoto) {
		final int size = 16;		// MD5 is based on a 128-bit number, which are of a known, fixed size in bytes (16 bytes)
		// The size is only the starting capacity; the stream grows if more bytes are written.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
		final String finalPhotoPath = MediaUtils.compressAndSavePhoto(finalPhoto[0], baos);
		if(finalPhotoPath != null) {
			photoMD5 = baos.toByteArray();
		} else {
			Log.e("MediaInfo", "Could not save photo. src: " + srcPhotoPath);
		}
		return finalPhotoPath;
	}

	@Override
	protected final void onPostExecute(final String finalPhotoPath) {
		if(listenerRef != null) {
		    final PhotoPreprocessingStateListener callback = listenerRef.get();
		    if(callback != null) {
		        // Status is derived from the path, so a failed save reports false with a null path
		        // and null bytes.
		        callback.onSaveComplete( (finalPhotoPath != null), finalPhotoPath, photoMD5);
		    }
		}
	}

}
