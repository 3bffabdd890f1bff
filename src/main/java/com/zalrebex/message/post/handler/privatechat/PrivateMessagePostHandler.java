/*
 * Runs the post lifecycle for messages in private chat rooms, keeping each message's status in the
 * local store and announcing each stage as a local broadcast. preProcess stores a new message as
 * IN_PROGRESS and returns its id, getMessage reloads it by that id, initiateUpload hands its media
 * to the media API, and postMessage marks it TRYING and sends the text to the group's messages
 * URL. Later callbacks receive the message at params[1] and report through sendStateEvent; a lost
 * connection resets the status and hands the message back to the message service. Every method
 * logs its exceptions instead of throwing.
 */
package com.zalrebex.message.post.handler.privatechat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.zalrebex.media.api.MediaAPI;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.upload.params.MediaUploadParams;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.MessageExtractor;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.service.MessageService;
import com.zalrebex.message.state.MessageStateEventReceiver;
import com.zalrebex.privatechat.api.PrivateAPI;
import com.zalrebex.privatechat.db.PrivateGroupManager;
import com.zalrebex.privatechat.obj.PrivateGroup;
import com.zalrebex.privatechat.obj.PrivateMessage;
import com.zalrebex.replyall.PostMessageJsonHandler;
import com.zalrebex.replyall.utils.SharedPrefrencesUtils;

/**
 * Holds no state besides the shared instance; each call builds its own managers and API objects
 * from the given Context.
 */
public final class PrivateMessagePostHandler implements MessagePostHandler {

    /**
     * The single instance, which the handler factory returns for ROOM contexts; the private
     * constructor stops other instances being made.
     */
    public static final PrivateMessagePostHandler instance =
            new PrivateMessagePostHandler();

    private PrivateMessagePostHandler() {
        super();
    }

    /**
     * Expects params[0] to be the room id. Saves the message as IN_PROGRESS with server id "-1",
     * retry count 0 and the stored account username as sender, then returns its message id;
     * returns -1 if any step throws, including an empty params array.
     */
    @Override
    public final int preProcess(final String message,
                                final MediaUtils.MessageType msgType,
                                final long time,
                                final Context context,
                                final String... params) {
        String roomId = null;
        int clientId = -1;
        try {
            roomId = params[0];
            PrivateGroupManager pgm = new PrivateGroupManager(context);
            PrivateMessage privateMessage =
                    new PrivateMessage(message, roomId, "IN_PROGRESS", time);
            privateMessage.setServerId("-1");
            privateMessage.setFromPhone(SharedPrefrencesUtils
                    .getStringSharedPreferences(context, "account_username"));
            privateMessage.setRetryCount(0);
            privateMessage.setType(msgType.getType());
            // The message is saved before its media rows are stamped below with its context, group
            // and message id.
            pgm.saveMessage(privateMessage, false);

            if (privateMessage.isMediaMessage()) {
                MediaMessage cmm =
                        privateMessage.getClientMediaMessage(false);
                // Only file-based media has file-info rows; every entry is cast to
                // ClientMediaFileInfo, so another type throws ClassCastException and the method
                // returns -1.
                if (cmm.isFileBasedMediaType()) {
                    MediaFileInfoTableManager mitm =
                            new MediaFileInfoTableManager(context);
                    for (MediaInfo info : cmm.getMediaInfoList()) {
                        MediaFileInfoTuple mit =
                                ((ClientMediaFileInfo) info).getMediaFileInfo();
                        mit.setMessageDetails(
                                privateMessage.getMessageContextType(),
                                privateMessage.getMessageGroupId(),
                                privateMessage.getMessageId());
                        mitm.updateMessageDetails(mit);
                    }
                }
            }

            // Passes false so the event carries each media row's full content values; the group id
            // goes in slot 0 and the message in slot 1, the slot sendStateEvent reads.
            sendStateEvent(MessageStateEventReceiver.StateEventType.PreprocessComplete,
                    false,
                    context,
                    privateMessage.getGroupId(),
                    privateMessage);
            // Set only after storing and stamping succeed, so a failure there returns -1;
            // sendStateEvent catches its own errors, so a failed broadcast still returns the id.
            clientId = privateMessage.getMessageId();
            Log.i("MediaInfo",
                    "Successfully preprocessed private media "
                            + "messageId: " + clientId
                            + ", roomId: " + roomId);
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not preprocess private media "
                            + "messageId: " + clientId
                            + ", roomId: " + roomId, e);
        }

        return clientId;
    }

    /**
     * params[0] must be an Integer client id, turned into a string for the lookup. Returns
     * whatever the lookup gives, or null if params is empty, the cast fails or the lookup throws.
     */
    @Override
    public final MessageExtractor getMessage(
            final Context context,
            final Object... params) {
        PrivateMessage messageByClientId = null;
        String msgClientId = null;
        try {
            PrivateGroupManager pgm = new PrivateGroupManager(context);
            msgClientId = Integer.toString((Integer) params[0]);
            messageByClientId = pgm.getMessageByClientId(msgClientId);
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not get private media message: " + msgClientId, e);
        }
        return messageByClientId;
    }

    /**
     * Reads the message from params[1]; params[0] is not used. Returns the media API's existence
     * check result, or false when the message has no client media message or any step throws.
     */
    @Override
    public final boolean initiateUpload(final Context context,
                                        final Object... params) {
        int clientId = -1;
        String roomId = null;
        boolean status = false;
        try {
            PrivateMessage privateMessage =
                    (PrivateMessage) params[1];
            clientId = privateMessage.getMessageId();
            roomId = privateMessage.getMessageGroupId();

            MediaMessage cmm = privateMessage.getClientMediaMessage(false);
            if (cmm != null) {
                // The media message was fetched without cloning, so these calls change the tuples
                // embedded in the message itself; unlike preProcess, nothing is written back to
                // the table here.
                for (MediaInfo info : cmm.getMediaInfoList()) {
                    MediaFileInfoTuple mit =
                            ((ClientMediaFileInfo) info).getMediaFileInfo();
                    mit.setMessageDetails(
                            privateMessage.getMessageContextType(),
                            privateMessage.getMessageGroupId(),
                            privateMessage.getMessageId());
                }

                MediaAPI uploadAPI = new MediaAPI(context);
                // Packs the group id and the message in the order the callbacks here read their
                // params, with the message at index 1.
                MediaUploadParams mediaUploadParams =
                        new MediaUploadParams(
                                privateMessage,
                                context,
                                new Object[] {
                                        privateMessage.getGroupId(),
                                        privateMessage
                                });
                status = uploadAPI.checkIfMediaExistsOnServer(mediaUploadParams);
            }
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not initiate upload of private media "
                            + "messageId: " + clientId
                            + ", roomId: " + roomId, e);
        }

        return status;
    }

    /**
     * The three upload callbacks pass params straight through and broadcast only the mutable part
     * of each media row.
     */
    @Override
    public final void onUploadStarted(final Context context,
                                      final Object... params) {
        sendStateEvent(MessageStateEventReceiver.StateEventType.UploadStarted,
                true,
                context,
                params);
    }

    @Override
    public final void onUploadProgress(final Context context,
                                       final Object... params) {
        sendStateEvent(MessageStateEventReceiver.StateEventType.UploadProgress,
                true,
                context,
                params);
    }

    @Override
    public final void onUploadComplete(final Context context,
                                       final Object... params) {
        sendStateEvent(MessageStateEventReceiver.StateEventType.UploadComplete,
                true,
                context,
                params);
    }

    /**
     * Builds the private-room intent for eventType, adds the message content under the PrivateMsg
     * key and, for file-based media, one extra per media item plus MediaInfoCount, then broadcasts
     * it within the app. params[1] must be the PrivateMessage; any error, such as a short params
     * array or a wrong type, is logged and no event is sent.
     */
    private static void sendStateEvent(final MessageStateEventReceiver.StateEventType eventType,
                                       final boolean sendOnlyMutableMediaInfo,
                                       final Context context,
                                       final Object... params) {
        int clientId = -1;
        try {
            PrivateMessage message = (PrivateMessage) params[1];
            clientId = message.getClientId();
            Intent eventData = MessageStateEventReceiver
                    .getPrivateRoomIntent(eventType);

            eventData.putExtra(MessageStateEventReceiver
                    .StateEventTypeParams.PrivateMsg.name(),
                    message.getContent());

            if (message.isMediaMessage()) {
                // Fetched with cloning on, so reading the tuples here works on a copy rather than
                // the message's embedded media message.
                MediaMessage cmm = message.getClientMediaMessage(true);
                if (cmm.isFileBasedMediaType()) {
                    // mediaIndex ends equal to the item count: two files give keys MediaInfo_0 and
                    // MediaInfo_1 and a MediaInfoCount of 2.
                    int mediaIndex = 0;
                    for (MediaInfo info : cmm.getMediaInfoList()) {
                        MediaFileInfoTuple mit =
                                ((ClientMediaFileInfo) info).getMediaFileInfo();
                        // true puts the row's mutable content under each key, false its full
                        // content values.
                        eventData.putExtra(MessageStateEventReceiver
                                .StateEventTypeParams.MediaInfo.name()
                                + "_"
                                + mediaIndex++,
                                sendOnlyMutableMediaInfo
                                        ? mit.getMutableContent()
                                        : mit.getContentValues());
                    }

                    eventData.putExtra(MessageStateEventReceiver
                                    .StateEventTypeParams.MediaInfoCount.name(),
                            mediaIndex);
                }
            }
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(eventData);
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not send " + eventType + " event. "
                            + "clientId: " + clientId, e);
        }
    }

    /**
     * params[1] must be the PrivateMessage. Returns true once the POST is handed to the private
     * API, not when the server answers; the response goes to PostMessageJsonHandler. Returns false
     * when a standalone post of a media message has no client media message or any step throws.
     */
    @Override
    public final boolean postMessage(final String postText,
                                     final boolean standaloneMessagePost,
                                     final Context context,
                                     final Object... params) {
        int clientId = -1;
        String roomId = null;
        boolean status = false;

        try {
            PrivateMessage privateMessage = (PrivateMessage) params[1];
            // Example: a standalone post of a media message whose client media message is null
            // stops here with false, before the status becomes TRYING.
            if (standaloneMessagePost
                    && privateMessage.isMediaMessage()
                    && privateMessage.getClientMediaMessage(false) == null) {
                return false;
            }

            // Reads params[1] again, the same object as privateMessage. Failing to store TRYING is
            // only logged and the post still goes ahead.
            try {
                PrivateMessage message = (PrivateMessage) params[1];
                clientId = message.getClientId();
                message.setStatus("TRYING");
                new PrivateGroupManager(context)
                        .setStatusForMessage(clientId,
                                message.getStatus());
                sendStateEvent(MessageStateEventReceiver.StateEventType.PostStart,
                        true,
                        context,
                        params);
            } catch (Exception e) {
                Log.e("MediaInfo",
                        "Could not update status of "
                                + "private message to TRYING. "
                                + "clientId: " + clientId, e);
            }

            // The in-memory message's text is replaced by postText before the request is built, so
            // postText is what gets sent.
            privateMessage.setText(postText);
            roomId = privateMessage.getGroupId();

            RequestParams requestParams = new RequestParams();
            requestParams.put("text",
                    privateMessage.getMessageText());
            // seqId is the client id as a decimal string; client id 42 is sent as "42".
            requestParams.put("seqId",
                    Integer.toString(privateMessage.getClientId()));
            requestParams.put("type",
                    privateMessage.getType());
            // An exception from the group lookup or the request call lands in the outer catch,
            // which logs it and returns false.
            PrivateGroup group = new PrivateGroupManager(context)
                    .getGroup(privateMessage.getGroupId());
            new PrivateAPI(context)
                    .makePostRequest(group.getMessagesUrl(),
                            requestParams,
                            new PostMessageJsonHandler(context,
                                    privateMessage,
                                    standaloneMessagePost));
            status = true;
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not post private media message: " + postText
                            + ", roomId: " + roomId, e);
        }

        return status;
    }

    /**
     * Like PreprocessComplete, this broadcasts each media row's full content values rather than
     * only the mutable part.
     */
    @Override
    public final void onPostComplete(final Context context,
                                     final Object... params) {
        sendStateEvent(MessageStateEventReceiver.StateEventType.PostComplete,
                false,
                context,
                params);
    }

    /**
     * Increments the retry count and marks the message FAILED, in memory and in the store, then
     * broadcasts PostError with mutable media content. Example: a message at retry count 2 is
     * stored as 3 and FAILED. params[1] must be the message; if the store update throws, it is
     * logged and no event is sent.
     */
    @Override
    public final void onFailure(final Context context,
                                final Object... params) {
        int clientId = -1;
        try {
            PrivateGroupManager pgm = new PrivateGroupManager(context);
            PrivateMessage message = (PrivateMessage) params[1];
            clientId = message.getClientId();
            message.setRetryCount(message.getRetryCount() + 1);
            message.setStatus("FAILED");
            pgm.setRetryCountAndStatusForMessage(clientId,
                    message.getRetryCount(),
                    message.getStatus());
            sendStateEvent(MessageStateEventReceiver.StateEventType.PostError,
                    true,
                    context,
                    params);
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not update status "
                            + "of private message to FAILED. "
                            + "clientId: " + clientId, e);
        }
    }

    /**
     * Resets the message to IN_PROGRESS, not FAILED, leaving the retry count unchanged, broadcasts
     * PostError, then hands the message back to the message service.
     */
    @Override
    public final void onConnectionFailure(final Context context,
                                          final Object... params) {
        int clientId = -1;
        try {
            // Called first, so the offline state is set even if reading params or updating the
            // store below fails.
            MessageService.changeConnectivityState(false, context);

            PrivateMessage message = (PrivateMessage) params[1];
            clientId = message.getClientId();
            message.setStatus("IN_PROGRESS");
            new PrivateGroupManager(context)
                    .setStatusForMessage(clientId,
                            message.getStatus());

            sendStateEvent(MessageStateEventReceiver.StateEventType.PostError,
                    true,
                    context,
                    params);

            // File-based media starts again from the upload step; any other message, including
            // media that is not file-based, goes straight to posting. A media message whose client
            // media message is null throws here, and neither restart happens.
            if (message.isMediaMessage()
                    && message.getClientMediaMessage(true).isFileBasedMediaType()) {
                MessageService.initiateUpload(
                        message.getMessageContextType(),
                        clientId,
                        context);
            } else {
                MessageService.postMessage(
                        message.getMessageContextType(),
                        clientId,
                        context);
            }
        } catch (Exception e) {
            Log.e("MediaInfo",
                    "Could not update status of "
                            + "private message to IN_PROGRESS. "
                            + "clientId: " + clientId, e);
        }
    }

}
