/*
 * Lifecycle callbacks that ObservableAPI passes to every registered observer for API calls.
 */
package com.zalrebex.privatechat.api;

import java.util.Map;

public interface APIResponseListener {
	public void onSuccess(Map<String, Object> result);

	public void onStart();

	public void onFinish();

	public void onError(Map<String, Object> result);
	
	public void onConnectionFailure();
}
