package com.brilabex.sdk.remoteapi;

/**
 * Receives connection state and events from RemoteApi.
 */
public interface ServiceListener {

	void onConnected();

	void onDisconnected();

	/**
	 * This is called on specific event
	 * @param event Event code
	 * @param info Some information about event.
	 */
	void onEvent(int event, String info);
}
