/*
 * Static registry that passes AIS records, FMS frames and string field arrays to the listeners
 * registered for each kind. Registration ignores a listener that is already in the list. Each
 * dispatch loop sits inside a single try, so an exception from one listener silently skips the
 * rest of the listeners for that call. The last five methods only forward driver state to
 * DriverChangeHandler.
 */
package ais.can.events;

import ais.can.AIS1;
import ais.can.CanStatus2;
import ais.can.listener.AisRecordListener;
import ais.can.listener.FieldsListener;
import ais.can.listener.FrameListener;

import java.util.ArrayList;

public class EventDispatcher {
	/**
	 * These static lists are shared by every caller, and only storeValues and restoreValues
	 * synchronize.
	 */
	private static final ArrayList<FrameListener> fmsListeners = new ArrayList();
	private static final ArrayList<AisRecordListener> aisListeners = new ArrayList();
	private static final ArrayList<FieldsListener> stringListeners = new ArrayList();

	public static void registerAisListener(AisRecordListener listener) {
		if (!aisListeners.contains(listener)) {
			aisListeners.add(listener);
		}
	}

	public static void registerFmsListener(FrameListener listener) {
		if (!fmsListeners.contains(listener)) {
			fmsListeners.add(listener);
		}
	}

	public static void unregisterFmsListener(FrameListener listener) {
		if (fmsListeners.contains(listener)) {
			fmsListeners.remove(listener);
		}
	}

	public static void registerStringListener(FieldsListener listener) {
		if (!stringListeners.contains(listener)) {
			stringListeners.add(listener);
		}
	}

	public static void unregisterStringListener(FieldsListener listener) {
		if (stringListeners.contains(listener)) {
			stringListeners.remove(listener);
		}
	}

	public static void dispatchAis(AIS1 ais1, int eventid) {
		// Because the try wraps the whole loop, a throwing listener ends delivery for this record.
		// Changing the list during the loop would also end up in this catch.
		try {
			for (AisRecordListener listener : aisListeners) {
				listener.onRecord(eventid, ais1);
			}
		} catch (Exception e) {
			// Fehler eines Listeners werden ignoriert
		}
	}

	public static void dispatchFms(CanStatus2 msg, int eventId) {
		try {
			for (FrameListener listener : fmsListeners) {
				listener.onFrame(eventId, msg);
			}

		} catch (Exception e) {
			// Fehler eines Listeners werden ignoriert
		}
	}

	public static void dispatchStrings(String[] fields) {
		try {
			for (FieldsListener listener : stringListeners) {
				listener.onFields(fields);
			}

		} catch (Exception e) {
			// Fehler eines Listeners werden ignoriert
		}
	}

	/**
	 * Synchronized on the class, so a store and a restore never run at the same time, but the
	 * dispatch methods are not covered.
	 */
	public synchronized static void storeValues(int workState1, int ts) {
		DriverChangeHandler.forwardDriver1(workState1, ts);
	}

	public synchronized static void restoreValues(int workState2, int ts) {
		DriverChangeHandler.forwardDriver2(workState2, ts);
	}

	public static String getStoredText() {
		return DriverChangeHandler.getDriver1();
	}

	public static String getStoredKey() {
		return DriverChangeHandler.getDriver2();
	}

	public static boolean isStoredFlag() {
		return DriverChangeHandler.hasPassengerSet();
	}

}
