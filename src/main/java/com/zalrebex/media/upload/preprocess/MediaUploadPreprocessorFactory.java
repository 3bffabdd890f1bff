/*
 * Maps a media type to its shared preprocessor instance: PHOTO goes to the photo one, and AUDIO,
 * VIDEO and FILE go to the audio/video/file one. Any value not listed leaves the result null.
 */
package com.zalrebex.media.upload.preprocess;

import com.zalrebex.media.message.MediaInfo;

public final class MediaUploadPreprocessorFactory {
    public static MediaUploadPreprocessor getPreprocessor(MediaInfo.MediaType mediaType) {
        MediaUploadPreprocessor result = null;
        switch (mediaType) {
            case PHOTO:
                result = PhotoUploadPreprocessor.instance;
                break;
            case AUDIO:
            case VIDEO:
            case FILE:
                result = AudioVideoFileUploadPreprocessor.instance;
                break;
        }
        return result;
    }
}
