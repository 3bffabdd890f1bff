/*
 * Returns one device location to the calling activity, either as a Location extra in a RESULT_OK
 * intent or as a RESULT_CANCELED result. fetchCurrentLocation drives the flow. When neither the
 * GPS nor the network provider is enabled, it shows a dialog that offers the location settings
 * screen; on return from settings (request code 1) it runs again with its flag set, so a
 * still-disabled state cancels instead of prompting again. With a provider enabled, it uses the
 * newer last known fix, or subscribes to each enabled provider and takes the first non-null
 * update. Each exit unsubscribes before posting setResult and finish to the UI thread.
 */
package com.zalrebex.media.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.lamerman.R;
import com.zalrebex.replyall.ui.BaseActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class requests a single location fetch using the native Location provider. It's then packaged
 * in an Intent and returned to the caller.
 */
public class LocationCaptureActivity extends BaseActivity implements LocationListener {

	private LocationManager locationManager;
	/**
	 * Counts only null location callbacks across both providers and is never reset.
	 */
	final private AtomicInteger totalLocationUpdates = new AtomicInteger();

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2130903129);
	}
	
	/** {@inheritDoc} */
	@Override
	public final void setupView() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		fetchCurrentLocation(false);
	}
	
	/**
	 * The flag is true once the user has been sent to settings or the settings launch failed; it
	 * turns a disabled state into a cancel rather than another prompt, which keeps the dialog from
	 * reopening endlessly.
	 */
	final void fetchCurrentLocation(boolean isLocationServiceOnDisabled) {
		try {
			boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// No location provider is enabled
			if (!isGPSEnabled && !isNetworkEnabled) {				
				if (isLocationServiceOnDisabled) {
					// Case if prompt to enable location services was shown. The user selected not to enable
					// services
					cancelLocationFetch();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
					builder.setTitle(getResources().getString(2131100148));
					builder.setMessage(getResources().getString(2131100149));
					// Non-cancelable, so the dialog cannot be dismissed without choosing one of
					// its two buttons.
					builder.setCancelable(false);

					builder.setPositiveButton(
							getResources().getString(2131099900),
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									try {
										Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										// Request code 1 matches the check in onActivityResult,
										// which re-runs the fetch once settings returns.
										startActivityForResult(intent, 1);
									} catch (Exception e) {
										Log.e("MediaInfo", "Could not launch location settings", e);
										dialog.cancel();
										// Re-running with true cancels the fetch if the providers
										// are still disabled, instead of showing this dialog
										// again.
										fetchCurrentLocation(true);
									}
								}
							});

					builder.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							cancelLocationFetch();
						}
					});

					builder.show();
				}
			} else {
				Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// A missing fix counts as time 0: GPS at 5000 and network at 3000 give 2000 > 0,
				// so GPS wins. Equal times or a missing GPS fix select the network fix, which may
				// itself be null.
				long timeDiff = (gpsLocation != null ? gpsLocation.getTime() : 0) - (networkLocation != null ? networkLocation.getTime() : 0);

				Location bestLocation = (timeDiff > 0) ? gpsLocation : networkLocation;

				if (bestLocation != null) {
					returnCurrentLocation(bestLocation);
				} else {				
					// Both providers may be registered at once; the first non-null update wins,
					// and removeUpdates(this) then drops every registration of this listener.
					if (isGPSEnabled) {
						// minTime 0 and minDistance 0 ask for updates as often as the provider
						// delivers them.
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this); // Use GPS
					}
				
					if (isNetworkEnabled) {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this); // Use cell towers
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the provider queries or the dialog ends the fetch as canceled.
			Log.e("MediaInfo", "Could not fetch current location", e);
			cancelLocationFetch();
		}
	}
    
    // Stop listening and finish with a canceled result
    final void cancelLocationFetch() {
    	// Unsubscribing first stops further location callbacks from reaching this listener after
    	// the cancel.
    	unsubscribeFromUpdates();

    	runOnUiThread(new Runnable() {
    		public final void run() {
        	    setResult(RESULT_CANCELED);
        	    finish();
    		}
    	});
    }
    
    // Stop the respective providers from sending us updated locations
    private void unsubscribeFromUpdates() {
    	try {
    		// Called on every exit, even when nothing was registered because a last known fix was
    		// used, so failures are only logged.
    		locationManager.removeUpdates(this);
    	} catch (Exception e) {
    		Log.e("MediaInfo", "Could not unsub from location updates", e);
    	}
    }

    // Route the current location back to the caller
    private void returnCurrentLocation(final Location location) {
    	unsubscribeFromUpdates();
    	
    	runOnUiThread(new Runnable() {

			public final void run() {
				Intent in = new Intent();
				// Location is Parcelable, so the whole object travels in the result extra under
				// this key.
				in.putExtra("com.zalrebex.media.LOCATION", location);
				setResult(RESULT_OK, in);

				finish();
			}
    		
    	});
    }

	public void onLocationChanged(Location location) {
		if (location != null) {
			// Send it back to the caller
			returnCurrentLocation(location);
		} else {		
			// Ten null updates keep waiting; the eleventh makes attemptsSoFar 11, which is greater
			// than 10, and cancels.
			int attemptsSoFar = totalLocationUpdates.incrementAndGet();
			
			// Give up after more than 10 empty updates
			if (attemptsSoFar > 10) {
				cancelLocationFetch();
			}
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // resultCode is ignored because the settings screen is not checked for a result; only the
        // provider state, re-read by fetchCurrentLocation, decides what happens next.
        if (requestCode == 1) {            
            fetchCurrentLocation(true);
        }
    }

    // If users want to leave this process, treat it the same as selecting cancel button
    @Override
    public void onBackPressed() {
    	// The superclass is not called, because cancelLocationFetch finishes the activity itself
    	// with a canceled result.
    	cancelLocationFetch();
    }

    @Override
    protected void onDestroy() {
    	// Removes any provider registration still waiting for a fix, so it does not outlive the
    	// activity.
    	unsubscribeFromUpdates();
    	super.onDestroy();
    }

	@Override
	public final String getCurrentScreen() {
		return "LocationCaptureActivity";
	}
}
