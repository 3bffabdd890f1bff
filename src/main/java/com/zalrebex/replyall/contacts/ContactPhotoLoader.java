package com.zalrebex.replyall.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalrebex.replyall.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts phone book photos on image views. Photos are read on a background thread and kept in
 * memory. While paused (during a fling) no new reads start; the views show the default picture
 * until resume reads their photos.
 */
public final class ContactPhotoLoader {

	private static final ExecutorService sReader = Executors.newSingleThreadExecutor();

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final LruCache<Long, Bitmap> mPhotos = new LruCache<Long, Bitmap>(100);
	// Views still waiting for a photo, and the photo ids being read; both used on the main thread only.
	private final Map<ImageView, Long> mPending = new HashMap<ImageView, Long>();
	private final Set<Long> mReading = new HashSet<Long>();
	private boolean mPaused = false;

	public ContactPhotoLoader(Context context) {
		mContext = context;
	}

	/**
	 * Shows the photo with this phone book photo id; an id of 0 or below shows the default picture.
	 */
	public void loadPhoto(ImageView view, long photoId) {
		Bitmap photo = photoId > 0 ? mPhotos.get(photoId) : null;
		if (photo != null) {
			mPending.remove(view);
			view.setImageBitmap(photo);
			return;
		}
		view.setImageResource(R.drawable.ic_contact_picture);
		if (photoId <= 0) {
			mPending.remove(view);
			return;
		}
		mPending.put(view, photoId);
		if (!mPaused)
			readPhoto(photoId);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		for (Long photoId : new HashSet<Long>(mPending.values()))
			readPhoto(photoId);
	}

	private void readPhoto(final long photoId) {
		if (!mReading.add(photoId))
			return;
		sReader.execute(new Runnable() {
			public void run() {
				final Bitmap photo = queryPhoto(photoId);
				mHandler.post(new Runnable() {
					public void run() {
						mReading.remove(photoId);
						if (photo != null)
							mPhotos.put(photoId, photo);
						Iterator<Map.Entry<ImageView, Long>> it = mPending.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<ImageView, Long> waiting = it.next();
							if (waiting.getValue() == photoId) {
								if (photo != null)
									waiting.getKey().setImageBitmap(photo);
								it.remove();
							}
						}
					}
				});
			}
		});
	}

	private Bitmap queryPhoto(long photoId) {
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + " = ?", new String[] { Long.toString(photoId) }, null);
			if (cur != null && cur.moveToFirst()) {
				byte[] data = cur.getBlob(0);
				if (data != null)
					return BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return null;
	}
}
