/*
 * Builds a share or invite record as a ContentValues with snake_case sender keys, handed on
 * through getContent; only the timestamp and group id can be read back.
 */
package com.zalrebex.replyall.obj;

import android.content.ContentValues;

public final class SharedMessage {

	ContentValues cv = new ContentValues();
	
	/**
	 * Both type setters write the same key, so whichever is called last decides the type.
	 */
	public void setTypeAsShare() {
		cv.put("type", "share");
	}
	
	public void setTypeAsInvite() {
		cv.put("type", "invite");
	}

	public void setTimestamp(long t) {
		cv.put("timestamp", t);
	}
	
	public long getTimestamp() {
		return cv.getAsLong("timestamp");
	}

	public void setPostId(int pid) {
		cv.put("post_id", pid);
	}
	
	public void setPostMessage(String msg) {
		cv.put("message", msg);
	}
	
	public void setSenderName(String nm) {
		cv.put("sender_name", nm);
	}
	
	public void setSenderImageUrl(String url) {
		cv.put("sender_image_url", url);
	}
	
	public void setSenderCountry(String cn) {
		cv.put("sender_country", cn);
	}
	public void setSenderPhone(String phone) {
		cv.put("sender_phone", phone);
	}
	
	public void setSenderLocation(String ln) {
		cv.put("sender_location", ln);
	}
	
	public void setSenderMedium(String medium) {
		cv.put("sender_medium", medium);
	}
	
	/**
	 * This key is camelCase groupId, unlike the others; getGroupId throws NullPointerException if
	 * it was never set.
	 */
	public void setGroupId(int gid) {
		cv.put("groupId", gid);
	}
	
	public int getGroupId() {
		return cv.getAsInteger("groupId");
	}
	
	public ContentValues getContent() {
		return cv;
	}
}
