/*
 * Stores profile settings as key/value rows in the provider's profile table, reading and writing
 * one key at a time through a ContentResolver.
 */
package com.zalrebex.replyall.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrebex.gupshup.contentprovider.DataProvider;

public final class ProfileDataManager {
	Context mContext;
	ContentResolver mResolver;

	public ProfileDataManager(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
	}

	/**
	 * Writes only when the value has changed or the key is missing. The cursor is used without a
	 * null check, and a stored null value is compared safely.
	 */
	public final void insertOrUpdateField(String key, String value) {
		Cursor c = null;
		try {
			c = mResolver.query(DataProvider.URI_PROFILE, new String[] { "value" }, "key = ?", new String[] { key }, null);
			if ( c.moveToFirst() ) {
				String valueFromDb = c.getString(0);
				// Null-aware inequality: stored null versus new "x" writes, stored "x" versus new
				// "x" skips, and stored null versus new null skips.
				if ( valueFromDb == null ? value != null : !valueFromDb.equals(value) ) {
					ContentValues updateValues = new ContentValues( 1 );
					updateValues.put("value", value);
					mResolver.update(DataProvider.URI_PROFILE, updateValues, "key = ?", new String[] { key });
				}
			} else {
				insertField(key, value);
			}
		} finally {
			if ( c != null ) {
				c.close();
			}
		}
	}

	/**
	 * Inserts a key/value row with no existence check; insertOrUpdateField calls it only after
	 * finding no row for the key.
	 */
	public final void insertField(String key, String value) {
		ContentValues cv = new ContentValues( 2 );
		cv.put("key", key);
		cv.put("value", value);
		mResolver.insert(DataProvider.URI_PROFILE, cv).getLastPathSegment();
	}

	/**
	 * Returns the value of the first matching row, or null when no row matches or the stored value
	 * is null; the column is looked up by name since all columns are fetched.
	 */
	public final String getField( String key ) {
		String ret = null;
		Cursor c = null;
		try {
			c = mResolver.query(DataProvider.URI_PROFILE, null, "key = ?", new String[] { key }, null );
			if ( c != null && c.moveToFirst() )  ret = c.getString( c.getColumnIndex( "value" ) );
		} finally {
			if ( c != null ) c.close();
		}
		return ret;
	}
}
