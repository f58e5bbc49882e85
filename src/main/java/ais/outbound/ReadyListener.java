package ais.outbound;

import java.util.EventListener;

/**
 * Tells the message handler that the connection can accept the next message.
 */
public interface ReadyListener extends EventListener {

    /**
     * Nachrichtenverarbeiter informieren, dass eine Nachricht gesendet werden kann.
     */
    public void onReady();

}
