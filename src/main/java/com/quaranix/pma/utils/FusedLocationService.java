package com.quaranix.pma.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

/**
 * Listens for location fixes from creation on, through the platform's fused provider where there
 * is one, else the best enabled provider.
 */
public class FusedLocationService implements LocationListener {

	private static final String TAG = "FusedLocationService";

	private static final long UPDATE_INTERVAL_MS = 5000;

	private LocationManager locationManager;
	private Location location;

	public FusedLocationService(Activity activity) {
		// The application's manager, so that the registered listener does not hold the activity.
		locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		String provider = LocationManager.FUSED_PROVIDER;
		if (!locationManager.getAllProviders().contains(provider)) {
			provider = locationManager.getBestProvider(new Criteria(), true);
		}
		if (provider == null) {
			return;
		}
		try {
			locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, this);
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission: " + e);
		}
	}

	/**
	 * The newest fix received, else the newest last known location of any provider, else null.
	 */
	public Location getLocation() {
		if (location != null) {
			return location;
		}
		Location last = null;
		try {
			for (String provider : locationManager.getAllProviders()) {
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (last == null || known.getTime() > last.getTime())) {
					last = known;
				}
			}
		} catch (SecurityException e) {
			Log.w(TAG, "no location permission: " + e);
		}
		return last;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}
}
