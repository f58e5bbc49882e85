/*
 * Passes every AIS1 record to two listeners in a fixed order: a DriverChangeHandler first, then
 * one drive-time listener chosen once in the constructor from the configured drive-time mode.
 * Modes 1, 2 and 3 pick a listener directly, and any other value falls back to the minute-rule
 * flag.
 */
package ais.can.events;

import ais.can.AIS1;
import ais.can.CanParameters;
import ais.can.listener.AisRecordListener;

public class EventDispatcher2 implements AisRecordListener {
	AisRecordListener primaryListener = null;
	AisRecordListener secondaryListener = null;
	public EventDispatcher2() {
		
		final int driveTimeMode = CanParameters.getDriveTimeMode();
		if (driveTimeMode == 1) {
			// Tachograph mode
			secondaryListener = new TachoStateHandler();
		} else if (driveTimeMode == 2) {
			// Minute rule mode
			secondaryListener = new MinuteRule();
		} else if (driveTimeMode == 3) {
			// Minute rule mode extended
			MinuteRuleExtended listener = new MinuteRuleExtended();
            // The extended minute-rule listener is also registered for FMS data through
            // EventDispatcher, so it gets input from both sources.
            EventDispatcher.registerFmsListener(listener);
			secondaryListener = listener;
		} else {
			// Default
			if (CanParameters.isMinuteRule()) {
				secondaryListener = new MinuteRule();
			} else {
				secondaryListener = new TachoStateHandler();
			}
		}
		
		primaryListener = new DriverChangeHandler();
	}

	@Override
	public void onRecord(int type, AIS1 updateObject) {
		// The driver-change handler always sees a record before the drive-time listener does.
		if (primaryListener!=null) {
			primaryListener.onRecord(type, updateObject);
		}
		
		if (secondaryListener!=null) {
			secondaryListener.onRecord(type, updateObject);
		}
	}
}
