/*
 * Posts a location as a media message. The latitude and longitude from the params go into a
 * LocationInfo, which is added to a media message whose bcText comes from that location. The JSON
 * is then handed to the post handler for the message context. When the handler returns an id other
 * than -1, MessageService.postMessage sends it; any failed step or exception instead broadcasts
 * one PreprocessError event with the media type's display name. There is no preprocessing, no
 * table row and no upload step.
 */
package com.zalrebex.message.post.initiator;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.server.LocationInfo;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.post.params.LocationMessagePostParams;
import com.zalrebex.message.post.params.MessagePostParams;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateEventReceiver;

public final class LocationMessagePostInitiator implements Runnable
{
	/**
	 * Cast in the constructor, so params of another subclass throw ClassCastException there.
	 */
	private final LocationMessagePostParams postParams;

	public LocationMessagePostInitiator(final MessagePostParams postParams)
	{
		super();
		this.postParams = (LocationMessagePostParams) postParams;
	}

	@Override
	public final void run()
	{
		final MediaUtils.MessageContextType msgContextType = this.postParams.getMessageContextType();
		final MediaInfo.MediaType type = this.postParams.getMediaType();

		try
		{
			boolean status = true;
			// Starts at 0 and is read only after the post handler has set it.
			int mediaMessageId = 0;
			final Context context = this.postParams.getContext();

			final LocationInfo li = new LocationInfo();
			li.setLatitude(this.postParams.getLatitude());
			li.setLongitude(this.postParams.getLongitude());

			final MediaMessage cmm = new MediaMessage(false);
			cmm.setMediaType(type);
			// The bcText is read from the LocationInfo after its coordinates are set, so this line
			// must follow the two setters.
			cmm.setBcText(li.getBcText());
			cmm.add(li);

			final String message = cmm.toJSON().toString();
			if ((null == message) || message.equals(""))
			{
				status = false;
				Log.e("MediaInfo", "Could not get media json message for: " + type + ", msgType: " + msgContextType);
			}
			else
			{
				final MessagePostHandler postHandler = MessagePostHandlerFactory.getPostHandler(msgContextType);
				if (null == postHandler)
				{
					status = false;
					Log.e("MediaInfo", "Could not get media post handler for: " + type + ", msgType: " + msgContextType);
				}
				else
				{
					// A -1 from preProcess marks failure; any other value is the id given to
					// postMessage.
					mediaMessageId = postHandler.preProcess(message, MediaUtils.MessageType.MEDIA, this.postParams.getTime(), context, this.postParams.getParams());
					if (mediaMessageId == -1)
					{
						status = false;
						Log.e("MediaInfo", "Could not post media message: " + type + ", msgType: " + msgContextType);
					}
				}
			}

			if (status)
			{
				MessageService.postMessage(msgContextType, mediaMessageId, context);
			}
			else
			{
				sendEventToShowError(msgContextType, type.getDisplayName());
			}
		}
		catch (final Exception e)
		{
			Log.e("MediaInfo", "Could not initiate media post for: " + type + ", msgType: " + msgContextType, e);
			sendEventToShowError(msgContextType, type.getDisplayName());
		}
	}

	/**
	 * Sends the same PreprocessError broadcast as the file initiator but with one fixed error id,
	 * so only the display name varies. Failures while sending, such as empty params, are only
	 * logged.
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
