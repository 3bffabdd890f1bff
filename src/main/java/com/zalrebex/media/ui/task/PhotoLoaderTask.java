/*
 * Decodes and scales a photo off the main thread and hands the bitmap, or null on failure, to a
 * listener held only weakly, so a pending task does not keep that listener reachable.
 */
package com.zalrebex.media.ui.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrebex.media.ui.listener.PhotoPreprocessingStateListener;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.MediaUtils.MediaSource;

import java.lang.ref.WeakReference;

public final class PhotoLoaderTask extends AsyncTask<Integer, Void, Bitmap> {

	private final String photoPath; 
	private final MediaSource photoSource;
	private final WeakReference<PhotoPreprocessingStateListener> listenerRef;
	
	public PhotoLoaderTask(String photoPath, MediaSource photoSource, PhotoPreprocessingStateListener listener) {
		this.photoPath = photoPath;
		this.photoSource = photoSource;
		listenerRef = new WeakReference<PhotoPreprocessingStateListener>(listener);
	}

	@Override
	protected final Bitmap doInBackground(Integer... photoPreviewSize) {
		Bitmap tmpPhoto;
		try {
			tmpPhoto = (photoSource == MediaSource.VIEWER) ?
					MediaUtils.scalePhotoToView(photoPath, photoPreviewSize[0], photoPreviewSize[1]) :
					MediaUtils.scalePhotoToFixedDimensions(photoPath);
		} catch(Exception e) {
			// Any failure is logged and becomes a null result, which onPostExecute reports as
			// status false.
			Log.e("MediaInfo", "Could not load photo: " + photoPath + ", src: " + photoSource, e);
			tmpPhoto = null;
		}
		return tmpPhoto;
	}
    
    protected final void onPostExecute(final Bitmap loadedPhoto) {
		if(listenerRef != null) {
	        final PhotoPreprocessingStateListener callback = listenerRef.get();
	        // If the listener has been collected, the result is dropped.
	        if(callback != null) {
		        callback.onLoadComplete( (loadedPhoto!=null), loadedPhoto);
	        }
		}
    }

}
