/*
 * Picks the params class for a media type. Any file-based type gets
 * FileBasedMediaMessagePostParams, and that check runs before the switch; LOCATION and TEXT get
 * their own classes, while null or any other type returns null.
 */
package com.zalrebex.message.post.params;

import com.zalrebex.media.message.MediaInfo.MediaType;

public final class MessagePostParamsFactory
{
	public static MessagePostParams getMessagePostParams(MediaType type)
	{
		MessagePostParams result = null;
		if (type != null)
		{
			boolean built = false;
			if (type.isBasedOnFile())
			{
				result = new FileBasedMediaMessagePostParams(type);
				built = true;
			}
			if (!built)
			{
				switch (type)
				{
					case LOCATION:
						result = new LocationMessagePostParams(type);
						break;
					case TEXT:
						result = new TextMessagePostParams(type);
						break;
				}
			}
		}
		return result;
	}
}
