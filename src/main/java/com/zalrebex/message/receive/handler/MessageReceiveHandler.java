package com.zalrebex.message.receive.handler;

import android.content.Context;

import com.zalrebex.message.MessageExtractor;

/**
 * Callbacks for the lifecycle of a received message, from arrival through download. Their meaning
 * depends on what each implementation expects in params.
 */
public interface MessageReceiveHandler
{
	/**
	 * Gets the received message by parsing the "Object... params".
	 * 
	 * @param params
	 *            - parameters to the receive message handler from which the required information like client id is derived.
	 */
	MessageExtractor getMessage(Context context, Object... params);

	void onMessageArrival(Context context, Object... params);

	void onDownloadInitiated(Context context, Object... params);

	boolean initiateDownload(Context context, Object... params);

	void onDownloadStarted(Context context, Object... params);

	void onDownloadProgress(Context context, Object... params);

	void onDownloadComplete(Context context, Object... params);

	void onFailure(Context context, Object... params);
}
