/*
 * Receives each accepted fix, wrapped as GpsFix, plus GPS status events.
 */
package ais.location;

import android.location.GpsStatus;
import ais.gps.GpsFix;

/**
 * TripTracker.process(location)
 * 
 */
public interface PositionListener extends GpsStatus.Listener {
	void onStateChanged(GpsFix location);
}
