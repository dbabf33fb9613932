package at.wana.schutzengel.position;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import at.wana.schutzengel.FileLogger;

public class PositionReader implements LocationListener {

	/**
	 * In milliseconds, to compare with differences of Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private LocationManager locationManager = null;
	private DevicePositionHandler positionHandler = null;

	private Location bestLocation = null;

	public PositionReader(Context ctx, DevicePositionHandler hdl) {
		locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		positionHandler = hdl;
	}

	public void startSensing() {
		// GPS and network both feed this one listener, at most every 5000 ms and with no minimum
		// distance. isBetterLocation chooses between them.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				5000, 0, this);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 5000, 0, this);
	}

	/**
	 * One call removes both provider registrations, because both use this listener.
	 */
	public void stopSensing() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {

		FileLogger.log("Got location from " + location.getProvider() + ": speed = " + location.getSpeed() + " lat = " + location.getLatitude() + " lon = " + location.getLongitude() + " accuracy = " + location.getAccuracy());

		// bestLocation changes only when the new fix wins, so the handler sees only improvements.
		// Rejected fixes are only logged.
		if (isBetterLocation(location, bestLocation) == true) {
			bestLocation = location;
			if (positionHandler != null) {
				positionHandler.onNewLocation(location);
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

		FileLogger.log("Provider DISABLED: " + provider);

	}

	@Override
	public void onProviderEnabled(String provider) {
		
		FileLogger.log("Provider ENABLED: " + provider);
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		FileLogger.log("Provider status changed (" + provider + "): " + status);
		if (status == LocationProvider.OUT_OF_SERVICE) {
			FileLogger.log(" --> " + provider + ": OUT OF SERVICE");
		}
		else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			FileLogger.log(" --> " + provider + ": TEMPORARILY UNAVAILABLE");
		}
		else if (status == LocationProvider.AVAILABLE) {
			FileLogger.log(" --> " + provider + ": AVAILABLE");
		}
	}

	protected boolean isBetterLocation(Location location,
			Location currentBestLocation) {

		if (currentBestLocation == null) {
			// a new location is always better than no location
			return true;
		}

		// check if the new location is newer than what we have already
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// For example, a fix 130000 ms newer than the best is accepted whatever its accuracy.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// if it's been more than two minutes since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// check if the new location is more or less accurate than what we have
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
				.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A fix more than 200 worse is rejected, even when it is newer and from the same provider.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

		// determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate
				&& isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Two null providers count as the same.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
