/*
 * Wraps one phone's data in a JSONObject, and every getter reads back out of that object. The
 * object comes either from a server response handed to the constructor, or from a content provider
 * row. In the second case, buildFromPhoneId or buildFromPhone queries
 * DataProvider.URI_ALL_CONTACTS, and loadFromCursor rebuilds the object with nested "state",
 * "group" and "user" parts. Getters fall back to -1, "" or false when a key or nested object is
 * missing. getCnPhone and getType also understand a "result" response shape.
 */
package com.zalrebex.gupshup.sync.gson;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncedPhone {
	final private static String TAG = "SyncedPhone";

	private static final String TYPE_FIXED_LINE_OR_MOBILE = "FIXED_LINE_OR_MOBILE";
	private static final String TYPE_MOBILE = "MOBILE";
	JSONObject jsonPhone = null;

	/**
	 * Starts with an empty object rather than null, so every getter returns its default instead of
	 * failing.
	 */
	public SyncedPhone() {
		jsonPhone = new JSONObject();
	}

	public SyncedPhone(final JSONObject o) {
		jsonPhone = o;
	}

	/**
	 * Stores the id as a string under "id". getPhoneId still reads it back, because a numeric
	 * string converts to a long. For example, "42" gives 42, while a non-numeric string gives -1.
	 */
	public void setPhoneId(String phoneId) {
		try {
			jsonPhone.put("id", phoneId);
		} catch (Exception e) {
		}
	}

	/**
	 * loadFromCursor reads these columns by position 0 to 17. Reordering or inserting an entry
	 * here means changing those indices too.
	 */
	private static final String[] BUILD_PHONE_PROJECTION = new String[] {
			"phone_id", // 0
			"cn_phone",  // 1
			"phone",  // 2
			"type",  // 3
			"is_valid",  // 4
			// Privacy
			"pub_sms_view",  // 5
			"pub_app_view",  // 6
			"pub_other_view",  // 7
			"pri_ptp_view",  // 8
			"pri_grp_view",  // 9
			"pri_nreach_view",  // 10
			"is_following_user",      // 11
			"is_owner_following",  // 12
			// Group
			"group_id",  // 13
			"group_name",  // 14
			"description",  // 15
			"group_image_url",  // 16
			// User
			"user_real_name"  // 17
	};

	/**
	 * Only the first matching row is used. If no row matches, the returned object is still empty
	 * and every getter gives its default.
	 */
	public static SyncedPhone buildFromPhoneId(Context context, long pId) {
		Cursor cur = null;
		SyncedPhone syncedPhone = new SyncedPhone();
		try {
			cur = context.getContentResolver().query(DataProvider.URI_ALL_CONTACTS,
					BUILD_PHONE_PROJECTION, "phone_id"
					+ " = ?", new String[] { Long.toString(pId) },
					null);
			
			if (cur != null && !cur.isClosed() && cur.moveToFirst()) {
				syncedPhone.loadFromCursor(cur);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor only if it is still open, on both the success and the failure
			// path.
			if ((cur != null) && !cur.isClosed()) { 
				cur.close();
			}
		}    
		return syncedPhone;
	}

	/**
	 * Same as buildFromPhoneId, but it matches the cn_phone column against the given string.
	 */
	public static SyncedPhone buildFromPhone(Context context, String phone) {
		Cursor cur = null;
		SyncedPhone syncedPhone = new SyncedPhone();

		try {
			cur = context.getContentResolver().query(
					DataProvider.URI_ALL_CONTACTS, BUILD_PHONE_PROJECTION,
					"cn_phone" + " = ?",
					new String[] { phone }, null);

			if (cur != null && cur.moveToFirst()) {
				syncedPhone.loadFromCursor(cur);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return syncedPhone;
	}

	/**
	 * Replaces any previous data with a fresh object before reading. Any exception is logged and
	 * not rethrown, so a failure midway keeps only the keys already put.
	 */
	private void loadFromCursor(final Cursor cur) throws JSONException {
		try {
			jsonPhone = new JSONObject();
			// @formatter:off
			long phoneId = cur.getLong(0);
			String cnPhone  = cur.getString(1);
			String p      = cur.getString(2);
			String type   = cur.getString(3);
			// Integer flag columns count as true only when greater than zero, so 0 and negative
			// values both give false.
			final boolean isValid = (cur.getInt(4) > 0 ? true : false);
			jsonPhone.put("id", phoneId);
			jsonPhone.put("cnPhone", cnPhone);
			jsonPhone.put("p", p);
			jsonPhone.put("type", type);
			jsonPhone.put("isValid", isValid);
			// -------------
			// Build privacy
			// -------------
			final boolean pubSmsView;
			if (cur.getInt(5) > 0) {
				pubSmsView = true;
			} else {
				pubSmsView = false;
			}
			final boolean pubAppView;
			if (cur.getInt(6) > 0) {
				pubAppView = true;
			} else {
				pubAppView = false;
			}
			final boolean pubOtherView;
			if (cur.getInt(7) > 0) {
				pubOtherView = true;
			} else {
				pubOtherView = false;
			}
			
			final boolean priP2pView;
			if (cur.getInt(8) > 0) {
				priP2pView = true;
			} else {
				priP2pView = false;
			}
			final boolean priGrpView;
			if (cur.getInt(9) > 0) {
				priGrpView = true;
			} else {
				priGrpView = false;
			}
			final boolean priNReachView;
			if (cur.getInt(10) > 0) {
				priNReachView = true;
			} else {
				priNReachView = false;
			}
			
			final boolean isFollowingOwner;
			if (cur.getInt(11) > 0) {
				isFollowingOwner = true;
			} else {
				isFollowingOwner = false;
			}
			// Column 11 (is_following_user) goes under key "isFollowingOwner", and column 12 under
			// "isOwnerFollowing". These are the keys the matching getters read.
			final boolean isOwnerFollowing = (cur.getInt(12) > 0);

			// The "state" object groups the eight privacy and follow flags. Note that
			// isPubOtherView and isPriNReachView do not read their stored flags back.
			JSONObject jsonState = new JSONObject();
			jsonState.put("pubSmsView", pubSmsView);
			jsonState.put("pubAppView", pubAppView);
			jsonState.put("pubOtherView", pubOtherView);
			jsonState.put("priP2pView", priP2pView);
			jsonState.put("priGrpView", priGrpView);
			jsonState.put("priNReachView", priNReachView);
			jsonState.put("isFollowingOwner", isFollowingOwner);
			jsonState.put("isOwnerFollowing", isOwnerFollowing);
			jsonPhone.put("state", jsonState);
			
			// -----------
			// Build Group
			// -----------
			long groupId = cur.getLong(13);
			String groupName = cur.getString(14);
			String groupDesc = cur.getString(15);
			String groupImageUrl = cur.getString(16);
			// The "group" keys id, name, description and imageUrl are the ones the getGroup*
			// methods read.
			JSONObject jsonGroup = new JSONObject();
			jsonGroup.put("id", groupId);
			jsonGroup.put("name", groupName);
			jsonGroup.put("description", groupDesc);
			jsonGroup.put("imageUrl", groupImageUrl);
			jsonPhone.put("group", jsonGroup);
			
			// ----------
			// Build User
			// ----------
			String userRealName = cur.getString(17);
			// The real name is nested as user.profile.profileName, which is the path
			// getUserRealName reads.
			JSONObject jsonUser = new JSONObject();
			JSONObject jsonProfile = new JSONObject();
			jsonProfile.put("profileName", userRealName);
			jsonUser.put("profile", jsonProfile);
			jsonPhone.put("user", jsonUser);
			
			// @formatter:on
		} catch (Exception ex) {
			Log.e(TAG, "Error in Synced Phone", ex);
		}
	}

	/**
	 * See above for loadFromCursor
	 */
	public long getPhoneId() {
		// Returns -1 when "id" is absent or not convertible to a long.
		long rs = -1;
		try {
			rs = jsonPhone.getLong("id");
		} catch (JSONException ex) {
			// Exception isn't important in our case
		} catch (NullPointerException e) {
		}
		return rs;
	}

	/**
	 * <result .../>
	 * <formats cnPhone="+4733333333" components="" international="+47 33 33 33 33"
	 * qPhone="3333333" qPhoneCid="33333338" local="33333333" dial="33333333" />
	 * <pre>
	 * "result": {
	 * "formats": {
	 * "cnPhone": "+4733333333", 
	 * "components": "",
	 * "international": "+47 33 33 33 33",
	 * "qPhone": "3333333", 
	 * "qPhoneCid": "33333333",
	 * "local": "33333333", "dial": "33333333" } }
	 */

	public String getCnPhone() {
		// A cursor-built object has a top-level "cnPhone". Otherwise the value comes from
		// result.formats.cnPhone, as in the response shown above, e.g. "+4733333333". If neither
		// exists, the method returns "".
		String rs = "";
		try {
			if (jsonPhone.has("cnPhone")) {
				rs = jsonPhone.getString("cnPhone");
			} else if (jsonPhone.has("result")) {
				JSONObject o = jsonPhone.getJSONObject("result");
				if (o.has("formats")) {
					o = o.getJSONObject("formats");
					if (o.has("cnPhone")) {
						rs = o.getString("cnPhone");
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return rs;
	}

	public String getPhone() {
		String rs = "";
		try {
			// Reads key "p", which loadFromCursor fills from column 2. Returns "" when it is
			// absent.
			rs = jsonPhone.getString("p");
		} catch (JSONException ex) {
			// Exception isn't important in our case
		} catch (NullPointerException e) {
		}
		return rs;
	}

	/**
	 * See above
	 */
	public String getType() {
		// Uses the top-level "type" when present. Otherwise it maps result.type.mobile: true gives
		// MOBILE and false gives "NO_VALUE". With no type information at all it returns null, and
		// a malformed value gives "NO_VALUE".
		String rs = null;
		try {
			if (jsonPhone.has("type")) {
				rs = jsonPhone.getString("type");
			} else if (jsonPhone.has("result")) {
				JSONObject o = jsonPhone.getJSONObject("result");
				if (o.has("type")) {
					o = o.getJSONObject("type");
					if (o.has("mobile")) {
						boolean mob = o.getBoolean("mobile");
						if (mob) {
							rs = TYPE_MOBILE;
						} else {
							rs = "NO_VALUE";
						}
					}
				}
			}
		} catch (JSONException e) {
			rs = "NO_VALUE";
		}
		return rs;
	}

	public boolean isMobile() {
		String type = this.getType();
		// Only MOBILE and FIXED_LINE_OR_MOBILE count as mobile. Null, "NO_VALUE" or any other type
		// gives false.
		if (type != null
				&& (type.equals(TYPE_MOBILE) || type
						.equals(TYPE_FIXED_LINE_OR_MOBILE))) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isValid() {
		boolean rs = false;
		try {
			// Returns false when "isValid" is absent or not a boolean.
			rs = jsonPhone.getBoolean("isValid");
		} catch (JSONException ex) {
			// Allow exception
		}
		return rs;
	}

	public long getGroupId() {
		long rs = -1;
		try {
			// Returns -1 when the "group" object or its id is missing. The other group getters
			// return "" in the same cases.
			rs = jsonPhone.getJSONObject("group").getLong("id");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return rs;
	}

	public String getGroupName() {
		String rs = "";
		try {
			rs = jsonPhone.getJSONObject("group").getString("name");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return rs;
	}

	public String getGroupDescription() {
		String rs = "";
		try {
			rs = jsonPhone.getJSONObject("group").getString("description");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return rs;
	}

	public String getGroupImageUrl() {
		String rs = "";
		try {
			rs = jsonPhone.getJSONObject("group").getString("imageUrl");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return rs;
	}

	public String getUserRealName() {
		String rs = "";
		try {
			// Returns "" if any level of user.profile.profileName is missing.
			rs = jsonPhone.getJSONObject("user").getJSONObject("profile")
					.getString("profileName");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return rs;
	}

	public boolean isPubSmsView() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("pubSmsView");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
	
	public boolean isPubAppView() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("pubAppView");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
	
	public boolean isPubOtherView() {
		boolean ok = false;
		try {
			// Derived rather than read from the stored pubOtherView flag. It is true only when
			// both the SMS and the app flags are false, which includes the case where "state" is
			// missing entirely.
			if (!isPubSmsView() && !isPubAppView()) {
				ok = true;
			}
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
 
	public boolean isPriP2pView() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("priP2pView");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
	
	public boolean isPriGrpView() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("priGrpView");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
	
	public boolean isPriNReachView() {
		boolean ok = false;
		try {
			// Derived the same way: true only when both the p2p and the group flags are false.
			if (!isPriP2pView() && !isPriGrpView()) {
				ok = true;
			}
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}

	public boolean isFollowingOwner() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("isFollowingOwner");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}
	
	public boolean isOwnerFollowing() {
		boolean ok = false;
		try {
			ok = jsonPhone.getJSONObject("state").getBoolean("isOwnerFollowing");
		} catch (JSONException e) {
			// Do nothing
		} catch (NullPointerException e) {
			// Do nothing
		}
		return ok;
	}

	// 1: public app user, 2: public SMS user, 3: neither
	public int getDisplayUsers() {
		// The starting value of 1 is always overwritten below.
		int rs = 1;
		boolean isPubAppUser = false;
		boolean isPubSmsUser = false;
		try {
			// If reading pubAppView throws, pubSmsView is never read, so both stay false and the
			// result is 3.
			isPubAppUser = jsonPhone.getJSONObject("state")
					.getBoolean("pubAppView");
			isPubSmsUser = jsonPhone.getJSONObject("state").getBoolean(
					"pubSmsView");
		} catch (JSONException e) {
		} catch (Exception e) {
		}

		// The app flag takes priority. Both flags true gives 1, only the SMS flag gives 2, and
		// neither gives 3.
		if (isPubAppUser)
			rs = 1;
		else if (isPubSmsUser)
			rs = 2;
		else
			rs = 3;
		return rs;
	}
	
	@Override
	public String toString() {
		// Shows the wrapped JSON text, which helps when logging or comparing phones.
		if (jsonPhone != null) {
			return jsonPhone.toString();
		} else {
			return super.toString();
		}
	}
}
