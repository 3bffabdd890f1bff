/*
 * Handles the reply to a media info request made before a received media message is downloaded,
 * and turns a valid reply into a file download. onStart marks each media record of the server
 * message as generating a download URL and tells the receive handler for the context type that the
 * download started. onSuccess parses the reply and, if every entry is valid, starts
 * RestClient.downloadFile with a MediaFileDownloadResponseHandler built from the same download
 * params. Every other outcome goes through handleFailure, which closes the download with
 * MessageService, marks the records as download errors and notifies the receive handler. The
 * responseProcessingDone flag makes onFinish run handleFailure for failures that no other callback
 * handled.
 */
package com.zalrebex.media.api.response;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalrebex.gupshup.api.RestClient;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.download.params.MediaDownloadParams;
import com.zalrebex.media.download.response.MediaFileDownloadResponseHandler;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.message.receive.handler.MessageReceiveHandlerFactory;
import com.zalrebex.message.service.MessageService;

import org.json.JSONObject;

/**
 * Media info api response handler
 */
public final class MediaInfoAPIResponseHandler extends JsonHttpResponseHandler {
    
    //media download params
    private final MediaDownloadParams mediaDownloadParams;
    
    //flag to mark response processing
    private boolean responseProcessingDone;
    
    /**
     * Default ctor
     * 
     * @param mediaDownloadParams
     */
    public MediaInfoAPIResponseHandler(MediaDownloadParams mediaDownloadParams) {
        this.mediaDownloadParams = mediaDownloadParams;
    }

    @Override
    public final void onStart() {
        // Kept at -1 for the log message if the exception comes before the first record.
        int clientId = -1;
        
        try {
            // updating status to download url gen
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());
            MediaFileInfoTuple mit = null;
            
            for(MediaInfo mediaInfo : this.mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
                // The records come from the client-side file info held by the stored server
                // message, not from any reply.
                mit = ((ServerMediaFileInfo)mediaInfo).getClientMediaFileInfo();
                clientId = mit.getClientId();
                mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_URL_GEN);
                mit.setProgress(0);
                mitm.updateStatus(clientId, mit.getStatus());
            }
            
            //notifying download status change
            MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType()).onDownloadStarted(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to download url gen. clientId: " + clientId, ex);
        }
    }

    @Override
    public final void onSuccess(final JSONObject response) {
        // Set before parsing so that onFinish never makes a second handleFailure call after this
        // method.
        this.responseProcessingDone = true;
        boolean success = false;
        
        //parsing response
        if(!response.has("response")) {
            // success becomes true only after downloadFile returns, so an exception from parsing
            // or from the download call leaves it false.
            try {
                //server side media message
                MediaMessage smm = new MediaMessage(true);
                smm.fromJSON(response);
                boolean validContext = true;
                
                for(MediaInfo mediaInfo: smm.getMediaInfoList()) {
                    if(!((ServerMediaFileInfo)mediaInfo).isValid()) {
                        validContext = false;
                        break;
                    }
                }
                
                if(validContext) {
                    MediaFileDownloadResponseHandler responseHandler = new MediaFileDownloadResponseHandler(this.mediaDownloadParams);
                    // Only the first entry's URL is fetched; later entries are validated but not
                    // downloaded here.
                    RestClient.downloadFile(this.mediaDownloadParams.getContext(), ((ServerMediaFileInfo)smm.get(0)).getUrl(), responseHandler);
                    success = true;
                }
            }
            catch(Exception ex) {
                Log.e("MediaInfo", "Could not process response of media info api", ex);
            }
        }
        
        // Also covers replies carrying a "response" key, which are never parsed.
        if(!success) {
            handleFailure();
        }
    }

    @Override
    public final void onFailure(final Throwable error) {
        // Leaves the flag false so onFinish calls handleFailure.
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
        // Marked done so onFinish does not call handleFailure a second time.
        this.responseProcessingDone = true;
        handleFailure();
    }

    @Override
    public final void onFinish() {
        if(!this.responseProcessingDone) {
            handleFailure();
        }
    }
    
    private void handleFailure() {
        //mark the download complete
        MessageService.onDownloadComplete(this.mediaDownloadParams.getDownloadId(), this.mediaDownloadParams.getContext());
        
        int clientId = -1;
        
        try {
            // onDownloadComplete runs before this try block, so the download is closed even if the
            // status updates fail. Within this class, only handleFailure calls it.
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());
            MediaFileInfoTuple mit = null;
            
            for(MediaInfo mediaInfo : this.mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
                mit = ((ServerMediaFileInfo)mediaInfo).getClientMediaFileInfo();
                clientId = mit.getClientId();
                mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_ERROR);
                mitm.updateStatus(clientId, mit.getStatus());
            }
            
            //notifying download status change
            MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType()).onFailure(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());
        }
        catch(Exception ex) {
            Log.e("MediaInfo", "Could not update status of media info to download error. clientId: " + clientId, ex);
        }
    }
}
