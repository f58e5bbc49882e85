package ais.outbound;

import java.util.EventListener;

/**
 * Receives connection status changes as a text plus a numeric code; the code meanings are defined
 * by the caller.
 */
public interface StatusListener extends EventListener {
    /**
     * Benachrichtigung bei Änderung des Connectionstatus mit Übergabe des Text- und Statuscodes.
     *
     * @param statusText Statustext
     * @param code Statuscode
     */
    public void onStatus(String statusText, int code);

}
