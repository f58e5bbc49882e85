/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the reason a
 * GoogleApiClient could not connect. The stand-in client always connects, so none is made here.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
