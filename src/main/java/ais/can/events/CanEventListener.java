/*
 * Base for handlers that react to CAN status frames and typed AIS events, holding a per-handler
 * event id, parameter, text, value and active flag.
 */
package ais.can.events;

import app2.ModuleManager;
import ais.can.CanStatus2;
import ais.log.Logger;

public abstract class CanEventListener  {
    static Logger log = ModuleManager.getInstance().createLogger("CANEventHelper::");
    int eventId;
    int param;
    String text;
    int value;
    boolean active;
    
    public abstract void onEvent(int typ, Object exValue);

    public abstract void onCanData(CanStatus2 msg);


}
