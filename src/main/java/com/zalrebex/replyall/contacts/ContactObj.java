package com.zalrebex.replyall.contacts;

/**
 * One phone row of the phone book as ContactsStructure stores it in the contacts data table.
 */
final class ContactObj {
	long mRawId;
	long mPhoneId;
	long mCurrContactId;
	String mName;
	String mPhoneNo;
	String mPhoneType;
	String mEmail;
	int mPhoneVersion;
	int mRawVersion;

	ContactObj(long rawId, long phoneId) {
		this.mRawId = rawId;
		this.mPhoneId = phoneId;
	}
}
