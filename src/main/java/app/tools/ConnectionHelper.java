package app.tools;

/**
 * The activity in front registers itself as AisListener.connectionHelper; scanned or typed input
 * (scanner broadcasts, keyboard-wedge scanners) is handed to it here.
 */
public interface ConnectionHelper
{
	void onBarcodeScanned(String barcode);
}
