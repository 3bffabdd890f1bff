/*
 * Wraps the loopj async client so that GET requests and most POST requests carry a per-device
 * sequence number under "reqId", then delegates each call. getRequestId increments a counter kept
 * in shared preferences and returns it as text, so the number keeps rising across app restarts.
 * Header and client accessors pass straight through to the wrapped client.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public final class AsyncHttpClient {
    private final com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();

    /**
     * Read, add one, write back and return as text: a stored 41 yields "42" and leaves 42 stored.
     */
    private static String getRequestId(Context context) {
        int seq = SharedPrefrencesUtils.getIntSharedPreferences(context,
                "sequence_id");
        seq = seq + 1;
        SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context,
                "sequence_id", "" + seq);
        return "" + seq;
    }

    public static void addRequestId(Context context, String url) {
        if(url.contains("?")){
            url += "&reqId" + getRequestId(context);
        }else{
            url += "?reqId" + getRequestId(context);
        }
    }

    /**
     * Does nothing when context or params is null, so such requests go out without a reqId.
     */
    private static void addRequestId(Context context, RequestParams params) {
        if(context !=null && params !=null){
            params.put("reqId", getRequestId(context));
        }
    }

    private static void logRequest(String url, Object params) {
        if (Configuration.DEBUG) {
            String content = "HTTP_REQUEST: " + url + "?" + (params != null ? params.toString() : "");
        }
    }

    /**
     * reqId is put into params, when both context and params are non-null, before the request is
     * handed on.
     */
    public void get(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        addRequestId(context, params);
        logRequest(url, params);
        client.get(context, url, params, responseHandler);
    }

    public void post(Context context, String url, HttpEntity params,
            AsyncHttpResponseHandler responseHandler) {
        // Only multipart bodies get the sequence number, and it is added under the "reqId" field.
        if (params instanceof MultipartEntity) {
            try {
                ((MultipartEntity)params).addPart("reqId", new StringBody(getRequestId(context)));
            } catch (UnsupportedEncodingException e) {
                Log.e("AsyncHttpClient", "UnsupportedEncodingException", e);
            }
        }
        logRequest(url, null);
        // The null argument is the content type passed to the wrapped client's entity post.
        client.post(context, url, params, null, responseHandler);
    }

    /**
     * Same as GET: reqId is added to params before delegating.
     */
    public void post(Context context, String url, RequestParams params,
            AsyncHttpResponseHandler responseHandler) {
        addRequestId(context, params);
        logRequest(url, params);
        client.post(context, url, params, responseHandler);
    }

    public HttpClient getHttpClient() {
        return client.getHttpClient();
    }

    public HttpClient getHttpClientLongLived() {
        return client.getHttpClientLongLived();
    }

    public void addHeader(String h1, String h2) {
        client.addHeader(h1, h2);
    }
}
