/*
 * Streams one HTTP download into a file and keeps the per-file status records in step with it. The
 * constructor sums the expected sizes, opens the target file of the first media info with an MD5
 * digest layered over the stream, and hands that stream to the superclass. onStart marks every
 * media info as started, and transferred throttles progress writes and notifications. onSuccess
 * checks the file's length and MD5 before marking everything complete. A failed check, a
 * connection failure, or a finish that nobody handled all lead to handleFailure, and
 * responseProcessingDone is what lets onFinish tell a handled outcome from an unhandled one.
 */
package com.zalrebex.media.download.response;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zalrebex.media.db.MediaFileInfoTableManager;
import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.download.params.MediaDownloadParams;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMessage;
import com.zalrebex.media.message.server.ServerMediaFileInfo;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.message.receive.handler.MessageReceiveHandlerFactory;
import com.zalrebex.message.service.MessageService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

public final class MediaFileDownloadResponseHandler extends FileAsyncHttpResponseHandler {

    private final MediaDownloadParams mediaDownloadParams;

    /**
     * The sum of the sizes of all media infos, used as the denominator for progress percentages. A
     * total of zero turns progress reporting off.
     */
    private final int totalDownloadSize;

    private final String downloadFilePath;
    /**
     * Null if the file or the digest could not be set up. onSuccess then treats the checksum as
     * matching and relies on the length check alone.
     */
    private final MessageDigest md5;

    /**
     * Both start at 0 and only move forward, once the gap to the current progress reaches their
     * threshold.
     */
    private int lastPublishedProgress;
    private int lastProgressUpdateInMediaInfo;
    private boolean transferStarted;
    /**
     * onSuccess and onConnectionFailure set this to true and the onFailure overloads set it to
     * false. onFinish reads it to decide whether it must report the failure itself.
     */
    private boolean responseProcessingDone;

    public MediaFileDownloadResponseHandler(MediaDownloadParams mediaDownloadParams) {
        this.mediaDownloadParams = mediaDownloadParams;

        int totalSize = 0;
        // Every entry is cast to ServerMediaFileInfo, so any other kind of entry throws
        // ClassCastException here. For example, sizes of 300 and 700 give a total of 1000 bytes.
        for (MediaInfo info : mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
            final ServerMediaFileInfo smi = (ServerMediaFileInfo)info;
            totalSize += smi.getSize();
        }
        this.totalDownloadSize = totalSize;

        // Only the first media info supplies the target path, so the response body is written to
        // that one file. On an empty list, get(0) throws.
        ServerMediaFileInfo smi = (ServerMediaFileInfo)mediaDownloadParams.getServerMediaMessage().get(0);
        this.downloadFilePath = smi.getClientMediaFileInfo().getAbsoluteFileName();

        MessageDigest md = null;
        OutputStream out = null;
        try {
            // Download target file
            out = new BufferedOutputStream(new FileOutputStream(this.downloadFilePath));
            md = MessageDigest.getInstance("MD5");
            // Layering the digest over the buffered file stream means every byte written through
            // out also updates md. The hash is therefore ready in onSuccess without reading the
            // file back.
            out = new DigestOutputStream(out, md);
        } catch (Exception e) {
            // After a failure, out may be the plain buffered stream or null, and md may be null.
            // Construction carries on either way.
            Log.e("MediaInfo", "Could not set file in download handler: " + this.downloadFilePath, e);
        }

        this.md5 = md;

        super.setOutputFile(out, this.downloadFilePath);
    }

    @Override
    public final void onStart() {
        // Holds the id of the last tuple touched, so the log names the one being processed when an
        // exception hit.
        int clientId = -1;
        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());

            for (MediaInfo info : this.mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
                final MediaFileInfoTuple mit = ((ServerMediaFileInfo)info).getClientMediaFileInfo();
                clientId = mit.getClientId();

                // Status and progress are set on the in-memory tuple, but only the status is
                // written to the table.
                mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_STARTED);
                mit.setProgress(0);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            // Runs only after every tuple has been updated. An exception on any tuple skips this
            // notification.
            MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType())
                    .onDownloadStarted(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not update status of media info to download started. clientId: " + clientId, e);
        }
    }

    @Override
    public final void onSuccess(File file) {
        // Set first so that onFinish does not run its failure path. If verification below fails,
        // handleFailure is called from this method instead.
        this.responseProcessingDone = true;

        // The download is reported complete to MessageService before verification, whatever the
        // result turns out to be.
        MessageService.onDownloadComplete(this.mediaDownloadParams.getDownloadId(), this.mediaDownloadParams.getContext());

        boolean status = false;

        int clientId = -1;
        try {
            final MediaMessage smm = this.mediaDownloadParams.getServerMediaMessage();
            ServerMediaFileInfo smi = (ServerMediaFileInfo)smm.get(0);

            final File downloadedFile = new File(this.downloadFilePath);
            // A missing file, or a length different from the first info's size (not the total),
            // leaves status false and leads to handleFailure.
            if (downloadedFile.exists() && downloadedFile.length() == smi.getSize()) {
                // Get the md5 and verify if it matches
                final String serverB64MD5 = smi.getB64MD5();
                final String clientB64MD5;
                if (this.md5 != null) {
                    // digest() finishes the hash and resets md, so this value is computed once per
                    // download.
                    clientB64MD5 = MediaUtils.base64Encode(this.md5.digest());
                } else {
                    clientB64MD5 = null;
                }

                // A missing server checksum or a missing local digest counts as a match. Only two
                // present values that still differ after trimming reject the file.
                if (serverB64MD5 == null || clientB64MD5 == null || serverB64MD5.trim().equals(clientB64MD5.trim())) {
                    // Success!
                    MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());

                    for (MediaInfo info : smm.getMediaInfoList()) {
                        smi = (ServerMediaFileInfo)info;

                        final MediaFileInfoTuple mit = smi.getClientMediaFileInfo();
                        clientId = mit.getClientId();

                        // Going by MediaType, FILE entries and all non-file types are never added
                        // to the gallery.
                        if (mit.getType().canAddToMediaStore()) {
                            MediaUtils.addMediaToGallery(mit.getAbsoluteFileName(), this.mediaDownloadParams.getContext());
                        }

                        mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_COMPLETE);
                        mit.setProgress(100);

                        // The stored checksum prefers the server's value and falls back to the
                        // local one. It is null when both are null.
                        String s = (serverB64MD5 != null)? serverB64MD5 : clientB64MD5;
                        mitm.updateFileInfoAndStatus(clientId, smi.getSize(), s, mit.getStatus());
                    }

                    MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType())
                            .onDownloadComplete(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());

                    // Reached only after every tuple and the receive handler have been updated. An
                    // exception anywhere above leaves status false.
                    status = true;
                }
            }
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not complete media message download. clientId: " + clientId, e);
        }

        if (!status) {
            handleFailure();
        }
    }

    @Override
    public final void onFailure(Throwable e) {
        // Leaves the failure to be reported by onFinish.
        this.responseProcessingDone = false;
    }

    @Override
    public final void onFailure(Throwable e, File file) {
        this.responseProcessingDone = false;
    }

    @Override
    public final void onConnectionFailure() {
        // Marks the outcome as handled so that onFinish does not report completion and failure a
        // second time.
        this.responseProcessingDone = true;

        MessageService.onDownloadComplete(this.mediaDownloadParams.getDownloadId(), this.mediaDownloadParams.getContext());

        handleFailure();
    }

    @Override
    public final void onFinish() {
        // Neither onSuccess nor onConnectionFailure handled the outcome, so completion and failure
        // are reported here.
        if (!this.responseProcessingDone) {
            MessageService.onDownloadComplete(this.mediaDownloadParams.getDownloadId(), this.mediaDownloadParams.getContext());

            handleFailure();
        }
    }

    /**
     * Writes DOWNLOAD_ERROR for every media info to the table, then notifies the receive handler.
     * The tuples' progress values are left as they were.
     */
    private void handleFailure() {
        int clientId = -1;
        try {
            MediaFileInfoTableManager mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());

            for (MediaInfo info : this.mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
                final MediaFileInfoTuple mit = ((ServerMediaFileInfo)info).getClientMediaFileInfo();
                clientId = mit.getClientId();

                mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_ERROR);
                mitm.updateStatus(clientId, mit.getStatus());
            }

            MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType())
                    .onFailure(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());
        } catch (Exception e) {
            Log.e("MediaInfo", "Could not update status of media info to download error. clientId: " + clientId, e);
        }
    }

    @Override
    public final void transferred(int currentDownloadSize) {
        // 2% for progress publish and 5% for progress update in media info
        final int N2_PERCENT = 2;
        final int N5_PERCENT = 5;

        // With a total of zero nothing is computed or reported, which also avoids a division by
        // zero.
        if (this.totalDownloadSize > 0) {
            boolean publishProgress = false;
            boolean updateProgressInMediaInfo = false;

            // Uses float division and then truncates. For example, 333 of 1000 bytes gives 33.3,
            // which becomes 33.
            int currentProgress = (int)((((float)currentDownloadSize)/((float)this.totalDownloadSize))*100);

            // Sanity
            if (currentProgress < 0) {
                // A transferred size above the total would otherwise give more than 100.
                currentProgress = 0;
            } else if (currentProgress > 100) {
                currentProgress = 100;
            }

            // Only the flag and the threshold fields are read and changed under the lock. The
            // table writes and handler calls below run outside it.
            synchronized (this) {
                // Always publish and store progress on the first transfer
                if (!this.transferStarted) {
                    this.transferStarted = true;

                    publishProgress = true;
                    updateProgressInMediaInfo = true;
                }

                // For example, with 33 last published, 34 is skipped and 35 is published and
                // becomes the new mark. The 5% rule needs 38 over a stored 33.
                if (currentProgress - this.lastPublishedProgress >= N2_PERCENT) {
                    this.lastPublishedProgress = currentProgress;
                    publishProgress = true;
                }

                if (currentProgress - this.lastProgressUpdateInMediaInfo >= N5_PERCENT) {
                    this.lastProgressUpdateInMediaInfo = currentProgress;
                    updateProgressInMediaInfo = true;
                }
            }

            if (publishProgress || updateProgressInMediaInfo) {
                int clientId = -1;

                try {
                    // A table manager is created only when a table write is due.
                    MediaFileInfoTableManager mitm = null;
                    if (updateProgressInMediaInfo) {
                        mitm = new MediaFileInfoTableManager(this.mediaDownloadParams.getContext());
                    }

                    for (MediaInfo info : this.mediaDownloadParams.getServerMediaMessage().getMediaInfoList()) {
                        final MediaFileInfoTuple mit = ((ServerMediaFileInfo)info).getClientMediaFileInfo();
                        clientId = mit.getClientId();

                        // The in-memory tuples are updated whenever either flag is set. The table
                        // is written only on the 5% steps.
                        mit.setStatus(MediaFileInfoTuple.MediaStatus.DOWNLOAD_IN_PROGRESS);
                        mit.setProgress(currentProgress);

                        if (updateProgressInMediaInfo) {
                            mitm.updateStatus(mit.getClientId(), mit.getStatus(), currentProgress);
                        }
                    }

                    if (publishProgress) {
                        MessageReceiveHandlerFactory.getReceiveHandler(this.mediaDownloadParams.getMessageContextType())
                                .onDownloadProgress(this.mediaDownloadParams.getContext(), this.mediaDownloadParams.getParams());
                    }
                } catch(Exception e) {
                    Log.e("MediaInfo", "Could not publish progress of media download. clientId: " + clientId, e);
                }
            }
        }
    }

}
