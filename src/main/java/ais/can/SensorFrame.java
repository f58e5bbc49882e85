package ais.can;

/**
 * One trip-statistics record of $AISFMS3: 29 counters of two bytes each, the start values of fuel
 * and odometer, the start time and the driver. FmsTripTracker fills it, CanParser turns it into
 * the 88-byte record and the stored text line and back.
 */
public class SensorFrame {
	public short infoId;
	public short odometer;
	public short rpmMax;
	public short rpmMin;
	public short brakeTime;
	public short harshBrakeTime;
	public short harshBrakeCount;
	public short brakeCount;
	public short retarderTime;
	public short engineBrakeTime;
	public short overspeedTime;
	public short fullThrottleTime;
	public short kickdownTime;
	public short kickdownCount;
	public short gearChangeCount;
	public short idleWorkTime;
	public short restStandTime;
	public short stateIdleTime;
	public short stateSlowTime;
	public short stateMediumTime;
	public short stateFastTime;
	public short torque90Time;
	public short cruiseTime;
	public short ptoTime;
	public short idlingTime;
	public short idleFuel;
	public short duration;
	public short fuelUsed;
	public short distance;
	public double startFuel;
	public double startOdometer;
	public int startTime;
	public String driver;
}
