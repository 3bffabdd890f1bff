/*
 * Holds one contact: first and last name, a type string, a numeric id and its list of Phone
 * entries. The phone list starts empty so phones can be appended at once, and PhoneBook walks this
 * list through getPhones to gather every number.
 */
package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

public class Contact {
        public   static transient String TYPE_PHONE = "PHONE";
	public static transient String TYPE_SMS   = "SMS";
	private   String fn;
	private   String ln;
	private   String type;

	/**
	 * Starts as an empty list so addPhone works on a fresh contact. If setPhones later stores
	 * null, addPhone silently drops new phones.
	 */
	private   List<Phone> phns = new ArrayList<Phone>();

	private   long id;

	public Contact() {
	}
	
	/**
	 * Chains to the empty constructor first. Without this constructor the id stays at its default
	 * of 0.
	 */
	public Contact(long cId) {
		this();
		this.id = cId;
	}

	public String getType() {
		return type;
	}

	public void setFirstName(String firstName) {
		this.fn = firstName;
	}

	public String getFirstName() {
		return fn;
	}

	public void setLastName(String lastName) {
		this.ln = lastName;
	}

	public String getLastName() {
		return ln;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getContactId() {
		return id;
	}

	public void setContactId(long contactId) {
		this.id = contactId;
	}

	public List<Phone> getPhones() {
		return phns;
	}

	public void setPhones(List<Phone> phones) {
		this.phns = phones;
	}

	public void addPhone(final Phone phone) {
		if(phns != null) {
			this.phns.add(phone);
			for(Phone p1 : phns) {
				p1.getPhone();
			}
		}
	}

}
