package host;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's part: Android keeps the GpsStatus API for apps that target SDK 30 or lower, as this one
 * does (28), but Robolectric refuses it on every Android above 11. This shadow takes the listener as the
 * device does, so that ais.gps.LocationState goes on to ask for location updates.
 */
@Implements(LocationManager.class)
public class TargetSdkLocationManager extends ShadowLocationManager {

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}
}
