package com.zalrebex.replyall.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;

import java.util.ArrayList;
import java.util.Date;

/**
 * A utility class for {@link SharedPreferences}.
 */
public final class SharedPrefrencesUtils {

	/**
	 * Tag for every log line written by this class.
	 */
	private static final String LOG_TAG = "SharedPrefrencesUtils";

	/**
	 * The projection for a query to get a shared pref.
	 */
	private static final String[] PROJECTION = new String[] { "value" };
	
	/*
	 * The legacy shared preferences file whose values are copied
	 * into the content provider by loadSharedPreferences.
	 */
	private static String REPLY_ALL_PREF = "com.zalrebex.replyall.abcdefghijklmn";
	private static ArrayList<android.content.ContentValues> cvArray = null;
	
	/**
	 * Key under which a public chat timestamp is stored through these helpers.
	 */
	public static String PUBLIC_CHAT_LATEST_TIMESTAMP = "public_chat_latest_timestamp";

	/**
	 * Booleans are stored as "1" or "0"; getBooleanSharedPreferences reads back true only for an
	 * exact "1".
	 */
	public static void insertOrUpdateSharedPreferences(Context context, final String key, final boolean isChecked) {
		String value = isChecked ? "1" : "0";
		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, key, value);
	}

	/**
	 * Put the requested key and value in the preferences table. 
	 * Attempt to update, and if no row was updated, perform an insert. <br><br>
	 * 
	 * Used for {@link String} types only.
	 * 
	 * @param context
	 *            - The {@link Context} of the requesting activity
	 * @param key
	 *            - The unique key for the shared pref content provider.
	 * @param value
	 *            - The value.
	 * @return False if the insert did not return a positive row id.
	 */
	public static boolean insertOrUpdateSharedPreferences(Context context, final String key, final String value) {
		// Stays true when the update touched a row; only the insert path can turn it false.
		boolean success = true;

		ContentValues contentValues = new ContentValues();
		contentValues.put("value", value);

		// Each key is one row whose _id column holds the key, so an update matches at most that
		// row.
		int updateCount = context.getContentResolver().update(DataProvider.URI_SHARED_PREFERENCE, contentValues,
				"_id = ?", new String[] { key });

		// No row updated means the key is absent. The same ContentValues, which already holds
		// "value", gets the _id added and is inserted.
		if (updateCount <= 0) {
			contentValues.put("_id", key);
			Uri insertedUri = context.getContentResolver().insert(DataProvider.URI_SHARED_PREFERENCE, contentValues);

			// check the last path segment is numeric and above zero
			String lastPathSegment = insertedUri.getLastPathSegment();

			// Assume failure until the last path segment parses to a positive id. A non-numeric
			// segment is logged and leaves newId at 0, so the result is false.
			success = false;
			if (lastPathSegment != null) {
				long newId = 0;
				try {
					newId = Long.parseLong(lastPathSegment);
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "insertOrUpdateSharedPreferences:: Insert failed: " + insertedUri + " | Content: "
							+ contentValues.toString());
				}
				if (newId > 0) {
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Get the shared pref content represented by key as a {@link String}.
	 * 
	 * @param key
	 * @return The {@link String} represented by the key.
	 */
	public static String getStringSharedPreferences(Context context, final String key) {
		// Null is returned only if the lookup throws past its own catch; an unset key normally
		// yields an empty string.
		String value = null;

		try {
			value = getUntypedSharedPreference(context, key);
		} catch (Exception e) {
			Log.e(LOG_TAG, "SharedPrefrencesUtils: getStringSharedPreferences:: key: " + key, e);
		}

		return value;
	}

	/**
	 * Get the shared pref content represented by key as a int.
	 * 
	 * @param key
	 * @return The int represented by the key.
	 */
	public static int getIntSharedPreferences(Context context, final String key) {
		// Returns 0 when the key is unset, stored empty, or not parsable as an int.
		int value = 0;

		final String storedValue = getUntypedSharedPreference(context, key);
		if (storedValue != null) {
			try {
				// prevent exception at int conversion
				if (storedValue.length() > 0) {
					value = Integer.valueOf(storedValue);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "SharedPrefrencesUtils: getIntSharedPreferences:: key: " + key, e);
			}
		}

		return value;
	}

	/**
	 * Get the shared pref content represented by key as a long.
	 * 
	 * @param key
	 * @return The long represented by the key.
	 */
	public static long getLongSharedPreferences(Context context, final String key) {
		// Returns -1, not 0, when the key is unset, empty or unparsable, so callers can tell it
		// from a stored 0.
		long value = -1;

		final String storedValue = getUntypedSharedPreference(context, key);
		if (storedValue != null) {
			try {
				// prevent exception at long conversion
				if (storedValue.length() > 0) {
					value = Long.valueOf(storedValue);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "SharedPrefrencesUtils: getLongSharedPreferences:: key: " + key, e);
			}
		}

		return value;
	}

	/**
	 * Get the shared pref content represented by key as a boolean.
	 * @param key
	 * @return The boolean represented by the key.
	 */
	public static boolean getBooleanSharedPreferences(final Context context, final String key) {
		boolean settingOn = false;
		final String settingValue = getUntypedSharedPreference(context, key);
		// Only the exact string "1" gives true; "0", "", "true" or an unset key all give false.
		if (settingValue != null && !settingValue.equals("0") && settingValue.equals("1")) {
				settingOn = true;
		}
		return settingOn;
	}

	/**
	 * Get the value for this key as a typeless {@link String}.
	 * Untyped because the type depends on the caller's context.
	 * 
	 * @param key
	 * @return A string representing the value for the supplied key.  An empty 
	 * string if the key is not set
	 */
	private static String getUntypedSharedPreference(Context context, final String key) {
		// The empty default means an unset key and a key stored as "" look the same to every
		// caller.
		String value = "";

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(DataProvider.URI_SHARED_PREFERENCE, PROJECTION,
					"_id = ?", new String[] { key }, null);

			// Only the first row is read; keys are matched on _id.
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				value = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "SharedPrefrencesUtils: getUntypedSharedPreference:: key: " + key, e);
		} finally {
			// Closed in finally so a failed query or read does not leave the cursor open.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return value;
	}

	/**
	 * Deletes every stored preference except "os_upgrade_status", which is written just before a
	 * reset and must survive it.
	 */
	public static void resetAllSharedPreferences(Context context) {
		context.getContentResolver().delete(DataProvider.URI_SHARED_PREFERENCE, "_id != ?",
				new String[] { "os_upgrade_status" });
	}
	
	
	/**
	 * A counter is returned only when the stored failed number is non-empty and equals
	 * phoneNumber; any other number reads as 0.
	 */
	public static int getFailedRegistrationCounter(Context context, String phoneNumber) {
		int counter = 0;
		String number = getStringSharedPreferences(context, "reg_failed_number");
		if (number != null && phoneNumber != null) {
			if (number.length() > 0 && phoneNumber.equals(number)) {
				counter = getIntSharedPreferences(context, "reg_failed_count");
			}
		}

		return counter;
	}

	/**
	 * Stores phoneNumber with its count of failed registrations, replacing the number stored
	 * before; getFailedRegistrationCounter reads that count back for this number only, so a
	 * different number starts again from "0".
	 */
	public static void setFailedRegistration(Context context, String phoneNumber, int counter) {
		if (phoneNumber != null) {
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "reg_failed_number", phoneNumber);
			SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "reg_failed_count", Integer.toString(counter));
		}
	}
	
	/**
	 * Returns true if the user is configured.
	 * 
	 * @param context
	 *            - The context.
	 * @return True if the user configured.
	 */
	public static boolean isAccountConfigured(Context context) {

		boolean accountConfigured = false;
		// Configured means a non-empty stored username.
		String value = SharedPrefrencesUtils.getStringSharedPreferences(context, "account_username");

		if ((value != null) && (value.length() > 0)) {
			accountConfigured = true;
		}

		return accountConfigured;
	}

	/**
	 * Returns true if the user is in a group; false otherwise.
	 * 
	 * @return the isGroupConfigured
	 */
	public static boolean isGroupConfigured(Context mContext) {

		boolean groupConfigured = false;
		// In a group means a non-empty stored group name.
		String group = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");

		if ((group != null) && (group.length() > 0)) {
			groupConfigured = true;
		}

		return groupConfigured;
	}
	
	/*
	 * Returns true if the current user GupShup token expires within the refresh threshold; false otherwise
	 */
	public static boolean shouldRefreshToken(Context mContext) {
		
		// An unset or unparsable expiry reads as -1, which makes diff negative, so a refresh is
		// requested.
		long tokenExpiry = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "token_expiry");
		
		boolean shouldRefresh = false;
		
		//refresh token threshold in minutes
		int refreshThresholdMinutes = 30;

		// If the resource is not an integer, the 30-minute default stays.
		try {
			// threshold string resource, in minutes
			final String refreshThreshold = mContext.getString(2131099674);	
			refreshThresholdMinutes = Integer.parseInt(refreshThreshold);
		} catch (NumberFormatException e) {
			Log.e(LOG_TAG, "SharedPrefrencesUtils: shouldRefreshToken:: Could not load refresh threshold ", e);
		}
		
		long diff = tokenExpiry - System.currentTimeMillis();
		
		Date expireDate = new Date(tokenExpiry);
		Date currentDate = new Date(System.currentTimeMillis());
		String message = "Expires on: " + expireDate + " == Now: " + currentDate;
		
		// Example: a 30-minute threshold is 1,800,000 ms. An expiry 10 minutes away gives diff
		// 600,000, which is at or below the threshold, so refresh. A token that has already
		// expired gives a negative diff and also refreshes.
		if (diff <= (refreshThresholdMinutes * 60 * 1000)) {
			
			message = "Diff: " + diff + " | Threshold: " + (refreshThresholdMinutes * 60 * 1000);
			shouldRefresh = true;
		}	
		

		return shouldRefresh;
	}
	
	/**
	 * Copies the values stored in the legacy shared preferences file into the content provider.
	 * @param context the context used to read the preferences and reach the content provider
	 */
	public static void loadSharedPreferences(Context context) {
		// cvArray is replaced on each call, so every call starts a fresh batch of rows.
		SharedPreferences mSettings = 
			context.getSharedPreferences(REPLY_ALL_PREF, Context.MODE_PRIVATE);
		cvArray = new ArrayList<android.content.ContentValues>();
		
		String app_version = mSettings.getString("app_version", "0");
		
		int app_version_code = mSettings.getInt("app_version_code", 0);
		
		long cohort_time_stamp = mSettings.getLong("cohort_time_stamp", 0);
		
		String device_id = mSettings.getString("device_id", "");
		
		boolean os_upgrade_status = mSettings.getBoolean("os_upgrade_issue", false);
		
		String verify_code = mSettings.getString("verify_code", "");
		
		String pool_no = mSettings.getString("pool_no", "");
		
		String country_code = mSettings.getString("country_code", "");
		
		String country_name = mSettings.getString("country_name", "");
		
		int reg_flow_step = mSettings.getInt("reg_flow_step", 0);
		
		// The null default makes fillContentValues drop the reg_failed_number row when the legacy
		// value was never set.
		String number_registration_failed = mSettings.getString("number_resgistration_failed", null);
		int count_registration_failed = mSettings.getInt("count_resgistration_failed", 0);
		
		// Fresh install status - initialized to false
		boolean fresh_install_status = mSettings.getBoolean("fresh_install_status", false);
		
		// mark this user as a skip discover user 
		boolean skip_discover = mSettings.getBoolean("false", false);
		
		String account_username = mSettings.getString("account_username", "");
		
		long this_application_timestamp = mSettings.getLong("reg_timestamp", 0);
		
		int reg_intl_retry_count = mSettings.getInt("reg_intl_retry_count", 0);
		
		// Google registration token (for push notifications).
		String google_registration_token = mSettings.getString("google_registration_token", "");
		
		// Flag to indicate Google registration token has expired.
		boolean google_registration_expired = mSettings.getBoolean("google_registration_expired", true);
		
		// Default notification settings
		boolean vibrate_setting = mSettings.getBoolean("notification_vibrate", true);
		boolean sound_setting = mSettings.getBoolean("notification_sound", true);
		boolean light_setting = mSettings.getBoolean("notification_light", true);
		boolean mute_all_setting = mSettings.getBoolean("notification_mute_all", false);
		boolean mute_public_setting = mSettings.getBoolean("notification_mute_public", true);
		
		long push_mute_timestamp = mSettings.getLong("push_mute_timestamp", 0);
		
		String phoneNumber = mSettings.getString("phone", "");
		String group = mSettings.getString("group", "");
		long groupId = mSettings.getLong("group_id", 0);
		
		// A group name without an id: look the id up by name in the group details. Only a positive
		// id found there replaces the stored 0.
		if (group.length() > 0 && groupId == 0) {
			//we do not have the group id. We need to get it from db
			Cursor cursor = null;
			int newGroupId = 0;
			try {
				cursor = context.getContentResolver().query(
						DataProvider.URI_PUBLIC_GROUP_DETAILS, 
						null, "name = ?", 
						new String[] {group}, null);
				
				if (cursor.moveToFirst()) {
					newGroupId = cursor.getInt(cursor.getColumnIndex("group_id"));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (newGroupId > 0) {
				groupId = newGroupId;
			}
		}
		
		/**************Gupshup token management**************/
		String token = mSettings.getString("token", "");
		long tokenExpiry = mSettings.getLong("token_expiry", 0);

		
		long public_visit_timestamp = mSettings.getLong("public_visit_timestamp", 0);
		boolean refresh_public = mSettings.getBoolean("RefreshPublic", false);
		long old_top_msg_in_public = mSettings.getLong("old_top_msg_in_public", 0);
		
		long activity_visit_timestamp = mSettings.getLong("activity_visit_timestamp", 0);
		boolean refresh_activity = mSettings.getBoolean("RefreshActivity", false);
		long old_top_msg_in_activity = mSettings.getLong("old_top_msg_in_activity", 0);
		boolean shouldRefreshActivity = mSettings.getBoolean("shouldRefreshActivity", false);
		
		long last_sync_needed = mSettings.getLong("last_sync", 0);
		
		// Show promo dialog
		boolean show_promo_dialog = mSettings.getBoolean("show_promo_dialog", false);
		
		// User Profile
		String user_profile_name = mSettings.getString("user_profile_name", "");
		String user_profile_email = mSettings.getString("user_profile_email", "");
		String user_profile_gender = mSettings.getString("user_gender", "");
		String user_profile_dob = mSettings.getString("user_dob", "");
		
		String reg_res = mSettings.getString("res", "");
		
		long last_updated_time_stamp = mSettings.getLong("key_last_updated_timestamp", 0);
		
		String recentlyUsedEmoticons = mSettings.getString("RecentEmoticons", "");
		
		// Overlay values; only whether each one is set gets stored
		String publicOverlay = mSettings.getString("public_stream_overlay", "");
		String activityOverlay = mSettings.getString("activity_stream_overlay", "");
		String contactsOverlay = mSettings.getString("contacts_overlay", "");
		String exploreOverlay = mSettings.getString("explore_overlay", "");
		String moreOverlay = mSettings.getString("more_overlay", "");
		String publicSingleMessageOverlay = mSettings.getString("single_message_overlay", "");
		
		long emo_last_updated = mSettings.getLong("EMOT_LAST_UPDATED", 0);
		
		//cohort variant values for 5
		String cohort_cv1 = mSettings.getString("CV1", "");
		String cohort_cv2 = mSettings.getString("CV2", "");
		String cohort_cv3 = mSettings.getString("CV3", "");
		String cohort_cv4 = mSettings.getString("CV4", "");
		String cohort_cv5 = mSettings.getString("CV5", "");
		
		String pendingMessagesPost = mSettings.getString("pending_messages_post", "");
		String pendingMessagesReceive = mSettings.getString("pending_messages_receive", "");
		
		// Each pair becomes one row keyed by _id. Several legacy keys are renamed here, for
		// example "number_resgistration_failed" becomes "reg_failed_number".
		fillContentValues("app_version", app_version);
		// Numbers are written as strings so the typed getters can parse them back.
		fillContentValues("app_version_code", String.valueOf(app_version_code));
		fillContentValues("device_id", device_id);
		fillContentValues("os_upgrade_status", os_upgrade_status);
		fillContentValues("verify_code", verify_code);
		fillContentValues("pool_no", pool_no);
		fillContentValues("country_code", country_code);
		fillContentValues("country_name", country_name);		
		fillContentValues("reg_flow_step", String.valueOf(reg_flow_step));
		fillContentValues("reg_failed_count", String.valueOf(count_registration_failed));
		fillContentValues("reg_failed_number", number_registration_failed);
		fillContentValues("fresh_install_status", fresh_install_status);
		fillContentValues("skip_discover", skip_discover);
		fillContentValues("account_username", account_username);
		fillContentValues("reg_intl_retry_count", String.valueOf(reg_intl_retry_count));
		fillContentValues("google_registration_token", google_registration_token);
		fillContentValues("google_registration_expired", google_registration_expired);
		fillContentValues("vibrate_setting", vibrate_setting);
		fillContentValues("sound_setting", sound_setting);
		fillContentValues("light_setting", light_setting);
		fillContentValues("mute_all_setting", mute_all_setting);
		fillContentValues("mute_public_setting", mute_public_setting);
		
		fillContentValues("reg_timestamp", String.valueOf(this_application_timestamp));
		fillContentValues("last_updated_timestamp", String.valueOf(last_updated_time_stamp));
		fillContentValues("push_mute_timestamp", String.valueOf(push_mute_timestamp));
		
		fillContentValues("public_visit_timestamp", String.valueOf(public_visit_timestamp));
		fillContentValues("public_old_top_msg_timestamp", String.valueOf(old_top_msg_in_public));
		fillContentValues("activity_old_top_msg_timestamp", String.valueOf(old_top_msg_in_activity));
		fillContentValues("activity_visit_timestamp", String.valueOf(activity_visit_timestamp));
		
		fillContentValues("phone", phoneNumber);
		fillContentValues("group", group);
		fillContentValues("group_id", String.valueOf(groupId));
		
		/**************Gupshup token management**************/
		fillContentValues("token", token);
		fillContentValues("token_expiry", String.valueOf(tokenExpiry));
		
		fillContentValues("public_refresh", refresh_public);
		fillContentValues("activity_refresh", refresh_activity);
		fillContentValues("activity_should_refresh", shouldRefreshActivity);
		fillContentValues("contacts_last_sync", String.valueOf(last_sync_needed));
		
		fillContentValues("show_promo_dialog", show_promo_dialog);	
		
		fillContentValues("res", reg_res);
		
		
		fillContentValues("user_profile_name", user_profile_name);
		fillContentValues("user_profile_email", user_profile_email);
		fillContentValues("user_profile_gender", user_profile_gender);
		fillContentValues("user_profile_dob", user_profile_dob);
		fillContentValues("emoticon_recent", recentlyUsedEmoticons);
		
		fillContentValues("emoticon_last_updated", String.valueOf(emo_last_updated));
		
		/* cohort */
		fillContentValues("cohort_time_stamp", String.valueOf(cohort_time_stamp));
		fillContentValues("cohort_cv1", cohort_cv1);
		fillContentValues("cohort_cv2", cohort_cv2);
		fillContentValues("cohort_cv3", cohort_cv3);
		fillContentValues("cohort_cv4", cohort_cv4);
		fillContentValues("cohort_cv5", cohort_cv5);
		
		// Only whether each overlay string was non-empty is carried over, not its text.
		fillContentValues("public_overlay", !TextUtils.isEmpty(publicOverlay));
		fillContentValues("activity_overlay", !TextUtils.isEmpty(activityOverlay));
		fillContentValues("contacts_overlay", !TextUtils.isEmpty(contactsOverlay));
		fillContentValues("explore_overlay", !TextUtils.isEmpty(exploreOverlay));
		fillContentValues("more_overlay", !TextUtils.isEmpty(moreOverlay));
		fillContentValues("public_single_message_overlay", !TextUtils.isEmpty(publicSingleMessageOverlay));
		
		fillContentValues("pending_messages_post", pendingMessagesPost);
		fillContentValues("pending_messages_receive", pendingMessagesReceive);
		
		// This marker row is written in the same batch as the copied values.
		fillContentValues("is_loaded_sharedpreferences", true);
		
		android.content.ContentValues[] cv = cvArray.toArray(new android.content.ContentValues[cvArray.size()]);
		// All rows go in one bulk insert; this goes straight to insert, without the
		// update-then-insert path.
		context.getContentResolver().bulkInsert(DataProvider.URI_SHARED_PREFERENCE, cv);
	}
	
	
	/**
	 * A null value adds no row at all. A value of any type other than String, Integer, Long or
	 * Boolean adds a row carrying only _id.
	 */
	private static void fillContentValues(String key, Object value) {
		Log.i(LOG_TAG, "key " + " " + key);
		android.content.ContentValues cv = new android.content.ContentValues(2);
		cv.put("_id", key);
		
		if (value != null) {
			if (value instanceof String) {
				cv.put("value", (String)value);
			} else if (value instanceof Integer) {
				cv.put("value", (Integer)value);
			} else if (value instanceof Long) {
				cv.put("value", (Long)value);
			} else if (value instanceof Boolean) {
				cv.put("value", (Boolean)value);
			} 
			
			cvArray.add(cv);
		}
		
	}
	
}
