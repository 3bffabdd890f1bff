/*
 * Base response handler that forwards each request lifecycle event to an ObservableAPI. It reports
 * a failed request, or a successful call with a null body, to observers as a map with "error"=1
 * and an "errorReason". Subclasses can override the callbacks, but onResponseError is final and
 * only logs.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Default Impl to handle error and common API 
 */
public class PublicJsonHttpResponseHandlerImpl extends JsonHttpResponseHandler {

	/**
	 * Static, so every instance shares the tag most recently set by any constructor.
	 */
	private static String TAG = "PublicJsonHttpResponseHandlerImpl";

	protected ObservableAPI mObservableAPI = null;
	protected Context mContext = null;

	public PublicJsonHttpResponseHandlerImpl(ObservableAPI observableAPI,
			Context applicationContext) {
		this.mObservableAPI = observableAPI;
		this.mContext = applicationContext;
		// The log tag becomes the simple class name of the context that was passed in.
		TAG = mContext.getClass().getSimpleName();
	}


	@Override
	public void onConnectionFailure() {
		mObservableAPI.notifyObserversConnectionFailure();
	}

	@Override
	public void onFailure(final Throwable e, final String response) {
		Log.e(TAG, "Request failed: " + response, e);
		// The null check stops the error map from being built when no observer target exists.
		if(mObservableAPI != null){
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("error", 1);
			data.put("errorReason", response);
			mObservableAPI.notifyObserversError(data);
		}
	}

	@Override
	public void onFinish() {
		mObservableAPI.notifyObserversFinish();
	}

	@Override
	public void onStart() {
		mObservableAPI.notifyObserversStart();
	}
	@Override
	public final void onResponseError(final String error) {
		Log.e(TAG, "Error parsing JSON: " + error);
	}

	@Override
	public void onSuccess(final JSONObject responseObject) {
		try {
			// A null body is reported as an error; a non-null body is left for subclasses to
			// handle.
			if(responseObject == null){
				if(mObservableAPI != null){
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("error", 1);
					data.put("errorReason", "Unexpected API Response");
					mObservableAPI.notifyObserversError(data);
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, TAG + "Exception in onSuccess : ", e);
		}
	}
}
