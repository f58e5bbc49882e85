/*
 * Handles three things on each frame. It detects a driver change against the stored driver. It
 * reports an emergency brake once per braking. On the first frame where all data is ready, it
 * checks whether odometer or engine hours moved since the last message and sends a KMD or EKL
 * event. Exceptions are logged and the frame is dropped.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.CanStatus2;
import ais.can.CanParameters;
import ais.can.listener.FrameListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.message.Message2;

import android.os.Bundle;

public class StandardEvent extends CanHandlerBase implements FrameListener {
    private DriverChecker driverChecker = new DriverChecker();

    @Override
    public void onFrame(int type, CanStatus2 newStatus)
    {
        try {
            final String oldDriver = CanPrefs.getRealDriver(true);
            final String newDriver = newStatus.getFms3().Driver1;

            // When checkDriver rejects the pair, the new driver is stored. An ID longer than 12
            // characters starts a departure check flagged as a driver login, and otherwise
            // collecting begins for the previous driver.
            if (!driverChecker.checkDriver(oldDriver, newDriver)) {
                CanPrefs.setRealDriver(true, newDriver);
                if (newDriver.length() > 12) {
                    final Bundle f = new Bundle();
                    f.putBoolean("FAHRERANMELDUNG", true);
                    AppUtils.startDepartureCheck(f);
                    logger.logInfo("Fahreranmeldung Abfahrtskontrolle gestartet");
                } else {
                    CanPrefs.beginCollecting(oldDriver);
                }
            }

            if (newStatus.getFmsB() != null && newStatus.isReady1()) {
                // While the stored emergebts value exceeds 123, no message is sent. It returns to
                // 0 once EmergencyBrake is no longer 1, so one braking produces one message.
                int brakeTs = CanPrefs.getIntPref("emergebts");
                if (brakeTs > 123) {
                    if (newStatus.getFmsB().EmergencyBrake != 1) {
                        CanPrefs.setIntChecked("emergebts", 0);
                    }
                } else if (newStatus.getFms1().Speed > 5 && newStatus.getFmsB().EmergencyBrake == 1) {
                    CanPrefs.setIntChecked("emergebts", AppUtils.getInstance().getTimestamp());

                    final float speed = newStatus.getFms1().Speed;
                    brakeTs = AppUtils.getInstance().getTimestamp();

                    final Message2 m = MessageFactory.getInstance().buildMessage("$EMERGENCYBRAKE#" + speed + "#" + brakeTs
                                                                                 + "#");
                    MessageQueue.getInstance().enqueue(m);
                }
            }
            // Setting enabled makes this block run only once, on the first frame that isAllReady
            // accepts.
            if (!enabled && newStatus.isAllReady())
            {
                enabled = true;

                if (CanParameters.isCheckDifferences()) {
                    int lastMsgTs = CanPrefs.getIntPref("lastmsgts");

                    // A lastmsgts of 0 or below means there is no earlier message time, and the
                    // check is skipped.
                    if (lastMsgTs > 0) {
                        final int oldEh = CanPrefs.getLeh2();
                        final int oldKm = CanPrefs.getLodo2();
                        // The cast binds before the multiplication, so the hours are truncated
                        // first. For example, 12.7 gives 12×20 = 240.
                        final int newEh = (int) newStatus.getFms1().EngineHours * 20;
                        // Despite its name, this holds the kilometres driven since the stored
                        // odometer value.
                        final int newKm = (int) (newStatus.getFms1().Odometer) - oldKm;
                        final int diffEh = newEh - oldEh;
                        final int diffMsgTs = newStatus.getOffset() - lastMsgTs;

                        if (diffMsgTs > 0 && diffMsgTs > 100) {
                            // The kilometre difference takes precedence. The engine-hour
                            // difference is checked only when the distance is at most 1. For
                            // example, oldEh 240 and newEh 280 give 40 > 20, which sends EKL as
                            // "240|280|lastMsgTs".
                            if ( newKm > 1 ) {
                                logger.logInfo("Versende KM-Differenz!");
                                final int km = (int) (newStatus.getFms1().Odometer);
                                CanState.sendEvent(65650, 65650,
                                                   newStatus.getOffset(), "KMD", oldKm + "|"
                                                   + km + "|" + lastMsgTs, false);
                            } else if (diffEh > 20) {
                                logger.logInfo("Versende EH-Differenz!");
                                CanState.sendEvent(65610, 65610,
                                                   newStatus.getOffset(), "EKL", oldEh
                                                   + "|" + newEh + "|" + lastMsgTs, false);
                            }
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            logger.logDebugException("Standard Ex", ex);
        }
    }

}
