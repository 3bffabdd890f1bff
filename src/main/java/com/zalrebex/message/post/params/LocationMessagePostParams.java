/*
 * Carries the latitude and longitude of a location message and stores them under "lat" and "long",
 * next to the base fields written by MessagePostParams.
 */
package com.zalrebex.message.post.params;

import android.content.ContentValues;

import com.zalrebex.media.message.MediaInfo.MediaType;
import com.zalrebex.media.utils.MediaUtils.MessageContextType;

public final class LocationMessagePostParams extends MessagePostParams
{
	private double latitude;// Latitude
	private double longitude;// Longitude

	LocationMessagePostParams(MediaType type)
	{
		super(type);
	}

	public final void setLocationMessagePostParams(double latitude, double longitude, MessageContextType msgContextType, String... params)
	{
		setMessagePostParams(msgContextType, params);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final double getLatitude()
	{
		return latitude;
	}

	public final double getLongitude()
	{
		return longitude;
	}

	@Override
	protected final void fillContentValues(ContentValues cv)
	{
		// Both coordinates are always written, so a pair that was never set is stored as 0.0, 0.0.
		cv.put("lat", latitude);
		cv.put("long", longitude);
	}

	@Override
	protected final void initFromContentValues(ContentValues cv)
	{
		// A missing key keeps the current value, which is 0.0 on a freshly built object.
		Double lat = cv.getAsDouble("lat");
		if (lat != null)
			latitude = lat.doubleValue();
		Double lng = cv.getAsDouble("long");
		if (lng != null)
			longitude = lng.doubleValue();
	}
}
