/*
 * Sends this device's push registration id to the server and records whether the reply was usable.
 * registerDevice builds a refreshDeviceToken GET with the device id, auth token, OS release and
 * app version. Its handler stores google_registration_expired as false for a non-empty body and
 * true for a null or empty one. Connection failures leave the stored flag unchanged.
 */
package com.zalrebex.gupshup.api;

import android.content.Context;
import android.os.Build;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

public final class C2DMRegistrationAPI extends ObservableAPI {
    /**
     * Static, yet assigned in every constructor, so it holds the URL read by the most recently
     * built instance.
     */
    private static String GUPSHUP_BASE_URL = null;

    private Context mContext = null;
    private String mRegistrationId = null;

    public C2DMRegistrationAPI(Context context, String registrationId) {
        super(context);
        mContext = context;
        GUPSHUP_BASE_URL = Configuration.getGupShupBaseUrl();
        mRegistrationId = registrationId;
    }

    /**
     * Device id and token are read at call time, so the values current when sending are used.
     */
    public void registerDevice() {
        String deviceID = Utils.getDeviceID(mContext);
        RequestParams rp = new RequestParams();
        String method = "client.refreshDeviceToken";
        rp = new RequestParams();
        rp.put("v", VERSION);
        rp.put("method", method);
        rp.put("deviceId", deviceID);
        rp.put("deviceToken", mRegistrationId);
        rp.put("deviceType", "ANDROID");
        rp.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
                "token"));
        rp.put("os", "Android " + Build.VERSION.RELEASE);
        rp.put("appv", "" + Utils.getBuildVersion(mContext));
        RestClient.get(mContext, GUPSHUP_BASE_URL, rp, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (response != null && response.length() != 0) {
                    if (Configuration.DEBUG) {
                        String replyString = "PUSH Registration Response: " + response.toString();
                    }
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                            "google_registration_expired", false);
                } else {
                    SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,
                            "google_registration_expired", true);
                }
            }

            // Left empty, so the stored expired flag keeps its previous value when the server
            // cannot be reached.
            @Override
            public void onConnectionFailure() {
            }
        });
    }
}
