package com.zalrebex.replyall.utils;

import android.content.Context;

import java.io.File;

/**
 * Files the app keeps in its cache directory, such as the profile picture.
 */
public final class FileStore {

	private FileStore() {
	}

	/**
	 * Returns the named file of the app's cache directory, or null when it does not exist.
	 */
	public static File getFileFromCache(Context context, String fileName) {
		File file = new File(context.getCacheDir(), fileName);
		return file.exists() ? file : null;
	}
}
