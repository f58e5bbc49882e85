package app2;

import ais.gps.GpsFix;

import android.app.Activity;

/**
 * The clock and last-fix helper of TripTracker and GpsLocationProvider.
 */
public class ConfigSyncer
{
	private static final ConfigSyncer instance = new ConfigSyncer();

	/** The activity last brought to the front (GlobalApp sets it); Activity.class before the first. */
	public static Class<?> currentActivity = Activity.class;

	/** Take the time of GPS fixes from the GPS status (setting "GPS-Zeit prüfen"); GlobalApp sets it. */
	public static boolean useGpsTime = false;

	public static ConfigSyncer getInstance()
	{
		return instance;
	}

	/** The last fix that TripTracker saved, null if there is none. */
	public static GpsFix getDeviceFix()
	{
		return SettingsStore.getInstance().getLastLocation();
	}

	/** The device clock in seconds, the same clock as SettingsStore's ignition stamps. */
	public int getSecondCounter()
	{
		return AppUtils.getInstance().getTimestamp();
	}

	/** The fix as the position part of a message. */
	public String formatFix(GpsFix fix)
	{
		return AppUtils.getInstance().formatGpsFix(fix);
	}

	/** The last saved fix formatted, "" when there is none. */
	public String getDefaultText()
	{
		GpsFix fix = getDeviceFix();
		return fix == null ? "" : formatFix(fix);
	}
}
