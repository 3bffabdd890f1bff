/*
 * Bundles a message, a context and an untyped parameter array for a media upload, and computes the
 * upload id once at construction from the message's context type and id. The message getters
 * forward to the message on each call rather than caching.
 */
package com.zalrebex.media.upload.params;

import android.content.Context;

import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.service.MessageService;

public final class MediaUploadParams {

	private final MessageExtractor mediaMessage;
	private final Context context;
	private final String uploadId;
	private final Object[] params;
	
	public MediaUploadParams(MessageExtractor mediaMessage, Context context, Object[] params) {
		this.mediaMessage = mediaMessage;
		this.context = context;
		this.params = params;
		// mediaMessage must be non-null, since it is dereferenced here.
		this.uploadId = MessageService.getId(mediaMessage.getMessageContextType(), mediaMessage.getMessageId() );
	}
	
	public final MediaMessage getClientMediaMessage() {
		return mediaMessage.getClientMediaMessage(true);
	}
	
	public final MediaUtils.MessageContextType getMessageContextType() {
		return mediaMessage.getMessageContextType();
	}
	
	public final Context getContext() {
		return context;
	}
	
	public final Object[] getParams() {
		// Returns the stored array itself, so changes made by any caller are seen by every other
		// holder.
		return params;
	}
	
	public final String getUploadId() {
		return uploadId;
	}

}
