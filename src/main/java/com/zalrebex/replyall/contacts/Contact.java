package com.zalrebex.replyall.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact picked or shown on the contact screens: one phone number with its phone book data.
 * A contact built from a number only has phone id -1, which means it has no phone book row, and
 * an empty name.
 */
public class Contact implements Parcelable {
	private String phone;
	private String cnPhone;
	private String name = "";
	private long phoneId = -1;
	private int phoneType;
	private long imageResource;
	private String userType;

	public Contact() {
	}

	public Contact(String phone) {
		this.phone = phone;
	}

	public Contact(String phone, String name) {
		this.phone = phone;
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	/**
	 * The number with every character other than a digit removed, so "+91 (987) 65-43" gives
	 * "919876543".
	 */
	public String getSimplePhone() {
		if (phone == null)
			return null;
		return phone.replaceAll("[^0-9]", "");
	}

	public String getCnPhone() {
		return cnPhone;
	}

	public void setCnPhone(String cnPhone) {
		this.cnPhone = cnPhone;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPhoneID() {
		return phoneId;
	}

	public void setPhoneID(long phoneId) {
		this.phoneId = phoneId;
	}

	public void setPhoneId(long phoneId) {
		setPhoneID(phoneId);
	}

	/**
	 * The string resource id of the phone type label, 0 when there is none.
	 */
	public int getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(int phoneType) {
		this.phoneType = phoneType;
	}

	/**
	 * The phone book photo id, 0 when the contact has no photo.
	 */
	public long getImageResource() {
		return imageResource;
	}

	public void setImageResource(long imageResource) {
		this.imageResource = imageResource;
	}

	/**
	 * "app" for a user of the app, "sms" for others, "custom" for a typed number.
	 */
	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public boolean isAppUser() {
		return "app".equals(userType);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phone);
		dest.writeString(cnPhone);
		dest.writeString(name);
		dest.writeLong(phoneId);
		dest.writeInt(phoneType);
		dest.writeLong(imageResource);
		dest.writeString(userType);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			Contact c = new Contact(in.readString());
			c.cnPhone = in.readString();
			c.name = in.readString();
			c.phoneId = in.readLong();
			c.phoneType = in.readInt();
			c.imageResource = in.readLong();
			c.userType = in.readString();
			return c;
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
}
