/*
 * Prepares a file-based media message and hands it off for upload. A preprocessor chosen by media
 * type checks the file, and the result is checked for a duplicate against stored media. It is then
 * recorded in the media file table as to be uploaded, wrapped in a media message JSON and passed
 * to the post handler for the message context. Only when all of these steps succeed does run start
 * the upload through MessageService, using the id the post handler returned. Any other outcome,
 * including an exception, ends in one PreprocessError broadcast carrying an error id and the media
 * type's display name.
 */
package com.zalrebex.message.post.initiator;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.upload.preprocess.MediaUploadPreprocessResult;
import com.zalrebex.media.upload.preprocess.MediaUploadPreprocessor;
import com.zalrebex.media.upload.preprocess.MediaUploadPreprocessorFactory;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.StorageUtils;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.post.params.FileBasedMediaMessagePostParams;
import com.zalrebex.message.post.params.MessagePostParams;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateEventReceiver;

public final class FileBasedMediaMessagePostInitiator implements Runnable
{
	/**
	 * Cast from the generic params in the constructor, so passing params of another subclass
	 * throws ClassCastException before run is ever reached.
	 */
	private final FileBasedMediaMessagePostParams postParams;

	public FileBasedMediaMessagePostInitiator(final MessagePostParams postParams)
	{
		super();
		this.postParams = (FileBasedMediaMessagePostParams) postParams;
	}

	@Override
	public final void run()
	{
		final MediaUtils.MessageContextType msgContextType = this.postParams.getMessageContextType();
		final MediaInfo.MediaType type = this.postParams.getMediaType();
		String destPath = this.postParams.getDestPath();

		try
		{
			// A null preprocessor means this media type has no pre-upload handling; the error
			// event is sent and nothing is written to the table.
			final MediaUploadPreprocessor mediaPreprocessor = MediaUploadPreprocessorFactory.getPreprocessor(type);
			if (null == mediaPreprocessor)
			{
				Log.e("MediaInfo", "Could not get pre-upload processing handler for: " + type);
				sendEventToShowError(msgContextType, 2131100126, type.getDisplayName());
			}
			else
			{
				// status records failures that happen after a successful preprocess; it stays true
				// for the non-success statuses, whose errors the switch below reports.
				boolean status = true;
				int mediaMessageId = -1;
				final Context context = this.postParams.getContext();
				String path = this.postParams.getSrcPath();
				final MediaUtils.MediaSource source = this.postParams.getSource();

				// Preprocess the destination file when one is given, otherwise the source file
				final MediaUploadPreprocessResult result = mediaPreprocessor.preProcess(((null == destPath) ? path : destPath), source, type, this.postParams.getMd5(), this.postParams.getMetadata());

				// Any exception from here on, for example a null result from preProcess, lands in
				// the catch block and produces the generic error event.
				final MediaUploadPreprocessor.PreprocessStatus preStatus = result.getStatus();
				if (MediaUploadPreprocessor.PreprocessStatus.SUCCESS == preStatus)
				{
					final MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(context);
					final int size = result.getSize();
					final byte[] md5 = result.getMd5();
					final String b64MD5 = MediaUtils.base64Encode(md5);
					// destPath is replaced by what checkForDuplicateMediaFile returns for the
					// preprocessed path, size and Base64 MD5, so the file name, thumbnail and log
					// lines below all use that returned path.
					destPath = MediaUtils.checkForDuplicateMediaFile(result.getDestPath(), type, size, b64MD5, mitm);

					final String fileName = StorageUtils.extractFileName(destPath);
					// A null or empty file name stops the flow before any table row is written.
					if ((null == fileName) || fileName.equals(""))
					{
						status = false;
						Log.e("MediaInfo", "Could not extract file name for: " + type + ", path: " + destPath);
					}
					else
					{
						// The row starts with status TOBE_UPLOADED and file info formed from the
						// size and Base64 MD5; a -1 from insert is treated as failure, and any
						// other value is the client id.
						final MediaFileInfoTuple mit = new MediaFileInfoTuple(type, fileName, MediaFileInfoTuple.MediaStatus.TOBE_UPLOADED, null);
						mit.setFileInfo(MediaFileInfoTuple.formFileInfo(size, b64MD5));
						final int clientId = mitm.insert(mit);
						if (clientId == -1)
						{
							status = false;
							Log.e("MediaInfo", "Could not insert media info in table: " + type + ", path: " + destPath);
						}
						else
						{
							// The client file info carries the raw MD5 bytes, while the table row
							// holds the Base64 form of the same hash.
							final ClientMediaFileInfo cmi = new ClientMediaFileInfo(mit);
							cmi.setThumbnail(MediaUtils.createThumbnail(type, destPath));
							cmi.setSize(size);
							cmi.setMd5(md5);
							cmi.setMetadata(this.postParams.getMetadata());

							// The message holds this single file entry.
							final MediaMessage cmm = new MediaMessage(false);
							cmm.setMediaType(type);
							cmm.add(cmi);

							final String message = cmm.toJSON().toString();
							if ((null == message) || message.equals(""))
							{
								status = false;
								Log.e("MediaInfo", "Could not get media json message for: " + type + ", path: " + destPath + ", clientId: " + clientId);
							}
							else
							{
								final MessagePostHandler postHandler = MessagePostHandlerFactory.getPostHandler(msgContextType);
								if (null == postHandler)
								{
									status = false;
									Log.e("MediaInfo", "Could not get media post handler for: " + type + ", path: " + destPath + ", clientId: " + clientId + ", msgType: " + msgContextType);
								}
								else
								{
									// The id returned here is the one later given to
									// initiateUpload; -1 marks failure.
									mediaMessageId = postHandler.preProcess(message, MediaUtils.MessageType.MEDIA, this.postParams.getTime(), context, this.postParams.getParams());
									if (mediaMessageId == -1)
									{
										status = false;
										Log.e("MediaInfo", "Could not post media message: " + type + ", path: " + destPath + ", clientId: " + clientId + ", msgType: " + msgContextType);
									}
								}
							}
						}
					}
				}

				// The error reported depends on the preprocess status. SIZE_LIMIT_EXCEEDED also
				// passes the type's maximum size as a second message variable, so with a maximum
				// of 25 the variables are the display name and "25".
				switch (preStatus)
				{
					case SUCCESS :
					{
						// SUCCESS still reports an error when any later step cleared status.
						if (status)
						{
							MessageService.initiateUpload(msgContextType, mediaMessageId, context);
						}
						else
						{
							sendEventToShowError(msgContextType, 2131100126, type.getDisplayName());
						}

						break;
					}
					case FAILURE :
					{
						sendEventToShowError(msgContextType, 2131100126, type.getDisplayName());
						break;
					}
					case SIZE_LIMIT_EXCEEDED :
					{
						sendEventToShowError(msgContextType, 2131100127, type.getDisplayName(), Integer.toString(type.getMaxSizeInMB()));
						break;
					}
					case INVALID_MEDIA_TYPE :
					{
						sendEventToShowError(msgContextType, 2131100155, type.getDisplayName());
						break;
					}
				}
			}
		}
		catch (final Exception e)
		{
			Log.e("MediaInfo", "Could not initiate media upload for: " + type + ", path: " + destPath, e);
			sendEventToShowError(msgContextType, 2131100126, type.getDisplayName());
		}
	}

	/**
	 * Builds a PreprocessError intent for the message context holding the error id, the message
	 * variables and the first entry of the post params as MainKeyId. It sends the intent through
	 * LocalBroadcastManager, which delivers it only to receivers within this app. Any failure,
	 * such as empty params, is only logged.
	 */
	private void sendEventToShowError(final MediaUtils.MessageContextType msgContextType, final int msgResourceId, final String... msgVars)
	{
		try
		{
			final Intent eventData = MessageStateEventReceiver.getIntent(msgContextType, MessageStateEventReceiver.StateEventType.PreprocessError);
			eventData.putExtra(MessageStateEventReceiver.StateEventTypeParams.ErrMsgResourceId.name(), msgResourceId);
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
