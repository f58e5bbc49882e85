/*
 * Turns incoming fixes into position and ignition messages for the outbound queue. process chooses
 * between mode one, which acts only on fixes that pass isValidFix, and the default mode, which
 * also handles low-quality fixes. Both compare each fix with static reference positions to fire
 * bearing, distance and time triggers and to sum driven kilometres. checkIgnition infers ignition
 * on and off from speed, distance and elapsed ConfigSyncer seconds and persists the result in
 * SettingsStore. All state is static and shared by every instance and caller, and triggerRecord
 * resets the trigger references whenever a record is sent.
 */
package ais.location;

import app2.AppSettings;
import app2.ConfigSyncer;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.gps.GpsFix;
import ais.log.Logger;
import app.database.JobDatabase;
import app.message.Message2;
import app.tools.GlobalApp;
import ais.fcm.MessageTools;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.LKWSteht;

import android.content.Intent;
import android.location.Location;

/**
 * TripTracker: wertet Positionen aus und löst Positions- und Zündungsmeldungen aus.
 */
public class TripTracker implements PositionListener {
	
	/* triggerLocation is the last position used to trigger a tracker log sent */
	static Location triggerLocation = null;
	/* previousLocation is the trigger reference for next distance calculation */
	static Location previousLocation = null;
	/**
	 * Last fix that completed a mode-one pass; emulateIgnitionOn prefers it over currentLocation.
	 */
	static GpsFix lastFix = null;
	/**
	 * Reference for summing kilometres; it moves only after more than 10 m of travel.
	 */
	static Location lastMovedLocation = null;
	// Letzte Position
	static GpsFix currentLocation;
	/**
	 * ConfigSyncer second at which a pending ignition-on condition began; 0 means none is pending.
	 */
	static int ignitionTimer = 0;
	/**
	 * Metres summed from 10-second samples since the last record; triggerRecord and setIgnition
	 * reset it.
	 */
	static int distanceSinceTrigger = 0;
	/**
	 * Fix time in whole seconds of the last record, used for the 5- and 6-second gaps and the
	 * network time trigger.
	 */
	static int lastTriggerSec = 0;
	/**
	 * ConfigSyncer second of the last distance sample.
	 */
	static int lastIntervalCheck = 0;
	/**
	 * Holds only 0 or the first positive value passed to setSpeedWarning.
	 */
	static int speedWarning = 0;
	// Bisherige eigene IgnOff-Position
	static Location ignitionOffLocation = null;
	
	static Logger tripLog = ModuleManager.getInstance().createLogger("PPR::");
	
	/**
	 * Sucht aus den Positionen die zu sendenden heraus.
	 */
	public static void process(GpsFix location) {
		// Mode 1 selects processModeOne; every other value, including park mode 3, runs the
		// default path.
		if (AppSettings.getInstance().getLocationMode() == 1)
			processModeOne(location);
		else
			processDefaultMode(location);
	}
	
	public static int distanceToCoordinate(final int lat, final int lon) {
		// Ohne Koordinaten sinnlos...
		if (Math.abs(lat) <= 10 && Math.abs(lon) <= 10)
			return -2;
		GpsFix ll = ConfigSyncer.getDeviceFix();
		// Falscher UNIXSEC oder Fix mitdenken!
		if (null != ll && 90000L >= Math.abs(ll.getTime() - System.currentTimeMillis())) {
			GpsFix la = new GpsFix("ais_address");
			la.setLatitude((double) lat / 100000D);
			la.setLongitude((double) lon / 100000D);
			float dist = ll.distanceTo(la);
			if (ll.getAccuracy() > dist)
				return -3;
			return (int) dist;
		}
		return -3;
	}
	
	private static void processDefaultMode(GpsFix location) {
		int speedo = 0;
		
		if (triggerLocation == null) {
			// On the first call the stored last location, if any, seeds the ignition-off and
			// kilometre references, but triggerRecord then overwrites triggerLocation and
			// previousLocation with the current fix. That first fix yields a record tagged 8 and
			// no further checks.
			triggerLocation = (null != SettingsStore.getInstance().getLastLocation() ? SettingsStore.getInstance().getLastLocation() : location);
			previousLocation = (triggerLocation);
			ignitionOffLocation = triggerLocation;
			lastMovedLocation = triggerLocation;
			// Standard-Position senden
			triggerRecord(location, "8");
			currentLocation = location;
			return;
		}
		
		// A fix counts as high quality only when it carries both speed and altitude.
		boolean isHighQuality = (location.hasSpeed() && location.hasAltitude());
		currentLocation = location;
		// Every fix after the first is stored as the last location, even a low-quality one.
		SettingsStore.getInstance().saveLastLocation(location);
		// GPS-Sat-Fix not satisfied, check IgnOff/OnMemory
		if (!isHighQuality) {
			// In park mode, low-quality fixes still go through the full ignition check; otherwise
			// only the ignition-off timeout applies.
			boolean isParkMode = (AppSettings.getInstance().getLocationMode() == 3);
			checkIgnition(location, isParkMode);
			// With Low Quality take the last Network Position as TimeTrigger Position between the way to the High-Q
			int currentSec = (int) (location.getTime() / 1000L);
			if (currentSec - lastTriggerSec > AppSettings.getInstance().getNetTimeTriggerSec()) {
				if (triggerLocation == null)
					return;
				tripLog.logInfo("TimeTrigger NET");
				triggerRecord(location, "4");
				return;
			}
		} else if (isValidFix(location)) {
			/* ValidFixes... */
			if (lastMovedLocation == null) {
				lastMovedLocation = SettingsStore.getInstance().getLastGpsLocation();
				if (lastMovedLocation == null)
					lastMovedLocation = location;
			}
			// Only fixes that pass isValidFix are stored as the last GPS location.
			SettingsStore.getInstance().saveLastGpsLocation(location);
			// checkIgnition liefert true, wenn ein Zündungswechsel gemeldet wurde
			if (checkIgnition(location, true))
				return;
			// checkIgnition above returns true when it reported a change, and then no trigger is
			// checked on the same fix. The flag is re-read because park mode can switch ignition
			// on without returning true.
			boolean onIgn = SettingsStore.getInstance().isIgnition();
			// Betrachte Speed
			speedo = (int) (location.getSpeed() * 3.6);
			// Ign-ON Fall, Strecke aufsummieren
			if (onIgn && location != null && lastMovedLocation != null) {
				// Kilometres grow only with ignition on and more than 10 m from lastMovedLocation,
				// so smaller jitter builds up until the 10 m step is crossed; nothing is added
				// when CAN is available and preferred.
				int dm = (int) (location.distanceTo(lastMovedLocation));
				if (dm > 10) {
					lastMovedLocation = location;
					if (!(ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().isPreferCanKm()))
						SettingsStore.getInstance().addKm(dm);
				}
			}
			// Security Trigger
			if (AppSettings.getInstance().getTimeTriggerSec() > 0) {
				if (triggerLocation == null)
					return;
				// Seconds since the last record; with a limit of 120, a 125000 ms gap gives 125
				// and sends a record tagged 3.
				int tDelta = (int) (location.getTime() - triggerLocation.getTime()) / 1000;
				if (tDelta > AppSettings.getInstance().getTimeTriggerSec()) {
					tripLog.logInfo("TimeTrigger:" + Integer.toString(tDelta) + " - " + Integer.toString(AppSettings.getInstance().getTimeTriggerSec()));
					triggerRecord(location, "3");
					return;
				}
			}
			// Nur mit Ignition, ab 5 kmh
			if (onIgn && location.hasBearing() && AppSettings.getInstance().getBearingThreshold() > 0 && speedo > 5 && location.getTime() / 1000L - lastTriggerSec > 5L) {
				// Folds the difference into 0 to 180: bearings 350 and 10 differ by 340, which
				// counts as 20.
				int bearingChange = (int) Math.abs(location.getBearing() - previousLocation.getBearing());
				if (bearingChange > 180)
					bearingChange = 360 - bearingChange;
				int bearingTr = AppSettings.getInstance().getBearingThreshold();
				if (bearingChange > bearingTr) {
					tripLog.logInfo("DeltaTrigger:" + Integer.toString(bearingChange));
					triggerRecord(location, "1");
					return;
				}
			}
			// Betrachte mal Strecke Trigger alle 10 Sekunden
			if (ConfigSyncer.getInstance().getSecondCounter() - lastIntervalCheck > 9) {
				// Distance is sampled at most once per 10 counter seconds as the straight line
				// from previousLocation, which also moves the bearing reference. With a 1000 m
				// threshold, samples of 300, 400 and 350 m sum to 1050 and send a record tagged 2.
				lastIntervalCheck = ConfigSyncer.getInstance().getSecondCounter();
				if (SettingsStore.getInstance().isIgnition() && AppSettings.getInstance().getDistanceTriggerM() > 0 && speedo > 5) {
					distanceSinceTrigger += (int) location.distanceTo(previousLocation);
					previousLocation = location;
					if (distanceSinceTrigger > AppSettings.getInstance().getDistanceTriggerM()) {
						tripLog.logInfo("DistanceTrigger:" + Integer.toString(distanceSinceTrigger));
						triggerRecord(location, "2");
						return;
					}
				}
			}
		} else {
			// A high-quality fix that fails isValidFix only runs the ignition-off timeout.
			checkIgnition(location, false);
		}
	}
	
	private static void processModeOne(GpsFix location) {
		
		// Fixes that fail isValidFix never touch the trigger state in this mode.
		if (!isValidFix(location)) {
			checkIgnition(location, false);
			return;
		}
		// Quality-Fixes
		try {
			currentLocation = location;
			if (triggerLocation == null) {
				// The first valid fix after start, or after the kilometre error below, seeds every
				// reference and sends a record tagged 6.
				triggerLocation = (location);
				previousLocation = (location);
				ignitionOffLocation = (location);
				lastMovedLocation = (location);
				triggerRecord(location, "6");
				GpsFix llStart = SettingsStore.getInstance().getLastLocation();
				if (llStart != null) {
					tripLog.logDebug("Calculate OldPos");
					try {
						// The distance from the stored last location is credited once, and only if
						// it exceeds 100 m; smaller gaps count as no movement and leave the stored
						// location as it is.
						int dm = (int) (location.distanceTo(llStart));
						if (dm > 100) {
							if (!(ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().isPreferCanKm()))
								SettingsStore.getInstance().addKm(dm);
							SettingsStore.getInstance().saveLastLocation(location);
						}
					} catch (Exception ime) {
						tripLog.logDebugException("Ex in KM init", ime);
					}
				}
				lastFix = location;
				return;
			}
			if (checkIgnition(location, true))
				return;
			// Mindestens 6 Sekunden sind Pflicht, egal obs nicht wichtig ist
			int currentSec = (int) (location.getTime() / 1000L);
			// Fixes less than 6 s after the last record are ignored entirely, kilometres included;
			// a last record at 1000 s and a fix at 1005 s returns here.
			if (currentSec - lastTriggerSec < 6)
				return;
			
			try {
				// Any valid fix that gets this far clears an active speed warning.
				if (speedWarning > 0) {
					// Zurücksetzen
					TripTracker.setSpeedWarning(0);
				}
				SettingsStore.getInstance().saveLastLocation(location);
				// Für die KM-Geschichte, ab 10 m Bewegung wird die Strecke aufsummiert
				if (SettingsStore.getInstance().isIgnition()) {
					if (lastMovedLocation == null)
						lastMovedLocation = location;
					if (location != null && lastMovedLocation != null) {
						int dm = (int) (location.distanceTo(lastMovedLocation));
						if (dm > 10) {
							lastMovedLocation = location;
							if (!(ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().isPreferCanKm())) {
								SettingsStore.getInstance().addKm(dm);
							}
						}
					}
				}
			} catch (Exception ke) {
				tripLog.logDebugException("Ex in KM", ke);
				// Clearing triggerLocation makes the next valid fix reinitialise and send a record
				// tagged 6.
				triggerLocation = null;
				return;
			}
			int speed = (int) (location.getSpeed() * 3.6);

			/* Betrachte mal DeltaTrigger, wenn Ign ON */
			if (SettingsStore.getInstance().isIgnition() && AppSettings.getInstance().getBearingThreshold() > 0 && speed > 5 && location.getTime() / 1000L - lastTriggerSec > 5L) {
				// Uses the same folding as the default mode, but hasBearing is not checked, so a
				// fix without bearing reads as 0.
				int bearingChange = (int) Math.abs(location.getBearing() - previousLocation.getBearing());
				if (bearingChange > 180)
					bearingChange = 360 - bearingChange;
				int bearingTr = AppSettings.getInstance().getBearingThreshold();
				if (bearingChange > bearingTr) {
					tripLog.logInfo("DeltaTrigger:" + Integer.toString(bearingChange));
					triggerRecord(location, "1");
					return;
				}
			}
			// Betrachte mal Strecke Trigger alle 10 Sekunden
			if (ConfigSyncer.getInstance().getSecondCounter() - lastIntervalCheck > 9) {
				// Uses the same 10-second distance sampling as the default mode; in this mode the
				// time trigger comes only afterwards.
				lastIntervalCheck = ConfigSyncer.getInstance().getSecondCounter();
				if (SettingsStore.getInstance().isIgnition() && AppSettings.getInstance().getDistanceTriggerM() > 0 && speed > 5) {
					distanceSinceTrigger += (int) location.distanceTo(previousLocation);
					previousLocation = location;
					if (distanceSinceTrigger > AppSettings.getInstance().getDistanceTriggerM()) {
						tripLog.logInfo("DistanceTrigger:" + Integer.toString(distanceSinceTrigger));
						triggerRecord(location, "2");
						return;
					}
				}
			}
			/* Security Trigger */
			if (AppSettings.getInstance().getTimeTriggerSec() > 0) {
				if (triggerLocation == null)
					return;
				int tDelta = (int) (location.getTime() - triggerLocation.getTime()) / 1000;
				if (tDelta > AppSettings.getInstance().getTimeTriggerSec()) {
					tripLog.logInfo("TimeTrigger:" + Integer.toString(tDelta) + " - " + Integer.toString(AppSettings.getInstance().getTimeTriggerSec()));
					triggerRecord(location, "3");
					return;
				}
			}
		} catch (Exception e) {
			tripLog.logDebugException("checkLocationEX", e);
		}
		// Reached only by fixes that did not return early, including those whose exception was
		// caught above.
		lastFix = location;
	}

	private static boolean isValidFix(GpsFix location) {
		// Accuracy must be at most 50 m and the satellite count must reach the configured minimum.
		return !(location.getAccuracy() > 50f) && location.getSatellites() >= AppSettings.getInstance().getMinFixQuality();
	}
	
	/**
	 * Prüft anhand der Position auf Zündungswechsel.
	 * 
	 * @return true, wenn ein Zündungswechsel gemeldet wurde
	 */
	static boolean checkIgnition(GpsFix location, final boolean isValid) {
		try {
			// The persisted ignition flag decides the branch: with ignition on it looks for a
			// standstill, with ignition off for sustained movement.
			boolean ignOnMem = SettingsStore.getInstance().isIgnition();
			if (isValid == false) {
				// Keine gute Position, nur laufende Ignition prüfen
				if (ignOnMem) {
					// Without a valid fix, only a running ignition can change. A timestamp is set
					// if none is stored, and once more than 900 counter seconds have passed since
					// it, ignition is switched off with the default text.
					if (SettingsStore.getInstance().getIgnitionTs() < 1) {
						// Ok, hast Ign-ON, aber keine Uhr
						SettingsStore.getInstance().setIgnitionTs("");
					} else if (ConfigSyncer.getInstance().getSecondCounter() - SettingsStore.getInstance().getIgnitionTs() > (1000 - 100)) {
						ignitionTimer = 0;
						triggerLocation = location;
						setIgnition(false, ConfigSyncer.getInstance().getDefaultText());
						tripLog.logDebug("Ign OFF NOPOS");
						return true;
					}
				}
				return false;
			}
			// The first valid fix only becomes the reference for later distance checks.
			if (ignitionOffLocation == null) {
				ignitionOffLocation = location;
				return false;
			}
			final float distance01 = location.distanceTo(ignitionOffLocation);
			// With ignition on, a speed under 10 km/h or a position within 100 m of
			// ignitionOffLocation counts as standing; when both limits are broken, the pending
			// timestamp is cleared.
			if (ignOnMem) {
				// Beide Limits brechen:
				// 1. Speed > 10kmh
				// 2. Distance from last NotIgnOn > 100m
				if (location.getSpeed() * 3.6 < 10.0 || distance01 < 100f) {
					// Mögliche Emergency
					if (SettingsStore.getInstance().getIgnitionTs() < 1) {
						// Ok, erst mal Ignitions-Intervall-Timer setzen
						SettingsStore.getInstance().setIgnitionTs(ConfigSyncer.getInstance().formatFix(location));
					} else {
						// After more than 359 counter seconds of standing, ignition is switched
						// off. The optional standstill screen opens unless a status is already set
						// or it is already the current activity, and the current fix becomes the
						// new reference.
						if ((ConfigSyncer.getInstance().getSecondCounter() - SettingsStore.getInstance().getIgnitionTs()) > ((60 * 6) - 1)) {
							// LKWSteht anzeigen, falls aktiviert
							if (AppSettings.getInstance().isShowLkwSteht()) {
								if (false == JobDatabase.isLkwStatusSet(10000)) {
									if (false == (LKWSteht.class.getName().equals(ConfigSyncer.currentActivity.getName()))) {
										Intent lkwIntent = new Intent(GlobalApp.appContext, LKWSteht.class);
										lkwIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										lkwIntent.putExtra("START", SettingsStore.getInstance().getIgnitionTs());
										GlobalApp.appContext.startActivity(lkwIntent);
									}
								} else {
									tripLog.logDebug("Pausestatus bereits gesetzt.");
								}
							}
							
							// Sechsminütig, rücksetzen eigene Position und Ign OFF Sendung dazu
							ignitionOffLocation = location;
							SettingsStore.getInstance().setIgnition(false);
							setIgnition(false, SettingsStore.getInstance().getIgnitionHead());
							tripLog.logInfo("Ign OFF");
							ignitionTimer = 0;
							return true;
						}
					}
				} else {
					if (ignOnMem)
						SettingsStore.getInstance().clearIgnitionTs();
				}
			} else {
				// Betrachte Ignition On Fall
				if (location.getSpeed() * 3.6 > 14.0) {
					// Ignition on needs speed above 14 km/h for more than 19 counter seconds; for
					// example, a timer started at 100 fires on a check at 120. Outside park mode,
					// any slower fix resets the timer.
					if (ignitionTimer == 0) {
						ignitionTimer = ConfigSyncer.getInstance().getSecondCounter();
					} else {
						if (ConfigSyncer.getInstance().getSecondCounter() - ignitionTimer > 19) {
							triggerLocation = location;
							previousLocation = location;
							setIgnition(true, ConfigSyncer.getInstance().formatFix(location));
							SettingsStore.getInstance().setIgnition(true);
							tripLog.logInfo("Ign On");
							ignitionTimer = 0;
							if (AppSettings.getInstance().isShowLkwSteht()) {
								GlobalApp.showActivity(LKWSteht.class, null, null);
							}
							return true;
						}
					}
				} else if (AppSettings.getInstance().getLocationMode() == 3) {
					// In park mode, staying more than 500 m from ignitionOffLocation for more than
					// 300 s also switches ignition on, but the method then returns false, so the
					// caller continues with its triggers.
					if (distance01 > 500.0f) {
						if (ignitionTimer == 0) {
							ignitionTimer = ConfigSyncer.getInstance().getSecondCounter();
						} else {
							if (ConfigSyncer.getInstance().getSecondCounter() - ignitionTimer > 300) {
								triggerLocation = location;
								previousLocation = location;
								setIgnition(true, ConfigSyncer.getInstance().formatFix(location));
								SettingsStore.getInstance().setIgnition(true);
								tripLog.logInfo("Ign On MODE3");
								ignitionTimer = 0;
							}
						}
					} else {
						ignitionTimer = 0;
					}
				} else
					ignitionTimer = 0;
			}
		} catch (Exception e) {
			// Exceptions are logged and treated as no ignition change.
			tripLog.logDebugException("EX Ign", e);
		}
		return false;
	}
	
	public static void triggerRecord(GpsFix location, String pluginName) {
		// Every record resets the trigger references and the distance sum, even when no message
		// could be built.
		triggerLocation = location;
		previousLocation = location;
		distanceSinceTrigger = 0;
		lastTriggerSec = (int) (location.getTime() / 1000L);
		Message2 gp = MessageFactory.getInstance().buildPositionMessage(pluginName, location);
		if (gp != null) {
			try {
				MessageQueue.getInstance().enqueue(gp);
				// Runs only after a successful enqueue.
				MessageTools.cleanOldMessages();
			} catch (Exception e) {
				tripLog.logDebugException("GPS", e);
			}
		}
	}
	
	static void setIgnition(boolean isOnTime, String ts) {
		MessageTools.cleanOldMessages();
		// An empty timestamp is replaced by the default text before it is sent and stored.
		if (ts.length() < 1)
			ts = ConfigSyncer.getInstance().getDefaultText();
		distanceSinceTrigger = 0;
		Message2 ign = MessageFactory.getInstance().buildIgnitionMessage(isOnTime, ts);
		if (ign != null) {
			try {
				MessageQueue.getInstance().enqueue(ign);
			} catch (Exception ign1) {
			}
		}
		// The persisted flag and timestamp follow the reported state; an off report clears the
		// timestamp, so the next standstill starts a fresh one.
		if (isOnTime) {
			SettingsStore.getInstance().setIgnitionTs(ts);
			SettingsStore.getInstance().setIgnition(true);
		} else {
			SettingsStore.getInstance().setIgnition(false);
			SettingsStore.getInstance().clearIgnitionTs();
		}
	}
	
	public static void setSpeedWarning(int status) {
		// Only a change between zero and non-zero is stored; a second positive value while a
		// warning is active is ignored.
		if (speedWarning < 1 && status > 0) {
			speedWarning = status;
			SettingsStore.getInstance().setDeviceTs((int) speedWarning);
		} else if (speedWarning > 0 && status == 0) {
			speedWarning = status;
			SettingsStore.getInstance().setDeviceTs((int) speedWarning);
		}
	}
	
	public static void emulateIgnitionOn() {
		// When ignition is already on, only a warning is logged; otherwise ignition on is reported
		// at the last known fix, as checkIgnition would do.
		if (!SettingsStore.getInstance().isIgnition()) {
			try {
				// The fix may be null if no fix has been processed yet; any exception lands in the
				// catch.
				GpsFix fix = (lastFix != null ? lastFix : currentLocation);
				triggerLocation = fix;
				previousLocation = fix;
				setIgnition(true, ConfigSyncer.getInstance().formatFix(fix));
				SettingsStore.getInstance().setIgnition(true);
				tripLog.logInfo("Ign On");
				ignitionTimer = 0;
				if (AppSettings.getInstance().isShowLkwSteht()) {
					GlobalApp.showActivity(LKWSteht.class, null, null);
				}
				tripLog.logDebug("Emuliertes 'IGN ON' Ok");
				return;
			} catch (Exception e) {
				tripLog.logDebugException("EmulateGPS_IgnOn Err", e);
			}
		}
		// Also reached after a caught exception.
		tripLog.logWarning("Kann Ign On nicht setzen, IGNON");
	}
	
	public static void triggerLastPosition() {
		// Falls back from the current fix to the stored last location, and with neither available
		// sends a text message instead of a position.
		if (currentLocation != null)
			triggerRecord(currentLocation, "4");
		else {
			GpsFix ll = SettingsStore.getInstance().getLastLocation();
			if (ll != null)
				triggerRecord(ll, "4");
			else {
				Message2 noGps = MessageFactory.getInstance().buildPtmMessage(GlobalApp.appContext.getString(R.string.KeinePosition) + "#");
				MessageQueue.getInstance().enqueue(noGps);
			}
		}
	}
	
	public static GpsFix getLastFix() {
		// Returns currentLocation, not lastFix; in mode one it only ever holds fixes that passed
		// isValidFix.
		return currentLocation;
	}
	
	@Override
	public void onStateChanged(GpsFix location) {
		// Instances hold no state of their own; every instance feeds the same static tracker.
		TripTracker.process(location);
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
	}
}
