/*
 * Immutable outcome of preprocessing: the output path (null when there is no usable file), a
 * status, the size in bytes (-1 when it was never measured) and the MD5 bytes. The array is stored
 * and returned without copying.
 */
package com.zalrebex.media.upload.preprocess;

public final class MediaUploadPreprocessResult {
    private final String destPath;
    private final MediaUploadPreprocessor.PreprocessStatus status;
    private final int size;
    private final byte[] md5;

    public MediaUploadPreprocessResult(String destPath, MediaUploadPreprocessor.PreprocessStatus status, int size, byte[] md5) {
        this.destPath = destPath;
        this.status = status;
        this.size = size;
        this.md5 = md5;
    }

    public String getDestPath() {
        return destPath;
    }

    public MediaUploadPreprocessor.PreprocessStatus getStatus() {
        return status;
    }

    public int getSize() {
        return size;
    }

    public byte[] getMd5() {
        return md5;
    }
}
