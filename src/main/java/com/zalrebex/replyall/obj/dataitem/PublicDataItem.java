/*
 * Holds one public post row as a DataItem tagged "public", the same tag DiscoverDataItem uses:
 * user name, ids, time, counts and the user's favourite status. Every field is a primitive except
 * userName, so unset numbers read as 0 and the name as null.
 */
package com.zalrebex.replyall.obj.dataitem;

public final class PublicDataItem extends DataItem {

	private String userName;
	private int memCount;
	/**
	 * Kept as an int, the same 1/0 form PublicMessage.getIsUserFavorite returns, not a boolean.
	 */
	private int isUserFavorite;
	/**
	 * Post and group ids are long but reply and user ids are int; memCount, replyId and usrId have
	 * setters only.
	 */
	private long postId;
	private long grpId;
	private int replyId;
	private long creationTime;
	private int replyCount;
	private int favoriteCount;
	private int repostCount;
	private int usrId;
	
	public PublicDataItem() {
		super("public");
	}

	public int getUserFavoriteStatus() {
		return isUserFavorite;
	}

	public void setUserFavoriteStatus(int isUserFavorite) {
		this.isUserFavorite = isUserFavorite;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public int getRepostCount() {
		return repostCount;
	}

	public void setRepostCount(int repostCount) {
		this.repostCount = repostCount;
	}

	public void setReplyId(int replyId) {
		this.replyId = replyId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setMemCount(int memCount) {
		this.memCount = memCount;
	}

	public long getPostId() {
		return postId;
	}

	public void setPostId(long postId) {
		this.postId = postId;
	}

	public long getGrpId() {
		return grpId;
	}

	public void setGrpId(long grpId) {
		this.grpId = grpId;
	}

	public void setUsrId(int usrId) {
		this.usrId = usrId;
	}
}
