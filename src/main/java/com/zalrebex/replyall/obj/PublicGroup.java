/*
 * Holds one public group's fields, plus its admin's profile, as named entries in one ContentValues
 * that getContent hands on whole. Setters write keys and getters read them back; numeric getters
 * other than getGroupId unbox the stored value, so each needs its setter called first or it throws
 * NullPointerException. getAdminAge turns admin_birth into an age through Utils.calcAge unless it
 * holds the no-date value.
 */
package com.zalrebex.replyall.obj;

import android.content.ContentValues;

import com.zalrebex.replyall.utils.Utils;

import java.util.Calendar;

public final class PublicGroup {

	ContentValues cv = new ContentValues();
	
	/**
	 * True only when both the id and the name have been set; other keys are not checked.
	 */
	public boolean hasData() {
		return cv.containsKey("group_id") && cv.containsKey("name");
	}
	
	/**
	 * Unlike the other numeric getters, falls back to 0 when group_id was never set instead of
	 * throwing.
	 */
	public int getGroupId() {
		int grpId = 0;
		if(cv != null 
				&& cv.containsKey("group_id")) {
			
			grpId = (int)cv.getAsInteger("group_id");
		}
		return grpId;
	
	}
	
	public void setGroupId(int gid) {
		cv.put("group_id", gid);
	}
	
	public String getName() {
		return cv.getAsString("name");
	}
	
	public void setName(String n) {
		cv.put("name", n);
	}
	
	public String getDesc() {
		return cv.getAsString("description");
	}
	
	public void setDesc(String d) {
		cv.put("description", d);
	}
	
	public int getTotalPosts() {
		return cv.getAsInteger("total_posts");
	}
	
	public void setTotalPosts(int count) {
		cv.put("total_posts", count);
	}
	
	public int getTotalSubscribers() {
		return cv.getAsInteger("members_count");
	}
	
	public void setTotalSubscribers(int count) {
		cv.put("members_count", count);
	}
	
	public int getAdminUserId() {
		return cv.getAsInteger("admin_id");
	}
	
	public void setAdminUserId(int uid) {
		cv.put("admin_id", uid);
	}
	
	public String getAdminName() {
		return cv.getAsString("admin");
	}
	
	public void setAdminName(String name) {
		cv.put("admin", name);
	}
	
	public String getAdminGender() {
		return cv.getAsString("admin_gender");
	}
	
	public void setAdminGender(String gender) {
		cv.put("admin_gender", gender);
	}
	
	public String getAdminLocation() {
		return cv.getAsString("admin_location");
	}
	
	public void setAdminLocation(String ln) {
		cv.put("admin_location", ln);
	}
	
	public long getAdminBirthTime() {
		return cv.getAsLong("admin_birth");
	}
	
	/**
	 * Returns 0 for the no-date value; otherwise a Calendar set to the stored instant goes to
	 * Utils.calcAge.
	 */
	public int getAdminAge() {
		long millis = getAdminBirthTime();
		// birth time equal to 1900-01-01 means no birth date is known
		if(millis == -2208988800000L) {
			return 0;
		}
		else {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(millis);
			return Utils.calcAge(c);
		}
	}
	
	public void setAdminBirthTime(long millis) {
		cv.put("admin_birth", millis);
	}

	public int isMember() {
		return cv.getAsInteger("is_member");
	}
	
	public void setMember(int val) {
		cv.put("is_member", val);
	}
	
	public String getImageUrl() {
		return cv.getAsString("image_url");
	}
	
	public void setImageUrl(String url) {
		cv.put("image_url", url);
	}
	
	public void setAdminImageUrl(String url) {
		cv.put("admin_image_url", url);
	}
	
	/**
	 * Returns the live map itself, so a caller's edits change this group.
	 */
	public ContentValues getContent() {
		return cv;
	}
}
