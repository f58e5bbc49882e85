/*
 * Compares the driver ids of each AIS1 record with those stored in CanPrefs. On a change it
 * updates the shown status, the settings store and the stored driver, and sends a driver event.
 * Driver 1 goes through DriverChecker, so a change may take two records to apply. Driver 2 is
 * tracked only when automatic driver 2 is enabled, and it changes on the first differing record.
 * Static time entries per driver collect times forwarded by other code and render them as text.
 */
package ais.can.events;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.AIS1;
import ais.can.CanBusThread;
import ais.can.CanParameters;
import ais.can.CanParser;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanTimeEntry;
import ais.can.listener.AisRecordListener;
import ais.log.Logger;

import java.util.Date;

/**
 * This Class handles the change of Drivers based on a received AIS1 object.
 */
public class DriverChangeHandler implements AisRecordListener {

	/**
	 * Null while no driver is tracked; created at sign-on, or from the first nonempty record when
	 * nothing is tracked yet.
	 */
	static CanTimeEntry driver1Info , driver2Info;
	protected final static Logger log = ModuleManager.getInstance().createLogger("AMSCAN",
			"DRIVC::");
	/**
	 * Static, so it is shared by every handler instance.
	 */
	static boolean hasPassenger = false;
	final DriverChecker checker = new DriverChecker();

	@Override
	public void onRecord(int type, AIS1 rec) {
		String newDriver1 = rec.Driver1;
		String currentDriver1 = "";

		currentDriver1 = CanPrefs.getDrv1();
		// "0" and "" both mean no driver, so they are normalised before the comparison. A change
		// then needs an acceptable new id and a mismatch reported by the checker.
		if (newDriver1.equalsIgnoreCase("0")) {
			newDriver1 = "";
		}
		if (currentDriver1.equalsIgnoreCase("0")) {
			currentDriver1 = "";
		}

		// check last driver with new driver
		if (CanParser.getInstance().isAcceptable(newDriver1) && !checker.checkDriver(currentDriver1, newDriver1)) {
			log.logDebug("Fahrerwechsel");

			if (newDriver1.equals("")) {
				AppUtils.showStatus("Fahrerabmeldung");
				log.logDebug("Fahrerabmeldung");
				SettingsStore.getInstance().setDriverEngaged(false);
				SettingsStore.getInstance().setDriver("", "");
				driver1Info = null;
				// The record is tagged with StateAisWorkFlow 1 on sign-off and 2 on sign-on.
				rec.StateAisWorkFlow = 1;

			} else {

				driver1Info = new CanTimeEntry(newDriver1, AppUtils.getInstance().getTimestamp(), rec.WS1);
				AppUtils.showStatus("Fahreranmeldung");
				log.logDebug("Fahreranmeldung");
				SettingsStore.getInstance().setDriverEngaged(true);
				String names[] = CanState.findDriver(newDriver1);
				SettingsStore.getInstance().setDriver(names[0], names[1]);
				rec.StateAisWorkFlow = 2;
			}
			// With this option on, a wheel-state event tagged with the old driver goes out before
			// the driver event, and one tagged with the new driver after it. Both use the stored
			// WS1 as the old and the new state.
			if (CanParameters.isUseDrvChangeWsChange()) {
				changeWsDriver(rec, CanPrefs.getWs1(), true, currentDriver1);
			}

			String drivers = newDriver1 + "|" + currentDriver1;

			CanState.sendEvent(65400, 65400, rec.TS, "DRV",
					drivers, false);
			if (CanParameters.isUseDrvChangeWsChange()) {
				changeWsDriver(rec, CanPrefs.getWs1(), true, newDriver1);
			}

			// Trip collection for the departing driver starts only when statusCode is within 120 s
			// of the record time.
			if (Math.abs(CanBusThread.statusCode - rec.TS) < 121) {
				CanPrefs.beginCollecting(currentDriver1);
			}
			// Stored last, so the steps above still see the previous driver in CanPrefs.
			CanPrefs.setDrv1(newDriver1);
		} else if (driver1Info == null && !newDriver1.equals("")) {
			// With no change but nothing tracked yet, tracking starts with the record's own time
			// rather than the app clock.
			driver1Info = new CanTimeEntry(newDriver1, rec.TS, rec.WS1);
		}



		// Driver 2Checking
		if (CanParameters.isUseDriver2Auto()) {

			// The WS2 stored before any change is kept so the departing co-driver's event can use
			// it.
			byte oldWs2 = CanPrefs.getWs2();
			newDriver1 = rec.Driver2;
			currentDriver1 = "";

			currentDriver1 = CanPrefs.getDrv2();

			if (newDriver1.equalsIgnoreCase("0")) {
				newDriver1 = "";
			}
			if (currentDriver1.equalsIgnoreCase("0")) {
				currentDriver1 = "";
			}

			// Any id longer than one character sets hasPassenger, even without a change. The
			// change test below is plain equality, with no double check.
			if (newDriver1.length() > 1) {
				hasPassenger = true;
			}

			// check last driver 2 with new driver 2
			if (CanParser.getInstance().isAcceptable(newDriver1) && !currentDriver1.equals(newDriver1)) {
				log.logDebug("Beifahrer Wechsel");

				if (newDriver1.equals("")) {
					AppUtils.showStatus("Beifahrerabmeldung");
					log.logDebug("Beifahrerabmeldung");
					SettingsStore.getInstance().setDriver2Name("");
					driver2Info = null;

				} else {
					AppUtils.showStatus("Beifahreranmeldung");
					log.logDebug("Beifahreranmeldung");
					String names[] = CanState.findDriver(newDriver1);
					SettingsStore.getInstance().setDriver2Name(names[0]);
					
					driver2Info = new CanTimeEntry(newDriver1, AppUtils.getInstance().getTimestamp(), rec.WS2);
				}
				String drivers = newDriver1 + "|" + currentDriver1;

				CanState.sendEvent(65401, 65401, rec.TS,
						"DR2", drivers, false);

				// Only ids longer than two characters produce WS2 events. The old co-driver's
				// event carries the old WS2 plus 65010 as its second code, and WS2 is then set to
				// 64. The new co-driver's event carries the record's WS2 plus 65010 as its first
				// code; e.g. a WS2 of 1 gives 65011.
				CanPrefs.setDrv2(newDriver1);

				// Now check WS2 State
				if (currentDriver1.length() > 2) {
					CanState.sendEvent(65999, oldWs2 + 65010, rec.TS,
							"WS2", currentDriver1, true);
					CanPrefs.setWs2((byte) 64);
					hasPassenger = false;
				}

				if (newDriver1.length() > 2) {
					hasPassenger = true;
					byte WS2 = rec.WS2;
					CanPrefs.setWs2(WS2);
					CanState.sendEvent(WS2 + 65010, 65999, rec.TS,
							"WS2", newDriver1, true);

				}

				
			} else if (driver2Info == null && !newDriver1.equals("")) {
				driver2Info = new CanTimeEntry(newDriver1, rec.TS, rec.WS2);
			}

		}

	}

	/**
	 * Sends a wheel state with old equal to new, tagged with the given driver, at ais.TS.
	 */
	private final void changeWsDriver(AIS1 ais, byte state, boolean driver, String driverId) {
		// Old and new state are equal, so the two calls in onRecord differ only in their driver
		// tag and are both sent at the record's TS.
		try {
			CanState.sendWheelState(driver, state, state, ais.TS, driverId);
			long ts = ((long) ais.TS) * 1000;

			log.logInfo("WS_CHANGEDRV:" + state + " to " + state + " :" + AppUtils.TimeFormatter.format(new Date(ts)));
		} catch (Exception e) {
			log.logDebugException("EX in WS Change!!", e);
		}
	}

	
	/**
	 * Ignored until a time entry exists for driver 1.
	 */
	public static synchronized  void forwardDriver1(int time, int ws) {
	    if(driver1Info!=null) {
		driver1Info.setTimes(time, ws);
	    }
	}
	
	public static synchronized  void forwardDriver2(int time, int ws) {
	    if(driver2Info!=null) {
		driver2Info.setTimes(time,ws);
	    }
	}
	

        /**
         * Returns an empty string when no driver 1 is tracked.
         */
        public static String getDriver1() {
            if(driver1Info!=null) {
        	return driver1Info.getTimeText();
            }
            return "";
    	} 
        
        public static String getDriver2() {
            if(driver2Info!=null) {
        	return driver2Info.getTimeText();
            }
            return "";
    	} 
    
	public static boolean hasPassengerSet() {
		return hasPassenger;
	}
}
