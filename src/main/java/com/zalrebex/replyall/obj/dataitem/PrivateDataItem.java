/*
 * Carries one private conversation entry as a DataItem tagged "private": sender, group id,
 * participants, unread count, image and flags, set by callers and read back by getters.
 */
package com.zalrebex.replyall.obj.dataitem;

import com.zalrebex.privatechat.obj.PrivateGroupMember;

import java.util.List;

public final class PrivateDataItem extends DataItem {

	private String senderName;
	private String groupId;
	/**
	 * Held by reference as given; there is no getter.
	 */
	private List<PrivateGroupMember> participants;
	/**
	 * Defaults to 0 when never set.
	 */
	private int unreadCount;
	private long contactImageResource = -1; // -1 defaultDP is not available
	/**
	 * Both booleans start false, so an entry counts as not from self and not a system entry until
	 * set.
	 */
	private boolean isFromSelf = false;
	/**
	 * Starts null until setAllUsers is called, so readers must allow null.
	 */
	private String allUsers = null;
	private boolean isSystem = false;
	
	public PrivateDataItem() {
		super("private");
	}
	
	public int getUnreadCount() {
		return unreadCount;
	}
	
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	public String getSenderName() {
		return senderName;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setParticipants(List<PrivateGroupMember> participants) {
		this.participants = participants;
	}
	
	public long getContactImageResource() {
		return contactImageResource;
	}

	public void setContactImageResource(long contactImageResource) {
		this.contactImageResource = contactImageResource;
	}

	public boolean isFromSelf() {
		return isFromSelf;
	}

	public void setFromSelf(boolean isFromSelf) {
		this.isFromSelf = isFromSelf;
	}

	public String getAllUsers() {
		return allUsers;
	}

	public void setAllUsers(String allUsers) {
		this.allUsers = allUsers;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
	
	
}
