/*
 * Static helpers over the public stream and group-details tables: membership and existence checks,
 * counts, post upserts, batch operations and favorite counting, each going through the given
 * Context's ContentResolver. Posts are written with group fields copied in (group id, admin as
 * sender, member count, name and image), so each stream row carries the group data shown with it;
 * updatePostImageUrl keeps that copied image in step when a group's image changes. Methods
 * returning a Cursor leave closing to the caller, while the boolean and count methods close their
 * own.
 */
package com.zalrebex.replyall.db;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;

import java.util.Map;

public final class PublicDataManager {
	private static final String IS_MEMBER_PROJECTION[] = { "_id" };
	private static final String PUBLIC_ITEMS_COUNT_PROJECTION[] = { "_id" };
	private static final String HAS_ACTIVITY_PROJECTION[] = { "_id" };
	private static final String HAS_JOINED_GROUPS_WITH_POSTS_PROJECTION[] = { "_id" };
	private static final String HAS_MORE_POSTS_PROJECTION[] = { "_id" };
	private static final String PUBLIC_UNREAD_MSG_COUNT_PROJECTION[] = { "post_id" };
	private static final String GROUP_DETAILS_PROJECTION[] = { "name", "admin", "admin_image_url", "members_count" };
	private static final String PUBLIC_POST_PROJECTION[] = { "msg", "time_stamp" };

	/**
	 * A null groupId skips the query and yields false; the sort string carries LIMIT 1 because
	 * only presence matters.
	 */
	public static boolean isMemberOfGroup( Context context, String groupId ) {
		Cursor cur = null;
		if ( groupId != null ) {
			cur = context.getContentResolver().query(DataProvider.URI_PUBLIC_GROUP_DETAILS, IS_MEMBER_PROJECTION, "group_id = ? AND is_member = 1", new String[] { groupId }, "group_id LIMIT 1" );
		}
		try {
			return cur != null && cur.getCount() > 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
	}

	/**
	 * Reuses getGroupDetails, so a group counts as existing whether or not the user has joined it.
	 */
	public static boolean groupExists( Context context, String groupId ) {
		Cursor cur = null;
		try {
			cur = getGroupDetails( context, groupId );
			return cur != null && cur.getCount() > 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
	}

	public static Cursor getGroupDetails( Context context, String groupId ) {
		return context.getContentResolver().query(DataProvider.URI_PUBLIC_GROUP_DETAILS, GROUP_DETAILS_PROJECTION, "group_id = ?", new String[] { groupId }, "group_id LIMIT 1" );
	}

	/**
	 * Counts every stream row across all groups by loading their ids; a null cursor gives 0.
	 */
	public static int getPublicItemsCount( Context context ) {
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, PUBLIC_ITEMS_COUNT_PROJECTION, null, null, null );
			return cur != null ? cur.getCount() : 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
	}

	/**
	 * Rewrites the copied image URL on every stream post of the group; a null group id writes
	 * nothing.
	 */
	public static void updatePostImageUrl( Context context, String groupId, String imageUrl ) {
		ContentValues cv = new ContentValues( 1 );
		cv.put("image_url", imageUrl);
		if ( groupId != null ) {
			context.getContentResolver().update( DataProvider.URI_PUBLIC_STREAM, cv, "group_id = ?", new String[] { groupId } );
		}
	}

	/**
	 * True when at least one joined group reports a positive post total, judged by the total_posts
	 * column rather than the stream rows actually stored.
	 */
	public static boolean hasJoinedGroupsWithPosts( Context context ) {
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(DataProvider.URI_PUBLIC_GROUP_DETAILS, HAS_JOINED_GROUPS_WITH_POSTS_PROJECTION, "is_member = 1 AND total_posts > 0", null, null );
			return cur != null && cur.getCount() > 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
	}

	/**
	 * Upserts a post keyed by its message id: inserts when no stream row has that post_id,
	 * otherwise updates that row. The group fields are put after the message values, so they
	 * replace any same-named message keys.
	 */
	public static void insertOrUpdatePublicPost( Context context, PublicMessage msg, PublicGroup group ) {
		ContentValues values = msg.getContent();
		values.put( "group_id", group.getGroupId() )	;
		values.put( "msg_from", group.getAdminUserId() );
		values.put( "members_count", group.getTotalSubscribers() );
		values.put( "name", group.getName() );
		values.put( "image_url", group.getImageUrl() );
		int messageId = msg.getMessageId();
		ContentResolver resolver = context.getContentResolver();
		Cursor cur = null;
		try {
			cur = resolver.query( DataProvider.URI_PUBLIC_STREAM, null, "post_id = ?", new String[] { Integer.toString( messageId ) }, null );
			// A null or closed cursor is treated like no match, so the post is inserted.
			if ( cur == null || cur.isClosed() || !cur.moveToFirst() ) {
				resolver.insert( DataProvider.URI_PUBLIC_STREAM, values );
			} else {
				// Dropping the key leaves the row's post_id unchanged, matching the selection
				// below.
				values.remove( "post_id" );
				resolver.update( DataProvider.URI_PUBLIC_STREAM, values, "post_id = ?", new String[] { Integer.toString( messageId ) } );
			}
		} finally {
			if ( cur != null && !cur.isClosed() ) {
				cur.close();
			}
		}
	}

	// Same as insertOrUpdatePublicPost.
	public static void insertOrUpdatePost( Context context, PublicMessage msg, PublicGroup group ) {
		insertOrUpdatePublicPost( context, msg, group );
	}

	/**
	 * Counts stream posts strictly newer than the timestamp, e.g. with 1000, rows stamped 1000 and
	 * 1200 give 1.
	 */
	public static int getPublicUnreadMsgCount( Context context, long lastupdatedPublic ) {
		int unread_msgs = 0;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, PUBLIC_UNREAD_MSG_COUNT_PROJECTION, "time_stamp > ?", new String[] {String.valueOf(lastupdatedPublic)} , null );
			if ( cur != null && !cur.isClosed() ) {
				unread_msgs = cur.getCount();
			}
		} finally {
			if ( cur != null && !cur.isClosed() ) {
				cur.close();
			}
		}
		return unread_msgs;
	}

	/**
	 * A limit of zero or less drops the LIMIT clause, returning all of the group's posts newest
	 * first.
	 */
	public static Cursor getPostsInGroupByGroupId( Context context, String groupId, int limit ) {
		String sortOrderAndLimit = "time_stamp DESC";
		if (limit > 0)  sortOrderAndLimit += " LIMIT " + limit;
		return context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, null, "group_id = ?", new String[] { groupId }, sortOrderAndLimit );
	}

	/**
	 * Matches on the name column, so posts of every group sharing that name come back together.
	 */
	public static Cursor getPostsInGroupByGroupName( Context context, String groupName, int limit ) {
		String sortOrderAndLimit = "time_stamp DESC";
		if (limit > 0)  sortOrderAndLimit += " LIMIT " + limit;
		return context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, null, "name = ?", new String[] { groupName }, sortOrderAndLimit );
	}

	public static Cursor getPost( Context context, String postId ) {
		return context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, null, "post_id = ?", new String[] { postId }, null );
	}

	/**
	 * Builds, without running, an insert of the same values insertOrUpdatePublicPost writes, for
	 * use in a batch; group fields are added after the message values.
	 */
	public static ContentProviderOperation getPublicPostInsertOperation(PublicMessage pm, PublicGroup pg) {
		ContentProviderOperation.Builder q = ContentProviderOperation.newInsert( DataProvider.URI_PUBLIC_STREAM );
		for(Map.Entry<String, Object> cv : pm.getContent().valueSet()) {
			q.withValue(cv.getKey(), cv.getValue());
		}
		q.withValue("group_id", pg.getGroupId());
		q.withValue("msg_from", pg.getAdminUserId());
		q.withValue("members_count", pg.getTotalSubscribers());
		q.withValue("name", pg.getName());
		q.withValue("image_url", pg.getImageUrl());
		return q.build();
	}

	/**
	 * Update counterpart: leaves post_id out of the values and uses it in the selection instead,
	 * mirroring the update branch of insertOrUpdatePublicPost.
	 */
	public static ContentProviderOperation getPublicPostUpdateOperation(PublicMessage pm, PublicGroup pg) {
		ContentProviderOperation.Builder q = ContentProviderOperation.newUpdate(DataProvider.URI_PUBLIC_STREAM);
		for(Map.Entry<String, Object> cv : pm.getContent().valueSet()) {
			String key = cv.getKey();
			if(key.equals("post_id")) continue;
			q.withValue(key, cv.getValue());
		}
		q.withValue("group_id", pg.getGroupId());
		q.withValue("msg_from", pg.getAdminUserId());
		q.withValue("members_count", pg.getTotalSubscribers());
		q.withValue("name", pg.getName());
		q.withValue("image_url", pg.getImageUrl());
		q.withSelection("post_id = ?", new String[] {Integer.toString(pm.getMessageId())});
		return q.build();
	}

	/**
	 * Moves a post's favorite count by one and stores option as is_user_favorite. A positive
	 * option adds one; any other subtracts one with a floor of 0, e.g. stored 0 with option 0
	 * stays 0. A failed or empty read starts from 0, so the write still happens.
	 */
	public static void updateFavoriteStateInDb(Context context, String message_id, int option) {
		Cursor cur = null;
		int count = 0;
		try {
			cur = context.getContentResolver().query(
					DataProvider.URI_PUBLIC_STREAM,
					new String[] { "favorite_count" },
					"post_id = ?",
					new String[] { message_id }, null);

			if (cur != null && cur.moveToFirst()) {
				count = cur.getInt(0);
			}
		} catch (Exception e) {
			Log.e("PublicDataManager", "PublicDataManager updateFavoriteStateInDb ", e);
		} finally {
			if (cur != null)
				cur.close();
		}
		if (option > 0) {
			count++;
		} else {
			count--;
			if(count < 0) count = 0;
		}
		ContentValues cv = new ContentValues(2);
		cv.put("favorite_count", Integer.valueOf(count));
		cv.put("is_user_favorite", Integer.valueOf(option));
		if (message_id != null) {
			context.getContentResolver().update(DataProvider.URI_PUBLIC_STREAM, cv, "post_id = ?", new String[] { message_id });
		}
	}
}
