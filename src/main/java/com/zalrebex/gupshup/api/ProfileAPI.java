/*
 * Drives profile registration and image upload against the server, reporting progress to observers
 * inherited from ObservableAPI. createProfile first asks whether the group name is free and, on
 * success, calls registerProfile; updateProfile goes straight to registerProfile. A successful
 * registration is parsed into a PublicGroup stored in preferences and the group database. If the
 * profile has an image and an id came back, the same bitmap is then uploaded twice, as group image
 * and as user image, through the two upload handlers, whose replies come back to the parse methods
 * here. The profile field is the shared state that registration and both uploads read.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.ProfileDataManager;
import com.zalrebex.replyall.obj.Profile;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the User Profile and Public Group Profile
 * 
 * 
 */
public final class ProfileAPI extends ObservableAPI
{

  // the group id to upload the group image
  int groupId;

  /**
   * Set by createProfile or updateProfile and read later from asynchronous callbacks and the
   * upload methods, so it must be assigned before any request starts; a second call replaces it
   * for callbacks still pending.
   */
  private Profile profile;

  /**
   * Static, so all instances share the base URL last assigned by a constructor.
   */
  private static String API_PROFILE = null;

  public ProfileAPI(Context context)
  {
    super(context);
    API_PROFILE = Configuration.getGupShupBaseUrl();
  }

  /**
   * Checks that the group name is available and then registers the profile
   * 
   * @param profile
   *          The user profile
   */
  public final void createProfile(Profile profile)
  {
    // Stored first because registerProfile, reached from the availability callback, reads this
    // field rather than a parameter.
    this.profile = profile;
    checkAvailabilityAndCreate(profile, true);
  }

  /**
   * Registers the given profile without checking the group availability
   * 
   * @param profile
   *          The user profile
   */
  public final void updateProfile(Profile profile)
  {
    // Skips the availability check, so the group name is sent as it stands.
    this.profile = profile;
    registerProfile();
  }

  /**
   * Check the availability of GupShup group in the System
   * 
   * @param profile
   *          The profile holding the group name
   * @param create
   *          If the profile is registered when the group is available
   */
  public final void checkAvailabilityAndCreate(final Profile profile,
      final boolean create)
  {
    // The check sends only the version, method and group name; no token is added, unlike
    // registerProfile.
    RequestParams params = new RequestParams();
    params.put("v", VERSION);
    params.put("method", "group.isAvailable");
    params.put("group", profile.getGroupName());

    RestClient.post(mContext, API_PROFILE, params,
        new JsonHttpResponseHandler()
        {

          @Override
          public final void onStart()
          {
            notifyObserversStart();
          }

          @Override
          public final void onSuccess(JSONObject response)
          {
            if (Configuration.DEBUG)
            {
              String debugMessage = "checkAvailabilityAndCreate: Response :" + response.toString();
            }

            // parseGroupAvailabilityResponse returns exactly one of SUCCESS, ERROR_MESSAGE or
            // ERROR, so any of the three error keys routes to notifyObserversError.
            Map<String, Object> result = parseGroupAvailabilityResponse(response);

            if (result.containsKey("FAILURE")
                || result.containsKey("ERROR")
                || result.containsKey("ERROR_MESSAGE")) {

              notifyObserversError(result);

            } else { // SUCCESS
              // When create is true, observers get no result from this check; the outcome is
              // reported by registerProfile's callbacks.
              if (create) {
                registerProfile();
              } else {
                notifyObservers(result);
              }
            }
          }

          @Override
          public final void onFailure(Throwable ex)
          {
            // A failure whose Throwable or message is null is not reported as an error to
            // observers.
            if (ex != null && ex.getMessage() != null)
            {
              Log.e("ProfileAPI",
                  "checkAvailabilityAndCreate: " + ex.getMessage());
              Map<String, Object> errors = new HashMap<String, Object>();
              errors.put("ERROR", ex.getMessage());
              notifyObserversError(errors);
            }
          }

          @Override
          public final void onConnectionFailure()
          {
            notifyObserversConnectionFailure();
          }

          // Unparseable JSON is only logged; observers get no error or result from this callback.
          @Override
          public final void onResponseError(String pageContents)
          {
            Log.e("ProfileAPI", "Error parsing JSON: " + pageContents);
          }

          @Override
          public final void onFinish()
          {
            notifyObserversFinish();
          }
        });

  }

  /**
   * Registers the User Profile in the GupShup system
   */
  private void registerProfile()
  {
    RequestParams params = new RequestParams();
    params.put("v", VERSION);
    // Authenticates with the token saved in shared preferences.
    params.put("token",
        SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
    params.put("method", "user.updateProfile");
    params.put("profileName", profile.getName());
    params.put("grpDescr", profile.getAbout());
    params.put("grpName", profile.getGroupName());
    params.put("dob", profile.getDob());
    params.put("email", profile.getEmail());
    // Gender is left out entirely when null or empty, while the other profile fields are always
    // sent.
    if (!TextUtils.isEmpty(profile.getGender()))
    {
      params.put("gender", profile.getGender());
    }
    params.put("autoJoin", "true");
    
    Log.i("ProfileAPI", "registerProfile");

    RestClient.post(mContext, API_PROFILE, params,
        new JsonHttpResponseHandler()
        {

          @Override
          public final void onStart()
          {
            notifyObserversStart();
          }

          @Override
          public final void onSuccess(JSONObject response)
          {
            if (Configuration.DEBUG)
            {
              String debugMessage = "registerProfile: Response :" + response.toString();
            }

            Map<String, Object> result = parseResponse(response);

            // Example: a SUCCESS map with id 42 and a profile image starts two uploads with
            // groupId "42", and observers then hear from the upload handlers instead of receiving
            // this map; without an image the map itself goes to notifyObservers.
            if (result.containsKey("SUCCESS"))
            {
              if (profile.getImage() != null && result.containsKey("id"))
              {
                // The id is stored as an int by parseResponse, so it is turned into the String the
                // upload methods expect.
                String groupId = "" + result.get("id");
                uploadGroupImage(groupId);
                uploadUserImage(groupId);
              } else
              {
                notifyObservers(result);
              }
            } else
            {
              // ERROR
              if (result.containsKey("ERROR"))
              {
                // parseResponse puts ERROR into every map that lacks SUCCESS, so here observers
                // receive this map and then a null error.
                notifyObserversError(result);
              }

              notifyObserversError(null);
            }
          }

          @Override
          public final void onFailure(Throwable ex)
          {
            Map<String, Object> errors = new HashMap<String, Object>();
            // The error value defaults to 1 and is replaced by the exception message when one
            // exists, so observers always get an ERROR key.
            errors.put("ERROR", 1);
            if (ex != null && ex.getMessage() != null)
            {
              Log.e("ProfileAPI", "registerProfile:" + ex.getMessage());
              errors.put("ERROR", ex.getMessage());
            }
            notifyObserversError(errors);
          }

          @Override
          public final void onConnectionFailure()
          {
            notifyObserversConnectionFailure();
          }

          @Override
          public final void onResponseError(String pageContents)
          {
            Log.e("ProfileAPI", "Error parsing JSON: " + pageContents);
          }

          @Override
          public final void onFinish()
          {
            notifyObserversFinish();
          }
        });
  }

  /**
   * Static and free of side effects, unlike parseResponse; a missing response object, a response
   * with neither success nor error, an error without msg, or any JSON exception all end as an
   * ERROR map.
   */
  private static Map<String, Object> parseGroupAvailabilityResponse(
      JSONObject jsonObject)
  {
    Map<String, Object> response = new HashMap<String, Object>();
    if (jsonObject.has("response"))
    {
      try
      {
        JSONObject jsonResponse = jsonObject.getJSONObject("response");
        if (jsonResponse.has("success"))
        {
          response.put("SUCCESS", 1);
          return response;
        } else if (jsonResponse.has("error"))
        {
          JSONObject error = jsonResponse.getJSONObject("error");
          // The message is returned under ERROR_MESSAGE alone, without an ERROR key, which is why
          // the caller also checks ERROR_MESSAGE.
          response.put("ERROR_MESSAGE", error.getString("msg"));
          return response;
        } else
        {
          response.put("ERROR", 1);
          return response;
        }
      } catch (JSONException e)
      {
        Log.e("ProfileAPI", "parseGroupAvailabilityResponse: ", e);
      }
    }
    response.put("ERROR", 1);

    return response;
  }

  /**
   * Besides building the result map, a successful reply writes the group to shared preferences and
   * the group database and updates the groupId field. A response lacking both error and success
   * throws on getJSONObject and ends as an ERROR map, as does a reply without a group or a group
   * whose hasData is false.
   */
  private Map<String, Object> parseResponse(JSONObject jsonObject)
  {
    Map<String, Object> response = new HashMap<String, Object>();
    if (jsonObject.has("response"))
    {
      try
      {
        JSONObject jsonResponse = jsonObject.getJSONObject("response");
        if (jsonResponse.has("error"))
        {
          JSONObject error = jsonResponse.getJSONObject("error");
          // An error without msg still yields ERROR, just without ERROR_MESSAGE.
          if (error.has("msg"))
          {
            Log.e("ProfileAPI",
                "parseResponse::Error message: " + error.getString("msg"));
            response.put("ERROR_MESSAGE",
                error.getString("msg"));
          }
          response.put("ERROR", 1);
          return response;
        } else
        {
          JSONObject jsonSuccess = jsonResponse.getJSONObject("success");
          if (jsonSuccess.has("group"))
          {
            PublicGroup g = jsonSuccess.has("owner")
                ? PublicJSONParser.parseGroup(
                  jsonSuccess.getJSONObject("group"),
                  jsonSuccess.getJSONObject("owner"))
                : PublicJSONParser.parseGroup(
                  jsonSuccess.getJSONObject("group"));
            
            // Only a group with data is saved; otherwise nothing is stored and the method falls
            // through to ERROR.
            if (g.hasData())
            {
              SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
                  mContext,
                  "group",
                  g.getName());
              SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
                  mContext,
                  "group_id",
                  g.getGroupId() + "");
              GroupDataManager gdm = new GroupDataManager(mContext);
              gdm.setMemberFlag(true);
              groupId = g.getGroupId();
              gdm.insertOrUpdateGroup(g);
              // The id goes into the map as an int; registerProfile only uploads images when this
              // key is present.
              response.put("id", groupId);

              // Parse the user profile of the group owner
              if (jsonSuccess.has("owner"))
              {
                // Owner profile parsing happens after the group is stored and only when owner data
                // was sent.
                PublicJSONParser.parseProfileAndStore(
                    jsonSuccess.getJSONObject("owner"),
                    mContext);
              }

              response.put("SUCCESS", 1);
              return response;
            }
          }
        }
      } catch (JSONException e)
      {
        Log.e("ProfileAPI", "parseResponse", e);
      }
    }

    response.put("ERROR", 1);

    return response;
  }

  /**
   * Sends the profile bitmap as the group image in a multipart request, doing nothing when the
   * bitmap or groupId is null. The reply goes to GroupImageUploadHandler, which calls
   * parseUploadGroupImageResponse and notifies this API's observers.
   */
  void uploadGroupImage(final String groupId)
  {
    Bitmap bm = profile.getImage();
    if (bm != null && groupId != null)
    {
      MultipartEntity requestParam = new MultipartEntity(
          HttpMultipartMode.BROWSER_COMPATIBLE);

      // If any part cannot be built the error is logged and no request is sent, so no upload
      // handler callbacks follow for this upload.
      try
      {
        requestParam.addPart("method", new StringBody("group.updateImage"));
        requestParam.addPart("v", new StringBody(VERSION));
        requestParam.addPart(
            "token",
            new StringBody(
                SharedPrefrencesUtils.getStringSharedPreferences(
                    mContext,
                    "token")));
        requestParam.addPart("groupId", new StringBody(groupId));
        requestParam.addPart("imgType", new StringBody("JPG"));
        // The image part carries JPEG bytes compressed at quality 80 and named "image".
        requestParam.addPart("image", new ByteArrayBody(
            getBase64EncodedString(bm), "image"));
      } catch (Exception e)
      {
        Log.e("ProfileAPI", "uploadGroupImage:", e);
        return;
      }

      StringBuffer sb = new StringBuffer().append(API_PROFILE);
      RestClient.post(mContext.getApplicationContext(), sb.toString(),
          requestParam, new GroupImageUploadHandler(this));

    }
  }

  /**
   * Same request shape as uploadGroupImage but with method user.updateImage; the reply goes to
   * UserImageUploadHandler, which calls parseUploadUserImageResponse. Both uploads send the same
   * bitmap and groupId.
   */
  void uploadUserImage(final String groupId)
  {
    Bitmap bm = profile.getImage();

    if (bm != null && groupId != null)
    {
      MultipartEntity requestParam = new MultipartEntity(
          HttpMultipartMode.BROWSER_COMPATIBLE);
      try
      {
        requestParam.addPart("method", new StringBody("user.updateImage"));
        requestParam.addPart("v", new StringBody(VERSION));
        requestParam.addPart(
            "token",
            new StringBody(
                SharedPrefrencesUtils.getStringSharedPreferences(
                    mContext,
                    "token")));
        requestParam.addPart("groupId", new StringBody(groupId));
        requestParam.addPart("imgType", new StringBody("JPG"));
        requestParam.addPart("image", new ByteArrayBody(
            getBase64EncodedString(bm), "image"));
      } catch (Exception e)
      {
        Log.e("ProfileAPI", "uploadUserImage:", e);
        return;
      }

      StringBuffer sb = new StringBuffer().append(API_PROFILE);
      RestClient.post(mContext.getApplicationContext(), sb.toString(),
          requestParam, new UserImageUploadHandler(this));
    }
  }

  /**
   * On successful response for image upload of the group
   * 
   * @param jsonObject
   */
  void parseUploadGroupImageResponse(JSONObject jsonObject)
  {

    // Repeats the group storage done by parseResponse, without setting the member flag, and then
    // fetches the group's image URL so GroupImageCacheLoader can cache the bitmap. Any exception,
    // including a missing success object, is logged and ignored.
    boolean hasResponse = jsonObject.has("response");

    try
    {
      if (hasResponse)
      {
        JSONObject jsonResponse = jsonObject.getJSONObject("response");
        // error
        if (jsonResponse.has("error"))
        {
          Log.e("ProfileAPI",
              "parseUploadGroupImageResponse:" + jsonResponse.has("error"));
        } else
        {
          JSONObject jsonSuccess = jsonResponse.getJSONObject("success");
          Log.e("ProfileAPI",
              "parseUploadGroupImageResponse: response.has(group) "
                  + jsonSuccess.has("group"));

          if (jsonSuccess.has("group"))
          {
            Log.e("ProfileAPI",
                "parseUploadGroupImageResponse: response.has(owner) "
                    + jsonSuccess.has("owner"));
            boolean hasOwnerInfo = jsonSuccess.has("owner");
            PublicGroup g = null;
            if (hasOwnerInfo)
            {
              g = PublicJSONParser.parseGroup(
                  jsonSuccess.getJSONObject("group"),
                  jsonSuccess.getJSONObject("owner"));
            } else
            {
              g = PublicJSONParser.parseGroup(jsonSuccess
                  .getJSONObject("group"));
            }

            Log.i(
                "ProfileAPI",
                "parseUploadGroupImageResponse: group.hasData() :" + g.hasData());
            // Nothing is stored or fetched when the parsed group has no data.
            if (g.hasData())
            {
              SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
                  mContext,
                  "group",
                  g.getName());
              SharedPrefrencesUtils.insertOrUpdateSharedPreferences(
                  mContext,
                  "group_id",
                  g.getGroupId() + "");
              GroupDataManager gdm = new GroupDataManager(mContext);
              groupId = g.getGroupId();
              gdm.insertOrUpdateGroup(g);

              // Parse the user profile of the group owner
              if (hasOwnerInfo)
              {
                JSONObject jsonOwner = jsonSuccess.getJSONObject("owner");
                PublicJSONParser.parseProfileAndStore(jsonOwner, mContext);
              }

              String groupImageUrl = g.getImageUrl();

              String debugMessage = "parseUploadGroupImageResponse: Uploading image to server is succesfull, now saving it in cache : groupImageUrl:"
                  + groupImageUrl;
              // The fetched bitmap arrives in GroupImageCacheLoader.onLoad, which caches it and
              // broadcasts on success.
              ImageLoader il = new ImageLoader(mContext);
              il.fetchRemoteImage(groupImageUrl, new GroupImageCacheLoader(this));
            }
          }
        }
      }
    } catch (Exception e)
    {
      Log.e("ProfileAPI", "parseUploadGroupImageResponse: ", e);
    }
  }

  /**
   * On successful response for image upload of the user
   * 
   * @param jsonObject
   */
  void parseUploadUserImageResponse(JSONObject jsonObject)
  {

    // Reads success.user.profile.imageUrl and saves it to the profile table; an error reply is
    // only logged, missing user or profile objects leave the table unchanged, and a missing
    // imageUrl throws and is logged.
    boolean hasResponse = jsonObject.has("response");

    if (hasResponse)
    {
      try
      {
        JSONObject jsonResponse = jsonObject.getJSONObject("response");
        // error
        if (jsonResponse.has("error"))
        {
          Log.e("ProfileAPI",
              "parseUploadUserImageResponse:" + jsonResponse.has("error"));
        } else
        {
          JSONObject jsonSuccess = jsonResponse.getJSONObject("success");

          if (jsonSuccess.has("user"))
          {
            JSONObject jsonUser = jsonSuccess.getJSONObject("user");
            if (jsonUser.has("profile"))
            {
              JSONObject u = jsonUser.getJSONObject("profile");
              String imageUrl = u.getString("imageUrl");
              // insert the image url in the profile table
              ProfileDataManager pm = new ProfileDataManager(mContext);
              pm.insertOrUpdateField("imageUrl", imageUrl);
            }
          }
        }
      } catch (Exception e)
      {
        Log.e("ProfileAPI", "parseUploadUserImageResponse: ", e);
      }
    }
  }

  /**
   * Compress the given bitmap to JPEG bytes
   * 
   * @param bmp
   * @return the JPEG bytes, or null if the stream could not be closed
   */
  private static byte[] getBase64EncodedString(Bitmap bmp)
  {
    // Compresses to JPEG at quality 80 and returns the raw compressed bytes, which the upload
    // methods place in the image part.
    byte[] ba = null;

    ByteArrayOutputStream bao = null;
    try
    {
      bao = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, 80, bao);
      ba = bao.toByteArray();
      bao.close();

    } catch (IOException e)
    {
      Log.e("ProfileAPI", "ProfileAPI:getBase64EncodedString", e);
    }
    
    return ba;
  }
}
