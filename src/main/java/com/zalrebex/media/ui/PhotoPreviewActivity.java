/*
 * Shows a photo chosen by path and, unless it was opened from the viewer, lets the user send it.
 * setupView reads the source and path from the launching intent, wires the two buttons, and starts
 * a PhotoLoaderTask once the ImageView has been laid out. onLoadComplete puts the bitmap on screen
 * and enables sending. Sending hands the loaded bitmap to a PhotoSaverTask, whose onSaveComplete
 * packs the paths, source and returned bytes into the result intent and closes the screen.
 */
package com.zalrebex.media.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.ui.listener.PhotoPreprocessingStateListener;
import com.zalrebex.media.ui.task.PhotoLoaderTask;
import com.zalrebex.media.ui.task.PhotoSaverTask;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.MediaUtils.MediaSource;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.ui.BaseActivity;

public class PhotoPreviewActivity extends BaseActivity implements PhotoPreprocessingStateListener {

	private String srcPhotoPath;
	private MediaSource photoSource;
	private MediaFileInfoTuple srcMediaInfo;
	private ImageView photoView;
	private Button cancelBtn;
	private Button sendBtn;
	/**
	 * Kept only for non-viewer sources; sendClickListener passes this bitmap to PhotoSaverTask.
	 */
	private Bitmap photoBitmap;
	/**
	 * Set on the first layout pass so that later passes do not start another load.
	 */
	private boolean photoLoadingStarted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_preview);
	}

	@Override
	public void onBackPressed() {
		// Viewer sessions always close with result code 3 and all others with RESULT_CANCELED; the
		// cancel button follows the same rule.
		setResult( (photoSource != MediaUtils.MediaSource.VIEWER) ? RESULT_CANCELED : 3);
		super.onBackPressed();
	}

	/* ************************************************ */
	/* *********   Event-handling methods *************/
	/* ************************************************ */
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult( (photoSource != MediaUtils.MediaSource.VIEWER) ? RESULT_CANCELED : 3);
			finish();
		}
	};

	View.OnClickListener sendClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(photoSource != MediaSource.VIEWER) {
				new PhotoSaverTask(srcPhotoPath, PhotoPreviewActivity.this).execute(photoBitmap);
				// Both buttons stay disabled until onSaveComplete sets the result and finishes, so
				// a second tap cannot start a second save or cancel mid-save.
				sendBtn.setEnabled(false);
				cancelBtn.setEnabled(false);
			} else {
				finish();
			}
		}
	};

	@Override
	public final void setupView() {
		cancelBtn = (Button) findViewById(R.id.cancelPhotoBtn);
		cancelBtn.setOnClickListener(cancelClickListener);
		sendBtn = (Button) findViewById(R.id.sendPhotoBtn);
		sendBtn.setOnClickListener(sendClickListener);
		// Stays disabled until onLoadComplete reports a loaded bitmap.
		sendBtn.setEnabled(false);
		
		final Intent intent = getIntent();
		// Enum valueOf throws when the extra is missing or names no MediaSource constant.
		photoSource = MediaSource.valueOf(intent.getStringExtra("com.zalrebex.media.PHOTO_SOURCE"));
		if(photoSource == MediaSource.VIEWER) {
			srcMediaInfo = new MediaFileInfoTuple();
			// In viewer mode the path comes from the passed media info, and the send button is
			// hidden, leaving only a close button.
			srcMediaInfo.setContent( (ContentValues) intent.getParcelableExtra("com.zalrebex.media.MEDIA_INFO") );
			srcPhotoPath = srcMediaInfo.getAbsoluteFileName();
			cancelBtn.setText(R.string.photo_view_content_description_close_button);
			sendBtn.setVisibility(View.GONE);
		} else {
			srcPhotoPath = intent.getStringExtra("com.zalrebex.media.SRC_PHOTO_PATH");
			if( !MediaUtils.getContentType(srcPhotoPath).startsWith("image/") ) {
				// A path whose content type does not begin with "image/" ends the screen with
				// result code 1; returning here skips the layout listener, so no load starts.
				setResult(1);
				finish();
				return;
			}
		}
		
		photoView = ((ImageView) findViewById(R.id.photoView));
		// Execute loading after parent layout is set up and known final dimensions of the ImageView are known.
		photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// The global layout listener is never removed and fires on every layout pass, so
				// this flag limits loading to one task, sized by the first measured width and
				// height.
				if(!photoLoadingStarted) {
					photoLoadingStarted = true;
					new PhotoLoaderTask(srcPhotoPath, photoSource, PhotoPreviewActivity.this)
							.execute(photoView.getWidth(), photoView.getHeight() );
				}
			}
		});
	}
	
	public final void onLoadComplete(final boolean status, final Bitmap photo) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					// When the load fails nothing changes, so the send button stays disabled.
					if(status) {
						photoView.setImageBitmap(photo);
						if(photoSource != MediaUtils.MediaSource.VIEWER) {
							photoBitmap = photo;
							sendBtn.setEnabled(true);
						}
					}
				}
			});
		} catch(Exception e) {
			Log.e(TAG, "Could not call onLoadComplete of PhotoLoaderTask for Bitmap " + photo + " with status  " + status, e );
	   	}
	}

	public final void onSaveComplete(boolean status, String destPhotoPath, byte[] photoMD5) {
		if(photoSource != MediaUtils.MediaSource.VIEWER) {
			final Intent in = new Intent();
			// If the save failed, the caller gets the source path back under both keys with result
			// code 2, and the byte array may be null.
			in.putExtra("com.zalrebex.media.PHOTO_PATH", status ? destPhotoPath : srcPhotoPath);
			in.putExtra("com.zalrebex.media.SRC_PHOTO_PATH", srcPhotoPath);
			in.putExtra("com.zalrebex.media.PHOTO_SOURCE", photoSource.name() );
			in.putExtra("com.zalrebex.media.PHOTO_MD5", photoMD5);
			setResult(status ? RESULT_OK : 2, in);
		} else {
			setResult(3);
		}
		finish();
	}

	@Override
	public final String getCurrentScreen() {
		return "PhotoPreviewActivity";
	}
	
}
