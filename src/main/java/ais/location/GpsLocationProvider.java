/*
 * Collects fixes from the passive, GPS and network providers, keeps only those that
 * isBetterLocation accepts, and forwards each accepted fix as a GpsFix to the registered
 * PositionListeners. start2 seeds the tracker with the best last known fix and posts startGpsTask
 * on the shared handler; suspend and restart post stopGpsTask. The GpsState NMEA listener reports
 * GPS time through onTimeReceived, and onLocationChanged may stamp that time onto GPS fixes. The
 * static gpsActive flag is cleared when the start task finishes and set when the stop task
 * finishes, and restart polls it.
 */
package ais.location;

import app2.ConfigSyncer;
import ais.gps.GpsFix;
import ais.gps.GpsState;
import ais.gps.ProviderEventListener;
import app.tools.AisListener;
import app.tools.PermissionChecker;

import android.annotation.SuppressLint;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * Interne, auf LocationManager basierende GPS Position
 * 
 */
public class GpsLocationProvider extends BaseLocationProvider implements ProviderEventListener, GpsStatus.Listener, LocationListener {
	/**
	 * Snapshots taken in start2; passiveEnabled is set only when startGpsTask registers the
	 * passive provider.
	 */
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	boolean passiveEnabled = false;
	boolean usePassive = false;

	/**
	 * Written by onTimeReceived and read in onLocationChanged, possibly on different threads, hence
	 * volatile.
	 */
	volatile long gpsTime = 0;
	/**
	 * Last gpsTime used to stamp a fix; an equal value means no new NMEA time has arrived since
	 * the previous GPS fix.
	 */
	volatile long lastGpsTime = 0;

	/**
	 * Last fix that isBetterLocation accepted; each new fix is compared against it.
	 */
	Location bestLocation = null;
	String bestProvider = null;

	/**
	 * Starts at -1 so the first status event always reaches the listeners.
	 */
	int gpsState = -1;

	String lastProvider = "";
	int lastStatus = 0;

	/**
	 * Created and registered in startGpsTask; it feeds onTimeReceived.
	 */
	GpsState nmeaListener;

	public GpsLocationProvider() {
		super();
		// Versionsabhängig
		if (android.os.Build.VERSION.SDK_INT > 7) {
			// The passive provider is requested only when the SDK level is above 7.
			this.usePassive = true;
		}
	}

	@Override
	public void start2() {
		// Without permission nothing is registered, and the event subscription below is skipped as
		// well.
		if (PermissionChecker.hasLocationPermission() == false) {
			log.logWarning("Keine Positionsrechte!");
			return;
		}

		// Seeds bestLocation with the better of the last known GPS and network fixes; a null
		// network fix makes isBetterLocation return true, so the GPS fix, possibly null, is kept.
		// This seed goes straight to TripTracker.process, not to the listeners.
		Location lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		this.bestLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (isBetterLocation(lastGps, this.bestLocation))
			this.bestLocation = lastGps;
		if (this.bestLocation != null)
			TripTracker.process(new GpsFix(this.bestLocation));

		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// First asks for an enabled fine provider that reports speed, then drops the speed
		// requirement if none matches.
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setSpeedRequired(true);
		bestProvider = locationManager.getBestProvider(crit, true);
		if (bestProvider == null) {
			crit.setSpeedRequired(false);
			bestProvider = locationManager.getBestProvider(crit, true);
		}
		logStatus("BEST:" + bestProvider + " GPS:" + gpsEnabled + " NET:" + networkEnabled + " PAS:" + passiveEnabled);
		// passiveEnabled is set only by startGpsTask, which is posted below, so this passive
		// fallback applies only after an earlier start.
		if (bestProvider == null && passiveEnabled)
			bestProvider = LocationManager.PASSIVE_PROVIDER;

		log.logDebug("Start");
		handler.post(startGpsTask);
		// Subscribes to event 7, which onEvent answers with suspend.
		AisListener.getInstance().addListener(this, Integer.valueOf(7));
	}

	private void logStatus(String lstr) {
		this.log.logDebug(lstr);
	}

	@SuppressLint("MissingPermission")
	final Runnable startGpsTask = new Runnable() {
		@Override
		public void run() {
			try {
				List<String> allProviders = locationManager.getAllProviders();

				// Passive and network updates are throttled to 10 s; GPS is requested with no time
				// or distance limit, so every fix arrives.
				if (GpsLocationProvider.this.usePassive && allProviders.contains(LocationManager.PASSIVE_PROVIDER)) {
					GpsLocationProvider.this.passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 0, GpsLocationProvider.this);
					log.logDebug("POS: Passiv Provider added");
				}
				if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GpsLocationProvider.this);
					locationManager.addGpsStatusListener(GpsLocationProvider.this);
					// A new GpsState is made on each start, and stopGpsTask removes only the one
					// currently stored.
					GpsLocationProvider.this.nmeaListener = new GpsState(GpsLocationProvider.this);
					locationManager.addNmeaListener(GpsLocationProvider.this.nmeaListener);
					log.logDebug("POS: GPS Provider added");
				}
				if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, GpsLocationProvider.this);
					log.logDebug("POS: NetworkProvider added");
				}
			} catch (Exception e) {
				log.logDebugException("EX in RUNSTARTGPS", e);
			} finally {
				// Runs even when registration throws, so restart sees the flag change regardless.
				GpsLocationProvider.gpsActive = false;
			}
		}
	};

	final Runnable stopGpsTask = new Runnable() {
		@Override
		public void run() {
			try {
				locationManager.removeGpsStatusListener(GpsLocationProvider.this);
				locationManager.removeUpdates(GpsLocationProvider.this);
				if (GpsLocationProvider.this.nmeaListener != null)
					locationManager.removeNmeaListener(GpsLocationProvider.this.nmeaListener);
			} catch (Exception e) {
				log.logDebugException("EX in RUNSTOPGPS", e);
			} finally {
				// Setting gpsActive here is what ends the wait loop in restart.
				GpsLocationProvider.gpsActive = true;
			}
		}
	};

	void dispatchLocation(Location location) {
		// With no listeners the fix is not wrapped, so lastLocation and getFixQuality keep their
		// previous value.
		if (this.listeners == null || this.listeners.isEmpty())
			return;

		// GPS-Location speziell "verpacken"
		GpsFix ll = new GpsFix(location);
		this.lastLocation = ll;
		for (PositionListener listener : this.listeners) {
			listener.onStateChanged(ll);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		final long t = location.getTime();
		// On flagged devices, fix times below the fixed threshold get gpsOverflowMs added; later
		// times pass unchanged.
		if (this.needsTimeCorrection && t < 1554681600000L) {
			location.setTime(t + this.gpsOverflowMs);
		}
		// GPS-Time vom GPSStatus hierfür nutzen
		if (!this.needsTimeCorrection && ConfigSyncer.useGpsTime && LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			// Zunächst mal nichts weiter tun, wenn kein gültiges gpsTime vorliegt
			if (this.gpsTime <= 0)
				return;
			// Applies only when no device correction is active and useGpsTime is on. GPS fixes are
			// held back until an NMEA time exists, and then each gpsTime value stamps at most one
			// fix: with gpsTime 5000 and lastGpsTime 5000 the fix is dropped, while with gpsTime
			// 6000 it is stamped 6000 and lastGpsTime becomes 6000.
			if (this.lastGpsTime == this.gpsTime) {
				log.logInfo("No Fix availible or Time didn't changed, drop Position");
				return;
			} else {
				if (this.gpsTime < this.lastGpsTime)
					log.logWarning("XXX GPSTime < LASTGPS:" + this.gpsTime + " < " + this.lastGpsTime);
				this.lastGpsTime = this.gpsTime;
			}
			location.setTime(this.gpsTime);
		}
		// Rejected fixes are neither dispatched nor kept as bestLocation.
		if (isBetterLocation(location, bestLocation)) {
			bestLocation = location;
			dispatchLocation(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		logStatus("ProvDisabled:" + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		logStatus("ProvEnabled:" + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle arg2) {
		// Logs only when both provider and status differ from the last logged pair; a change in
		// just one of them is neither logged nor stored.
		if (!lastProvider.equals(provider) && lastStatus != status) {
			logStatus("PROV:" + provider + " STATUS:" + status);
			lastProvider = provider;
			lastStatus = status;
		}
	}

	/**
	* Prüft, ob die neue Position besser ist als die bisher beste.
	* 
	* @param location  The new Location that you want to evaluate
	* @param currentBestLocation The current Location fix, to which you want to compare the new one
	*/
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		// A null current best accepts anything, even a null new location; start2 relies on this to
		// keep the GPS fix.
		if (currentBestLocation == null) {
			// Ohne Vergleich ist Neu immer gut!
			return true;
		}

		if (location == null)
			return false;
		
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Two-minute window: a fix more than 120000 ms newer wins regardless of accuracy, and one
		// more than 120000 ms older always loses.
		boolean isSignificantlyNewer = timeDelta > 120000L;
		boolean isSignificantlyOlder = timeDelta < -120000L;
		boolean isNewer = timeDelta > 0;

		// Wichtig, signifikante Zeitsprünge beachten
		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isPositionSignificantlyWorse = accuracyDelta > 200;

		// Two null providers compare equal.
		boolean isSameProvider = sameString(location.getProvider(), currentBestLocation.getProvider());

		// Fixes desselben Providers mit weniger als 6 ms Zeitdifferenz verwerfen
		if (isSameProvider && timeDelta < 6l)
			return false;
		
		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			// Same-provider fixes less than 6 ms newer, or older, were already rejected even if
			// more accurate. A same-provider fix 1000 ms newer with accuracy 150 m worse passes
			// the last branch, while 250 m worse is rejected; from another provider, a newer fix
			// that is any worse is rejected.
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isPositionSignificantlyWorse && isSameProvider) {
			// Akzeptiere neue Position desselben Providers, wenn die Genauigkeit um höchstens 200 m schlechter ist
			return true;
		}

		return false;
	}

	private boolean sameString(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	@Override
	public void onEvent(Integer eventid, Object message) {
		// Event 7 is the one registered in start2; any other id is ignored.
		if (eventid == 7) {
			suspend();
		}
	}

	@Override
	public void suspend() {
		if (PermissionChecker.hasLocationPermission()) {
			log.logDebug("Suspend!");
			// Removal runs later on the handler; gpsActive becomes true only once stopGpsTask has
			// run.
			handler.post(stopGpsTask);
			suspendCount = 0;
		}
	}

	@Override
	public void resume() {
		if (PermissionChecker.hasLocationPermission()) {
			log.logDebug("Resume");
			handler.post(startGpsTask);
		} else {
			log.logWarning("Keine Positionsrechte!");
		}
	}

	@Override
	public void onGpsStatusChanged(int event) {
		// Repeated identical events are swallowed, so only changes reach listeners.
		if (event != gpsState) {
			gpsState = event;
			log.logDebug("GPSSTATE:" + event);
			if (this.listeners != null && !this.listeners.isEmpty()) {
				for (PositionListener listener : this.listeners) {
					listener.onGpsStatusChanged(event);
				}
			}
		}
	}

	/**
	 * Neukonstruktion:
	 * Stoppt aktives GPS und Listener,
	 * wartet per sleep, bis alles gestoppt ist,
	 * und startet neu.
	 */
	@Override
	public void restart() {
		if (PermissionChecker.hasLocationPermission() == false) {
			log.logWarning("Keine Positionsrechte!");
			return;
		}
		// Posts the stop, then sleeps in 100 ms steps until stopGpsTask has set gpsActive, giving
		// up after the eleventh sleep, about 1.1 s. The start is posted only if gpsActive is true
		// by then, so if the stop never ran, updates stay off.
		synchronized (this) {
			handler.post(stopGpsTask);
			int count = 0;
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					log.logDebugException("ex in sleep", e);
				}
				count++;
				if (count > 10) {
					log.logDebug("Reinit BREAK");
					break;
				}
			} while (gpsActive == false);
			if (gpsActive)
				handler.post(startGpsTask);
		}
	}

	@Override
	public void onTimeReceived(long gpsTime) {
		// Written by the NMEA listener and consumed by onLocationChanged.
		this.gpsTime = gpsTime;
	}
}
