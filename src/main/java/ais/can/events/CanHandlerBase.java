/*
 * Shared logger and enabled flag for CAN handler subclasses such as DriverChecker.
 */
package ais.can.events;

import app2.ModuleManager;
import ais.log.Logger;

/**
 * Collected Helper things for CanHandlers
 */
public abstract class CanHandlerBase {

    protected final static Logger logger = ModuleManager.getInstance().createLogger("AMSCAN", "ACHK::");
    protected boolean enabled;
}
