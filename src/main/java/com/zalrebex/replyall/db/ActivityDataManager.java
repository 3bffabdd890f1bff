package com.zalrebex.replyall.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateGroupMember;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.GATracker;
import com.zalrebex.replyall.ReplyAll;
import com.zalrebex.replyall.contacts.SyncContacts;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.obj.dataitem.DataItem;
import com.zalrebex.replyall.obj.dataitem.PrivateDataItem;
import com.zalrebex.replyall.obj.dataitem.PublicDataItem;
import com.zalrebex.replyall.obj.dataitem.SharedDataItem;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper around methods used to insert/update and retrieve data to show in the activity screen
 * 
 */
public final class ActivityDataManager {
	
	private Context mContext;
	private ContentResolver resolver;
	
	private static final String[] PUBLIC_STREAM_PROJECTION = new String[] {
		"reply_count",
		"group_id",
		"name",
		"post_id",
		"msg_from",
		"msg",
		"image_url",
		"time_stamp",
		"members_count",
		"favorite_count",
		"repost_count",
		"is_user_favorite"
	};
	
	private static final String[] ACTIVITY_PROJECTION = new String[] {
		"_id",
		"type",
		"recordId",
		"timestamp"
	};
	
	private static final String[] GET_SHARED_DATA_ITEM_PROJECTION = new String[] {
		"_id",
		"type",
		"sender_country",
		"sender_phone",
		"sender_name",
		"acted",
		"groupId",
		"timestamp",
		"post_id",
		"message"
	};
	
	private static String[] PUBLIC_GROUP_DETAILS_PROJECTION = new String[] {
		"image_url",
		"name",
		"members_count"
	};
	
	//default limit to retrieve
	public static int DEFAULT_LIMIT = 15;
	
	//new user posts limit
	public static int NEW_USER_POSTS_LIMIT = 50;
	
	//time stamp of one day in seconds. Use to check if 24 hours have elapsed since last sync
	private static long ONE_DAY_DURATION = 86400;
	
	private static final String[] ACTIVITY_UNREAD_MSG_COUNT = new String[] {
		"_id",	
	};
	
	public ActivityDataManager(Context context) {
		this.mContext = context;
		resolver = context.getContentResolver();
		pgm = new PrivateGroupManager(mContext);
		// The configured values replace the static limits, so every new instance overwrites the
		// values seen by all instances.
		String configuredLimit = context.getString(2131099681);
		String configuredNewUserLimit = context.getString(2131099682);
		msgNewContact = context.getString(2131099897);
		
		//checks for any errors during parsing of integers and sets to supplied defaults
		try {
			// On a parse failure the previous static value is kept, which is the initial default
			// the first time.
			DEFAULT_LIMIT = Integer.parseInt(configuredLimit);
		} catch(NumberFormatException nfe) {
			String errorMessage = "Error loading configured activity_limit. Using default: " + DEFAULT_LIMIT;
		}
		
		try {
			NEW_USER_POSTS_LIMIT = Integer.parseInt(configuredNewUserLimit);
		} catch(NumberFormatException nfe) {
			String errorMessage = "Error loading configured activity_new_user_posts_limit. Using default: " + NEW_USER_POSTS_LIMIT;
		}
	}
	
	/**
	 * Inserts or updates a private item. If an item with this recordId already exists,
	 * we just update its timestamp. If not, we insert a new row
	 * @param recordId identifier for inserted item
	 * @param timestamp time to insert. if 0, uses current time
	 * @return false if the update reported a failure, otherwise true
	 */
	public final boolean insertOrUpdatePrivate(String recordId, long timestamp) {
		// A timestamp of 0 is replaced by the current time in seconds.
		return insertOrUpdateItem("private", recordId, timestamp);
	}
	
	public final boolean deletePrivate(String recordId) {
		int rowsDeleted = resolver.delete(
				DataProvider.URI_ACTIVITY, 
				"type = ? AND recordId = ?", 
				new String[] {"private", recordId});
		// True only when at least one private activity row for this recordId was removed.
		return (rowsDeleted > 0);
	}
	
	public final int insertPublic(int recordId, long timestamp) {
		String id = Integer.toString(recordId);
		return insertItem("public", id, timestamp);
	}
	
	public final boolean insertOrUpdateContact(String phone, long timestamp) {
		return insertOrUpdateItem("contact", phone, timestamp);
	}
	
	private int insertItem(String type, String recordId, long timestamp) {
		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp);
		cv.put("type", type);
		cv.put("recordId", recordId);
		
		Uri uri = resolver.insert(DataProvider.URI_ACTIVITY, cv);
		String id = uri.getLastPathSegment();
		
		int rowId = -1;
		try {
			rowId = Integer.parseInt(id);
			// Any successful insert marks a matching contact dirty. This applies even to public
			// rows, whose recordId is a post id; the lookup then simply finds no contact.
			if (rowId > 0) {
				updateStoredContact(recordId);
			}
		} catch(NumberFormatException nfe) {
			String.format("Error inserting data: %s, %s, %s", type, recordId, timestamp);
		}
		
		return rowId;
	}
	
	/**
	 * Inserts or updates an item. If an item with requested type and recordId already exists,
	 * we just update its timestamp. If not, we insert a new row
	 * @param type type of insert
	 * @param recordId identifier for inserted item
	 * @param timestamp time to insert. if 0, uses current time
	 * @return false if the update reported a failure, otherwise true
	 */
	public final boolean insertOrUpdateItem(String type, String recordId, long timestamp) {
		// Timestamps are stored in seconds, not milliseconds. For example, 1,700,000,000,123 ms
		// becomes 1,700,000,000.
		if (timestamp == 0) {
			//use current time
			timestamp = System.currentTimeMillis() / 1000;
		}
		ContentValues cv = new ContentValues();
		cv.put("timestamp", timestamp);
		
		int rowsAffected = resolver.update(DataProvider.URI_ACTIVITY, cv, 
				String.format("%s = ? AND %s = ?", 
						"type", "recordId"), 
				new String[] {type, recordId});
		
		boolean rowsInserted = false;
		// Update first and insert only when no row matched, so each type/recordId pair keeps a
		// single activity row. The insert's row id is not checked, so this branch reports true
		// even if the insert fails. A negative count returns false.
		if (rowsAffected == 0) {
			insertItem(type, recordId, timestamp);
			rowsInserted = true;
		} else if (rowsAffected > 0) {
			updateStoredContact(recordId);
			rowsInserted = true;
		}
		
		return rowsInserted;
	}
	
	/**
	 * Mark a contact data as dirty
	 * @param phone phone number to search for
	 */
	public final void updateStoredContact(String phone) {
		ContentValues cv = new ContentValues(1);
		cv.put("dirty", 1);
		Cursor cur = null;
		try {
			cur = mContext.getContentResolver().query(
					DataProvider.URI_ALL_CONTACTS,
					new String[] {"phone_id"},
					"cn_phone = ? OR phone = ?",
					new String[] {phone, phone},
					null);
			
			int rowUpdated = 0;
			// Only the first contact matching either phone form is marked dirty.
			if (cur != null && cur.moveToNext()) {
				long phoneId = cur.getLong(0);
				rowUpdated = resolver.update(DataProvider.URI_CONTACTS_DATA, cv, 
						"phone_id = " + phoneId, null);
			}
			
			// The sync check runs only when a contact row was actually marked dirty.
			if (rowUpdated > 0) {
				long lastSyncTime = SharedPrefrencesUtils.getLongSharedPreferences(mContext, "contacts_last_sync");
				long currentTime = System.currentTimeMillis();
				long deltaTime = 0;
				
				// If the clock is earlier than the stored sync time, deltaTime stays 0 and no sync
				// is fired.
				if(currentTime >= lastSyncTime) {
					deltaTime = currentTime - lastSyncTime;
				}
				
				// Convert milliseconds to seconds before comparing with ONE_DAY_DURATION.
				deltaTime = deltaTime / 1000;
				
				// A sync fires only when at least a day has passed. For example, a gap of
				// 90,000,000 ms is 90,000 s, which is at least 86,400, so the sync runs.
				if(ONE_DAY_DURATION <= deltaTime) {
					new SyncContacts(mContext, "0").fireSync();
					//Track the event on GA
					ReplyAll.getTracker().trackEvent(mContext, 
							GATracker.GAEvents.CONTACT_SYNC_STARTED, 
							"ActivityDataManager");
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
	
	/**
	 * 
	 * @param recordId unique identifier for the shared item's row
	 * @return shared data item, or null if the share or its group is not found
	 */
	public static DataItem getSharedDataItem(Context context, String recordId) {
		ContentResolver resolver = context.getContentResolver();
		SharedDataItem sharedDataItem = null;
		Cursor curShare = null;

		try {
			curShare = resolver.query(
					DataProvider.URI_SHARES,
					GET_SHARED_DATA_ITEM_PROJECTION,
					"_id = ?",
					new String[] {recordId},
					null);
			
			String groupName, imageUrl;
			int memCount;
			
			if (curShare != null && curShare.moveToFirst()) {
				int shareId = curShare.getInt(0);
				String type = curShare.getString(1);
				int groupId = curShare.getInt(6);
				int postId = curShare.getInt(8);
				String groupDesc = curShare.getString(9);
				long timestamp = curShare.getLong(7);
				int acted = curShare.getInt(5);
				String senderName = curShare.getString(4);
				String senderCountry = curShare.getString(2);
				String senderPhone = curShare.getString(3);
				
				Cursor curGroup = null;
				try {
					curGroup = resolver.query(DataProvider.URI_PUBLIC_GROUP_DETAILS, 
					PUBLIC_GROUP_DETAILS_PROJECTION, 
					"group_id = ?", 
					new String[] {Integer.toString(groupId)}, 
					null);
				
					// If the share's group has no details row, no item is built and null is
					// returned.
					if (curGroup != null && curGroup.moveToFirst()) {
						imageUrl = curGroup.getString(0);
						groupName = curGroup.getString(1);
						memCount = curGroup.getInt(2);
						
						sharedDataItem = new SharedDataItem();
						
						sharedDataItem.setGrpId(groupId);
						sharedDataItem.setGroup(groupName);
						sharedDataItem.setMessage(groupDesc);	//description
						sharedDataItem.setTimestamp(timestamp);
						sharedDataItem.setMemCount(memCount);
						sharedDataItem.setImage(imageUrl);
						sharedDataItem.setShareType(type);
						sharedDataItem.setShareId(shareId);
						sharedDataItem.setActed(acted);
						sharedDataItem.setSenderName(senderName);
						sharedDataItem.setSenderCountry(senderCountry);
						sharedDataItem.setSenderPhone(senderPhone);
						sharedDataItem.setPostId(postId);
						
						String displayName = null;
						// The sender's full number is formed as "+", country code and phone. For
						// example, "91" and "9876543210" give "+919876543210".
						String senderFullPhone = "+" + senderCountry + senderPhone;
						ContactDataItem cdi = Utils.findContact(context, senderFullPhone);
						
						if (cdi != null) {
							long imageResource = cdi.getImageResource();
							
							// Only positive image resource ids are applied.
							if (imageResource > 0) {
								sharedDataItem.setContactImageResource(imageResource);
							}
							displayName = cdi.getDisplayName();
						}
						
						// Fall back to the raw full number when no contact name is found.
						if (displayName == null) {
							displayName = senderFullPhone;
						}
						
						// The share texts are loaded once and cached in static fields for all
						// callers.
						if (msgInvite == null) { msgInvite = context.getString(2131099914); }
						if (msgShare == null) { msgShare = context.getString(2131099913); }
						
						String shareInfo;
						if (type.equals("invite")) {
							// Invites substitute the group name into the "$groupName" placeholder.
							// Other share types use the fixed text.
							shareInfo = displayName + " " + msgInvite.replace("$groupName", groupName);
						} else {
							shareInfo = displayName + " " + msgShare;
						}
						
						sharedDataItem.setShareInfo(shareInfo);
					}						
				} finally {
					if (curGroup != null) {
						curGroup.close();
					}
				}
			}
		} finally {
			if (curShare != null) {
				curShare.close();
			}
		}
		
		return sharedDataItem;
	}
	
	/**
	 * Retrieves and creates a public data item
	 * @param post_id the post id of the item we want to retrieve
	 * @return public data item, or null if none available
	 */
	private DataItem getPublicDataItem(String post_id) {
		PublicDataItem publicDataItem = null;
		Cursor pubCursor = null;
		
		String groupName;
		String description;
		String imageUrl;
		
		int grpId;
		int postId;
		int usrId;
		int memCount;
		long timeStamp;
		
		try {
			pubCursor = resolver.query(DataProvider.URI_PUBLIC_STREAM, 
					PUBLIC_STREAM_PROJECTION, 
					"post_id = ?",
					new String[] { post_id },
					"post_id LIMIT 1");
				
			if (pubCursor != null && pubCursor.moveToFirst()) {
				grpId = pubCursor.getInt(1);
				postId = pubCursor.getInt(3);
				usrId = pubCursor.getInt(4);
				memCount = pubCursor.getInt(8);
				description = pubCursor.getString(5);
				timeStamp = pubCursor.getLong(7);
				imageUrl = pubCursor.getString(6);
				groupName = pubCursor.getString(2);
				int replyCount = pubCursor.getInt(0);
				int favoriteCount = pubCursor.getInt(9);
				int repostCount = pubCursor.getInt(10);
				int isUserFavorite = pubCursor.getInt(11);
				
				publicDataItem = new PublicDataItem();
				
				publicDataItem.setPostId(postId);
				publicDataItem.setGrpId(grpId);
				publicDataItem.setGroup(groupName);
				publicDataItem.setMessage(description);
				publicDataItem.setTimestamp(timeStamp);
				publicDataItem.setMemCount(memCount);
				publicDataItem.setUsrId(usrId);
				publicDataItem.setImage(imageUrl);
				
				
				//TODO: set user name when exists
				publicDataItem.setUserName(groupName);		
				
				publicDataItem.setReplyCount(replyCount);
				publicDataItem.setFavoriteCount(favoriteCount);
				publicDataItem.setRepostCount(repostCount);
				publicDataItem.setUserFavoriteStatus(isUserFavorite);
			}
		} finally {
			if (pubCursor != null) {
				pubCursor.close();
			}
		}		
		
		return publicDataItem;
	}
	
	/**
	 * Retrieves the activity items to display in the activity screen.
	 * Public and private activity rows are excluded by the query.
	 * 
	 * @param lastTimestamp the last activity item which was retrieved. if less than 1, gets latest items. 
	 * Otherwise, gets items with timestamp less than this timestamp.
	 * @param limit max number of data items to get. if 0, uses the default limit
	 * @return list of data items for displaying in the activity screen
	 */
	public final List<DataItem> getActivity(long lastTimestamp, int limit) {
		if (limit == 0) {
			limit = DEFAULT_LIMIT;
		}
		Cursor activityCursor = null;
		long activityId;
	
		String type;
		String recordId;
		long timestamp;
		DataItem di;
		
		List<DataItem> activityData = new ArrayList<DataItem>();
		
		try {	
			// Values below 1 ask for the newest page. Otherwise only rows strictly older than
			// lastTimestamp are returned. Both queries exclude public and private rows and sort
			// newest first.
			if (lastTimestamp < 1) {
				//want latest items
				activityCursor = resolver.query(DataProvider.URI_ACTIVITY, 
					ACTIVITY_PROJECTION, 
					"type != ? AND " +
					"type != ?",
					new String[] {"public", "private"},
					"timestamp DESC");
			} else {
				//want older items
				activityCursor = resolver.query(DataProvider.URI_ACTIVITY, 
						ACTIVITY_PROJECTION, 
						"timestamp < ? AND " +
						"type != ? AND " +
						"type != ?",
						new String[] {Long.toString(lastTimestamp), "public", "private"},
						"timestamp DESC");
				
				//TODO: check if we actually get items older.
				String timeCondition = "timestamp < " + lastTimestamp;
			}
			
			if (activityCursor != null) {
				ContactDataItem senderContact = null;
				PrivateDataItem privateItem;
				
				if (activityCursor.moveToFirst()) {
					do {
						activityId = activityCursor.getLong(0);
						
						type = activityCursor.getString(1);
						recordId = activityCursor.getString(2);
						timestamp = activityCursor.getLong(3);
						
						di = null;
						if (type.equals("private")) {
							
							PrivateMessage latestMessageForGroup =
									pgm.getLatestMessageForGroup(recordId);
							PrivateGroup group = pgm.getGroup(recordId);
							// A missing latest message, a missing group or a group with no
							// messages yields no item, as for a deleted group.
							if (latestMessageForGroup != null && group != null && group.getTotalNoOfMessages() != 0) {
								StringBuilder sbMsg = new StringBuilder();
								StringBuilder sbSenderName = new StringBuilder();
								senderContact = Utils.findContact(
										mContext,
										latestMessageForGroup
												.getFromPhone());
								boolean fromSelf = false;
								boolean isSystem = false;
								long contactImageResource = -1;
								String stringSharedPreferences = SharedPrefrencesUtils
										.getStringSharedPreferences(
												mContext,
												"account_username");
								
								// A message counts as the user's own when its sender contains the
								// account username, a substring match rather than equality.
								if (latestMessageForGroup.getFromPhone()
										.contains(stringSharedPreferences)) {
									fromSelf = true;
									sbMsg.append(latestMessageForGroup.getMessageText());
									sbSenderName.append("me :");
								} else if (senderContact != null && senderContact.getDisplayName() != null &&
										!senderContact.getDisplayName().equals("")) {
									sbSenderName.append(senderContact.getDisplayName()).append(" : ");
									sbMsg.append(latestMessageForGroup.getMessageText());
									contactImageResource = senderContact.getImageResource();
								} else if (latestMessageForGroup.getFromPhone().contains("system")) {
									isSystem = true;
									String initiator = latestMessageForGroup
											.getInitiator();
									if (initiator != null) {
										if (initiator
												.contains(stringSharedPreferences)) {
											fromSelf = true;
										} else {
											ContactDataItem senderContact1 = Utils
													.findContact(mContext,
															initiator);
											if (senderContact1 != null && senderContact1.getDisplayName() != null &&
													!senderContact1.getDisplayName().equals("")) {
												contactImageResource = senderContact1.getImageResource();
											}
										}
									}
									sbMsg.append(latestMessageForGroup.getMessageText());
								} else {
									sbMsg.append(latestMessageForGroup
											.getMessageText());
									sbSenderName.append(latestMessageForGroup
											.getFromPhone()).append(" : ");
								}
								List<PrivateGroupMember> membersForGroup = pgm.getMembersForGroup(recordId);
								// Unread count is total messages minus read messages for the
								// group.
								int i = pgm.getTotalNoOfMessage(recordId) - pgm.getNoOfReadMessage(recordId);
								
								String name = group.getName();
								
								privateItem = new PrivateDataItem();
								privateItem.setMessage(sbMsg.toString());
								privateItem.setTimestamp(latestMessageForGroup.getClientDate());
								privateItem.setParticipants(membersForGroup);
								privateItem.setUnreadCount(i);
								privateItem.setGroup(name);
								privateItem.setGroupId(group.getId());
								privateItem.setSenderName(sbSenderName.toString());
								privateItem.setFromSelf(fromSelf);
								privateItem.setSystem(isSystem);
								// Unnamed groups with a null or single-member list show an empty
								// title. Otherwise a name is built from the members.
								if (name == null || name.equals("")) {
									if (membersForGroup == null || 
										membersForGroup.size() == 1) {
										privateItem.setAllUsers("");
									} else {
										String groupName = pgm.getGroupName(membersForGroup, 
												group.getId());
										privateItem.setAllUsers(groupName);
									}
								}
								if (contactImageResource > 0) {
									privateItem
											.setContactImageResource(contactImageResource);
								}
							} else {
								// private group deleted
								privateItem = null;
							}
							if(privateItem != null) {
								// When paging older items, a private item is also filtered on its
								// latest message's client date, not only on the activity row's
								// timestamp.
								if (lastTimestamp > 0) {
									//should show older items
									if (lastTimestamp > privateItem
											.getTimestamp()) {
										privateItem.setActivityId(activityId);
										activityData.add(privateItem);
									}
								} else {
									//should show newer items
									privateItem.setActivityId(activityId);
									activityData.add(privateItem);
								}
							}
						} else if (type.equals("public")) {
							di = getPublicDataItem(recordId);	
							if(di != null) {
								di.setActivityId(activityId);
								activityData.add(di);
							}
						} else if (type.equals("contact")) {
							String phone;
							String myPhoneNo = SharedPrefrencesUtils
									.getStringSharedPreferences(
											mContext,
											"account_username");
							
							// Contact rows for the user's own number are skipped. The check is
							// also done with dashes stripped from the stored number.
							if (myPhoneNo.contains(recordId) || myPhoneNo.replace("-", "").contains(recordId)) {
								phone = null;
							}else{
								phone = recordId;
							}

							di = null;
							if (phone != null) {
								di = Utils.findContact(mContext, phone);
								
								if (di != null) {
									// The contact is shown with the new-contact message and the
									// activity row's timestamp.
									di.setMessage(msgNewContact);
									di.setTimestamp(timestamp);
								}
							}							
							
							if(di != null) {
								di.setActivityId(activityId);
								activityData.add(di);
							}
						} else if (type.equals("share")) {
							di = getSharedDataItem(mContext, recordId);
							if (di != null) {
								di.setActivityId(activityId);
								// The share keeps the activity row's timestamp, overriding the one
								// read from the share row.
								di.setTimestamp(timestamp);
								activityData.add(di);
							}
						}
						
						// Exactly one item is added per row at most, so the size reaches the limit
						// exactly and "==" is enough. A negative limit never matches, so every
						// matching row is returned.
						if (activityData.size() == limit) {
							break;
						}
					} while (activityCursor.moveToNext());
				}
			}		
		} finally {
			if (activityCursor != null) {
				activityCursor.close();
			}
		}
		
		return activityData;
	}
	
	private static String msgInvite = null;
	private static String msgShare = null; 
	private String msgNewContact = null;
	
	private PrivateGroupManager pgm = null;

	/**
	 * Returns the number of activity items, other than public and private ones,
	 * with a timestamp after the given one
	 * @param lastupdatedActivity timestamp of the last updated activity
	 */
	public final int getActivityUnreadMsgCount(long lastupdatedActivity) {
		Cursor cur = null;
		int unread_msgs = 0;
		try {
			cur = resolver.query(DataProvider.URI_ACTIVITY, ACTIVITY_UNREAD_MSG_COUNT, 
					"timestamp > ? AND type!=\"public\" AND type!=\"private\"" , 
					new String[]{String.valueOf(lastupdatedActivity)}, null);
			if(cur !=null) {
				// The result is the number of non-public, non-private activity rows newer than the
				// given timestamp.
				unread_msgs = cur.getCount();
				/*Starts debug code to build the columns of the cursor
				 * 
				 */
				int colCount = cur.getColumnCount();
				
				if (cur.moveToFirst()) {
		            do {
		            	StringBuffer sb = new StringBuffer ();
		            	for (int i=0; i<colCount; i++) {
		            		sb.append (cur.getColumnName(i) + ": "+cur.getString(i)+" | ");
		            	}
		            } while (cur.moveToNext());
		        } 
				
				/*Ends debug code to build the columns of the cursor
				 * 
				 */
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		return unread_msgs;
	}
	
	/**
	 * Deletes older public posts and activity items
	 * @param olderThan time stamp. Delete anything older
	 * @return count of total items deleted
	 */
	public static int truncateOldPosts(Context context, long olderThan) {
		// Public posts and public activity rows are deleted separately with the same cutoff. The
		// return value is the sum of both counts.
		int deletedPosts = context.getContentResolver().delete(
				DataProvider.URI_PUBLIC_STREAM, 
				"time_stamp < ?", 
				new String[] {Long.toString(olderThan)});
		
		//delete public activity items
		int deletedActivity = context.getContentResolver().delete(
				DataProvider.URI_ACTIVITY, 
				"type = ? AND timestamp < ?",
				new String[] {"public", Long.toString(olderThan)});
		
		return deletedPosts + deletedActivity;
	}
}
