/*
 * Stores a reply's ids, text, flags, time and counts in a ContentValues under the camelCase key
 * constants below, each setter writing the key its getter reads. Getters unbox the stored object,
 * so reading a key that was never set throws NullPointerException. There is no getContent, so
 * values leave only through the getters.
 */
package com.zalrebex.replyall.obj;

import android.content.ContentValues;

public final class PublicReplies {

	
	
	/**
	 * Instance constants, not static, so the keys are reached through an object; each trailing
	 * note gives the type put under that key.
	 */
	final public String MESSAGE_ID = "messageId";//long
	final public String REPLY_ID = "replyId";//long
	final public String SRC_MESSAGE_ID = "srcMessageId";//long
	final public String SRC_GROUP_ID = "srcGroupId";//long
	final public String SRC_USER_ID = "srcUserId";//long
	final public String TEXT = "text";//String
	final public String IS_SUBSCRIBED = "isSubscribed";//boolean
	final public String IS_FAVORITE = "isFavorite";//boolean
	final public String CREATION_TIME = "creationTime";//long
	final public String REPLIES_COUNT = "numReplies";//int
	final public String FAVS_COUNT = "numFavs";//int
	final public String SHARES_COUNT = "numShares";//int

	
	ContentValues cv = new ContentValues();
	PublicGroup pg = null;
	
	
	/**
	 * Ids are put and read as long here, while PublicMessage keeps its post_id as int.
	 */
	public long getMessageId() {
		return cv.getAsLong(MESSAGE_ID);
	}
	
	public void setMessageId(long mid) {
		cv.put(MESSAGE_ID, mid);
	}

	public long getReplyId() {
		return cv.getAsLong(REPLY_ID);
	}
	
	public void setReplyId(long replyId) {
		cv.put(REPLY_ID, replyId);
	}
	
	public long getSourceMessageId() {
		return cv.getAsLong(SRC_MESSAGE_ID);
	}
	
	public void setSourceMessageId(long msgId) {
		cv.put(SRC_MESSAGE_ID, msgId);
	}
	
	public long getSourceGroupId() {
		return cv.getAsLong(SRC_GROUP_ID);
	}
	
	public void setSourceGroupId(long grpId) {
		cv.put(SRC_GROUP_ID, grpId);
	}
	
	public long getSourceUserId() {
		return cv.getAsLong(SRC_USER_ID);		
	}

	public void setSourceUserId(long userId) {
		cv.put(SRC_USER_ID, userId);
	}
	
	public String getText() {
		return cv.getAsString(TEXT);
	}
	
	public void setText(String text) {
		cv.put(TEXT, text);
	}
	
	/**
	 * getAsBoolean returns a Boolean, so an unset flag fails when unboxed here rather than reading
	 * false.
	 */
	public boolean getIsSubscribed() {
		return cv.getAsBoolean(IS_SUBSCRIBED);
	}

	public void setIsSubscribed(boolean subscribed) {
		cv.put(IS_SUBSCRIBED, subscribed);
	}
	
	public boolean getIsFavorite() {
		return cv.getAsBoolean(IS_FAVORITE);
	}
	
	public void setIsFavorite(boolean favorite) {
		cv.put(IS_FAVORITE, favorite);
	}
	
	public long getCreationTime() {
		return cv.getAsLong(CREATION_TIME);
	}
	
	public void setCreationTime(long time) {
		cv.put(CREATION_TIME, time);
	}
	
	/**
	 * The three counts are stored under numReplies, numFavs and numShares, names that differ from
	 * these getters.
	 */
	public int getReplyCount() {
		return cv.getAsInteger(REPLIES_COUNT);
	}
	
	public void setReplyCount(int replies) {
		cv.put(REPLIES_COUNT, replies);
	}
	
	public int getFavoriteCount() {
		return cv.getAsInteger(FAVS_COUNT);
	}
	
	public void setFavoriteCount(int favs) {
		cv.put(FAVS_COUNT, favs);
	}
	
	public int getRepostCount() {
		return cv.getAsInteger(SHARES_COUNT);
	}
	
	public void setRepostCount(int shares) {
		cv.put(SHARES_COUNT, shares);
	}
	
	
	
}
