/*
 * Shows the time elapsed since baseTime, formatted by AppUtils, while phase is 0..3, and a fixed
 * placeholder for any other phase.
 */
package ais.can;

import app2.AppUtils;

public class CanTimeEntry {
	String label;
	int baseTime;
	int phase;
	
	public CanTimeEntry(String label, int baseTime, int phase) {
		this.label = label;
		this.baseTime = baseTime;
		this.phase = phase;
	}
	
	public String getTimeText() {
		if ((phase > -1) && (phase < 4)) {
			// Elapsed seconds since baseTime, in the unit of getTimestamp().
			int dif = AppUtils.getInstance().getTimestamp() - baseTime;
			return ": "+AppUtils.getInstance().formatDuration(dif);
		} else {
			return "--:--:--";
		}		
	}
	
	/**
	 * Takes the phase first and then the base time, the reverse of the constructor's order.
	 */
	public void setTimes(int newPhase, int newBaseTime) {
		baseTime = newBaseTime;
		phase = newPhase;
	}	
}
