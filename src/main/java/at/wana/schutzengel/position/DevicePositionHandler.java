/*
 * Callback that receives the location fixes a position reader accepts.
 */
package at.wana.schutzengel.position;

import android.location.Location;

public interface DevicePositionHandler {
	
	public void onNewLocation(Location l);
	
}
