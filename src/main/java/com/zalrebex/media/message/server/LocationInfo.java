package com.zalrebex.media.message.server;

import com.zalrebex.media.message.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** This class represents a location sent with a message: its latitude and longitude */
public final class LocationInfo implements MediaInfo {
	private double latitude;
	private double longitude;

	public final double getLatitude() {
		return latitude;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** The text shown where the media cannot be: a geo link to the location. */
	public final String getBcText() {
		return "geo:" + latitude + "," + longitude;
	}

	/**
	 * Serializes this location to JSON, with the LOCATION type that MediaMessage reads back.
	 * @throws JSONException when serialization to JSON fails.
	 */
	@Override
	public final JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", MediaType.LOCATION.name());
		json.put("lat", latitude);
		json.put("long", longitude);
		return json;
	}

	/**
	 * Reads this location from JSON.
	 * @throws JSONException when "lat" or "long" is missing or not a number.
	 */
	@Override
	public final void fromJSON(JSONObject json) throws JSONException {
		latitude = json.getDouble("lat");
		longitude = json.getDouble("long");
	}
}
