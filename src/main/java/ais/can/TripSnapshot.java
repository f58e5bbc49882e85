package ais.can;

/**
 * Work times of the last full minute of a CAN cycle: the drive time and the states of both
 * drivers in that minute.
 */
public class TripSnapshot {
	public byte driveTime;
	public byte ws1LastMinute;
	public byte ws2LastMinute;
}
