package com.zalrebex.privatechat.utils;

import android.content.Context;
import android.util.Log;

import com.zalrebex.gupshup.api.ContactDetailsAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.obj.PrivateMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the room JSON of the private rooms API and stores rooms, members and messages through
 * PrivateGroupManager. A room is
 * {"url", "membersUrl", "messagesUrl", "created", "lastMessageDate", "name", "type",
 * "totalMessages", "members": [{"ph", "isCreator", "joined"}], "messages": [message]};
 * its url is the group id.
 */
public final class ResponseUtils {

	/**
	 * Stores one room: the group if new (or its newer timestamp and total), its members in place
	 * of the stored ones, and its messages not stored yet. Returns null when the JSON is not a
	 * room.
	 */
	public static PrivateGroup handleRoomResponse(Context context, String tag, JSONObject response) {
		ArrayList<PrivateGroup> groups = new ArrayList<PrivateGroup>();
		ArrayList<PrivateGroupMember> members = new ArrayList<PrivateGroupMember>();
		ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
		if (!handleRoomResponse1(context, tag, response, groups, members, messages)) {
			return null;
		}
		PrivateGroup group = groups.get(0);
		PrivateGroupManager pgm = new PrivateGroupManager(context);
		pgm.insertIfNotExists(group);
		// The room lists its present members, so members who left are dropped.
		pgm.deleteMembersForGroup(group.getId());
		pgm.bulkAddMember(members);
		pgm.bulkSaveMessages(messages);
		return group;
	}

	/**
	 * Parses one room into the three lists without storing anything; a room that does not parse
	 * adds nothing and gives false.
	 */
	public static boolean handleRoomResponse1(Context context, String tag, JSONObject room,
			List<PrivateGroup> groups, List<PrivateGroupMember> members, List<PrivateMessage> messages) {
		try {
			String groupId = room.getString("url");
			PrivateGroup group = new PrivateGroup(groupId, room.getLong("created"),
				System.currentTimeMillis(), room.getString("membersUrl"), room.getString("messagesUrl"),
				room.getLong("lastMessageDate"), room.getString("name"), room.getInt("totalMessages"),
				room.getString("type"));

			List<PrivateGroupMember> roomMembers = new ArrayList<PrivateGroupMember>();
			JSONArray jsonMembers = room.getJSONArray("members");
			for (int i = 0; i < jsonMembers.length(); i++) {
				JSONObject jsonMember = jsonMembers.getJSONObject(i);
				roomMembers.add(new PrivateGroupMember(jsonMember.getString("ph"), groupId, "joined",
					jsonMember.getBoolean("isCreator"), jsonMember.getLong("joined")));
			}

			List<PrivateMessage> roomMessages = new ArrayList<PrivateMessage>();
			JSONArray jsonMessages = room.getJSONArray("messages");
			for (int i = 0; i < jsonMessages.length(); i++) {
				PrivateMessage message = PrivateParserUtils.buildPrivateMessage(context,
					jsonMessages.getJSONObject(i));
				if (message != null) {
					roomMessages.add(message);
				}
			}

			groups.add(group);
			members.addAll(roomMembers);
			messages.addAll(roomMessages);
			return true;
		} catch (JSONException e) {
			Log.e(tag, "ResponseUtils:: could not parse room: " + e.getMessage());
			return false;
		}
	}

	/**
	 * The user has left the room: when the server reports it done, the room goes from the
	 * database with its members and messages.
	 */
	public static boolean handleDeleteRoomResponse(Context context, String tag, JSONObject response,
			String groupId) {
		if (!isSuccessful(tag, response)) {
			return false;
		}
		PrivateGroupManager pgm = new PrivateGroupManager(context);
		pgm.deleteMessagesForGroup(groupId);
		pgm.deleteMembersForGroup(groupId);
		pgm.deletePrivateGroup(groupId);
		return true;
	}

	/**
	 * All rooms are deleted: when the server reports it done, every room, member and message goes
	 * from the database.
	 */
	public static boolean handleDeleteAllRoomsResponse(Context context, String tag, JSONObject response) {
		if (!isSuccessful(tag, response)) {
			return false;
		}
		context.getContentResolver().delete(DataProvider.URI_PRIVATE_MESSAGES, null, null);
		context.getContentResolver().delete(DataProvider.URI_PRIVATE_GROUP_MEMBERS, null, null);
		context.getContentResolver().delete(DataProvider.URI_PRIVATE_GROUPS, null, null);
		return true;
	}

	private static boolean isSuccessful(String tag, JSONObject response) {
		try {
			return response.getBoolean("successful");
		} catch (JSONException e) {
			Log.e(tag, "ResponseUtils:: no success flag in response: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Asks the server for the details of a member whose phone is not among the stored contacts.
	 */
	public static void fetchDataIfMemberNotExists(Context context, String phone) {
		if (SyncedPhone.buildFromPhone(context, phone).getCnPhone().length() == 0) {
			new ContactDetailsAPI(context).getContactDetails(context, phone, -1);
		}
	}
}
