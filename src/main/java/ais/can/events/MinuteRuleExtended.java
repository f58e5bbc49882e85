/*
 * Driver 1 wheel-state rule that works on whole-minute AIS1 records and their calendar, using CAN
 * frames to fill in missing minutes. Records outside the accepted date range are dropped, the
 * first valid one is checked against the saved history, and only records at second 0 are judged. A
 * change away from driving (3) is held as pendingRecord and decided on the next full minute, and
 * history is saved only while nothing is pending. onFrame replays the previous record a minute
 * later when records stop.
 */
package ais.can.events;

import app2.AppUtils;
import ais.can.AIS1;
import ais.can.CanStatus2;
import ais.can.FileObjectStore;
import ais.can.listener.AisRecordListener;
import ais.can.listener.FrameListener;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Drive rule on AIS1 minute records, using the record calendar.
 *
 */
public class MinuteRuleExtended extends DriveStateBase implements AisRecordListener, FrameListener {

    /**
     * Last valid record seen, including those not at second 0; it is the template for replayed
     * minutes.
     */
    AIS1 prevRecord = null;
    /**
     * The whole-minute record that was driving before a change away from driving, kept until the
     * next minute confirms the change; null when nothing is pending.
     */
    AIS1 pendingRecord = null;
    /**
     * Frame start time of the last replayed minute; 0 while real records keep arriving.
     */
    int lastChangeMinute = 0;

    protected MinuteRuleExtended() {
        history = new FileObjectStore<>("ev_ais1.txt", AIS1.class);
        driveLog.logDebug("MinuteRuleExtended");
    }

    /**
     * Returns false for an empty history: rec is stored with WS1LastState 4 and is not evaluated.
     * Otherwise the saved record's Calendar is rebuilt from its date fields.
     */
    private boolean checkCalendar(AIS1 rec) {
        initialized = true;
        lastRecord = history.load();
        if (lastRecord == null) {// new Table
            lastRecord = rec;
            // lastRecord is rec itself here, so rec's WS1LastState becomes 4 as well.
            lastRecord.WS1LastState = 4;
            history.save(rec);
            return false;
        } else {
            int src[] = { lastRecord.Year, lastRecord.Month, lastRecord.Day, lastRecord.Hours, lastRecord.Minutes,
                    lastRecord.Sec };
            lastRecord.Calendar = AppUtils.buildCalendar(src[0], src[1], src[2], src[3], src[4], src[5]);
        }
        return true;
    }

    @Override
    public void onFrame(int id, CanStatus2 msg) {

        if (prevRecord != null) {
            if (lastChangeMinute == 0) {
                // After 120 s with no record, and then every further 59 s, a copy of the previous
                // record is advanced to the next full minute and replayed as type 3.
                if (msg.getStartTime() - prevRecord.TSMsg > 120) {
                    // check for TS change
                    driveLog.logDebug("WSCHANGEXX");
                    lastChangeMinute = msg.getStartTime();
                    // The calendar is cloned before it is advanced, so the earlier record's
                    // calendar object is left unchanged.
                    prevRecord = history.copyOf(prevRecord);
                    prevRecord.Calendar = (GregorianCalendar) prevRecord.Calendar.clone();
                    prevRecord.Minutes++;
                    // Rounds up to the next full minute. Example: with Sec 20 and TS 1220, the
                    // calendar gains 40 s and TS becomes 1260.
                    prevRecord.Calendar.add(Calendar.SECOND, 60 - prevRecord.Sec);
                    prevRecord.Sec = 0;
                    prevRecord.TS += (60 - prevRecord.TS % 60);
                    onRecord(3, prevRecord);
                }
            } else {
                if (lastChangeMinute > 0 && msg.getStartTime() - lastChangeMinute > 59) {
                    driveLog.logDebug("WSCHANGEXX");
                    lastChangeMinute = msg.getStartTime();
                    prevRecord = history.copyOf(prevRecord);
                    prevRecord.Calendar = (GregorianCalendar) prevRecord.Calendar.clone();
                    prevRecord.Minutes++;
                    prevRecord.Calendar.add(Calendar.SECOND, 60 - prevRecord.Sec);
                    prevRecord.Sec = 0;
                    prevRecord.TS += (60 - prevRecord.TS % 60);
                    onRecord(3, prevRecord);
                }

            }
        }
    }

    @Override
    public void onRecord(int type, AIS1 rec) {

        // Records outside the date range are ignored entirely, and prevRecord stays as it was.
        if (!isValidDate(rec)) {
            return;
        }
        if (initialized) {

        } else {
            if (!checkCalendar(rec)) {
                return;
            }
        }

        if (prevRecord != null) {
            // With the same TS as the previous record, a nonzero second and a newer SQ time, the
            // record is pushed to the next full minute so that it gets judged. Example: Sec 45 and
            // TS 1185 become TS 1200 and Sec 0.
            if (rec.TS - prevRecord.TS == 0) {
                if (rec.Sec != 0 && (rec.TSSQ - prevRecord.TSSQ) > 0) {

                    rec.Minutes++;
                    rec.TS += (60 - rec.Sec);
                    rec.Calendar.add(Calendar.SECOND, 60 - rec.Sec);
                    rec.Sec = 0;

                    driveLog.logWarning("WSCHANGE::SAME DATE");

                }
            }
        }
        // Updated before the second-0 filter, so replays start from the newest data.
        prevRecord = rec;
        int diff = rec.TS - lastRecord.TS;
        driveLog.logInfo("WSCHANGE::TS:" + diff);
        // Only whole-minute records are judged; all others stop here.
        if (rec.Sec != 0) {
            return;
        }

        // A real record ends replay mode, so the 120 s wait in onFrame starts again.
        if (type != 3) {
            lastChangeMinute = 0;

        }

        if (pendingRecord != null) {

            // diff is measured from lastRecord, the minute after the pending one. Within 122 s:
            // driving again keeps driving and sends nothing, while a drop to 0 after 2, or the
            // same state as lastRecord, applies the change from the pending minute's state at
            // lastRecord.TS. Any other case, or a longer gap, applies lastRecord's state at that
            // time.
            if (diff < 122) {
                if (rec.WS1LastMinute == 3) {
                    driveLog.logWarning("WSCHANGE:Fahren bleibt");
                    lastRecord.WS1LastState = rec.WS1LastMinute;
                    rec.WS1LastState = rec.WS1LastMinute;
                } else if ((rec.WS1LastMinute == 0 && lastRecord.WS1LastMinute == 2)
                        ||
                        (rec.WS1LastMinute == lastRecord.WS1LastMinute)) {
                    // 0 und 2 zusammen = Pause

                    driveLog.logWarning("WSCHANDR:" + AppUtils.DateFormatter2.format(lastRecord.Calendar.getTime()) + " Von:"
                            + pendingRecord.WS1LastMinute + " Zu:" + lastRecord.WS1LastMinute);
                    lastRecord.WS1LastState = rec.WS1LastMinute;
                    rec.WS1LastState = rec.WS1LastMinute;
                    changeWorkState(rec, rec.WS1LastMinute, pendingRecord.WS1LastMinute, true, lastRecord.TS, null, false);

                } else {
                    driveLog.logWarning("WSCHAND1:" + AppUtils.DateFormatter2.format(lastRecord.Calendar.getTime()) + " Von:"
                            + pendingRecord.WS1LastMinute + " Zu:" + lastRecord.WS1LastMinute);
                    lastRecord.WS1LastState = lastRecord.WS1LastMinute;
                    changeWorkState(rec, lastRecord.WS1LastMinute, pendingRecord.WS1LastMinute, true, lastRecord.TS, null, false);
                }
                pendingRecord = null;
            } else {
                lastRecord.WS1LastState = lastRecord.WS1LastMinute;
                driveLog.logWarning("WSCHAND2:" + AppUtils.DateFormatter2.format(pendingRecord.Calendar.getTime()) + " Von:"
                        + pendingRecord.WS1LastMinute + " Zu:" + lastRecord.WS1LastMinute);
                changeWorkState(rec, lastRecord.WS1LastMinute, pendingRecord.WS1LastMinute, true, lastRecord.TS, null, false);
            }
            pendingRecord = null;

        }

        // The comparison is against lastRecord's resolved state. Leaving driving defers the
        // decision by keeping lastRecord as pending; any other difference is applied at once at
        // rec.TS.
        if (rec.WS1LastMinute != lastRecord.WS1LastState) {

            if (lastRecord.WS1LastState == 3) {
                // Example: minutes 3, then 1 at 10:01, then 1 at 10:02. At 10:01 the driving
                // record becomes pending; at 10:02 diff is 60 < 122 and equals lastRecord's 1, so
                // 3→1 is applied at 10:01's TS.
                pendingRecord = lastRecord;
            } else if (lastRecord.WS1LastState != rec.WS1LastMinute) {
                driveLog.logWarning("WSCHANGE:" + AppUtils.DateFormatter2.format(rec.Calendar.getTime()) + " Von:"
                        + lastRecord.WS1LastMinute + " Zu:" + rec.WS1LastMinute);
                rec.WS1LastState = rec.WS1LastMinute;
                changeWorkState(rec, rec.WS1LastMinute, lastRecord.WS1LastMinute, true,rec.TS, null, false);
            }

        } else {
            // uninteressanter state
            rec.WS1LastState = lastRecord.WS1LastState;
        }
        lastRecord = rec;
        // While a change is pending, the history keeps the last resolved record.
        if (pendingRecord == null) {
            history.save(lastRecord);
        }

    }

    private boolean isValidDate(AIS1 rec) {
        // accepted range: from 01.08.2016 to 31.12.2029
        if (rec.Year >= 2016 && rec.TS >= 1470010000 && rec.TS <= 1893369600) {
            return true;
        }
        driveLog.logWarning("WRONGDATA:" + AppUtils.DateFormatter2.format(rec.Calendar.getTime()));
        return false;
    }
}
