/*
 * Checks an audio, video or generic file against its media type's size limit, then copies it into
 * the media storage folder and computes the MD5 of the copy in the same pass. Audio and video
 * inputs must first show an "audio/" or "video/" content type. That type is taken from the
 * metadata in the second extra argument, or else sniffed from the file itself. The result carries
 * the copy's path, a status, the source size and the digest, and any exception is logged and
 * reported as FAILURE.
 */
package com.zalrebex.media.upload.preprocess;

import android.util.Log;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMetadata;
import com.zalrebex.media.utils.MediaUtils;
import com.zalrebex.media.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public final class AudioVideoFileUploadPreprocessor implements MediaUploadPreprocessor {
    /**
     * Shared stateless instance; the factory returns it for AUDIO, VIDEO and FILE.
     */
    public static final AudioVideoFileUploadPreprocessor instance = new AudioVideoFileUploadPreprocessor();

    private AudioVideoFileUploadPreprocessor() {}

    @Override
    public final MediaUploadPreprocessResult preProcess(String srcPath, MediaUtils.MediaSource mediaSource, MediaInfo.MediaType mediaType,
                                                  Object... params) {
        // These defaults are what gets returned when a step stops early: FAILURE, size -1, and no
        // path or digest.
        String destPath = null;
        PreprocessStatus status = PreprocessStatus.FAILURE;
        int fileSize = -1;
        byte[] md5 = null;
        try {
            // Check media type if necessary
            if (mediaType == MediaInfo.MediaType.AUDIO || mediaType == MediaInfo.MediaType.VIDEO) {
                // params[1] must be a MediaMetadata or null; a missing element or another type
                // throws, and the catch turns that into FAILURE.
                MediaMetadata metadata = (MediaMetadata)params[1];
                String contentType = metadata != null ? metadata.getMimeType() : null;
                // The metadata MIME type is lowercased and trimmed before the prefix test, so "
                // Video/MP4" passes for VIDEO.
                boolean validContentType = contentType != null && contentType.toLowerCase().trim().startsWith(mediaType == MediaInfo.MediaType.AUDIO ? "audio/" : "video/");
                if (!validContentType) {
                    // Check content type looking at the actual file
                    contentType = MediaUtils.getContentType(srcPath);
                    // The sniffed type is compared exactly as returned, without lowercasing or
                    // trimming.
                    validContentType = contentType.startsWith(mediaType == MediaInfo.MediaType.AUDIO ? "audio/" : "video/");
                }
                if (!validContentType) {
                    // Returns before the size is read, so the size in this result is -1.
                    return new MediaUploadPreprocessResult(null, PreprocessStatus.INVALID_MEDIA_TYPE, -1, null);
                }
            }
            // Get file size
            File srcFile = new File(srcPath);
            // File.length() gives 0 for a missing file, so a missing source lands in the
            // invalid-size branch and stays FAILURE.
            fileSize = (int)srcFile.length();
            if (fileSize <= 0) {
                // Invalid file size
                Log.e("MediaInfo", "Invalid file size: " + srcPath);
            }
            else {
                // Check size limit
                if (fileSize > mediaType.getMaxSize()) {
                    // Only sizes strictly above the limit are rejected; the measured size is still
                    // reported, and nothing is copied.
                    status = PreprocessStatus.SIZE_LIMIT_EXCEEDED;
                    Log.e("MediaInfo", String.format("File of type %s at %s is more than %d MB in size", mediaType.name(), srcPath,
                            mediaType.getMaxSizeInMB()));
                }
                else {
                    // Copy the file + calculate md5
                    String extension = StorageUtils.extractFileExtension(srcPath);
                    // A null path means external storage is not mounted or folder creation failed,
                    // so the status stays FAILURE.
                    destPath = StorageUtils.createMediaFilePath(mediaType, extension);
                    if (destPath != null) {
                        // The initial capacity of 16 matches the 16-byte MD5 digest that copyFile
                        // writes into this buffer.
                        ByteArrayOutputStream md5Output = new ByteArrayOutputStream(16);
                        if (StorageUtils.copyFile(srcPath, destPath, md5Output)) {
                            // Get md5
                            md5 = md5Output.toByteArray();
                            // SUCCESS requires a non-empty digest as well as a completed copy.
                            if (md5 != null && md5.length > 0) {
                                status = PreprocessStatus.SUCCESS;
                            }
                        }
                        else {
                            // A failed copy has its partial destination removed and the path
                            // cleared, so callers never see a half-written file.
                            StorageUtils.deleteFile(destPath);
                            destPath = null;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("MediaInfo", "Could not preprocess media file: " + srcPath + ", type: " + mediaType, e);
        }
        return new MediaUploadPreprocessResult(destPath, status, fileSize, md5);
    }
}
