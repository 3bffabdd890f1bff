/*
 * Carries the body of a text message and a flag for emoji characters, stored under "msg" and
 * "emotPresent" next to the base fields.
 */
package com.zalrebex.message.post.params;

import android.content.ContentValues;

import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;

public final class TextMessagePostParams extends MessagePostParams
{
	private String message;// Message
	private boolean hasEmoticons;// Determines if message has special emoji characters

	TextMessagePostParams(MediaType type)
	{
		super(type);
	}

	public final void setTextMessagePostParams(String message, boolean hasEmoticons, MessageContextType msgContextType, String... params)
	{
		setMessagePostParams(msgContextType, params);
		this.message = message;
		this.hasEmoticons = hasEmoticons;
	}

	public final String getMessage()
	{
		return message;
	}

	public final boolean hasEmoticons()
	{
		return hasEmoticons;
	}

	@Override
	protected final void fillContentValues(ContentValues cv)
	{
		// The message is written even when it is null, so the key exists with a null value.
		cv.put("msg", message);
		cv.put("emotPresent", hasEmoticons);
	}

	@Override
	protected final void initFromContentValues(ContentValues cv)
	{
		// A missing or null "msg" restores as null, and a missing flag keeps the current value,
		// which is false on a freshly built object.
		message = cv.getAsString("msg");
		Boolean emotPresent = cv.getAsBoolean("emotPresent");
		if (emotPresent != null)
			hasEmoticons = emotPresent;
	}
}
