/*
 * Chooses the Runnable that posts a message for the media type of the params. Every file-based
 * type goes to the file initiator, while LOCATION and TEXT each get their own initiator.
 */
package com.zalrebex.message.post.initiator;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.message.post.params.MessagePostParams;

// Picks the post initiator that matches the media type of the given parameters.
public final class MessagePostInitiatorFactory
{
	public static Runnable getMessagePostInitiator(final MessagePostParams postParams)
	{
		Runnable runnable = null;

		// Null params, a null media type or any other non-file type leave the result null, so
		// callers must check it before running.
		if ((postParams != null) && (postParams.getMediaType() != null))
		{
			final MediaInfo.MediaType mediaType = postParams.getMediaType();

			if (mediaType.isBasedOnFile())
			{
				runnable = new FileBasedMediaMessagePostInitiator(postParams);
			}
			else
			{
				switch (mediaType)
				{
					case LOCATION:
					{
						runnable = new LocationMessagePostInitiator(postParams);
						break;
					}
					case TEXT:
					{
						runnable = new TextMessagePostInitiator(postParams);
						break;
					}
				}
			}
		}

		return runnable;
	}
}
