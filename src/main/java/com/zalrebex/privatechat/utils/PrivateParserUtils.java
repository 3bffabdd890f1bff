/*
 * Turns an event JSON into a PrivateMessage, or returns null. Tokens such as $name in the text are
 * replaced with contact display names. The replacedBy value is picked from the replacements
 * according to the event type. A message without a readable roomUrl is dropped.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.obj.dataitem.ContactDataItem;
import com.zalrebex.replyall.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class for various types of Json's special for Private Events
 * 
 */
public final class PrivateParserUtils {

	public static PrivateMessage buildPrivateMessage(Context context,
			JSONObject messageJson) {

		try {

			String text = messageJson.getString("text");

			String replacedBy = null;

			// For "joined" the initiator becomes replacedBy; for "left" and "d2s" the target does;
			// any other type leaves it null.
			if (messageJson.has("replacements")) {
				text = replaceTokens(context, text,
					messageJson.getJSONObject("replacements"));

				JSONObject replacementObj = messageJson
					.getJSONObject("replacements");

				if (messageJson.getString("type").equals("joined")) {
					replacedBy = replacementObj.getString("initiator");
				} else if (messageJson.getString("type").equals("left")) {
					replacedBy = replacementObj.getString("target");
				} else if (messageJson.getString("type").equals("d2s")) {
					replacedBy = replacementObj.getString("target");
				}
			}

			String roomUrl = null;
			// A missing roomUrl throws here, leaving roomUrl null, so the method returns null
			// below.
			try {
				roomUrl = messageJson.getString("roomUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
			}

			if (roomUrl == null) {
				return null;
			}

			String msgType = PrivateMessage.DEFAULT_MESSAGE_TYPE;
			if (messageJson.has("type")) {
				msgType = messageJson.getString("type");
			}

			// A non-numeric date fails Long.parseLong; that, or a missing "_id" or "from", ends in
			// the outer catch and a null result.
			PrivateMessage message = new PrivateMessage(
				messageJson.getString("_id"), text,
				messageJson.getString("from"), roomUrl,
				Long.parseLong(messageJson.getString("date")),
				System.currentTimeMillis(), replacedBy, msgType);

			message.setStatus("SUCCESS");
			message.setRetryCount(0);
			return message;

		} catch (JSONException e) {
			Log.e("PrivateParserUtils", e.getMessage());
		} catch (Exception e) {
			Log.e("PrivateParserUtils", e.getMessage());
		}

		return null;
	}

	private static String replaceTokens(final Context context,
			final String text, JSONObject replacements) {

		String replacement;
		// Matches $ followed by word characters, and group 1 is the key. With text "$a joined" and
		// replacements {"a": "p1"}, a contact found for p1 puts its display name in place of "$a";
		// otherwise "p1" itself is inserted.
		Matcher matcher = Pattern.compile("\\$(\\w*)").matcher(text);
		StringBuffer buffer = new StringBuffer();

		while (matcher.find()) {
			try {
				replacement = replacements.getString(matcher.group(1));

				ContactDataItem replacementDataItem = Utils.findContact(context,
					replacement);

				if (replacementDataItem != null) {
					replacement = replacementDataItem.getDisplayName();
				}

				// Skipping leaves the token text in place, because the next appendReplacement or
				// appendTail copies it unchanged.
				if (replacement == null) {
					continue;
				}

			} catch (JSONException e) {
				continue;
			}

			// Replacing with an empty string and appending the value directly keeps $ or backslash
			// in names from being read as group references.
			matcher.appendReplacement(buffer, "");

			buffer.append(replacement);
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
