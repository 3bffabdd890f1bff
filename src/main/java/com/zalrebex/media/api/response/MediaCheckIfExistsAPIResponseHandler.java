/*
 * Handles the server's reply to a check of whether a message's media already exists, and chooses
 * between posting the message at once and uploading the media. onStart marks every client media
 * record as being checked and tells the post handler for the message's context type that the
 * upload started. If the reply is usable, MediaUtils.postMediaMessage posts the server's copy. Any
 * other reply, and any failed request that onFinish notices, falls back to MediaAPI.uploadMedia.
 * The responseProcessingDone flag is set by the result callbacks and read in onFinish, and it
 * decides whether onFinish starts that fallback upload.
 */
package com.zalrebex.media.api.response;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.media.api.MediaAPI;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.upload.params.MediaUploadParams;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.MessagePostHandler;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.service.MessageService;

import org.json.JSONObject;

/**
 * Media existence check api response handler.
 * Posts the media message if the server already has the media, otherwise starts the upload.
 */
public final class MediaCheckIfExistsAPIResponseHandler extends JsonHttpResponseHandler {

    // media upload params
    private final MediaUploadParams mediaUploadParams;

    // flag to mark response processing
    private boolean responseProcessingDone;

    /**
     * Default ctor
     * 
     * @param mediaUploadParams
     */
    public MediaCheckIfExistsAPIResponseHandler(final MediaUploadParams mediaUploadParams) {
        this.mediaUploadParams = mediaUploadParams;
    }

    @Override
    public final void onStart() {
        // Stays -1 in the log message when the exception happens before any record is reached, for
        // example while the table manager is created.
        int clientId = -1;

        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(mediaUploadParams.getContext());
            MediaFileInfoTuple mit = null;

            for(MediaInfo mediaInfo: mediaUploadParams.getClientMediaMessage().getMediaInfoList()) {
                mit = ((ClientMediaFileInfo)mediaInfo).getMediaFileInfo();

                clientId = mit.getClientId();
                // Status and progress are changed on the in-memory tuple, but only the status is
                // written through updateStatus, keyed by client id.
                mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_EXISTENCE_CHECK_STARTED);
                mit.setProgress(0);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            // Reached only if every record update succeeded; an exception from any of them skips
            // this notification and is only logged.
            MessagePostHandlerFactory.getPostHandler(mediaUploadParams.getMessageContextType()).onUploadStarted(mediaUploadParams.getContext(), mediaUploadParams.getParams());
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to upload existence check started. clientId: " + clientId, ex);
        }
    }

    @Override
    public final void onSuccess(final JSONObject response) {
        // Set first so that onFinish does not start a second upload, whichever branch below runs.
        responseProcessingDone = true;
        // Starts true, so a reply carrying a "response" key, a reply that cannot be parsed, or one
        // with any invalid media info all end in a normal upload.
        boolean initiateMediaUpload = true;

        // parsing response
        if(!response.has("response")) {
            try {
                // server side media message
                final MediaMessage smm = new MediaMessage(true);
                smm.fromJSON(response);
                boolean shouldPostMessage = true;

                for(MediaInfo mediaInfo: smm.getMediaInfoList()) {
                    if(!((ServerMediaFileInfo)mediaInfo).isValid()) {
                        shouldPostMessage = false;
                        break;
                    }
                }

                if(shouldPostMessage) {
                    // Cleared before posting, so a failed post goes to handleFailure instead of
                    // falling back to an upload.
                    initiateMediaUpload = false;
                    
                    if(MediaUtils.postMediaMessage(this.mediaUploadParams, smm)) {
                        MessageService.onUploadComplete(this.mediaUploadParams.getUploadId(), this.mediaUploadParams.getContext());
                    }
                    else {
                        handleFailure(false);
                    }
                }
            }
            catch(Exception ex) {
                Log.e("MediaInfo", "Could not process response of check media availability api", ex);
            }
        }
        
        if(initiateMediaUpload) {
            MediaAPI mapi = new MediaAPI(this.mediaUploadParams.getContext());
            
            // A false result from uploadMedia is reported as an ordinary failure, not as a
            // connection failure.
            if(!mapi.uploadMedia(this.mediaUploadParams)) {
                handleFailure(false);
            }
        }
    }

    @Override
    public final void onFailure(final Throwable error) {
        // Leaves the flag false so onFinish falls back to a direct upload; the error itself is not
        // inspected.
        responseProcessingDone = false;
    }

    @Override
    public final void onFailure(final Throwable error, final String content) {
        responseProcessingDone = false;
    }

    @Override
    public final void onResponseError(final String errorContent) {
        responseProcessingDone = false;
    }

    @Override
    public final void onConnectionFailure() {
        // Marked done so onFinish does not also attempt the upload after a connection failure has
        // been reported.
        responseProcessingDone = true;
        handleFailure(true);
    }
    
    private void handleFailure(boolean connectFailure) {
        // Runs before and outside the try block, so the upload is closed even when the status
        // updates below throw.
        MessageService.onUploadComplete(this.mediaUploadParams.getUploadId(), this.mediaUploadParams.getContext());
        int clientId = -1;

        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(mediaUploadParams.getContext());
            MediaFileInfoTuple mit = null;

            for(MediaInfo mediaInfo: mediaUploadParams.getClientMediaMessage().getMediaInfoList()) {
                mit = ((ClientMediaFileInfo)mediaInfo).getMediaFileInfo();

                clientId = mit.getClientId();
                mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_ERROR);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            MessagePostHandler postHandler = MessagePostHandlerFactory.getPostHandler(mediaUploadParams.getMessageContextType());
            
            // The flag only chooses which post handler callback is told; the stored status is
            // UPLOAD_ERROR either way.
            if(connectFailure) {
                postHandler.onConnectionFailure(mediaUploadParams.getContext(), mediaUploadParams.getParams());
            }
            else {
                postHandler.onFailure(mediaUploadParams.getContext(), mediaUploadParams.getParams());
            }
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to upload error. clientId: " + clientId, ex);
        }
    }

    @Override
    public final void onFinish() {
        // the existence check failed, fall back to uploading the media
        if(!responseProcessingDone) {
            MediaAPI mapi = new MediaAPI(this.mediaUploadParams.getContext());
            
            if(!mapi.uploadMedia(this.mediaUploadParams)) {
                handleFailure(false);
            }
        }
    }
}
