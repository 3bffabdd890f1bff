/*
 * Holds a post prepared for display on top of PublicItemDataModel: ids and counts as strings, a
 * timestamp, the message, the source group and favourite state. The originating group is kept as a
 * PublicGroup reference, and hasPostOriginator derives its answer from that reference.
 */
package com.zalrebex.replyall.obj.dataitem;

import com.zalrebex.replyall.obj.PublicGroup;

public final class PublicPostItemDataModel extends PublicItemDataModel {

	private String postId;
	private long postTimestamp;
	private String postMessage;
	/**
	 * Counts default to "0", so a post whose counts were never set still shows "0" instead of
	 * null.
	 */
	private String postReplyCount = "0";
	private String postRepostCount = "0";
	private String postFavoriteCount = "0";
	private PublicGroup postOriginator;
	/**
	 * A boolean here, unlike the int flag in PublicDataItem.
	 */
	private boolean isUserFavorite;
	private String replyId;
	private String srcMessageId;
	private String srcGroupId;
	private String srcUserId;
	
	/**
	 * Only a cache of the last hasPostOriginator result; setPostOriginator does not update it.
	 */
	private boolean hasPostOriginator;
	
	public PublicPostItemDataModel(String type) {
		super(type);
	}
	
	public String getPostId() {
		return postId;
	}
	public void setPostId(String postId) {
		this.postId = postId;
	}
	public long getPostTimestamp() {
		return postTimestamp;
	}
	public void setPostTimestamp(long postTimestamp) {
		this.postTimestamp = postTimestamp;
	}
	public String getPostMessage() {
		return postMessage;
	}
	public void setPostMessage(String postMessage) {
		this.postMessage = postMessage;
	}
	public String getPostReplyCount() {
		return postReplyCount;
	}
	public void setPostReplyCount(String postReplyCount) {
		this.postReplyCount = postReplyCount;
	}
	public String getPostRepostCount() {
		return postRepostCount;
	}
	public void setPostRepostCount(String postRepostCount) {
		this.postRepostCount = postRepostCount;
	}
	public String getPostFavoriteCount() {
		return postFavoriteCount;
	}
	public void setPostFavoriteCount(String postFavoriteCount) {
		this.postFavoriteCount = postFavoriteCount;
	}
	public PublicGroup getPostOriginator() {
		return postOriginator;
	}
	public void setPostOriginator(PublicGroup postOriginator) {
		this.postOriginator = postOriginator;
	}
	
	public boolean isUserFavorite() {
		return isUserFavorite;
	}

	public void setUserFavorite(boolean isUserFavorite) {
		this.isUserFavorite = isUserFavorite;
	}
	
	/**
	 * Recomputes from postOriginator on each call, e.g. after setPostOriginator(null) it returns
	 * false, then stores that answer in the field.
	 */
	public boolean hasPostOriginator() {
		if(postOriginator != null) {
			this.hasPostOriginator = true;
		}
		else {
			this.hasPostOriginator = false;
		}
		return hasPostOriginator;
	}

	/**
	 * The reply and source ids are write-only strings with no getters.
	 */
	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public void setSrcMessageId(String srcMessageId) {
		this.srcMessageId = srcMessageId;
	}

	public void setSrcGroupId(String srcGroupId) {
		this.srcGroupId = srcGroupId;
	}

	public void setSrcUserId(String srcUserId) {
		this.srcUserId = srcUserId;
	}
}
