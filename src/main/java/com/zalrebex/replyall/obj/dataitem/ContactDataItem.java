package com.zalrebex.replyall.obj.dataitem;

/**
 * Tagged "contact": a phone book entry found for a number, shown in the activity stream when a
 * contact joins and used to put names and photos on numbers.
 */
public final class ContactDataItem extends DataItem {

	private final String phone;

	private final String displayName;

	/**
	 * The phone book photo id, 0 when the contact has no photo.
	 */
	private final long imageResource;

	public ContactDataItem(String phone, String displayName, long imageResource) {
		super("contact");
		this.phone = phone;
		this.displayName = displayName;
		this.imageResource = imageResource;
	}

	public String getPhone() {
		return phone;
	}

	public String getDisplayName() {
		return displayName;
	}

	public long getImageResource() {
		return imageResource;
	}
}
