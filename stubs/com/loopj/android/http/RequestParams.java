/*
 * Stand-in for android-async-http's RequestParams: no published version has containsKey, so this
 * small replacement keeps the form fields the app sends, as a URL query or a form body.
 */
package com.loopj.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class RequestParams {
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            synchronized (urlParams) {
                urlParams.put(key, value);
            }
        }
    }

    public boolean containsKey(String key) {
        synchronized (urlParams) {
            return urlParams.containsKey(key);
        }
    }

    /** The fields URL-encoded as "a=1&b=2". */
    public String getParamString() {
        StringBuilder sb = new StringBuilder();
        synchronized (urlParams) {
            for (Map.Entry<String, String> e : urlParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    HttpEntity getEntity() {
        return new StringEntity(getParamString(), ContentType.APPLICATION_FORM_URLENCODED);
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
