package com.zalrebex.replyall.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.gson.Gson;
import com.zalrebex.gupshup.BatchCommitException;
import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.Phone;
import com.zalrebex.gupshup.sync.gson.PhoneBook;
import com.zalrebex.gupshup.sync.gson.SyncedContact;
import com.zalrebex.gupshup.sync.service.ContactsSyncAdapterService;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.NotifManager;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for contact sync. It work as following:-
 * <ul>
 * <li> Get existing contacts and versions from the local contacts data table</li>
 * <li> Get the current contacts and versions from Android Contact Provider. Use
 * version info from RawContacts and Data(phone) to generate the
 * version for complete contact info: (version = version info from RawContacts +
 * version info from Data(phn))</li>
 * <li> Calculate two of the following lists:-
 * <ol>
 * <li> New Contacts(Add list): All those contact has either been added or
 * updated in the last sync. Detected by checking difference in version info</li>
 * <li> Deleted Contact(Delete list)</li>
 * </ol></li>
 * <li> Process Delta List: Get the delta list and get contact information from
 * Android DB, add them to the local tables and upload them to the server</li>
 * <li>Remove all contacts from Remove Contacts list from the local contacts data table</li>
 * </ul>
 */
public final class ContactsStructure {
	private int mTotalBatches = 0;
	private Context mContext = null;
	
	// Operations on the Contact Providers
	private ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();
	private ArrayList<ContentProviderOperation> mOps2 = new ArrayList<ContentProviderOperation>();
	private ArrayList<ContentProviderOperation> mAddToTempContacts = new ArrayList<ContentProviderOperation>();
	
	private ArrayList<ContentValues> mAddToTempContacts1= new ArrayList<ContentValues>();
	private ArrayList<ContentProviderOperation> mAddToFinContacts = new ArrayList<ContentProviderOperation>();
	private ArrayList<ContentValues> mAddToFinContacts1= new ArrayList<ContentValues>();	
	private ArrayList<ContentProviderOperation> mUpdateFinContacts = new ArrayList<ContentProviderOperation>();
	
	private ArrayList<Long> mDeleteList = new ArrayList<Long>();
	// phone id -> stored version
	private HashMap<Long, Integer> mExistingContactList = new HashMap<Long, Integer>();
	// phone id -> current version in the Android contact provider
	private HashMap<Long, Integer> mNewContactList = new HashMap<Long, Integer>();
	
	public ContactsStructure(Context context) {
		this.mContext = context;
	}

	/**
	 * Uploads one batch of contacts to the server.
	 * 
	 * @param pbBatch contacts of the batch
	 * @param batchNo number of the batch
	 */
	private void uploadBatch(PhoneBook pbBatch, int batchNo) {
		if (pbBatch == null || pbBatch.getContacts().size() == 0)
			return;
		
		String jsonPB = new Gson().toJson(pbBatch, PhoneBook.class);
		if (jsonPB == null || jsonPB.length() == 0)
			return;
		
		Map<String, String> requestBody = new HashMap<String, String>();
		requestBody.put("v", "1.2");
		requestBody.put("method", "client.uploadContacts");
		requestBody.put("token",
				SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
		requestBody.put("deviceId", Utils.getDeviceID(mContext));
		requestBody.put("country",
				SharedPrefrencesUtils.getStringSharedPreferences(mContext, "country_code"));
		
		requestBody.put("data", jsonPB);
		requestBody.put("medium", "MC_ANDROID");
		String url = Configuration.getGupShupBaseUrl();
		
		if (url == null || url.length() == 0)
			throw new IllegalArgumentException("server url not specified");
		SyncerHTTPThread sht = new SyncerHTTPThread(url, requestBody, batchNo);
		// run() is called directly, not start(), so the POST and its retries finish on the calling
		// pool thread before this method returns.
		sht.run();
	}

	// Get all contact info and process it for contact sync
	public final void contactSync() {
		Cursor aquery = null;
		try {
			aquery = mContext.getContentResolver().query(DataProvider.URI_CONTACTS_DATA, new String[] {
					"phone_id", "phone_version", "raw_contact_version", "dirty", "phone" }, null, null,
					"contact_id COLLATE LOCALIZED ASC ");
			if (aquery != null) {
				mExistingContactList.clear();
				while (!aquery.isClosed() && aquery.moveToNext()) {
					Long key = aquery.getLong(0);
					int phone_version = aquery.getInt(1);
					int raw_contact_version = aquery.getInt(2);
					int dirty_value = aquery.getInt(3);
					String phone = aquery.getString(4);
					mExistingContactList
							.put(key, phone_version + raw_contact_version + dirty_value);
					if (Configuration.DEBUG) {
						if (dirty_value > 0) {
							StringBuilder stringBuilder = new StringBuilder();
							stringBuilder.append("getStoredData:: ");
							stringBuilder.append("key: ");
							stringBuilder.append(key);
							stringBuilder.append("  ");
							stringBuilder.append("value: ");
							stringBuilder.append(phone_version + raw_contact_version + dirty_value);
							stringBuilder.append("phone:  ");
							stringBuilder.append(phone);
							stringBuilder.append("  dirty  ");
							stringBuilder.append(dirty_value);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("ContactsStructure", "Error in ContactsStructure:: getStoredData", e);
		} finally {
			if (aquery != null && !aquery.isClosed()) {
				aquery.close();
			}
		}
		// The order matters. The stored versions, the provider versions, the diff, then the delta
		// insert must run in this sequence because each step reads the maps filled by the one
		// before it.
		Map<Long, Integer> rawVersion = getRawVersionMap();
		getPhoneBookData(rawVersion);
		compareData();
		ExecutorService executor = addDeltaToDB(rawVersion);
		
		// Deletions run on this thread while the upload batches are still running on the executor.
		removeDeletedFromDB();
		try {
			if (executor != null)
				executor.awaitTermination(1000000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			
		}
		mNewContactList.size();
		mDeleteList.size();
		
		GATracker tracker = ReplyAll.getTracker();
		tracker.trackEvent(mContext, GATracker.GAEvents.CONTACT_SYNC_COMPLETED, "success");
		//Notify this App about contacts sync completion
		Intent intent = new Intent();
		intent.setAction("com.zalrebex.contacts.events.sync_complete");
		mContext.sendBroadcast(intent);
		NotifManager.removeContactSyncNotification(mContext);
		// The syncing flag is cleared only at the very end, so a new sync cannot start while this
		// one is still uploading.
		ContactsSyncAdapterService.isSyncing.set(false);
	}
	
	/**
	 * get All raw contact version
	 * 
	 * @return raw contact id -> raw contact version
	 */
	private Map<Long, Integer> getRawVersionMap() {
		Cursor curRawContact = null;
		HashMap<Long, Integer> toret = new HashMap<Long, Integer>();
		try {
			curRawContact = mContext.getContentResolver().query(
					ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id", "version" }, null,
					new String[] {}, null);
			
			if (null == curRawContact)
				return toret;
			while (!curRawContact.isClosed() && curRawContact.moveToNext()) {
				final long contact_id = curRawContact.getLong(curRawContact.getColumnIndex("_id"));
				final int contactVersion = curRawContact.getInt(curRawContact.getColumnIndex("version"));
				
				toret.put(contact_id, contactVersion);
			}
		} catch (Exception e) {
			Log.e("ContactsStructure", "Error in ContactsStructure:: getRawVersionMap", e);
		} finally {
			if (curRawContact != null && !curRawContact.isClosed()) {
				curRawContact.close();
			}
		}
		return toret;
	}
	
	/**
	 * Add Raw version and data version to get contact version
	 * 
	 * @param rawVersion
	 */
	private void getPhoneBookData(Map<Long, Integer> rawVersion) {
		Cursor curDataContact = null;
		mNewContactList.clear();
		try {
			curDataContact = mContext.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
							ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data._ID,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.TYPE, "data_version" }, null,
					new String[] {}, null);
			if (null == curDataContact)
				return;
			
			final int phoneIdColumn = curDataContact.getColumnIndex(ContactsContract.Data._ID);
			final int contactVersionColumn = curDataContact.getColumnIndex("data_version");
			final int rawContactIdColumn = curDataContact
					.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
			while (!curDataContact.isClosed() && curDataContact.moveToNext()) {
				long phoneId = curDataContact.getLong(phoneIdColumn);
				int dataVersion = curDataContact.getInt(contactVersionColumn);
				
				// The raw contact id is read with getInt, so an id above Integer.MAX_VALUE would
				// be truncated and miss its entry in rawVersion.
				long rawContactId = curDataContact.getInt(rawContactIdColumn);
				Integer rawStoredVersion = rawVersion.get(rawContactId);
				if (rawStoredVersion != null) {
					// Phone rows whose raw contact is missing from rawVersion are skipped.
					// compareData then treats them as deleted if they were stored locally.
					mNewContactList.put(phoneId, rawStoredVersion + dataVersion);
				}
			}
		} catch (Exception e) {
			Log.e("ContactsStructure", "Error in ContactsStructure:: getPhoneBookData", e);
		} finally {
			if (curDataContact != null && !curDataContact.isClosed()) {
				curDataContact.close();
			}
		}
	}
	
	/**
	 * Compare two hashMap and calculate add list and delete list
	 */
	private void compareData() {
		for (Long key : mExistingContactList.keySet()) {
			Integer newContactVersion = mNewContactList.get(key);
			
			if (newContactVersion != null) {
				Integer oldContactVersion = mExistingContactList.get(key);
				// unchanged contacts need no update
				if (oldContactVersion >= newContactVersion && oldContactVersion <= newContactVersion) {
					mNewContactList.remove(key);
				}
			} else {
				mDeleteList.add(key);
			}
		}
		String summary = "compareData after::  Delta  " + mNewContactList.size() + "  Delete "
				+ mDeleteList.size();
	}
	
	/**
	 * Extract the changed contacts from Android DB, add them to the local db and upload them in batches
	 * @param rawVersion
	 * @return the executor running the uploads, or null if nothing is uploaded
	 */
	private ExecutorService addDeltaToDB(Map<Long, Integer> rawVersion) {
		ArrayList<ContactObj> contactList = new ArrayList<ContactObj>();
		
		// ** Sync code: BEGIN
		// Contacts to upload to the server
		PhoneBook pb = new PhoneBook();
		// ** Sync code: END;
		
		Cursor curDataContact = null;
		if (!mNewContactList.isEmpty()) {
			StringBuilder sbr = new StringBuilder();
			for (Long key : mNewContactList.keySet()) {
				sbr.append(key + ",");
			}
			// This drops the trailing comma. The list is never empty here because mNewContactList
			// was checked for emptiness just above. The ids are Longs, so they can be placed
			// directly into the IN clause.
			String listOfPhIds = sbr.substring(0, sbr.length() - 1);
			try {
				curDataContact = mContext.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
								ContactsContract.Data._ID,
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.TYPE, "data_version",
								ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.Data._ID + " IN (" + listOfPhIds + ")", new String[] {},
						null);
				// A null cursor returns early, before storeDataToDB, so the delta list is neither
				// stored nor cleared on this path.
				if (null == curDataContact)
					return null;
				
				while (!curDataContact.isClosed() && curDataContact.moveToNext()) {
					long phoneId = curDataContact.getLong(0);
					String phoneNo = curDataContact.getString(1);
					String displayName = curDataContact.getString(2);
					String phoneType = curDataContact.getString(3);
					int version = curDataContact.getInt(4);
					
					long rawContactId = curDataContact.getInt(5);
					Integer rawV = rawVersion.get(rawContactId);
					if (null != rawV) {
						ContactObj contactObj = new ContactObj(rawContactId, phoneId);
						contactObj.mName = displayName;
						contactObj.mPhoneNo = phoneNo;
						contactObj.mPhoneType = phoneType;
						contactObj.mPhoneVersion = version;
						contactObj.mRawVersion = rawV;
						
						contactList.add(contactObj);
						
						// ** Sync code: BEGIN
						// Update Object
						com.zalrebex.gupshup.sync.gson.Contact contact = new com.zalrebex.gupshup.sync.gson.Contact(phoneId);
						contact.setFirstName(displayName);
						contact.addPhone(new Phone(phoneId, phoneNo));
						// Every contact gets exactly one phone just above, so in practice this
						// check always passes.
						if (contact.getPhones().size() > 0)
							pb.addContact(contact);
						// ** Sync code: END
					}
				}
			} finally {
				if (curDataContact != null && !curDataContact.isClosed()) {
					curDataContact.close();
				}
			}
		}
		// Store the new contacts in the local db
		storeDataToDB(contactList);
		// The delta has already been stored locally at this point. Only pb still holds the
		// contacts to upload.
		mNewContactList.clear();
		
		final long totalContacts = pb.getContacts().size();
		if (totalContacts == 0) {
			return null;
		}
		// Integer division runs before Math.ceil, so the count rounds down. For example, 120
		// contacts give 120 / 50 = 2, not 3. The value only feeds the batch message built in
		// SyncerHTTPThread, so the loop below still submits every batch.
		mTotalBatches = (int) Math.ceil(totalContacts / 50);
		final int batchSize = 50;
		ExecutorService executor = null;
		executor = Executors.newFixedThreadPool(4);
		
		int j = 0;
		try {
			for (int i = 0; i < totalContacts; i += batchSize) {
				// Constructing contact chunk to be committed at the backend
				String start = "i: " + i + " j: " + j + " totalContacts: " + totalContacts
						+ " batchSize: " + batchSize;
				final int currentBatch = j++;
				final int start1 = i;
				
				Runnable batchTask = new Runnable() {
					@Override
					public final void run() {
						try {
							int prevPrio = Thread.currentThread().getPriority();
							// Uploads run at the lowest thread priority so they yield to other
							// work. The previous priority is restored only when the upload returns
							// normally; if it throws, the pool thread keeps priority 1.
							Thread.currentThread().setPriority(1);
							PhoneBook pbBatch = new PhoneBook();
							// A batch covers the range [start1, start1 + 50), clipped to the list
							// size. For example, with 120 contacts the batches cover 0-50, 50-100
							// and 100-120.
							int batchEnd = start1 + batchSize;
							if (batchEnd >= totalContacts)
								batchEnd = (int) totalContacts;
							// Each batch is a subList view of the shared pb list. Nothing may add
							// to or remove from pb while batches are pending, or the views fail.
							// This method does not touch pb after submitting them.
							pbBatch.setContacts(pb.getContacts().subList(start1, batchEnd));
							uploadBatch(pbBatch, currentBatch);
							Thread.currentThread().setPriority(prevPrio);
						} catch (Exception e) {
							Log.e("ContactsStructure", "Batch failed", e);
						}
					}
				};
				
				executor.submit(batchTask);
				
			}
			executor.shutdown();
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException here comes from the thread pool, not from an upload.
			// Upload errors are caught inside each task.
			Log.e("ContactsStructure", "Error in Thread Pool: ", e);
			return null;
		}
		return executor;
	}
	
	/**
	 * Remove the contact(that were present in DB and no longer in android contact provider) from the local DB
	 */
	private void removeDeletedFromDB() {
		if (!mDeleteList.isEmpty()) {
			int count;
			@SuppressWarnings("unchecked")
			ArrayList<Long> mDeleteList1 = (ArrayList<Long>) mDeleteList.clone();
			if (mDeleteList1 != null) {
				try {
					for (Long key : mDeleteList1) {
						count = mContext.getContentResolver().delete(DataProvider.URI_CONTACTS_DATA,
								"phone_id = " + key, null);
						if (count > 0) {
							mDeleteList.remove(key);
							if (Configuration.DEBUG) {
								final StringBuilder sBuilder = new StringBuilder();
								sBuilder.append("delete key: ");
								sBuilder.append(key);
								sBuilder.append("  deleteIndex  ");
								sBuilder.append(count);
								sBuilder.append("  item removed from DeleteList  ");
								sBuilder.append(key);
							}
						}
					}
					mDeleteList1.clear();
				} catch (Exception e) {
					Log.e("ContactsStructure", "Error in removeDeletedFromDB: ", e);
				}
			}
		}
	}

	/**
	 * Search the PhoneIds provided in the object list in the local contacts data table.
	 * 
	 * @param ctsContacts  List<ContactObj>
	 * @return Set<Long> of existing phoneIds.
	 */
	private Set<Long> getOldContacts(ArrayList<ContactObj> ctsContacts) {
		final Set<Long> toret = new HashSet<Long>();
		StringBuilder sbr = new StringBuilder();
		for (ContactObj c : ctsContacts) {
			sbr.append(c.mPhoneId + ",");
		}
		// An empty delta list builds no query and returns an empty set.
		if (sbr.length() != 0) {
			String ctsList = sbr.substring(0, sbr.length() - 1);
			Cursor cr = null;
			try {
				cr = mContext.getContentResolver().query(
						DataProvider.URI_CONTACTS_DATA, new String[] { "phone_id" },
						"phone_id in (" + ctsList + ")", new String[] {}, null);
				
				if (null == cr)
					return toret;
				
				while (!cr.isClosed() && cr.moveToNext()) {
					// Get each contact id
					long contactId = cr.getLong(0);
					// The set holds phone ids, even though the local variable is named contactId.
					toret.add(contactId);
				}
			} finally {
				try {
					if (cr != null && !cr.isClosed()) {
						cr.close();
					}
				} catch (Exception e2) {
				}
			}
		}
		return toret;
	}
	
	/**
	 * Commits the operations in batches of 200 and clears the list afterwards.
	 * 
	 * @param oper  List<ContentProviderOperation>
	 */
	private void commitOperationsInBatches(ArrayList<ContentProviderOperation> oper)
	{
		if (null == oper || oper.size() == 0)
			return;
		try
		{
			final int maxSize = 200;
			int start = 0;
			int end = start + maxSize;
			
			final long totalSize = oper.size();

			// Operations are applied in chunks of 200. For example, 450 operations run as 0-200,
			// 200-400 and 400-450. A failed chunk is logged and the next chunk still runs.
			for (start = 0; start < totalSize;)
			{
				if (end > totalSize)
					end = (int) totalSize;
				
				if (start >= end)
					break;
				
				final ArrayList<ContentProviderOperation> opTemp = new ArrayList<ContentProviderOperation>(oper.subList(start, end));
				if(Configuration.DEBUG){
					StringBuilder startEnd=new StringBuilder();
					startEnd.append("ops start: ");
					startEnd.append(start);
					startEnd.append(" ops end: ");
					startEnd.append(end);
				}
				try {
					// Each chunk is a separate applyBatch call on the "com.zalrebex.gupshup"
					// authority, so atomicity holds only within a chunk, never across the whole
					// list.
					mContext.getContentResolver().applyBatch("com.zalrebex.gupshup", opTemp);
				} 
				catch (RemoteException e) {
					Log.e("ContactsStructure","RemoteException: ops having size: "+ (end- start), e);
				} catch (OperationApplicationException e) {
					Log.e("ContactsStructure", "OperationApplicationException: ops having size: "+ (end- start), e);
				}
				catch (Exception e) {
					Log.e("ContactsStructure", "Exception in storeToDB ContentProviderOperations ops having size: "+totalSize, e);
				}
				finally{
					opTemp.clear();
				} 
				start = end;
				end += maxSize;
			}// end of for
		}
		catch (Exception e)
		{
			Log.e("ContactsStructure", "commitOpeartionInBatches:: Exception:", e);
		}
		finally
		{
			if(null!= oper)
				oper.clear();
		}
	}
	
	/**
	 * Bulk inserts the values into the given uri in batches of 200 and clears the list afterwards.
	 * 
	 * @param oper_  List<ContentValues>
	 * @param uri  target uri
	 */
	private void commitValuesInBatches(ArrayList<ContentValues> oper_, final Uri uri)
	{
		if (null == oper_ || oper_.size() == 0)
			return;
		final ArrayList<ContentValues> oper = oper_;
		try
		{
			final int maxSize = 200;
			int start = 0;
			int end = start + maxSize;
			
			final long totalSize = oper.size();

			// The same 200-row chunking is used for bulkInsert. A chunk that throws is logged and
			// skipped.
			for (start = 0; start < totalSize;)
			{
				if (end > totalSize)
					end = (int) totalSize;
				
				if (start >= end)
					break;
				
				final ArrayList<ContentValues> opTemp = new ArrayList<ContentValues>(oper.subList(start, end));
				if(Configuration.DEBUG){
					StringBuilder startEnd=new StringBuilder();
					startEnd.append("ops start: ");
					startEnd.append(start);
					startEnd.append(" ops end: ");
					startEnd.append(end);
				}
				try {
					mContext.getContentResolver().
							bulkInsert(uri,opTemp.toArray(new ContentValues[]{}));
				}				
				catch (Exception e) {
					Log.e("ContactsStructure", "Exception in storeToDB ContentProviderOperations ops having size: "+totalSize, e);
				}
				finally{
					opTemp.clear();
				} 
				start = end;
				end += maxSize;
			}// end of for
		}
		catch (Exception e)
		{
			Log.e("ContactsStructure", "Exception in commitOperationsInBatches1:", e);
		}
		finally
		{
			if(null!= oper)
				oper.clear();
		}
	}
	
	/**
	 * Update the contacts of the list that already exist in the contacts data table
	 * and insert the rest into the all contacts and contacts data tables.
	 * @param deltaList
	 */
	private void storeDataToDB(ArrayList<ContactObj> deltaList) {
		// Get contacts that already exist
		Set<Long> existingContacts = getOldContacts(deltaList);
		mUpdateFinContacts.clear();
		mAddToFinContacts1.clear();
		mAddToTempContacts1.clear();
		for (ContactObj contactObj : deltaList) 
		{
			// Phone ids already in the contacts data table are updated in place. New ids get a row
			// in the all contacts table and a row in the contacts data table.
			if (existingContacts.contains(contactObj.mPhoneId)) // if contact exists add to update list
			{
				ContentProviderOperation op = ContentProviderOperation
						.newUpdate(DataProvider.URI_CONTACTS_DATA)
						.withSelection("phone_id = ?",
								new String[] { Long.toString(contactObj.mPhoneId) })
						.withValue("contact_id", contactObj.mCurrContactId)
						.withValue("raw_contact_id", contactObj.mRawId)
						.withValue("name", contactObj.mName)
						.withValue("phone", contactObj.mPhoneNo)
						.withValue("phone_type", contactObj.mPhoneType)
						.withValue("email", contactObj.mEmail)
						.withValue("phone_version", contactObj.mPhoneVersion)
						.withValue("raw_contact_version", contactObj.mRawVersion)
						.withValue("dirty", 1).withValue("sync", 0)
						.build();
				
				mUpdateFinContacts.add(op);
			} 
			else// else insert into all lists
			{
				ContentValues v1 = new ContentValues();
				v1.put("name", contactObj.mName);
				v1.put("phone_id", contactObj.mPhoneId);
				v1.put("cn_phone", "");
				v1.put("phone", contactObj.mPhoneNo);
				v1.put("type", contactObj.mPhoneType);
				v1.put("is_valid", "");
				v1.put("pub_sms_view", "0");
				v1.put("pub_app_view", "0");
				v1.put("pub_other_view", "0");// Public Update
				// permissions
				v1.put("pri_ptp_view", "0");
				v1.put("pri_grp_view", "0");// Private Update
				// permissions
				v1.put("pri_nreach_view", "0");
				v1.put("is_following_user", "0");
				v1.put("is_owner_following", "0");
				v1.put("group_id", 0);
				v1.put("group_name", "");
				v1.put("description", "");
				v1.put("group_image_url", "");
				v1.put("user_real_name",
						"");
				v1.put("display_users", 0);
				v1.put("dirty", 0);
				v1.put("sync", 0);
				v1.put("has_data", 0);
				
				mAddToFinContacts1.add(v1);
				
				ContentValues v2 = new ContentValues();
				v2.put("contact_id", contactObj.mCurrContactId);
				v2.put("phone_id", contactObj.mPhoneId);
				v2.put("raw_contact_id", contactObj.mRawId);
				v2.put("name", contactObj.mName);
				v2.put("phone", contactObj.mPhoneNo);
				v2.put("phone_type", contactObj.mPhoneType);
				v2.put("email", contactObj.mEmail);
				v2.put("phone_version", contactObj.mPhoneVersion);
				v2.put("raw_contact_version", contactObj.mRawVersion);
				// New and updated rows are stored with dirty = 1 and sync = 0.
				v2.put("dirty", 1);
				v2.put("sync", 0);
				
				mAddToTempContacts1.add(v2);
			}
		}
		
		if(Configuration.DEBUG){
			StringBuilder s = new StringBuilder();
			s.append("ops size ");
			s.append(mOps.size());
			s.append(" ops2 size ");
			s.append(mOps2.size());
		}
		// Updates are applied first, then the all contacts inserts, then the contacts data
		// inserts. Each commit clears the list it was given.
		commitOperationsInBatches(mUpdateFinContacts);
		commitValuesInBatches(mAddToFinContacts1, DataProvider.URI_ALL_CONTACTS);
		commitValuesInBatches(mAddToTempContacts1, DataProvider.URI_CONTACTS_DATA);
		mAddToTempContacts1.clear();
		if (deltaList != null)
			deltaList.clear();
	}
	
	private final class SyncerHTTPThread extends Thread {
		
		int retryCount = 0;

		int maxRetries = 0;

		String url = null;

		Map<String, String> params = null;

		int batchNo = 0;

		private DefaultHttpClient httpclient;

		/**
		 * Creates an interface for HTTP communication.
		 *
		 * @param url
		 *            servlet absolute URL
		 * @param params
		 *            request params
		 */
		private SyncerHTTPThread(final String url, final Map<String, String> params)
				throws IllegalArgumentException {
			this.maxRetries = 0;

			if ((url != null) && (url.trim().length() != 0)) {
				this.url = url.trim();
			} else {
				throw new IllegalArgumentException();
			}

			this.params = params;

			// Set request executor parameters
			final BasicHttpParams httpparams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpparams, 20000);
			HttpConnectionParams.setSoTimeout(httpparams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpparams, 8192);

			// Set supported protocols
			final SchemeRegistry schemeregistry = new SchemeRegistry();
			schemeregistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeregistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// Create client connection manager
			final ThreadSafeClientConnManager connectionmanager = new ThreadSafeClientConnManager(
					httpparams, schemeregistry);

			// Create HTTP client executor service
			httpclient = new DefaultHttpClient(connectionmanager, httpparams);

			// Add gzip header to the HTTP request
			httpclient.addRequestInterceptor(new HttpRequestInterceptor() {

				@Override
				public final void process(final HttpRequest request, final HttpContext context)
						throws HttpException, IOException {
					// This does not override an Accept-Encoding header that the caller has already
					// set.
					if (!request.containsHeader("Accept-Encoding")) {
						request.addHeader("Accept-Encoding", "gzip");
					}
				}
			});

			// Add handler in case there's gzip in the response
			httpclient.addResponseInterceptor(new HttpResponseInterceptor() {

				@Override
				public final void process(final HttpResponse response, final HttpContext context) {
					final HttpEntity entity = response.getEntity();
					final Header ceheader = entity.getContentEncoding();
					if (ceheader != null) {
						final HeaderElement[] codecs = ceheader.getElements();
						for (int i = 0; i < codecs.length; i++) {
							// Only the response entity is wrapped for gzip. The stream is inflated
							// lazily in InflatingEntity.getContent.
							if (codecs[i].getName().equalsIgnoreCase("gzip")) {
								response.setEntity(new InflatingEntity(response.getEntity()));
								return;
							}
						}
					}
				}
			});
		}

		/**
		 * Creates an interface for HTTP communication
		 *
		 * @param url
		 *            servlet absolute URL
		 * @param params
		 *            request params
		 * @param batchNumber
		 *            for debugging
		 */
		public SyncerHTTPThread(final String url, final Map<String, String> params,
				final int batchNumber) throws IllegalArgumentException {
			// maxRetries is set to 1 after the delegated constructor runs, so a batch is tried at
			// most twice.
			this(url, params);
			this.maxRetries = 1;
			this.batchNo = batchNumber;
			
			final String message = "Total Batches: " + mTotalBatches + "-> Batch: " + batchNumber;
		}

		/**
		 * Converts InputStream to String.
		 *
		 * @param stream
		 * @return String
		 */
		private String inputStreamToString(final InputStream stream) {
			final StringBuffer total = new StringBuffer();
			final BufferedReader rd = new BufferedReader(new InputStreamReader(stream));
			String line;

			try {
				while ((line = rd.readLine()) != null) {
					total.append(line);
				}
			} catch (IOException e) {
				GATracker tracker = ReplyAll.getTracker();
				tracker.trackEvent(mContext, GATracker.GAEvents.CONTACT_SYNC_COMPLETED, "error");
				if (Configuration.DEBUG)
					Log.e("ContactsStructure", "Could not read response from remote URL " + url);
			} catch (OutOfMemoryError e) {
				// In case there is a memory issue while dealing with a large contacts size
				GATracker tracker = ReplyAll.getTracker();
				tracker.trackEvent(mContext, GATracker.GAEvents.CONTACT_SYNC_COMPLETED, "error");
				if (Configuration.DEBUG)
					Log.e("ContactsStructure", "Could not read response from remote URL " + url);
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						Log.e("ContactsStructure", "IOException for InputStream " + url);
					}
				}
				try {
					rd.close();
				} catch (IOException e) {
					Log.e("ContactsStructure", "IOException for BufferedReader " + url);
				}
			}

			return total.toString();
		}

		/**
		 * Executes the POST.
		 */
		private String doPost() throws IOException {
			final HttpPost httppost = new HttpPost(url);

			final MultipartEntity reqentity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			HttpEntity resentity = null;

			for (Map.Entry<String, String> entry : params.entrySet()) {
				reqentity.addPart(entry.getKey(), new StringBody(entry.getValue()));
			}

			// Attempt execution
			try {
				// Make HTTP post
				httppost.setEntity(reqentity);
				final HttpResponse response = httpclient.execute(httppost);
				resentity = response.getEntity();

				return inputStreamToString(resentity.getContent());
			} catch (UnsupportedEncodingException e) {
				if (Configuration.DEBUG)
					Log.e("ContactsStructure", "Could not encode params " + url);
			} catch (ClientProtocolException e) {
				if (Configuration.DEBUG)
					Log.e("ContactsStructure", "Client Protocol Exception " + url);
			} catch (IOException e) {
				if (Configuration.DEBUG)
					Log.e("ContactsStructure", "IOException " + url + ": " + e.getMessage());
				throw e;
			}

			return null;
		}

		@Override
		public final void run() {
			int j = 0;
			String message = null;
			// Only an IOException leads to a retry. Any other outcome, including a null response,
			// ends the loop after the first attempt.
			while (retryCount <= maxRetries) {
				retryCount++;

				try {
					message = doPost();
					if (((message != null) && Configuration.DEBUG)) {
						String response = "HTTP_RESPONSE: " + message;
					}
					break;
				} catch (IOException e) {
					if (Configuration.DEBUG) {
						String error = "Could not connect to server: " + e.getMessage();
					}
				}

			}

			List<SyncedContact> lstSyncedContacts = new ArrayList<SyncedContact>();
			
			// A null message is treated as no synced contacts, so processBatch is skipped for this
			// batch.
			if (message != null) {
				try {
					JSONObject jsonPhonebook = new JSONObject(message);
			
					if (jsonPhonebook.has("info")) {
						JSONArray jsonSyncedContacts = jsonPhonebook.getJSONArray("info");
						int jsonSyncedContactsLength = jsonSyncedContacts.length();

						for (j = 0; j < jsonSyncedContactsLength; j++) {
							SyncedContact sc = new SyncedContact(jsonSyncedContacts.getJSONObject(j));

							lstSyncedContacts.add(sc);
						}
					}
				} catch (JSONException je) {
					Log.e("ContactsStructure", "GupShupSync.run(): JSONException while executing JSONObject", je);
				} catch (Exception e) {
					Log.e("ContactsStructure", "GupShupSync.run(): Exception while executing JSONObject", e);
				}
			}
			
			if (lstSyncedContacts.size() > 0) {
				GupShupContactManager gcm = new GupShupContactManager(mContext);
				try {
					gcm.processBatch(lstSyncedContacts);
				} catch (BatchCommitException e) {
					Log.e("ContactsStructure", "could not commit batch " + batchNo, e);
				}
			}
		}

	}
	
	private static final class InflatingEntity extends HttpEntityWrapper {

		public InflatingEntity(final HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public final InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public final long getContentLength() {
			// The inflated length is unknown, so -1 tells HttpClient not to trust the compressed
			// Content-Length.
			return -1;
		}

	}
}
