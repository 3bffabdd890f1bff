/*
 * Keeps the locally stored public-group rows in step with incoming group data and offers lookups
 * over them, all through a ContentResolver against the provider's group-details, public-stream and
 * activity URIs. The constructor reads the stored "group_id" preference once, and
 * insertOrUpdateGroup compares each saved group against it to refresh the cached group name and
 * image. setMemberFlag sets instance state that every later insertOrUpdateGroup call on the same
 * manager uses to mark groups as joined. Leaving a group clears its membership flag, then removes
 * its stream posts along with the activity rows that point at them.
 */
package com.zalrebex.replyall.db;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.utils.CapturePhoto;
import com.zalrebex.replyall.utils.ImageLoader;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

public final class GroupDataManager {
	Context mContext;
	ContentResolver mResolver;
	/**
	 * Reads the post ids of a group's stream rows so their activity entries can be found before
	 * the posts themselves are deleted.
	 */
	private static final String GROUP_DELETE_FROM_EVERY_WHERE[] = {"post_id"};
	private static final String GROUP_POSTS_EXISTS_PROJECTION[] = { "post_id" };
	private static final String GROUP_DETAILS_EXISTS_PROJECTION[] = { "group_id" };
	private static final String INSERT_OR_UPDATE_PROJECTION[] = { "image_url" };
	/**
	 * Column order fixes the indexes 0 to 11 that getGroup reads back, so reordering here needs
	 * matching changes there.
	 */
	private static final String GET_GROUP_PROJECTION[] = { "group_id", "image_url", "name", "description", "total_posts", "members_count", "is_member", "admin_id", "admin", "admin_gender", "admin_location", "admin_birth"};
	private static final String HAS_MORE_POSTS_PROJECTION[] = { "_id" };
	/**
	 * When true, insertOrUpdateGroup forces is_member to 1 on every row it writes; it stays false
	 * until setMemberFlag changes it.
	 */
	boolean isMemberFlag = false;
	ProfileDataManager pdm = null;
	/**
	 * Id of the group saved under the "group_id" preference, read once at construction; a value of
	 * zero or less turns off the name and image refresh in insertOrUpdateGroup.
	 */
	long mGupShupGroupId = 0l;
	
	public GroupDataManager(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
		pdm = new ProfileDataManager(mContext);
		mGupShupGroupId = SharedPrefrencesUtils.getLongSharedPreferences(context, "group_id");
	}

	public final void setMemberFlag(boolean isMemberFlag) {
		this.isMemberFlag = isMemberFlag;
	}
	
	/**
	 * Works in a fixed order: mark the group row not joined, delete the activity rows keyed by
	 * each of its post ids, then delete the stream posts, since the post ids can no longer be read
	 * once the stream rows are gone.
	 */
	public final void deleteGroupEveryWhere(String groupId) {
		// Return if noting to remove.
		if ( groupId == null ) {
			return;
		}
		
		// Set the member flat in isMember column
		ContentValues cv = new ContentValues( 1 );
		// The group row is kept and only its flag cleared, so the group's details stay available
		// after leaving.
		cv.put( "is_member", 0 );
		mResolver.update( DataProvider.URI_PUBLIC_GROUP_DETAILS, cv, "group_id = ?", new String[] { groupId } );
		
		// Delete the activities of group.
		Cursor cur = null;
		try {
			cur = mResolver.query( DataProvider.URI_PUBLIC_STREAM, GROUP_DELETE_FROM_EVERY_WHERE, "group_id = ?", new String[] { groupId }, null );
			while ( cur != null && cur.moveToNext() ) {
				// The post id is sent as text to match the recordId of activity rows whose type is
				// "public".
				int id = cur.getInt(0);
				mResolver.delete(DataProvider.URI_ACTIVITY, "recordId = ? AND type = ?", new String[] { Integer.toString(id), "public" });
			}
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
		mResolver.delete( DataProvider.URI_PUBLIC_STREAM, "group_id = ?", new String[] { groupId } );
	}

	/**
	 * A null selection applies the update to every group row, leaving their other columns and all
	 * stream posts untouched.
	 */
	public final void setAllGroupsJoinedColumnToZero() {
		ContentValues cv = new ContentValues();
		cv.put("is_member", 0);
		mResolver.update(DataProvider.URI_PUBLIC_GROUP_DETAILS, cv, null, null);
	}
	
	/**
	 * True when at least one stream row has this post id; a null cursor counts as not found.
	 */
	public final boolean postExists(int postId) {
		boolean postExists = false;
		Cursor cur = null;
		try {
			cur = mResolver.query(DataProvider.URI_PUBLIC_STREAM, GROUP_POSTS_EXISTS_PROJECTION, "post_id = ?", new String[] { Integer.toString(postId) }, null);
			postExists = cur != null && cur.getCount() > 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
		return postExists;
	}

	/**
	 * Upserts one group row keyed by group id and returns that id. An existing row is updated,
	 * otherwise a new one is inserted. Only on update is a changed image URL copied to the group's
	 * stream posts, and only then are the stored name and cached image refreshed for the
	 * preference group.
	 */
	public final long insertOrUpdateGroup(PublicGroup group) {
		// -1 is used as the id when no group is given.
		int groupId = (group != null)?group.getGroupId():-1;
		Cursor cur = null;
		try {
			cur = mResolver.query(DataProvider.URI_PUBLIC_GROUP_DETAILS, INSERT_OR_UPDATE_PROJECTION, "group_id = ?", new String[] { Integer.toString(groupId) }, null);
			ContentValues cv = group.getContent();
			// When the group's content lacks the key, it is filled from the id read above so an
			// insert carries it and matches later selections.
			if ( !cv.containsKey( "group_id" ) ) {
				group.setGroupId( groupId );
				cv.put( "group_id", groupId );
			}
			// Only ever set, never cleared: with the flag off, an existing is_member value stays
			// unless the group's own content sets it.
			if ( isMemberFlag ) {
				cv.put( "is_member", 1 );
			}
			if ( cur != null && !cur.isClosed() && cur.moveToFirst() ) {
				String imageUrl = cur.getString(0);
				// A stored null URL skips propagation, so posts are rewritten only when an earlier
				// image existed and differs, e.g. stored "a.png" versus incoming "b.png".
				if ( imageUrl != null && !imageUrl.equals( group.getImageUrl() ) ) {
					PublicDataManager.updatePostImageUrl(mContext, String.valueOf(groupId), group.getImageUrl());
				}
				if (group != null && mGupShupGroupId > 0 && group.getGroupId() == mGupShupGroupId) {
					String grpName = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "group");
					if(!grpName.equals(group.getName())) {
						//save the group name to app preferences
						SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "group", group.getName());
					}
					if(group.getImageUrl() != null) {
						//fetch the group image and save it in the cache
						ImageLoader imgLoadr = new ImageLoader(mContext);
						// The callback saves only a non-null bitmap and only when the Context is
						// an Activity, and broadcasts GROUP_IMAGE_SAVED_IN_CACHE only after the
						// save succeeds.
						imgLoadr.fetchRemoteImage(group.getImageUrl(), new ImageLoader.RemoteImageLoader() {
							@Override
							public void onLoad(Bitmap bmp) {
								if(bmp != null) {
									if(mContext instanceof Activity) {
										CapturePhoto cap = new CapturePhoto((Activity)mContext);
										boolean isSuccess = cap.saveInCache(bmp);
										if(isSuccess) {
											Intent i = new Intent();
											i.setAction("GROUP_IMAGE_SAVED_IN_CACHE");
											mContext.sendBroadcast(i);
										}
									}
								}
							}
						});
					}
				}
				mResolver.update( DataProvider.URI_PUBLIC_GROUP_DETAILS, cv, "group_id = ?", new String[] { Integer.toString( groupId ) } );
			} else {
				mResolver.insert( DataProvider.URI_PUBLIC_GROUP_DETAILS, cv );
			}
		} finally {
			if ( cur != null && !cur.isClosed() ) {
				cur.close();
			}
		}
		// Returns the id used for the selection, not a row id from the insert.
		return groupId;
	}

	/**
	 * Builds a PublicGroup from the first matching row; returns null when the id is null or no row
	 * matches.
	 */
	public final PublicGroup getGroup( String groupId ) {
		PublicGroup publicGroup = null;
		Cursor cursor = null;
		try {
			if(groupId != null) {
				cursor = mContext.getContentResolver().query(DataProvider.URI_PUBLIC_GROUP_DETAILS, GET_GROUP_PROJECTION, "group_id = ?", new String[] { groupId }, null);
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						publicGroup = new PublicGroup();
						publicGroup.setGroupId(cursor.getInt(0));
						publicGroup.setImageUrl(cursor.getString(1));
						publicGroup.setName(cursor.getString(2));
						publicGroup.setDesc(cursor.getString(3));
						publicGroup.setTotalPosts(cursor.getInt(4));
						publicGroup.setTotalSubscribers(cursor.getInt(5));
						publicGroup.setMember(cursor.getInt(6));
						publicGroup.setAdminUserId(cursor.getInt(7));
						publicGroup.setAdminName(cursor.getString(8));
						publicGroup.setAdminGender(cursor.getString(9));
						publicGroup.setAdminLocation(cursor.getString(10));
						publicGroup.setAdminBirthTime(cursor.getLong(11));
					}
				}
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return publicGroup;
	}

	/**
	 * Pagination check: true if any stored post in the group has a smaller post id, e.g. fromId 50
	 * with stored ids 48 and 60 gives true.
	 */
	public static boolean hasMorePosts( final Context context, final String groupId, final int fromId ) {
		boolean hasMorePosts = false;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(DataProvider.URI_PUBLIC_STREAM, HAS_MORE_POSTS_PROJECTION, "group_id = ? AND post_id < ?", new String[] { groupId, Integer.toString(fromId) }, null );
			hasMorePosts = cur != null && cur.getCount() > 0;
		} finally {
			if ( cur != null ) {
				cur.close();
			}
		}
		return hasMorePosts;
	}

	/**
	 * Returns an open cursor over all columns of the group's posts, newest time_stamp first; the
	 * caller closes it. LIMIT is appended for every value, including zero.
	 */
	public static Cursor getGroupStream( final Context context, final String groupId, final int limit ) {
		return context.getContentResolver().query( DataProvider.URI_PUBLIC_STREAM, null, "group_id = ?", new String[] { groupId }, "time_stamp DESC LIMIT " + String.valueOf( limit ) );
	}
}
