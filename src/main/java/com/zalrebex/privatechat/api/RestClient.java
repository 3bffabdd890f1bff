/*
 * Wraps one static AsyncHttpClient shared by every caller. get and post add a "mode" parameter
 * taken from a string resource, then send asynchronously. addHeaders sets headers on that shared
 * client, not on a single request. The header-map get blocks while reading a long-lived event
 * stream, keeping its HttpGet in a static field so abortEventStream can cancel it. synchRequest
 * blocks for one GET and returns the body as text.
 */
package com.zalrebex.privatechat.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.api.AsyncHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public final class RestClient {
  private static final AsyncHttpClient client = new AsyncHttpClient(); 
  /**
   * Only the latest event stream is tracked: each stream call replaces it, and abortEventStream
   * cancels that one.
   */
  private static HttpGet eventStreamRequest = null; 
  
  public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	  // Adds "mode" to the caller's own params object before sending.
	  params.put("mode", context.getString(2131099665));
	  client.get(context, url, params, responseHandler);
  }
  
  /**
   * Blocks the calling thread until the stream ends or fails, so on Android it cannot run on the
   * main thread. Results reach the caller only through responseHandler, and the return value is
   * null in every case.
   */
  public static String get(Context context, final String url, Map<String, String> headersMap, 
		  JsonHttpResponseHandler responseHandler) {
	  AsyncHttpClient.addRequestId(context, url);
	  HttpResponse response = null;
      eventStreamRequest = new HttpGet(url);
      for (Map.Entry<String, String> entry: headersMap.entrySet()) {
    	  String key = entry.getKey();
    	  String val = entry.getValue();
          eventStreamRequest.addHeader(key, val);
      }
      
      try {
          // A failure while executing or opening the entity calls onConnectionFailure once.
          response = client.getHttpClientLongLived().execute(eventStreamRequest);
          InputStream inputStream = response.getEntity().getContent();
          stringHelper(inputStream, responseHandler, response);
      }
      catch (Exception e) {
          Log.e("PrivateRestClient", "PrivateRestClient:: get :: " + e.getMessage());
          responseHandler.onConnectionFailure();
      }
      
      return null;
  }

  // Reads the event stream line by line and hands each JSON payload to the handler
  private static void stringHelper(InputStream inputStream, JsonHttpResponseHandler responseHandler,
                                   HttpResponse response) {
    String line;
    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
    
    try {
        while ((line = rd.readLine()) != null) {
            if (null != line && line.length() > 0) {
            	// Example: the line data: {"n":1} is cut just past the six-character marker,
            	// leaving {"n":1} to parse.
            	if(line.contains("data: ")) {
                	JSONObject jsonObj = new JSONObject(line.substring(line.indexOf("data: ") + 6));
                	// Give callback on success
                	responseHandler.onSuccess(jsonObj);
                	// The same text is parsed a second time, so this callback gets its own object.
                	// Lines without the marker get only this callback.
                	responseHandler.onSuccessWithHeaders(new JSONObject(line.substring(line.indexOf("data: ") + 6)), response.getAllHeaders(), response.getStatusLine());
                }
                else {
                    JSONObject jsonObj = new JSONObject(line);
                    responseHandler.onSuccessWithHeaders(jsonObj, response.getAllHeaders(),
                            response.getStatusLine());
                }
            }
        }
    }
    catch (IOException e) {
        Log.e("PrivateRestClient", "PrivateRestClient :: inputStreamReceiver:: " + e.getMessage());
        responseHandler.onConnectionFailure();
    }
    catch (JSONException e) {
        Log.e("PrivateRestClient", "PrivateRestClient :: inputStreamReceiver:: " + e.getMessage());
    }
    finally {
        try {
            inputStream.close();
            rd.close();
        } catch (IOException e) {
            Log.e("PrivateRestClient", "PrivateRestClient :: inputStreamReceiver:: " + e.getMessage());
        }
    }
  }
  
  public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	  params.put("mode", context.getString(2131099665));
	  client.post(context, url, params, responseHandler);
  }
  
  /**
   * Returns the whole body, or null if building the URI, executing or opening the entity throws.
   */
  public static String synchRequest(Context context, String urlStr) {
	  String result = null;
	  try {
		  AsyncHttpClient.addRequestId(context, urlStr);
		  HttpGet httpGet = new HttpGet();
		  httpGet.setURI(new URI(urlStr));
		  HttpResponse httpResponse = client.getHttpClient().execute(httpGet);
		  HttpEntity entity = httpResponse.getEntity();
		  result = inputStreamToString(entity.getContent());
	  } catch (Exception e) {
		  Log.e("PrivateRestClient", "PrivateRestClient :: synchRequest:: " + e.getMessage());
	  }
	  return result;
  }
 
  /**
   * readLine drops line breaks, so a body of "a\nb" comes back as "ab". On an IOException it
   * returns what was read so far and skips the closes.
   */
  private static String inputStreamToString(InputStream is) {
	  String line = "";
	  StringBuffer total = new StringBuffer();
	  BufferedReader rd = new BufferedReader(new InputStreamReader(is));            
      try {
    	  while ((line = rd.readLine()) != null) {
    		  total.append(line);
    	  }
    	  is.close();
    	  rd.close();
      } catch (IOException e) {
    	  Log.e("PrivateRestClient", "PrivateRestClient :: inputStreamToString:: " + e.getMessage());
      }
      return total.toString();
  }
  
  /**
   * Each entry is set on the shared client, so it applies to later requests from every caller.
   */
  public static void addHeaders(Map<String, String> headersMap) {
	  for (Map.Entry<String, String> entry: headersMap.entrySet()) {
		  String key = entry.getKey();
		  String val = entry.getValue();
		  client.addHeader(key, val);
	  }
  }
  
  public static void abortEventStream() {
	  // Does nothing when no stream is tracked. Clearing the field stops a later call from
	  // aborting the same request again.
	  if (null != eventStreamRequest) {
		  eventStreamRequest.abort();
		  eventStreamRequest = null;
	  }
  }
}
