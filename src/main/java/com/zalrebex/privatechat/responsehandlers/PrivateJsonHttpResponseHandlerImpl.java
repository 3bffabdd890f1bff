/*
 * Base response handler that turns the HTTP client's callbacks into calls on an ObservableAPI:
 * start, finish, success, error and connection failure. Subclasses parse the body in their
 * onSuccess overrides and call successResult or errorResult when they are done. Each notification
 * is skipped when no ObservableAPI was given. The group id or PrivateGroup from the longer
 * constructors is kept for subclasses to use.
 */
package com.zalrebex.privatechat.responsehandlers;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.privatechat.api.ObservableAPI;
import com.zalrebex.privatechat.obj.PrivateGroup;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

public class PrivateJsonHttpResponseHandlerImpl extends JsonHttpResponseHandler {

    protected ObservableAPI mObservableAPI = null;
    protected Context mContext = null;
    protected String mGroupId = null;
    protected PrivateGroup mPrivateGroup = null;

    public PrivateJsonHttpResponseHandlerImpl(final ObservableAPI apiObj, final Context context) {
        mObservableAPI = apiObj;
        mContext = context;
    }

    public PrivateJsonHttpResponseHandlerImpl(final ObservableAPI apiObj, final Context context, final PrivateGroup privateGroup) {
        mObservableAPI = apiObj;
        mContext = context;
        mPrivateGroup = privateGroup;
    }

    public PrivateJsonHttpResponseHandlerImpl(final ObservableAPI apiObj, final Context context, final String groupId) {
        mObservableAPI = apiObj;
        mContext = context;
        mGroupId = groupId;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mObservableAPI != null) {
            mObservableAPI.notifyObserversStart();
        }
    }

    /**
     * Only a null object is handled here, as an error; a non-null one is left to subclasses, which
     * call successResult themselves.
     */
    @Override
    public void onSuccess(final JSONObject jsonObject) {
        if (jsonObject == null) {
            errorResult();
        }
    }

    /**
     * Subclasses call this after storing the parsed data, as GetRoomsResponseHandler does after
     * its bulk inserts.
     */
    public final void successResult() {
        if (mObservableAPI != null) {
            final Map<String, Object> successData = new HashMap<String, Object>();
            successData.put("success", 1);
            mObservableAPI.notifyObservers(successData);
        }
    } 

    /**
     * Uses the fixed code 1 and the reason "Unexpected API Response", so observers can tell this
     * case from HTTP failures, whose "error" holds the status code.
     */
    public final void errorResult() {
        if (mObservableAPI != null) {
            final Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("error", 1);
            errorData.put("errorReason", "Unexpected API Response");
            mObservableAPI.notifyObserversError(errorData);
        }
    }

    @Override
    public void onFinish() {
        // Observers hear of the finish before the superclass handles it, the reverse of onStart,
        // where the superclass runs first.
        if (mObservableAPI != null) {
            mObservableAPI.notifyObserversFinish();
        }
        super.onFinish();
    }

    @Override
    public void onFailure(final Throwable error, final String response) {
        super.onFailure(error, response);
        // Only HTTP status failures reach the observers; any other Throwable goes only to the
        // superclass. For a 404, "error" is 404 and "errorReason" is the exception message.
        if (error instanceof HttpResponseException) {
            final String errorLog = ((HttpResponseException) error).getStatusCode() + " | " + error.getMessage() + " | " + response;

            final Map<String, Object> errorData = new HashMap<String, Object>();
            errorData.put("error", ((HttpResponseException) error).getStatusCode());
            errorData.put("errorReason", error.getMessage());

            if (mObservableAPI != null) {
                mObservableAPI.notifyObserversError(errorData);
            }
        }
    }

    @Override
    public void onResponseError(final String response) {
        // Unlike errorResult, no "errorReason" is put, so observers get only "error" set to 1.
        final Map<String, Object> errorData = new HashMap<String, Object>();
        errorData.put("error", 1);

        if (mObservableAPI != null) {
            mObservableAPI.notifyObserversError(errorData);
        }
    }

    @Override
    public void onConnectionFailure() {
        if (mObservableAPI != null) {
            mObservableAPI.notifyObserversConnectionFailure();
        }
    }

}
