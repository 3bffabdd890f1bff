/*
 * Wraps one contact object received as JSON. The constructor builds a SyncedPhone for each entry
 * of its "phns" array, and getId reads the id straight from the wrapped object.
 */
package com.zalrebex.gupshup.sync.gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncedContact {
	final private static String TAG = "SyncedContact";
	JSONObject jsonContact = null;

	List<SyncedPhone> syncedPhones = new ArrayList<SyncedPhone>();
	
	/**
	 * A missing "phns" key leaves the phone list empty. A "phns" value that is not an array, or an
	 * element that is not an object, throws JSONException out of the constructor.
	 */
	public SyncedContact(final JSONObject o) throws JSONException {
		jsonContact = o;
		if(jsonContact.has("phns")) {
			JSONArray jsonArrPhones = jsonContact.getJSONArray("phns");
			if(jsonArrPhones != null) {
				int cntPhones = jsonArrPhones.length();
				for (int i=0; i<cntPhones; i++) {
					syncedPhones.add(new SyncedPhone(jsonArrPhones.getJSONObject(i)));
				}
			}
		}
	}
	
	public long getId() {
		// Returns -1 when the key is absent, cannot be read as a long, or no object is wrapped.
		long rs = -1;
    	try {
    		rs = jsonContact.getLong("id");
		} catch (JSONException ex) {
		} 
    	catch (NullPointerException e) {
		}
    	return rs;
	}

	public List<SyncedPhone> getSyncedPhones() {
		return syncedPhones;
	}
	
}
