package com.zalrebex.replyall.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URLs over HTTP on background threads and keeps them in a memory cache
 * shared by all loaders, so a list row shows its picture at once the next time it is bound.
 */
public final class ImageLoader {

	/**
	 * Told of the fetched image (null if it could not be loaded), on the main thread.
	 */
	public interface RemoteImageLoader {
		void onLoad(Bitmap bitmap);
	}

	private static final String TAG = "ImageLoader";

	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The URL each view was last asked to show, so a recycled row never gets an older row's image.
	 */
	private final Map<ImageView, String> mImageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
	}

	/**
	 * Shows the image of url in imageView: at once when cached, otherwise once it has been fetched.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		String previousUrl = mImageViews.put(imageView, url);
		if (previousUrl != null && !previousUrl.equals(url)) {
			imageView.setImageDrawable(null);
		}
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		fetchRemoteImage(url, new RemoteImageLoader() {
			@Override
			public void onLoad(Bitmap bitmap) {
				if (bitmap != null && url.equals(mImageViews.get(imageView))) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Fetches the image of url (from the cache when there) and hands it to the listener.
	 */
	public void fetchRemoteImage(final String url, final RemoteImageLoader listener) {
		Bitmap cached = url == null ? null : sMemoryCache.get(url);
		if (url == null || cached != null) {
			listener.onLoad(cached);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap != null) {
					sMemoryCache.put(url, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoad(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			InputStream is = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load image " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
