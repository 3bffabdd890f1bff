/*
 * Converts chat text between typed emoticon text representations and bracketed emoticon ids,
 * renders ids as inline images and keeps a stored list of recently used emoticons. Static maps and
 * compiled patterns are filled lazily from two content provider tables by refreshEmoticonMaps.
 * Most public methods reload them when they find a pattern null or a map empty, and
 * resetEmoticonMaps clears them to force that reload. Outgoing text goes through checkSendingMsg,
 * which escapes stray markers before mapping representations to ids. Display goes through
 * getSpannableText, and updateRecentEmoticons feeds the recent list that updateRecentEmotesValues
 * saves in shared preferences as comma-separated ids.
 */
package com.zalrebex.replyall.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;

import com.zalrebex.gupshup.api.EmoticonsFetchAPI;
import com.zalrebex.gupshup.contentprovider.DataProvider;
import com.zalrebex.gupshup.sync.gson.Emoticon;
import com.zalrebex.replyall.service.EmoticonService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UtilsEmoticons {

	/**
	 * Maps each text representation to its emoticon id; filled by refreshEmoticonMaps and read
	 * when representations are replaced.
	 */
	private static Map<String, String> emoticons = new HashMap<String, String>();

	/**
	 * Maps emoticon id to its full record; text matched by emoticonPattern is looked up here
	 * directly as an id.
	 */
	public static Map<String, Emoticon> emoticonsObjects = new HashMap<String, Emoticon>();

	/**
	 * Text representations in emot_txt_seq order; loaded only while empty, so it must be cleared
	 * before a reload.
	 */
	public static ArrayList<String> textRep = new ArrayList<String>();

	public static UtilsRecentEmoticons recentEmoticons = new UtilsRecentEmoticons();

	/**
	 * Ids seen in messages before their records were loaded; they are saved with the recent list
	 * and moved into recentEmoticons once emoticonsObjects contains them.
	 */
	public static ArrayList<String> deltaRecent = new ArrayList<String>();

	/**
	 * All five patterns are compiled together by refreshEmoticonMaps and nulled together by
	 * resetEmoticonMaps, so a null check on one stands for all.
	 */
	private static Pattern patternKeySeq = null;

	private static Pattern openMarkerPattern = null;

	private static Pattern closeMarkerPattern = null;

	private static Pattern escapedEmoticonPattern = null;

	private static Pattern emoticonPattern = null;

	/**
	 * Loads the maps on first use; if the table yields no rows the map stays empty and every later
	 * call queries again.
	 */
	public static Map<String, Emoticon> getEmoticonsObjects(Context context) {
		if (emoticonsObjects.isEmpty()) {
			refreshEmoticonMaps(context);
		}
		return emoticonsObjects;
	}

	public static void resetEmoticonMaps() {
		emoticons.clear();
		emoticonsObjects.clear();
		textRep.clear();
		patternKeySeq = null;
		openMarkerPattern = null;
		closeMarkerPattern = null;
		escapedEmoticonPattern = null;
		emoticonPattern = null;
	}

	/**
	 * Rebuilds both maps and all patterns from the provider; the first query has no catch, so its
	 * failure propagates once the cursor is closed, while the second query keeps whatever it
	 * loaded.
	 */
	private static void refreshEmoticonMaps(Context context) {
		if (!emoticons.isEmpty()) {
			emoticons.clear();
		}
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(
					DataProvider.URI_PRIVATE_EMOTICON_DATA, new String[] {
							"emoticon_id", "emot_txt" }, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					String emoticonId = cur.getString(0);
					String emotTxt = cur.getString(1);
					emoticons.put(emotTxt, emoticonId);
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		if (!emoticonsObjects.isEmpty()) {
			emoticonsObjects.clear();
		}
		try {
			cur = context
					.getContentResolver()
					.query(DataProvider.URI_PRIVATE_EMOTICONS,
							new String[] { "emoticon_id", "namespace", "sets",
									"sms_rep", "base_64", "rank", "h", "v",
									"img_url" }, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					Emoticon emoticon = new Emoticon();

					String emoticonId = cur.getString(0);
					emoticon.setId(emoticonId);
					emoticon.setNamespace(cur.getString(1));
					emoticon.setSet(cur.getString(2));
					emoticon.setSmsRep(cur.getString(3));
					emoticon.setSrc(cur.getString(4));
					emoticon.setRank(cur.getString(5));
					Emoticon.EmoticonSize size = new Emoticon.EmoticonSize();
					size.setHeight(cur.getString(6));
					size.setWidth(cur.getString(7));
					emoticon.setSize(size);
					emoticon.setUrl(cur.getString(8));

					emoticonsObjects.put(emoticonId, emoticon);
				}
			}
		} catch (Exception e) {
			// ignored: whatever was loaded so far is kept
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		Map<String, String> copyEmoticons = new HashMap<String, String>();
		copyEmoticons.putAll(emoticons);

		// Escape regex metacharacters of every text representation and join
		// them into one alternation pattern
		ArrayList<String> resularList = new ArrayList<String>();
		String keyseq = "";
		// Longer representations come first, so the alternation prefers them at a position
		ArrayList<String> sortedKeys = new ArrayList<String>(copyEmoticons.keySet());
		Collections.sort(sortedKeys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		// Each metacharacter is escaped once for all its occurrences: for ":))" the first ")" hit
		// turns the key into ":\)\)" and the second hit is skipped through resularList, since the
		// matcher still scans the unescaped key.
		for (String emoticonKey : sortedKeys) {
			String re = emoticonKey;
			Pattern regularExpressionPattern = Pattern
					.compile("\\\\|\\.|\\+|\\*|\\?|\\^|\\$|\\[|\\]|\\(|\\)|\\{|\\}|\\/|\\'|\\#|\\|");
			Matcher m = regularExpressionPattern.matcher(re);
			while (m.find()) {
				String match = m.group();
				if (!resularList.isEmpty() && resularList.contains(match)) {
					continue;
				}
				resularList.add(match);
				re = re.replace(match, "\\" + match);
			}

			keyseq += "|" + re;
			resularList.clear();
		}
		copyEmoticons.clear();
		// Drops the separator added before the first key.
		if (keyseq.startsWith("|")) {
			keyseq = keyseq.substring(1);
		}
		patternKeySeq = Pattern.compile(keyseq);

		// Markers already followed or preceded by a backslash do not match, which keeps
		// checkSendingMsg from escaping them twice.
		openMarkerPattern = Pattern.compile("\\[:(?!\\\\)");
		closeMarkerPattern = Pattern.compile("(?<!\\\\):\\]");

		// Both patterns describe a full id, "[:" then two colon-separated parts each starting with
		// a non-digit, then ":]"; the first is that form with escaped markers.
		escapedEmoticonPattern = Pattern
				.compile("\\[:\\\\[^0-9][a-zA-Z0-9]+:[^0-9][a-zA-Z0-9\\.:_]+\\\\:\\]");
		emoticonPattern = Pattern
				.compile("\\[:[^0-9][a-zA-Z0-9]+:[^0-9][a-zA-Z0-9\\.:_]+:\\]");

	}

	/**
	 * Escapes every unescaped "[:" and ":]" the user typed, then unescapes only sequences shaped
	 * like a full id, so a partial marker cannot be read as an id: "[:ab:cd:]" becomes
	 * "[:\ab:cd\:]" and is restored, while a lone "[:x" stays as "[:\x". Text representations are
	 * converted last.
	 */
	public static String checkSendingMsg(String sendingMsg, Context context) {
		StringBuilder sb = new StringBuilder(sendingMsg);
		if (openMarkerPattern == null) {
			refreshEmoticonMaps(context);
		}
		Matcher ms = openMarkerPattern.matcher(sb);
		int start = 0;
		String match;
		String back;
		// After each replacement the search resumes one past the match start; the inserted
		// backslash stops the same marker from matching again.
		for (; ms.find(start); start++) {
			start = ms.start();
			match = ms.group();
			sb.replace(start, start + match.length(), "[:\\");
		}

		start = 0;
		ms = closeMarkerPattern.matcher(sb);
		for (; ms.find(start); start++) {
			match = ms.group();
			start = ms.start();
			sb.replace(start, start + match.length(), "\\:]");
		}
		String mes = sb.toString();

		Matcher ml = escapedEmoticonPattern.matcher(mes);
		while (ml.find()) {
			match = ml.group();
			// Removing every backslash in the match drops exactly the two escapes, since the id
			// pattern allows no other backslash; String.replace then restores every identical copy
			// at once.
			back = match.replace("\\", "");
			mes = mes.replace(match, back);
		}

		return convertTextRepToEmotSeq(mes, context);

	}

	/**
	 * Does nothing while textRep is non-empty.
	 */
	private static void buildTextReps(Context context) {
		if (textRep.isEmpty()) {
			Cursor cur = null;
			try {
				cur = context.getContentResolver().query(
						DataProvider.URI_PRIVATE_EMOTICON_DATA, new String[] {
								"emoticon_id", "emot_txt", "emot_txt_seq" },
						null, null, "emot_txt_seq ASC ");
				if (cur != null) {
					while (cur.moveToNext()) {
						textRep.add(cur.getString(1));
					}
				}
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------

	private static String convertTextRepToEmotSeq(String msg, Context context) {
		if (textRep.isEmpty()) {
			buildTextReps(context);
		}
		if (patternKeySeq == null) {
			refreshEmoticonMaps(context);
		}

		ArrayList<String> textsrep = new ArrayList<String>();
		if (!textRep.isEmpty()) {
			for (String id : textRep) {
				textsrep.add(id);
			}
		}
		if (emoticons.isEmpty()) {
			refreshEmoticonMaps(context);
			String sizeMessage = "Emoticon size : " + emoticons.size();
		}
		// Unknown hits are written back unchanged; quoteReplacement keeps any backslash or dollar
		// sign in the inserted text literal instead of being read as a group reference.
		Matcher ms = patternKeySeq.matcher(msg);
		String rep;

		// Every pattern hit is replaced in a single pass over the original message, so inserted
		// ids are never scanned again.
		StringBuffer converted = new StringBuffer();
		while (ms.find()) {
			rep = ms.group();
			String emotId = emoticons.get(rep);
			ms.appendReplacement(converted,
					Matcher.quoteReplacement(emotId != null ? emotId : rep));
		}
		ms.appendTail(converted);

		return converted.toString();
	}

	public static String convertEmotSeqToTextRep(String msg, Context context) {
		if (emoticonPattern == null) {
			refreshEmoticonMaps(context);
		}
		String rep = null;
		Matcher ms = emoticonPattern.matcher(msg);
		// The matcher keeps scanning the original string, so reassigning msg does not shift its
		// positions; a repeated id is replaced everywhere on its first hit.
		while (ms.find()) {
			String tempMatch = ms.group();
			if (emoticonsObjects.containsKey(tempMatch)) {
				rep = emoticonsObjects.get(tempMatch).getSmsRep();
				try {
					msg = msg.replace(tempMatch, rep);
				} catch (IndexOutOfBoundsException e) {
					Log.e("info", "Emoticons: IndexOutOfBoundsException", e);
				} catch (IllegalArgumentException e) {
					Log.e("info", "Emoticons: IllegalArgumentException", e);
				}
			}
		}
		return msg;
	}

	/**
	 * Converts representations to ids first, then covers each known id's characters with an image
	 * decoded from its base64 source; the offsets come from the same text the spannable holds, so
	 * they line up.
	 */
	public static SpannableStringBuilder getSpannableText(String Msg,
			Context context) {
		String incomingMsg = convertTextRepToEmotSeq(Msg, context);
		StringBuilder sb = new StringBuilder(incomingMsg);
		SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
		if (emoticonPattern == null) {
			refreshEmoticonMaps(context);
		}
		ImageSpan imageSpan;
		Matcher ms = emoticonPattern.matcher(sb);
		while (ms.find()) {
			String tempMatch = ms.group();
			int tempstart = ms.start();
			int tempend = tempstart + tempMatch.length();
			if (emoticonsObjects.containsKey(tempMatch)) {
				String src = emoticonsObjects.get(tempMatch).getSrc();
				try {
					byte[] decodedString = Base64.decode(src,
							Base64.DEFAULT);
					Bitmap decodedByte = BitmapFactory.decodeByteArray(
							decodedString, 0, decodedString.length);
					imageSpan = new ImageSpan(context, decodedByte);
					ssb.setSpan(imageSpan, tempstart, tempend, 256);
				} catch (IndexOutOfBoundsException e) {
					Log.e("info",
							"Emoticons: IndexOutOfBoundsException", e);
				} catch (IllegalArgumentException e) {
					Log.e("info", "Emoticons: IllegalArgumentException",
							e);
				}
			} else {
				// unknown emoticon: fetch it unless a sync is already running
				if (!EmoticonService.isEmoteSyncing) {
					new EmoticonsFetchAPI(context)
							.getSingleEmoticons(tempMatch);
				}
			}
		}
		return ssb;
	}

	/**
	 * Records each id found in the message, removing and putting known ones again rather than
	 * overwriting them, and queues unknown ids in deltaRecent; the combined list is then saved.
	 */
	public static void updateRecentEmoticons(String msg, Context context) {
		if (recentEmoticons.isEmpty()) {
			populateRecentEmoticons(context);
		}
		Emoticon em;
		String message = convertTextRepToEmotSeq(msg, context);
		// convertTextRepToEmotSeq above already loads the maps when patternKeySeq is null, and
		// that also compiles emoticonPattern.
		if (emoticonPattern.equals(null)) {
			refreshEmoticonMaps(context);
		}
		Matcher ms = emoticonPattern.matcher(message);
		while (ms.find()) {
			String match = ms.group();
			if (emoticonsObjects.containsKey(match)) {
				em = emoticonsObjects.get(match);
				if (recentEmoticons.containsKey(match)) {
					recentEmoticons.remove(match);
					recentEmoticons.put(match, em);
				} else {
					recentEmoticons.put(match, em);
				}
			} else {
				// not loaded yet; resolved later in populateRecentEmoticons
				deltaRecent.add(match);
			}
		}
		updateRecentEmotesValues(context);
	}

	/**
	 * Runs only while the recent map is empty; stored ids missing from emoticonsObjects are
	 * dropped, and empty tokens, as in "a,,b", are skipped. Pending deltaRecent ids are handled
	 * only when a stored list exists.
	 */
	public static void populateRecentEmoticons(Context context) {
		if (recentEmoticons.isEmpty()) {
			if (emoticonsObjects.isEmpty()) {
				refreshEmoticonMaps(context);
			}
			String recentEmoteIds = SharedPrefrencesUtils
					.getStringSharedPreferences(context, "emoticon_recent");
			if (recentEmoteIds != null) {
				String[] emoteId = recentEmoteIds.split(",");
				for (String emId : emoteId) {
					if (TextUtils.isEmpty(emId)) {
						continue;
					}
					if (emoticonsObjects.containsKey(emId)) {
						recentEmoticons.put(emId, emoticonsObjects.get(emId));
					}
				}
				// deltaRecent is copied first because entries are removed from it inside the loop,
				// which would break iteration over the same list.
				ArrayList<String> del = new ArrayList<String>();
				if (!deltaRecent.isEmpty()) {
					for (String id : deltaRecent) {
						del.add(id);
					}
				}
				if (!del.isEmpty()) {
					for (String dl : del) {
						if (emoticonsObjects.containsKey(dl)) {
							recentEmoticons.put(dl, emoticonsObjects.get(dl));
							deltaRecent.remove(dl);
							updateRecentEmotesValues(context);
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing textRep and recentEmoticons first is needed because their loaders do nothing on
	 * non-empty data.
	 */
	public static void refreshRecentEmoticons(Context context) {
		refreshEmoticonMaps(context);
		textRep.clear();
		buildTextReps(context);
		recentEmoticons.clear();
		populateRecentEmoticons(context);
	}

	/**
	 * Joins recent keys, then pending ids, with commas and drops the final comma: keys A and B
	 * with pending C give "A,B,C".
	 */
	private static void updateRecentEmotesValues(Context context) {
		StringBuffer emoteIds = new StringBuffer();
		Iterator<String> keyIterator = recentEmoticons.keySet().iterator();
		String key;
		while (keyIterator.hasNext()) {
			key = keyIterator.next();
			emoteIds.append(key);
			emoteIds.append(",");
		}
		for (String in : deltaRecent) {
			emoteIds.append(in);
			emoteIds.append(",");
		}
		if (emoteIds.length() > 0) {
			emoteIds = emoteIds.deleteCharAt(emoteIds.length() - 1);
		}

		SharedPrefrencesUtils.insertOrUpdateSharedPreferences(context,
				"emoticon_recent", emoteIds.toString());
	}
}
