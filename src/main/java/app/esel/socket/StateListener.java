/*
 * Callback interface through which listeners receive each new connection state.
 */
package app.esel.socket;

import app2.ConnectionEnums;

import java.util.EventListener;

public interface StateListener extends EventListener
{
	public void onStateChanged(ConnectionEnums.ConnectionState state);
}
