/*
 * Collects contacts into one list and can flatten all their phone numbers into a single list of
 * strings.
 */
package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

public class PhoneBook {
	List<Contact> info = new ArrayList<Contact>();

	/**
	 * Contacts with a null phone list are skipped, as are phones whose number is null. Duplicates
	 * are kept in contact order.
	 */
	public List<String> getPhones() {
		List<String> phones = new ArrayList<String>();
		for(Contact c : info) {
			List<Phone> plist = c.getPhones();
			if(plist != null) {
				for(Phone p : plist) {
					final String phn = p.getPhone();
					if(phn != null)
						phones.add(phn);
				}
			}
		}
		return phones;
	}

	public List<Contact> getContacts() {
		return info;
	}

	public void setContacts(List<Contact> info) {
		this.info = info;
	}

	/**
	 * If setContacts stored null, the contact is dropped silently.
	 */
	public void addContact(final Contact c) {
		if(info != null)
			info.add(c);
	}
}
