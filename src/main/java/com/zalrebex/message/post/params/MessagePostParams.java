/*
 * Base class for the settings of an outgoing message of one media type: it records the type, a
 * creation time, a context type and free string parameters, and converts them to ContentValues and
 * back. getContentValues writes the base keys and then lets the subclass add its own through
 * fillContentValues, and setFromContentValues reads in the same order and ends with
 * initFromContentValues. Subclass keys share the same map, so they must not reuse type, time,
 * msgType, paramCount or paramN.
 */
package com.zalrebex.message.post.params;

import android.content.ContentValues;
import android.content.Context;

import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;

public abstract class MessagePostParams
{
	private MediaType type;
	private long time;
	private MessageContextType msgContextType;
	private String[] params;
	/**
	 * The context is not serialized and must be set again after restoring.
	 */
	private Context context;

	MessagePostParams(MediaType type)
	{
		this.type = type;
		// The time is stamped when the object is built and is replaced only when restored from
		// ContentValues.
		this.time = System.currentTimeMillis();
	}

	protected final void setMessagePostParams(MessageContextType msgContextType, String... params)
	{
		this.msgContextType = msgContextType;
		this.params = params;
	}

	public final MediaType getMediaType()
	{
		return type;
	}

	public final long getTime()
	{
		return time;
	}

	public final MessageContextType getMessageContextType()
	{
		return msgContextType;
	}

	public final String[] getParams()
	{
		return params;
	}

	public final Context getContext()
	{
		return context;
	}

	public final void setContext(Context context)
	{
		this.context = context;
	}

	public final ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		if (type != null)
			cv.put("type", type.ordinal());
		cv.put("time", time);
		if (msgContextType != null)
			cv.put("msgType", msgContextType.ordinal());
		// Parameters are flattened to a count plus one key each; {"a","b"} gives paramCount 2,
		// param0 "a" and param1 "b". An empty array writes nothing, so on a fresh object it
		// restores as null.
		if (params != null && params.length > 0)
		{
			cv.put("paramCount", params.length);
			for (int i = 0; i < params.length; i++)
				cv.put("param" + i, params[i]);
		}
		fillContentValues(cv);
		return cv;
	}

	public final void setFromContentValues(ContentValues cv)
	{
		Integer typ = cv.getAsInteger("type");
		// Both enums are stored by ordinal, so the order of the MediaType and MessageContextType
		// constants must not change.
		if (typ != null)
			type = MediaType.values()[typ];
		Long tm = cv.getAsLong("time");
		if (tm != null)
			time = tm;
		Integer mtyp = cv.getAsInteger("msgType");
		if (mtyp != null)
			msgContextType = MessageContextType.values()[mtyp];
		Integer count = cv.getAsInteger("paramCount");
		if (count != null)
		{
			params = new String[count];
			for (int i = 0; i < params.length; i++)
				params[i] = cv.getAsString("param" + i);
		}
		initFromContentValues(cv);
	}

	protected abstract void fillContentValues(ContentValues cv);

	protected abstract void initFromContentValues(ContentValues cv);
}
