/*
 * Contract for turning a picked or recorded media file into an upload-ready file, reporting the
 * outcome as a result with one of four statuses.
 */
package com.zalrebex.media.upload.preprocess;

import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.utils.MediaUtils;

public interface MediaUploadPreprocessor {
    public static enum PreprocessStatus {
        SUCCESS,
        FAILURE,
        SIZE_LIMIT_EXCEEDED,
        INVALID_MEDIA_TYPE
    }

    public MediaUploadPreprocessResult preProcess(String srcPath, MediaUtils.MediaSource mediaSource, MediaInfo.MediaType mediaType, Object... params);
}
