package app.tools;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Barcode helpers of the scan screens: keyboard-wedge input, the FedEx number, cleanup and the
 * trigger of the scanner apps on Getac and M3 devices.
 */
public class BarcodeUtil
{
	static final StringBuilder typed = new StringBuilder();

	/**
	 * Collects the keys a keyboard-wedge scanner types (digits, letters, '-', '.', '/') and hands
	 * the code to AisListener.connectionHelper on Enter. Other keys are left to the activity.
	 */
	public static void handleKey(int keyCode)
	{
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
			typed.append((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
		else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
			typed.append((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
		else if (keyCode == KeyEvent.KEYCODE_MINUS)
			typed.append('-');
		else if (keyCode == KeyEvent.KEYCODE_PERIOD)
			typed.append('.');
		else if (keyCode == KeyEvent.KEYCODE_SLASH)
			typed.append('/');
		else if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			String code = typed.toString();
			typed.setLength(0);
			ConnectionHelper helper = AisListener.getInstance().connectionHelper;
			if (code.length() > 0 && helper != null)
				helper.onBarcodeScanned(code);
		}
	}

	/**
	 * The tracking number inside a FedEx barcode: the last 12 digits of the 34-digit code, the last
	 * 15 of a 22-digit code beginning with 96. Any other code comes back unchanged.
	 */
	public static String convertFedexBarcode(String barcode)
	{
		String digits = barcode.trim();
		if (!digits.matches("[0-9]+"))
			return barcode;
		if (digits.length() == 34)
			return digits.substring(22);
		if (digits.length() == 22 && digits.startsWith("96"))
			return digits.substring(7);
		return barcode;
	}

	/** Keeps letters and digits only (drops control characters, separators and spaces). */
	public static String cleanBarcode(String barcode)
	{
		return barcode.replaceAll("[^\\p{Alnum}]", "");
	}

	public static void startGetacScan()
	{
		startScanApp("de.ais.android.scanintentforgetacz710");
	}

	public static void startM3Scan()
	{
		startScanApp("de.ais.android.scanintentform3sm10");
	}

	/** Starts the scanner app; it sends the code back as a broadcast that ScanDataReader reads. */
	static void startScanApp(String packageName)
	{
		Intent intent = GlobalApp.appContext.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			return;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		GlobalApp.appContext.startActivity(intent);
	}
}
