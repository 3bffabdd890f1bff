/*
 * Sends a one-off acknowledgement telling the server that promotion pushes should stop for the
 * user's group. The group id comes from the local profile table, is wrapped with a stopPromo flag
 * in a JSON string, and is sent with the stored token in a GET request. The reply is not acted on
 * and errors are dropped, so this code never notifies observers.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.ProfileDataManager;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromoAckAPI extends ObservableAPI
{

  /**
   * Static, so every instance shares the URL last set by a constructor.
   */
  private static String API_BASE_URL = null;

  public PromoAckAPI(Context context)
  {
    super(context);
    API_BASE_URL = Configuration.getGupShupBaseUrl();
  }

  public final void sendAck()
  {
    ProfileDataManager pm = new ProfileDataManager(mContext);
    String groupId = pm.getField("group_id");

    JSONObject jsonAck = new JSONObject();
    // If building the JSON fails it is logged and the request still goes out with whatever fields
    // were added.
    try
    {
      jsonAck.put("groupId", groupId);
      jsonAck.put("stopPromo", true);
    } catch (JSONException e)
    {
      Log.e("PromoAckAPI", "PromoAckAPI::sendAck: ", e);
    }

    RequestParams params = new RequestParams();
    params.put("v", VERSION);
    params.put("method", "client.ackPushNotification");
    params.put(
        "token",
        SharedPrefrencesUtils.getStringSharedPreferences(
            mContext,
            "token"));
    params.put("ack", jsonAck.toString());
    params.put("ackType", "POST_PROMO");

    RestClient.get(mContext, API_BASE_URL, params,
        new JsonHttpResponseHandler()
        {
          @Override
          public final void onSuccess(JSONObject response)
          {
            super.onSuccess(response);
            if (Configuration.DEBUG)
            {
              String debugMessage = "PromoAckAPI::sendAck:Response: " + response.toString();
            }
          }

          // the acknowledgement is fire-and-forget, errors are ignored
          @Override
          public final void onResponseError(String pageContents)
          {
          }

          @Override
          public final void onConnectionFailure()
          {
          }

        });
  }

}
