/*
 * Fetches emoticons from the server in two ways, handing the results either to observers or to
 * local storage. getEmoticonsBySet stores the requested set id in a field. When the reply arrives,
 * onResult walks the returned namespaces and packages, keeps only the package whose id equals that
 * field, and passes its image URLs, info and size to observers. getSingleEmoticons pulls an
 * emoticon id out of a tag and requests it, and onResultOfSingleEmote stores each returned
 * emoticon and its data through EmoticonService instead of notifying a result. Each path has its
 * own handler that forwards start, finish and connection failure to observers.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.EmotePackage;
import com.zalrebex.gupshup.sync.gson.EmoteSets;
import com.zalrebex.gupshup.sync.gson.Emoticon;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.service.EmoticonService;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsEmoticons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EmoticonsFetchAPI extends ObservableAPI
{
   /**
    * Static and rewritten by each constructor, so all instances use the URL set by the latest
    * construction.
    */
   private static String   BASE_API_URL      = null;

   /**
    * Written by getEmoticonsBySet and read by onResult only when the reply arrives. With two set
    * requests in flight on one instance, both replies are matched against the later id.
    */
   private String          setId             = null;
   /**
    * Used for preferences, requests and the content resolver in both result paths.
    */
   private Context         mContext          = null;

   public EmoticonsFetchAPI(Context context)
   {
      super(context);
      this.mContext = context;
      BASE_API_URL = Configuration.getGupShupBaseUrl();
   }

   /**
    * Sends the token and the set id as the sets filter; the reply goes to emoteBySetHandler and
    * ends in onResult.
    */
   public void getEmoticonsBySet(String set_Id)
   {
      this.setId = set_Id;
      RequestParams params = new RequestParams();
      params.put("method", "gupshup.getEmoticons");
      params.put("v", "1.3");
      params.put("medium", "MC_ANDROID");
      params.put("res", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res"));
      params.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
      params.put("image", "true");
      params.put("sets", setId);
      RestClient.get(mContext, BASE_API_URL, params, emoteBySetHandler);
   }

   /**
    * Builds the map observers receive: success_fetch_emote (URLs in emoticon order),
    * success_set_info and success_fetch_emote_size. With no namespaces array it returns without
    * notifying, but a reply whose packages never match setId still notifies an empty map.
    */
   protected void onResult(JSONObject jsonResponse)
   {
      if (Configuration.DEBUG)
      {
         String debugResponse = "Response: " + jsonResponse.toString();
      }

      Map<String, Object> result = new HashMap<String, Object>();

      JSONArray jsonData = null;
      String emoteSize = null;


      try
      {
         if (jsonResponse != null)
         {
            if (jsonResponse != null && jsonResponse.has("response"))
            {
               JSONObject jsonResponse_my = jsonResponse.getJSONObject("response");
               if (jsonResponse_my != null && jsonResponse_my.has("success"))
               {
                  JSONObject jsonSuccess = jsonResponse_my.getJSONObject("success");
                  if (jsonSuccess != null && jsonSuccess.has("namespaces"))
                  {
                     jsonData = jsonSuccess.getJSONArray("namespaces");
                  }
               }
            }
            
            if (jsonData == null)
            {
               Log.e("EmoticonsFetchAPI", "Response does not contain a JSONArray");
               return;
            }

            int ln = jsonData.length();
            Gson gson = new Gson();

            for (int i = 0; i < ln; i++)
            {
               // Each namespace element is turned back into text and parsed by Gson into
               // EmoteSets, whose sets list holds the packages.
               EmoteSets es = gson.fromJson(jsonData.get(i).toString(), EmoteSets.class);
               if (es != null)
               {
                  List<EmotePackage> emotePackages = es.getSets();

                  if (emotePackages != null)
                  {
                     for (EmotePackage ep : emotePackages)
                     {
                        if (Configuration.DEBUG)
                        {
                           String compare = "Set Compare"+ ep.getInfo().getId() + " " + setId +
                              " = " + ep.getInfo().getId().compareTo(setId);
                        }
                        // compareTo returns 0 only for equal strings, so "12" matches "12" but not
                        // "012"; packages that don't match are skipped without a log.
                        if (ep.getInfo().getId().compareTo(setId) == 0)
                        {
                           ArrayList<String> emoteURL = new ArrayList<String>();

                           EmotePackage.EmotePackageInfo emoteInfo = ep.getInfo();

                           List<Emoticon> emoticons = ep.getEmoticons();

                           if (emoticons != null)
                           {
                              for (Emoticon em : emoticons)
                              {
                                 emoteURL.add(em.getUrl());
                              }
                              // The reported size is the height of the first emoticon. An empty
                              // list leaves emoteSize unchanged, which is null unless an earlier
                              // matching package set it.
                              if (emoticons.size() > 0)
                              {
                                 Emoticon em = emoticons.get(0);
                                 if (em != null)
                                 {
                                    emoteSize = em.getSize().getHeight();
                                 }
                              }
                              
                              // If several packages match, the last one's values replace the
                              // earlier ones under the same keys.
                              result.put("success_fetch_emote", emoteURL);
                              result.put("success_set_info", emoteInfo);
                              result.put("success_fetch_emote_size", emoteSize);
                           }
                           else
                           {
                              Log.e("EmoticonsFetchAPI", "Emoticons not found");
                           }
                        }

                     }

                  }
                  else
                  {
                     Log.e("EmoticonsFetchAPI", "EmoticonPackages not found");
                  }
               }
               else
               {
                  Log.e("EmoticonsFetchAPI", "EmoticonSets not found");
               }
            }
         }
         // Runs once per reply, after every namespace is scanned; a JSONException skips it, so
         // observers then get no result map.
         notifyObservers(result);
      }
      catch (JSONException e)
      {
         Log.e("EmoticonsFetchAPI", "Emoticon Get Sets API: ", e);
      }

      return;
   }

   /**
    * Example: "[:ns:42:]" splits on ':' into "[", "ns", "42" and "]", and the third part, "42",
    * becomes the ids parameter. With fewer than three parts no ids parameter is sent, and this
    * request carries no token.
    */
   public void getSingleEmoticons(String emote_Id)
   {
      String emId = null;
      if (emote_Id != null)
      {
         // the emoticon id is the third ':'-separated part of the tag
         String[] temp_emot = emote_Id.split(":");
         if (temp_emot != null && temp_emot.length >= 3 && temp_emot[2] != null)
         {
            emId = temp_emot[2];
         }
      }

      RequestParams params = new RequestParams();
      params.put("method", "gupshup.getEmoticons");
      params.put("v", "1.3");
      params.put("medium", "MC_ANDROID");
      params.put("image", "true");
      params.put("res", SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res"));
      if (emId != null)
      {
         params.put("ids", emId);
      }

      RestClient.get(mContext, BASE_API_URL, params, singleEmoteHandler);
   }

   /**
    * Stores every emoticon in the reply, not one set, and sends observers no result map; they see
    * only the handler's start, finish and connection-failure calls.
    */
   protected void onResultOfSingleEmote(JSONObject jsonResponse)
   {
      if (Configuration.DEBUG)
      {
         String debugResponse = "Response: " + jsonResponse.toString();
      }

      JSONArray jsonData = null;

      try
      {
         if (jsonResponse != null)
         {
            if (jsonResponse != null && jsonResponse.has("response"))
            {
               JSONObject jsonResponse_my = jsonResponse.getJSONObject("response");
               if (jsonResponse_my != null && jsonResponse_my.has("success"))
               {
                  JSONObject jsonSuccess = jsonResponse_my.getJSONObject("success");
                  if (jsonSuccess != null && jsonSuccess.has("namespaces"))
                  {
                     jsonData = jsonSuccess.getJSONArray("namespaces");
                  }
               }
            }
            

            if (jsonData == null)
            {
               Log.e("EmoticonsFetchAPI", "Response does not contain a JSONArray");
               return;
            }

            int ln = jsonData.length();
            Gson gson = new Gson();
            // Set for each namespace and used both in the local tag and in the storage calls for
            // all packages under it.
            String namespace;
            for (int i = 0; i < ln; i++)
            {
               EmoteSets es = gson.fromJson(jsonData.get(i).toString(), EmoteSets.class);
              
               namespace = es.getInfo().getNamespace();
               if (es != null)
               {
                  List<EmotePackage> emotePackages = es.getSets();

                  if (emotePackages != null)
                  {
                     for (EmotePackage ep : emotePackages)
                     {
                        List<Emoticon> emoticons = ep.getEmoticons();
                        // The package id is stored as the emoticon's set.
                        String set = ep.getInfo().getId();
                        if (emoticons != null)
                        {
                           for (Emoticon em : emoticons)
                           {

                              // Builds the same "[:namespace:id:]" tag that getSingleEmoticons
                              // takes apart; for example, namespace ns and id 42 give "[:ns:42:]",
                              // which keys the data rows below.
                              String emId = "[:" + namespace + ":" + em.getId()+":]";
                              // The data rows are touched only when insertOrUpdateEmoticon returns
                              // true.
                              if(EmoticonService.insertOrUpdateEmoticon(mContext, namespace, set, em))
                              {
                                 // When the reply carries text representations, the existing data
                                 // rows for this tag are deleted before insertOrUpdateEmoticonData
                                 // runs; without them the old rows are kept.
                                 if(em.getTextRep() != null && em.getTextRep().size() > 0)
                                    mContext.getContentResolver().delete(DataProvider.URI_PRIVATE_EMOTICON_DATA, "emoticon_id = ?", new String[] {emId});

                                 EmoticonService.insertOrUpdateEmoticonData(mContext, namespace, em);
                                 // Runs after each stored emoticon, so a reply with many emoticons
                                 // refreshes the recent list once per emoticon.
                                 UtilsEmoticons.refreshRecentEmoticons(mContext);
                              }
                           }

                        }
                        else
                        {
                           Log.e("EmoticonsFetchAPI", "Emoticons not found");
                        }
                     }
                  }
                  else
                  {
                     Log.e("EmoticonsFetchAPI", "Emoticon Package not found");
               }
               }
            }
         }
      }
      catch (JSONException e)
      {
         Log.e("EmoticonsFetchAPI", "Emoticon Get Sets API: ", e);
      }

      return;
   }

   /**
    * Shared by every getEmoticonsBySet call on this instance; successful replies go to onResult.
    */
   JsonHttpResponseHandler   emoteBySetHandler          = new JsonHttpResponseHandler()
   {

      @Override
      public void onSuccess(JSONObject response)
      {
         onResult(response);
      }

      @Override
      public void onFailure(Throwable e)
      {
         // Only failures that carry a message are logged, and observers get no result for them.
         if (e != null && e.getMessage() != null)
         {
            Log.e("EmoticonsFetchAPI", "EmoticonsFetchAPI::getEmoticonsBySet: " + e.getMessage());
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
         Log.e("EmoticonsFetchAPI", "Error parsing JSON: " + content);
      }
   };

   /**
    * Shared by every getSingleEmoticons call; failures are ignored and successful replies go to
    * onResultOfSingleEmote.
    */
   JsonHttpResponseHandler   singleEmoteHandler         = new JsonHttpResponseHandler()
   {

      @Override
      public void onSuccess(JSONObject response)
      {
         onResultOfSingleEmote(response);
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
         Log.e("EmoticonsFetchAPI", "Error parsing JSON: " + content);
      }
   };
}
