/*
 * Builds the status-bar text for a private chat push and returns null when none can be made. A
 * "newRoom" push uses its own text, while media or text messages use the sender's contact name, or
 * the sender's phone number when no name is found. When more than one message is unread, the text
 * summarises the messages instead, and the senders seen so far are kept as a CSV list in
 * preferences. Any exception is logged and null is returned.
 */
package com.zalrebex.replyall;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;
import com.zalrebex.replyall.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * This generates Message which can be displayed to user in status bar
 * based on push payload for private chat 
 */
public final class PushNotificationMessageBuilder
{   
  /**
   * This returns generated message
   * @param jsonPayload is JSONObject of payload
   * @param context 
   * @return string containing message
   */
  public static String buildMessage(JSONObject jsonPayload, Context context)
  {
    String msg = null;
      
    try
    {
      // A missing "type" key throws here and ends in the catch, which returns null.
      String type = jsonPayload.getString("type");
      
      if (type != null && type.length() > 0)
      {
        if (jsonPayload.has("text"))                // Check there is text inside the message json payload. If not dont continue
        {        
          if ( type.equals("newRoom") )
          {
            msg = jsonPayload.getString("text");
          }
          else if ( PrivateMessage.isMediaOrTextMessage(type) )
          {
            
            String phone = jsonPayload.getString("sender");
            String sender = phone;
            // The contact's display name replaces the phone only when it is non-empty.
            ContactDataItem cdi = Utils.findContact(context, phone);
            if (cdi != null)
            {
              String name = cdi.getDisplayName();
              if (name != null && name.length() > 0)
              {
                sender = name;
              }
            }
            
            // The unread count is only read here, never changed.
            int unread = SharedPrefrencesUtils.getIntSharedPreferences(context, "notif_private_count");
            if(unread == 1)
            {
              msg = sender + ": " +jsonPayload.getString("text");         // For a single message
              // A single unread message resets the saved sender list to just this phone.
              SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "notif_private_last_sender", phone);
            }
            else
            {
              String savedData = SharedPrefrencesUtils.getStringSharedPreferences(context, "notif_private_last_sender");
              List<String> list = new ArrayList<String>(Arrays.asList( savedData.split(",") ));
              int size = list.size();

              if(size == 1 && list.contains(phone))
              {
                // One repeat sender gives, for example, "Sam: 3 messages" when the count is 3.
                msg = String.format("%2$s: %1$s messages", unread, sender);
              }
              else
              {
                if(!list.contains(phone))
                {
                  // A new sender is appended, saved and counted, so a list of [A] plus sender B
                  // with 4 unread gives "4 messages from 2 contacts."
                  list.add(phone);
                  SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context, "notif_private_last_sender", Utils.listToCSV(list));
                  size++;
                }
                msg = String.format("%1$s messages from %2$s contacts.", unread, size);
              }
            }
          }
        }
      }   
    }
    catch (Exception e)
    {
      Log.e("PushNotificationMessageBuilder", "PushNotificationMessageBuilder:: buildMessage ", e);
    }
    return msg;
  }
  
 
}
