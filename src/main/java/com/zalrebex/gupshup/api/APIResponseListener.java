/*
 * Callback contract for an API call: start, success or error with a result map, finish, connection
 * failure.
 */
package com.zalrebex.gupshup.api;

import java.util.Map;

public interface APIResponseListener {
    public void onSuccess(Map<String, Object> result);

    public void onStart(Map<String, Object> result);

    public void onError(Map<String, Object> result);

    public void onFinish();

    public void onConnectionFailure();
}
