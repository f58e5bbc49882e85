/*
 * Holds only public static strings, named as intent actions for barcode requests and connection or
 * scan status, plus a log tag and a package name. The class is abstract and has no methods, so
 * callers read the fields directly.
 */
package ais.barcode;

/**
 * Fassade für Intent/Actions
 */

public abstract class BaracodaActions {

	/**
	 * Request-side action values; each string is distinct, so a receiver can tell them apart by
	 * equality.
	 */
	public static  String ACTION_REQUEST_BARCODE = "ais.baracode.REQUEST_BARCODE";
	public static  String ACTION_CANCEL_BARCODE = "ais.baracode.CANCEL_BARCODE";
	public static  String ACTION_DONE_BARCODE = "ais.baracode.DONE_BARCODE";
	public static  String ACTION_RETRY = "ais.baracode.RETRY";
	public static  String ACTION_KILL = "ais.baracode.KILL";
	public static  String ACTION_SEARCH_DEVICE = "ais.baracode.SEARCHDEVICE";
	public static String APP_TAG = "AISBARA";	
	
	public static String ACTION_CONNECTED = "ais.baracode.CONNECTED";
	public static String ACTION_CONNECTING = "ais.baracode.CONNECTING";
	public static String ACTION_DISCONNECTED = "ais.baracode.DISCONNECTED";
	public static String ACTION_NO_PAIRED_DEVICE = "ais.baracode.NOPAIREDDEVICE";
	public static String ACTION_NOT_FOUND = "ais.baracode.NOTFOUND";
	public static String ACTION_SCAN_OK = "ais.baracode.SCANOK";
	public static String ACTION_NO_BARA_INSTALLED = "ais.baracode.NOBARAINSTALLED";	
	public static String PACKAGE_AMS_MOBILE = "de.example.AMSMobile";
}
