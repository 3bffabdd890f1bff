/*
 * Posts a text message. The text from the params is passed through UtilsEmoticons.checkSendingMsg,
 * handed to the post handler for the message context as a TEXT message, and on success sent
 * through MessageService.postMessage. When the params report emoticons, the recent emoticon list
 * is updated from the checked text before posting. A null or empty checked text, a missing
 * handler, an id of -1 or any exception ends in one PreprocessError broadcast instead.
 */
package com.zalrebex.message.post.initiator;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.post.params.MessagePostParams;
import com.zalrebex.message.post.params.TextMessagePostParams;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateEventReceiver;
import com.zalrebex.replyall.utils.UtilsEmoticons;

public final class TextMessagePostInitiator implements Runnable
{
	/**
	 * Cast in the constructor, so params of another subclass fail there with ClassCastException.
	 */
	private final TextMessagePostParams postParams;

	public TextMessagePostInitiator(final MessagePostParams postParams)
	{
		super();
		this.postParams = (TextMessagePostParams) postParams;
	}

	@Override
	public final void run()
	{
		final MediaUtils.MessageContextType msgContextType = this.postParams.getMessageContextType();
		final MediaInfo.MediaType type = this.postParams.getMediaType();

		try
		{
			boolean status = true;
			int mediaMessageId = 0;
			final Context context = this.postParams.getContext();

			// The checked text, not the raw text from the params, is what gets posted and what
			// feeds the recent emoticons.
			final String message = UtilsEmoticons.checkSendingMsg(this.postParams.getMessage(), context);
			if ((null == message) || message.equals(""))
			{
				status = false;
				Log.e("MediaInfo", "Could not get text message for: " + type + ", msgType: " + msgContextType);
			}
			else
			{
				final MessagePostHandler postHandler = MessagePostHandlerFactory.getPostHandler(msgContextType);
				if (null == postHandler)
				{
					status = false;
					Log.e("MediaInfo", "Could not get post handler for: " + type + ", msgType: " + msgContextType);
				}
				else
				{
					// Posted as MessageType.TEXT, unlike the media initiators; -1 marks failure.
					mediaMessageId = postHandler.preProcess(message, MediaUtils.MessageType.TEXT, this.postParams.getTime(), context, this.postParams.getParams());
					if (mediaMessageId == -1)
					{
						status = false;
						Log.e("MediaInfo", "Could not post message: " + type + ", msgType: " + msgContextType);
					}
				}
			}

			if (status)
			{
				// Recent emoticons are updated only after the handler has accepted the message, so
				// a failed post leaves them unchanged.
				if (this.postParams.hasEmoticons())
				{
					UtilsEmoticons.updateRecentEmoticons(message, context);
				}
				MessageService.postMessage(msgContextType, mediaMessageId, context);
			}
			else
			{
				sendEventToShowError(msgContextType, type.getDisplayName());
			}
		}
		catch (final Exception e)
		{
			Log.e("MediaInfo", "Could not initiate post for: " + type + ", msgType: " + msgContextType, e);
			sendEventToShowError(msgContextType, type.getDisplayName());
		}
	}

	/**
	 * Uses the same fixed error id as the location initiator and only logs failures while sending,
	 * such as empty params.
	 */
	private void sendEventToShowError(final MediaUtils.MessageContextType msgContextType, final String... msgVars)
	{
		try
		{
			final Intent eventData = MessageStateEventReceiver.getIntent(msgContextType, MessageStateEventReceiver.StateEventType.PreprocessError);
			eventData.putExtra(MessageStateEventReceiver.StateEventTypeParams.ErrMsgResourceId.name(), 2131100150);
			eventData.putExtra(MessageStateEventReceiver.StateEventTypeParams.ErrMsgVars.name(), msgVars);
			eventData.putExtra(MessageStateEventReceiver.StateEventTypeParams.MainKeyId.name(), this.postParams.getParams()[0]);
			LocalBroadcastManager.getInstance(this.postParams.getContext()).sendBroadcast(eventData);
		}
		catch (final Exception e)
		{
			Log.e("MediaInfo", "Could not send event to show error", e);
		}
	}
}
