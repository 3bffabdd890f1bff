/*
 * Stand-in for android-async-http's AsyncHttpClient: runs each request on a worker thread through
 * Apache HttpClient and calls its handler back on the main looper. The headers given to addHeader
 * go with every request its HTTP clients execute (those the app runs on them directly too), unless
 * the request carries its own. getHttpClientLongLived() (a client without read timeout, for the
 * events stream) is the app's own and has no published counterpart.
 */
package com.loopj.android.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class AsyncHttpClient {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final int TIMEOUT_MS = 10 * 1000;

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpClient httpClient;
    private HttpClient longLivedClient;

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = build(TIMEOUT_MS, headers);
        }
        return httpClient;
    }

    public synchronized HttpClient getHttpClientLongLived() {
        if (longLivedClient == null) {
            longLivedClient = build(0, headers);
        }
        return longLivedClient;
    }

    /**
     * Plain http only: the Android classes of org.apache.http.conn.ssl that come first at run time
     * do not fit HttpClient's own TLS factory.
     */
    private static HttpClient build(int readTimeout, final Map<String, String> headers) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS).setSocketTimeout(readTimeout).build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        connections.setMaxTotal(50);
        connections.setDefaultMaxPerRoute(20);
        return HttpClientBuilder.create().setConnectionManager(connections)
                .setDefaultRequestConfig(config).disableAutomaticRetries()
                .addInterceptorFirst(new HttpRequestInterceptor() {
                    public void process(HttpRequest request, HttpContext context) {
                        synchronized (headers) {
                            for (Map.Entry<String, String> h : headers.entrySet()) {
                                if (!request.containsHeader(h.getKey())) {
                                    request.setHeader(h.getKey(), h.getValue());
                                }
                            }
                        }
                    }
                }).build();
    }

    public void addHeader(String header, String value) {
        synchronized (headers) {
            headers.put(header, value);
        }
    }

    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        String query = params == null ? "" : params.getParamString();
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        send(new HttpGet(url), handler);
    }

    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler handler) {
        post(context, url, params == null ? null : params.getEntity(), null, handler);
    }

    public void post(Context context, String url, HttpEntity entity, String contentType,
            AsyncHttpResponseHandler handler) {
        HttpEntityEnclosingRequestBase request = new HttpPost(url);
        request.setEntity(entity);
        if (contentType != null) {
            request.setHeader("Content-Type", contentType);
        }
        send(request, handler);
    }

    private void send(final HttpUriRequest request, AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpResponseHandler handler = responseHandler != null ? responseHandler : new AsyncHttpResponseHandler();
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });
        POOL.execute(new Runnable() {
            public void run() {
                Runnable callback;
                try {
                    HttpResponse response = getHttpClient().execute(request);
                    callback = handler.handleResponse(response);
                } catch (final Exception e) {
                    callback = new Runnable() {
                        public void run() {
                            handler.onFailure(e, e instanceof IOException ? null : e.getMessage());
                        }
                    };
                }
                final Runnable result = callback;
                main.post(new Runnable() {
                    public void run() {
                        try {
                            result.run();
                        } finally {
                            handler.onFinish();
                        }
                    }
                });
            }
        });
    }
}
