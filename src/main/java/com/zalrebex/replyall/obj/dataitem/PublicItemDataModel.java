package com.zalrebex.replyall.obj.dataitem;

/**
 * Base of the rows of the user's public data lists (posts or groups): the group each row belongs
 * to, and the kind of list ("Posts", "Groups", ...) it was fetched for.
 */
public abstract class PublicItemDataModel {

	private final String type;
	private String groupId;
	private String groupName;
	private String groupImg;
	private boolean subscribed;

	protected PublicItemDataModel(String type) {
		this.type = type;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupImg() {
		return groupImg;
	}

	public void setGroupImg(String groupImg) {
		this.groupImg = groupImg;
	}

	public void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
	}
}
