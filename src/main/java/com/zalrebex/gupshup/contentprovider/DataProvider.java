package com.zalrebex.gupshup.contentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalrebex.replyall.db.DatabaseHelper;

import java.util.ArrayList;

/**
 * Content provider over the tables of {@link DatabaseHelper}: each URI_* names one table, and
 * query, insert, update and delete act on that table with the caller's selection.
 */
public final class DataProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zalrebex.gupshup";

	private static final String BASE = "content://" + AUTHORITY + "/";

	public static final Uri URI_PUBLIC_GROUP_DETAILS = Uri.parse(BASE + "tble_public_group_details");
	public static final Uri URI_PUBLIC_STREAM = Uri.parse(BASE + "tbl_public_chat_logs");
	public static final Uri URI_PROFILE = Uri.parse(BASE + "profile");
	public static final Uri URI_SHARES = Uri.parse(BASE + "shares");
	public static final Uri URI_ACTIVITY = Uri.parse(BASE + "activity");
	public static final Uri URI_PRIVATE_GROUPS = Uri.parse(BASE + "private_groups");
	public static final Uri URI_PRIVATE_GROUP_MEMBERS = Uri.parse(BASE + "private_members");
	public static final Uri URI_PRIVATE_MESSAGES = Uri.parse(BASE + "private_messages");
	public static final Uri URI_PRIVATE_EMOTICONS = Uri.parse(BASE + "tble_private_emoticons");
	public static final Uri URI_PRIVATE_EMOTICON_DATA = Uri.parse(BASE + "tble_private_emoticon_data");
	public static final Uri URI_PRIVATE_EMOTICON_NAMESPACE_INFO = Uri.parse(BASE + "tble_private_emoticon_namespace_info");
	public static final Uri URI_PRIVATE_EMOTICON_SETS_INFO = Uri.parse(BASE + "tble_private_emoticon_sets_info");
	public static final Uri URI_ALL_CONTACTS = Uri.parse(BASE + "all_contacts");
	public static final Uri URI_CONTACTS_DATA = Uri.parse(BASE + "contacts_data");
	public static final Uri URI_SHARED_PREFERENCE = Uri.parse(BASE + "shared_preferences");
	public static final Uri URI_MEDIA_INFO = Uri.parse(BASE + "media_file_info");

	private static final Uri[] TABLE_URIS = { URI_PUBLIC_GROUP_DETAILS, URI_PUBLIC_STREAM, URI_PROFILE,
			URI_SHARES, URI_ACTIVITY, URI_PRIVATE_GROUPS, URI_PRIVATE_GROUP_MEMBERS, URI_PRIVATE_MESSAGES,
			URI_PRIVATE_EMOTICONS, URI_PRIVATE_EMOTICON_DATA, URI_PRIVATE_EMOTICON_NAMESPACE_INFO,
			URI_PRIVATE_EMOTICON_SETS_INFO, URI_ALL_CONTACTS, URI_CONTACTS_DATA, URI_SHARED_PREFERENCE,
			URI_MEDIA_INFO };

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLE_URIS.length; i++) {
			sUriMatcher.addURI(AUTHORITY, TABLE_URIS[i].getLastPathSegment(), i);
		}
	}

	private DatabaseHelper mDatabaseHelper = null;

	@Override
	public boolean onCreate() {
		mDatabaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * The table behind the uri; an unknown uri throws IllegalArgumentException.
	 */
	private static String getTable(Uri uri) {
		int match = sUriMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return TABLE_URIS[match].getLastPathSegment();
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTable(uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = getTable(uri);
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns the uri with the new row id appended; the id is -1 when the row was not inserted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = getTable(uri);
		long rowId = mDatabaseHelper.getWritableDatabase().insert(table, null, values);
		if (rowId > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return ContentUris.withAppendedId(uri, rowId);
	}

	/**
	 * Inserts all rows in one transaction and returns how many were inserted.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String table = getTable(uri);
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int inserted = 0;
		db.beginTransaction();
		try {
			for (ContentValues cv : values) {
				if (db.insert(table, null, cv) > 0) {
					inserted++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (inserted > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		int count = mDatabaseHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = getTable(uri);
		int count = mDatabaseHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * Applies the whole batch in one transaction.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
