/*
 * Stand-in for the Mixpanel client: an instance that accepts identities, super
 * properties and events and sends nothing.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

public final class MixpanelAPI {

	public static MixpanelAPI getInstance(Context context, String token) {
		return new MixpanelAPI();
	}

	public void identify(String distinctId) {
	}

	public void registerSuperProperties(JSONObject superProperties) {
	}

	public void track(String eventName, JSONObject properties) {
	}

	public void flush() {
	}
}
