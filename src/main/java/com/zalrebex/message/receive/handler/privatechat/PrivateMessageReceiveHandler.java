/*
 * Handles the receive side of private room messages: it looks up a stored message by client id,
 * starts the download of a received media file, and turns each step of that process into a local
 * broadcast. getMessage takes an Integer client id in params[0], while every other method expects
 * the PrivateMessage in params[1]. Each callback goes through sendStateEvent, which packs the
 * message content and, for file-based media, each file's cached info into an Intent. Each method
 * catches exceptions and logs them instead of passing them to the caller.
 */
package com.zalrebex.message.receive.handler.privatechat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.media.api.MediaAPI;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.download.params.MediaDownloadParams;
import com.zalrebex.media.download.response.MediaFileDownloadResponseHandler;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.utils.StorageUtils;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.receive.handler.MessageReceiveHandler;
import com.zalrebex.message.state.MessageStateEventReceiver;
import com.zalrebex.message.state.MessageStateEventReceiver.StateEventType;
import com.zalrebex.message.state.MessageStateEventReceiver.StateEventTypeParams;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.utils.UtilsEmoticons;

import java.io.File;

public final class PrivateMessageReceiveHandler implements MessageReceiveHandler
{
	/**
	 * A single shared instance with no per-call state; the private constructor prevents creating
	 * others.
	 */
	public static final PrivateMessageReceiveHandler instance = new PrivateMessageReceiveHandler();
	private PrivateMessageReceiveHandler() {}

	@Override
	public final MessageExtractor getMessage(Context context, Object... params)
	{
		PrivateMessage pm = null;
		String msgClientId = null;
		try
		{
			PrivateGroupManager pgm = new PrivateGroupManager(context);
			// params[0] must be an Integer; a wrong type, a missing entry or a failed lookup is
			// logged and the method returns null.
			msgClientId = Integer.toString((Integer)params[0]);
			pm = pgm.getMessageByClientId(msgClientId);
		}
		catch (Exception e)
		{
			Log.e("MediaInfo", "Could not get private media message: " + msgClientId, e);
		}
		return pm;
	}

	@Override
	public final void onMessageArrival(Context context, Object... params)
	{
		int clientId = -1;
		try
		{
			PrivateMessage pm = (PrivateMessage)params[1];
			clientId = pm.getClientId();
			// Recent emoticons are updated only from text messages, and a failure there is logged
			// without stopping the arrival event.
			if (!pm.isMediaMessage())
				UtilsEmoticons.updateRecentEmoticons(pm.getMessageText(), context);
		}
		catch (Exception e)
		{
			Log.e("MediaInfo", "Could not update emoticons. clientId: " + clientId, e);
		}

		sendStateEvent(StateEventType.MessageArrival, context, params);
	}

	@Override
	public final void onDownloadInitiated(Context context, Object... params)
	{
		sendStateEvent(StateEventType.DownloadInitiated, context, params);
	}

	@Override
	public final boolean initiateDownload(Context context, Object... params)
	{
		boolean status = false;
		int msgClientId = -1;
		String roomId = null;
		try
		{
			PrivateMessage privateMessage = (PrivateMessage)params[1];
			msgClientId = privateMessage.getClientId();
			roomId = privateMessage.getGroupId();
			MediaMessage smm = privateMessage.getServerMediaMessage(false);
			if (smm != null)
			{
				// check whether all media file info is cached, if not then return
				MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(context);
				// Every media item needs its file info cached under its server id, and each one
				// found is attached to the item; the first one missing ends the method with false
				// before any download starts.
				for (MediaInfo mi : smm.getMediaInfoList())
				{
					ServerMediaFileInfo smi = (ServerMediaFileInfo)mi;
					MediaFileInfoTuple mit = mitm.get(smi.getServerId());
					if (mit != null)
						smi.setClientMediaFileInfo(mit);
					else
						return status;
				}

				// Without readable and writable external storage nothing is started and the method
				// returns false.
				if (!StorageUtils.isRWExternalStoragePresent())
					return status;

				// Only the first media item is downloaded, and any existing file at its target
				// path is deleted first.
				ServerMediaFileInfo smi = (ServerMediaFileInfo)smm.get(0);
				MediaFileInfoTuple mit = smi.getClientMediaFileInfo();
				File fileToDownload = new File(mit.getAbsoluteFileName(true));
				if (fileToDownload.exists())
					fileToDownload.delete();

				MediaDownloadParams downloadParams = new MediaDownloadParams(privateMessage, context, new Object[] {privateMessage.getMessageGroupId(), privateMessage});
				// An expired URL is refreshed through MediaAPI, and its result is returned;
				// otherwise the download is handed to RestClient with a response handler and true
				// is returned once the request is made.
				if (smi.isUrlExpired())
					status = new MediaAPI(context).getMediaInfo(downloadParams);
				else
				{
					MediaFileDownloadResponseHandler responseHandler = new MediaFileDownloadResponseHandler(downloadParams);
					RestClient.downloadFile(context, smi.getUrl(), responseHandler);
					status = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including a failed cast of params[1], is logged and the method
			// returns false.
			Log.e("MediaInfo", "Could not initiate download of private media message: " + msgClientId + ", roomId: " + roomId, e);
		}
		return status;
	}

	@Override
	public final void onDownloadStarted(Context context, Object... params)
	{
		sendStateEvent(StateEventType.DownloadStarted, context, params);
	}

	@Override
	public final void onDownloadProgress(Context context, Object... params)
	{
		sendStateEvent(StateEventType.DownloadProgress, context, params);
	}

	@Override
	public final void onDownloadComplete(Context context, Object... params)
	{
		sendStateEvent(StateEventType.DownloadComplete, context, params);
	}

	@Override
	public final void onFailure(Context context, Object... params)
	{
		// Failures are reported as DownloadError events.
		sendStateEvent(StateEventType.DownloadError, context, params);
	}

	/**
	 * Builds a private room intent for the event, adds the message content and sends it through
	 * LocalBroadcastManager, so only receivers in this app's process get it; if any step throws,
	 * no broadcast is sent.
	 */
	private static void sendStateEvent(StateEventType eventType, Context context, Object... params)
	{
		int clientId = -1;
		try
		{
			PrivateMessage pm = (PrivateMessage)params[1];
			clientId = pm.getClientId();

			Intent eventData = MessageStateEventReceiver.getPrivateRoomIntent(eventType);
			eventData.putExtra(StateEventTypeParams.PrivateMsg.name(), pm.getContent());
			if (pm.isMediaMessage())
			{
				MediaMessage smm = pm.getServerMediaMessage(true);
				if (smm.isFileBasedMediaType())
				{
					// File infos go under indexed keys, with the count added after the loop; two
					// files give MediaInfo_0, MediaInfo_1 and MediaInfoCount 2.
					int i = 0;
					for (MediaInfo info : smm.getMediaInfoList())
					{
						MediaFileInfoTuple mit = ((ServerMediaFileInfo)info).getClientMediaFileInfo();
						eventData.putExtra(StateEventTypeParams.MediaInfo.name() + "_" +  i++, mit.getContentValues());
					}
					eventData.putExtra(StateEventTypeParams.MediaInfoCount.name(), i);
				}
			}

			LocalBroadcastManager.getInstance(context).sendBroadcast(eventData);
		}
		catch (Exception e)
		{
			Log.e("MediaInfo", "Could not send " + eventType + " event. clientId: " + clientId, e);
		}
	}
}
