/*
 * Handles the HTTP result of posting one private message in the room context. A reply with status
 * below 300 is parsed into a message, which updates the local group's counts, status and last
 * timestamp and is passed to the room post handler. Any other outcome runs handleFailure, which
 * marks file media as upload errors and reports the failure to that handler. The
 * responseProcessingDone flag is shared between callbacks: success and connection failure set it
 * and report completion themselves, while the other failure callbacks leave it false so onFinish
 * does the reporting.
 */
package com.zalrebex.replyall;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.privatechat.utils.PrivateParserUtils;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.json.JSONObject;

public final class PostMessageJsonHandler extends JsonHttpResponseHandler {
    private final Context context;
    private final PrivateMessage message;
    private final boolean standaloneMessagePost;
    /**
     * Key passed to MessageService.onPostComplete, built from the ROOM context and the message's
     * client id; it is used only for standalone posts.
     */
    private final String postId;
    private boolean responseProcessingDone;

    public PostMessageJsonHandler(Context context, PrivateMessage message, boolean standaloneMessagePost) {
        this.context = context;
        this.message = message;
        this.standaloneMessagePost = standaloneMessagePost;
        
        this.postId = MessageService.getId(MediaUtils.MessageContextType.ROOM, message.getClientId());
    }

    @Override
    public final void onFailure(final Throwable arg0) {
        // Leaves the work to onFinish, which sees the false flag and runs the completion and
        // failure steps.
        responseProcessingDone = false;
    }

    @Override
    public final void onFailure(final Throwable arg0, final String arg1) {
        responseProcessingDone = false;
    }

    @Override
    public final void onConnectionFailure() {
        // Set so onFinish does not report this post a second time; only this path passes true to
        // handleFailure.
        responseProcessingDone = true;

        if (standaloneMessagePost) {
            MessageService.onPostComplete(postId, context);
        }

        handleFailure(true);
    }

    @Override
    public final void onFinish() {
        if (responseProcessingDone == false) {

            if (standaloneMessagePost) {
                MessageService.onPostComplete(postId, context);
            }

            handleFailure(false);
        }
    }

    @Override
    public final void onResponseError(final String responseStr) {

        final String errorMessage = new StringBuffer("got response error while posting message ").append("clientId:")
                .append(message.getClientId()).append(" m:").append(message.getMessageText()).toString();
        // Error replies are left to onFinish, like the plain failure callbacks.
        responseProcessingDone = false;
    }

    @Override
    public final void onSuccessWithHeaders(final JSONObject jsonObject, final Header[] headers, final StatusLine statusLine) {
        // Set before the status check, because when the status is 300 or more or processing
        // throws, failure is handled here directly, and onFinish must not repeat it.
        responseProcessingDone = true;

        if (standaloneMessagePost) {
            MessageService.onPostComplete(postId, context);
        }

        boolean success = false;

        // For example, 201 takes the update path, while 404 goes straight to handleFailure(false).
        if (statusLine.getStatusCode() < 300) {
            try {
                // Update the message in local db
                final PrivateMessage responseMessage = PrivateParserUtils.buildPrivateMessage(context, jsonObject);

                responseMessage.copyClientInfo(message);
                responseMessage.setStatus("SUCCESS");

                final PrivateGroupManager pgm = new PrivateGroupManager(context);
                pgm.incrementTotalAndReadMessageCount(message.getGroupId());
                pgm.updateMessageStatusOnSuccess(responseMessage);
                pgm.updateLastMsgTimeStampForGroup(responseMessage.getServerDate(), responseMessage.getGroupId());

                final MessagePostHandler postPrivateMessageHandler = MessagePostHandlerFactory
                        .getPostHandler(MediaUtils.MessageContextType.ROOM);
                postPrivateMessageHandler.onPostComplete(context, responseMessage.getGroupId(), responseMessage);
                // Reached only if every step succeeded. A throw partway through leaves the earlier
                // database updates in place and still ends in handleFailure.
                success = true;
            } catch (final Exception e) {
                Log.e("MediaInfo", new StringBuffer("Could not update status of private message")
                        .append(" to success. clientId: ").append(message.getClientId()).toString(), e);
            }
        }

        if (!success) {
            handleFailure(false);
        }
    }

    /**
     * For file-based media messages, every media file is marked UPLOAD_ERROR, and clientId keeps
     * the last file's id so the log can name it. The post handler then gets onConnectionFailure
     * only for a standalone post that could not connect. Every other failure, including a
     * connection failure of a post that is not standalone, gets onFailure.
     */
    private void handleFailure(final boolean connectFailure) {
        int clientId = -1;
        try {
            if (message.isMediaMessage()) {
                final MediaMessage cmm = message.getClientMediaMessage(true);

                if (cmm.isFileBasedMediaType()) {
                    final MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(context);

                    for (final MediaInfo info : cmm.getMediaInfoList()) {
                        final MediaFileInfoTuple mit = ((ClientMediaFileInfo) info).getMediaFileInfo();
                        clientId = mit.getClientId();
                        mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_ERROR);
                        mitm.updateStatus(clientId, mit.getStatus());
                    }
                }
            }

            final MessagePostHandler postHandler = MessagePostHandlerFactory.getPostHandler(MediaUtils.MessageContextType.ROOM);

            if (connectFailure && standaloneMessagePost) {
                postHandler.onConnectionFailure(context, message.getGroupId(), message);
            } else {
                postHandler.onFailure(context, message.getGroupId(), message);
            }
        } catch (final Exception e) {
            Log.e("MediaInfo",
                    new StringBuffer("Could not update status of media info to upload error. clientId: ")
                            .append(clientId).toString(), e);
        }
    }
}
