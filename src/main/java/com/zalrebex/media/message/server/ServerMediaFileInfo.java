package com.zalrebex.media.message.server;

import com.zalrebex.media.db.tuple.MediaFileInfoTuple;
import com.zalrebex.media.message.MediaInfo;
import com.zalrebex.media.message.MediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represent the media attachment information stored on the server */
public final class ServerMediaFileInfo implements MediaInfo {
	private String serverId;
	private MediaType type;
	private String fileName;
	private int size;
	private String b64MD5;
	private String url;
	private ServerMediaThumbnailInfo thumbnail;
	private long creationTime;
	private long expiryTime;
	private MediaMetadata metadata;
	private Boolean isValid;
	private MediaFileInfoTuple clientMediaInfo;
	
	/**
	 * Gets the server identifier of the attachment
	 * 
	 * @return The server identifier of the attachment.
	 */
	public final String getServerId() { return serverId; }
	
	/**
	 * Gets the media type of the attachment
	 * 
	 * @return The media type of the attachment
	 */
	public final MediaType getMediaType() { return type; }
	
	/**
	 * Gets the original name of the file
	 * 
	 * @return Gets the name of the original file uploaded from the sender's device.
	 */
	public final String getFileName() { return fileName; }
	
	/**
	 * Gets the file size in bytes of the attachment
	 * @return The size of the file in bytes of the attachment
	 */
	public final int getSize() { return size; }
	
	/**
	 * Gets a formatted size with units (KB, MB)
	 * 
	 * @return Gets a formatted String that describes the size with appropiate units. File sizes below 1000 bytes
	 * 			are shown as 1 KB; an empty String is returned if the size is unknown.
	 */
	public final String getFormattedSize() { 
		String strFileSize = "";
		
		// Zero or negative size yields the empty String, which callers should read as unknown.
		if (size > 0) {
			if (size < 1000) {
				strFileSize = "1 KB";
			} else if (size < 1000000) {
				// Decimal units, not 1024: for 15,678 bytes this gives 15 and 678, and 678 / 100 =
				// 6, so "15.6 KB". The digit is truncated, not rounded.
				int firstComponent = size / 1000;
				int secondComponent = size % 1000;
				// One decimal digit: hundreds of bytes
				strFileSize = String.format("%d.%.1s KB", firstComponent, Integer.toString(secondComponent / 100));
			} else {
				// For 2,345,678 bytes this gives 2 and 345,678, and 345,678 / 100,000 = 3, so "2.3
				// MB".
				int firstComponent = size / 1000000;
				int secondComponent = size % 1000000;
				// One decimal digit: hundreds of kilobytes
				strFileSize = String.format("%d.%.1s MB", firstComponent, Integer.toString(secondComponent / 100000));
			}
		}

		return strFileSize;
	}
	
	/**
	 * Gets the Base64 encoded MD5 Hash of the attachment data
	 * 
	 * @return The Base64 encoded MD5 Hash of the attachment data
	 */
	public final String getB64MD5() { return b64MD5; }
	
	/**
	 * Get the URL used to retrieve the attachment from the server.
	 * 
	 * @return The URL used to retrieve the attachment from the server.
	 */
	public final String getUrl() { return url; }
	
	/**
	 * Gets information about the thumbnail for this attachment
	 * 
	 * @return NULL if thumbnail information is not available
	 */
	public final ServerMediaThumbnailInfo getThumbnail() { return thumbnail; }
	
	/**
	 * Gets metadata information for the attachment.
	 * 
	 * @return NULL if metadata is not available otherwise a metadata container
	 */
	public final MediaMetadata getMetadata() { return metadata; }
	
	/**
	 * An optional composition opportunity for a client to store the same information on disk
	 * 
	 * @return The client media file information tuple, or NULL if none was set.
	 */
	public final MediaFileInfoTuple getClientMediaFileInfo() { return clientMediaInfo; }
	
	/**
	 * Sets the client media file information tuple for future access.
	 * 
	 * @param mit value to set.
	 */
	public final void setClientMediaFileInfo(MediaFileInfoTuple mit) { clientMediaInfo = mit; }
	
	/**
	 * Whether the server marked this attachment as valid
	 * 
	 * @return true is message is valid, else false
	 */
	public final boolean isValid() {
		// With no "valid" value from the server the attachment counts as valid; only an explicit
		// false makes it invalid.
		boolean valid = true;
		
		if (isValid != null) {
			valid = isValid.booleanValue();
		}
		
		return valid;
	}
	
	/**
	 * Determines if the retrieval URL for the media attachment has expired or not
	 * 
	 * @return true if the URL is expired otherwise false
	 */
	public final boolean isUrlExpired() {
		boolean isExpired = false;
		// -1 means no expiry is set. An unset field is 0, not -1, so a never-loaded object reads
		// as already expired.
		if (expiryTime != -1) {
			// For an expiry 90 minutes ahead, dt is 5,400,000 ms; after subtracting 3,600,000 it
			// stays positive, so the URL is still live. At 30 minutes ahead it counts as expired.
			long dt = expiryTime - System.currentTimeMillis();
			// Treat the URL as expired one hour early
			dt -= (1000 * 60 * 60);
			if (dt < 0) {
				isExpired = true;
			}
		}

		return isExpired;
	}
	
	/**
	 * {@inheritDoc}
	 * @throws JSONException when serialization to JSON fails.
	 */
	@Override
	public final JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		
		if (serverId != null) {
			json.put("id", serverId);
		}
		
		if (type != null) {
			json.put("type", type.name());
		}
		
		if (fileName != null) {
			json.put("name", fileName);
		}

		if (size > 0) {
			json.put("size", size);
		}
		
		if (b64MD5 != null) {
			json.put("md5", b64MD5);
		}
		
		if (url != null) {
			json.put("url", url);
		}
		
		if (creationTime > 0) {
			json.put("ct", creationTime);
		}
		
		// Unlike creationTime, any non-zero value is written, so the -1 "no expiry" marker
		// survives the round trip.
		if (expiryTime != 0) {
			json.put("et", expiryTime);
		}
		
		if (thumbnail != null) {
			json.put("thumb", thumbnail.toJSON());
		}
		
		if (metadata != null) {
			json.put("metadata", metadata.toJSON());
		}
		
		if (isValid != null) {
			json.put("valid", isValid.booleanValue());
		}

		return json;
	}

	/**
	 * {@inheritDoc}
	 * @throws JSONException when deserialization fails of JSON format.
	 */
	public final void fromJSON(JSONObject json) throws JSONException {
		String id = json.optString("id", null);
		if (id != null) {
			serverId = id;
		}
		
		String strType = json.optString("type", null);
		if (strType != null) {
			// valueOf throws IllegalArgumentException, not JSONException, for a type name that is
			// not a MediaType constant.
			type = MediaType.valueOf(strType);
		}
		
		String fileName = json.optString("name", null);
		if (fileName != null) {
			this.fileName = fileName;
		}
		
		int size = json.optInt("size", 0);
		if (size > 0) {
			this.size = size;
		}
		
		String md5 = json.optString("md5", null);
		if (md5 != null) {
			b64MD5 = md5;
		}
		
		String url = json.optString("url", null);
		if (url != null) {
			this.url = url;
		}
		
		long creationTime = json.optLong("ct", 0);
		if (creationTime > 0) {
			this.creationTime = creationTime;
		}
		
		long expiryTime = json.optLong("et", 0);
		if (expiryTime != 0) {
			this.expiryTime = expiryTime;
		}
		
		JSONObject thumbJson = json.optJSONObject("thumb");
		if (thumbJson != null) {
			thumbnail = new ServerMediaThumbnailInfo();
			thumbnail.fromJSON(thumbJson);
		}
		
		JSONObject metadataJson = json.optJSONObject("metadata");
		if (metadataJson != null) {
			metadata = new MediaMetadata();
			metadata.fromJSON(metadataJson);
		}
		
		// Only an explicit false is stored; otherwise validity defaults to true
		if (!json.optBoolean("valid", true)) {
			isValid = Boolean.FALSE;
		}
	}
}
