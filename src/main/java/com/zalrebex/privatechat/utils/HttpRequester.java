package com.zalrebex.privatechat.utils;

import android.content.Context;

import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Class responsible for all the HTTP communication happened through this class
 * 
 * 
 */
public final class HttpRequester {

	private DefaultHttpClient client;
	private Cookie cookie = null;
	private String url = "";
	private static int maxConnections = 10;
	private static int socketTimeout = 10000;

	/**
	 * One pooled client per instance. The same timeout value is used both for getting a pooled
	 * connection and for socket reads.
	 */
	public HttpRequester() {

		BasicHttpParams params = new BasicHttpParams();

		// Timeout in milliseconds for obtaining a connection from the pool
		ConnManagerParams.setTimeout(params, socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(maxConnections));
		ConnManagerParams.setMaxTotalConnections(params, 10);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams
			.setUserAgent(
				params,
				String.format("GupShup-Android",
					"1.3.1"));

		client = new DefaultHttpClient(params);
	}

	/**
	 * Sends an Http Get request to the server
	 * 
	 * @param urlStr
	 *          URL of the server for making the contact
	 * @return Response of the server
	 * @throws Exception
	 */
	public final String makeGetHit(final Context context, String urlStr) throws Exception {
		// Returns the response body with its line breaks removed. Connection and IO errors are
		// rethrown; other errors are swallowed and whatever was read so far is returned.
		HttpGet gMethod = new HttpGet(urlStr);
		// collect data from the server in this object
		StringBuffer data = new StringBuffer();
		BufferedReader br = null;

		try {
			gMethod.getURI().toString();

			// The interceptor added by an earlier call is replaced by this call's one. The header
			// checks keep the headers from being added more than once.
			HttpRequestInterceptor interceptor = new HttpRequestInterceptor() {
				public void process(final HttpRequest request,
					final HttpContext contextClient) throws HttpException, IOException {
					if (!request.containsHeader("Accept")) {
						request.addHeader("Accept",
							"application/vnd.gupshup.privatechat-v1+json");
					}
					if (!request.containsHeader("Authorization")) {
						// The phone and token are read when each request is sent, so later changes
						// to them are picked up.
						request
							.addHeader(
								"Authorization",
								"Gupshup "
									+ PrivateAPI.getUserPhone(context)
									+ ":"
									+ SharedPrefrencesUtils.getStringSharedPreferences(
										context, "token"));
					}
				}
			};
			client.removeRequestInterceptorByClass(interceptor.getClass());
			client.addRequestInterceptor(interceptor);

			HttpResponse response = client.execute(gMethod);

			int returnCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			if (returnCode == 501) {
				data.append(inputStreamToString(entity.getContent()));
			} else {
				br = new BufferedReader(
					new InputStreamReader(entity.getContent()));

				String line;
				while ((line = br.readLine()) != null) {
					data.append(line);
				}
			}

			data.toString();

		} catch (Exception e) {
			String error = "" + e.getMessage();

			if (e instanceof HttpHostConnectException || e instanceof IOException) {
				throw e;
			}
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return data.toString();
	}

	/**
	 * Joins lines without separators. An IOException ends reading and returns what was read so
	 * far.
	 */
	private static String inputStreamToString(InputStream is) {

		String line = "";
		StringBuffer total = new StringBuffer();

		// Wrap a BufferedReader around the InputStream
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		// Read response until the end
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
			is.close();
			rd.close();
		} catch (IOException e) {
			String error = "" + e.getMessage();
		}
		return total.toString();
	}
}
