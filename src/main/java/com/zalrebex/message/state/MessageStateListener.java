/*
 * Callbacks for each stage of posting, receiving and downloading a message. Every handler gets the
 * raw broadcast intent and reads its own extras. The first fifteen methods map one-to-one onto the
 * StateEventType constants dispatched in MessageStateEventReceiver.onReceive. The two load methods
 * take untyped varargs and are not called by that receiver.
 */
package com.zalrebex.message.state;

import android.content.Intent;

/**
 * Interface used to concrete classes to handle message state events are fired
 * @see MessageStateEventReceiver
 */
public interface MessageStateListener {
	
	public void onMessagePostPreprocessStart(Intent intent);

	public void onMessagePostPreprocessComplete(Intent intent);

	public void onMessagePostPreprocessError(Intent intent);

	public void onMessagePostUploadStarted(Intent intent);

	public void onMessagePostUploadProgress(Intent intent);

	public void onMessagePostUploadComplete(Intent intent);

	public void onMessagePostStart(Intent intent);

	public void onMessagePostComplete(Intent intent);

	public void onMessagePostError(Intent intent);

	public void onMessageArrival(Intent intent);

	public void onMessageDownloadInitiated(Intent intent);

	public void onMessageDownloadStarted(Intent intent);

	public void onMessageDownloadProgress(Intent intent);

	public void onMessageDownloadComplete(Intent intent);

	public void onMessageDownloadError(Intent intent);

	public void onMessageLoadStart(Object... params);

	public void onMessageLoadComplete(Object... params) ;
}
