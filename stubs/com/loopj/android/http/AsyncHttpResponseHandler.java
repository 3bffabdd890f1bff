/*
 * Stand-in for android-async-http's AsyncHttpResponseHandler, with the callbacks the app overrides
 * (onConnectionFailure and onResponseError are the app's own and have no published counterpart).
 * AsyncHttpClient calls these on the main looper.
 */
package com.loopj.android.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class AsyncHttpResponseHandler {

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error) {
    }

    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }

    /** The device has no connection; the request was not sent. */
    public void onConnectionFailure() {
    }

    /** The server answered with a body that the handler cannot read. */
    public void onResponseError(String content) {
    }

    /** Runs on the request's thread: reads the response and returns the main-thread callback. */
    Runnable handleResponse(HttpResponse response) throws Exception {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        HttpEntity entity = response.getEntity();
        final String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
        return new Runnable() {
            public void run() {
                deliver(status, headers, body);
            }
        };
    }

    void deliver(StatusLine status, Header[] headers, String body) {
        if (status.getStatusCode() >= 300) {
            onFailure(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
        } else {
            onSuccess(body);
        }
    }
}
