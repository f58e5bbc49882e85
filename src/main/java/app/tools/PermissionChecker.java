/*
 * Checks runtime permissions, treating every permission as granted below Android 6.0 (API 23),
 * where they are granted at install. All helpers funnel into checkPermission, which falls back to
 * GlobalApp.appContext when no context is given. getMissingPermissions runs that check over the
 * fixed list.
 */
package app.tools;

import ais.log.Logger;

import app2.ModuleManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker
{
	final static Logger log = ModuleManager.getInstance().createLogger("PERM::");

	static String[] requiredPermissions = new String[]
	{
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.BLUETOOTH,
		Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.INTERNET,
		Manifest.permission.VIBRATE,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.CHANGE_WIFI_STATE,
		Manifest.permission.NFC,
		Manifest.permission.WAKE_LOCK,
		Manifest.permission.CAMERA,
		Manifest.permission.GET_ACCOUNTS
	};

	/**
	 * Returns an empty array below API 23. Otherwise it returns the not-granted entries of
	 * requiredPermissions in list order, logging each as a warning.
	 */
	public static String[] getMissingPermissions()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return new String[0];

		List<String> missingPerms = new ArrayList<String>();
		for (String permission : requiredPermissions)
		{
			if (!checkPermission(null, permission, false))
			{
				missingPerms.add(permission);
				log.logWarning("PermDenied:" + permission);
			}
		}

		return missingPerms.toArray(new String[0]);
	}

	/**
	 * Both coarse and fine location must be granted; the fine check is skipped when coarse is
	 * already missing.
	 */
	public synchronized static boolean hasLocationPermission()
	{
		//sowohl Standort als auch Netwerkstandort muss genehmigt sein
		return checkPermission(null, Manifest.permission.ACCESS_COARSE_LOCATION, false) &&
				checkPermission(null, Manifest.permission.ACCESS_FINE_LOCATION, false);
	}
	public synchronized static boolean hasCameraPermission(Context ctx, boolean requestPermission)
	{
		return checkPermission(ctx, Manifest.permission.CAMERA, requestPermission);
	}
	public synchronized static boolean hasStoragePermission()
	{
		return checkPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
	}
	/**
	 * True only when both external storage write and read are granted.
	 */
	public synchronized static boolean hasReadWritePermission()
	{
		return checkPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
				&& checkPermission(null, Manifest.permission.READ_EXTERNAL_STORAGE, false);
	}
	public synchronized static boolean hasPhoneStatePermission()
	{
		return checkPermission(null, Manifest.permission.READ_PHONE_STATE, false);
	}

	/**
	 * Only reads the current grant state, logging the result code when it is not granted; like the
	 * other helpers, it is synchronized on the class.
	 */
	public synchronized static boolean checkPermission(final Context ctx, String permission, boolean requestPermission)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		int i = android.support.v4.content.ContextCompat.checkSelfPermission(ctx != null ? ctx : GlobalApp.appContext, permission);
		if (i == PackageManager.PERMISSION_GRANTED)
			return true;

		log.logDebug("PERM:" + permission + " I:" + i);

		return false;
	}
}
