/*
 * Asks the server to install or remove one emoticon set, then acts on the answer locally. Both
 * public calls send the same method with the user's stored token; the removal also sends
 * remove=true. Each call gets its own handler from newHandler, which holds the set id and name for
 * that reply. On success the handler tells observers which operation the server confirmed. It then
 * deletes the set's local rows on Uninstall or starts EmoticonService on Install, while start,
 * finish and connection failure go straight to the observer callbacks.
 */
package com.zalrebex.gupshup.api;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.service.EmoticonService;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends install and uninstall requests for an emoticon set and reports the server's answer to
 * observers. Each response handler uses the set id and name of its own call.
 */
public final class EmoticonsDownloadSetAPI extends com.zalrebex.privatechat.api.ObservableAPI
{
   /**
    * Static, so each constructor call overwrites it with the configured base URL and every
    * instance uses the latest value.
    */
   private static String BASE_API_URL = null;
   private ContentResolver mResolver = null;

   public EmoticonsDownloadSetAPI(Context context)
   {
      super(context);
      // Resolved once here so the response handler can delete the rows of an uninstalled set.
      mResolver = mContext.getContentResolver();
      BASE_API_URL = Configuration.getGupShupBaseUrl();
   }

   /**
    * setName is not sent to the server; it only comes back to observers in the result map.
    */
   public void emoticonsDownloadSet(final String setId, final String setName)
   {
      RequestParams params = new RequestParams();
      params.put("method", "user.installEmoticons");
      params.put("v", "1.1");
      params.put("medium", "MC_ANDROID");
      params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
      params.put("sets", setId);
      RestClient.get(mContext, BASE_API_URL, params, newHandler(setId, setName));
   }

   /**
    * Differs from emoticonsDownloadSet only by remove=true; the local delete happens later, and
    * only if the server's reply names the Uninstall operation.
    */
   public void emoticonsRemoveDownloadedSet(String setId, String setName)
   {
      RequestParams params = new RequestParams();
      params.put("method", "user.installEmoticons");
      params.put("v", "1.1");
      params.put("medium", "MC_ANDROID");
      params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
      params.put("sets", setId);
      params.put("remove", "true");
      RestClient.get(mContext, BASE_API_URL, params, newHandler(setId, setName));
   }

   /**
    * A new handler for each request captures that request's setId and setName, so two requests in
    * flight never read each other's values.
    */
   private JsonHttpResponseHandler newHandler(final String setId, final String setName)
   {
      return new JsonHttpResponseHandler()
   {
      @Override
      public void onSuccess(JSONObject response)
      {
         try
         {
         String operationStatus = null;
         Map<String, Object> result = new HashMap<String, Object>();
            if (response != null)
            {
               try
               {
                  if (response.has("response"))
                  {
                     JSONObject jsonResponse = response.getJSONObject("response");
                     if (jsonResponse != null && jsonResponse.has("success"))
                     {
                        JSONObject jsonSuccess = jsonResponse.getJSONObject("success");
                        if (jsonSuccess != null && jsonSuccess.has("data"))
                        {

                           // Only the first entry of data is read, and its operation string
                           // decides the local step below.
                           JSONObject jset = jsonSuccess.getJSONArray("data").getJSONObject(0);
                           result.put("success_download_set", "success");
                           operationStatus = jset.getString("operation");
                            // Compared without case, so "install" or "INSTALL" still yields
                            // "Install"; any other value leaves the operation key out of the
                            // result.
                            if (operationStatus.equalsIgnoreCase("Install"))
                            {
                               result.put("success_download_set_operation","Install");
                            }
                            else if (operationStatus.equalsIgnoreCase("Uninstall"))
                            {
                               result.put("success_download_set_operation","Uninstall");
                            }
                          result.put("success_download_set_name", setName);
                        }
                        // Observers are notified whenever success is present, with an empty map
                        // when data is missing; a reply without success notifies nobody.
                        notifyObservers(result);
                     }
                  }
               }
               catch (Exception e)
               {
                  // A parsing error thrown before notifyObservers means observers get no result
                  // map for this reply.
                  Log.e("EmoticonsDownloadSetAPI", "EmoticonsDownloadSetAPI::Response Error:  ",e);
               }
            }
            // The local step follows the operation the server reported, not which public method
            // sent the request.
            if (setId != null)
            {
             if(operationStatus.equalsIgnoreCase("Uninstall"))
             {
             // Uninstall removes the local rows of the set whose id this request named.
             mResolver.delete(DataProvider.URI_PRIVATE_EMOTICON_SETS_INFO, "set_id = ?",
             new String[] {setId});
             }
             else if (operationStatus.equalsIgnoreCase("Install"))
             {
               EmoticonService.startService(mContext, setId);
             }
            }
         }
         catch (Exception e)
         {
            // Catches failures of the local delete or service start so they are logged instead of
            // escaping the callback.
            Log.e("EmoticonsDownloadSetAPI", "EmoticonsDownloadSetAPIError deleting table rows", e);
         }
      }

      @Override
      public void onFailure(Throwable e)
      {
      }

      @Override
      public void onFinish()
      {
         notifyObserversFinish();
      }

      @Override
      public void onConnectionFailure()
      {
         notifyObserversConnectionFailure();
      }

      @Override
      public void onStart()
      {
         notifyObserversStart();
      }

      @Override
      public void onResponseError(String content)
      {
         Log.e("EmoticonsDownloadSetAPI", "Error parsing JSON: " + content);
      }
   };
   }

}
