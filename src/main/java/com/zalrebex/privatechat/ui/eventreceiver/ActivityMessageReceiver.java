/*
 * Takes private-chat event broadcasts and processes them off the main thread, one at a time. Each
 * intent carries a JSON string under the "message" extra. A worker reads the "type" field and
 * passes the object to the matching event handler. Then, if no screen is showing, the event is not
 * from the logged-in account and no image is being picked, it forwards the same JSON to the
 * push-notification handler. BroadcastPrivateEvents produces these intents with the action defined
 * here.
 */
package com.zalrebex.privatechat.ui.eventreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.utils.PrivateStreamAckHandler;
import com.zalrebex.privatechat.utils.PrivateStreamD2SMessagesHandler;
import com.zalrebex.privatechat.utils.PrivateStreamEventHandler;
import com.zalrebex.privatechat.utils.PrivateStreamMemberAddedHandler;
import com.zalrebex.privatechat.utils.PrivateStreamMemberDeletedHandler;
import com.zalrebex.privatechat.utils.PrivateStreamMessageEventHandler;
import com.zalrebex.privatechat.utils.PrivateStreamRoomAddedHandler;
import com.zalrebex.replyall.PushNotificationHandler;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Broadcast Receiver for the Callback events
 * 
 * 
 */
public class ActivityMessageReceiver extends BroadcastReceiver {

	/**
	 * A single worker thread, shared by every receiver instance, so events are handled in the
	 * order onReceive queued them and never concurrently.
	 */
	private static final ExecutorService incomingMessageHandler = Executors
		.newFixedThreadPool(1);

	/**
	 * Action that BroadcastPrivateEvents sets on its outgoing intents; receivers registered for
	 * this action get those events.
	 */
	public static String INTENT_FILTER_PRIVATE_EVENT = "com.zalrebex.events";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// onReceive returns at once; parsing and handler work, which can include database updates,
		// run later on the worker thread.
		incomingMessageHandler.execute(new PrivateMessageHandler(context, intent));
	}

	private final class PrivateMessageHandler implements Runnable {
		private final Context context;
		private final Intent intent;

		private PrivateMessageHandler(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		public final void run() {
                  String message = "";
                  try {
                    message = intent.getStringExtra("message");
                    JSONObject jsonObj = new JSONObject(message);

                    String t = null;
                    if (jsonObj.has("type")) {
                      t = jsonObj.getString("type");
                    }

                    PrivateStreamEventHandler handler = null;
                    // A missing or unlisted type leaves handler null; for example "joined" selects
                    // the member-added handler, while a value such as "foo" matches nothing.
                    if (t != null) {
                      if (t.equals(PrivateMessage.DEFAULT_MESSAGE_TYPE)
                          || t.equals(PrivateMessage.MEDIA_MESSAGE_TYPE)) {
                        handler = new PrivateStreamMessageEventHandler();
                      } else if (t.equals("newRoom")) {
                        handler = new PrivateStreamRoomAddedHandler();
                      } else if (t.equals("joined")) {
                        handler = new PrivateStreamMemberAddedHandler();
                      } else if (t.equals("left")) {
                        handler = new PrivateStreamMemberDeletedHandler();
                      } else if (t.equals("ack")) {
                        handler = new PrivateStreamAckHandler();
                      } else if (t.equals("d2s")) {
                        handler = new PrivateStreamD2SMessagesHandler();
                      }
                    }

                    // Unmatched events are only logged, and execution still falls through to the
                    // notification check below.
                    if (null != handler) {
                      handler.handleEvent(jsonObj, context);
                    } else {
                      Log.e("MediaInfo",
                          "Ignoring incoming msg: " + jsonObj.toString());
                    }

                    // A missing sender becomes an empty string so the equals call below always has
                    // a non-null receiver.
                    String sender =
                        jsonObj.has("sender") ? jsonObj.getString("sender") : "";
                    String loggedUserName =
                        SharedPrefrencesUtils.getStringSharedPreferences(
                            context, "account_username");
                    if (BaseActivity.CURRENT_SCREEN == null
                        && loggedUserName != null
                        && !sender.equals(loggedUserName)
                        && !BaseActivity.sIsSelectingImage) {
                      // The flag is added after the handler has already run, so handlers never see
                      // it, but the payload string given to the notification handler includes it.
                      jsonObj.put("noapi", true);
                      PushNotificationHandler pNHandler =
                          new PushNotificationHandler(context);
                      Bundle extras = new Bundle();
                      extras.putString("type", "privateChat");
                      extras.putString("payload", jsonObj.toString());
                      pNHandler.handleMessage(extras);
                    }
                  } catch (Exception e) {
                    // Catching everything keeps the single worker alive for later events; a bad
                    // JSON string or a handler failure is logged with the raw message.
                    Log.e("MediaInfo", "Could not handle msg: " + message, e);
                  }
    }

	}
}
