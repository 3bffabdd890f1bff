/*
 * Runs a background service that keeps polling a private events endpoint for new messages while an
 * account is configured. onStartCommand resets the 401 counter and starts one shared thread
 * running eventsRunnable, which loops while the static isServiceRunning flag is set. Each pass
 * builds auth headers from the stored token, requests events after the last stored timestamp, then
 * waits for network and a server check, broadcasting online or offline status. The response
 * handler rebroadcasts events, stores the response date for the next pass, and stops the loop on
 * the second 401; onDestroy clears the flag and aborts the stream.
 */
package com.zalrebex.replyall.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.gupshup.api.GupShupAPI;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.api.RestClient;
import com.zalrebex.privatechat.utils.Connectivity;
import com.zalrebex.privatechat.utils.HttpRequester;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManagementService extends Service {
@Override
public IBinder onBind(Intent intent) {
	return null;
}

/**
 * Shared by every instance and the polling thread; it is cleared by a missing token, the second
 * 401, or onDestroy.
 */
public static AtomicBoolean isServiceRunning = new AtomicBoolean(true);
private HttpRequester requester = new HttpRequester();
/**
 * Set in onCreate; each events request appends "?after=" and the timestamp to it.
 */
private String baseURl = "";

@Override
public void onCreate() {
	super.onCreate();
	this.baseURl = Configuration.getPrivateEventsUrl();	
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
	Context baseContext = getBaseContext();
	
	int startMode = START_STICKY;
	
	if (SharedPrefrencesUtils.isAccountConfigured(baseContext)) {
			
		// Resetting the counter gives each start a fresh allowance of 401 responses before polling
		// stops.
		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(baseContext, "private_service_connection_attempts", "0");
		
		// The flag starts true, so a first start skips this branch.
		if (!isServiceRunning.get()) {
			isServiceRunning.set(true);
			// After the loop was stopped, the flag is raised again so a new thread keeps looping,
			// and the start mode then comes from the base Service instead of START_STICKY.
			startMode = super.onStartCommand(intent, flags, startId);
		}
		// A thread is spawned only when none is alive, preventing two pollers.
		if (this.eventsThread == null || !this.eventsThread.isAlive()) {
			this.eventsThread = new Thread(this.eventsRunnable);
			this.eventsThread.start();
		}
	} else {
		// Without a configured account no polling thread is started.
		startMode = START_STICKY_COMPATIBILITY;
	}
	
	return startMode;
}

/**
 * Reloaded from preferences at the start of every pass, so a date saved by the handler is picked
 * up on the next request.
 */
long lastTimestamp = 0;
// Static, so a service created again sees the thread that the destroyed one may still be ending.
static Thread eventsThread = null;

Runnable eventsRunnable = new Runnable() {
	@Override
	public final void run() {
		final Context context = getBaseContext();
		String userPhone = PrivateAPI.getUserPhone(context);
		
		while (isServiceRunning.get()) {
			String gupToken = SharedPrefrencesUtils.getStringSharedPreferences(context, "token");
			
			// Clearing the flag here makes the next onStartCommand take the restart branch.
			if(gupToken ==  null || gupToken.length() == 0){
				isServiceRunning.set(false);
				break;
			}
			
			try {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/vnd.gupshup.privatechat-v1+json");
				headers.put("Authorization", "Gupshup " + userPhone + ":" + gupToken);
				
				lastTimestamp = SharedPrefrencesUtils.getLongSharedPreferences(context, "last_updated_timestamp");
							
				// Falls back from the last event date to the registration time to the current
				// time; for example, with both stored values 0 the request asks for events after
				// now in milliseconds.
				if (lastTimestamp <= 0) {
					lastTimestamp = SharedPrefrencesUtils.getLongSharedPreferences(context, "reg_timestamp");
					
					if (lastTimestamp == 0) {
						lastTimestamp = System.currentTimeMillis();
					}
				}
				
				RestClient.get(getBaseContext(), baseURl + "?after=" + lastTimestamp, headers, getEventsHandler(context));
				
				boolean isConnect = false;
				
				while (isConnect == false && isServiceRunning.get()) {
					// checking for internet connection
					isConnect = Connectivity.isConnected(context);
	
					if (isConnect == false) {
						// broadcasting offline status
						Intent intent = new Intent();
						intent.setAction("com.zalrebex.privatechat.events.msgsendingservice.connectionstatus");
						intent.setPackage(context.getPackageName());
						intent.putExtra("status", "offline");
						sendBroadcast(intent);
						MessageService.changeConnectivityState(isConnect, context);
						// While offline, the check and the offline broadcast repeat every 5
						// seconds; an interrupt lands in the outer catch and the loop continues.
						Thread.sleep(5000);
					} else {
						
						try {
							// If this check throws, isConnect is already true from the
							// connectivity test, so the inner loop still ends; the failure is only
							// logged and the next events request follows with no status broadcast.
							requester.makeGetHit(context, Configuration.getPrivateConnectivityUrl()); // checking server up or down
							isConnect = true;
							
							Intent intent = new Intent();
							intent.setAction("com.zalrebex.privatechat.events.msgsendingservice.connectionstatus");
							intent.setPackage(context.getPackageName());
							intent.putExtra("status", "online");
							sendBroadcast(intent);
							MessageService.changeConnectivityState(true, context);
							
							break;
						} catch (Exception e) {
							if(e.getMessage() !=  null)	{
								Log.e("ConnectionManagementService", "ConnectionManagementService Couldn't connect to server: " + e.getMessage());
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("ConnectionManagementService", "ConnectionManagementService PRIVATE_EVENTS: " + e.getMessage());
			}
		}
	}
};

public final JsonHttpResponseHandler getEventsHandler(Context context) {
	final Context context2 = context;
	
	return new JsonHttpResponseHandler() {
		@Override
		public final void onSuccessWithHeaders(JSONObject response, Header[] headers, StatusLine status) {
			// A 401 asks for a new token and counts the attempt in preferences.
			if (status.getStatusCode() == 401) {
				GupShupAPI.getToken(context2);
			
				int connectionAttempts = SharedPrefrencesUtils.getIntSharedPreferences(context2, "private_service_connection_attempts");
				
				connectionAttempts++;
				
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context2, "private_service_connection_attempts", "" + connectionAttempts);
				
				// With the counter starting at 0, the first 401 makes it 1 and polling continues;
				// the second makes it 2 and stops polling.
				if (connectionAttempts == 2) {
					String str = "private_service_connection_attempts: " + connectionAttempts;
										
					RestClient.abortEventStream();
					isServiceRunning.set(false);
				}
			} else if (status.getStatusCode() >= 400) {
				// In this handler onConnectionFailure has an empty body, so other 4xx and 5xx
				// codes change nothing.
				onConnectionFailure();
			} else {
				// A good response resets the counter, so only 401s not separated by a success or a
				// new start reach the limit.
				SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context2, "private_service_connection_attempts", "0");
				
				String str = "ConnectionManagementService got message " + response.toString();
								
				Intent in = new Intent();
				in.setAction("com.zalrebex.privatechat.events.messages");
				in.setPackage(context2.getPackageName());
				in.putExtra("message", response.toString());
				
			    try {
					if (response.has("date")) {
						// The date is saved as text and read back as a long timestamp on the next
						// pass.
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context2, "last_updated_timestamp", response.getString("date"));
					}
				} catch (NumberFormatException e) {
					Log.e("ConnectionManagementService", "ConnectionManagementService :: getEventsHandler :: onSuccessWithHeaders :: " + e.getMessage());
				} catch (JSONException e) {
					Log.e("ConnectionManagementService", "ConnectionManagementService :: getEventsHandler :: onSuccessWithHeaders :: " + e.getMessage());
				}
			    
				// The event is broadcast even when the date was missing or could not be read.
				sendBroadcast(in);
			}
		}
	
		@Override
		public final void onConnectionFailure() {
		}
	
		@Override
		public final void onResponseError(String responseStr) {
		}
	};
}

@Override
public void onDestroy() {
	// Clearing the flag lets the polling thread leave its loops at the next check.
	isServiceRunning.set(false);
	RestClient.abortEventStream();
	super.onDestroy();
}
}
