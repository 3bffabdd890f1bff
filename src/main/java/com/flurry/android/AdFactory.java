package com.flurry.android;

/**
 * Factory to create new ad constructs.
 * 
 */
final class AdFactory {

	/**
	 * Create an AdLog instance.
	 * 
	 * @param flurryAds
	 *            The FlurryAds instance.
	 * @param guid
	 *            The GUID.
	 * 
	 * @return The AdLog instance.
	 */
	static AdLog createAdLog(FlurryAds flurryAds, String guid) {
		// Creating a log also registers it with flurryAds, so callers need not add it again.
		long timestamp = flurryAds.getTimestamp();
		flurryAds.getLocation();
		AdLog adLog = new AdLog(timestamp, guid);
		flurryAds.addAdLog(adLog);
		return adLog;
	}
	
	
	static AdCreative createAdCreative(AdSpaceLayout layout) {
		int height = layout.getAdHeight();
		int width = layout.getAdWidth(); 
		// Throws NullPointerException if the layout has no format, fix or alignment.
		String format = layout.getFormat().toString();
		String fix = layout.getFix().toString();
		String alignment = layout.getAlignment().toString();
		return new AdCreative(height, width, format, fix, alignment);
	}
	
}
