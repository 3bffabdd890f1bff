/*
 * Bundles what one media download needs: a message extractor, an Android context, and extra
 * parameters that are passed unchanged to the receive handlers. It also holds a download id,
 * computed once at construction from the message's context type and message id.
 */
package com.zalrebex.media.download.params;

import android.content.Context;

import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.service.MessageService;

public final class MediaDownloadParams {

    private final MessageExtractor mediaMessage;
    private final Context context;
    private final Object[] params;

    private final String downloadId;

    public MediaDownloadParams(MessageExtractor mediaMessage, Context context, Object[] params) {
        this.mediaMessage = mediaMessage;
        this.context = context;
        this.params = params;

        // The id is fixed here, so it stays the same for the whole download. The response handler
        // passes it to MessageService.onDownloadComplete.
        this.downloadId = MessageService.getId(mediaMessage.getMessageContextType(), mediaMessage.getMessageId());
    }

    public final MediaMessage getServerMediaMessage() {
        // Each call asks the extractor again, passing true, instead of keeping a copy of the
        // message.
        return this.mediaMessage.getServerMediaMessage(true);
    }

    public final MediaUtils.MessageContextType getMessageContextType() {
        return this.mediaMessage.getMessageContextType();
    }

    public final Context getContext() {
        return this.context;
    }

    public final Object[] getParams() {
        return this.params;
    }

    public final String getDownloadId() {
        return this.downloadId;
    }
}
