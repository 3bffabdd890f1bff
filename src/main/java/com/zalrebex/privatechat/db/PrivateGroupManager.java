/*
 * Reads and writes the private-chat tables (groups, group members and messages) through the app's
 * content provider, always via the resolver from the stored Context. Writes are mostly
 * insert-if-absent: each first queries which ids or keys already exist, then inserts only the
 * rest, while counters and timestamps on existing group rows are only ever raised. Reads turn
 * cursor rows into PrivateGroup, PrivateGroupMember and PrivateMessage objects, using name arrays
 * paired with int index fields whose values must match the array positions. Counter changes are
 * read-then-write: the current value is fetched by one query and the new value written by a
 * separate update. Each method closes its cursor in a finally block, and mContext is the only
 * state the methods share.
 */
package com.zalrebex.privatechat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateless apart from mContext, so an instance can be built wherever a Context is at hand; every
 * method opens and closes its own cursor.
 */
public final class PrivateGroupManager {

    /**
     * Holds the log tag passed to every Log.e call in this class.
     */
    private static final class Constants {
        protected static final String TAG = "PrivateGroupManager";
    }

    /**
     * Supplies the ContentResolver for every query and update, and the shared preferences read in
     * getGroupName.
     */
    Context mContext;

    /**
     * Columns read from an existing group row in insertIfNotExists; the two index fields below
     * must stay equal to their positions in this array.
     */
    private String[] INSERT_GROUP_PROJECTION = new String[]{
        "lastMsgTimeStamp",
        "totalMessages"
    };

    private int INSERT_GROUP_LAST_MESSAGE_TIMESTAMP = 0;
    private int INSERT_GROUP_TOTAL_MESSAGES = 1;

    /**
     * Full group column list shared by getGroup and getAllGroups; each name's position must equal
     * its GET_PRIVATE_GROUPS_* index below, or values land in the wrong PrivateGroup constructor
     * argument.
     */
    private String[] GET_PRIVATE_GROUPS_PROJECTION = new String[]{
        "_id",
        "createDate",
        "clientCreateDate",
        "membersUrl",
        "messagesUrl",
        "lastMsgTimeStamp",
        "groupName",
        "totalMessages",
        "type"
    };


    private int GET_PRIVATE_GROUPS_ID = 0;
    private int GET_PRIVATE_GROUPS_CREATE_DATE = 1;
    private int GET_PRIVATE_GROUPS_CLIENT_CREATE_DATE = 2;
    private int GET_PRIVATE_GROUPS_MEMBERS_URL = 3;
    private int GET_PRIVATE_GROUPS_MESSAGES_URL = 4;
    private int GET_PRIVATE_GROUPS_LAST_MESSAGE_TIMESTAMP = 5;
    private int GET_PRIVATE_GROUP_NAME = 6;
    private int GET_PRIVATE_TOTAL_MESSAGES = 7;
    private int GET_PRIVATE_GROUPS_TYPE = 8;


    /**
     * Member columns read by getMembersForGroup; the group id is not read back because the caller
     * already passes it.
     */
    private String[] GET_PRIVATE_GROUP_MEMBER_PROJECTION = new String[]{
        "isCreator",
        "joinDate",
        "status",
        "phone"
    };

    private int GET_PRIVATE_GROUP_MEMBER_IS_CREATOR = 0;
    private int GET_PRIVATE_GROUP_MEMBER_JOIN_DATE = 1;
    private int GET_PRIVATE_GROUP_MEMBER_STATUS = 2;
    private int GET_PRIVATE_GROUP_MEMBER_PHONE = 3;


    /**
     * Full message column list used by every message read; a new column must be added both here
     * and as an index field below.
     */
    private String[] GET_PRIVATE_GROUP_MESSAGE_PROJECTION = new String[]{
        "_id",
        "clientId",
        "status",
        "createDate",
        "clientCreateDate",
        "fromPhone",
        "text",
        "type",
        "initiator",
        "deliveryStatus",
        "ackd",
        "roomId",
        "retryCount"
    };

    private int GET_PRIVATE_GROUP_MESSAGE_ID = 0;
    private int GET_PRIVATE_GROUP_MESSAGE_CLIENT_ID = 1;
    private int GET_PRIVATE_GROUP_MESSAGE_STATUS = 2;
    private int GET_PRIVATE_GROUP_MESSAGE_CREATE_DATE = 3;
    private int GET_PRIVATE_GROUP_MESSAGE_CLIENT_CREATE_DATE = 4;
    private int GET_PRIVATE_GROUP_MESSAGE_FROM_PHONE = 5;
    private int GET_PRIVATE_GROUP_MESSAGE_TEXT = 6;
    private int GET_PRIVATE_GROUP_MESSAGE_TYPE = 7;
    private int GET_PRIVATE_GROUP_MESSAGE_INITIATOR = 8;
    private int GET_PRIVATE_GROUP_MESSAGE_DELIVERY_STATUS = 9;
    private int GET_PRIVATE_GROUP_MESSAGE_ACKD = 10;
    /**
     * Points at the "roomId" column, which holds the message's group id.
     */
    private int GET_PRIVATE_GROUP_MESSAGE_GROUP_ID = 11;
    private int GET_PRIVATE_GROUP_MESSAGE_RETRY_COUNT = 12;

    /**
     * Per-group message counters; unread is derived as totalMessages minus noOfReadMessages.
     */
    private String[] GET_ALL_UNREAD_MESSAGE_COUNT_PROJECTION = new String[]{
    "totalMessages",
    "noOfReadMessages"
    };

    private int GET_ALL_UNREAD_MESSAGE_COUNT_TOTAL_MESSAGES = 0;
    private int GET_ALL_UNREAD_MESSAGE_COUNT_NO_OF_READ_MESSAGES = 1;

    /**
     * Column list whose positions are given by the TO_SENT index fields below; reordering one
     * needs the matching change in the other.
     */
    private String[] GET_PRIVATE_GROUP_MESSAGE_TO_SENT_PROJECTION = new String[]{
        "clientId",
        "clientCreateDate",
        "text",
        "status",
        "roomId",
        "retryCount",
        "type",
        "fromPhone",
        "_id"
    };


    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_CLIENT_ID = 0;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_CREATE_DATE = 1;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_TEXT = 2;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_STATUS = 3;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_GROUP_ID = 4;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_RETRY_COUNT = 5;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_TYPE = 6;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_FROM_PHONE = 7;
    private int GET_PRIVATE_GROUP_MESSAGE_TO_SENT_ID = 8;

    public PrivateGroupManager(Context context) {
        mContext = context;
    }

    /**
     * Builds a SQL placeholder list for an IN clause so ids are bound as arguments rather than
     * spliced into the SQL; count 3 gives "?,?,?", count 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }


    /**
     * Saves a batch of messages with one lookup query and one bulk insert, skipping any whose
     * server id already appears as an _id in the messages table.
     */
    public final void bulkSaveMessages(List<PrivateMessage> messagesAdded){
        try {

            // Server ids (as strings) already stored, filled from the lookup query.
            Set<String> msgIdsExisting = new HashSet<String>();

            List<String> msgIds = new ArrayList<String>();
            for(PrivateMessage m : messagesAdded){
                msgIds.add(String.valueOf(m.getServerId()));
            }

            // One placeholder per message, so the IN list and the argument array always have the
            // same length.
            String sr = placeholders(msgIds.size());

            // Fetch all the messages that exist
            Cursor cur = null;
            try {
                // Only _id is fetched, because the query is just a membership test against the
                // batch's server ids.
                cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_MESSAGES, new String[]{"_id"},
                        "_id IN (" + sr + ")", msgIds.toArray(new String[msgIds.size()]), null);
                while (cur != null && cur.moveToNext()) {
                    msgIdsExisting.add(cur.getString(0));
                }
            } finally {
                if (cur != null) {
                    cur.close();
                    cur = null;
                }
            }



            ArrayList<ContentValues> toIns = new ArrayList<ContentValues>();

            for(PrivateMessage m : messagesAdded){
                // A message is queued only when its server id was not returned by the lookup; its
                // ContentValues come from the message itself.
                boolean existsInCache = msgIdsExisting.contains(m.getServerId());

                if(existsInCache == false){
                    toIns.add(m.getContent());
                }
            }


            // Add all the remaining messages
            mContext.getContentResolver().bulkInsert(DataProvider.URI_PRIVATE_MESSAGES, toIns.toArray(new ContentValues[]{}));

        } catch (Exception e) {
            // Any failure in lookup or insert is only logged, so callers get no signal and the
            // batch may be partly or wholly unsaved.
            Log.e(Constants.TAG, "Error in bulkSaveMessages:", e);
        }

    }

    // add member if doesn't already exist
    public final void bulkAddMember(List<PrivateGroupMember> privateMember) {

        // idph holds "roomId:phone" keys already stored; idphAdded holds keys queued in this call,
        // so a member repeated in the list is inserted once.
        Set<String> idph = new HashSet<String>();
        Set<String> idphAdded = new HashSet<String>();

        // A Set keeps each group id once, so the IN list has no repeated arguments when many
        // members share a group.
        Set<String> gpids = new HashSet<String>();


        for(PrivateGroupMember m : privateMember){
            gpids.add(m.getGroupId());
        }

        List<String> gpidArgs = new ArrayList<String>();
        for(String gpid : gpids){
            gpidArgs.add(String.valueOf(gpid));
        }


        // One query fetches every stored member of all the batch's groups, rather than one query
        // per member.
        String sr = placeholders(gpidArgs.size());



        Cursor cur = null;
        try {
            if (privateMember != null) {
                // Only roomId and phone are needed, since they form the identity key used below.
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_GROUP_MEMBERS,
                        new String[]{"roomId", "phone"},
                        "roomId IN (" + sr + ")",
                        gpidArgs.toArray(new String[gpidArgs.size()]), null);

            }


            while (cur != null && cur.moveToNext()) {
                String groupid = cur.getString(0);
                String phone = cur.getString(1);
                // The key joins group id and phone with ":", e.g. group "g1" and phone "555" give
                // "g1:555".
                idph.add(groupid+":"+phone);
            }

        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        ArrayList<ContentValues> cvsToAdd = new ArrayList<ContentValues>();

        for(PrivateGroupMember m : privateMember){

            // Example: input (g1,a), (g1,a), (g1,b) with (g1,b) already stored queues only the
            // first (g1,a); the second is caught by idphAdded and (g1,b) by idph.
            boolean expectedToCreate = idph.contains(m.getGroupId() + ":" + m.getPhone());
            boolean created = idphAdded.contains(m.getGroupId() + ":" + m.getPhone());



            // Recording the key right after queuing is what stops a later duplicate in the same
            // list from being queued again.
            if((expectedToCreate == false) && (created == false)){
                cvsToAdd.add(m.getContent());
                idphAdded.add(m.getGroupId() + ":" + m.getPhone());
            }
        }

        // One bulk insert writes all queued members; an empty array inserts nothing.
        mContext.getContentResolver().bulkInsert(DataProvider.URI_PRIVATE_GROUP_MEMBERS, cvsToAdd.toArray(new ContentValues[]{}));
    }
    // add member if doesn't already exist
    public final void addMember(PrivateGroupMember privateMember) {
        // Single-member form of bulkAddMember: looks up the exact roomId and phone pair and
        // inserts only when no row matches.
        Cursor cur = null;
        try {
            if (privateMember != null) {
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_GROUP_MEMBERS,
                        null,
                        "roomId = ? AND phone = ?",
                        new String[]{privateMember.getGroupId(), privateMember.getPhone()}, null);
            }

            // Finding any row is enough to skip the insert; the stored row is not updated.
            if (cur != null && cur.moveToFirst()) {
                // The Member exists, do nothing
            } else {
                // Insert the member
                Uri insertedUri =  mContext.getContentResolver().insert(DataProvider.URI_PRIVATE_GROUP_MEMBERS, privateMember.getContent());
                String clientId = insertedUri.getLastPathSegment();
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
    }

    /**
     * Batch form of insertIfNotExists: one query finds which groups already exist, existing rows
     * get their timestamp and count raised where the incoming values are larger, and the rest are
     * bulk inserted.
     */
    public final void bulkInsertIfNotExists(List<PrivateGroup> groups) {
        // Maps each stored group id to "lastMsgTimeStamp:totalMessages", e.g. "500:12", so both
        // values survive until the loop below.
        Map<String, String> groupIdsExist = new HashMap<String, String>();

        List<String> groupIdArgs = new ArrayList<String>();
        for(PrivateGroup g : groups){
            groupIdArgs.add(String.valueOf(g.getId()));
        }


        String incl = placeholders(groupIdArgs.size());


        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_GROUPS, new String[]{"_id", "lastMsgTimeStamp", "totalMessages"},
                    "_id IN (" + incl + ")",
                    groupIdArgs.toArray(new String[groupIdArgs.size()]), null);

            while (cur != null && cur.moveToNext()) {
                // Packs the two numbers into one string; it is split on ":" again below, which
                // works because both parts are plain numbers.
                groupIdsExist.put(cur.getString(0),cur.getLong(1)+":" +cur.getInt(2));
            }

        } catch (SQLiteException se) {
            // A failed lookup is logged and leaves the map partial or empty, so the groups it
            // misses are then queued for insert.
            Log.e(Constants.TAG, "PrivateGroupManager: insertIfNotExists", se);
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        // Holds only groups with no stored row; existing groups are handled by direct updates
        // instead.
        List<ContentValues> toadd = new ArrayList<ContentValues>();

       for(PrivateGroup group : groups){
            // getId() is the same key read from the _id column, so existing groups are found by
            // plain map lookup.
            if(groupIdsExist.containsKey(group.getId())) {
                String existingStr = groupIdsExist.get(group.getId());
                // comps[0] is the stored timestamp and comps[1] the stored total, in the order
                // they were packed above.
                String[] comps = existingStr.split(":");
                long lastMsgTimeStamp = Long.parseLong(comps[0]);
                // Only a newer timestamp is written, so the stored value never moves backwards;
                // e.g. stored 500 and incoming 480 leaves 500.
                if (group.getLastMsgTime() > lastMsgTimeStamp) {
                    // Our cached tstamp is old, update our cache
                    updateLastMsgTimeStampForGroup(group.getLastMsgTime(), group.getId());
                }
                int totalMessages = Integer.parseInt(comps[1]);
                // Same rule for the message count: stored 12 and incoming 15 writes 15, incoming
                // 10 leaves 12.
                if(group.getTotalNoOfMessages()>totalMessages){
                    updateTotalMessages(group.getId(),group.getTotalNoOfMessages());
                }
            }
            else {
                // Insert the group
                toadd.add(group.getContent());
            }
        }

        // Add all the remaining groups
        mContext.getContentResolver().bulkInsert(DataProvider.URI_PRIVATE_GROUPS, toadd.toArray(new ContentValues[]{}));
    }

    // add group if it does not already exist
    // if group exists, make sure our last message timestamp cache is equal to or greater
    // than group's last message timestamp, if it's not, update our timestamp
    public final String insertIfNotExists(PrivateGroup group) {
        // The id is taken before the query so it can be returned when the group already exists.
        String groupId = group != null ? group.getId() : null;
        Cursor cur = null;

        try {
            if (groupId != null) {
                // Reads only the two cached values that may need raising; no query runs when there
                // is no id.
                cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_GROUPS, INSERT_GROUP_PROJECTION,
                        "_id = ?",
                        new String[]{groupId}, null);
            }

            // The insert values are built up front, though only the insert branch uses them.
            ContentValues cv = group.getContent();

            // An existing row is never replaced; at most its timestamp and total count are raised.
            if (cur != null && cur.moveToFirst()) {
                // Group with this id already exists
                if (group != null && groupId != null) {
                    long lastMsgTimeStamp = cur.getLong(INSERT_GROUP_LAST_MESSAGE_TIMESTAMP);

                    if (group.getLastMsgTime() > lastMsgTimeStamp) {
                        // Our cached tstamp is old, update our cache
                        updateLastMsgTimeStampForGroup(group.getLastMsgTime(), groupId);
                    }
                    int totalMessages = cur.getInt(INSERT_GROUP_TOTAL_MESSAGES);
                    if(group.getTotalNoOfMessages()>totalMessages){
                        updateTotalMessages(groupId,group.getTotalNoOfMessages());
                    }
                }
            } else {
                // Insert the group
                Uri insertedUri =  mContext.getContentResolver().insert(DataProvider.URI_PRIVATE_GROUPS, cv);
                // For a new row, the returned id comes from the last path segment of the URI the
                // provider gives back for the insert.
                groupId = insertedUri.getLastPathSegment();
            }
        } catch (SQLiteException se) {
            // A SQLiteException is logged and the method still returns the id held at that point,
            // so callers cannot tell a failed insert from an existing group.
            Log.e(Constants.TAG, "PrivateGroupManager: insertIfNotExists", se);
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        // Returns the group's own id when it exists, or the id from the inserted URI.
        return groupId;
    }

    /**
     * Removes the group row whose _id matches and returns how many rows were deleted; its messages
     * and members are removed through the two methods below.
     */
    public final int deletePrivateGroup(String groupId) {
        int rowsDeleted = mContext.getContentResolver().delete(DataProvider.URI_PRIVATE_GROUPS, "_id = ? ", new String[]{groupId});
        return rowsDeleted;
    }

    /**
     * Deletes every message whose roomId matches and returns the row count.
     */
    public final int deleteMessagesForGroup(String groupId) {
        int rowsDeleted = mContext.getContentResolver().delete(DataProvider.URI_PRIVATE_MESSAGES, "roomId = ? ", new String[]{groupId});
        return rowsDeleted;
    }

    /**
     * Deletes every member row whose roomId matches and returns the row count.
     */
    public final int deleteMembersForGroup(String groupId) {
        int rowsDeleted = mContext.getContentResolver().delete(DataProvider.URI_PRIVATE_GROUP_MEMBERS, "roomId = ? ", new String[]{groupId});
        return rowsDeleted;
    }

    /**
     * After the server accepts a locally created message, finds its row by clientId and writes the
     * server-assigned fields into it, including the server id as _id.
     */
    public final int updateMessageStatusOnSuccess(PrivateMessage message) {
        ContentValues cv = new ContentValues();
        cv.put("_id", message.getServerId());
        cv.put("text", message.getMessageText());
        cv.put("fromPhone", message.getFromPhone());
        cv.put("roomId", message.getGroupId());
        cv.put("createDate", message.getServerDate());
        cv.put("clientCreateDate", message.getClientDate());
        cv.put("status", message.getStatus());


        // Matching on clientId is needed because the local row does not yet carry the server id;
        // afterwards lookups by server id, as in getMessageById, find it.
        int rowsAffected = mContext.getContentResolver().update(DataProvider.URI_PRIVATE_MESSAGES, cv, "clientId=?", new String[]{Integer.toString(message.getClientId())});
        return rowsAffected;
    }

    /**
     * Marks the message with this server id as delivered by setting deliveryStatus to 1; reads
     * turn any value above 0 into true.
     */
    public final int updateMessageDeliveryStatus(String msgId) {
        ContentValues cv = new ContentValues();
        cv.put("deliveryStatus", 1);

        return mContext.getContentResolver().update(DataProvider.URI_PRIVATE_MESSAGES, cv, "_id = ?", new String[]{msgId});
    }

    /**
     * Sets ackd to 1 for the message with this server id; reads map it to setAckd(true).
     */
    public final int updateMessageAckStatus(String msgId) {
        ContentValues cv = new ContentValues();
        cv.put("ackd", 1);

        return mContext.getContentResolver().update(DataProvider.URI_PRIVATE_MESSAGES, cv, "_id = ?", new String[]{msgId});
    }

    /**
     * Returns the one group row with this _id, or null when the id is null or no row matches.
     */
    public final PrivateGroup getGroup(String groupId) {
        PrivateGroup group = null;

        Cursor cur = null;
        try {
            if (groupId != null) {
                cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_GROUPS,
                        GET_PRIVATE_GROUPS_PROJECTION,
                        "_id = ?",
                        new String[]{groupId}, null);
            }

            // Each value is read by its GET_PRIVATE_GROUPS_* index, so the projection order
            // decides which constructor argument gets which column.
            if (cur != null && cur.moveToFirst()) {
                String roomId = cur.getString(GET_PRIVATE_GROUPS_ID);
                long createDate = cur.getLong(GET_PRIVATE_GROUPS_CREATE_DATE);
                long clientCreateDate = cur.getLong(GET_PRIVATE_GROUPS_CLIENT_CREATE_DATE);
                String membersUrl = cur.getString(GET_PRIVATE_GROUPS_MEMBERS_URL);
                String messagesUrl = cur.getString(GET_PRIVATE_GROUPS_MESSAGES_URL);
                long lastMsgTimeStamp = cur.getLong(GET_PRIVATE_GROUPS_LAST_MESSAGE_TIMESTAMP);
                String groupName = cur.getString(GET_PRIVATE_GROUP_NAME);
                int totalNoOfMessages =  cur.getInt(GET_PRIVATE_TOTAL_MESSAGES);
                String type = cur.getString(GET_PRIVATE_GROUPS_TYPE);

                group = new PrivateGroup(roomId, createDate, clientCreateDate, membersUrl, messagesUrl,
                        lastMsgTimeStamp, groupName,totalNoOfMessages,type);
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return group;
    }

    /**
     * Lists the groups to show, newest activity first, and returns null rather than an empty list
     * when no row matches.
     */
    public final List<PrivateGroup> getAllGroups() {
        List<PrivateGroup> groups = null;

        Cursor cur = null;
        try {

            // Keeps rows of type "n" or "g", plus rows of type "1" only when their totalMessages
            // is greater than the bound "0"; the list is sorted by lastMsgTimeStamp descending.
            cur = mContext.getContentResolver().query(
                    DataProvider.URI_PRIVATE_GROUPS, GET_PRIVATE_GROUPS_PROJECTION,
                    "type = ? OR type = ? OR (type = ?  AND totalMessages > ?)",
                    new String[]{"n","g","1","0"}, "lastMsgTimeStamp DESC");

            // The list is created only after a first row exists, which is why an empty result is
            // null.
            if (cur != null && cur.moveToFirst()) {
                groups = new ArrayList<PrivateGroup>();
                do {
                    String roomId = cur.getString(GET_PRIVATE_GROUPS_ID);
                    long createDate = cur.getLong(GET_PRIVATE_GROUPS_CREATE_DATE);
                    long clientCreateDate = cur.getLong(GET_PRIVATE_GROUPS_CLIENT_CREATE_DATE);
                    String membersUrl = cur.getString(GET_PRIVATE_GROUPS_MEMBERS_URL);
                    String messagesUrl = cur.getString(GET_PRIVATE_GROUPS_MESSAGES_URL);
                    long lastMsgTimeStamp = cur.getLong(GET_PRIVATE_GROUPS_LAST_MESSAGE_TIMESTAMP);
                    String groupName = cur.getString(GET_PRIVATE_GROUP_NAME);
                    int totalNoOfMessages =  cur.getInt(GET_PRIVATE_TOTAL_MESSAGES);
                    String type = cur.getString(GET_PRIVATE_GROUPS_TYPE);


                    PrivateGroup group = new PrivateGroup(roomId, createDate, clientCreateDate, membersUrl, messagesUrl,
                            lastMsgTimeStamp, groupName,totalNoOfMessages,type);

                    groups.add(group);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return groups;
    }

    /**
     * Returns a group's members ordered by joinDate, or null when the id is null or the group has
     * no stored members.
     */
    public final List<PrivateGroupMember> getMembersForGroup(String groupId) {
        List<PrivateGroupMember> members = null;

        Cursor cur = null;
        try {
            if (groupId != null) {
                // The "joinDate" sort argument makes the earliest-joined member come first.
                cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_GROUP_MEMBERS,
                        GET_PRIVATE_GROUP_MEMBER_PROJECTION,
                        "roomId = ?",
                        new String[]{groupId},
                        "joinDate");
            }

            if (cur != null && cur.moveToFirst()) {
                members = new ArrayList<PrivateGroupMember>();
                do {
                    // isCreator is stored as an integer; any value above 0 counts as true.
                    boolean isCreator = cur.getInt(GET_PRIVATE_GROUP_MEMBER_IS_CREATOR) > 0;
                    long joinDate = cur.getLong(GET_PRIVATE_GROUP_MEMBER_JOIN_DATE);
                    String status = cur.getString(GET_PRIVATE_GROUP_MEMBER_STATUS);
                    String phone = cur.getString(GET_PRIVATE_GROUP_MEMBER_PHONE);

                    PrivateGroupMember member = new PrivateGroupMember(phone, groupId);
                    member.setCreator(isCreator);
                    member.setJoinDate(joinDate);
                    member.setStatus(status);
                    members.add(member);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return members;
    }

    /**
     * Returns the group's message with the greatest clientCreateDate, or null when there is none.
     */
    public final PrivateMessage getLatestMessageForGroup(String groupId) {
        PrivateMessage privateMessage = null;

        Cursor cur = null;
        try {
            if (groupId != null) {
                // "LIMIT 1" rides on the sort-order argument so only the newest row by client
                // creation time comes back.
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_MESSAGES,
                        GET_PRIVATE_GROUP_MESSAGE_PROJECTION,
                        "roomId = ? ",
                        new String[]{groupId},
                        "clientCreateDate DESC LIMIT 1");
            }

            if (cur != null && cur.moveToFirst()) {
                String messageId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_ID);
                String clientId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_CLIENT_ID);
                String status = cur.getString(GET_PRIVATE_GROUP_MESSAGE_STATUS);
                long createDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CREATE_DATE);
                long clientCreateDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CLIENT_CREATE_DATE);
                String fromPhone = cur.getString(GET_PRIVATE_GROUP_MESSAGE_FROM_PHONE);
                String message = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TEXT);
                String messageType = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TYPE);
                String initiator = cur.getString(GET_PRIVATE_GROUP_MESSAGE_INITIATOR);
                int deliveryStatus = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_DELIVERY_STATUS);
                int ackd = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_ACKD);
                int retryCount = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_RETRY_COUNT);


                // The group id comes from the argument, not from the row's roomId column, since
                // the query already matched on it.
                privateMessage = new PrivateMessage(messageId, clientId, status, message, fromPhone,
                        groupId, createDate, clientCreateDate, initiator, messageType);
                privateMessage.setDelivered(deliveryStatus > 0);
                privateMessage.setAckd(ackd > 0);
                privateMessage.setRetryCount(retryCount);

            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return privateMessage;

    }
    /**
     * Adds up totalMessages minus noOfReadMessages over every group row, with no filter and no
     * clamping.
     */
    public final int getAllUnreadMessageCount() {

        int totalUnreadCount = 0;
        Cursor cur = null;
        try {

            cur = mContext.getContentResolver().query(
                    DataProvider.URI_PRIVATE_GROUPS,
                    GET_ALL_UNREAD_MESSAGE_COUNT_PROJECTION,
                    null,
                    null,
                    null);

            if (cur != null && cur.moveToFirst()) {
                do {
                    int totalMessages = cur.getInt(GET_ALL_UNREAD_MESSAGE_COUNT_TOTAL_MESSAGES);
                    int readMessages = cur.getInt(GET_ALL_UNREAD_MESSAGE_COUNT_NO_OF_READ_MESSAGES);
                    // Example: groups with (10 total, 7 read) and (3, 3) give 3 + 0 = 3; a group
                    // whose read count exceeds its total lowers the sum.
                    int unreadCount = totalMessages - readMessages;
                    totalUnreadCount = totalUnreadCount + unreadCount;

                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return totalUnreadCount;

    }


    /**
     * Returns the group's noOfReadMessages, or 0 when the id is null or no group row matches.
     */
    public final int getNoOfReadMessage(String groupId) {

        Cursor cur = null;
        int readMessages = 0;
        try {

            if (groupId != null) {
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_GROUPS,
                        GET_ALL_UNREAD_MESSAGE_COUNT_PROJECTION,
                        "_id = ?",
                        new String[]{groupId},
                        null);
            }

            if (cur != null && cur.moveToFirst()) {
                    readMessages = cur.getInt(GET_ALL_UNREAD_MESSAGE_COUNT_NO_OF_READ_MESSAGES);
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return readMessages;
    }

    /**
     * Returns the group's totalMessages, or 0 when the id is null or no row matches; the increment
     * methods below use this to read the current value.
     */
    public final int getTotalNoOfMessage(String groupId) {

        Cursor cur = null;
        int totalMessages = 0;
        try {

            if (groupId != null) {
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_GROUPS,
                        GET_ALL_UNREAD_MESSAGE_COUNT_PROJECTION,
                        "_id = ?",
                        new String[]{groupId},
                        null);
            }

            if (cur != null && cur.moveToFirst()) {
                totalMessages = cur.getInt(GET_ALL_UNREAD_MESSAGE_COUNT_TOTAL_MESSAGES);

            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return totalMessages;
    }

    /**
     * Tells whether a phone number belongs to an app user by looking it up in the contacts data
     * and checking pub_app_view.
     */
    public final boolean isAppUserCanonical(String num){

        Cursor c = null;
        boolean isAppUser= false;
        try{
            if(num != null){
                // Match on cn_phone is exact, so the number must already be in the same form as
                // stored there.
                c = mContext.getContentResolver().query(
                        DataProvider.URI_ALL_CONTACTS,
                        new String[]{"pub_app_view"},
                        "cn_phone = ?",
                        new String[]{num},
                        null
                );
            }
            // Only the first matching row is checked; a pub_app_view above 0 means true, and no
            // match leaves false.
            if((c != null) && (c.moveToFirst())){
                int check =c.getInt(0);
                String s = "the value of check is ::"+check;
                if (check > 0){
                    isAppUser = true;
                }
            }

        }
        finally {
            if(c != null){
                c.close();
                c = null;
            }
        }
        return isAppUser;
    }

    /**
     * Returns every message of the group, oldest clientCreateDate first.
     */
    public final List<PrivateMessage> getMessagesForGroup(String groupId) {

        Cursor cur = null;

        // Created before the query, so a null id or a group without messages yields an empty list
        // rather than null.
        List<PrivateMessage> messages = new ArrayList<PrivateMessage>();
        try {
            if (groupId != null) {
                // Sorting by clientCreateDate ascending orders the conversation by when each
                // message was created on the client.
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_MESSAGES,
                        GET_PRIVATE_GROUP_MESSAGE_PROJECTION,
                        "roomId = ?",
                        new String[]{groupId},
                        "clientCreateDate" );
            }

            if (cur != null && cur.moveToFirst()) {
                do {
                    String messageId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_ID);
                    String clientId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_CLIENT_ID);
                    String status = cur.getString(GET_PRIVATE_GROUP_MESSAGE_STATUS);
                    long createDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CREATE_DATE);
                    long clientCreateDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CLIENT_CREATE_DATE);
                    String fromPhone = cur.getString(GET_PRIVATE_GROUP_MESSAGE_FROM_PHONE);
                    String message = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TEXT);
                    String messageType = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TYPE);
                    String initiator = cur.getString(GET_PRIVATE_GROUP_MESSAGE_INITIATOR);
                    int deliveryStatus = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_DELIVERY_STATUS);
                    int ackd = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_ACKD);
                    int retryCount = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_RETRY_COUNT);

                    PrivateMessage privateMessage = new PrivateMessage(messageId, clientId, status, message, fromPhone,
                            groupId, createDate, clientCreateDate, initiator, messageType);
                    privateMessage.setDelivered(deliveryStatus > 0);
                    privateMessage.setAckd(ackd > 0);
                    privateMessage.setRetryCount(retryCount);
                    messages.add(privateMessage);

                } while (cur.moveToNext());
            }

        } finally {

            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return messages;
    }

    // Saves the message through the content provider unless a message
    // with the same server id is already stored
    public final boolean saveMessage(PrivateMessage privateMessage, boolean updateLastMsgTimeInGroup) {
        // True only when this call inserted a row; an existing message, or a null one, returns
        // false.
        boolean inserted = false;

        if (privateMessage == null) {
            return inserted;
        } else {

            Uri insertedUri = null;

            // A message whose server id is "-1" skips the lookup and is always inserted as a new
            // row.
            if (!privateMessage.getServerId().equals("-1")) {
                // Only check if a message exists in the cache if the msg_id
                // was not set to -1

                Cursor cur = null;
                try {

                    // By default the insert will not have succeeded
                    cur = mContext.getContentResolver().query(DataProvider.URI_PRIVATE_MESSAGES,
                                    new String[]{"clientId"},
                                    "_id = ?",
                                    new String[]{privateMessage.getServerId()}, null);

                    if (cur != null && cur.moveToFirst()) {
                        // Message with this id already exists
                        String s = "messageId: " + privateMessage.getServerId() +
                                "  exists or cur == null is "
                                + (cur == null);
                        // For an already stored message, the stored clientId is copied into the
                        // object so later updates by clientId, such as setStatusForMessage, reach
                        // the right row.
                        if (cur != null) {
                            // Update the client id of the savedPrivateMessage
                            privateMessage.setClientId(cur.getInt(0));
                        }
                    } else {
                        // Insert the message
                        insertedUri = mContext.getContentResolver().insert(DataProvider.URI_PRIVATE_MESSAGES,privateMessage.getContent());
                        // Marked as inserted once insert returns; its URI is used below to fill in
                        // the client id.
                        inserted = true;
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                        cur = null;
                    }
                }
            } else {
                // Insert the message
                insertedUri = mContext.getContentResolver().insert(DataProvider.URI_PRIVATE_MESSAGES,privateMessage.getContent());
                inserted = true;
            }

            // insertedUri is only set on the insert paths, so an existing message keeps the
            // clientId copied from the stored row.
            if (insertedUri != null) {
                String clientId = insertedUri.getLastPathSegment();
                try {
                    // The new row's id is the URI's last path segment; e.g. a segment of "57" sets
                    // clientId 57, while a non-numeric segment is logged and the clientId is left
                    // unchanged.
                    int id = Integer.parseInt(clientId.trim());

                    privateMessage.setClientId(id);
                } catch (NumberFormatException e) {
                    Log.e(Constants.TAG, "saveMessage:: " +e.getMessage());
                }
            }

            // Writes the message's server date as the group's lastMsgTimeStamp whether or not a
            // row was inserted, without the greater-than check used in insertIfNotExists.
            if (updateLastMsgTimeInGroup) {
                updateLastMsgTimeStampForGroup(privateMessage.getServerDate(),
                        privateMessage.getGroupId());
            }

        }

        return inserted;
    }

    // Updates lastMsgTimestamp cache value when a new message is received or sent
    public final void updateLastMsgTimeStampForGroup(long serverDate, String groupId) {
        // Overwrites lastMsgTimeStamp on the group row with the given value; callers that must not
        // move it backwards compare first, as the insert methods do.
        ContentValues cv = new ContentValues(1);
        cv.put("lastMsgTimeStamp", serverDate);
        // A null group id makes this a no-op instead of an update with a null argument.
        if (groupId != null) {
             mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv, "_id = ? ", new String[]{groupId});
        }
    }

    /**
     * Sets totalMessages directly; the insert methods call it only when the incoming count is
     * larger than the stored one.
     */
    private void updateTotalMessages(String groupId, int totalMessages) {
        ContentValues cv = new ContentValues(1);
        cv.put("totalMessages", totalMessages);
        if (groupId != null) {
            mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv, "_id = ? ", new String[]{groupId});
        }
    }

    /**
     * Overwrites noOfReadMessages for the group, which lowers or raises the unread count computed
     * in getAllUnreadMessageCount.
     */
    public final void setReadMessageCount(String groupId, int count) {
        ContentValues cv = new ContentValues();
        cv.put("noOfReadMessages",count);
        if (groupId != null) {
            mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv,
                    "_id = ?", new String[]{groupId});
        }
    }

    /**
     * Adds one to the group's totalMessages only when no message with this server id is stored
     * yet, so it must run before saveMessage for the same message or the lookup finds it and
     * nothing is counted.
     */
    public final void checkAndIncrementTotalMessageCount(PrivateMessage msg, String groupId){
        String messageId=null;
        ContentValues cv = new ContentValues();

        if(msg != null){
            messageId = msg.getServerId();
        }
        Cursor cur = null;
        try {

            // The lookup uses the message's server id against _id; any matching row counts as
            // already seen.
            cur =   mContext.getContentResolver().query(
                    DataProvider.URI_PRIVATE_MESSAGES,
                    null,
                    "_id = ?",
                    new String[]{msg.getServerId()},
                    null
            );

            // A stored message means it was already counted, so the total is left alone.
            if (cur != null && cur.moveToFirst()) {
                // doing nothing
            }

            else {
                    // Read-then-write: e.g. a stored total of 4 is written back as 5 by the update
                    // below.
                    int totalMsgs = getTotalNoOfMessage(groupId);
                    cv.put("totalMessages", totalMsgs + 1);
                    String s = "no of total messages at privateGroupManager: " + totalMsgs;
                    // updating the group table in db
                    int rowsAffected = mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv,
                            "_id = ?", new String[]{groupId});
                    if (rowsAffected > 0) {
                        s = "PGM: checkAndIncrementTotalMessageCount: number of rows affected is :" + rowsAffected;
                    }
                }
            }
        finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
    }

    /**
     * Raises both totalMessages and noOfReadMessages by one, so the group's unread count (total
     * minus read) stays the same.
     */
    public final void incrementTotalAndReadMessageCount(String groupId){
        try {
            ContentValues cv = new ContentValues();
            // Example: read 7 and total 10 become 8 and 11, leaving unread at 3; both values are
            // read first and then written in one update.
            int totalReadMsgs = getNoOfReadMessage(groupId);
            int totalMessages = getTotalNoOfMessage(groupId);
            cv.put("noOfReadMessages", totalReadMsgs + 1);
            cv.put("totalMessages", totalMessages+1);
            // updating the group table in db
            mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv,
                    "_id = ?", new String[]{groupId});
        }
        catch (Exception e){
            Log.e(Constants.TAG, "incrementTotalAndReadMessageCount ", e);
        }
    }

    /**
     * Returns the message stored under this server id, or null when the id is null or no row
     * matches.
     */
    public final PrivateMessage getMessageById(String messageId) {
        PrivateMessage privateMessage = null;

        Cursor cur = null;
        try {
            if (messageId != null) {
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_MESSAGES,
                        GET_PRIVATE_GROUP_MESSAGE_PROJECTION,
                        "_id = ?",
                        new String[]{messageId},
                        null);
            }

            if (cur != null && cur.moveToFirst()) {
                long createDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CREATE_DATE);
                long clientCreateDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CLIENT_CREATE_DATE);
                String fromPhone = cur.getString(GET_PRIVATE_GROUP_MESSAGE_FROM_PHONE);
                String message = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TEXT);
                String messageType = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TYPE);
                // The group id comes from the row's roomId column, since only the message id is
                // known here.
                String groupId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_GROUP_ID);
                String clientId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_CLIENT_ID);
                String status = cur.getString(GET_PRIVATE_GROUP_MESSAGE_STATUS);
                String initiator = cur.getString(GET_PRIVATE_GROUP_MESSAGE_INITIATOR);
                int deliveryStatus = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_DELIVERY_STATUS);
                int ackd = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_ACKD);
                int retryCount = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_RETRY_COUNT);


                privateMessage = new PrivateMessage(messageId, clientId, status, message, fromPhone,
                        groupId, createDate, clientCreateDate, initiator, messageType);
                privateMessage.setDelivered(deliveryStatus > 0);
                privateMessage.setAckd(ackd > 0);
                privateMessage.setRetryCount(retryCount);

            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return privateMessage;
    }

    /**
     * Same mapping as getMessageById but keyed on clientId, the id the provider assigned when the
     * message was inserted locally.
     */
    public final PrivateMessage getMessageByClientId(String clientId) {
        PrivateMessage privateMessage = null;

        Cursor cur = null;
        try {
            if (clientId != null) {
                cur = mContext.getContentResolver().query(
                        DataProvider.URI_PRIVATE_MESSAGES,
                        GET_PRIVATE_GROUP_MESSAGE_PROJECTION,
                        "clientId = ?",
                        new String[]{clientId},
                        null);
            }

            if (cur != null && cur.moveToFirst()) {
                long createDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CREATE_DATE);
                long clientCreateDate = cur.getLong(GET_PRIVATE_GROUP_MESSAGE_CLIENT_CREATE_DATE);
                String fromPhone = cur.getString(GET_PRIVATE_GROUP_MESSAGE_FROM_PHONE);
                String message = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TEXT);
                String messageType = cur.getString(GET_PRIVATE_GROUP_MESSAGE_TYPE);
                // The group id and server id are both read from the row, because only the client
                // id was passed in.
                String groupId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_GROUP_ID);
                String status = cur.getString(GET_PRIVATE_GROUP_MESSAGE_STATUS);
                String initiator = cur.getString(GET_PRIVATE_GROUP_MESSAGE_INITIATOR);
                String messageId = cur.getString(GET_PRIVATE_GROUP_MESSAGE_ID);
                int deliveryStatus = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_DELIVERY_STATUS);
                int ackd = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_ACKD);
                int retryCount = cur.getInt(GET_PRIVATE_GROUP_MESSAGE_RETRY_COUNT);

                privateMessage = new PrivateMessage(messageId, clientId, status, message, fromPhone,
                        groupId, createDate, clientCreateDate, initiator, messageType);
                privateMessage.setDelivered(deliveryStatus > 0);
                privateMessage.setAckd(ackd > 0);
                privateMessage.setRetryCount(retryCount);
            }
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return privateMessage;
    }



    /**
     * Builds a display name for a group by joining the names of its members, except the logged-in
     * account, with commas and no trailing comma.
     */
    public final String getGroupName(List<PrivateGroupMember> members) {
        StringBuilder sb = new StringBuilder();
        String name="";
        for(PrivateGroupMember member : members) {
            // The account name is compared with member phone numbers, so it is expected to hold
            // the user's phone; it is read again on every iteration.
            String loggedUserName = SharedPrefrencesUtils.getStringSharedPreferences(mContext,"account_username");
            // A null account name or null member phone skips the member, so with no logged-in name
            // the result is an empty string.
            if((loggedUserName != null && member.getPhone()!= null) && !member.getPhone().equals(loggedUserName)){
                ContactDataItem contactDataItem = Utils.findContact(mContext,member.getPhone());
                if(contactDataItem != null){
                    sb.append(contactDataItem.getDisplayName());
                    sb.append(",");
                }
                else{
                    // When no contact matches, the synced phone record is tried next, and the bare
                    // phone number is the last choice.
                    SyncedPhone sp = SyncedPhone.buildFromPhone(mContext, member.getPhone());
                    String realname;
                    if(sp != null){
                        realname = sp.getUserRealName();
                        // A real name is used only if it is longer than one character; otherwise
                        // the phone number is appended.
                        if(realname != null && realname.length()>1) {
                            sb.append(realname);
                            sb.append(",");
                        }
                        else{
                            sb.append(member.getPhone());
                            sb.append(",");
                        }
                    }
                    else {
                       sb.append(member.getPhone());
                        sb.append(",");
                   }
                }
            }
        }

        // Strips the last comma; e.g. members with contact name "Ann" and unnamed phone "555" give
        // "Ann,555", and no eligible members give "".
        if((sb.toString() != null)&&(!sb.toString().equals(""))){
            name = sb.substring(0,sb.length()-1);
        }


        return name;

    }

    /**
     * The name of the group groupId, built from its members as above.
     */
    public final String getGroupName(List<PrivateGroupMember> members, String groupId) {
        // Returns the same result as the one-argument form for these members.
        return getGroupName(members);
    }

    /**
     * Stores a group name, such as one built by getGroupName, on the group row; a null id skips
     * the update.
     */
    public final void updateGroupNameForGroup(String groupId, String groupName) {
        ContentValues cv = new ContentValues();
        cv.put("groupName", groupName);
        if (groupId != null) {
            mContext.getContentResolver().update(DataProvider.URI_PRIVATE_GROUPS, cv, "_id = ? ", new String[]{groupId});
        }
    }

    /**
     * Sets the status of the message whose local clientId matches; the id is bound as its decimal
     * string.
     */
    public final void setStatusForMessage(int clientId,String status) {
        ContentValues cv = new ContentValues();
        cv.put("status", status);

        mContext.getContentResolver().update(
                DataProvider.URI_PRIVATE_MESSAGES,
                cv, "clientId = ? ",
                new String[]{Integer.toString(clientId)});
    }

    /**
     * Writes retryCount and status in one update on the row with this clientId, so both change
     * together.
     */
    public final void setRetryCountAndStatusForMessage(int clientId,int retryCount,String status) {
        ContentValues cv = new ContentValues();
        cv.put("retryCount",retryCount);
        cv.put("status", status);

        mContext.getContentResolver().update(
                DataProvider.URI_PRIVATE_MESSAGES,
                cv, "clientId = ? ",
                new String[]{Integer.toString(clientId)});
    }




}
