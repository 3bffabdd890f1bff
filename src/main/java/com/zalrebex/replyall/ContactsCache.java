package com.zalrebex.replyall;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalrebex.replyall.obj.dataitem.ContactDataItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the phone book entry of a number, keeping the name and photo of every number found, so
 * each number is looked up in the phone book only once.
 */
public final class ContactsCache {

	private static final Map<String, ContactDataItem> sFound = new HashMap<String, ContactDataItem>();

	/**
	 * Returns a new item for each call, since callers set their own message and timestamp on it,
	 * or null when no phone book entry matches the number.
	 */
	public static ContactDataItem getContactDataItem(Context context, String phone) {
		ContactDataItem found;
		synchronized (sFound) {
			found = sFound.get(phone);
		}
		if (found == null) {
			Cursor cur = null;
			try {
				// The phone book matches numbers loosely, so "+919876543210" finds "09876 543210".
				cur = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
						new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID },
						null, null, null);
				if (cur != null && cur.moveToFirst()) {
					found = new ContactDataItem(phone, cur.getString(0), cur.getLong(1));
					synchronized (sFound) {
						sFound.put(phone, found);
					}
				}
			} finally {
				if (cur != null)
					cur.close();
			}
			if (found == null)
				return null;
		}
		return new ContactDataItem(phone, found.getDisplayName(), found.getImageResource());
	}
}
