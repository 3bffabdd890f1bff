package com.zalrebex.media.message.client;

import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMetadata;
import com.zalrebex.media.utils.MediaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represents a piece of metadata that the client stores in the client SQLite
 * database for a MediaFileInfo Message table record. It performs composition with MediaFileInfo
 * and adds extra members that don't get persisted to SQLite but need to be made available so
 * the UI can view the Media attachment.
 */
public final class ClientMediaFileInfo implements MediaInfo {

    private final MediaFileInfoTuple mediaInfo;
    private byte[] thumbnail;
    private int size;
    private byte[] md5;
    private MediaMetadata metadata;
    
    public ClientMediaFileInfo() {
    	mediaInfo = new MediaFileInfoTuple();
    }
    
    /** Constructor that performs composition on a MediaFileInfo database tuple */
    public ClientMediaFileInfo(MediaFileInfoTuple mfi) {
        // A null tuple is replaced by an empty one, so mediaInfo is never null and the delegating
        // methods need no null checks.
        mediaInfo = (mfi == null) ? new MediaFileInfoTuple() : mfi; 
    }

	/** Returns a reference to the associated MediaFileInfo tuple */
    public final MediaFileInfoTuple getMediaFileInfo() { return mediaInfo; }

    /** Gets the thumbnail data for this recipient message attachment. */
    public final byte[] getThumbnail() {
        return thumbnail;
    }

    /** Sets the thumbnail data for this recipient message attachment. */
    public final void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** Gets the number of bytes this attachment uses */
    public final int getSize() { return size; }
    
    /** Sets the number of bytes this attachment uses */
    public final void setSize(int s) { size = s; }
    
    /** Gets the raw MD5 hash of the media attachment data */
    public final byte[] getMd5() { return md5; }
    
    /**
     * Sets the raw MD5 hash of the media attachment data that can be used to validate a previous upload.
     * 
     * @param md5 The MD5 byte representation of the file.
     */
    public final void setMd5(byte[] md5) { this.md5 = md5; }
    
    /**
     * Gets the MediaMetadata associated with this attachment
     * 
     * @return MediaMetadata associated with this attachment
     */
    public final MediaMetadata getMetadata() { return metadata; }
    
    /**
     * Sets the MediaMetadata associated with this attachment
     * 
     * @param metadata MediaMetadata associated with this attachment
     */
    public final void setMetadata(MediaMetadata metadata) { this.metadata = metadata; }
    
    /** Returns true if a non-empty thumbnail is present, else false. */
    public final boolean isThumbnailPresent() {
        return thumbnail != null && thumbnail.length > 0;
    }

    /** Returns the type of attachment this media is */
    public final MediaInfo.MediaType getMediaType() { return mediaInfo.getType(); }

    /** {@inheritDoc} */
    public final JSONObject toJSON() throws JSONException {
        // The tuple's own JSON is the base object; the keys added below overwrite any of the same
        // name it already holds.
        JSONObject json = mediaInfo.toJSON();

        // An empty thumbnail is treated like a missing one, matching isThumbnailPresent, so no
        // "thumb" object is written for it.
        if (thumbnail != null && thumbnail.length > 0) {
            JSONObject thumbnailInfo = new JSONObject();
            thumbnailInfo.put("b64", MediaUtils.base64Encode(thumbnail));
            thumbnailInfo.put("size", thumbnail.length);
            json.put("thumb", thumbnailInfo);
        }

        // Zero or negative means unknown size and is left out; fromJSON skips the same values, so
        // they round-trip as unknown.
        if (size > 0)
            json.put("size", size);
        
        if (md5 != null && md5.length > 0)
        	json.put("md5", MediaUtils.base64Encode(md5));

        if (metadata != null)
        	json.put("metadata", metadata.toJSON());
        
        return json;
    }

    /** {@inheritDoc} */
    public final void fromJSON(JSONObject json) throws JSONException {
        // The tuple reads its own fields first; the fields below are only overwritten when their
        // keys are present, so absent keys keep earlier values.
        mediaInfo.fromJSON(json);

        JSONObject thumbJson = json.optJSONObject("thumb");
        if (thumbJson != null) {
            // A "thumb" object without "b64" makes getString throw JSONException and stops parsing
            // before size, md5 and metadata are read.
            thumbnail = MediaUtils.base64Decode(thumbJson.getString("b64"));
        }
        
        // The local shadows the field, so this.size is required on the next line for the
        // assignment to reach the object.
        int size = json.optInt("size", 0);
        if (size > 0) {
            this.size = size;
        }
        
        String md5 = json.optString("md5", null);
        if (md5 != null) {
        	this.md5 = MediaUtils.base64Decode(md5);
        }

        JSONObject metadataJson = json.optJSONObject("metadata");
        if (metadataJson != null) {
        	// A fresh MediaMetadata is built on every read instead of filling the previous one, so
        	// old keys never carry over.
        	metadata = new MediaMetadata();
        	metadata.fromJSON(metadataJson);
        }
    }

}
