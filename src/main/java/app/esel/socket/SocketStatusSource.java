/*
 * Lets callers read the current connection status and record a connection error.
 */
package app.esel.socket;

import app2.ConnectionEnums.ConnectionError;
import app2.ConnectionEnums.ConnectionState;

public interface SocketStatusSource {
    ConnectionState getStatus();
    void setError(ConnectionError error);
}
