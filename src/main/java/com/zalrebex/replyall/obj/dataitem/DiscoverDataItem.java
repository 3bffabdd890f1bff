/*
 * Describes a group shown for discovery, as a DataItem tagged "public" with id, member count, post
 * count and owner name.
 */
package com.zalrebex.replyall.obj.dataitem;

public final class DiscoverDataItem extends DataItem {

	private int grpId = 0;
	/**
	 * Member count is long, while post count is int and has no explicit default, so it starts at
	 * 0.
	 */
	private long memberCount = 0;
	private int postCount;
	private String ownerId = "";
	private String ownerName;
	
	public DiscoverDataItem() {
		super("public");
	}
	
	public int getGrpId() {
		return grpId;
	}

	public void setGrpId(int grpId) {
		this.grpId = grpId;
	}

	public void setMemberCount(long memberCount) {
		this.memberCount = memberCount;
	}
	
	public long getMemberCount() {
		return memberCount;
	}

	public void setPostCount(int postCount) {
		this.postCount = postCount;
	}
	
	public int getPostCount() {
		return postCount;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	
	public String getOwnerName() {
		return ownerName;
	}

}
