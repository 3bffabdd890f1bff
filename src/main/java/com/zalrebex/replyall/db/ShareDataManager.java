/*
 * Records a shared message only once, keyed by group id and timestamp, then links the new share
 * row into the activity list through the given ActivityDataManager.
 */
package com.zalrebex.replyall.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.replyall.obj.SharedMessage;

public final class ShareDataManager {
	private static String INSERT_IF_NOT_EXISTS_PROJECTION[] = { "_id" };
	
	/**
	 * Returns without writing when a share with the same group id and timestamp exists; the return
	 * inside try still closes the cursor.
	 */
	public static void insertIfNotExistsShare( Context context, SharedMessage sharedMessage, ActivityDataManager adm, long activityTimestamp ) {
		Uri u = null;
		Cursor cur = null;
		ContentResolver resolver = context.getContentResolver();
		try {
			if ( sharedMessage != null ) {
				cur = resolver.query( DataProvider.URI_SHARES, INSERT_IF_NOT_EXISTS_PROJECTION, "groupId = ? AND timestamp = ? ", new String[] { Integer.toString( sharedMessage.getGroupId() ), Long.toString( sharedMessage.getTimestamp() ) }, null );
			}
			// If record already exists, return.
			if ( cur != null && cur.getCount() > 0 ) return;
		} finally {
			if ( cur != null ) cur.close();
		}
		u = resolver.insert( DataProvider.URI_SHARES, sharedMessage.getContent() );
		if(adm != null) {
			try {
				// The row id comes from the last path segment of the returned URI; a non-numeric
				// segment is logged and skipped, as is an id of zero or less.
				long recId = Long.parseLong(u.getLastPathSegment());
				if (recId > 0)  adm.insertOrUpdateItem( "share", Long.toString( recId ), activityTimestamp );
			} catch(NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}
}
