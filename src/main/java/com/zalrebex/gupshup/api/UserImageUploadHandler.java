/*
 * Relays the outcome of a user image upload back to ProfileAPI: a JSON reply goes to its parser,
 * which stores the new image URL, and start, finish and connection-failure events go to its
 * observers.
 */
package com.zalrebex.gupshup.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zalrebex.replyall.Configuration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class UserImageUploadHandler extends AsyncHttpResponseHandler
{
  final ProfileAPI api;

  UserImageUploadHandler(ProfileAPI profileAPI)
  {
    this.api = profileAPI;
  }

  @Override
  public final void onSuccess(String response)
  {
    if (Configuration.DEBUG)
    {
      String debugMessage = "uploadUserImage: Response :" + response.toString();
    }

    try
    {
      // Invalid JSON throws here and is only logged, so the stored profile image URL stays
      // unchanged.
      JSONObject jsonResponse = new JSONObject(response);

      api.parseUploadUserImageResponse(jsonResponse);

    } catch (Exception e)
    {
      Log.e("ProfileAPI", "Exception in uploadGroupImage :: ", e);
    }

  }

  @Override
  public final void onFailure(Throwable error)
  {
    if (error != null)
    {
      Log.e("ProfileAPI", "uploadUserImage: " + error.getMessage());
    }
  }

  @Override
  public final void onFinish()
  {
    // Observers get an empty result map on every finish, success or failure, before the finish
    // signal.
    final Map<String, Object> result = new HashMap<String, Object>();
    api.notifyObservers(result);
    api.notifyObserversFinish();
  }

  @Override
  public final void onConnectionFailure() {
    api.notifyObserversConnectionFailure();
  }
  
  @Override
  public final void onStart()
  {
    api.notifyObserversStart();
  }
}
