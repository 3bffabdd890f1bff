package com.zalrebex.replyall.obj.dataitem;

/**
 * Tagged "share", and used for both shares and invites as told apart by shareType.
 */
public final class SharedDataItem extends DataItem {
	
	/**
	 * The id of the share or invite
	 */
	private long shareId;
	
	/**
	 * type could be 'invite' or 'share'
	 */
	private String shareType;
	
	/**
	 * The message text
	 */
	private String shareInfo;
	
	/**
	 * postId and grpId are long here, while SharedMessage stores post_id and groupId as int.
	 */
	private long postId;
	
	/**
	 * This depends on the shareType (if it is 'invite')
	 * then senderName will be blank
	 * If it is 'share' then senderName will hold the
	 * name of the user who shared the post
	 */
	private String senderName;
	
	/**
	 * This depends on the shareType (if it is 'invite')
	 * then senderPhone will be blank
	 * If it is 'share' then senderPhone will hold the
	 * phone# of the user who shared the post
	 */
	private String senderPhone;
	
	/**
	 * This depends on the shareType (if it is 'invite')
	 * then senderCountry will hold the country
	 * If it is 'share' then senderCountry will be blank
	 */
	private String senderCountry;
	
	/**
	 * memCount, grpId and contactImageResource default to 0; unlike PrivateDataItem, no -1 marks a
	 * missing image.
	 */
	private long memCount;
	
	private long grpId;
	
	/**
	 * Only written, through setActed, which names its argument activityLevel.
	 */
	private int acted;

	private long contactImageResource;

	public SharedDataItem() {
		super("share");
	}

	public long getShareId() {
		return shareId;
	}

	public void setShareId(long shareId) {
		this.shareId = shareId;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public String getShareInfo() {
		return shareInfo;
	}

	public void setShareInfo(String messageText) {
		this.shareInfo = messageText;
	}

	public long getPostId() {
		return postId;
	}

	public void setPostId(long postId) {
		this.postId = postId;
	}

	/**
	 * senderName, senderPhone and senderCountry can be set but have no getters here.
	 */
	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public long getMemCount() {
		return memCount;
	}

	public void setMemCount(long memCount) {
		this.memCount = memCount;
	}

	public long getGrpId() {
		return grpId;
	}

	public void setGrpId(long grpId) {
		this.grpId = grpId;
	}

	/**
	 * Stores whatever int is given; no range is checked.
	 */
	public void setActed(int activityLevel) {
		this.acted = activityLevel;
	}

	public void setSenderCountry(String senderCountry) {
		this.senderCountry = senderCountry;
	}

	public void setSenderPhone(String senderPhone) {
		this.senderPhone = senderPhone;
	}

	public long getContactImageResource() {
		return contactImageResource;
	}

	public void setContactImageResource(long contactImageResource) {
		this.contactImageResource = contactImageResource;
	}
}
