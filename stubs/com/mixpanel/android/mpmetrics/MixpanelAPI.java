/*
 * Stand-in for the Mixpanel client: one instance per token that accepts identities, super
 * properties and events and sends nothing.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class MixpanelAPI {

	private static final Map<String, MixpanelAPI> sInstances = new HashMap<String, MixpanelAPI>();

	public static synchronized MixpanelAPI getInstance(Context context, String token) {
		MixpanelAPI instance = sInstances.get(token);
		if (instance == null) {
			instance = new MixpanelAPI();
			sInstances.put(token, instance);
		}
		return instance;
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
