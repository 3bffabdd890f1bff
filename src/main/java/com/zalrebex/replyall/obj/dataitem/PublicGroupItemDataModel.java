/*
 * Adds a group description and a member count to PublicItemDataModel, passing the type string
 * straight to it.
 */
package com.zalrebex.replyall.obj.dataitem;

public final class PublicGroupItemDataModel extends PublicItemDataModel {
	
	private String groupDesc;
	/**
	 * The count is text, so callers format it before setting.
	 */
	private String  membersCount; 
	
	public PublicGroupItemDataModel(String type) {
		super(type);
	}
	
	public String getGroupDesc() {
		return groupDesc;
	}
	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}
	public String getMembersCount() {
		return membersCount;
	}
	public void setMembersCount(String membersCount) {
		this.membersCount = membersCount;
	}


}
