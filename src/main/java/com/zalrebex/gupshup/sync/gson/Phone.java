package com.zalrebex.gupshup.sync.gson;

/**
 * One phone number of an uploaded contact. Field names id and p are the JSON keys, the same keys
 * a synced phone comes back with, so renaming them changes the wire format.
 */
public class Phone {
	private long id;
	private String p;

	public Phone(long phoneId, String phone) {
		this.id = phoneId;
		this.p = phone;
	}

	public String getPhone() {
		return p;
	}
}
