/*
 * Shared state and the wheel-state change routine for the drive rules: a file-backed AIS1 history,
 * the last record and a flag for whether the history was checked.
 */
package ais.can.events;

import app2.AppUtils;
import app2.ModuleManager;
import ais.can.AIS1;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.FileObjectStore;
import ais.log.Logger;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Base class for Drive State classes.
 */

abstract class DriveStateBase {
    protected final static Logger driveLog = ModuleManager.getInstance().createLogger("AMSCAN", "DRIV2::");
    protected FileObjectStore<AIS1> history;
    protected AIS1 lastRecord;
    protected boolean initialized;

    /**
     * Change WheelState of given Record
     * @param ais
     * @param state
     * @param oldState
     * @param driver1
     */
    final protected void changeWorkState(AIS1 ais, byte state, byte oldState, boolean driver1, int timeStamp, GregorianCalendar calendar, boolean isDateValid)
    {
	try
	{
	// The driver id comes from the preferences, not from the record.
	String sDriver = "";
	if (driver1)
	{
	    sDriver = CanPrefs.getDrv1();
	}
	else
	{
	    sDriver = CanPrefs.getDrv2();
	}
	// A timestamp of zero or below falls back to the record's own TS.
	if(timeStamp<=0) {
	    timeStamp=ais.TS;
	}
	
	
	// The calendar stays null unless isDateValid is set; then a given calendar wins over
	// ais.Calendar. Every caller in these files passes null and false.
	GregorianCalendar _calendar =null;
	if(isDateValid) {
	  if(calendar==null) {
	      _calendar = ais.Calendar;
	  }else {
	      _calendar = calendar;
	  }
	}
	// The state is sent first, then stored as WS1 or WS2, then the trip is updated. Any exception
	// stops the remaining steps and is only logged.
	CanState.sendWheelState(driver1, state, oldState, timeStamp, sDriver);
	if (driver1)
	{
	    CanPrefs.setWs1(state);
	}
	else
	{
	    CanPrefs.setWs2(state);
	}
	CanPrefs.updateTrip(sDriver, state, oldState, timeStamp, _calendar, driver1);
	// timeStamp is in seconds; multiplying by 1000L in long arithmetic keeps the milliseconds from
	// overflowing an int.
	driveLog.logInfo("WS_CHANGE:" + oldState + " to " + state + " :" + AppUtils.TimeFormatter.format(new Date(timeStamp * 1000L)));
	}catch (Exception e) {
	    driveLog.logDebugException("EX in WS Change!!", e);
	}
    }

}
