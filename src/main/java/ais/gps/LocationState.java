/*
 * Drives the GPS provider of the LocationManager inherited from BaseLocationProvider. It registers
 * itself as GPS status and location listener. When AppUtils.useNmeaListener is set, it also
 * registers a GpsState whose $GPRMC times come back through onTimeReceived. Registration and
 * removal run on the inherited handler through two Runnables, which set the gpsActive flag that
 * restart polls. Each accepted location is wrapped in a GpsFix and sent to every PositionListener,
 * and status events update fixAvailable and notify the same listeners. Event 7 and suspend remove
 * the listeners, and resume adds them back through restart.
 */
package ais.gps;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;
import ais.location.BaseLocationProvider;
import ais.location.PositionListener;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.PermissionChecker;

import android.annotation.SuppressLint;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.pridevex.android.AMSMobile.LKWStatus;

/**
 * 
 * Wrapper zum nutzen des GPS Providers
 *
 */
public class LocationState extends BaseLocationProvider implements ProviderEventListener, AisListener.EventCallback, GpsStatus.Listener, LocationListener {

	/**
	 * Static and shared, so every instance sees whether listeners are registered; suspend clears
	 * it, and start2 and the first-time branch of restart set it.
	 */
	static boolean started;

	static int usedSatellites;
	public static boolean fixAvailable;
	/** False while the GPS provider is switched off; see setGpsEnabled. */
	public static boolean gpsEnabled = true;
	/** Device time in seconds when the position was last found lost. */
	static int lostTime;
    /**
     * Volatile because onTimeReceived writes these times and onLocationChanged reads them,
     * possibly on different threads.
     */
    volatile long gpsTime = 0;
    volatile long lastGpsTime = 0;
	static Logger log2;
	
	GpsState nmeaParser;
	
	public LocationState() {		
		if (log2 == null) log2 = ModuleManager.getInstance().createLogger("AMSGPS", "GPS::");
		// Event 7: GPS Listener anhalten
		AisListener.getInstance().addListener(this, 7);		
	}

	/**
	 * The finally block sets gpsActive true even if removal throws, so the wait loop in restart
	 * can end.
	 */
	final Runnable stopGpsRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				locationManager.removeGpsStatusListener(LocationState.this);
				if (nmeaParser != null) {
					locationManager.removeNmeaListener(nmeaParser);
				}
				locationManager.removeUpdates(LocationState.this);
			} catch (Exception ex) {
				log2.logDebugException("EX in RUNSTOPGPS", ex);
			} finally {
				gpsActive = true;
			}
		}
	};

	/**
	 * Permission is checked again because this runs later on the handler; on that early return
	 * gpsActive is left unchanged.
	 */
	final Runnable startGpsRunnable = new Runnable() {
		@Override
		@SuppressLint("MissingPermission")
        public void run() {
			if (!PermissionChecker.hasLocationPermission()) {
				log2.logWarning("Keine Positionsrechte!");
				return;
			}
			try {
				// Gps Listener hinzufügen
				locationManager.addGpsStatusListener(LocationState.this);

				if (AppUtils.useNmeaListener) {
					nmeaParser = new GpsState(LocationState.this);
					locationManager.addNmeaListener(nmeaParser);		
				}
				// A minimum time and distance of 0 ask for every GPS update.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, LocationState.this);
			} catch (Exception ex) {
				log2.logDebugException("EX in RUNSTARTGPS", ex);
			} finally {
				gpsActive = false;
			}
		}
	};

	/**
	 * Initialisiert den GPS Listener und GPS Watcher
	 */
	@Override
	public synchronized void start2() {

		if (!PermissionChecker.hasLocationPermission()) {
			log2.logWarning("Keine Positionsrechte!");
			return;
		}

		if (!started) {
			log2.logDebug("INIT GPS");
			// Provider enabeld?
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				log2.logDebug("GPS_PROVIDER enabled");
			}
			
			// setUsedSatellites stores the current timestamp only if the loaded value is below 1.
			usedSatellites = SettingsStore.getInstance().getDeviceTs();
			setUsedSatellites(AppUtils.getInstance().getTimestamp());
			
			handler.post(startGpsRunnable);
			started = true;
		}
	}

	@Override
	public void restart() {

		if (!PermissionChecker.hasLocationPermission()) {
			log2.logWarning("Keine Positionsrechte!");
			return;
		}

		// Holding the lock stops a second restart, start2 or suspend from interleaving with this
		// stop-and-start sequence.
		synchronized (LocationState.this) {
			if (started) { // Beim ersten mal nicht entfernen
				handler.post(stopGpsRunnable);

				// Warten auf remove abgeschlossen
				int counter = 0;
				// Waits for stopGpsRunnable to set gpsActive. With counter breaking above 10, that
				// is at most 11 sleeps of 100 ms, about 1.1 s. The listeners are added again only
				// if the stop finished in time.
				do {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						log2.logDebugException("ex in sleep", ex);
					}
					if (++counter > 10) {
						log2.logDebug("Reinit BREAK");
						break;
					}

				} while (!gpsActive);

				if (gpsActive) {
					handler.post(startGpsRunnable);
				}

			} else {
				try {
					// Gps wurde nicht hinzugefügt
					// Initialisieren
					fixAvailable = false;
					suspendCount = 0;
					handler.post(startGpsRunnable);
					started = true;
					log2.logDebug("GPS Added");				
					log2.logDebug("ReInit GPS");
					setUsedSatellites(AppUtils.getInstance().getTimestamp());
					
				} catch (Exception ex) {
					log2.logDebugException("ReInit GPS EX", ex);

				}
			}
		}
	}

	/**
	 * EVENT handler von GPS status Changed,
	 *
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		
		// Alle Events weiterleiten, nur nachdem suspend/resume unterschiede
		// dann nicht
		if (event != suspendCount) {

			if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
				fixAvailable = true;
			    // A first fix clears the stored device value. It also queues a "GPS available
			    // again" text once if an earlier no-GPS message was flagged as sent.
			    SettingsStore.getInstance().setDeviceTs(0);//reset Offset
				if (SettingsStore.getInstance().isNoGpsMsgSent()) {
					 MessageQueue.getInstance().enqueue(MessageFactory
                            .getInstance().buildEncodedText(AppSettings.getInstance().getDeviceId(), "$AISEVT#0000#0#" + "GPS wieder verfügbar",Message2.getCharset()));
					 
					// fertig ggf. zurücksetzen
					SettingsStore.getInstance().setNoGpsMsgSent(false);
				}

			} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				log2.logWarning("GPS Stopped");
				setUsedSatellites(AppUtils.getInstance().getTimestamp());
				fixAvailable = false;
			}

			suspendCount = event;
			log2.logDebug("StatusChanged:"+Integer.toString(event));
			if (listeners != null && !listeners.isEmpty()) {
				for (PositionListener listener : listeners) {
					listener.onGpsStatusChanged(event);
				}
			}
		}
	}

	/**
	 * Changes the value only on a transition: from below 1 to a positive value, or from positive
	 * to 0. For example, 0 then 5 stores 5, a later 7 is ignored, and 0 stores 0.
	 */
	synchronized public static void setUsedSatellites(int sats) {
		
		if (usedSatellites < 1 && sats > 0) {
			usedSatellites = sats;
			SettingsStore.getInstance().setDeviceTs(sats);
			return;
		} 
		
		if (usedSatellites > 0 && sats == 0) {
			usedSatellites = sats;
			SettingsStore.getInstance().setDeviceTs(sats);	
			return;
		} 
	}

	/**
	 * Ereignishandler location changed
	 * 
	 */
	@Override
	public void onLocationChanged(Location location) {

		long time = location.getTime();

		// Zeit korrigieren, falls erforderlich
		if (needsTimeCorrection) {
			// Times below this fixed limit get gpsOverflowMs added. Both the flag and the offset
			// come from the base class.
			if (time < 1554681600000L) {
				time += gpsOverflowMs;
				location.setTime(time);
			}
		}



		// With NMEA time in use, a location is dropped until a $GPRMC time has arrived, or when
		// that time has not changed since the last accepted location. A time going backwards is
		// only logged and still used.
		if (!needsTimeCorrection && AppUtils.useNmeaListener) {
			if (gpsTime <= 0) {
				return; // drop,not fixed,old fix
			} else {
				// Override time from GPS received
				if (lastGpsTime == gpsTime) {
					log2.logInfo("No Fix availible or Time didn't changed, drop Position");
					return;
				}
				if (gpsTime < lastGpsTime) {
					log2.logWarning("XXX GPSTime < LASTGPS:" + gpsTime + " < " + lastGpsTime);
				}
				lastGpsTime = gpsTime;
				location.setTime(gpsTime);
			}
		}
				
		GpsFix g = new GpsFix(location);

		  if (listeners != null && !listeners.isEmpty()) {
              for (PositionListener listener : listeners) {
                listener.onStateChanged(g);
              }
            }

	}


	
	/**
	 * OnProviderDisabled Event
	 * 
	 * @param provider
	 */
	@Override
	public void onProviderDisabled(String provider) {
		log2.logDebug("ProviderDisabled:" + provider);
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// Together with onProviderEnabled, this alternates: disabling acts only while
			// GpsOffApplied is true and setGpsEnabled(false) clears it, while enabling acts only
			// while it is false and setGpsEnabled(true) sets it.
			if (AppSettings.getInstance().isGpsControlEnabled() && AppSettings.getInstance().isGpsOffApplied())
				setGpsEnabled(false);
		}

	}

	/**
	 * OnProviderEnabled Event
	 * 
	 * @param provider
	 */
	@Override
	public void onProviderEnabled(String provider) {
		log2.logDebug("ProviderEnabled:" + provider);
		if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			if (AppSettings.getInstance().isGpsControlEnabled() && !AppSettings.getInstance().isGpsOffApplied()) 
				setGpsEnabled(true);
		}
	}

	public static void setGpsEnabled(boolean enabled) {
		gpsEnabled = enabled;
		if (enabled) {
			// Records status code 20 with value 0 when enabled and 1 when disabled, stamped with
			// the current time.
			LKWStatus.recordStatus("GPS", 20, 0, AppUtils.now());
			AppSettings.getInstance().setGpsOffApplied(true);
		} else {
			LKWStatus.recordStatus("GPS", 20, 1, AppUtils.now());
			AppSettings.getInstance().setGpsOffApplied(false);
		}
	}

	/**
	 * OSC
	 * 
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.w("AMSGPS", "OSC:" + provider + " - " + status);
	}

	@Override
	public void onEvent(Integer id, Object obj) {

		// Event 7 is the one registered in the constructor.
		if (id == 7) {
			suspend();
		}

	}


	public static void setLostTime(int seconds) {
		lostTime = seconds;
	}

	@Override
	public void onTimeReceived(long receivedTime) {
			gpsTime = receivedTime;
	}
	
	@Override
	public void suspend() {
        // Removal runs later on the handler, but the flags are cleared at once, so a following
        // resume takes the first-time branch of restart.
        handler.post(stopGpsRunnable);

        fixAvailable = false;
		suspendCount = 0;
		started = false;		
	}

	@Override
	public void resume() {
		restart();		
	}
}
