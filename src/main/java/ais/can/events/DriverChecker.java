/*
 * Decides whether a new driver id counts as the same as the current one, returning true for "no
 * change". In double-check mode, and in strict mode when both ids are longer than one character, a
 * differing id is reported as unchanged on the first call and as changed only on the next
 * differing call; resetFlag carries this state between calls. Otherwise plain equality decides.
 */
package ais.can.events;

import ais.can.CanParameters;

/**
 * Drivercheck is performed here!
 */
public class DriverChecker extends CanHandlerBase {

    boolean resetFlag=true;
    /**
     * These options are read once, when the checker is built.
     */
    boolean dblCheckEnabled = CanParameters.isUseDriverCheckEx();
    boolean strictCheckEnabled = CanParameters.isUse2xDriverIdCheck();

    public boolean checkDriver(String currentDriver, String newDriver) {
        if (dblCheckEnabled) {
            
            if (currentDriver == null) {
                currentDriver = "";
            }
            if(newDriver==null) {
                newDriver="";
            }
            
            // Example: current "A" with new "B" twice. The first call returns true and clears
            // resetFlag; the second returns false and sets it again. A matching id in between
            // resets the flag.
            if (!currentDriver.equals(newDriver)) {
                if(resetFlag) {
                    logger.logDebug("DrvDblCheck!");
                    resetFlag=false;
                    return true;
                }else {
                    resetFlag=true;
                    return false;
                }
            }else {
                resetFlag=true;
                return true;
            }

        } else if (strictCheckEnabled) {
            // In strict mode, an id of length 0 or 1 on either side skips the delay, so a sign-on
            // from or a sign-off to an empty id is reported at once.
            if (newDriver.length() > 1 && currentDriver.length() > 1) {
                if (!newDriver.equals(currentDriver)) {
                    if(resetFlag) {
                        resetFlag=false;
                        return true;
                    }else {
                        resetFlag=true;
                        return false;
                    }
                }else {
                    resetFlag=true;
                    return true;
                }
            } else {
                return newDriver.equals(currentDriver);
            }
        } else {
            return newDriver.equals(currentDriver);
        }

    }

}
