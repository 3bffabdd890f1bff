/*
 * Stand-in for android-async-http's JsonHttpResponseHandler: parses the body as a JSON object or
 * array. The *WithHeaders callbacks are the app's own and have no published counterpart.
 */
package com.loopj.android.http;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    public void onSuccess(JSONObject response) {
    }

    public void onSuccess(JSONArray response) {
    }

    public void onSuccessWithHeaders(JSONObject response, Header[] headers, StatusLine statusLine) {
    }

    public void onSuccessWithHeaders(JSONArray response, Header[] headers, StatusLine statusLine) {
    }

    public void onFailureWithHeaders(Throwable error, String response, Header[] headers, StatusLine statusLine) {
    }

    @Override
    void deliver(StatusLine status, Header[] headers, String body) {
        if (status.getStatusCode() >= 300) {
            Throwable error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            onFailureWithHeaders(error, body, headers, status);
            onFailure(error, body);
            return;
        }
        Object json;
        try {
            json = body == null || body.trim().length() == 0 ? new JSONObject() : new JSONTokener(body).nextValue();
        } catch (JSONException e) {
            json = null;
        }
        if (json instanceof JSONObject) {
            onSuccessWithHeaders((JSONObject) json, headers, status);
            onSuccess((JSONObject) json);
        } else if (json instanceof JSONArray) {
            onSuccessWithHeaders((JSONArray) json, headers, status);
            onSuccess((JSONArray) json);
        } else {
            onResponseError(body);
        }
    }
}
