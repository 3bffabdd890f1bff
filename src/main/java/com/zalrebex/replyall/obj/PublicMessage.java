/*
 * Keeps one public post's fields in a ContentValues for getContent, and separately holds the
 * PublicGroup it came from, whose id is also written into the map.
 */
package com.zalrebex.replyall.obj;

import android.content.ContentValues;
import android.text.TextUtils;

public final class PublicMessage {

	ContentValues cv = new ContentValues();
	PublicGroup pg = null;
	
	
	public int getMessageId() {
		return cv.getAsInteger("post_id");
	}
	
	public void setMessageId(int mid) {
		cv.put("post_id", mid);
	}
	
	public int getReplyCount() {
		return cv.getAsInteger("reply_count");
	}
	
	public void setReplyCount(int c) {
		cv.put("reply_count", c);
	}
	
	public int getFavoriteCount() {
		return cv.getAsInteger("favorite_count");
	}
	
	public void setFavoriteCount(int c) {
		cv.put("favorite_count", c);
	}
	
	public int getRepostCount() {
		return cv.getAsInteger("repost_count");
	}
	
	public void setRepostCount(int c) {
		cv.put("repost_count", c);
	}
	
	public String getText() {
		return cv.getAsString("msg");
	}
	
	public void setText(String text) {
		cv.put("msg", text);
	}
	
	public long getCreationTime() {
		return cv.getAsLong("time_stamp");
	}
	
	public void setCreationTime(long time) {
		cv.put("time_stamp", time);
	}
	
	/**
	 * The group id is copied into the map at this call, so later changes to that group's id are
	 * not reflected; the group must not be null.
	 */
	public void setOriginatorGroup(PublicGroup pubGrp) {
		pg = pubGrp;
		cv.put("originator_group_id", pg.getGroupId());
	}
	
	public PublicGroup getOriginatorGroup() {
		return pg;
	}
	
	public ContentValues getContent() {
		return cv;
	}

	public int getIsUserFavorite() {
		return cv.getAsInteger("is_user_favorite");
	}
	
	/**
	 * Stores 1 only for "true" in any case, e.g. "TRUE"; null, empty or any other text such as
	 * "yes" stores 0.
	 */
	public void setIsUserFavorite(String v) {
		int isFav = 0;
		if (!TextUtils.isEmpty(v)) {
			if (v.equalsIgnoreCase("true")) {
				isFav = 1;
			} else {
				isFav = 0;
			}
		}
		cv.put("is_user_favorite", isFav);
	}

}
