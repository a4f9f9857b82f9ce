/*
 * Keeps the most recent device location and turns it into the config's regions. queryMyLocation
 * seeds the stored fix from the provider's last known location and registers this object for one
 * update on the main looper. onLocationChanged replaces the fix and notifies the listener, and
 * stopUpdates unregisters the object. The fix is volatile, so a read on another thread sees the
 * latest write.
 */
package com.jalrenor.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.jalrenor.datamodel.RSSConfig;
import com.jalrenor.datamodel.RSSConfigItem;

import java.util.List;

/**
 * Finds the device's location through the LocationManager and maps it to the config's regions.
 * It is built in the Application's constructor, so the context is only kept until it is used.
 */
public class LocationFinder implements LocationListener {
	private static final String tag = "LocationFinder";

	public interface LocationUpdateListener {
		void onLocationUpdated();
	}

	private final Context context;
	/**
	 * One listener at a time; when it is null, updates only change the stored fix.
	 */
	private LocationUpdateListener listener;
	private volatile Location location;

	public LocationFinder(Context context) {
		this.context = context;
	}

	public void setLocationUpdateListener(LocationUpdateListener listener) {
		this.listener = listener;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes the last known location at once and asks for one fresh fix, which is reported to the
	 * listener. fine asks GPS, otherwise the network provider.
	 */
	public void queryMyLocation(boolean fine) {
		String provider = fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		try {
			LocationManager manager = getLocationManager();
			// A null last fix keeps any earlier location rather than clearing it.
			Location last = manager.getLastKnownLocation(provider);
			if (last != null)
				location = last;
			// A disabled provider gets no request, so this call then relies on the last known fix
			// alone and never calls the listener.
			if (manager.isProviderEnabled(provider))
				manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
		} catch (SecurityException e) {
			// A missing location permission is logged and the query stops there, keeping whatever
			// fix was already stored.
			Log.w(tag, "Location not permitted", e);
		} catch (IllegalArgumentException e) {
			// Thrown for a provider name the manager does not know; logged the same way.
			Log.w(tag, "No location provider " + provider, e);
		}
	}

	public void stopUpdates() {
		getLocationManager().removeUpdates(this);
	}

	/**
	 * The nearest region first, then the regions the location falls in; null while no location
	 * is known.
	 */
	public List<RSSConfigItem> getMyRegions(RSSConfig config) {
		// Read once, so the null check and both coordinates come from the same fix even if
		// onLocationChanged replaces it meanwhile.
		Location current = location;
		return (current == null || config == null) ? null
				: config.getRegions(current.getLatitude(), current.getLongitude());
	}

	/**
	 * The name of the nearest region, or null while it is unknown.
	 */
	public String getMyLocation(RSSConfig config) {
		List<RSSConfigItem> regions = getMyRegions(config);
		// An empty region list is treated like a null one and yields null.
		return (regions == null || regions.isEmpty()) ? null : regions.get(0).Value;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Stored before the listener runs, so its onLocationUpdated already sees the new fix
		// through getMyRegions.
		location = newLocation;
		if (listener != null)
			listener.onLocationUpdated();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
