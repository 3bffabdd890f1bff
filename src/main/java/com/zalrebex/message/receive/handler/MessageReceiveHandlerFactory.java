/*
 * Maps a message context type to its receive handler; only ROOM has one, the shared private-chat
 * handler, and every other type returns null.
 */
package com.zalrebex.message.receive.handler;

import com.zalrebex.media.utils.MediaUtils.MessageContextType;
import com.zalrebex.message.receive.handler.privatechat.PrivateMessageReceiveHandler;

public final class MessageReceiveHandlerFactory
{
	public static MessageReceiveHandler getReceiveHandler(MessageContextType type)
	{
		MessageReceiveHandler result = null;
		
		// Switching on a null type throws NullPointerException, so callers must pass a value.
		switch (type)
		{
			case ROOM:
				result = PrivateMessageReceiveHandler.instance;
				break;
		}
		return result;
	}
}
