/*
 * Receives text notifications forwarded from the service callback by RemoteApi.
 */
package com.brilabex.sdk.remoteapi;

public interface StringListener {
	public void onString(String string);

}
