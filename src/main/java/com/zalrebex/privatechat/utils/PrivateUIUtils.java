/*
 * Decides whether a UI property is shown for a group. It reads boolean flags from two JSON tables
 * stored as string resources, one for one-on-one chats and one for group chats.
 */
package com.zalrebex.privatechat.utils;

import android.content.Context;
import android.util.Log;

import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.replyall.R;

import org.json.JSONObject;

public final class PrivateUIUtils
{
	/**
	 * Parsed tables shared by all calls. A table stays null, or keeps its earlier value, if
	 * parsing fails.
	 */
	private static JSONObject oneGroupPropertyJson;
	private static JSONObject nGroupPropertyJson;
	private static Context mContext;
	
	public static boolean ifDisplay(PrivateGroup group, Context context, String propertyString)
	{
		boolean display = true;
		
		// Both resources are parsed whenever mContext is null. A failure is only logged.
		if(mContext == null)
		{
			String nGroupPropertyString = context.getString(R.string.privatePropertiesWrtNGroupChat);
	    	String oneGroupPropertyString = context.getString(R.string.privatePropertiesWrtOneOnOneChat);
	    	
			try {
				oneGroupPropertyJson = new JSONObject(oneGroupPropertyString.trim());
				nGroupPropertyJson = new JSONObject(nGroupPropertyString.trim());
			} catch (Exception e) {
				Log.e("PrivateUIUtils", "Exception in loadProperties ", e);
			}
		}
		
		try {
			
			// Type "1" uses the one-on-one table, and any other type uses the group table. A null
			// group or type throws inside the try, so the result stays true.
			if(group.getType().equals("1")) {
				if(oneGroupPropertyJson != null)
					display = oneGroupPropertyJson.getBoolean(propertyString);
			} else {
				if(nGroupPropertyJson != null)
					display = nGroupPropertyJson.getBoolean(propertyString);
			}
		} catch (Exception e) {
			// A missing key or non-boolean value lands here, leaving display at its default of
			// true.
			Log.e("PrivateUIUtils", "Exception in ifDisplay ", e);
		}
		
		// True unless a loaded table holds false for the property.
		return display;
	}

}
