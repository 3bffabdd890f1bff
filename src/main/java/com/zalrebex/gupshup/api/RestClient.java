package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.R;
import com.zalrebex.replyall.utils.Connectivity;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper around one shared asynchronous client. It adds global parameters, checks
 * connectivity first, and refreshes expired tokens by re-sending the request.
 */
public final class RestClient {
	
	private static final AsyncHttpClient client = new AsyncHttpClient();
	
	/**
	 * Returns false while a token fetch is already running, so no second check or refresh starts
	 * at the same time.
	 */
	private static boolean checkPreconditions(Context ctx) {
        if (!JsonTokenResponseHandler.isFetchingToken()) {
            return Utils.tokenCheck(ctx);
        } else {
            return false;
        }
	}

    /**
     * The token is replaced with the stored value only when the request already carries a "token"
     * key, so requests without one never gain a token.
     */
    private static void checkPreconditions(Context ctx, RequestParams reqParams) {
        boolean retVal = checkPreconditions(ctx);

        if (retVal && reqParams.containsKey("token")) {
            reqParams.put("token", SharedPrefrencesUtils.getStringSharedPreferences(ctx, "token"));
        }
    }

	/**
	 * When offline, the handler gets onConnectionFailure and the caller sends nothing, so onStart
	 * and onFinish never fire for that request.
	 */
	private static boolean isConnected(Context ctx, AsyncHttpResponseHandler responseHandler) {
		boolean retVal = false;
		
		retVal = Connectivity.isConnected(ctx);
		if (!retVal && responseHandler != null) {
			responseHandler.onConnectionFailure();
		}
		
		return retVal;
	}
	
	/**
	 * A null entity is replaced with a fresh browser-compatible multipart entity. When encoding
	 * fails, the parts are skipped and the entity is still returned.
	 */
	private static MultipartEntity addGlobalParams(Context ctx, MultipartEntity multiPartEntity) {
		/******* ADD MODE AND OTHER GLOBAL PARAMETERS AS SPECIFIED INSIDE THE CONFIGURATION API ********/
		if(multiPartEntity == null){
			multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		}
		
		try {
			multiPartEntity.addPart("mode", new StringBody(ctx.getString(R.string.connection_mode)));
			multiPartEntity.addPart("medium", new StringBody(ctx.getString(R.string.medium)));
		} 
		catch (UnsupportedEncodingException e) {
			Log.e("RestClient", "RestClient :: addGlobalParams :: ",e);
		}
		
		return multiPartEntity;
	}
	
	/**
	 * "mode" always overwrites the caller's value, but a caller-supplied "medium" is kept, which
	 * lets APIs send their own medium.
	 */
	private static RequestParams addGlobalParams(Context ctx, RequestParams myParams){
	    if(myParams == null){
	        myParams = new RequestParams();
	    }
	    myParams.put("mode", ctx.getString(R.string.connection_mode));
	    if(!myParams.containsKey("medium")){
	    	myParams.put("medium", ctx.getString(R.string.medium));
	    }
	    return myParams;
	}
	
	public static void downloadFile(Context ctx, String url, FileAsyncHttpResponseHandler responseHandler) {
		if (isConnected(ctx, responseHandler)) {
			client.get(ctx, url, null, responseHandler);
		}
	}
	
	/**
	 * The connection is checked before the parameters are touched, so params left as null stay
	 * null when the device is offline.
	 */
	public static void get(Context ctx,String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
		
		
		if(isConnected(ctx, responseHandler)){
			
			RequestParams param = addGlobalParams(ctx, params);

			// make sure all the Global conditions are fullfilled before using it
			checkPreconditions(ctx, param);

			// Now check if the user is invoking an asynchronous call. In case he has
			// specified a JSON handler then intercept that response handler and change
			// that with our handler, saving the original handler as well. Once the success
			// response is received then call the original handler.
			if (param.containsKey("token") && responseHandler instanceof JsonHttpResponseHandler) {
				JsonHttpResponseHandler jsonHandler = (JsonHttpResponseHandler) responseHandler;
				responseHandler = getJSONResponseInterceptor(ctx, false, url, param, jsonHandler);
			}

			if(Configuration.DEBUG){
			    String msg = "(get_url)  "+url+"(params)  "+param;
			}
			client.get(ctx, url, param, responseHandler);
		}
	}
	

	public static void post(Context ctx,String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
		
	    if(isConnected(ctx,responseHandler)){
	        
	    	RequestParams param = addGlobalParams(ctx,params);

	    	// make sure all the Global conditions are fullfilled before using it
	    	checkPreconditions(ctx, param);
	    	
			// Now check if the user is invoking an asynchronous call. In case he has
			// specified a JSON handler then intercept that response handler and change
			// that with our handler, saving the original handler as well. Once the success
			// response is received then call the original handler.
			if (param.containsKey("token") && responseHandler instanceof JsonHttpResponseHandler) {
				JsonHttpResponseHandler jsonHandler = (JsonHttpResponseHandler) responseHandler;
				responseHandler = getJSONResponseInterceptor(ctx, true, url, param, jsonHandler);
			}
			
	        if(Configuration.DEBUG){
	            String msg = "(post_url)  "+url+"(params)  "+param;
	        }
	        // The handler is the interceptor when one was installed above, otherwise it is the
	        // caller's original handler.
	        client.post(ctx, url, param, responseHandler);
	    }
	}
	
	public static void post(Context ctx,String url, MultipartEntity multiPartEntity, AsyncHttpResponseHandler responseHandler){	    
	    
		if(isConnected(ctx, responseHandler)){
		    
	    	MultipartEntity finalMultiPart = addGlobalParams(ctx,multiPartEntity);
			
	    	// make sure all the Global conditions are fullfilled before using it
	    	checkPreconditions(ctx);
	    	
	        if(Configuration.DEBUG){
	            String msg = "(post_url1)  "+url;
	        }
	        
	    	client.post(ctx, url, finalMultiPart, responseHandler);
		}
	}
	
	/**
	 * Blocking form POST on a new HTTP client, so it must not run on the main thread. The caller's
	 * map is changed in place by adding "mode" and "medium".
	 */
	public static String post(Context ctx, String url , Map<String,String> raw_params, JsonHttpResponseHandler responseHandler){
		
		String response = null;
		
		if(!isConnected(ctx, responseHandler)){
			return response;
		}
		
	    raw_params.put("mode", ctx.getString(R.string.connection_mode));
	    if(!raw_params.containsKey("medium")){
	        raw_params.put("medium", ctx.getString(R.string.medium));
	    }
	    
		HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	    
	    // Add your data
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    
	    Iterator iter = raw_params.entrySet().iterator();
	    
	    while(iter.hasNext()){
	        Entry e = (Entry) iter.next();
	        // Every key and value must be a String, because a value of any other type throws
	        // ClassCastException inside the loop, outside the try.
	        nameValuePairs.add(new BasicNameValuePair((String)e.getKey(), (String)e.getValue()));
	    }
	    
	    try {
			if(Configuration.DEBUG){
				StringBuilder builder = new StringBuilder("HTTP_REQUEST: ").append(url)
                        .append("?");

                String _params = "";
                if (raw_params != null) {
                    _params += raw_params.toString();
                }

                builder.append(_params);
			}
			
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	        // Execute HTTP Post Request
	        HttpResponse res = httpclient.execute(httppost);

	        response = inputStreamToString(res.getEntity().getContent());

	        if(Configuration.DEBUG){
				StringBuilder builder = new StringBuilder("HTTP_RESPONSE: ")
						.append(response);
			}
	        
	        if (responseHandler != null) {
	        	// An empty body is reported as success with an empty JSON object, while a body
	        	// that is not valid JSON goes to onFailure.
	        	if (response != null && response.length() != 0) {
	        		try {
		                JSONObject jObj = new JSONObject(response);
		                responseHandler.onSuccess(jObj);
	        		}
	        		catch (JSONException e) {
	        			responseHandler.onFailure(e, e.getMessage());
	        		}
	        	} else {
	        		responseHandler.onSuccess(new JSONObject());
	        	}
	        	
	        	responseHandler.onFinish();
	        }
	    } 
	    catch (Exception e) {
	    	// A network or IO error is only logged, so the handler gets neither onFailure nor
	    	// onFinish, and the method returns null.
	    	Log.e("RestClient", "RestClient post:: " + e.getMessage());
	    }
		return response;
	}
	
	/**
	 * readLine drops line breaks, so a body sent as "a\nb" comes back as "ab".
	 */
	private static String inputStreamToString(InputStream inputStream)  {
		StringBuffer total = new StringBuffer();
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		
		try {
			String line;
			while ((line = rd.readLine()) != null) { 
		    	total.append(line); 
		    }
			
			inputStream.close();
			rd.close();
		}
		catch (IOException e) {
			Log.e("RestClient", "RestClient inputStreamToString:: " + e.getMessage());
		}
		
		return  total.toString();
	}
	
	/**
	 * Blocking GET on the shared client's underlying HTTP client, with no global parameters. It
	 * returns null on any error.
	 */
	public static String synchRequest(String url) {
        String response = null;
		
		try {
			HttpGet request = new HttpGet();
			
            request.setURI(new URI(url));
			HttpResponse httpResponse = client.getHttpClient().execute(request);
			
			response = inputStreamToString(httpResponse.getEntity().getContent());
		}
		catch (Exception e) {
			Log.e("RestClient", "RestClient::  synchRequest:: " + e.getMessage());
		}
		return response;
	}
	
    /**
     * Wraps a JSON handler so that a token-expired reply triggers one synchronous token refresh
     * and a repeat of the same request. Every other callback is forwarded unchanged.
     */
    private static JsonHttpResponseHandler getJSONResponseInterceptor(final Context ctx, final boolean isPost,
                                                                         final String url, final RequestParams params,
                                                                         final JsonHttpResponseHandler responseHandler) {
        return new JsonHttpResponseHandler() {
            JsonHttpResponseHandler originalResponseHandler = responseHandler;

            @Override
            public void onStart() {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onStart();
                }
            }

            @Override
            public void onFinish() {
                // Nothing to do here just call the original handler
                if(originalResponseHandler != null) {
                    originalResponseHandler.onFinish();
                }
            }

            @Override
            public void onSuccess(JSONArray response) {
                // Arrays are passed straight to the original handler callback.
                if (originalResponseHandler != null) {
                    originalResponseHandler.onSuccess(response);
                }
            }

            @Override
            public void onSuccessWithHeaders(JSONArray arg0, Header[] arg1, StatusLine arg2) {
                // Arrays are passed straight to the original handler callback.
                if (originalResponseHandler != null) {
                    originalResponseHandler.onSuccessWithHeaders(arg0, arg1, arg2);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (response != null && PublicJSONParser.tokenNeedsRefresh(response)) {
                    // Reset the value of token expiry to 0
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(ctx, "token_expiry", "0");

                    // Now call the getToken API to refresh the token
                    boolean retVal = GupShupAPI.getToken(ctx);

                    // In case we failed to refresh the token we will error with an exception
                    // or check if the failure was registered with our handler otherwise will
                    // continue after a succesfull refresh of the token.
                    if (!retVal) {
                        if (originalResponseHandler != null) {
                            // A failed refresh is reported as an IOException to the original
                            // handler, and the expired-token reply is not delivered.
                            originalResponseHandler.onFailure(new IOException("Token refresh failed"), "Failed");
                        }
                        return;
                    } else {
                        // In case of a succesfull refresh we need to update the value
                        // in the request params for that in GET or POST call as per the
                        // calling APIs
                        params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(ctx, "token"));

                        if (isPost) {
                            RestClient.post(ctx, url, params, originalResponseHandler);
                        } else {
                            // The retry goes through get or post again, so if the new token is
                            // also reported expired, another refresh and resend follow.
                            RestClient.get(ctx, url, params, originalResponseHandler);
                        }
                    }
                } else {
                    if (originalResponseHandler != null) {
                        originalResponseHandler.onSuccess(response);
                    }
                }
            }

            @Override
            public void onSuccessWithHeaders(JSONObject response, Header[] arg1, StatusLine arg2) {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onSuccessWithHeaders(response, arg1, arg2);
                }
            }

            @Override
            public void onConnectionFailure() {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onConnectionFailure();
                }
            }

            @Override
            public void onResponseError(String error) {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onResponseError(error);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onFailure(error);
                }
            }

            @Override
            public void onFailure(Throwable e, String responseBody) {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onFailure(e, responseBody);
                }
            }

            @Override
            public void onFailureWithHeaders(Throwable error, String response, Header[] headers,
                              StatusLine statusLine) {
                // Nothing to do just call the original handler
                if (originalResponseHandler != null) {
                    originalResponseHandler.onFailureWithHeaders(error, response, headers, statusLine);
                }
            }

        };
    }
}
