package app.tools;

/**
 * The last CAN/tachograph snapshot: CanLineParser fills it from each complete frame, MainFrame shows it.
 * Times are in seconds; canTime is the frame's own time, updateTime the device time when it was filled.
 */
public class SatelliteData
{
	public String driver1;
	public String driver2;
	public String driver1Name;
	public String driver2Name;
	public byte workState1;
	public byte workState2;
	public byte tachoState1;
	public byte tachoState2;
	public int odometer;
	public int speed;
	public int rpm;
	public byte fuelLevel;
	public String extra1;
	public String extra2;
	public int canTime;
	public int updateTime;
	/** A co-driver is logged in. */
	public boolean storedFlag;
	/** Driver 1's and driver 2's time text, shown after their names. */
	public String storedText;
	public String storedKey;
	/** Shown in MainFrame's title. */
	public String numberPlate;
	public float pedalPosition;
	public boolean cruise;
	public int engineTemp;
	public float turbo;
	public boolean pto;
	public int torque;
}
