/*
 * Wheel-state rule for driver 1 that works on new-minute records (type 2) and looks only at each
 * record's last-minute state. The first such record is checked against the record saved in
 * ev_ais1.txt. A gap there sends the whole span as one state pair and restarts from the new
 * record. After that, a change away from driving (3) is held for one more minute in phase 2, and
 * then applied, dropped or back-dated to the previous record's time. Each processed record is
 * saved as the new history.
 */
package ais.can.events;

import ais.can.AIS1;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanState;
import ais.can.FileObjectStore;
import ais.can.listener.AisRecordListener;

/**
 * Drive Rule only on last Minute from AIS1
 *
 */
class MinuteRule extends DriveStateBase implements AisRecordListener {
    /**
     * Last WS1 state, or a timestamp while a possible pause is watched
     */
    int lastState = -1;
    /**
     * Set when WS1 0 arrives while lastState holds a timestamp; cleared after each type 2 record
     * and read only in phase 2.
     */
    boolean pauseSeen = false;
    /**
     * Phase 1 is normal. Phase 2 means the previous minute was driving and this one was not, so
     * the decision is pending.
     */
    byte phase = 1;

    protected MinuteRule() {

        // Uses the same file name as MinuteRuleExtended, so both rules read and write the same
        // saved record.
        history = new FileObjectStore<>("ev_ais1.txt", AIS1.class);
        driveLog.logDebug("MinuteRule");
    }

    /**
     * Returns true only when the saved record can serve as rec's direct predecessor. Otherwise it
     * has already sent the states and saved rec, and the caller skips the rule for this record.
     */
    boolean checkTacho(AIS1 rec) {
        lastRecord = history.load();
        boolean isOK = false;
        initialized = true;
        if (lastRecord != null && lastRecord.TS >= 1) {
            // With an Id, a difference of more than 2 from the saved Id counts as a gap; without
            // one, more than 120 s between timestamps does. Example: a saved Id of 100 and a new
            // Id of 104 differ by 4 > 2, which is a gap.
            if (rec.Id > 0) {
                if (Math.abs(rec.Id - lastRecord.Id) > 2) {
                    // The odometer difference over the gap goes into the "DIFF|<value>|-1" text
                    // sent with the pair.
                    int deltaOdo = (int) (rec.Odometer - lastRecord.Odometer);
                    String dataDiff = String.format("DIFF|" + "%1$s" + "|" + "-1", (int) deltaOdo);
                   
                    driveLog.logDebug("TachoState WS1 UNKNOWN AIS");

                    rec.WS1LastState = rec.WS1LastMinute;
                    CanState.sendWheelPair1(lastRecord.TS, rec.TS, lastRecord.WS1LastState, rec.WS1LastMinute,
                            lastRecord.Driver1, rec.Driver1, dataDiff);

                    // The driver 2 pair is sent when driver 2 is enabled, or when automatic driver
                    // 2 is on and the stored id is longer than 10 characters.
                    if (CanParameters.isUseDriver2() || (CanPrefs.getDrv2().length() > 10 && CanParameters.isUseDriver2Auto())) {
                        CanState.sendWheelPair2(lastRecord.TS, rec.TS, lastRecord.WS2LastMinute, rec.WS2LastMinute,
                                lastRecord.Driver2, rec.Driver2, null);
                    }
                    lastRecord = rec;
                    history.save(rec);
                } else {
                    isOK = true;
                }
            } else {
                if (rec.TS - lastRecord.TS > 120) {
                    int deltaOdo = (int) Math.abs(rec.Odometer - lastRecord.Odometer);
                    if (deltaOdo < 2 && rec.WS1 == 0 && lastRecord.TS == 0) {
                        driveLog.logDebug("Pause bleibt");
                        rec.WS1LastState = 0;
                    }
                    String dataDiff = String.format("DIFF|" + "%1$s" + "|" + "-1", (int) deltaOdo);
                    driveLog.logDebug("TachoState WS1 UNKNOWN TS: " + deltaOdo);

                    rec.WS1LastState = rec.WS1LastMinute;
                    CanState.sendWheelPair1(lastRecord.TS, rec.TS, lastRecord.WS1LastState, rec.WS1LastMinute,
                            lastRecord.Driver1, rec.Driver1, dataDiff);

                    if (CanParameters.isUseDriver2() || (CanPrefs.getDrv2().length() > 10 && CanParameters.isUseDriver2Auto())) {
                        CanState.sendWheelPair2(lastRecord.TS, rec.TS, lastRecord.WS2LastMinute, rec.WS2LastMinute,
                                lastRecord.Driver2, rec.Driver2, null);
                    }

                    lastRecord = rec;
                    history.save(rec);
                } else {
                    isOK = true;
                }

            }
        } else {
            // With no saved record, WS1 is sent with 4 as the old state; WS2 follows under the
            // same driver 2 rule, and rec becomes the history.
            driveLog.logDebug("TachoState SendUnkown-> No Object");
            // Record has to be stored!
            CanState.sendWheelState( true, rec.WS1LastMinute, (byte) 4, rec.TS, CanPrefs.getDrv1());
            rec.WS1LastState = rec.WS1LastMinute;
            if (CanParameters.isUseDriver2() || (CanPrefs.getDrv2().length() > 10 && CanParameters.isUseDriver2Auto())) {
                CanState.sendWheelState( false, rec.WS2LastMinute, (byte) 4, rec.TS, CanPrefs.getDrv2());
            }
            lastRecord = rec;
            history.save(rec);

        }

        return isOK;
    }

    @Override
    public void onRecord(int type, AIS1 rec) {
        int diff = 0;

        // lastState holds either a WS1 value or, while driving (3) followed by 2 is being watched,
        // the time the watch began; any value above 10000 is taken as such a time. While watching,
        // WS1 0 sets pauseSeen and restarts the time, and a state other than 2, or more than 125
        // s, ends the watch. Example: 3, then 2 at TS 1000, then 2 at 1130 gives a diff of 130 >
        // 125, so lastState becomes 2.
        if (lastState == 3 && rec.WS1 == 2) {
            lastState = rec.TS;
        } else if (lastState > 10000) {

            diff = rec.TS - lastState;

            if (rec.WS1 == 0) {
                pauseSeen = true;
                lastState = rec.TS;
            } else if (diff > 125 || rec.WS1 != 2) {
                lastState = rec.WS1;
            }
        } else {
            lastState = rec.WS1;
        }

        // Only type 2 records reach the rule; other types only update lastState.
        if (2 == type) {
            // The saved history is checked on the first type 2 record; after that, lastRecord is
            // set and initialized stays true.
            if (lastRecord != null) {
                if (initialized) {

                } else {
                    boolean pairOK = checkTacho(rec);
                    if (!pairOK) {
                        return;
                    }
                }
            } else {
                boolean pairOK = checkTacho(rec);
                if (!pairOK) {
                    return;
                }
            }


            // In phase 1, leaving driving changes nothing yet and moves to phase 2. Any other
            // change is applied at once at rec.TS and stored through EventDispatcher.storeValues.
            if (phase == 1) {
                if (lastRecord.WS1LastState == 3) {

                    if (rec.WS1LastMinute != 3) {
                        phase = 2;
                        driveLog.logDebug("MIN::Fahren Stop...");
                    } else {
                        rec.WS1LastState = rec.WS1LastMinute;
                        driveLog.logDebug("MIN::Fahren bleibt");
                    }
                } else if (lastRecord.WS1LastState != rec.WS1LastMinute) {
                    rec.WS1LastState = rec.WS1LastMinute;

                    changeWorkState(rec, rec.WS1LastState, lastRecord.WS1LastState, true,rec.TS, null, false);
                    EventDispatcher.storeValues(rec.WS1LastState, rec.TS);

                    driveLog.logDebug("MIN::Wechsel von:" + lastRecord.WS1LastState + " zu " + rec.WS1LastMinute);
                } else {
                    rec.WS1LastState = rec.WS1LastMinute;
                    driveLog.logDebug("MIN::Bleibe bei:" + rec.WS1LastMinute);
                }
            } else if (phase == 2) {
                // Phase 2 always returns to phase 1. If driving is back, nothing is sent. After a
                // seen pause, 3→0 is back-dated to the previous record's TS. Otherwise the
                // previous minute's state is back-dated, and a differing current minute adds a
                // second change at rec.TS. Example: minutes 3, 1, 2 give 3→1 at lastRecord.TS,
                // then 1→2 at rec.TS.
                phase = 1;
                if (rec.WS1LastMinute == 3) {
                    rec.WS1LastState = 3;
                    driveLog.logDebug("MIN::...Fahren bleibt!");
                } else {
                    if (pauseSeen) {
                        rec.WS1LastState = 0;
                        driveLog.logDebug("MIN::Pause rückwirkend");
                        changeWorkState(rec, (byte) 0, (byte) 3, true, lastRecord.TS, null, false);
                    } else {
                        rec.WS1LastState = rec.WS1LastMinute;
                        if (lastRecord.WS1LastMinute != rec.WS1LastMinute) {
                            driveLog.logDebug("MIN::DoppelWechsel von 3 auf " + lastRecord.WS1LastMinute);
                            changeWorkState(rec, lastRecord.WS1LastMinute, (byte) 3, true, lastRecord.TS, null, false);
                            driveLog.logDebug("MIN::DoppelWechsel auf " + rec.WS1LastMinute);
                            changeWorkState(rec, rec.WS1LastMinute, lastRecord.WS1LastMinute, true, rec.TS, null, false);
                            EventDispatcher.storeValues(rec.WS1LastState, rec.TS);
                        } else {
                            driveLog.logDebug("MIN::EinfachWechsel von 3 auf " + rec.WS1LastMinute);

                            changeWorkState(rec, rec.WS1LastMinute, (byte) 3, true, lastRecord.TS, null, false);
                            EventDispatcher.storeValues(rec.WS1LastState, rec.TS);
                        }
                    }
                }

            }


            // Saved before the reference moves, so a restart resumes from this record.
            history.save(rec);

            lastRecord = rec;
            pauseSeen = false;

        }
    }
}
