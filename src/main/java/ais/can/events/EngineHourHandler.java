/*
 * Turns the FMS engine-hour reading into once-a-day engine-hour events. onFrame chooses between
 * two reporting modes with CanParameters.isUseOldEhe(), and both modes follow the same pattern. A
 * stored timestamp of 0 starts a baseline in CanPrefs. A stored timestamp that is neither 0 nor
 * above the threshold resets the baseline. A larger one means each UTC day change found by
 * hasDayChanged sends the events and records the current reading. hasDayChanged itself overwrites
 * the stored baseline, so any CanPrefs value needed from the previous day has to be read before it
 * is called.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanStatus2;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.listener.FrameListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class EngineHourHandler extends CanHandlerBase implements FrameListener {
	public EngineHourHandler() {
	}

	@Override
	public void onFrame(int event, CanStatus2 msg) {

		try {
			if (CanParameters.isUseOldEhe()) {
				if (CanPrefs.getEhts() > 1269000000) {
					// The reading is scaled by 20 and truncated, so 1234.56 becomes 24691.
					int newH = (int) (msg.getFms1().EngineHours * 20);
					// These are read before hasDayChanged, because on a day change it replaces
					// them through setEh.
					int oldEhts = CanPrefs.getEhts();
					int oldEh = CanPrefs.getEh();
					boolean daychange = hasDayChanged(newH, msg.getOffset());
					if (daychange) {
						int lts = CanPrefs.getLehts();
						// While the handler is not enabled and the last sent timestamp is newer
						// than the old baseline, the stored last value is reported instead of the
						// new reading.
						String txt = Integer.toString((!this.enabled && lts > 
								oldEhts)?CanPrefs.getLeh():newH)
								+ "|" + Integer.toString(oldEh);
						logger.logInfo("EngineHourEvent Event verschickt");
						CanState.sendEvent(65655, 65655, oldEhts,
								"EHE", txt, true);
						
						CanState.sendEvent(65655, 65655, msg.getOffset(),
								"EHD", Integer.toString(newH) +" h", true);
						// Stores the unscaled EngineHours together with the frame offset, not the
						// scaled newH.
						CanPrefs.setLeh(msg.getFms1().EngineHours, msg.getOffset());
					}
					
				} else if (CanPrefs.getEhts() == 0) {
					// A baseline is only started from frame offsets above the same threshold used
					// for the stored timestamp.
					if (msg.getOffset() > 1269000000) {
						int newH = (int) (msg.getFms1().EngineHours * 20);
						GregorianCalendar cal = new GregorianCalendar(
								TimeZone.getTimeZone("utc"));
						// The first baseline's day and month come from the current clock, while
						// hasDayChanged later uses the frame offset.
						cal.setTimeInMillis(AppUtils.currentMillis());
						int day = cal.get(Calendar.DAY_OF_MONTH);

						int month = cal.get(Calendar.MONTH);
												
						CanPrefs.setEh(newH, msg.getOffset(), day, month);
						CanState.sendEvent(65655, 65655, CanPrefs.getEhts(),
								"EHE", Integer.toString(newH) + "|0", true);
						CanState.sendEvent(65655, 65655, msg.getOffset(),
								"EHD", Integer.toString(newH) +" h", true);
					}
				} else {
					// Any stored timestamp from 1 up to the threshold, or a negative one, is reset
					// to zero, so a later frame takes the start-baseline branch.
					CanPrefs.setEh(0, 0, 0, 0);
				}
			
			}
			else
			{
				//Neue Methode: Tagesstunden als EH2 senden
				if (CanPrefs.getEhts() > 1269000000) {
					int newH = (int) (msg.getFms1().EngineHours * 20);
					boolean daychange = hasDayChanged(newH, msg.getOffset());
					if (daychange) {
						int lts = CanPrefs.getLehts();
						int diff = CanPrefs.getLeh();
						// getEh is read after hasDayChanged has already called setEh with the new
						// reading, while getLeh still holds the value stored at the previous day
						// change.
						String txt = Integer.toString(CanPrefs.getEh())
								+ "|" + Integer.toString(diff);
						logger.logInfo("EngineHourEvent Event verschickt");
						CanState.sendEventFull(65655, 65655, lts, msg.getOffset(),
								"EH2", txt, true,null,null);
						CanPrefs.setLeh(msg.getFms1().EngineHours, msg.getOffset());
					}
					
				} else if (CanPrefs.getEhts() == 0) {
					if (msg.getOffset() > 1269000000) {
						int newH = (int) (msg.getFms1().EngineHours * 20);
						GregorianCalendar cal = new GregorianCalendar(
								TimeZone.getTimeZone("utc"));
						cal.setTimeInMillis(AppUtils.currentMillis());
						int day = cal.get(Calendar.DAY_OF_MONTH);

						int month = cal.get(Calendar.MONTH);
												
						CanPrefs.setEh(newH, msg.getOffset(), day, month);
					}
				} else {
					CanPrefs.setEh(0, 0, 0, 0);
				}
			
			}
		} catch (Exception e) {
			// A failure drops only the current frame; the preferences keep whatever was written
			// before the exception.
			logger.logDebugException("EngineHourEvent Ex", e);

		}

	}
	
	/**
	 * Compares the UTC day of month and month of ts (in seconds) with the stored "lehd" and "lehm"
	 * values, and on any difference stores newH as the new baseline before returning true. The
	 * year is not compared, so a record falling on the same day and month as the stored one counts
	 * as no change.
	 */
	private boolean hasDayChanged(int newH,int ts)
	{
		GregorianCalendar cal = new GregorianCalendar(
				TimeZone.getTimeZone("utc"));
		// Multiplying by 1000L keeps the product in long arithmetic, so large second values do not
		// overflow int.
		cal.setTimeInMillis(ts*1000L);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int ld = CanPrefs.getIntPref("lehd");
		int lm = CanPrefs.getIntPref("lehm");
		if ( day != ld 
				|| month != lm) {
			CanPrefs.setEh(newH, ts, day, month);
			return true;
		} 
		return false;
		
	}

}
