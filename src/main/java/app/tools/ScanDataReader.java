package app.tools;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the barcode out of a scanner broadcast and hands it to the activity in front.
 */
public class ScanDataReader
{
	/** Extras that scanner broadcasts carry the code in, tried in this order. */
	static final String[] KEYS = { "SCAN_RESULT", "data", "barcode", "barcode_string", "EXTRA_BARCODE_DECODING_DATA" };

	/**
	 * Returns the code ("" when the intent carries none); a byte[] extra is read as ISO-8859-1.
	 * A code is passed to AisListener.connectionHelper when one is registered.
	 */
	public static String read(Intent intent)
	{
		String code = "";
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : KEYS)
			{
				Object value = extras.get(key);
				if (value instanceof String)
					code = (String) value;
				else if (value instanceof byte[])
					code = new String((byte[]) value, java.nio.charset.StandardCharsets.ISO_8859_1);
				if (code.length() > 0)
					break;
			}
		}
		ConnectionHelper helper = AisListener.getInstance().connectionHelper;
		if (code.length() > 0 && helper != null)
			helper.onBarcodeScanned(code);
		return code;
	}
}
