/*
 * Turns server JSON responses into the app's profile, message, group, reply and shared-item
 * objects, and reads the error block that responses carry under "response" → "error". Most parsers
 * check each key with has() before reading it and log any exception instead of throwing, so
 * callers may get a partly filled object, null, or an empty result. parseGroup is reused by
 * parseMessage for the originator and by parseJoinedGroupsResponse for each list entry. Only
 * parseProfileAndStore writes to storage, field by field through ProfileDataManager.
 */
package com.zalrebex.replyall.utils;

import android.content.Context;
import android.util.Log;

import com.zalrebex.replyall.Cache;
import com.zalrebex.replyall.db.ProfileDataManager;
import com.zalrebex.replyall.obj.Profile;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.obj.PublicReplies;
import com.zalrebex.replyall.obj.SharedMessage;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicJSONParser
{
	/**
	 * Fallback birth time used when a profile has no "dob". It is stored as a string in profiles
	 * and as a long for group admins.
	 */
	private static final Long Default_DOB = -2208988800000L;
	
	/**
	 * Returns true only when response.error.id equals 6. A missing key at any level, or a value of
	 * the wrong type, gives false; parse failures are logged.
	 */
	public static boolean tokenNeedsRefresh(final JSONObject response)
	{
		boolean tokenNeedsRefresh = false;
		if(response.has("response"))
		{
			try
			{
				JSONObject jsonObject = response.getJSONObject("response");
				if(jsonObject.has("error"))
				{
					JSONObject jsonObject1 = jsonObject.getJSONObject("error");
					if(jsonObject1.has("id"))
					{
						if(jsonObject1.getInt("id") == 6)
							tokenNeedsRefresh = true;
					}
				}
			} catch(Exception e) {
				Log.e("JSONParser","JSONParser :: tokenNeedsRefresh:: ",e);
			}
		}
		
		return tokenNeedsRefresh;
	}
	
	/**
	 * Each field found is written to the store and to the returned Profile in the same step. The
	 * top-level "id" is stored as "userId" but is not set on the Profile. The Profile is created
	 * before anything can fail, so an exception mid-way returns a partly filled object rather than
	 * null.
	 */
	public static Profile parseProfileAndStore(JSONObject json, final Context context) throws JSONException
	{
		Profile p = null;
		
		try
		{
			p = new Profile();
			ProfileDataManager pdm = new ProfileDataManager(context);
			
			json.toString();
			
			if(json.has("id")) {
				pdm.insertOrUpdateField("userId", json.getString("id"));
			}
			
			// From here on, json points at the nested "profile" object, so the later keys are read
			// from it and not from the top level.
			if(json.has("profile")) {
				json = json.getJSONObject("profile");
				
				if(json.has("userLocation")) {
					String s = json.getString("userLocation");
					pdm.insertOrUpdateField("location", s);
					p.setLocation(s);
				}
				
				if(json.has("gender")) {
					String s = json.getString("gender");
					pdm.insertOrUpdateField("gender", s);
					p.setGender(s);
				}
				
				if(json.has("profileName")) {
					String s = json.getString("profileName");
					pdm.insertOrUpdateField("name", s);
					p.setName(s);
				}
				
				if(json.has("description")) {
					String s = json.getString("description");
					pdm.insertOrUpdateField("about", s);
					p.setAbout(s);
				}
				
				if(json.has("dob")) {
					String s = json.getString("dob");
					pdm.insertOrUpdateField("dob", s);
					p.setDob(s);
				} else {
					pdm.insertOrUpdateField("dob", String.valueOf(Default_DOB));
					p.setDob(String.valueOf(Default_DOB));
				}
				
				if(json.has("email")) {
					String s = json.getString("email");
					pdm.insertOrUpdateField("email", s);
					p.setEmail(s);
				}
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseProfileAndStore:: ",e);
		}
		
		return p;
	}
	
	/**
	 * A message needs "messageId", or failing that "srcMessageId"; "messageId" wins when both are
	 * present. Without either, pm stays null, any later setter throws inside the try, and null is
	 * returned.
	 */
	public static PublicMessage parseMessage(final JSONObject json) throws JSONException
	{
		PublicMessage pm = null;
		
		try
		{
			if(json.has("messageId"))
			{
				pm = new PublicMessage();
				pm.setMessageId(json.getInt("messageId"));
			}
			else if(json.has("srcMessageId"))
			{
				pm = new PublicMessage();
				pm.setMessageId(json.getInt("srcMessageId"));
			}
			
			if(json.has("summary"))
			{
				JSONObject summary = json.getJSONObject("summary");
				if(summary.has("numReplies"))
					pm.setReplyCount(summary.getInt("numReplies"));
				
				if(summary.has("numFavs"))
					pm.setFavoriteCount(summary.getInt("numFavs"));
				
				if(summary.has("numShares"))
					pm.setRepostCount(summary.getInt("numShares"));
			}
			
			// isFavorite is read as a string here, whereas parseReplies reads the same key as a
			// boolean.
			if(json.has("isFavorite"))
				pm.setIsUserFavorite(json.getString("isFavorite"));
			
			if(json.has("text"))
				pm.setText(json.getString("text"));
			
			if(json.has("creationTime"))
				pm.setCreationTime(json.getLong("creationTime"));
			
			if(json.has("originator"))
				pm.setOriginatorGroup(parseGroup(json.getJSONObject("originator")));
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseMessage:: ",e);
		}
		return pm;
	}
	
	public static PublicGroup parseGroup(final JSONObject json) throws JSONException
	{
		return parseGroup(json, null);
	}
	
	/**
	 * Returns null when the group object has neither "id" nor "groupId", or when json itself is
	 * null, since has() then throws inside the try. Admin fields come only from the separate owner
	 * object, which may be null.
	 */
	public static PublicGroup parseGroup(final JSONObject json, final JSONObject owner) throws JSONException
	{
		PublicGroup pg = null;
		
		try
		{
			if((!json.has("id")) && (!json.has("groupId")))
				return null;
			
			pg = new PublicGroup();
			
			// "id" takes precedence over "groupId" when both are present.
			if(json.has("id"))
				pg.setGroupId(json.getInt("id"));
			else
				pg.setGroupId(json.getInt("groupId"));
			
			if(json.has("imageUrl"))
				pg.setImageUrl(json.getString("imageUrl"));
			
			if(json.has("name"))
				pg.setName(json.getString("name"));
			
			// Description always ends up non-null: it falls back to an empty string, which
			// parseInvite then uses as the post text.
			if(json.has("description"))
				pg.setDesc(json.getString("description"));
			else
				pg.setDesc("");
			
			if(json.has("totalPosts"))
				pg.setTotalPosts(json.getInt("totalPosts"));
			
			if(json.has("totalSubscribers"))
				pg.setTotalSubscribers(json.getInt("totalSubscribers"));
			
			if(owner != null)
			{
				if(owner.has("id"))
					pg.setAdminUserId(owner.getInt("id"));
				
				if(owner.has("profile"))
				{
					JSONObject profile = owner.getJSONObject("profile");
					if(profile.has("profileName"))
						pg.setAdminName(profile.getString("profileName"));
					
					if(profile.has("userLocation"))
						pg.setAdminLocation(profile.getString("userLocation"));
					
					if(profile.has("dob"))
						pg.setAdminBirthTime(profile.getLong("dob"));
					else
						pg.setAdminBirthTime(Default_DOB);
					
					if(profile.has("gender"))
						pg.setAdminGender(profile.getString("gender"));
					
					if(profile.has("imageUrl"))
						pg.setAdminImageUrl(profile.getString("imageUrl"));
				}
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseGroup:: ",e);
		}
		
		return pg;
	}
	
	/**
	 * Returns null unless "messageId" is present; every other field is optional. Ids are read as
	 * longs here, while parseMessage reads them as ints.
	 */
	public static PublicReplies parseReplies(final JSONObject json) throws JSONException
	{
		PublicReplies pr =null;
		
		try
		{
			if(json.has("messageId"))
			{
				pr = new PublicReplies();
				pr.setMessageId(json.getLong("messageId"));
			}

			if(pr != null) 
			{
				if(json.has("replyId"))
					pr.setReplyId(json.getLong("replyId"));
	
				if(json.has("srcMessageId"))
					pr.setSourceMessageId(json.getLong("srcMessageId"));
	
				if(json.has("srcGroupId"))
					pr.setSourceGroupId(json.getLong("srcGroupId"));
	
				if(json.has("srcUserId"))
					pr.setSourceUserId(json.getLong("srcUserId"));
	
				if(json.has("text"))
					pr.setText(json.getString("text"));
	
				if(json.has("isSubscribed"))
					pr.setIsSubscribed(json.getBoolean("isSubscribed"));
	
				if(json.has("isFavorite"))
					pr.setIsFavorite(json.getBoolean("isFavorite"));
	
				if(json.has("creationTime"))
					pr.setCreationTime(json.getLong("creationTime"));
	
				if(json.has("summary"))
				{
					JSONObject summary = json.getJSONObject("summary");
					if(summary.has("numReplies"))
						pr.setReplyCount(summary.getInt("numReplies"));
					
					if(summary.has("numFavs"))
						pr.setFavoriteCount(summary.getInt("numFavs"));
					
					if(summary.has("numShares"))
						pr.setRepostCount(summary.getInt("numShares"));
				}
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseReply:: ",e);
		}
		
		return pr;
	}
	
	/**
	 * Builds an invite entry whose text is the group's description and whose time is supplied by
	 * the caller. If pg is null, the exception is logged and the item comes back with only its
	 * type and timestamp set.
	 */
	public static SharedMessage parseInvite(final PublicGroup pg, final JSONObject json, final long timestamp) throws JSONException
	{
		SharedMessage sm = null;
		
		try
		{
			sm = new SharedMessage();
			sm.setTypeAsInvite();
			sm.setTimestamp(timestamp);
			sm.setPostMessage(pg.getDesc());
	
			if(json.has("profile"))
			{
				JSONObject profile = json.getJSONObject("profile");
				if(profile.has("imageUrl"))
					sm.setSenderImageUrl(profile.getString("imageUrl"));
	
				if(profile.has("profileName"))
					sm.setSenderName(profile.getString("profileName"));
			}
	
			if(json.has("phone"))
			{
				// The phone must split into exactly two parts on "-": "44-12345" gives country
				// "44" and phone "12345", while "1-555-0100" or a value with no dash sets neither
				// field.
				String[] phoneParts = json.getString("phone").split("-");
				if(phoneParts != null)
				{
					if(phoneParts.length == 2)
					{
						sm.setSenderCountry(phoneParts[0]);
						sm.setSenderPhone(phoneParts[1]);
					}
				}
			}
	
			if(json.has("phoneLocation"))
			{
				String phoneLocation = json.getString("phoneLocation");
				// Empty strings are skipped, so an empty phoneLocation leaves the sender location
				// unset.
				if(phoneLocation != null)
					if(phoneLocation.length() > 0)
						sm.setSenderLocation(phoneLocation);
			}
	
			if(json.has("addedByMedium"))
			{
				String addedByMedium = json.getString("addedByMedium");
				if(addedByMedium != null)
					if(addedByMedium.length() > 0)
						sm.setSenderMedium(addedByMedium);
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseInvite:: ",e);
		}
		
		return sm;
	}
	
	/**
	 * Same sender parsing as parseInvite, but the type, time, post id and text come from the
	 * shared message instead of a group.
	 */
	public static SharedMessage parseShared(final PublicMessage pr, final JSONObject json) throws JSONException
	{
		SharedMessage sm = null;
		
		try
		{
			sm = new SharedMessage();
			sm.setTypeAsShare();
			sm.setTimestamp(pr.getCreationTime());
			sm.setPostId(pr.getMessageId());
			sm.setPostMessage(pr.getText());
	
			if(json.has("profile"))
			{
				JSONObject profile = json.getJSONObject("profile");
				if(profile.has("imageUrl"))
					sm.setSenderImageUrl(profile.getString("imageUrl"));
	
				if(profile.has("profileName"))
					sm.setSenderName(profile.getString("profileName"));
			}
	
			if(json.has("phone"))
			{
				String[] phoneParts = json.getString("phone").split("-");
				if(phoneParts != null)
				{
					if(phoneParts.length == 2)
					{
						sm.setSenderCountry(phoneParts[0]);
						sm.setSenderPhone(phoneParts[1]);
					}
				}
			}
	
			if(json.has("phoneLocation"))
			{
				String phoneLocation = json.getString("phoneLocation");
				if(phoneLocation != null)
					if(phoneLocation.length() > 0)
						sm.setSenderLocation(phoneLocation);
			}
	
			if(json.has("addedByMedium"))
			{
				String addedByMedium = json.getString("addedByMedium");
				if(addedByMedium != null)
					if(addedByMedium.length() > 0)
						sm.setSenderMedium(addedByMedium);
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseShared:: ",e);
		}
		
		return sm;
	}
	
	/**
	 * The map holds at most one entry, error id mapped to message, and only when both keys exist.
	 * Otherwise it is empty, never null.
	 */
	public static Map<Integer, String> getError(final JSONObject json) throws JSONException
	{
		Map<Integer, String> errors = new HashMap<Integer, String>();
		
		try
		{
			if(json.has("response"))
			{
				JSONObject jsonObject = json.getJSONObject("response");
				if(jsonObject.has("error"))
				{
					JSONObject jsonObject1 = jsonObject.getJSONObject("error");
					if((jsonObject1.has("id"))&&(jsonObject1.has("msg")))
						errors.put(jsonObject1.getInt("id"), jsonObject1.getString("msg"));
				}
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: getError:: ",e);
		}
		
		return errors;
	}
	
	/**
	 * Returns the error message, or null when there is no error message or the response cannot be
	 * read.
	 */
	public static String parseError(final JSONObject json) throws JSONException
	{
		String error = null;
		
		try
		{
			if(json.has("response"))
			{
				JSONObject jsonObject = json.getJSONObject("response");
				if(jsonObject.has("error"))
				{
					JSONObject jsonObject1 = jsonObject.getJSONObject("error");
					if(jsonObject1.has("msg"))
						error = jsonObject1.getString("msg");
				}
			}
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: parseError:: ",e);
		}
		
		return error;
	}
	
	/**
	 * hasError starts as true and is cleared only after the checks pass, so a response whose
	 * "response" is not an object is reported as an error.
	 */
	public static boolean hasJsonError(final JSONObject json)
	{
		boolean hasError = true;
		
		try
		{
			if(json.has("response"))
				if(json.getJSONObject("response").has("error"))
					return hasError;
			
			hasError = false;
		} catch(Exception e) {
			Log.e("JSONParser","JSONParser :: hasJsonError:: ",e);
		}
		
		return hasError;
	}
	
	/**
	 * Parses a raw string into one item per element of response.success.list; items are added even
	 * when they have no "message" or "sender". Only JSONException is caught, so one entry missing
	 * a required key, such as "replyId", stops the loop. The items parsed before it are still
	 * returned, and unparseable input gives an empty list.
	 */
	public static ArrayList<PublicDataItem> parseMessageRepliesResponse(final String messageRepliesJson)
	{
		JSONObject jObject;
		ArrayList<PublicDataItem> replies = new ArrayList<PublicDataItem>();
	
		try
		{
			jObject = new JSONObject(messageRepliesJson);
			if(jObject.has("response"))
			{
				JSONObject jResponse = jObject.getJSONObject("response");
				if(jResponse.has("success"))
				{
					JSONArray jsonArray = jResponse.getJSONObject("success").getJSONArray("list");
					JSONObject arrayObject;
					int jsonArrayLength = jsonArray.length();
					
					for(int j = 0; j < jsonArrayLength; j++)
					{
						// Each element is turned back into text and parsed again as its own
						// JSONObject.
						arrayObject = new JSONObject(jsonArray.getString(j));
						final PublicDataItem publicDataItem = new PublicDataItem();
						
						if(arrayObject.has("message"))
						{
							JSONObject msgObject = arrayObject.getJSONObject("message");
							// Unlike the optional outer keys, these four are required once
							// "message" exists; a missing one throws and ends the whole loop.
							int postId = msgObject.getInt("messageId");
							int replyId = msgObject.getInt("replyId");
							String message = msgObject.getString("text");
							
							long creationTime = msgObject.getLong("creationTime");
							publicDataItem.setPostId(postId);
							publicDataItem.setReplyId(replyId);
							publicDataItem.setMessage(message);
							publicDataItem.setCreationTime(creationTime);
						}
						
						if(arrayObject.has("sender"))
						{
							JSONObject senderObject = arrayObject.getJSONObject("sender");
							
							if(senderObject.has("owner"))
							{
								int usrId;
								JSONObject owner = senderObject.getJSONObject("owner");
								usrId = owner.getInt("id");
								publicDataItem.setUsrId(usrId);
							}
							
							if(senderObject.has("group"))
							{
								int grpId;
								String grpName;
								String imageUrl;
								JSONObject grpObject = senderObject.getJSONObject("group");
								grpId = grpObject.getInt("id");
								grpName = grpObject.getString("name");
								imageUrl = grpObject.getString("imageUrl");
								publicDataItem.setGrpId(grpId);
								publicDataItem.setGroup(grpName);
								publicDataItem.setUserName(grpName);  //group name doubles as the user name
								publicDataItem.setImage(imageUrl);
							}
						}
						
						replies.add(publicDataItem);
					}
				}
			}
		} catch(JSONException e) {
			Log.e("JSONParser","JSONParser :: parseMessageRepliesResponse:: ",e);
		}
		
		return replies;
	}
	
	/**
	 * Builds one group per list entry, with admin details from the entry's "owner". An entry
	 * without "group" passes null to parseGroup, which returns null, and that null is still added,
	 * so the list can hold null entries.
	 */
	public static ArrayList<PublicGroup> parseJoinedGroupsResponse(final JSONObject jObject)
	{
		JSONObject jResponse;
		ArrayList<PublicGroup> results = new ArrayList<PublicGroup>();
		
		try
		{
			if(jObject.has("response"))
			{
				jResponse = jObject.getJSONObject("response");
				if(jResponse.has("success"))
				{
					JSONArray jsonArray = jResponse.getJSONObject("success").getJSONArray("list");
					JSONObject arrayObject;
					int jsonArrayLength = jsonArray.length();
					
					for(int j = 0; j < jsonArrayLength; j++)
					{
						arrayObject = new JSONObject(jsonArray.getString(j));
						
						JSONObject ownerObject = null;
						if(arrayObject.has("owner"))
							ownerObject = arrayObject.getJSONObject("owner");
						
						JSONObject grpObject = null;
						if(arrayObject.has("group"))
							grpObject = arrayObject.getJSONObject("group");
						
						PublicGroup pubGrp = parseGroup(grpObject, ownerObject);
						if(pubGrp != null)
						{
							// Member is set to 1 only when the server says subscribed and Cache
							// also holds the group id as a string. It is set to 0 when the server
							// says not subscribed. A missing flag, or a subscribed group that is
							// not cached, leaves member unchanged.
							if(arrayObject.has("isSubscribed"))
							{
								boolean isSubs = arrayObject.getBoolean("isSubscribed");
								if(isSubs)
								{
									if(Cache.contains("" + pubGrp.getGroupId()))
										pubGrp.setMember(1);
								} else {
									pubGrp.setMember(0);
								}
							}
						}
						
						results.add(pubGrp);
					}
				}
			}
		} catch(JSONException e) {
			Log.e("JSONParser","JSONParser :: parseJoinedGroupsResponse:: ",e);
		}
		
		return results;
	}
}
