/*
 * Requests the user's activity stream from the server and turns the JSON reply into local database
 * changes. getActivityStream builds the GET parameters and passes them to RestClient with a
 * handler from getResponseHandler. That handler's onSuccess walks the "list" array and looks up
 * "user_<id>" and "group_<id>" entries in the "info" object. It writes some rows directly through
 * the data managers and queues post writes in ops. The queued operations are applied as one batch,
 * the per-response caches are emptied and observers get a summary map. Start, finish and
 * connection failure callbacks are forwarded to the observers unchanged.
 */
package com.zalrebex.gupshup.api;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalrebex.gupshup.GupShupContactManager;
import com.zalrebex.replyall.Configuration;
import com.zalrebex.replyall.db.ActivityDataManager;
import com.zalrebex.replyall.db.GroupDataManager;
import com.zalrebex.replyall.db.ProfileDataManager;
import com.zalrebex.replyall.db.PublicDataManager;
import com.zalrebex.replyall.db.ShareDataManager;
import com.zalrebex.replyall.obj.PublicGroup;
import com.zalrebex.replyall.obj.PublicMessage;
import com.zalrebex.replyall.obj.SharedMessage;
import com.zalrebex.replyall.utils.PublicJSONParser;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityStreamAPI extends ObservableAPI {
    /**
     * Endpoint read from Configuration once at construction; every request from this instance is
     * sent there.
     */
    private String API_BASE_URL = null;
    ActivityDataManager adm = null;
    GupShupContactManager gcm = null;
    GroupDataManager gdm = null;
    String deviceId = null;
    ProfileDataManager pdm = null;
    /**
     * Groups already parsed and stored while walking the current response, keyed by group id, so a
     * group shared by several posts is parsed and written once; emptied at the end of each
     * onSuccess.
     */
    HashMap<Integer, PublicGroup> parsedPublicGroups = new HashMap<Integer, PublicGroup>();
    /**
     * Post insert and update operations queued during one response and applied together by a
     * single applyBatch; it is an instance field, so every handler created by this object shares
     * it.
     */
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
    ContentResolver mResolver;

    /**
     * All data managers and the content resolver are built on the inherited mContext rather than
     * on the context argument.
     */
    public ActivityStreamAPI(Context context) {
        super(context);
        API_BASE_URL = Configuration.getGupShupBaseUrl();
        adm = new ActivityDataManager(mContext);
        gcm = new GupShupContactManager(mContext);
        gdm = new GroupDataManager(mContext);
        pdm = new ProfileDataManager(mContext);
        deviceId = Utils.getDeviceID(mContext);
        mResolver = mContext.getContentResolver();
    }

    /**
     * Creates the handler for one request; isLoadMore is captured so the handler can skip old-post
     * pruning on paged loads and report the mode back to observers.
     */
    public JsonHttpResponseHandler getResponseHandler(final boolean isLoadMore) {
        return new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                // newLastModified becomes the ts of the first list entry, or stays 0 when the list
                // is empty or that entry has no ts; ts tracks the last entry accepted by the loop.
                long newLastModified = 0;
                int postsCount = 0;
                long ts = 0;
                if (Log.isLoggable("ActivityStreamAPI", Log.DEBUG)) {
                    String logMessage = "ACTIVITY_STREAM: " + response.toString();
                }
                // Without a "response" key no database work happens, but observers are still
                // notified with a zero timestamp and zero count.
                if (response.has("response")) {
                    try {
                        JSONObject jsResponse = response.getJSONObject("response");
                        if (jsResponse.has("success")) {
                            JSONObject successObj = jsResponse.getJSONObject("success");
                            JSONObject infoObj = null;
                            // info acts as a lookup table keyed "user_<id>" and "group_<id>"; it
                            // stays null when absent, and every later lookup checks for that
                            // first.
                            if (successObj.has("info")) {
                                infoObj = successObj.getJSONObject("info");
                                /* Check if there is an entry for the user's own profile and store it */
                                String userID = pdm.getField("userId");
                                // The own profile is refreshed only when a user id is already
                                // stored locally and info holds a matching entry, e.g. a stored
                                // userId 42 reads key "user_42".
                                if (userID != null) {
                                    String userKey = "user_" + userID;
                                    if (infoObj.has(userKey)) {
                                        JSONObject profile = infoObj.getJSONObject(userKey);
                                        PublicJSONParser.parseProfileAndStore(profile, mContext);
                                    }
                                }
                                /* end Own Profile */
                            }
                            if (successObj.has("list")) {
                                JSONArray activitiesArr = successObj.getJSONArray("list");
                                // This count is what observers receive, so it includes entries
                                // later skipped for missing fields or unhandled types.
                                postsCount = activitiesArr.length();
                                // The first entry sets the reported latest timestamp, e.g. a first
                                // entry with ts 1500 reports 1500 whatever the later entries hold.
                                if (postsCount > 0) {
                                    JSONObject newPost = activitiesArr.getJSONObject(0);
                                    if (newPost.has("ts")) {
                                        newLastModified = newPost.getLong("ts");
                                    }
                                }
                                for (int i = 0; i < postsCount; i++) {
                                    JSONObject currentActivity = activitiesArr.getJSONObject(i);
                                    // Entries lacking either type or ts are skipped entirely; ts
                                    // keeps the value of the last accepted entry and is later used
                                    // for shares, contacts and the pruning cutoff.
                                    if (currentActivity.has("type") && currentActivity.has("ts")) {
                                        int type = currentActivity.getInt("type");
                                        ts = currentActivity.getLong("ts");
                                        // Types 0 and 1 queue public post writes, 2 stores a group
                                        // plus an invite share, 3 stores a group plus a shared
                                        // message, 5 updates a contact by phone, and any other
                                        // type is ignored.
                                        switch (type) {
                                            case 0:
                                            case 1: {
                                                if (currentActivity.has("message")) {
                                                    JSONObject postObject = currentActivity.getJSONObject("message");
                                                    PublicMessage message = PublicJSONParser.parseMessage(postObject);
                                                    if (message != null) {
                                                        // A post is kept only if it names a group whose info
                                                        // entry exists and has a userId; otherwise it is
                                                        // silently dropped.
                                                        if (postObject.has("groupId")) {
                                                            int groupId = postObject.getInt("groupId");
                                                            if (infoObj != null && infoObj.has("group_" + groupId)) {
                                                                PublicGroup tempGroup = null;
                                                                JSONObject groupObject = infoObj.getJSONObject("group_" + groupId);
                                                                if (groupObject != null && groupObject.has("userId")) {
                                                                    // Reuse a group already handled earlier in this
                                                                    // response instead of parsing and writing it again.
                                                                    boolean exists = parsedPublicGroups.containsKey(groupId);
                                                                    if (exists) {
                                                                        tempGroup = parsedPublicGroups.get(groupId);
                                                                    } else {
                                                                        // The group is built with the post sender's user
                                                                        // entry, written, then cached; a post without userId
                                                                        // throws JSONException, which stops the whole list
                                                                        // but still applies ops queued so far.
                                                                        int senderId = postObject.getInt("userId");
                                                                        if (infoObj.has("user_" + senderId)) {
                                                                            JSONObject senderObject = infoObj.getJSONObject("user_" + senderId);
                                                                            if (senderObject != null) {
                                                                                tempGroup = PublicJSONParser.parseGroup(groupObject, senderObject);
                                                                                // The member flag lives on the shared gdm, and cases
                                                                                // 2 and 3 set it false, so each case sets it itself
                                                                                // before writing a group.
                                                                                gdm.setMemberFlag(true);
                                                                                gdm.insertOrUpdateGroup(tempGroup);
                                                                                // The group id is taken from the post and applied
                                                                                // after the write; it is also the cache key.
                                                                                tempGroup.setGroupId(groupId);
                                                                                parsedPublicGroups.put(tempGroup.getGroupId(), tempGroup);
                                                                            }
                                                                        }
                                                                    }
                                                                    // With no group built, because the sender entry is
                                                                    // missing, the post is dropped.
                                                                    if (tempGroup != null) {
                                                                        int messageId = message.getMessageId();
                                                                        // postExists chooses insert or update; the operation
                                                                        // is only queued here, and nothing is written until
                                                                        // the batch runs in the finally block.
                                                                        boolean postExists = gdm.postExists(messageId);
                                                                        if (!postExists) {
                                                                            ops.add(PublicDataManager.getPublicPostInsertOperation(message, tempGroup));
                                                                        } else {
                                                                            ops.add(PublicDataManager.getPublicPostUpdateOperation(message, tempGroup));
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }

                                            case 2: {
                                                // The flag is cleared at the start of this case,
                                                // even when the entry is later skipped.
                                                gdm.setMemberFlag(false);
                                                if (currentActivity.has("group")) {
                                                    JSONObject groupObject = currentActivity.getJSONObject("group");
                                                    PublicGroup tempGroup = PublicJSONParser.parseGroup(groupObject);
                                                    int groupId = tempGroup.getGroupId();
                                                    if (tempGroup != null) {
                                                        // The invite is stored only if the group names its
                                                        // owner and info holds that owner's entry; the group
                                                        // row is written before the share.
                                                        if (groupObject.has("userId") && infoObj != null && infoObj.has("user_" + groupObject.getInt("userId"))) {
                                                            // As in the other cases, infoObj and the user key
                                                            // are checked before reading.
                                                            JSONObject senderObject = infoObj.getJSONObject("user_" + groupObject.getInt("userId"));
                                                            gdm.insertOrUpdateGroup(tempGroup);
                                                            SharedMessage newInvite = PublicJSONParser.parseInvite(tempGroup, senderObject, ts);
                                                            newInvite.setGroupId(groupId);
                                                            // Written directly rather than through ops, using
                                                            // this entry's ts.
                                                            ShareDataManager.insertIfNotExistsShare(mContext, newInvite, adm, ts);
                                                        }
                                                    }
                                                }
                                                break;
                                            }

                                            case 3: {
                                                if (currentActivity.has("message")) {
                                                    gdm.setMemberFlag(false);
                                                    JSONObject postObject = currentActivity.getJSONObject("message");
                                                    PublicMessage message = PublicJSONParser.parseMessage(postObject);
                                                    if (message != null) {
                                                        // Both the source group id and the sender id are
                                                        // required, and info must hold entries for both.
                                                        if (postObject.has("srcGroupId") && postObject.has("userId")) {
                                                            int groupId = postObject.getInt("srcGroupId");
                                                            int senderId = postObject.getInt("userId");
                                                            if (infoObj != null && infoObj.has("group_" + groupId) && infoObj.has("user_" + senderId)) {
                                                                JSONObject groupObject = infoObj.getJSONObject("group_" + groupId);
                                                                JSONObject senderObject = infoObj.getJSONObject("user_" + senderId);
                                                                if (groupObject != null && senderObject != null) {
                                                                    // The share is built from the message and its
                                                                    // sender, while the group is built from the group
                                                                    // owner's entry, which can be a different user.
                                                                    SharedMessage shared = PublicJSONParser.parseShared(message, senderObject);
                                                                    if (groupObject.has("userId") && infoObj.has("user_" + groupObject.getInt("userId"))) {
                                                                        JSONObject groupSenderObject = infoObj.getJSONObject("user_" + groupObject.getInt("userId"));
                                                                        PublicGroup tempGroup = PublicJSONParser.parseGroup(groupObject, groupSenderObject);
                                                                        // The share is stored only when insertOrUpdateGroup
                                                                        // returns a positive id, so a group write that
                                                                        // returns 0 or less drops the shared message.
                                                                        long updateId = gdm.insertOrUpdateGroup(tempGroup);
                                                                        if (updateId > 0) {
                                                                            shared.setGroupId(groupId);
                                                                            ShareDataManager.insertIfNotExistsShare(mContext, shared, adm, ts);
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case 5: {
                                                // ts was already required before the switch, so only
                                                // the "user" and "phone" checks can skip this entry.
                                                if (currentActivity.has("ts")) {
                                                    if (currentActivity.has("user")) {
                                                        JSONObject contact = currentActivity.getJSONObject("user");
                                                        if (contact.has("phone")) {
                                                            String phoneNumber = contact.getString("phone");
                                                            try {
                                                                // Dashes are stripped before parsing, e.g.
                                                                // "555-0100" becomes 5550100. The number is passed
                                                                // back as a string, so leading zeros are lost. Other
                                                                // non-digit characters raise NumberFormatException,
                                                                // which skips only this update.
                                                                long phoneNumberLong = Long.parseLong(phoneNumber.replace("-", ""));
                                                                adm.updateStoredContact("" + phoneNumberLong);
                                                            } catch (NumberFormatException e) {
                                                                Log.e("ActivityStreamAPI", "NumberFormatException", e);
                                                            }
                                                            // Runs even when the number failed to parse, using
                                                            // the raw phone string with its dashes.
                                                            adm.insertOrUpdateContact(phoneNumber, ts);
                                                        }
                                                    }
                                                }
                                                break;
                                            }

                                            default: {
                                                break;
                                            }
                                        }// end Switch Statement
                                    }

                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops the remaining entries, but the finally block still
                        // applies operations queued before it.
                        Log.e("ActivityStreamAPI", "Error parsing JSON: ", e);
                    } finally {
                        // Applies all queued post writes through the provider; ops is emptied in
                        // the inner finally whether the batch succeeds or throws.
                        if (ops.size() > 0) {
                            try {
                                mResolver.applyBatch("com.zalrebex.gupshup", ops);
                                // Old posts are pruned only on a fresh load with a non-empty list
                                // and only after a batch was applied, with ts of the last accepted
                                // entry as the cutoff; paged loads keep everything.
                                if (postsCount > 0 && !isLoadMore) {
                                    /* Delete older posts */
                                    ActivityDataManager.truncateOldPosts(mContext, ts);

                                }
                            } catch (RemoteException e) {
                                Log.e("ActivityStreamAPI", "RemoteException", e);
                            } catch (OperationApplicationException e) {
                                Log.e("ActivityStreamAPI", "OperationApplicationException", e);
                            } finally {
                                ops.clear();
                            }
                        }
                    }
                }
                // Runs after every successful HTTP reply, even when the envelope was missing, so
                // observers always receive a map.
                parsedPublicGroups.clear();
                // Observers get the load mode, the first entry's ts (0 if none) and the raw list
                // size.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("isLoadMore", isLoadMore);
                map.put("latestMsgTimestamp", newLastModified);
                map.put("publicItemsCount", postsCount);
                notifyObservers(map);
            }

            @Override
            public void onFailure(Throwable e) {
			    // Failures are only logged; observers receive nothing from this callback.
			    if (e != null && e.getMessage() != null) {
                    Log.e("ActivityStreamAPI", e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                notifyObserversFinish();
            }

            @Override
            public void onConnectionFailure() {
                notifyObserversConnectionFailure();
            }

            @Override
            public void onStart() {
                notifyObserversStart();
            }

            @Override
            public void onResponseError(String s) {
                // Unparseable bodies are logged with their raw text and are not passed on to
                // observers.
                Log.e("ActivityStreamAPI", "Error parsing JSON: " + s);
            }
        };
    }

    /**
     * since and range are sent as given. A fresh load sends older=false and until=-1, while a
     * paged load sends only older=true. activityIds asks for types 2, 3 and 5, though the parser
     * also handles 0 and 1.
     */
    public void getActivityStream(boolean isLoadMore, long since, String range) {
        RequestParams rp = new RequestParams();
        rp.put("method", "user.getActivityStream");
        rp.put("v", VERSION);
        // The token is read from shared preferences on each call, so the value current at send
        // time is used.
        rp.put("token", SharedPrefrencesUtils.getStringSharedPreferences(mContext,
                "token"));
        rp.put("range", range);
        rp.put("since", Long.toString(since));
        rp.put("activityIds", "2,3,5");
        if (isLoadMore) {
            rp.put("older", "true");
        } else {
            rp.put("older", "false");
            rp.put("until","-1");
        }

        // A new handler is built per request, bound to this call's isLoadMore.
        RestClient.get(mContext, API_BASE_URL, rp, getResponseHandler(isLoadMore));
    }
}
