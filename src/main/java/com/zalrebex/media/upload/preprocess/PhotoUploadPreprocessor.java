/*
 * Prepares a photo for upload in one of two ways, depending on its source. A gallery photo is only
 * size-checked and used in place, with its MD5 supplied by the caller as the first extra argument;
 * an oversized gallery file is deleted. A recorder photo must sniff as "image/", and is then
 * scaled to fixed dimensions and recompressed into a new file whose MD5 is computed while saving.
 * That new file is then size-checked and deleted if too large or if an exception follows its
 * creation.
 */
package com.zalrebex.media.upload.preprocess;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class PhotoUploadPreprocessor implements MediaUploadPreprocessor {
    public static final PhotoUploadPreprocessor instance = new PhotoUploadPreprocessor();

    private PhotoUploadPreprocessor() {}

    @Override
    public final MediaUploadPreprocessResult preProcess(String srcPath, MediaUtils.MediaSource mediaSource, MediaInfo.MediaType mediaType,
                                                  Object... params) {
        String destPath = null;
        PreprocessStatus status = PreprocessStatus.FAILURE;
        int fileSize = -1;
        byte[] md5 = null;
        // A source other than GALLERY or RECORDER matches neither case and returns the FAILURE
        // defaults.
        switch (mediaSource) {
            case GALLERY:
                // Check size and we are done
                try {
                    File file = new File(srcPath);
                    // A missing file reads as length 0 and is treated as an invalid size.
                    fileSize = (int)file.length();
                    if (fileSize <= 0) {
                        // Invalid file size
                        Log.e("MediaInfo", "Invalid file size: " + srcPath);
                    }
                    else {
                        // Check size limit
                        if (fileSize > mediaType.getMaxSize()) {
                            status = PreprocessStatus.SIZE_LIMIT_EXCEEDED;
                            Log.e("MediaInfo", String.format("Photo at %s is more than %d MB in size", srcPath,
                                    mediaType.getMaxSizeInMB()));
                            // This deletes the caller's original gallery file, since no copy has
                            // been made in this branch.
                            file.delete();
                        }
                        else {
                            // params[0] must be the precomputed MD5 byte array; the source path
                            // itself becomes the output path because nothing is copied.
                            md5 = (byte[])params[0];
                            if (md5 != null && md5.length > 0) {
                                status = PreprocessStatus.SUCCESS;
                                destPath = srcPath;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("MediaInfo", "Could not check size limit: " + srcPath, e);
                }
                break;
            case RECORDER:
                // Scale, compress and save
                try {
                    Bitmap photo = null;
                    String contentType = MediaUtils.getContentType(srcPath);
                    if (contentType.startsWith("image/")) {
                        photo = MediaUtils.scalePhotoToFixedDimensions(srcPath);
                    }
                    else {
                        // The photo stays null here, so no output file is created and
                        // INVALID_MEDIA_TYPE is returned with size -1.
                        status = PreprocessStatus.INVALID_MEDIA_TYPE;
                    }
                    // A null result from scaling also skips saving and leaves FAILURE.
                    if (photo != null) {
                        ByteArrayOutputStream md5Output = new ByteArrayOutputStream(16);
                        // The digest is filled while the compressed photo is written; a null path
                        // means saving failed and the status stays FAILURE.
                        destPath = MediaUtils.compressAndSavePhoto(photo, md5Output);
                        if (destPath != null) {
                            File file = new File(destPath);
                            // The limit is applied to the compressed output, not the source, so a
                            // large recorder original can still pass after scaling.
                            fileSize = (int)file.length();
                            if (fileSize <= 0) {
                                // Invalid file size
                                Log.e("MediaInfo", "Invalid file size: " + destPath);
                            }
                            else {
                                // Check size limit
                                if (fileSize > mediaType.getMaxSize()) {
                                    Log.e("MediaInfo", String.format("Photo at %s is more than %d MB in size", destPath,
                                            mediaType.getMaxSizeInMB()));
                                    // An oversized output is cleared and deleted, but its measured
                                    // size stays in the result.
                                    destPath = null;
                                    status = PreprocessStatus.SIZE_LIMIT_EXCEEDED;
                                    file.delete(); // No longer needed
                                }
                                else {
                                    // Get md5
                                    md5 = md5Output.toByteArray();
                                    if (md5 != null && md5.length > 0) {
                                        status = PreprocessStatus.SUCCESS;
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e("MediaInfo", "Could not scale, compress and save photo: " + srcPath, e);
                    // Cleanup only runs when an output path was already assigned, so a failure
                    // before saving deletes nothing.
                    if (destPath != null) {
                        // Delete any partially-produced output
                        StorageUtils.deleteFile(destPath);
                        destPath = null;
                    }
                }
                break;
        }
        return new MediaUploadPreprocessResult(destPath, status, fileSize, md5);
    }
}
