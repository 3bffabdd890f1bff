/*
 * Declares the contract for per-file media entries carried in a message: each entry converts to
 * and from a JSON object. The nested MediaType enum sets, for each kind of media, a size limit, a
 * storage folder, a file name prefix, a default extension, a display name, and whether it may go
 * into the media store. The enum constructor blanks the file settings of the types that are not
 * based on a file.
 */
package com.zalrebex.media.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MediaInfo is the interface for MediaInfo, which is sent with a message, for each 'media' file.
 * MediaInfo must be serializable to JSON and from JSON.
 */
public interface MediaInfo {

    public void fromJSON(JSONObject jsonObject) throws JSONException;
    public JSONObject toJSON() throws JSONException;

    /*
     * Media type enumeration.
     */
    public enum MediaType {
        PHOTO(5, "Gupshup Photos", "IMG_", "jpg", "Photo", true, true),
        AUDIO(15, "Gupshup Audio", "AUD_", "", "Audio", true, true),
        VIDEO(15, "Gupshup Video", "VID_", "", "Video", true, true),
        FILE(15, "Gupshup Files", "FIL_", "", "File", false, true),
        LOCATION(0, null, null, null, "Location", false, false),
        CONTACT(0, null, null, null, "Contact", false, false),
        TEXT(0, null, null, null, "Text", false, false);

        /**
         * The number of bytes in one megabyte, 1048576.
         */
        public static final int MB = 1 * 1024 * 1024;   // 1MB

        private final int maxSize;
        private final String relativeBasePath;
        private final String fileNamePrefix;
        private final String defaultFileExtension;
        private final String displayName;
        private final boolean canAddToMediaStore;
        private final boolean isBasedOnFile;

        MediaType(int maxSizeInMB, String relativeBasePath, String fileNamePrefix, String defaultFileExtension, String displayName,
                  boolean canAddToMediaStore, boolean isBasedOnFile) {
            // For example, PHOTO stores 5 * 1048576 = 5242880 bytes. Non-file types store 0,
            // whatever size they pass.
            this.maxSize = (isBasedOnFile)? maxSizeInMB * MB : 0;
            // The given folder name is appended to a fixed media base path. Non-file types get
            // null.
            this.relativeBasePath = (isBasedOnFile)? "/Gupshup/Media/" + relativeBasePath : null;
            this.fileNamePrefix = (!isBasedOnFile)? null : fileNamePrefix;
            this.defaultFileExtension = (!isBasedOnFile)? null : defaultFileExtension;
            this.displayName = displayName;
            // canAddToMediaStore can be true only for file-based types.
            this.canAddToMediaStore = (!isBasedOnFile)? false : canAddToMediaStore;
            this.isBasedOnFile = isBasedOnFile;
        }

        /**
         * Returns the max size (in bytes)
         */
        public final int getMaxSize() {
            return this.maxSize;
        }

        public final int getMaxSizeInMB() {
            // Integer division, so a size that is not a whole number of megabytes would be rounded
            // down.
            return this.maxSize/MB;
        }

        public final String getRelativeBasePath() {
            return this.relativeBasePath;
        }

        public final String getFileNamePrefix() {
            return this.fileNamePrefix;
        }

        public final String getDefaultFileExtension() {
            return this.defaultFileExtension;
        }

        public final String getDisplayName() {
            return this.displayName;
        }

        public final boolean canAddToMediaStore() {
            return this.canAddToMediaStore;
        }

        public final boolean isBasedOnFile() {
            return this.isBasedOnFile;
        }
    }

}
