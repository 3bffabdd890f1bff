/*
 * Loads the list of emoticon sets the server offers and tells observers which ones the user has
 * installed. emoticonsGetSets sends the request with the user's token. A shared handler forwards
 * start, finish and connection failure to observers and hands a successful reply to onResult.
 * onResult walks the sets of every namespace, turns each into an EmoticonSetsStream and passes the
 * list to observers under success_get_sets.
 */
package com.zalrebex.gupshup.api;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmoticonsGetSetsAPI extends ObservableAPI
{
   /**
    * Static, so each new instance overwrites it for all of them.
    */
   private static String   BASE_API_URL   = null;
   /**
    * A field initialiser runs after super(context) returns, so this reads mContext as the
    * superclass constructor left it.
    */
   private ContentResolver mResolver      = mContext.getContentResolver();

   public EmoticonsGetSetsAPI(Context context)
   {
      super(context);
      BASE_API_URL = Configuration.getGupShupBaseUrl();
   }

   /**
    * A missing response, success or namespaces key gives observers an empty map. Any JSONException
    * skips notifyObservers, so observers get no map for that reply.
    */
   protected void onResult(JSONObject jsonResponse)
   {
      if (Configuration.DEBUG)
      {
         String debugResponse = "Response: " + jsonResponse.toString();
      }

      Map<String, Object> result = new HashMap<String, Object>();
      ArrayList<EmoticonSetsStream> sets = new ArrayList<EmoticonSetsStream>();
      try
      {
         if (jsonResponse != null && jsonResponse.has("response"))
         {
            JSONObject jsonResponse_my = jsonResponse.getJSONObject("response");
            if (jsonResponse_my != null && jsonResponse_my.has("success"))
            {
               JSONObject jsonSuccess = jsonResponse_my.getJSONObject("success");
               if (jsonSuccess != null && jsonSuccess.has("namespaces"))
               {
                  JSONArray jsonData = jsonSuccess.getJSONArray("namespaces");
                  for (int i = 0; i < jsonData.length(); i++)
                  {
                     JSONObject jsonNamespace = jsonData.getJSONObject(i);
                     if (jsonNamespace != null && jsonNamespace.has("sets"))
                     {
                        JSONArray jsonSets = jsonNamespace.getJSONArray("sets");
                        for (int j = 0; j < jsonSets.length(); j++)
                        {
                           JSONObject jset = jsonSets.getJSONObject(j);
                           // Logs whether the installed key is present, not its value.
                           Log.i("EmoticonsGetSetsAPI", "set installed   id: " + jset.getString("id") + " name: "
                              + jset.getString("name") + " installed:  "+jset.has("installed"));
                           // When installed is absent the set counts as not installed; when
                           // present it must read as a boolean, or getBoolean throws and the whole
                           // reply is dropped.
                           if(jset.has("installed"))
                           {
                              // id, name, description, price, img and url are all required; one
                              // missing key on any set throws JSONException and discards the whole
                              // list.
                              sets.add(new EmoticonSetsStream( jset.getString("id"),jset.getString("name"),jset.getString("description"), jset.getString("price"),
                                    jset.getString("img"), jset.getString("url"),jset.getBoolean("installed")));
                           }
                           else
                           {
                              sets.add(new EmoticonSetsStream( jset.getString("id"),jset.getString("name"),jset.getString("description"), jset.getString("price"),
                                    jset.getString("img"), jset.getString("url"),false));
                           }
                        }
                     }
                  }
                  // With no sets the key is left out rather than mapped to an empty list, so
                  // observers must check for its absence.
                  if (!sets.isEmpty())
                  {
                     result.put("success_get_sets", sets);
                  }
               }
            }
         }
         notifyObservers(result);
      }
      catch (JSONException e)
      {
         Log.e("EmoticonsGetSetsAPI", "Emoticon Get Sets API: ", e);
      }
   }

   /**
    * One set as read from the reply, built only by onResult; installed is false unless the reply
    * says otherwise.
    */
   public final class EmoticonSetsStream
   {
      String   setId;
      String   setName;
      String   setDesc;
      String   setPrice;
      String   setImg;
      String   setUrl;
      boolean  installed   = false;
      
      public EmoticonSetsStream( String setId, String setName,String setDesc,String setPrice, String setImg, String setUrl,boolean installed)
      {
         super();
         this.setId =setId ;
         this.setName = setName;
         this.setDesc = setDesc;
         this.setPrice = setPrice;
         this.setImg = setImg;
         this.setUrl = setUrl;
         this.installed = installed;
      }

      
      public String getSetId()
      {
         return setId;
      }
      
      public String getSetName()
      {
         return setName;
      }
      

      public String getSetDesc()
      {
         return setDesc;
      }
      
      public String getSetUrl()
      {
         return setUrl;
      }
      
      public boolean getSetInstalled()
      {
         return installed;
      }
   }

   /**
    * Asks for every set for the user named by the stored token; the reply goes through handler to
    * onResult.
    */
   public void emoticonsGetSets()
   {
      RequestParams params = new RequestParams();
      params.put("method", "gupshup.getEmoticonSets");
      params.put("v", "1.3");
      params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
      params.put("medium", "MC_ANDROID");
      RestClient.get(mContext, BASE_API_URL, params, handler);
   }

   /**
    * Shared by every emoticonsGetSets call on this instance.
    */
   JsonHttpResponseHandler   handler      = new JsonHttpResponseHandler()
   {

      @Override
      public void onSuccess(JSONObject response)
      {
         onResult(response);
      }

      @Override
      public void onFailure(Throwable e)
      {
         // Only failures with a message are logged, and observers get no result for them.
         if (e != null && e.getMessage() != null)
         {
            Log.e("EmoticonsGetSetsAPI", "EmoticonsGetSetsAPI:: " + e.getMessage());
         }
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
      }
   };

}
