/*
 * Turns an incoming push Bundle into local data refreshes and status-bar notifications.
 * handleMessage reads the "type" extra and takes one of three routes: private chat payloads are
 * checked against message ids saved in shared preferences, upgrade notices are shown at once, and
 * activity types are mapped to a numeric notifType. When the notification is not suppressed,
 * private chat pushes trigger REST calls whose JSON goes to the PrivateAPI response handlers, and
 * activity pushes fetch the activity stream. A per-channel unread count is then posted through
 * NotifManager. isPrivateRoomUrl gates every room URL that is requested.
 */
package com.zalrebex.replyall;

import android.content.Context;
import android.os.Bundle;

import com.zalrebex.gupshup.api.ActivityStreamAPI;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.api.RestClient;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.ui.BaseActivity;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handling Push notifications
 */
public final class PushNotificationHandler
{
  Context       mContext;
  PrivateGroupManager groupManager;
  PrivateAPI    privateApi;

  /**
   * groupManager and privateApi are built once here and shared by every later handleMessage call
   * on this instance.
   */
  public PushNotificationHandler(Context context)
  {
    mContext = context;    
    groupManager = new PrivateGroupManager(context);
    privateApi = new PrivateAPI(context);
  }

  /**
   * This handles push notification i.e generate switch and call individual handlers
   * @param extras is bundle containing payload
   */
  public final void handleMessage(Bundle extras)
  {
    // Stays null if the private chat payload fails to parse, and that skips building the message
    // text.
    JSONObject jsonPayload = null;
    String title = mContext.getString(R.string.app_name),
           notifMsg = null,
           type = null;
        
    boolean suppressNotification = false;
    // -1 means no mapped type; those pushes only get the promo flag, if any, and no notification.
    int notifType = -1;    
    if (extras.containsKey("type"))
    {
      type = extras.getString("type");
      if (type.equalsIgnoreCase("privateChat"))     // Private Chat notification
      {
        if (extras.containsKey("payload")) {
          String chatType = null;
          String messageId = null;
          try {
            jsonPayload = new JSONObject(extras.getString("payload"));

            if (jsonPayload.has("type")) {
              chatType = jsonPayload.getString("type");
            }

            if (jsonPayload.has("_id")) {
              messageId = jsonPayload.getString("_id");
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

          //
          // Filter duplicate notifications
          //
          if (jsonPayload != null && chatType != null && messageId != null) {
            // Filter duplicate messages
            if (PrivateMessage.isMediaOrTextMessage(chatType)) {
              String savedIds = SharedPrefrencesUtils.getStringSharedPreferences(mContext, "notif_private_msg_ids");
              List<String> recentMessageIds;
              if (savedIds != null) {
                recentMessageIds = new ArrayList<String>(Arrays.asList(savedIds.split(",")));
              } else {
                recentMessageIds = null;
              }

              boolean addNotification;
              // A message id counts as new only when a saved list exists and does not already hold
              // it; the id is then appended and the list is written back as CSV.
              if (recentMessageIds != null && !recentMessageIds.contains(messageId)) {
                // Keep the remembered ids bounded
                if (recentMessageIds.size() >= 100) {
                  // The list restarts rather than dropping its oldest entry, so 100 saved ids
                  // become a list holding just the new id.
                  recentMessageIds.clear();
                }
                recentMessageIds.add(messageId);
                SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext, "notif_private_msg_ids", Utils.listToCSV(recentMessageIds));
                addNotification = true;
              } else {
                addNotification = false;
              }

              if (!addNotification) {
                suppressNotification = true;
              }
            }

            if (!suppressNotification) {
              PushNotificationMessageBuilder.buildMessage(jsonPayload, mContext);
            }
          }
        }
      } else if (type.equalsIgnoreCase("gs.update"))
      {
        // Upgrade notices go straight to notification id 103 and do no sync.
        notifType = 103;
        if (extras.containsKey("payload")) {
          try {
            jsonPayload = new JSONObject(extras.getString("payload"));
            if (jsonPayload.has("text")) {
              notifMsg = jsonPayload.getString("text");
            }
          } catch (JSONException e) {
          }
        }
      }else  
      {
        if(type.equals("group.post.by.mc")|| type.equals("PROMOTION"))
        {  
          // The promo flag is set for both types, but neither maps to a notifType below, so no
          // notification is posted for them here.
          SharedPrefrencesUtils.insertOrUpdateSharedPreferences(mContext,"show_promo_dialog",true);
        }                     
        
          
        
        // The numbers chosen here pick the branch further down: 1, 2, 3 and 6 fetch the activity
        // stream and count under "101", while 4 only counts under "102".
        if (type.equals("group.share"))
        {   
          notifType = 1;
        }else if (type.equals("group.invite.to.mc"))
        {
          notifType = 2;
        }else if (type.equals("newcontact"))
        {
          // New contact
          notifType = 3;
        }else if (type.equals("group.post"))
        {
          notifType = 4;          
        }
        else if (type.equals("notify.app.install"))
        {
          notifType = 6;          
        }   
      }
        
      // Increment unread notification count and show the notification 
      if(notifType == 103)
      {
        if (notifMsg != null) {
          NotifManager.notify(mContext, 103, title, notifMsg);
        } else {
          // Fallback text for when the payload had no "text" or failed to parse.
          NotifManager.notify(mContext, 103, title, "Upgrade Notification");
        }
      }
      
      if (!suppressNotification)
      {
        if (type.equalsIgnoreCase("privateChat")) {
          if (BaseActivity.CURRENT_SCREEN == null)
            {// Show notification only if not in application
              String data = extras.getString("payload");

              try {
                JSONObject payload = new JSONObject(data);
                // A "noapi" key skips every server request, but the notification below is still
                // posted.
                if (!payload.has("noapi")) {		//No request to the Server
                  String type1 = payload.getString("type");
                  HashMap<String, String> headerHashMap = new HashMap<String, String>();
                  headerHashMap.put("Accept", "application/vnd.gupshup.privatechat-v1+json");
                  // Built from the stored phone and token and registered on RestClient, so these
                  // headers must be set before the synchronous requests that follow.
                  headerHashMap.put("Authorization", "Gupshup " + PrivateAPI.getUserPhone(mContext) + ":" + SharedPrefrencesUtils.getStringSharedPreferences(mContext, "token"));
                  RestClient.addHeaders(headerHashMap);

                  if (type1 != null && type1.length() > 0) {
                    // When roomUrl is absent or fails the base check, it is rebuilt as the
                    // configured rooms base plus roomId.
                    if (!payload.has("roomUrl") || !isPrivateRoomUrl(payload.getString("roomUrl")))
                      payload.put("roomUrl", Configuration.getPrivateRoomsUrl() + payload.getString("roomId"));

                    String url = payload.getString("roomUrl");
                    // A rejected URL throws JSONException into the outer catch, which skips the
                    // sync but still posts the notification.
                    if (!isPrivateRoomUrl(url))
                      throw new JSONException("Unexpected roomUrl: " + url);

                    // Start Chat Downloading any resource if needed.
                    if (PrivateMessage.isMediaOrTextMessage(type1)) {

                      // Looked up before the room details are applied, and again after them if
                      // still null, so a room first stored by the details handler can be found.
                      PrivateGroup group = groupManager.getGroup(url);

                      String roomUrlData = RestClient.synchRequest(mContext, url);
                      JSONObject roomDataResp = new JSONObject(roomUrlData);

                      // Update room info
                      privateApi.getRoomDetailsRespHandler().onSuccess(roomDataResp);

                      String resp = "RESP " + roomDataResp;

                      if (group == null) {
                        group = groupManager.getGroup(url);
                      }

                      String logMsg = "PrivateGroupManager: " + group;

                      // The default lower bound is one less than the push date, so a message dated
                      // exactly at the push date still falls after it; for date 5000 the query
                      // asks for messages after 4999.
                      long messageAfter = payload.getLong("date") - 1;

                      // Get the last message you have and ask server to send only
                      // the newer ones
                      // If you can't find last message time then just compare with the
                      // latest push date
                      if (group.getLastMsgTime() > 1)
                        messageAfter = group.getLastMsgTime();

                      // Uses the group's stored last message time when that is above 1, otherwise
                      // the push date bound.
                      String urlWithLimit = group.getMessagesUrl() + "?after=" + messageAfter;

                      String respString = RestClient.synchRequest(mContext, urlWithLimit);
                      JSONArray respArr = new JSONArray(respString);

                      resp = "RESP " + respArr;
                      privateApi.getMessagesRespHandler(group).onSuccess(respArr);
                    } else if (type1.equals("joined") || type1.equals("left")) {
                      PrivateGroup group;
                      group = groupManager.getGroup(payload.getString("roomUrl"));
                      String logMsg = "PrivateGroupManager: " + group;
                      // A member joining or leaving refreshes the member list first, then the room
                      // details, with group.getId() used as the request URL.
                      String respString = RestClient.synchRequest(mContext, group.getMembersUrl());
                      JSONArray respArr = new JSONArray(respString);

                      privateApi.getRoomMembersRespHandler(group).onSuccess(respArr);
                      String resp = "RESP " + respArr;
                      respString = RestClient.synchRequest(mContext, group.getId());
                      JSONObject respObj = new JSONObject(respString);

                      privateApi.getRoomDetailsRespHandler().onSuccess(respObj);
                      resp = "RESP " + respArr;
                    } else if (type1.equals("newRoom")) {
                      // new Room
                      String respString = RestClient.synchRequest(mContext, Configuration.getPrivateRoomsUrl());
                      // A new room refetches the whole room list from the configured rooms base.
                      JSONArray respArr = new JSONArray(respString);
                      privateApi.getRoomsRespHandler().onSuccess(respArr);
                      String resp = "RESP " + respArr;
                    }

                  }
                }

              } catch (Exception e) {
                // Any failure in the sync is printed, and the unread notification below is still
                // shown.
                e.printStackTrace();
              }

              // Counter "100" is increased before the text is chosen: a count of 1 uses the
              // singular string and, for example, a count of 3 uses the plural string with "3".
              int numUnReadNotifications = NotifManager.incrUnreadNotifCount(mContext, "100");
              NotifManager.notify( 
                  mContext, 
                  100, 
                  title,
                  numUnReadNotifications == 1 ? 
                      String.format(mContext.getString((R.string.private_notif_status_msg_single)), numUnReadNotifications + "") :
                        String.format(mContext.getString(R.string.private_notif_status_msg_plural), numUnReadNotifications + "")
              );
            }

          
        } else if (notifType == 1 
            || notifType == 2 
            || notifType == 4 
            || notifType == 3
            || notifType == 6)
        {          
          int numUnReadNotifications;
          long since = -1;
          // Sent as the since value when the push has no timestamp.
          String timetampStr = "-1"; 
          
          if (extras.containsKey("timestamp"))
          {
            timetampStr = extras.getString("timestamp");
          }
         
          if (notifType == 1 || notifType == 2 || notifType == 3 || notifType == 6)
          {
            String reply = null;
            String api_url = Configuration.getGupShupBaseUrl();
            // Asks for up to 15 older activity stream items since the push timestamp, with until
            // fixed at -1 and the stored token.
            api_url = api_url
                + "?until="
                + -1
                + "&token=" 
                + SharedPrefrencesUtils.getStringSharedPreferences(mContext,"token")
                + "&range=15"
                + "&method=user.getActivityStream&v=1.1&older=true&medium=2131099667"
                + "&since="
                + timetampStr;
            
            // This RestClient is the gupshup one, separate from the private chat RestClient that
            // holds the headers above; a null reply skips parsing but the count is still
            // increased.
            reply = com.zalrebex.gupshup.api.RestClient.synchRequest(api_url);
            if (reply != null)
            {
              try
              {
                JSONObject jsonobj = new JSONObject(reply);
                ActivityStreamAPI activityStreamApi = new ActivityStreamAPI(mContext);
                try
                {
                  since = Long.parseLong(timetampStr);
                }
                catch (NumberFormatException e)
                {
                }
                // The parsed stream goes to a fresh ActivityStreamAPI response handler, called
                // with true.
                activityStreamApi.getResponseHandler(true).onSuccess(jsonobj);
              }
              catch (JSONException e)
              {                
                e.printStackTrace();
              }
            }
            
            // Activity types share counter and notification id "101", so several pushes fold into
            // one notification whose number grows.
            numUnReadNotifications = NotifManager.incrUnreadNotifCount(mContext, "101");
            NotifManager.notify( 
                mContext, 
                101, 
                title,
                numUnReadNotifications == 1 ? 
                    String.format(mContext.getString((R.string.mc_notif_status_msg_single)), numUnReadNotifications + "") :
                      String.format(mContext.getString(R.string.mc_notif_status_msg_plural), numUnReadNotifications + "")
            );
          }
          
          if (notifType == 4) 
          {
            // Group posts fetch nothing and only count under "102".
            numUnReadNotifications = NotifManager.incrUnreadNotifCount(mContext, "102");
            NotifManager.notify( 
                mContext, 
                102, 
                title,
                numUnReadNotifications == 1 ? 
                    String.format(mContext.getString((R.string.post_notif_status_msg_single)), numUnReadNotifications + "") :
                      String.format(mContext.getString(R.string.post_notif_status_msg_plural), numUnReadNotifications + "")
            );
          }
        }
      }
    }    
  }

  /**
   * Accepts a URL only if it starts with the configured rooms base and, once parsed, matches that
   * base's host and scheme (ignoring case) and its port, with no user info. Null input, an unset
   * base or an unparsable URL all return false.
   */
  private static boolean isPrivateRoomUrl(String url)
  {
    String base = Configuration.getPrivateRoomsUrl();
    if (url == null || base == null || !url.startsWith(base))
      return false;
    try {
      URI uri = new URI(url);
      URI baseUri = new URI(base);
      return baseUri.getHost() != null
          && baseUri.getHost().equalsIgnoreCase(uri.getHost())
          && baseUri.getScheme() != null
          && baseUri.getScheme().equalsIgnoreCase(uri.getScheme())
          && baseUri.getPort() == uri.getPort()
          && uri.getRawUserInfo() == null;
    } catch (URISyntaxException e) {
      return false;
    }
  }

}
