package com.zalrebex.privatechat.api;

import android.content.Context;

import com.zalrebex.replyall.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base for API classes that fan each response callback out to every registered
 * APIResponseListener, in the order they were added.
 */
public class ObservableAPI {
	protected Context mContext = null;
	public static String PRIVATE_API_VERSION = "1";

	public ObservableAPI(Context context) {
		mContext = context;
		// The constructor overwrites this static for every instance, so the last-constructed
		// instance sets the version seen by all.
		PRIVATE_API_VERSION = Configuration.getPrivateAPIVersion();
		mObservers = new ArrayList<APIResponseListener>();
	}

	/**
	 * Observers list
	 */
	List<APIResponseListener> mObservers;

	/**
	 * @param ob
	 *            Observer to be added
	 */
	public final void addObservers(APIResponseListener ob) {
		// Duplicate registration is ignored, so each observer gets a callback only once per event.
		// There is no removal method.
		if (!mObservers.contains(ob)) {
			mObservers.add(ob);
		}
	}

	/**
	 * result on success
	 */
	public final void notifyObservers(Map<String, Object> result) {
		// An observer that registers another observer from inside this callback would modify the
		// list during iteration and cause a ConcurrentModificationException.
		for (APIResponseListener observer : mObservers) {
			observer.onSuccess(result);
		}
	}

	/**
	 * Call to be done on start api call
	 */
	public final void notifyObserversStart() {
		for (APIResponseListener observer : mObservers) {
			observer.onStart();
		}
	}

	/**
	 * Call to be done on error
	 */
	public final void notifyObserversError(Map<String, Object> result) {
		for (APIResponseListener observer : mObservers) {
			observer.onError(result);
		}
	}

	/**
	 * Call to be done on connection failure
	 */
	public final void notifyObserversConnectionFailure() {
		for (APIResponseListener observer : mObservers) {
			observer.onConnectionFailure();
		}
	}

	/**
	 * Call to be done on finish
	 */
	public final void notifyObserversFinish() {
		for (APIResponseListener observer : mObservers) {
			observer.onFinish();
		}
	}
}
