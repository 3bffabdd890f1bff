package com.zalrebex.gupshup.api;

import java.util.Map;

/**
 * Listeners that turn the result maps of an API into callbacks of their own.
 */
public final class CallbacksFactory {

	private CallbacksFactory() {
	}

	/**
	 * Listener of ProfileAPI. The group name check reports through onProfileCreated: 1 when the
	 * name is available, 209004 when the server refuses it. Storing the profile and uploading its
	 * picture report through onProfileUpdated: 0 on success, -1 on failure.
	 */
	public static abstract class ProfileCallbacks implements APIResponseListener {

		private static final int GROUP_AVAILABLE = 1;
		private static final int GROUP_NOT_AVAILABLE = 209004;
		private static final int PROFILE_SAVED = 0;
		private static final int PROFILE_FAILED = -1;

		public abstract void onProfileCreated(int responseCode, String failureReason);

		public abstract void onProfileUpdated(int responseCode, String failureReason);

		@Override
		public void onSuccess(Map<String, Object> result) {
			// The name check answers with SUCCESS alone; a stored profile carries its group "id",
			// and a finished picture upload sends an empty map.
			if (result != null && result.containsKey("SUCCESS") && !result.containsKey("id")) {
				onProfileCreated(GROUP_AVAILABLE, null);
			} else {
				onProfileUpdated(PROFILE_SAVED, null);
			}
		}

		@Override
		public void onError(Map<String, Object> result) {
			// ProfileAPI follows a detailed error with one without details; only the first is passed on.
			if (result == null) {
				return;
			}
			if (result.containsKey("ERROR_MESSAGE") && !result.containsKey("ERROR")) {
				onProfileCreated(GROUP_NOT_AVAILABLE, (String) result.get("ERROR_MESSAGE"));
			} else {
				Object reason = result.containsKey("ERROR_MESSAGE") ? result.get("ERROR_MESSAGE") : result.get("ERROR");
				onProfileUpdated(PROFILE_FAILED, String.valueOf(reason));
			}
		}

		@Override
		public void onStart(Map<String, Object> result) {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onConnectionFailure() {
		}
	}
}
