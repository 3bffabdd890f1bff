/*
 * Downloads emoticon data from a server and stores it through content provider tables. Callers use
 * either startService overload: the first starts a full sync at most once every two hours, and the
 * second requests a single set. Each intent runs onHandleIntent on the service's worker thread. It
 * builds the two request URLs, fetches the list of sets and keeps the installed ones, then fetches
 * each set's emoticons. It parses the namespaces and upserts the namespace info, set info,
 * emoticons and text rows. All the static helpers share mContext and the URL fields, so onCreate
 * must run before any of them.
 */
package com.zalrebex.replyall.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.EmotePackage;
import com.zalrebex.gupshup.sync.gson.EmoteSets;
import com.zalrebex.gupshup.sync.gson.Emoticon;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.UtilsEmoticons;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmoticonService extends IntentService
{
    private static final String TAG = "EmoticonService";

    /**
     * Application context set in onCreate; the static parsing and storing methods use it for
     * preferences, broadcasts and the content resolver.
     */
    private static Context mContext;

    /**
     * Public flag that is true between the start and complete broadcasts of a sync; a new intent
     * is skipped while it is set.
     */
    public static boolean isEmoteSyncing = false;
    
    /**
     * Base URLs read from Configuration in onCreate; onHandleIntent appends res and token
     * parameters to them in place.
     */
    private static String URL_EMOTICON = null;
    private static String URL_EMOTICON_SETS = null;
    
    /**
     * Start time of the last throttled sync in epoch milliseconds. The initial -1 lets the first
     * call through, and as a static field it lasts only as long as the process.
     */
    private static long prevSyncTime = -1; 

    public EmoticonService()
    {
        super("EmoticonService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mContext = getApplicationContext();
        URL_EMOTICON = Configuration.getGupShupEmoticonUrl();
        URL_EMOTICON_SETS = Configuration.getGupShupEmoticonAllSetsUrl();
    }

    /**
     * Requests a full sync of all installed sets, throttled by prevSyncTime.
     */
    public static void startService(Context context)
    {
    	long currentTime = System.currentTimeMillis();
		
    	// Start a new sync only if the previous one started at least two hours ago
    	if(currentTime - prevSyncTime >= 7200000L) {
    		prevSyncTime = currentTime;
    		Intent intent = new Intent(context, EmoticonService.class);
    		context.startService(intent);
    	}
    	
    }
    
    /**
     * Requests a sync of one set with no throttling; onHandleIntent then skips the set list
     * request.
     */
    public static void startService(Context context, String set_id)
    {
		Intent intent = new Intent(context, EmoticonService.class);
		intent.putExtra("set_id", set_id);
		context.startService(intent);
    }

    /**
     * This method performs two basic operations
     * 	1. Get all sets from server and find out which of them are installed. 
     * 		(those carrying both an 'installed' and an 'id' field)
     * 	2. Request for emoticons for all those sets. 
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The flag is cleared only after the complete broadcast, so only one intent does the work
        // at a time.
        if(!isEmoteSyncing) {
        	isEmoteSyncing = true;
            mContext.sendBroadcast(new Intent("com.zalrebex.emoticons.events.update_started"));
            	
            String res = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "res");
            // When a resolution preference exists, the URLs are rebuilt from Configuration before
            // res is appended, which drops parameters added by earlier intents.
            if(!TextUtils.isEmpty(res)) {
                URL_EMOTICON = Configuration.getGupShupEmoticonUrl();
                URL_EMOTICON_SETS = Configuration.getGupShupEmoticonAllSetsUrl();
                URL_EMOTICON += "&res="+res;
                URL_EMOTICON_SETS += "&res="+res;
            }
                
            String token = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token");
            // The token is appended only when the intent carries no "emote_id" extra and the
            // stored token is non-empty.
            if (!intent.hasExtra("emote_id") && token != null && !TextUtils.isEmpty(token)) {
                URL_EMOTICON += "&token="+token;
                URL_EMOTICON_SETS += "&token="+token;
            }
                
            String set_id = null;
            if(intent.hasExtra("set_id"))
            	set_id = intent.getStringExtra("set_id");
                
            String[] installedSets;
            if(set_id != null) {
            	installedSets = new String[1];
            	installedSets[0] = set_id;                	
            }
            else {
            	String response_sets = null;
            	// An OutOfMemoryError leaves response_sets null. The parsers then give a null
            	// array and no set is fetched, but both broadcasts are still sent.
            	try {
            		response_sets = RestClient.synchRequest(URL_EMOTICON_SETS);
            	} catch(OutOfMemoryError ome) {
            		Log.e(TAG, "OutOfMemoryError in fetching Emoticon sets: ", ome);
            	}

            	// Turns the response into the "sets" array and then into the ids of installed
            	// sets. Either step may give null.
            	JSONArray jsonSets = parseSetsResponse(response_sets);
            	installedSets = parseSetsArray(jsonSets);
            }
                
            // Fetch emoticons and update in DB.
            fetchEmoticonsBySets(installedSets);
                
            // reset the map so that the updated values can be fetched
            UtilsEmoticons.resetEmoticonMaps();
                
            mContext.sendBroadcast(new Intent("com.zalrebex.emoticons.events.update_complete"));
            isEmoteSyncing = false;
        }
    }
    
    /**
     * Walks response → success → namespaces and returns the "sets" array of the first namespace
     * only. Along the way it stores the server's lastUpdated time as a string preference when it
     * is positive. It returns null for empty input, for a missing key or on any parse error, and
     * errors are logged rather than thrown.
     */
    private static JSONArray parseSetsResponse(String jsonData) {
    	JSONArray jsonSets = null;
    	long lastUpdated = -1;
        if (jsonData != null && jsonData.length() > 0) 
        {
            try {
            	JSONObject jObj = new JSONObject(jsonData);
                if(jObj.has("response")) {
                	jObj = jObj.getJSONObject("response");
                	if(jObj != null && jObj.has("success")) {
                    	jObj = jObj.getJSONObject("success");
                    	if(jObj != null && jObj.has("namespaces")) {
                            JSONArray jsonArr = jObj.getJSONArray("namespaces");
                        	if(jsonArr != null) {
                                // Only index 0 is read, so the sets of any further namespaces are
                                // ignored.
                                JSONObject joNS = jsonArr.getJSONObject(0);
                                jsonSets = joNS.getJSONArray("sets");
                        	}
                    	}
                    	if(jObj.has("lastUpdated")) {
                        	lastUpdated = jObj.getLong("lastUpdated");
                    		if(lastUpdated > 0) {
                                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "emoticon_last_updated", lastUpdated+"");                    		
                    		}
                    	}
                	}
            	}
            } catch(JSONException je) {
                Log.e(TAG, "JSON Error while fetching Emoticons", je);
            } catch(Exception e) {
                Log.e(TAG, "Unknown Error while fetching Emoticons", e);
            }
        }
    	return jsonSets;
    }

    /**
     * Returns an array as long as the input. A slot holds the set id only when that set object has
     * both "installed" and "id", and is null otherwise. For example,
     * [{id:"a",installed:1},{id:"b"}] gives ["a", null]. Null slots are skipped later by
     * fetchEmoticonsBySets.
     */
    private static String[] parseSetsArray(JSONArray jsonSets) {
		String[] installedSets = null;
        if (jsonSets != null) {
			int len = jsonSets.length();
			installedSets = new String[len];
        	for (int i=0;i<len;i++) {
				try {
					JSONObject jObj = (JSONObject)jsonSets.get(i);
					if(jObj.has("installed") && jObj.has("id")) {
						installedSets[i] = jObj.getString("id");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
        }
        return installedSets;
    }
    
    /**
     * Makes one blocking request per non-null set id, each on a fresh copy of the base URL with
     * "&sets=<id>" added, and hands each response to parseEmoticonResponse. A failed request
     * passes null, which stores nothing.
     */
    private static void fetchEmoticonsBySets(String[] sets) {
        if(sets != null) {
            for (String set_id : sets) {
                String temp_url_emoticon = URL_EMOTICON;
                if(set_id != null) {
                    temp_url_emoticon += "&sets="+set_id;

                    String responseData = null;
                    try {
                        responseData = RestClient.synchRequest(temp_url_emoticon);
                    } catch (OutOfMemoryError ome) {
                        Log.e(TAG, "OutOfMemoryError in fetching Emoticon: set_id = "+set_id);
                        Log.e(TAG, "OutOfMemoryError in fetching Emoticon: ", ome);
                    }
                    parseEmoticonResponse(responseData);
                }
            }
        }
    }
    
    /**
     * Parses one emoticon response. Each namespace object is mapped by Gson to EmoteSets. For each
     * namespace it upserts the namespace info, then for every package the set info and every
     * emoticon with its text rows. A null or malformed response leaves jsonData null, so the loop
     * runs zero times.
     */
    private static void parseEmoticonResponse(String emoticonResponse) {
    	JSONObject mainObject = null;
    	JSONArray jsonData = null;
    	try {
    		if(emoticonResponse != null) {
    			mainObject = new JSONObject(emoticonResponse);
    		}
    		
			if (mainObject != null && mainObject.has("response")) 
			{
				JSONObject jsonResponse = 
					mainObject.getJSONObject("response");
				if (jsonResponse != null && jsonResponse.has("success")) 
				{
					JSONObject jsonSetSuccess = 
						jsonResponse.getJSONObject("success");
					if (jsonSetSuccess != null && jsonSetSuccess.has("namespaces")) 
					{
						jsonData = jsonSetSuccess.getJSONArray("namespaces");
					}
				}	
			}
		} catch (JSONException e) {
			// Malformed response: no namespaces are processed
		}
		
		int jsonDataLen = 0;
		if (jsonData != null) {
			jsonDataLen = jsonData.length();
		}
		
		for (int i = 0; i < jsonDataLen; i++) {
			Gson gson = new Gson();
			List<EmotePackage> emotePackagesList = null;
			List<Emoticon> emoticonsList = null;
			EmoteSets emoteSets = null;
			EmotePackage emotePackage = null;
			String jsonObjectStr = null;
			String namespace = null;
			String set = null;
			EmoteSets.EmoteSetsInfo nsInfo = null;
			EmotePackage.EmotePackageInfo setInfo = null;
			
			// Fetch namespace needed both in namespace info and set info
			try {
				if(jsonData != null) {
					jsonObjectStr = jsonData.get(i).toString();
				}

				if (jsonObjectStr != null) {
					emoteSets = gson.fromJson(jsonObjectStr, EmoteSets.class);
					if (emoteSets != null) {
						emotePackagesList = emoteSets.getSets();

						nsInfo = emoteSets.getInfo();
	            		if(nsInfo != null) {
	            			namespace = nsInfo.getNamespace();
	            		}
	            		
	            		// Namespace info is written before its sets. A null or empty namespace
	            		// makes this call return false, and the later calls for its sets and
	            		// emoticons return false too.
	            		insertOrUpdateEmoticonNameSpaceInfo(mContext, namespace, nsInfo);
						if (emotePackagesList != null) {
							for (final EmotePackage emotePackageIn : emotePackagesList) {
								// Empties the previous package's emoticon list before the next
								// package's list is taken.
								if(emoticonsList != null) {
									emoticonsList.clear();
								}
								emotePackage = emotePackageIn;
								emoticonsList = emotePackage.getEmoticons();
								
			            		setInfo = emotePackage.getInfo();	            		
			            		if(setInfo != null) {
			            			set = setInfo.getId();
			            		}
			            		
			            		// Set rows get the enclosing namespace name written into their
			            		// info before being stored.
			            		setInfo.setNamespace(namespace);
			            		insertOrUpdateEmoticonSetsInfo(mContext, set, namespace, setInfo);
		            			if (emoticonsList != null) {										
									for (final Emoticon emoticon : emoticonsList) {
										// Emoticon ids have the form "[:namespace:id:]". For
										// example, namespace "ns" and id 7 give "[:ns:7:]", and
										// the same key is used in the emoticons and data tables.
										final String emId = "[:"+namespace+":"+emoticon.getId()+":]";
	
										// Text rows are written only when the emoticon row itself
										// was updated or inserted.
										if (insertOrUpdateEmoticon(mContext, namespace, set, emoticon)) {
											List<String> textReps;
											textReps = emoticon.getTextRep();
											if(textReps != null && textReps.size() > 0){
												// Delete any previous emoticon associations
												mContext.getContentResolver().delete(DataProvider.URI_PRIVATE_EMOTICON_DATA, "emoticon_id = ?", new String[]{emId});
											}
											insertOrUpdateEmoticonData(mContext, namespace, emoticon);
										}
									}
		            			}
				            	else {
								 	Log.e(TAG, "Emoticons not found in namespace : "+namespace);
				            	}
							}
						} else {
						 	Log.e(TAG, "Emoticons not found in namespace : "+namespace);
						}
					} else {
						Log.e(TAG, "No Emoticons found");
					}					
				}
			} catch (Exception e) {
				// Do not rethrow or exit the loop. Rather continue with others.
				Log.e(TAG, "Error in parsing single emoticon set", e);
			}
		}
    }
    
    
	/** Adds or updates the emoticon namespace info */
	private static boolean insertOrUpdateEmoticonNameSpaceInfo(final Context ctx, final String namespace, final EmoteSets.EmoteSetsInfo nsInfo)
	{

		// Without a namespace there is no key to match or insert, so it returns false before
		// touching the provider.
		if (TextUtils.isEmpty(namespace) || nsInfo == null)
		{
			return false;
		}
		// Attempt update, then insert
		try
		{
			final ContentValues cv = new ContentValues();
			// Column data
			if (nsInfo != null) {
				if(nsInfo.getAuthor() != null) {
					cv.put("author", nsInfo.getAuthor());
				}
				
				if(nsInfo.getStatus() != null) {
					cv.put("status", nsInfo.getStatus());
				}
				
				// lastUpdated is always put, so cv is never empty and the update is always tried.
				cv.put("lastUpdated", nsInfo.getLastUpdated());
			}

			int updateCount = 0;
			
			if(cv.size() > 0)
				updateCount = ctx.getContentResolver().update(DataProvider.URI_PRIVATE_EMOTICON_NAMESPACE_INFO, cv, "namespace = ?", new String[] {namespace});
			
			// A matched row means an update. Otherwise the namespace key is added and a new row is
			// inserted.
			if (updateCount > 0)
			{
				return true;
			}

			cv.put("namespace", namespace);
			
			Uri uri = null;
			if(cv.size() > 0)
				uri = ctx.getContentResolver().insert(DataProvider.URI_PRIVATE_EMOTICON_NAMESPACE_INFO, cv);
			String lastPath = null;
			if (uri != null)
			{
				lastPath = uri.getLastPathSegment();
			}

			// The insert counts as a success only if the returned URI ends in a numeric id greater
			// than zero. A non-numeric segment is logged and gives false.
			if (lastPath != null)
			{
				long saveId = 0;
				try
				{
					saveId = Long.parseLong(lastPath);
				}
				catch (final NumberFormatException e)
				{
					Log.e(TAG, "Insert failed: " + uri + " | Content: " + cv.toString());
				}

				if (saveId > 0)
				{
					return true;
				}
			}
		}
		catch (final Exception e)
		{
			// Any provider exception is logged and turned into a false result.
			Log.e(TAG, "Failed to save namespace info", e);
		}
		return false;
	}

	/**
	 * Upserts one set row keyed by set_id, following the same update-then-insert pattern with
	 * success judged by the inserted row id. Unlike the namespace method, it has no try, so
	 * provider exceptions reach the caller's per-namespace catch.
	 */
	private static boolean insertOrUpdateEmoticonSetsInfo(final Context ctx, final String set, final String namespace, EmotePackage.EmotePackageInfo setInfo)
	{

		if (TextUtils.isEmpty(set) || TextUtils.isEmpty(namespace) || setInfo == null)
		{
			return false;
		}
		// Attempt update, then insert
		final ContentValues cv = new ContentValues();
		// Column data
		cv.put("namespace", setInfo.getNamespace());
		cv.put("price", setInfo.getPrice());
		cv.put("description", setInfo.getDescription());
		cv.put("name", setInfo.getName());
		cv.put("img", setInfo.getImg());
		cv.put("img_url", setInfo.getImgUrl());
		
		// The set_id column is not part of the update values; it is added only for the insert
		// below.
		int updateCount = ctx.getContentResolver().update(DataProvider.URI_PRIVATE_EMOTICON_SETS_INFO, cv, "set_id = ?", new String[] {set});
		if (updateCount > 0)
		{
			return true;
		}
		
		cv.put("set_id", setInfo.getId());
		final Uri uri = ctx.getContentResolver().insert(DataProvider.URI_PRIVATE_EMOTICON_SETS_INFO, cv);

		String lastPath = uri.getLastPathSegment();
		if (lastPath != null)
		{
			long saveId = 0;
			try
			{
				saveId = Long.parseLong(lastPath);
			}
			catch (final NumberFormatException e)
			{
				Log.e(TAG, "Insert failed: " + uri + " | Content: " + cv.toString());
			}

			if (saveId > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pairs each text rep with the text sequence at the same index and inserts one data row per
	 * pair unless an identical row already exists. It returns true only if at least one new row
	 * was inserted. Lists of unequal size, or a null list, store nothing and return false.
	 */
	public static boolean insertOrUpdateEmoticonData(final Context ctx, final String namespace, final Emoticon emot) {
		boolean success = false;

		String emot_txt;
	 	String emot_txt_seq;
		List<String> emotTextReps;
		List<String> emotTextSeps;
	
		emotTextReps = emot.getTextRep();
		emotTextSeps = emot.getTextSeq();
	 	
		final String emId = "[:"+namespace+":"+emot.getId()+":]";

		if(emotTextReps != null && emotTextSeps != null) {
			if(emotTextReps.size() != emotTextSeps.size()) {
				// Text reps and sequences cannot be paired, so nothing is stored
				success = false;
			}
			else {
				int len = emotTextReps.size();
				boolean dataAvailable = false;
				// With reps ["a","b"] and sequences ["x","y"], the rows inserted are
				// (emId,"a","x") and (emId,"b","y"). A pair with a null member is skipped.
				for(int i = 0 ; i < len ; i ++) {
					dataAvailable = false;
					
					emot_txt = emotTextReps.get(i);
				 	emot_txt_seq = emotTextSeps.get(i);
					
					if(emId != null && emot_txt != null && emot_txt_seq != null) {
						Cursor cursor = null;
						try
						{
							// Because the caller has just deleted this emoticon's rows, this
							// lookup mainly matches pairs repeated earlier in the same lists.
							cursor = ctx.getContentResolver().query(DataProvider.URI_PRIVATE_EMOTICON_DATA, new String[] {
									"emoticon_id"
							}, "emoticon_id = ? AND emot_txt = ? AND emot_txt_seq = ? ", new String[] {emId, emot_txt, emot_txt_seq}, null);
				
							if (cursor != null && cursor.moveToNext())
							{
								// Entry exists
								dataAvailable = true;
							}
						}
						finally
						{
							// The cursor is closed in finally so it is released even when the
							// query or the read throws.
							if (cursor != null)
							{
								cursor.close();
							}
						}
			
						if (!dataAvailable) {
							// Insert
							final ContentValues cv = new ContentValues(2);
							cv.put("emoticon_id", emId);
							cv.put("emot_txt", emot_txt);
							cv.put("emot_txt_seq", emot_txt_seq);
		
							final Uri uri = ctx.getContentResolver().insert(DataProvider.URI_PRIVATE_EMOTICON_DATA, cv);
							if (uri != null)
							{
								success = true;
							}
						}
					}
				}
			}
		}
		
		return success;
	
	}

	/**
	 * Upserts one emoticon row keyed by "[:namespace:id:]". Its return value tells the caller
	 * whether to refresh the text rows. It returns false for an empty namespace or a null
	 * emoticon.
	 */
	public static boolean insertOrUpdateEmoticon(final Context ctx, final String namespace, final String set, final Emoticon emot) {
		if (TextUtils.isEmpty(namespace) || emot == null)
		{
			return false;
		}

		final String emId = "[:"+namespace+":"+emot.getId()+":]";
		
		// Attempt update
		final ContentValues cv = new ContentValues();
		
		// Column data
		cv.put("namespace", namespace);
		cv.put("sets", set);
		cv.put("base_64", emot.getSrc());
		cv.put("rank", emot.getRank());
		// The emoticon's height is stored in column "h" and its width in column "v".
		cv.put("h", emot.size.getHeight());
		cv.put("v", emot.size.getWidth());
		// sms_rep is included only when present, so an update with no sms_rep leaves the stored
		// value as it was.
		if (emot.getSmsRep() != null) {
			cv.put("sms_rep", emot.getSmsRep());
		}
		
		int updateCount = ctx.getContentResolver().update(DataProvider.URI_PRIVATE_EMOTICONS, cv, "emoticon_id = ?", new String[] {emId});
		if (updateCount > 0)
		{
			return true;
		}
		
		cv.put("emoticon_id", emId);
		final Uri uri = ctx.getContentResolver().insert(DataProvider.URI_PRIVATE_EMOTICONS, cv);

		// A numeric row id greater than zero means success. Anything else is logged as a failed
		// save and returns false.
		String lastPath = uri.getLastPathSegment();
		if (lastPath != null)
		{
			long saveId = 0;
			try
			{
				saveId = Long.parseLong(lastPath);
			}
			catch (final NumberFormatException e)
			{
				Log.e(TAG, "Insert failed: " + uri + " | Content: " + cv.toString());
			}

			if (saveId > 0)
			{
				return true;
			}
		}
		Log.e(TAG, "Failed to save emoticon");
		return false;
	}

}
