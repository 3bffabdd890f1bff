/*
 * Keeps a media file's duration and MIME type and moves them between the object, JSON, and
 * ContentValues that use keys prefixed with "metadata.". A duration of zero or less counts as
 * unset: it is neither written out nor formatted.
 */
package com.zalrebex.media.message;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata for media file.
 */
public final class MediaMetadata {

    /**
     * -1 marks the duration as unknown.
     */
    private int duration = -1;
    private String mimeType;

    public final void setDuration(int duration) {
        this.duration = duration;
    }

    public final String getFormattedDuration() {
        String s = "";

        if (this.duration > 0) {
            // For example, 125 gives 02:05, and 3725 gives 62:05 because minutes are not carried
            // over into hours.
            final int mins = duration/60;
            final int secs = duration%60;

            s = String.format("%02d:%02d", mins, secs);
        }

        return s;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.duration > 0) {
            json.put("duration", this.duration);
        }

        if (this.mimeType != null) {
            json.put("mime", this.mimeType);
        }

        return json;
    }

    public final void fromJSON(JSONObject json) throws JSONException {
        int duration = json.optInt("duration", -1);
        // A missing or non-positive duration leaves the current value in place.
        if (duration > 0) {
            this.duration = duration;
        }

        String mime = json.optString("mime", null);
        if (mime != null) {
            this.mimeType = mime;
        }
    }

    private static String getContentKey(String key) {
        // For example, "duration" becomes "metadata.duration", the key that toContentValues and
        // fromContentValues both use.
        return "metadata." + key;
    }

    public final void toContentValues(ContentValues cv) {
        if (this.duration > 0) {
            cv.put(getContentKey("duration"), this.duration);
        }

        if (this.mimeType != null) {
            cv.put(getContentKey("mime"), this.mimeType);
        }
    }

    public final void fromContentValues(ContentValues cv) {
        // getAsInteger yields null for a missing key. Unlike fromJSON, any stored value is taken
        // here, even zero or a negative one.
        Integer dur = cv.getAsInteger(getContentKey("duration"));
        if (dur != null) {
            this.duration = dur;
        }

        String mime = cv.getAsString(getContentKey("mime"));
        if (mime != null) {
            this.mimeType = mime;
        }
    }

}
