/*
 * Single-method callback through which a Uri is handed to a listener.
 */
package app.tools;

import android.net.Uri;

public interface UriCallback
{
	void onUri(final Uri uri);
}
