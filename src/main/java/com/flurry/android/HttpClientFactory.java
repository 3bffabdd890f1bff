package com.flurry.android;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Factory class for creating the appropriate {@link HttpClient} implementation.
 *
 */
final class HttpClientFactory {

    /**
     * Creates a {@link DefaultHttpClient} implementation configured with the
     * provided {@link HttpParams}.
     * 
     * @param params
     *            The HttpParams for configuring the client.
     * 
     * @return The {@link HttpClient} implementation.
     */
    static synchronized HttpClient createHttpClient(HttpParams params) {
        HttpClient httpClient;

        // If building the pooled thread-safe client fails, a plain client with the same params is
        // returned, so callers always get a client.
        try {
            SSLSocketFactory clientFactory = SSLSocketFactory.getSocketFactory();

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Maps http to port 80 and https to 443 with the platform's default SSL socket
            // factory.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", clientFactory, 443));

            // A thread-safe connection manager lets one client be shared across threads.
            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            httpClient = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            // do the best thing possible if we fail for some reason
            httpClient = new DefaultHttpClient(params);
        }

        return httpClient;
    }
}
