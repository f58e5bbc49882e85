/*
 * Receives boolean flag notifications forwarded from the service callback by RemoteApi.
 */
package com.brilabex.sdk.remoteapi;

public interface FlagListener {
	void onFlag(boolean flag);
}
