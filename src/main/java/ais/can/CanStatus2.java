/*
 * Holds the CAN state of one collection cycle: FMS objects created once per instance, ready flags
 * set as each block arrives, an offset, the trip references and a start time. reset clears the
 * flags and trips and sets a new offset and start time. It keeps the FMS, info and fmsB objects,
 * so their contents carry over between cycles.
 */
package ais.can;

import app2.AppUtils;

public class CanStatus2 {
	DeprecatedAis1Data currentTrip;
	TripSnapshot lastTrip;
	
	int offset ;
	
	public DeprecatedAis1Data getCurrentTrip() {
		return currentTrip;
	}

	public TripSnapshot getWorkTimes() {
		return lastTrip;
	}

	FMS1 fms1 = new FMS1();
	boolean ready1 ;

	public FMS1 getFms1() {
		return fms1;
	}

	public void setReady1() {
		ready1 = true;
	}
	public boolean isReady1() {
		return ready1;
	}	
	FMS2 fms2 = new FMS2();
	boolean ready2 ;
	public FMS2 getFms2() {
		return fms2;
	}

	public void setReady2() {
		ready2 = true;
	}
	public boolean isReady2() {
		return ready2;
	}

	FMS3 fms3 = new FMS3();
	boolean ready3 ;
	public FMS3 getFms3() {
		return fms3;
	}

	public void setReady3() {
		ready3 = true;
	}
	public boolean isReady3() {
		return ready3;
	}
	FMS4 fms4 = new FMS4();
	boolean ready4 ;
	public FMS4 getFms4() {
		return fms4;
	}

	public void setReady4() {
		ready4 = true;
	}


	FMSA fmsA= new FMSA();
	boolean readyA;
	public FMSA getFmsA() {
		return fmsA;
	}

	public void setReadyA() {
		readyA = true;
	}
	public boolean isReadyA() {
		return readyA;
	}
	InfoRecord info = new InfoRecord();

	public InfoRecord getInfo() {
		return info;
	}

	/**
	 * True only when blocks 1 to 4 are ready; readyA does not count.
	 */
	public boolean isAllReady() {
		return ready1 && ready2 && ready3 && ready4;
	}

	public int getOffset() {
		return offset;
	}

	int startTime;
	
	public int getStartTime() {
		return startTime;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	/**
	 * Sets startTime from AppUtils; before the first reset, startTime is 0.
	 */
	public void reset(int curOffset) {
		ready1 = false;
		ready2 = false;
		ready3 = false;
		ready4 = false;
		readyA = false;
		this.offset = curOffset;
		currentTrip = null;
		lastTrip = null;
		startTime = AppUtils.getInstance().getTimestamp();
	}

	public void setCurrentTrip(DeprecatedAis1Data aSk) {
		currentTrip = aSk;
	}

	FMSB fmsB = new FMSB();

	public FMSB getFmsB() {
		return fmsB;
	}
}
