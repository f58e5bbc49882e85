/*
 * Narrow view of the connection that socket states use to record errors, open the link and tear it
 * down.
 */
package app.esel.socket;

import app2.ConnectionEnums.ConnectionError;

public interface SocketConnection {
    void setError(ConnectionError error);
    boolean isConnected();
    ConnectionError getError();
    void reset();
}
