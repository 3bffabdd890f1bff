/*
 * Keeps a local table of phones received from the server in step with that server, and builds
 * queries over the Android phone book filtered by the visibility flags held in that table.
 * insertOrUpdateContact and processBatch decide for each phone whether a row already exists, queue
 * insert or update operations into the shared ops list, and then call applyBatch. applyBatch
 * commits the list in chunks, and endBatch clears it afterwards, so operations queued by one path
 * are committed by whichever call applies next. The read methods each open a cursor, read one or
 * more columns and close it. getContactCursor and getCursorFriendsOnGupShup use the stored
 * phone_id values as phone book row ids in an IN list.
 */
package com.zalrebex.gupshup;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.SyncedContact;
import com.zalrebex.gupshup.sync.gson.SyncedPhone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GupShupContactManager {

	private Map<String, String> insertedPhones = new HashMap<String, String>();

	private static final String TAG = "GupShupContactManager";
	private Context mContext = null;
	private ContentResolver mResolver = null;
	
	/**
	 * Reset to 0 by endBatch and again at the start of every processBatch run.
	 */
	protected int mProcessedItemsCount = 0;
	/**
	 * Pending operations queued by insertGupShupContact and updateGupShupContact; applyBatch
	 * commits them and endBatch empties the list.
	 */
	protected ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

	
	/**
	 * These four lists are cleared before and after each processBatch run.
	 */
	protected ArrayList<ContentValues> allContactsUpdates = new ArrayList<ContentValues>();
	protected ArrayList<ContentValues> tempContactsUpdates = new ArrayList<ContentValues>();
	protected ArrayList<String> allContactsCondition = new ArrayList<String>();
	protected ArrayList<String> tempContactsCondition = new ArrayList<String>();

	/**
	 * Cursor's projection - used to read phone ids from the GupShup contacts table
	 */
	private final String[] PHONE_ID_PROJECTION = new String[] { "phone_id" };

	/**
	 * Column order is number, row id, display name, type, photo id; cursors from getContactCursor
	 * carry exactly these columns in this order.
	 */
	public static final String[] PHONE_BOOK_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_ID };

	/**
	 * Chooses the visibility filter in getContactCursor; ALL_USERS has no branch there, so it
	 * applies no id condition and leaves every phone book row eligible.
	 */
	public enum DISPLAY_USERS {
		PUBLIC_APP_USERS, PUBLIC_SMS_USERS, PUBLIC_OTHER_USERS, PUBLIC_EXCEPT_APP_USERS, PRIVATE_PTP_USERS, PRIVATE_GRP_USERS, PRIVATE_NREACH_USERS, ALL_USERS
	};

	
	/**
	 * The cached resolver is used only by applyBatch; the query methods fetch a resolver from the
	 * context on each call.
	 */
	public GupShupContactManager(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
	}

	/**
	 * Runs from applyBatch's finally block, so the queue is emptied whether the commit succeeded
	 * or threw.
	 */
	private void endBatch() {
		mProcessedItemsCount = 0;
		ops.clear();
		insertedPhones.clear();
	}

	/**
	 * Returns count + 1 when the commit succeeds, and -1 when the lookup failed or the commit
	 * threw. For example, count 5 with an existing row queues an update, count becomes 6, and a
	 * successful applyBatch returns 6. applySync is false here, so the row gets sync = 0 and no
	 * contacts-data update is queued.
	 */
	public final int insertOrUpdateContact(SyncedPhone sp, int count) {
		int ret = -1;
		
		short contactExistReturnCode = contactExists(sp.getPhoneId());
		switch(contactExistReturnCode){
			case -1:
				insertGupShupContact(sp, false);
				count++;
				break;
			case 0:
				updateGupShupContact(sp, false);
				count++;
				break;
			case 1:
				//lookup of the phone id failed, nothing to apply
				return ret;
		}

		// BatchCommitException is swallowed here, so callers learn of a failed commit only from
		// the -1 return.
		try {
			applyBatch();
			ret = count;
		} catch (BatchCommitException e) {
		}
		return ret;
	}
		
	/**
	 * get the phone ids of contacts coming from the server, if they exist in local DB
	 * @param syncedContacts
	 * @return
	 */
	private Set<Long> getOrigContacts(List<SyncedContact> syncedContacts)
	{
		// Collects every phone id of every contact into one comma-separated list, so one IN query
		// replaces a per-phone lookup. For example, phones 12 and 34 give "phone_id in (12,34)". A
		// null list or contacts without phones yield an empty set and no query.
		Set<Long> phoneIds = new HashSet<Long>();
		if(syncedContacts != null)
		{
			StringBuilder sb = new StringBuilder();
			Iterator<SyncedContact> iterator = syncedContacts.iterator();
			SyncedContact contact;

			while (iterator.hasNext()) {
				contact = iterator.next();
				List<SyncedPhone> sps = contact.getSyncedPhones();
				if (sps != null) {
					Iterator<SyncedPhone> spiter = sps.iterator();
					SyncedPhone sp;
					while (spiter.hasNext()) {
						sp = spiter.next();
						sb.append(sp.getPhoneId()+",");
					}
				}
			}	
			
			if(sb.length() != 0)
			{
				// Drops the trailing comma left by the loop above.
				String ids = sb.substring(0,sb.length()-1);
				Cursor cr = null;
				try
				{
					// The ids come from numeric getters and are concatenated straight into the
					// selection; no selection arguments are used.
					cr = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[]{"phone_id"}, "phone_id in (" + ids + ")", new String[]{}, null);
					if(cr!=null){
						while(cr.moveToNext())
							phoneIds.add(cr.getLong(0));
					}
				}
				finally
				{
					// cr is still null when the query returned null or threw; the exception that
					// close then raises is caught and ignored.
					try {
						cr.close();
					}
					catch (Exception e) {}
				}
			}
		}
		return phoneIds;
	}
	
	/**
	 * Loop through particular contact's phones
	 * @param syncedContacts
	 * @return
	 * @throws BatchCommitException
	 */
	public final boolean processBatch(List<SyncedContact> syncedContacts) throws BatchCommitException {
		// Queries existence once for the whole list, then queues an update for phones found
		// locally and an insert for the rest. applySync is true, so every non-null phone adds two
		// operations. The method always returns false; a failed commit surfaces as
		// BatchCommitException and skips the clearing at the end.
		if (syncedContacts != null) {
			
			//find out which contacts exist locally
			Set<Long> origContacts = getOrigContacts(syncedContacts);
			
			mProcessedItemsCount = 0;
			allContactsCondition.clear();
			allContactsUpdates.clear();
			tempContactsCondition.clear();
			tempContactsUpdates.clear();

			SyncedContact contact;
			
			Iterator<SyncedContact> i = syncedContacts.iterator();

			while (i.hasNext()) {
				contact = i.next();

				List<SyncedPhone> sps = contact.getSyncedPhones();
				
				if (sps == null || sps.size() == 0) {
					continue;
				} else {
					Iterator<SyncedPhone> i2 = sps.iterator();
					SyncedPhone sp;

					while (i2.hasNext()) {
						sp = i2.next();
						if (sp == null)
							continue;
						
						if (origContacts.contains(sp.getPhoneId()))
							updateGupShupContact(sp, true); /*update*/
						else
							insertGupShupContact(sp, true);/*insert*/
					}
				}
			}

			// Commits every queued operation, including any left in ops before this call.
			applyBatch();
			
			allContactsCondition.clear();
			allContactsUpdates.clear();
			tempContactsCondition.clear();
			tempContactsUpdates.clear();
		}
		return false;
	}

	/**
	 * Apply all operations to the Database
	 */
	private void applyBatch() throws BatchCommitException {
		// Commits ops in chunks of 200, each through a separate applyBatch call to the
		// "com.zalrebex.gupshup" authority. Chunks already committed stay committed if a later one
		// fails. The queue is discarded in the finally block either way, so failed operations are
		// not retried. An empty queue does nothing and does not call endBatch.
		int opSize = ops.size();
		if(opSize > 0){
		try {
			int batchSize = 200;
			int i = 0;
			int startPos = 0;
			int endPos = batchSize;
			ArrayList<ContentProviderOperation> operationsBatch = null;

			// Runs opSize/200 + 1 times. With 450 ops it runs for i = 0, 1, 2 and covers [0,200),
			// [200,400) and [400,450). With exactly 400 ops the third pass has startPos = endPos =
			// 400 and is skipped.
			while (i <= opSize / batchSize) {
				// Clamps the last chunk to the end of the list.
				if (endPos > opSize)
					endPos = opSize;

				/*
				 * Get a manageable number of operations in the array list.
				 * i.e., to avoid memory runouts while processing big lists.
				 */

				if(startPos<endPos){
					try {
						// Copies the sublist view into its own list before handing it to the
						// resolver.
						operationsBatch = new ArrayList<ContentProviderOperation>(ops.subList(startPos, endPos));
		
						mResolver.applyBatch("com.zalrebex.gupshup", operationsBatch);
		
					} catch (RemoteException e) {
						Log.e(TAG, "RemoteException: ops having size: " + (endPos - startPos), e);
						throw new BatchCommitException(e.getMessage());
					} catch (OperationApplicationException e) {
						Log.e(TAG, "OperationApplicationException: ops having size: " + (endPos - startPos), e);
						throw new BatchCommitException(e.getMessage());
					}catch (Exception e) {
						Log.e(TAG, "Exception in applyBatch ContentProviderOperations ops having size: " + opSize, e);
						throw new BatchCommitException(e.getMessage());
					}finally {
						operationsBatch.clear();
					}
					// Moves the window forward one full chunk; the next pass clamps endPos again.
					startPos = startPos + batchSize;
					endPos = startPos + batchSize;
				}
				i++;
			}
		} catch (BatchCommitException e) {
			// Commit failures propagate to the caller; other exceptions from the chunking code are
			// only logged below.
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "Exception in applyBatch ContentProviderOperations ops having size: " + opSize, e);
		}finally {
			endBatch();
		}
		}
	}

	/**
	 * Insert GupShupContact
	 * 
	 * @param phone
	 *            The contact phone that has to be added
	 * @param applySync
	 *            (Optional) true to send state/dirty flags, false otherwise
	 */
	private void insertGupShupContact(SyncedPhone phone, boolean applySync) {
				
		// Queues an insert carrying every field of the phone, with dirty 0, sync 0 and has_data 1.
		ContentProviderOperation.Builder builder;

		builder = ContentProviderOperation.newInsert(DataProvider.URI_ALL_CONTACTS)			
				.withValue("phone_id", phone.getPhoneId())
				.withValue("cn_phone", phone.getCnPhone())
				.withValue("phone", phone.getPhone())
				.withValue("type", phone.getType())
				.withValue("is_valid", phone.isValid())
				.withValue("pub_sms_view", phone.isPubSmsView())
				.withValue("pub_app_view", phone.isPubAppView())
				.withValue("pub_other_view", phone.isPubOtherView())
				.withValue("pri_ptp_view", phone.isPriP2pView())
				.withValue("pri_grp_view", phone.isPriGrpView())
				.withValue("pri_nreach_view", phone.isPriNReachView())
				.withValue("is_following_user", phone.isFollowingOwner())
				.withValue("is_owner_following", phone.isOwnerFollowing())
				.withValue("group_id", phone.getGroupId())
				.withValue("group_name", phone.getGroupName())
				.withValue("description", phone.getGroupDescription())
				.withValue("group_image_url", phone.getGroupImageUrl())
				.withValue("user_real_name", phone.getUserRealName())
				.withValue("display_users", phone.getDisplayUsers())
				.withValue("dirty", 0)
				.withValue("sync", 0)
				.withValue("has_data", 1);

		// A later withValue for the same key replaces the earlier one, so this switches sync from
		// 0 to 1 while dirty stays 0.
		if (applySync)
			builder = builder
					.withValue("dirty", 0) //alwyas 0
					.withValue("sync", 1);
		
		ContentProviderOperation operationParent = builder.build();

		ops.add(operationParent);
		
		//also set sync=1 and dirty=0 to contactsdata
		if(applySync){
			// Marks the matching contacts-data rows as synced too; if no row has this phone_id,
			// the update affects zero rows.
			ContentProviderOperation contactDataUpdate = ContentProviderOperation.newUpdate(DataProvider.URI_CONTACTS_DATA)
								.withSelection("phone_id = ?", new String[]{phone.getPhoneId()+""})
								.withValue("dirty", 0) //alwyas 0
								.withValue("sync", 1)
								.build();
			ops.add(contactDataUpdate);
		}
	}	
		
	/**
	 * Update contact in the local DB
	 * @param phone contact phone that has to be updated
	 * @param applySync (Optional) true to send state/dirty flags, false otherwise
	 */
	private void updateGupShupContact(SyncedPhone phone, boolean applySync) {
		// Uses the same columns as the insert except phone_id, which serves only as the row
		// selector. With no matching row the update changes nothing, and applyBatch does not treat
		// that as an error.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(DataProvider.URI_ALL_CONTACTS)
																			.withSelection("phone_id = ?", new String[]{Long.toString(phone.getPhoneId())})
																			.withValue("cn_phone", phone.getCnPhone())
																			.withValue("phone", phone.getPhone())
																			.withValue("type", phone.getType())
																			.withValue("is_valid", phone.isValid())
																			.withValue("pub_sms_view", phone.isPubSmsView())
																			.withValue("pub_app_view", phone.isPubAppView())
																			.withValue("pub_other_view", phone.isPubOtherView())
																			.withValue("pri_ptp_view", phone.isPriP2pView())
																			.withValue("pri_grp_view", phone.isPriGrpView())
																			.withValue("pri_nreach_view", phone.isPriNReachView())
																			.withValue("is_following_user", phone.isFollowingOwner())
																			.withValue("is_owner_following", phone.isOwnerFollowing())
																			.withValue("group_id", phone.getGroupId())
																			.withValue("group_name", phone.getGroupName())
																			.withValue("description", phone.getGroupDescription())
																			.withValue("group_image_url",phone.getGroupImageUrl())
																			.withValue("user_real_name",phone.getUserRealName())
																			.withValue("display_users", phone.getDisplayUsers())
																			.withValue("dirty", 0)
																			.withValue("sync", 0)
																			.withValue("has_data", 1);
		
		if(applySync)
			builder = builder
					.withValue("dirty", 0) //alwyas 0
					.withValue("sync", 1);
		
		ContentProviderOperation operation = builder.build();		
		ops.add(operation);
		
		//also set sync=1 and dirty=0 to contactsdata
		if(applySync){
			ContentProviderOperation contactDataUpdate = ContentProviderOperation.newUpdate(DataProvider.URI_CONTACTS_DATA)
								.withSelection("phone_id = ?", new String[]{phone.getPhoneId()+""})
								.withValue("dirty", 0) //alwyas 0
								.withValue("sync", 1)
								.build();
			ops.add(contactDataUpdate);
		}
	}

	/**
	 * Get GupShup contact CNphone
	 * 
	 * @param phoneid
	 * @return
	 */
	public final String getCanonicalPhoneByPhoneId(long phoneid) {
		// Returns cn_phone of the first matching row, or "" when the cursor is null or empty. A
		// row whose cn_phone is null yields null.
		Cursor cur = null;
		String arr = "";
		try {
			cur = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[] { "cn_phone" }, "phone_id = ? ", new String[]{Long.toString(phoneid)}, null);
			if (cur == null)
				arr = "";
			else if (cur.moveToFirst())
				arr = cur.getString(0);
			else
				arr = "";
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return arr;
	}

	/**
	 * Check whether a contact exists for the phone id
	 * 
	 * @param phoneId
	 * @return 0 if the contact exists, -1 if it does not, 1 if the query failed
	 */
	private synchronized short contactExists(long phoneId) {
		// 1 survives only when the resolver returns a null cursor; an exception from the query
		// propagates instead. Any count above zero counts as existing, so duplicate rows still
		// return 0.
		Cursor cr = null;
		short retValue = 1;
		
		try {
			cr = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, null, "phone_id = ? ", new String[]{Long.toString(phoneId)}, null);
			if (cr != null) {
				if (cr.getCount() > 0)
					retValue = 0;
				else
					retValue = -1;
			}
		} finally {
			if (cr != null) {
				cr.close();
				cr = null;
			}
		}
		return retValue;
	}
	
	/**
	 * True when at least one row has this phone_id with pub_app_view = 1. The cursor is read
	 * without a null check, so a null cursor raises here.
	 */
	public static boolean isAppUser(Context context, long phoneId) {
		boolean retVal = true;
		Cursor curApp = null;
		try{
			curApp = context.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[]{"_id"}, "phone_id = ? AND pub_app_view = ?", new String[]{Long.toString(phoneId), "1"}, null);
			if(curApp.getCount() <= 0)
				retVal = false;
		}finally{
			if(curApp != null)
				curApp.close(); 
		}
		return retVal;
	}

	/**
	 * Get phone ids
	 * 
	 * @param selection
	 *            (Optional) selection filter
	 * @return ids on whom selection filter is applied
	 */
	private String getPhoneIds(String selection) {
		// Joins the phone_id of every matching row with commas, for example "7,9", and returns ""
		// when no row matches. The selection text is passed to the query unchanged.
		StringBuffer strBufPhoneIds = new StringBuffer();
		Cursor curApp = null;
		try {
			curApp = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, PHONE_ID_PROJECTION, selection, null, null);

			if (curApp != null && curApp.moveToFirst()) {
				do {
					String phoneId = curApp.getString(0);
					strBufPhoneIds.append(phoneId).append(",");
				} while (curApp.moveToNext());
			}
		} finally {
			if (curApp != null) {
				curApp.close();
				curApp = null;
			}
		}
		int iCnt = strBufPhoneIds.length();
		// Removes the trailing comma so the result can sit inside an IN list.
		if (iCnt > 0)
			strBufPhoneIds = strBufPhoneIds.deleteCharAt(iCnt - 1);
		return strBufPhoneIds.toString();
	}

	/**
	 * Get Contact Cursor for display name
	 * 
	 * @param filter
	 *            (Optional) selection filter
	 * @param forUsers
	 *            DISPLAY_USERS
	 * @return Cursor for the contact information
	 */
	public final Cursor getContactCursor(String filter, DISPLAY_USERS forUsers) {
		// Builds a selection against phone book rows. For example, PRIVATE_PTP_USERS with ids
		// "3,8" gives "_id IN( 3,8)". A filter "Ann-1" then adds " AND (" + DISPLAY_NAME + " LIKE
		// '%Ann 1%' OR " + NUMBER + " LIKE '%Ann 1%')". Results are sorted by display name.
		Cursor cur = null;
		StringBuffer selection = new StringBuffer();

		String strBufPhoneIds = null;
		if (forUsers == DISPLAY_USERS.PUBLIC_APP_USERS)
			strBufPhoneIds = getPhoneIds("pub_app_view = 1");
		else if (forUsers == DISPLAY_USERS.PUBLIC_SMS_USERS)
			strBufPhoneIds = getPhoneIds("pub_sms_view = 1");
		else if (forUsers == DISPLAY_USERS.PUBLIC_OTHER_USERS)
			strBufPhoneIds = getPhoneIds("pub_other_view = 1");
		else if (forUsers == DISPLAY_USERS.PUBLIC_EXCEPT_APP_USERS)
			strBufPhoneIds = getPhoneIds("has_data = 0 OR pub_sms_view = 1 OR pub_other_view = 1");
		else if (forUsers == DISPLAY_USERS.PRIVATE_PTP_USERS)
			strBufPhoneIds = getPhoneIds("has_data = 0 OR pri_ptp_view = 1");
		else if (forUsers == DISPLAY_USERS.PRIVATE_GRP_USERS)
			strBufPhoneIds = getPhoneIds("pri_grp_view = 1");
		else if (forUsers == DISPLAY_USERS.PRIVATE_NREACH_USERS)
			strBufPhoneIds = getPhoneIds("pri_nreach_view = 1 AND has_data = 1");
		
		// A non-empty id list restricts the query to those phone book rows.
		if(!TextUtils.isEmpty(strBufPhoneIds)){
			selection.append(ContactsContract.CommonDataKinds.Phone._ID);
			selection.append(" IN( ");
			selection.append(strBufPhoneIds).append(")");
			
		} else if (forUsers == DISPLAY_USERS.PUBLIC_APP_USERS){
			return cur; /*If no app user is present then return null*/
		}else if (forUsers == DISPLAY_USERS.PRIVATE_GRP_USERS){
			/*no private group present: the id list stays empty*/
			selection.append(ContactsContract.CommonDataKinds.Phone._ID);
			// Produces "_id IN( )", an empty list that SQLite accepts and that matches no rows.
			// Other types with no ids fall through with no id condition at all.
			selection.append(" IN( ");
			selection.append(strBufPhoneIds).append(")");
		}

		if (filter != null && !filter.equals("")) {
			if (selection.length() > 0)
				selection.append(" AND ");

			// only letters and digits go into the LIKE pattern, anything else becomes a space
			StringBuilder sbr = new StringBuilder();
			// Only ASCII letters and digits survive, so quotes and wildcards never reach the LIKE
			// literal. For example, "O'Neil%" becomes "O Neil ".
			for (int i = 0; i < filter.length(); i++) {
				char c = filter.charAt(i);
				if (((c >= '0') && (c <= '9')) || ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')))
					sbr.append(c);
				else
					sbr.append(' ');
			}
			String strFilter = sbr.toString();
			
			
			selection.append("(").append(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).append(" LIKE '%").append(strFilter).append("%'").append(" OR ").append(ContactsContract.CommonDataKinds.Phone.NUMBER).append(" LIKE '%" + strFilter + "%'").append(")");
		}

		// An empty selection becomes null, which queries every phone row.
		String where = selection.length() == 0 ? null : selection.toString();
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

		cur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_BOOK_PROJECTION, where, null, sortOrder);
		
		return cur;
	}


	/**
	 * Get Contact Cursor for display name who are friends on GupShup
	 * 
	 * @return Cursor for the contact information
	 */
	public final Cursor getCursorFriendsOnGupShup() {
		// Lists phone book rows with all columns whose ids are app users with a non-null
		// group_name. When no id matches, the IN list is empty and the cursor has no rows.
		Cursor cur = null;
		StringBuffer selection = new StringBuffer();

		selection.append(ContactsContract.CommonDataKinds.Phone._ID);
		selection.append(" IN (");
		String strBufPhoneIds = getPhoneIds("pub_app_view = 1 AND group_name IS NOT NULL");
		selection.append(strBufPhoneIds).append(")");
		String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
				
		cur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection.toString(), null, sortOrder);
		return cur;
	}

	
	/**
	 * whether the contact with this phone has data
	 * @param contactPhone
	 * @return
	 */
	public final boolean hasContactData(String contactPhone){
		// Reads has_data from the first row whose cn_phone or phone equals the argument. It
		// returns true only for a value above zero, and false when no row matches or an exception
		// occurs.
		Cursor cr = null;
		try{
			boolean retVal=false;
			cr = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[]{"has_data"}, "cn_phone = ? OR phone = ? ", new String[]{contactPhone,contactPhone},null);
			int hasData = 0; 
			if (cr != null && !cr.isClosed()) {
				if (cr.moveToFirst()) 
					hasData = cr.getInt(0);
			}
			if(hasData>0)
				retVal = true;
			return retVal;
		}catch (Exception e) {
			Log.e(TAG, "Error in isContactSynced:: ", e);
			return false;
		}finally{
			if(cr != null)
				cr.close(); 
		}
	}
	
	/**** updating is_owner_following flag based on ownser following his/her contact ******/

	public final void updateContactsDB(String phoneNumber, boolean iMsgUser) {
		// Strips surrounding and inner spaces, so " 98 76 " becomes "9876", before matching
		// cn_phone or phone. A null phoneNumber throws here, outside the try block.
		phoneNumber = phoneNumber.trim();
	if (phoneNumber.contains(" ")) {
		phoneNumber = phoneNumber.replace(" ", "");
	}
	String whereClause = "cn_phone = ? OR phone = ?";
	ContentValues values = new ContentValues(1);
	// Every matching row gets the flag; update errors are logged and not reported to the caller.
	if (iMsgUser)
		values.put("is_owner_following", 1);
	else
		values.put("is_owner_following", 0);

	try {
		mContext.getContentResolver().update(DataProvider.URI_ALL_CONTACTS, values, whereClause, new String[] { phoneNumber, phoneNumber });
	} catch (Exception e) {
		Log.e(TAG, "updateContactsDB :: " + "phoneNumber: " + phoneNumber + " joined  ", e);
	}
}
	
	/**
	 * get phone id from phone OR cnphone
	 * @param phone
	 * @return
	 */
	public final long getPhoneIdFromPhone(String phone) {
		// Returns the phone_id of the first row matching phone or cn_phone. A stored "-1" returns
		// -1 directly, and a query error also returns -1. For example, a stored "42" returns 42.
		String phoneId = null;

		if (phone != null) {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(DataProvider.URI_ALL_CONTACTS, new String[]
									{ "phone_id" }, "cn_phone = ? OR phone = ? ", new String[] { phone,phone }, null);
				if ((cursor != null) && cursor.moveToFirst()) {
					phoneId = cursor.getString(0);

					// added to idintify if phoneId is "-1" or not
					if (phoneId.equals("-1")) {
						return -1;
					}

				}
			} catch (Exception e) {
				Log.e(TAG, "Error in getPhoneIdFromPhone for phoneId:: " + phoneId, e);
				return -1;
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

			}
		}
		// A null phoneId, whether the argument was null or no row matched, and any non-numeric
		// value make parseLong throw. The exception is caught, so the result stays -1.
		long longPhoneId = -1;
		try{
			longPhoneId = Long.parseLong(phoneId);
		}catch(NumberFormatException e){
			Log.e(TAG, "Error in getPhoneIdFromPhone :Long conversion for phoneId:: " + phoneId, e);
		}
		return longPhoneId;
	}
	
	
	/**
	 * get contact name from phone id
	 * 
	 * @param phoneId
	 * @return
	 */
	public final String getContactNameFromPhoneId(String phoneId) {
		// Looks up the display name of the phone book row with this id. It returns null for a null
		// id, no matching row, or an error during the query.
		String contactName = null;
		
		if (phoneId != null) {
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]
									{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },  ContactsContract.CommonDataKinds.Phone._ID + " = ? ", new String[] { phoneId }, null);
				if ((cursor != null) && cursor.moveToFirst()) {
					contactName = cursor.getString(0);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in getPhoneIdFromPhone:: ", e);
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}

			}
		}
		return contactName;
	}
}
