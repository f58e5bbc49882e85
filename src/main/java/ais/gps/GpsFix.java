/*
 * Extends Location with the number of satellites used in the fix. The copying constructor takes
 * that number from satelliteCountOverride when it is zero or more, and otherwise from
 * countSatellites. The provider-name constructor leaves it at 0 until setSatellites is called.
 */
package ais.gps;

import app2.AppUtils;
import app2.ModuleManager;
import app.tools.GlobalApp;
import app.tools.PermissionChecker;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import java.util.Iterator;

/**
 * 
 * GPS Positiontklasse
 *
 */
public class GpsFix extends Location  {

	 /**
	  * Any negative value means count live satellites; zero or more forces that count on every
	  * GpsFix built from a Location.
	  */
	 public static int satelliteCountOverride = -1; // UNDEF
	 /** Whether the app needs a position to work, from AppSettings.isLocationRequired(). */
	 public static boolean locationRequired;
	 private int satellites;

	public GpsFix(Location location) {
		super(location);
		if (satelliteCountOverride < 0) {
			satellites = countSatellites(location);
		} else {
			satellites = satelliteCountOverride; // Satellitenzahl erzwingen
		}
	}

	public GpsFix(String provider) {
		super(provider);
	}

	public void setSatellites(int satcount) {
		satellites=satcount;
	}

	public int getSatellites() {
		return satellites;
	}
	
	/**
	 * Returns 10 when the device product is "generic", and 0 without location permission, for a
	 * non-GPS provider or after a logged exception. Otherwise it returns how many satellites in
	 * the current GpsStatus report usedInFix.
	 */
	int countSatellites(Location location) {
		try {
			if (AppUtils.DeviceInfo.product.equals("generic")) {
				return 10;
			} else {
			
			if (!PermissionChecker.hasLocationPermission())  {
				return 0;			
			}
						
			if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
				LocationManager locationManager = (LocationManager) GlobalApp.appContext.getSystemService(Context.LOCATION_SERVICE);
				GpsStatus gs = locationManager.getGpsStatus(null);
				Iterable<GpsSatellite> iter = gs.getSatellites();
				Iterator<GpsSatellite> it = iter.iterator();
				int satellites = 0;
				while (it.hasNext()) {
					GpsSatellite sat = it.next();
					if (sat.usedInFix()) {
						satellites++;
				} 
				} 

				return satellites;
			}
			}
		} catch (Exception ex) {
			
			ModuleManager.getInstance().getDataStore().error("AMSGPS", "LocationEx::"+ ex.getMessage(),ex);
			return 0;
		}
		
		return 0;
		
	}
	
	
}
