/*
 * Builds and migrates the app's local SQLite database through SQLiteOpenHelper. Ten base tables
 * are defined as SQL constants. onCreate runs them and then the same upgradeToV2 through
 * upgradeToV7 steps that onUpgrade runs, so a fresh install and an upgraded install end with the
 * same schema. onUpgrade picks a step chain from the stored version and returns; any other case
 * drops tables through clearDB and rebuilds through onCreate. The steps must run in ascending
 * order, because each one alters or replaces tables that earlier ones created. onOpen turns on
 * foreign-key enforcement for writable connections.
 */
package com.zalrebex.replyall.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrebex.replyall.utils.Utils;

public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME             = "db_reply_all_chat";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. A new
     * upgradeToVn step must then be appended to onCreate and to every branch of onUpgrade, and a
     * branch added for the previous version.
     */
    private static final int    DB_VERSION          = 7;
    
    Context mContext ;
    
	/**
	 * The database file is not opened here. onCreate or onUpgrade runs on the first
	 * getWritableDatabase or getReadableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		// A null cursor factory makes queries return the default cursor type.
		super(context, DB_NAME, null, DB_VERSION );
		mContext = context	;
	}
	
	/*** Public group details table */ 	
	private static final String PUBLIC_CHAT_DETAILS_TABLE_CREATE =
			"create table if not exists " + 
			"tble_public_group_details" + " (" +
			"_id" 		+ " integer primary key autoincrement," +
			"group_id" 	+ " integer not null, " +
			"name" 	+ " text not null, " + 
			"total_posts" 	+ " integer , " + 
			"members_count" 	+ " integer," +				
			"is_member" 	+ " integer," +						
			"description" 	+ " text , " + 
			"admin_id"  	+ " integer, " + 
			"admin" 	+ " text, " + 
			"admin_gender" 	+ " text, " + 
			"admin_location" 	+ " text, " + 
			"admin_birth" 	+ " long, " + 
			"admin_image_url" 	+ " text, " + 
			"image_url" 		+ " text , " + 
			"status" 		+ " integer);";
	
	/*** Public chat log table */ 	
	private static final String PUBLIC_CHAT_TABLE_CREATE = 
            "create table if not exists " + 
            "tbl_public_chat_logs" + " ("  +
            "_id" 			+ " integer primary key autoincrement, " +
            "group_id" 	+ " integer not null, " +
            "post_id" 		+ " integer not null, " +
            "msg_from"    		+ " integer null, " +
            "reply_count" 	+ " integer," +
            "members_count" 	+ " integer," +
            "name"    		+ " text not null, " +
            "msg" 		+ " text not null, " +
            "time_stamp" 	+ " long not null, " +
    		"image_url"   	+ " text, " +
    		" UNIQUE (" + "post_id" + "));";
	
	/*** Public last visit table */ 	
	private static final String PUBLIC_LAST_VISIT_TABLE_CREATE = 
            "create table if not exists " + 
         		   "tbl_public_last_visit" + " ("  +
         		   "_id" 				+ " integer primary key autoincrement, " +
         		   "last_visit" + " long, " +
         		   "public_unread_count" + " integer);";
	
	
	/**
	 * Key/value store with the key as primary key, so a plain insert of an existing key fails
	 * unless the caller replaces or updates instead.
	 */
	private static final String CREATE_PROFILE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " +
					"profile" +
					"(" +
					"key" 	+ " TEXT PRIMARY KEY, " +
					"value" 	+ " TEXT" +
					")";
	
        /**
         * ON CONFLICT IGNORE drops a second row with the same timestamp and groupId without an
         * error. For example, two shares at timestamp 1000 in group 5 keep only the first row.
         * NULL timestamps count as distinct, so they never collide.
         */
        private static final String CREATE_RESHARES_TABLE =
                        "CREATE TABLE IF NOT EXISTS " +
                                        "shares" +
                                        "(" +
                                        "_id"  + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "type" + " TEXT NOT NULL, " +                            
                                        "timestamp" 	+ " LONG, " +
                                        "post_id"      	+ " INTEGER, " +
                                        "message"   	+ " TEXT, " +
                                        "sender_name"     	+ " TEXT, " +
                                        "sender_image_url"  	+ " TEXT, " +
                                        "sender_country"  	+ " TEXT, " +
                                        "sender_phone"    	+ " TEXT, " +
                                        "sender_location" 	+ " TEXT, " +
                                        "sender_medium"      	+ " TEXT, " +
                                        "groupId"     	+ " INTEGER NOT NULL, " +
                                        "acted"     	+ " INTEGER, " +
                                        "UNIQUE (" + "timestamp" + ", " + 
                                                        "groupId" + 
                                                        ") ON CONFLICT IGNORE" +
                                        ")";
	 /**
	  * LONG contains no INT, so SQLite gives timestamp NUMERIC affinity, which still stores whole
	  * numbers as integers.
	  */
	 private static final String CREATE_LAST_NOTIFICATION_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " +
					 "activity" +
					 "(" +
					 "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +					 
					 "type" + " TEXT NOT NULL, " +					 
					 "timestamp" 	+ " LONG, " +
					 "recordId" 	+ " TEXT" +
					 ")";
	 /**
	  * upgradeToV7 empties this table on every run, and clearDB never drops it.
	  */
	 private static final String CREATE_LOCATION_TABLE = 
			 "CREATE TABLE IF NOT EXISTS " +
					 "location" +
					 "(" +
					 "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +					 
					 "name" 	+ " TEXT" +
					 ")";
	 
	 /**
	  * The Private groups table
	  */
     private static final String CREATE_PRIVATE_GROUPS_TABLE = 
             "CREATE TABLE IF NOT EXISTS " +
                            "private_groups" +
                            "(" +
                            "_id" + " TEXT PRIMARY KEY, " +                                         
                            "roomId" + " TEXT, " +                                            
                            "createDate" + " LONG NOT NULL, " +
                            "clientCreateDate" + " LONG NOT NULL, " +
                            "membersUrl" + " TEXT NOT NULL, " +
                            "messagesUrl"     + " TEXT NOT NULL, " +
                            "lastMsgTimeStamp"      + " LONG NOT NULL, " +
                            "groupName"        + " TEXT, " +
                            "totalMessages"     + " INTEGER NOT NULL DEFAULT 0, " +
                            "noOfReadMessages"     + " INTEGER NOT NULL DEFAULT 0, " +
                            "type"      + " TEXT NOT NULL " +
                            ")";
	 /**
     * The Private groups members table
     */	 
	 private static final String CREATE_PRIVATE_GROUPS_MEMBERS_TABLE = 
             "CREATE TABLE IF NOT EXISTS " +
                    "private_members" +
                    "(" +
                    "roomId"           + " TEXT NOT NULL, " +              
                    "phone"             + " TEXT NOT NULL, " +              
                    "isCreator"        + " INTEGER DEFAULT 0, " +                                                  
                    "status"             + " TEXT, " +
                    "joinDate"         + " LONG, " +
                    "PRIMARY KEY(" +
                            "roomId" + "," + "phone" +
                    "),FOREIGN KEY(" + 
                            "roomId" + ") REFERENCES "+ "private_groups" +"(" + "_id" +") ON DELETE CASCADE" +
                    ")";
	 /**
	  * clientId is INTEGER PRIMARY KEY, so it aliases the rowid and is the local key. _id is
	  * nullable and not unique here. Deleting a private_groups row cascades to its messages only
	  * while foreign keys are enforced.
	  */
	 private static final String CREATE_PRIVATE_CHATS_TABLE = 
             "CREATE TABLE IF NOT EXISTS " +
                    "private_messages" +
                    "(" +
                    "_id"         + " TEXT , " +
                    "roomId"           + " TEXT NOT NULL, " +
                    "createDate"      + " LONG , " +                                                                      
                    "clientCreateDate"       + " LONG NOT NULL, " +                                                                      

                    "fromPhone"             + " TEXT NOT NULL, " +              
                    "text"            + " TEXT NOT NULL, " +
                    "type"         + " TEXT DEFAULT 'message', " + 
                    "initiator"            + " TEXT, " +
                    "status"         + " TEXT DEFAULT 'SUCCESS', " + 
                    "retryCount"          + " INTEGER NOT NULL DEFAULT 0, " +
                    "clientId"             + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    
                    "FOREIGN KEY(" + 
                        "roomId" + ") REFERENCES "+ "private_groups" +"(" + "_id" +") ON DELETE CASCADE" +
                    ")";
	 
	 
	@Override
	public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) 
        {
			db.execSQL("PRAGMA foreign_keys=ON;");       
        }
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {

		// The base tables must exist before the upgrade steps run, because upgradeToV2 alters
		// private_messages and upgradeToV6 alters tbl_public_chat_logs.
		Log.i("upgrade", "onCreate");
		db.execSQL(PUBLIC_CHAT_DETAILS_TABLE_CREATE);
		db.execSQL(PUBLIC_CHAT_TABLE_CREATE);
		db.execSQL(PUBLIC_LAST_VISIT_TABLE_CREATE);
		db.execSQL(CREATE_PROFILE_TABLE);
		db.execSQL(CREATE_RESHARES_TABLE);
		db.execSQL(CREATE_LAST_NOTIFICATION_TABLE);               		               		   
		db.execSQL(CREATE_LOCATION_TABLE);
		db.execSQL(CREATE_PRIVATE_GROUPS_TABLE);
		db.execSQL(CREATE_PRIVATE_GROUPS_MEMBERS_TABLE);
		db.execSQL(CREATE_PRIVATE_CHATS_TABLE);
		
		// Fresh installs replay every migration. all_contacts is created by V2, widened by V4,
		// then dropped and rebuilt by V7. The emoticon and contacts_data tables come from V3,
		// shared_preferences from V5 and media_file_info from V6.
		upgradeToV2(db);
		upgradeToV3(db);
		upgradeToV4(db);
		upgradeToV5(db);
		upgradeToV6(db);
		upgradeToV7(db);
		Utils.logString("DBA", "onCreate", false, "tables created");
	}


	/**
	 * SQLiteOpenHelper wraps this call in a transaction and records the new version only if it
	 * returns normally. An ALTER that throws therefore rolls back, and the same upgrade is retried
	 * on the next open.
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		Log.i("upgrade", "Database Version::  oldVersion: " + oldVersion + "  newVersion: " + newVersion);

		if(oldVersion == newVersion)
		{
			Log.i("upgrade", "Database Version " + newVersion + ": No update required.");
		}
		else if(newVersion > oldVersion)
		{
			// Each branch runs every step newer than oldVersion in ascending order, then returns
			// so the rebuild below is skipped. For example, stored version 4 with DB_VERSION 7
			// runs upgradeToV5, upgradeToV6 and upgradeToV7.
			if(oldVersion == 1)
			{
				// Upgrade from Version 1 to 2, 3, 4, 5, 6 and 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V2 , V3, V4, V5 and V6.");

				upgradeToV2(db);
				upgradeToV3(db);
				upgradeToV4(db);
				upgradeToV5(db);
				upgradeToV6(db);
				upgradeToV7(db);
				return;


			}
			else if(oldVersion == 2)
			{
				// Upgrade from Version 2 to 3, 4, 5, 6 and 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V3, V4, V5 and V6.");

				upgradeToV3(db);
				upgradeToV4(db);
				upgradeToV5(db);
				upgradeToV6(db);
				upgradeToV7(db);
				return;

			}
			else if(oldVersion == 3)
			{
				// Upgrade from Version 3 to 4, 5, 6 and 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V4, V5 and V6");

				upgradeToV4(db);
				upgradeToV5(db);
				upgradeToV6(db);
				upgradeToV7(db);
				return;

			}
			else if(oldVersion == 4)
			{
				// Upgrade from Version 4 to 5, 6 and 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V5 and V6");

				upgradeToV5(db);
				upgradeToV6(db);
				upgradeToV7(db);
				return;

			}
			else if(oldVersion == 5)
			{				
				// Upgrade from Version 5 to 6 and 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V6");

				upgradeToV6(db);
				upgradeToV7(db);
				return;

			}
			else if(oldVersion == 6)
			{				
				// Upgrade from Version 6 to 7
				Log.i("upgrade", "Database Version " + newVersion + ": Updating tables V7");
				// From version 6 only the V7 step is pending: the all_contacts rebuild, the
				// contacts_data and location wipes, and the three new chat-log columns.
				upgradeToV7(db);
				return;
			}
		}

		// Lets skip upgrades if some how we get some unexpected case and just create the new db.
		clearDB(db);
		// Reached for any case not returned above. clearDB drops most tables, but shares,
		// activity, location and shared_preferences stay, and CREATE IF NOT EXISTS keeps their
		// rows. The location rows are then wiped by upgradeToV7 inside onCreate.
		onCreate(db);

	}

	/**
	 * Adds all_contacts and two delivery columns to private_messages. It runs both on upgrade and
	 * inside onCreate.
	 */
	private static void upgradeToV2( SQLiteDatabase db)
	{
		Log.i("upgrade", "upgradeToV2");

		/**
		 * Drop the emoticon tables if it already exists. 
		 */
		try
		{
			// DROP IF EXISTS makes these no-ops when the tables are absent. Any error is logged
			// rather than rethrown, so the rest of the step still runs.
			String DROP_PRIVATE_EMOTICONS_TABLE 	= 	"DROP TABLE IF EXISTS " + "tble_private_emoticons";
			String DROP_PRIVATE_EMOTICON_DATA_TABLE	= 	"DROP TABLE IF EXISTS " + "tble_private_emoticon_data";
			String DROP_PRIVATE_EMOTICON_NS_TABLE 	= 	"DROP TABLE IF EXISTS " + "tble_private_emoticon_namespace_info";
			String DROP_PRIVATE_EMOTICON_SETS_TABLE	=	"DROP TABLE IF EXISTS " + "tble_private_emoticon_sets_info";

			db.execSQL(DROP_PRIVATE_EMOTICONS_TABLE);
			db.execSQL(DROP_PRIVATE_EMOTICON_DATA_TABLE);
			db.execSQL(DROP_PRIVATE_EMOTICON_NS_TABLE);
			db.execSQL(DROP_PRIVATE_EMOTICON_SETS_TABLE);
		}
		catch (Exception e)
		{
			e.getStackTrace();
			Utils.logString("DatabaseHelper", "onUpgradeV2()", true, e.getMessage());
			Log.i("upgrade", e.toString());
		}


		// This layout is only an intermediate one. upgradeToV4 adds columns to it and upgradeToV7
		// drops and recreates it with a different column set.
		String CREATE_ALL_CONTACTS_TABLE = "";

		CREATE_ALL_CONTACTS_TABLE = 
				"CREATE TABLE IF NOT EXISTS " +
						"all_contacts" +
						"(" +
						"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"name" 		+ " TEXT, " +
						"contact_id" + " INTEGER, " +
						"phone_id" 	+ " INTEGER, " +
						"valid_phone" + " TEXT, " +
						"cn_phone" + " TEXT, " +
						"phone" 		+ " TEXT, " +
						"type" + " TEXT, " +						
						"is_valid" 	+ " TEXT, " +						
						"country"  + " INTEGER, " +
						"pub_sms_view" + " TEXT, " +
						"pub_app_view" + " TEXT, " +
						"pub_other_view" + " TEXT, " +
						"pri_ptp_view" + " TEXT, " +
						"pri_grp_view" + " TEXT, " +
						"pri_nreach_view" + " TEXT, " +
						"is_dnd"      + " TEXT, " +
						"is_opted_in_gs" + " TEXT, " +
						"is_app_user" 	+ " TEXT, " +
						"is_following_user" + " TEXT, " +
						"is_gs_user" 	+ " TEXT, " +
						"is_owner_following" + " TEXT, " +
						"is_indian"	+ " TEXT, " +
						"group_id" 	+ " INTEGER, " +
						"group_name" + " TEXT, " +
						"description" + " TEXT, " +
						"group_image_url" + " TEXT, " +
						"user_id"    + " INTEGER, " +
						"join_time"   + " INTEGER, " +
						"user_device"   + " TEXT, " +
						"display_users"  + " INTEGER " +
						")";

		db.execSQL(CREATE_ALL_CONTACTS_TABLE);

		// ADD COLUMN leaves existing rows NULL in the new column. It throws if the column already
		// exists, so this step can run only once against a given private_messages table.
		String private_alter = "ALTER TABLE " + "private_messages" + " ADD COLUMN " + "deliveryStatus"  + " INTEGER";
		db.execSQL(private_alter);
		
		private_alter = "ALTER TABLE " + "private_messages" + " ADD COLUMN " + "ackd"  + " INTEGER";
		db.execSQL(private_alter);

	}

	/**
	 * Drops and then recreates the four emoticon tables. Any emoticon rows present when this step
	 * runs are discarded, and the tables come back empty.
	 */
	private static void upgradeToV3(SQLiteDatabase db) 
	{		
		Log.i("upgrade", "upgradeToV3");
		try
		{
			// The same drops as in upgradeToV2, again wrapped so that a failure is only logged.
			String DROP_PRIVATE_EMOTICONS_TABLE 	=	"DROP TABLE IF EXISTS " + "tble_private_emoticons";
			String DROP_PRIVATE_EMOTICON_DATA_TABLE	= 	"DROP TABLE IF EXISTS " + "tble_private_emoticon_data";
			String DROP_PRIVATE_EMOTICON_NS_TABLE 	= 	"DROP TABLE IF EXISTS " + "tble_private_emoticon_namespace_info";    				
			String DROP_PRIVATE_EMOTICON_SETS_TABLE	=	"DROP TABLE IF EXISTS " + "tble_private_emoticon_sets_info";
			
			db.execSQL(DROP_PRIVATE_EMOTICONS_TABLE);
    		db.execSQL(DROP_PRIVATE_EMOTICON_DATA_TABLE);
    		db.execSQL(DROP_PRIVATE_EMOTICON_NS_TABLE);    		
    		db.execSQL(DROP_PRIVATE_EMOTICON_SETS_TABLE);
    	
		}
		catch (Exception e)
		{
			e.getStackTrace();
			Utils.logString("DatabaseHelper", "onUpgradeV3() ", true, e.getMessage());
			Log.i("upgrade", e.toString());
		}

		String CREATE_PRIVATE_EMOTICONS_TABLE = "";

		/**
		 * 	Table to store the emoticons. 
		 * */
		CREATE_PRIVATE_EMOTICONS_TABLE =
				"CREATE TABLE IF NOT EXISTS " +
						"tble_private_emoticons" +
						"(" +
						"_id" 				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"emoticon_id"    + " TEXT NOT NULL, " +
						"sms_rep"        + " TEXT, " +
						"base_64"        + " TEXT NOT NULL, " +
						"namespace"      + " TEXT NOT NULL, " +
						"sets"        	+ " TEXT NOT NULL, " +
						"img_url"      	+ " TEXT," +
						"rank"      		+ " TEXT, " +
						"h"        	+ " TEXT, " +
						"v"        	+ " TEXT" +
						")";

		/**
		 * 	Table to store the emoticon text with the emoticon ID.  
		 * */
		String CREATE_PRIVATE_EMOTICONS_DATA_TABLE = 
				"CREATE TABLE IF NOT EXISTS " +
						"tble_private_emoticon_data" +
						"(" +
						"_id" 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"emoticon_id"     + " TEXT NOT NULL, " +
						"emot_txt"    + " TEXT NOT NULL, " +
						"emot_txt_seq" + " INTEGER NOT NULL DEFAULT 0 " +
						")";

		/**
		 * 	Table to store the emoticon namespaces. 
		 * */
		String CREATE_PRIVATE_EMOTICONS_NS_INFO_TABLE = 
				"CREATE TABLE IF NOT EXISTS " +
						"tble_private_emoticon_namespace_info" +
						"(" +
						"_id" 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"namespace" 	 + " TEXT NOT NULL, " +
						"author"   	 + " TEXT NOT NULL, " +
						"status"        + " TEXT NOT NULL, " +
						"lastUpdated"  + " INTEGER " +
						")";	


		/**
		 * 	Table to store the emoticon sets. 
		 * */
		String CREATE_PRIVATE_EMOTICONS_SETS_INFO_TABLE = 
				"CREATE TABLE IF NOT EXISTS " +
						"tble_private_emoticon_sets_info" +
						"(" +
						"_id" 				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						"set_id"    + " TEXT NOT NULL, " +
						"namespace"	+ " TEXT NOT NULL, " +
						"price"   	+ " TEXT NOT NULL, " +
						"description"  + " TEXT NOT NULL, " +
						"name"   	+ " TEXT NOT NULL, " +
						"img"   	+ " TEXT NOT NULL, " +
						"img_url" + " TEXT NOT NULL " +							
						")";

		// Holds contact rows with version numbers, a dirty flag and a sync flag, both defaulting
		// to 0. upgradeToV7 later deletes all its rows but keeps the table.
		String CREATE_ALL_CONTACTS_DATA_TABLE = 	"CREATE TABLE IF NOT EXISTS " +
				"contacts_data" + 
				"("+
				"_id"         		          + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"contact_id"       + " INTEGER, " +
				"phone_id"         + " INTEGER, " +
				"raw_contact_id"      + " INTEGER, " +
				"name"             + " TEXT, " +
				"phone"            + " TEXT, " +
				"phone_type"       + " TEXT, " +
				"email"            + " TEXT, " +
				"phone_version"    + " INTEGER, " +
				"raw_contact_version"      + " INTEGER, " +
				"dirty"            + " INTEGER NOT NULL DEFAULT 0, " +
				"sync"     		  + " INTEGER NOT NULL DEFAULT 0 " +
				")";
		

		/**
		 * 	adding Emoticon table to DB. 
		 * */
		db.execSQL(CREATE_PRIVATE_EMOTICONS_TABLE);

		/**
		 * 	adding Emoticon data table to DB. 
		 * */
		db.execSQL(CREATE_PRIVATE_EMOTICONS_DATA_TABLE);

		/**
		 * 	adding Emoticon NS table to DB. 
		 * */
		db.execSQL(CREATE_PRIVATE_EMOTICONS_NS_INFO_TABLE);

		/**
		 * 	adding Emoticon Sets table to DB. 
		 * */
		db.execSQL(CREATE_PRIVATE_EMOTICONS_SETS_INFO_TABLE);
		
		// Network contacts.
		db.execSQL(CREATE_ALL_CONTACTS_DATA_TABLE);
		
	}

	/**
	 * Adds sync-tracking columns to the all_contacts layout created by upgradeToV2. None of these
	 * ALTERs is wrapped, so a duplicate column aborts the whole upgrade.
	 */
	private static void upgradeToV4(SQLiteDatabase db) {
		Log.i("upgrade", "upgradeToV4");
		// SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given. Existing
		// rows receive 0.
		String contacts_sync_alter = "ALTER TABLE " + "all_contacts" + " ADD COLUMN " +  "has_data" + " INTEGER NOT NULL DEFAULT 0 ";
		db.execSQL(contacts_sync_alter);
		
		contacts_sync_alter = "ALTER TABLE " + "all_contacts" + " ADD COLUMN " +  "sync" + " INTEGER NOT NULL DEFAULT 0 ";
		db.execSQL(contacts_sync_alter);
		
		contacts_sync_alter = "ALTER TABLE " + "all_contacts" + " ADD COLUMN " +  "dirty" + " INTEGER NOT NULL DEFAULT 0 ";
		db.execSQL(contacts_sync_alter);
		
		// Nullable, so existing rows get NULL.
		contacts_sync_alter = "ALTER TABLE " + "all_contacts" + " ADD COLUMN " +  "user_real_name" + " TEXT ";
		db.execSQL(contacts_sync_alter);
		
	}

	/**
	 * A second key/value store keyed by a TEXT primary key. IF NOT EXISTS makes rerunning
	 * harmless.
	 */
	private static void upgradeToV5(SQLiteDatabase db) {
		Log.i("upgrade", "upgradeToV5");
		String CREATE_SHARED_PREFERENCES_TABLE = "" +
		                "CREATE TABLE IF NOT EXISTS " +
		                        "shared_preferences" +
		                        "(" +
		                        "_id" + " TEXT PRIMARY KEY, " +
		                        "value"     + " TEXT " +
		                        ")";
		db.execSQL(CREATE_SHARED_PREFERENCES_TABLE);		
	}

	
	/**
	 * Rebuilds media_file_info from scratch and indexes it, then extends the public chat log
	 * table.
	 */
	private static void upgradeToV6(SQLiteDatabase db) {
		
		Log.i("upgrade", "upgradeToV6");
		
		try
		{
			// Dropping first means any existing media rows are lost. A drop failure is logged and
			// the CREATE below still runs, but IF NOT EXISTS would then keep the old table layout.
			db.execSQL("DROP TABLE IF EXISTS " + "media_file_info");
		}
		catch (Exception e)
		{
			Utils.logString("DatabaseHelper", "onUpgradeV6()", true, e.getMessage());
		}
		
		// One builder is reused for five statements. Each delete(0, length) empties it so the next
		// statement does not get appended to the previous one.
		StringBuilder SQL_MEDIA_INFO_TABLE = new StringBuilder();

		// UNIQUE with ON CONFLICT IGNORE silently skips an insert whose serverId is already
		// stored. Rows with a NULL serverId never conflict with each other.
		SQL_MEDIA_INFO_TABLE.append("CREATE TABLE IF NOT EXISTS ").append("media_file_info") 	
		.append("(")
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append("type").append(" INTEGER NOT NULL, ")
		.append("file").append(" TEXT NOT NULL, ")
		.append("fileInfo").append(" TEXT, ")
		.append("msgType").append(" INTEGER, ")
		.append("msgGrpId").append(" TEXT, ")
		.append("msgId").append(" INTEGER, ")	
		.append("status").append(" INTEGER NOT NULL, ")
		.append("serverId").append(" TEXT ")		
		.append(", UNIQUE (").append("serverId").append(") ON CONFLICT IGNORE")
		.append(")");		
		db.execSQL(SQL_MEDIA_INFO_TABLE.toString());

		SQL_MEDIA_INFO_TABLE.delete(0, SQL_MEDIA_INFO_TABLE.length());		
		// Indexes on fileInfo and msgGrpId speed lookups by those columns; neither index enforces
		// uniqueness.
		SQL_MEDIA_INFO_TABLE.append("CREATE INDEX IF NOT EXISTS ").append("MI_FILE_INFO").append(" ON ").
		append("media_file_info").append(" ( ").append("fileInfo").append(" )");		
		db.execSQL(SQL_MEDIA_INFO_TABLE.toString());

		SQL_MEDIA_INFO_TABLE.delete(0, SQL_MEDIA_INFO_TABLE.length());	
		SQL_MEDIA_INFO_TABLE.append("CREATE INDEX IF NOT EXISTS ").append("MI_MSG_GRP_ID").append(" ON ").
		append("media_file_info").append(" ( ").append("msgGrpId").append(" )");		
		db.execSQL(SQL_MEDIA_INFO_TABLE.toString());

		SQL_MEDIA_INFO_TABLE.delete(0, SQL_MEDIA_INFO_TABLE.length());	
		// Indexes private_messages._id, which has no uniqueness or key of its own, so lookups by
		// that column avoid a full scan.
		SQL_MEDIA_INFO_TABLE.append("CREATE INDEX IF NOT EXISTS ").append("PRIV_MSG_SERVER_ID").append(" ON ").
		append("private_messages").append(" ( ").append("_id").append(" )");
		db.execSQL(SQL_MEDIA_INFO_TABLE.toString());		
		
		SQL_MEDIA_INFO_TABLE.delete(0, SQL_MEDIA_INFO_TABLE.length());	
		// NOT NULL DEFAULT 0 fills 0 into every existing chat-log row.
		SQL_MEDIA_INFO_TABLE.append("ALTER TABLE ").append("tbl_public_chat_logs").append(" ADD COLUMN ").
		append("originator_group_id").append(" INTEGER NOT NULL DEFAULT 0 ");
		db.execSQL(SQL_MEDIA_INFO_TABLE.toString());
	}
	
	/**
	 * Replaces the contacts schema, empties two tables and adds counters to the public chat log
	 * table. It runs last in every chain.
	 */
	private static void upgradeToV7( SQLiteDatabase db)
	{
		Log.i("upgrade", "upgradeToV7");

		// Each cleanup has its own try, so a failure in one is logged and the later cleanups and
		// creates still run.
		try
		{			
			db.execSQL("DROP TABLE IF EXISTS " + "all_contacts");
		}
		catch (Exception e)
		{			
			Utils.logString("DatabaseHelper", "onUpgradeV7():: dropping ALL_CONTACTS table", true, e.getMessage());
		}

		try
		{			
			// A null where clause deletes every row but keeps the table and its columns, unlike
			// the DROP above.
			db.delete("contacts_data", null, null);
		}
		catch (Exception e)
		{			
			Utils.logString("DatabaseHelper", "onUpgradeV7():: deleting CONTACTS_DATA table", true, e.getMessage());
		}
		
		try
		{			
			db.delete("location", null, null);
		}
		catch (Exception e)
		{			
			Utils.logString("DatabaseHelper", "onUpgradeV7():: deleting LOCATION table", true, e.getMessage());
		}
		// The new layout omits several V2 columns, such as contact_id, valid_phone and country,
		// and builds has_data, sync and dirty in directly. It only takes effect because the table
		// was dropped above; otherwise IF NOT EXISTS would leave the old table.
		StringBuilder CREATE_ALL_CONTACTS_TABLE = new StringBuilder();

		CREATE_ALL_CONTACTS_TABLE.append("CREATE TABLE IF NOT EXISTS " ).append("all_contacts").append("(")		
		.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		.append("name").append(" TEXT, ")
		.append("phone_id").append(" INTEGER, ")
		.append("phone").append(" TEXT, ")
		.append("cn_phone").append(" TEXT, ")
		.append("type").append(" TEXT, ")						
		.append("is_valid").append(" TEXT, ")
		.append("user_real_name").append(" TEXT, ")
		.append("is_app_user").append(" TEXT, ")									
		.append("pub_sms_view").append(" TEXT, ")
		.append("pub_app_view").append(" TEXT, ")
		.append("pub_other_view").append(" TEXT, ")
		.append("pri_ptp_view").append(" TEXT, ")
		.append("pri_grp_view").append(" TEXT, ")
		.append("pri_nreach_view").append(" TEXT, ")
		.append("is_following_user").append(" TEXT, ")		
		.append("is_owner_following").append(" TEXT, ")		
		.append("group_id").append(" INTEGER, ")
		.append("group_name").append(" TEXT, ")
		.append("description").append(" TEXT, ")
		.append("group_image_url").append(" TEXT, ")				
		.append("display_users").append(" INTEGER, ")
		.append("has_data").append(" INTEGER NOT NULL DEFAULT 0, ")
		.append("sync").append(" INTEGER NOT NULL DEFAULT 0, ")
		.append("dirty").append(" INTEGER NOT NULL DEFAULT 0  ")
		.append(")");

		db.execSQL(CREATE_ALL_CONTACTS_TABLE.toString());
		
		// These columns have no NOT NULL, but the default still fills 0 into existing rows. Each
		// ALTER throws if rerun against a table that already has the column.
		String public_group_alter = "ALTER TABLE " + "tbl_public_chat_logs" + " ADD COLUMN " +  "favorite_count" + " INTEGER DEFAULT 0 ";
		db.execSQL(public_group_alter);
		
		public_group_alter = "ALTER TABLE " + "tbl_public_chat_logs" + " ADD COLUMN " +  "repost_count" + " INTEGER DEFAULT 0 ";
		db.execSQL(public_group_alter);
		
		public_group_alter = "ALTER TABLE " + "tbl_public_chat_logs" + " ADD COLUMN " +  "is_user_favorite" + " INTEGER DEFAULT 0 ";
		db.execSQL(public_group_alter);
		
	}
	
	
	/**
	 * Drops and rebuilds the schema on a database the caller already holds open. A null db does
	 * nothing.
	 */
	public final void reCreateDB(SQLiteDatabase db)
	{
		try 
		{
			if (db != null)
			{	
				clearDB(db);
				onCreate(db);		
			}       	
		}
		catch(SQLException exception)
		{
			Log.e("upgrade", "SQL Exception in recreating DB", exception);
		}
		catch ( Exception e)
		{
			Log.e("upgrade", "Error in recreating DB", e);
		}			
	}
	/**
	 * Drops the chat, private, emoticon, contacts and media tables. shares, activity, location and
	 * shared_preferences are left in place.
	 */
	private static void clearDB(SQLiteDatabase db) {
		// All drops share one try, so the first failing drop skips every drop after it; the error
		// is logged and not rethrown.
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + "tble_public_group_details");
			db.execSQL("DROP TABLE IF EXISTS " + "tbl_public_chat_logs");
			db.execSQL("DROP TABLE IF EXISTS " + "tbl_public_last_visit");
			db.execSQL("DROP TABLE IF EXISTS " + "profile");			
			// When foreign keys are enforced, dropping the parent first deletes its rows, which
			// cascades into private_members and private_messages before those tables are dropped.
			db.execSQL("DROP TABLE IF EXISTS " + "private_groups");            
            db.execSQL("DROP TABLE IF EXISTS " + "private_members");
            db.execSQL("DROP TABLE IF EXISTS " + "private_messages");
            
            db.execSQL("DROP TABLE IF EXISTS " + "tble_private_emoticons");
    		db.execSQL("DROP TABLE IF EXISTS " + "tble_private_emoticon_data");
    		db.execSQL("DROP TABLE IF EXISTS " + "tble_private_emoticon_namespace_info");
    		db.execSQL("DROP TABLE IF EXISTS " + "tble_private_emoticon_sets_info");
    		db.execSQL("DROP TABLE IF EXISTS " + "all_contacts");
    		db.execSQL("DROP TABLE IF EXISTS " + "contacts_data");
    		db.execSQL("DROP TABLE IF EXISTS " + "media_file_info");
		}
		catch (Exception e)
		{
			e.getStackTrace();
			Utils.logString("DatabaseHelper", "onUpgrade()", true, e.getMessage());
		}
	}

}
