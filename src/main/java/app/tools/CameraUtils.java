package app.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

public class CameraUtils
{
	/** True when the device has a camera and the app may use it. */
	public static boolean isCameraAvailable(Activity activity, boolean requestPermission)
	{
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
				&& PermissionChecker.hasCameraPermission(activity, requestPermission);
	}
}
