package com.zalrebex.media.message.server;

import com.zalrebex.media.utils.MediaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represents information and metadata about a thumbnail picture stored on the server */
public final class ServerMediaThumbnailInfo {
	private String b64Thumbnail;
	private String url;
	private int size;
	
	/**
	 * Gets the raw byte[] representation of the thumbnail decoded from its Base64 form.
	 *
	 * @return The raw byte[] representation of the thumbnail, or NULL if none is present
	 */
	public final byte[] getThumbnail() { 
		byte[] rawThumbnail = null;

		if (b64Thumbnail != null) {
			rawThumbnail = MediaUtils.base64Decode(b64Thumbnail);
		}
		
		return rawThumbnail;
	}
	
	/** Sets the raw byte[] */
	public final void setThumbnail(byte[] thumbnail) {
		// Always replaces the Base64 form; a later getThumbnail decodes it again on each call
		// rather than caching bytes.
		b64Thumbnail = MediaUtils.base64Encode(thumbnail);
	}
	
	/**
	 * Serializes this thumbnail information to JSON.
	 * @throws JSONException when serialization to JSON fails. Consult JSON docs for failure scenarios.
	 */
	public final JSONObject toJSON() throws JSONException {
		// Keys are written only when set, so an empty thumbnail serializes to an empty object.
		JSONObject json = new JSONObject();
		
		if (b64Thumbnail != null)
			json.put("b64", b64Thumbnail);
		if (url != null) 
			json.put("url", url);
		if (size > 0)
			json.put("size", size);
		
		return json;
	}

	/**
	 * Reads this thumbnail information from JSON.
	 * @throws JSONException when deserialization to JSON fails. Consult JSON docs for failure scenarios.
	 */
	public final void fromJSON(JSONObject json) throws JSONException {
		String b64Thumb = json.optString("b64", null);
		if (b64Thumb != null) {
			b64Thumbnail = b64Thumb;
		}
		
		String url = json.optString("url", null);
		if (url != null) {
			this.url = url;
		}
		
		// Size zero or below counts as unknown and leaves the current value unchanged, matching
		// toJSON, which omits it.
		int size = json.optInt("size", 0);
		if (size > 0) {
			this.size = size;
		}
	}
}
