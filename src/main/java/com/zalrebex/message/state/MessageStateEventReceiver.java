/*
 * Carries message state events as broadcasts. getIntent builds an intent whose action is the
 * common prefix plus the lower-cased context type, and whose "type" extra is the StateEventType
 * ordinal. onReceive turns that ordinal back into a constant and calls the matching
 * MessageStateListener method with the whole intent. Only the ordinal crosses the broadcast, so
 * senders and this receiver must use the same enum order. Any other payload stays in the intent's
 * extras for the listener to read.
 */
package com.zalrebex.message.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalrebex.media.utils.MediaUtils;

import java.lang.ref.WeakReference;

/**
 * Turns broadcast intents whose action starts with "com.zalrebex.message.events." into calls on one
 * MessageStateListener. The listener is held weakly, so registering this receiver does not keep it
 * alive.
 */
public class MessageStateEventReceiver extends BroadcastReceiver {
	/**
	 * The ordinal of each constant is the number sent in the "type" extra, so reordering or
	 * inserting constants changes what every sender and receiver means by a given number.
	 */
	public enum StateEventType {
		PreprocessStart,
		PreprocessComplete,
		PreprocessError,
		UploadStarted,
		UploadProgress,
		UploadComplete,
		PostStart,
		PostComplete,
		PostError,
		MessageArrival,
		DownloadInitiated,
		DownloadStarted,
		DownloadProgress,
		DownloadComplete,
		DownloadError
	}
	
	public enum StateEventTypeParams {
		MainKeyId,
		ErrMsgResourceId,
		ErrMsgVars,
		PrivateMsg,
		MediaInfoCount,
		MediaInfo
	}
	/**
	 * Its action must equal the one getIntent builds for ROOM, "com.zalrebex.message.events.room",
	 * or the receiver never sees room events.
	 */
	public static IntentFilter getPrivateRoomIntentFilter() {
		return new IntentFilter("com.zalrebex.message.events." + MediaUtils.MessageContextType.ROOM.name().toLowerCase());
	}
	public static Intent getPrivateRoomIntent(StateEventType type) {
		return getIntent(MediaUtils.MessageContextType.ROOM, type);
	}
	/**
	 * Example: (ROOM, UploadProgress) gives action "com.zalrebex.message.events.room" with "type"
	 * = 4, because UploadProgress is the fifth constant.
	 */
	public static Intent getIntent(MediaUtils.MessageContextType messageContextType, StateEventType type) {
		Intent intent = new Intent("com.zalrebex.message.events." + messageContextType.name().toLowerCase());
		intent.putExtra("type", type.ordinal());
		return intent;
	}
	
	/**
	 * If the listener has been garbage collected, get() returns null and events are only logged.
	 */
	private final WeakReference<MessageStateListener> listenerRef;
	
	public MessageStateEventReceiver(MessageStateListener listener) {
		listenerRef = new WeakReference<MessageStateListener>(listener);
	}
	
	/**
	 * Any exception, including one thrown by the listener, is caught and logged, so nothing
	 * propagates out of onReceive.
	 */
	public void onReceive(Context context, Intent intent) {	
		StateEventType eventType = null;
		try {
			// An intent with no action throws here; that exception ends in the catch below.
			if (intent != null && intent.getAction().startsWith("com.zalrebex.message.events.")) {
				MessageStateListener listener = listenerRef != null ? listenerRef.get() : null;
				if (listener == null) {
					// When the "type" extra is missing, -1 is printed.
					Log.e("MediaInfo", "No listener to handle state event: " + intent.getIntExtra("type", -1));
				} else {
					// Example: 4 maps to UploadProgress. A missing extra (-1) or a value of 15 or
					// more makes the array lookup throw. The catch then logs it with eventType
					// still null.
					eventType = StateEventType.values()[intent.getIntExtra("type", -1)];
					switch (eventType) {
						case PreprocessStart:
							listener.onMessagePostPreprocessStart(intent);
							break;
						case PreprocessComplete:
							listener.onMessagePostPreprocessComplete(intent);
							break;
						case PreprocessError:
							listener.onMessagePostPreprocessError(intent);
							break;
						case UploadStarted:
							listener.onMessagePostUploadStarted(intent);
							break;
						case UploadProgress:
							listener.onMessagePostUploadProgress(intent);
							break;
						case UploadComplete:
							listener.onMessagePostUploadComplete(intent);
							break;
						case PostStart:
							listener.onMessagePostStart(intent);
							break;
						case PostComplete:
							listener.onMessagePostComplete(intent);
							break;
						case PostError:
							listener.onMessagePostError(intent);
							break;
						case MessageArrival:
							listener.onMessageArrival(intent);
							break;
						case DownloadInitiated:
							listener.onMessageDownloadInitiated(intent);
							break;
						case DownloadStarted:
							listener.onMessageDownloadStarted(intent);
							break;
						case DownloadProgress:
							listener.onMessageDownloadProgress(intent);
							break;
						case DownloadComplete:
							listener.onMessageDownloadComplete(intent);
							break;
						case DownloadError:
							listener.onMessageDownloadError(intent);
							break;
						// Every constant has a case above, so this runs only if a constant is
						// added without one.
						default:
							Log.e("MediaInfo", "No handler for state event: " + eventType);
							break;
					}
				}
			}
		} catch (Exception ex) {
			Log.e("MediaInfo", "Could not handle state event: " + eventType, ex);
		}
	}
}
