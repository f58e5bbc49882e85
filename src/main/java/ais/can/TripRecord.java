package ais.can;

/**
 * Last tacho work state of one driver, kept by CanPrefs.updateTrip in tprev1.txt or tprev2.txt.
 * FileObjectStore saves its public fields, so they stay plain values.
 */
public class TripRecord {
	/** driver text */
	public String a;
	/** distance */
	public byte b;
	/** work state */
	public byte c;
	/** mode */
	public int d;
	/** time in seconds */
	public int e;
	/** previous work state */
	public byte f;
	/** previous mode */
	public int g;
	/** previous time in seconds */
	public int h;
}
