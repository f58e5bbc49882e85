package com.alnerix.sapp.lappserviceutils;

/**
 * GotResultMessage objects are used, when an app received
 * a result message from a remote app.
 */
public class GotResultMessage extends SAppMessage {

    SAppMessage messageToConfirm = null;

    public GotResultMessage(SAppMessage m) {
        // The original type goes in as its ordinal; its data and token are carried over.
        super(WHAT.GotResult, m.getWhat().ordinal(), 0, m.getData());
        setToken(m.getToken());
    }
}
