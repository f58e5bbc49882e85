/*
 * Callback that GpsState uses to pass each parsed $GPRMC time in milliseconds.
 */
package ais.gps;

/**
 * 
 * GPS eventlistener
 *
 */

public interface ProviderEventListener {
	void onTimeReceived(long time);
}
