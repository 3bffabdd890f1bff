/*
 * Handles a media file upload request: it records upload progress while data is sent, and posts
 * the message once the server answers with the stored media. onStart marks every client media
 * record as upload started and notifies the post handler. transferred turns each uploaded amount
 * into a 0–100 percentage of the size passed to setTotalUploadSize, and it limits how often
 * progress is broadcast or written to the database. onSuccess closes the upload with
 * MessageService and parses the reply. It passes a fully valid server message to
 * MediaUtils.postMediaMessage and calls handleFailure otherwise. Connection failures and failures
 * seen in onFinish close the upload themselves, then handleFailure marks the records as upload
 * errors and notifies the post handler.
 */
package com.zalrebex.media.api.response;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ProgressListener;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.client.ClientMediaFileInfo;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.upload.params.MediaUploadParams;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.post.handler.MessagePostHandlerFactory;
import com.zalrebex.message.service.MessageService;

import org.json.JSONObject;

/**
 * Media file upload api response handler
 */
public final class MediaUploadAPIResponseHandler extends JsonHttpResponseHandler implements ProgressListener {

    // media upload params
    private final MediaUploadParams mediaUploadParams;

    // flag to mark response processing
    private boolean responseProcessingDone;

    // progress publishing
    private long totalUploadSize;
    /**
     * Last percentage broadcast to the post handler. It starts at 0 and only moves up, since a
     * lower percentage never passes the threshold check.
     */
    private int lastPublishedProgress;
    /**
     * Last percentage written to the media file table; it follows the same rule, with a 5-point
     * step.
     */
    private int lastProgressUpdateInMediaInfo;
    /**
     * False until the first qualifying transferred call, which always broadcasts and writes
     * whatever the thresholds say.
     */
    private boolean transferStarted;

    /**
     * Default ctor
     * 
     * @param mediaUploadParams
     */
    public MediaUploadAPIResponseHandler(final MediaUploadParams mediaUploadParams) {
        this.mediaUploadParams = mediaUploadParams;
    }

    /**
     * Set the total upload size
     * 
     * @param totalUploadSize
     */
    public final void setTotalUploadSize(final long totalUploadSize) {
        // Must be at least 1 before progress reports take effect; until then transferred ignores
        // every call.
        this.totalUploadSize = totalUploadSize;
    }

    @Override
    public final void onStart() {
        int clientId = -1;

        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(mediaUploadParams.getContext());
            MediaFileInfoTuple mit = null;

            for(MediaInfo mediaInfo: mediaUploadParams.getClientMediaMessage().getMediaInfoList()) {
                mit = ((ClientMediaFileInfo)mediaInfo).getMediaFileInfo();

                clientId = mit.getClientId();
                mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_STARTED);
                mit.setProgress(0);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            MessagePostHandlerFactory.getPostHandler(mediaUploadParams.getMessageContextType()).onUploadStarted(mediaUploadParams.getContext(), mediaUploadParams.getParams());
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to upload started. clientId: " + clientId, ex);
        }
    }

    @Override
    public final void onSuccess(final JSONObject response) {
        this.responseProcessingDone = true;
        // The upload is closed before the reply is parsed, so the handleFailure call below does
        // not close it again.
        MessageService.onUploadComplete(this.mediaUploadParams.getUploadId(), this.mediaUploadParams.getContext());
        boolean success = false;

        // parsing response
        if(!response.has("response")) {
            try {
                // server side media message
                final MediaMessage smm = new MediaMessage(true);
                smm.fromJSON(response);
                boolean validContext = true;

                // A single invalid entry is enough to treat the whole reply as a failure.
                for(MediaInfo mediaInfo: smm.getMediaInfoList()) {
                    if(!((ServerMediaFileInfo)mediaInfo).isValid()) {
                        validContext = false;
                        break;
                    }
                }

                if(validContext) {
                    // success follows the post result; a reply carrying a "response" key skips
                    // parsing and stays a failure.
                    success = MediaUtils.postMediaMessage(this.mediaUploadParams, smm);
                }
            }
            catch(Exception ex) {
                Log.e("MediaInfo", "Could not process response of media upload api", ex);
            }
        }

        if(!success) {
            handleFailure(); 
        }
    }

    @Override
    public final void onFailure(final Throwable error) {
        // Leaves the flag false so onFinish closes the upload and calls handleFailure.
        this.responseProcessingDone = false;
    }

    @Override
    public final void onFailure(final Throwable error, final String content) {
        this.responseProcessingDone = false;
    }

    @Override
    public final void onResponseError(final String errorContent) {
        this.responseProcessingDone = false;
    }

    @Override
    public final void onConnectionFailure() {
        // Set so that onFinish does not close the upload and report the failure a second time.
        this.responseProcessingDone = true;
        MessageService.onUploadComplete(this.mediaUploadParams.getUploadId(), this.mediaUploadParams.getContext());
        handleFailure();
    }

    @Override
    public final void onFinish() {
        if(!responseProcessingDone) {
            MessageService.onUploadComplete(this.mediaUploadParams.getUploadId(), this.mediaUploadParams.getContext());
            handleFailure();
        }
    }
    
    /**
     * Does not close the upload with MessageService; each caller does that first.
     */
    private void handleFailure() {
        int clientId = -1;

        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaUploadParams.getContext());
            MediaFileInfoTuple mit = null;

            for(MediaInfo mediaInfo: this.mediaUploadParams.getClientMediaMessage().getMediaInfoList()) {
                mit = ((ClientMediaFileInfo)mediaInfo).getMediaFileInfo();

                clientId = mit.getClientId();
                mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_ERROR);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            MessagePostHandlerFactory.getPostHandler(this.mediaUploadParams.getMessageContextType()).onFailure(this.mediaUploadParams.getContext(), this.mediaUploadParams.getParams());
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to upload error. clientId: " + clientId, ex);
        }
    }

    @Override
    public final void transferred(final int uploadSize) {
        // total upload size should be > 0
        if(totalUploadSize >= 1) {
            boolean publishProgress = false;
            boolean updateProgressInMediaInfo = false;
            // Float division followed by truncation to int: 2,500 of 10,000 gives 0.25 * 100 = 25,
            // and 9,999 of 10,000 gives 99 rather than 100.
            int currentProgress = (int)(((float)uploadSize / totalUploadSize) * 100);

            // normalize progress bounds
            if(currentProgress < 0) {
                // Clamped because the uploaded amount is never checked against the total; for
                // example, 12,000 of 10,000 would give 120.
                currentProgress = 0;
            }
            else if(currentProgress > 100) {
                currentProgress = 100;
            }

            // The three shared fields are read and updated under this object's lock, so each
            // threshold check happens together with its update; the database and broadcast work
            // below runs outside the lock.
            synchronized(this) {
                // mark the start of upload
                if(!transferStarted) {
                    // The first call always broadcasts and writes but leaves the last-progress
                    // fields alone, so a first report at 1% keeps them at 0.
                    transferStarted = true;
                    publishProgress = true;
                    updateProgressInMediaInfo = true;
                }

                // check whether upload progress should be broadcast or not
                if((currentProgress - lastPublishedProgress) >= 2) {
                    // Broadcasts move in steps of at least 2 points: after a broadcast at 10, a
                    // report of 11 is skipped and 12 is sent.
                    lastPublishedProgress = currentProgress;
                    publishProgress = true;
                }

                // check whether upload progress should be updated in media info or not
                if((currentProgress - lastProgressUpdateInMediaInfo) >= 5) {
                    // Writes use a 5-point step: with the last write at 10, a report at 12 only
                    // broadcasts, while 15 both broadcasts and writes.
                    lastProgressUpdateInMediaInfo = currentProgress;
                    updateProgressInMediaInfo = true;
                }
            }

            // check whether the progress should be broadcast or not
            if(publishProgress || updateProgressInMediaInfo) {
                int clientId = -1;

                try {
                    // get media info if progress should be updated in media info
                    MediaFileInfoTableManager mitm = updateProgressInMediaInfo ? new MediaFileInfoTableManager(mediaUploadParams.getContext()) : null;
                    MediaFileInfoTuple mit = null;

                    for(MediaInfo mediaInfo: mediaUploadParams.getClientMediaMessage().getMediaInfoList()) {
                        mit = ((ClientMediaFileInfo)mediaInfo).getMediaFileInfo();

                        clientId = mit.getClientId();
                        // The in-memory tuples get the new status and progress on every qualifying
                        // call, even when the table is not written.
                        mit.setStatus(MediaFileInfoTuple.MediaStatus.UPLOAD_IN_PROGRESS);
                        mit.setProgress(currentProgress);

                        if(updateProgressInMediaInfo) {
                            mitm.updateStatus(mit.getClientId(), mit.getStatus(), currentProgress);
                        }
                    }

                    // broadcast progress if need be
                    if(publishProgress) {
                        // The broadcast comes after the loop, so it is skipped if updating any
                        // record throws.
                        MessagePostHandlerFactory.getPostHandler(this.mediaUploadParams.getMessageContextType()).onUploadProgress(this.mediaUploadParams.getContext(), this.mediaUploadParams.getParams());
                    }
                }
                catch(Exception ex) {
                    Log.e("MediaInfo", "Could not publish progress of media upload. clientId: " + clientId, ex);
                }
            }
        }
    }
}
