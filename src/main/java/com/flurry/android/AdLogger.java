/*
 * Filters log calls by an enable flag and a minimum level, then prints each message through
 * Log.println in pieces of at most maxChunkSize characters. The public helpers only pick a level,
 * and the stack variants append the exception's trace after a newline.
 */
package com.flurry.android;

import android.text.TextUtils;
import android.util.Log;

final class AdLogger {

	private static int maxChunkSize = 4000;
	private static boolean loggingDisabled = false;
	/**
	 * With the WARN default, debug, info and verbose calls print nothing until setLogLevel lowers
	 * the threshold to VERBOSE.
	 */
	private static int logLevel = Log.WARN;
	
	/**
	 * Enable logging.
	 */
	static void enable() {
		loggingDisabled = false;
	}
	
	static void setLogLevel() {
		logLevel = Log.VERBOSE;
	}
	
	static void debugException(String tag, String message, Throwable exception) {
		logWithStack(Log.DEBUG, tag, message, exception);
	}
	
	static void debug(String tag, String message) {
		log(Log.DEBUG, tag, message);
	}

	static void errorException(String tag, String message, Throwable exception) {
		logWithStack(Log.ERROR, tag, message, exception);
	}
	
	static void error(String tag, String message) {
		log(Log.ERROR, tag, message);
	}
	
	static void info(String tag, String message) {
		log(Log.INFO, tag, message);
	}

	static void verbose(String tag, String message) {
		log(Log.VERBOSE, tag, message);
	}

	static void warn(String tag, String message) {
		log(Log.WARN, tag, message);
	}
	
	static void logException(String message, Throwable exception) {
		String log = message + "\n" + Log.getStackTraceString(exception);
	}

	private static void logWithStack(int level, String tag, String message, Throwable exception) {
		log(level, tag, message + "\n" + Log.getStackTraceString(exception));
	}
	
	private static void log(int level, String tag, String message) {
		if (loggingDisabled) return;
		// Android levels rise from VERBOSE to ERROR, so any level below logLevel is dropped.
		if (logLevel > level) return;
		
		// A null or empty message gives length zero, so nothing is printed.
		int maxLength = (TextUtils.isEmpty(message)) ? 0 : message.length();
		for (int i = 0; i < maxLength; ) {		
			// Example: a 9000-character message prints as chunks of 4000, 4000 and 1000.
			int requiredChunkSize = maxChunkSize > (maxLength - i) ? (maxLength - i) : maxChunkSize;
			int loggedChunkSize = Log.println(level, tag, message.substring(i, i + requiredChunkSize));
			
			if (loggedChunkSize <= 0) { // we couldn't log any more chunks.
				break;
			}
			i += requiredChunkSize;
		}
	}
}
