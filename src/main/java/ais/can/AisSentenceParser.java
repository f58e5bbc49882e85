/*
 * Turns one comma-separated SQ line from a CAN channel into an AIS1 record, dispatches it through
 * EventDispatcher, and acknowledges the line back on the same channel. The first field holds a hex
 * time after one leading character, the second the target id and the third the sentence type; only
 * "$AIS1" with a long enough time is parsed. Parsing, the checks against the last accepted record
 * and the ACK step share instance fields, so one parser should serve one channel's stream in
 * order. lastSentence is static and therefore shared by all parsers.
 */
package ais.can;

import app2.AppUtils;
import app2.ModuleManager;
import ais.can.events.EventDispatcher;
import ais.can.listener.Channel;
import ais.log.Logger;

import android.os.Bundle;

/**
 * Listener wird verwendet um SQ Befehle an der CAN in ein AIS1 Objekt um zu wandeln
 */
public class AisSentenceParser {

    Logger sqLog = ModuleManager.getInstance().createLogger("SqBTBuffer");

    /**
     * Holds the text of the last distinct $AIS1 sentence from "$AIS1," on. It is static, so every
     * parser instance compares against the same value.
     */
    static String lastSentence = "";

    /**
     * Target of the most recent ACK, with ackCount counting how many sentences in a row carried
     * it; together they drive both the resend skip in parsing and the repeated ACK back-off.
     */
    String lastAckTarget = "";
    int ackCount = 0;

    public AisSentenceParser() {

    }

    /**
     * The same Bundle instance is returned from every call.
     */
    Bundle result = new Bundle();
    /**
     * Time at which an unchanged $AIS1 header was first seen again; 0 means no repeat run is being
     * timed.
     */
    int sameDataStart = 0;
    /**
     * Last record that passed the year checks and had Year above 2015; it is the reference for
     * year plausibility and the new-minute test.
     */
    AIS1 lastRecord = null;

    public Bundle parseSentence(String sentence, Channel channel, boolean forceParse) {
        // The trailing space keeps a final empty field from being dropped by split, so "t,id,"
        // still yields three elements.
        sentence += " ";
        String elems[] = sentence.split(",");

        // Read outside the try; a sentence without a second comma field is logged and skipped.
        if (elems.length < 2) {
            sqLog.logDebug("SQ-Unkown:" + sentence);
            return result;
        }
        String target = elems[1];
        try {

            // Drops the first character of the first field, leaving the hex seconds; any exception
            // from here on falls to the catch below, and the ACK step still runs.
            String time = elems[0].substring(1);
            boolean isWrong = false;

            // Fewer than 8 hex digits marks the sentence as wrong: it is not parsed, but it is
            // still acknowledged below.
            if (time.length() < 8) {
                sqLog.logDebug("SQ-Unkown:" + time);
                isWrong = true;
            }
            String type = elems[2];

            // A sentence whose target equals the one already acknowledged is a resend and is
            // skipped unless forceParse is set.
            if (!isWrong && "$AIS1".equals(type) && (forceParse || !target.equals(lastAckTarget))) {
                // Example: "0A000000" parses to 167772160, and adding the offset gives a datetime
                // of 1114456960. Values above 7FFFFFFF throw and are caught below.
                int date2000 = Integer.parseInt(time, 16);

                // seconds since 2000-01-01 converted to unix time
                int datetime = date2000 + 946684800;
                // The header excludes the time and target fields, so two sentences with the same
                // payload compare equal even when their times differ.
                String header = sentence.substring(sentence.indexOf("$AIS1,"));
                // Fields are read from index 2, the type field; the result may be null, which the
                // checks below guard against.
                AIS1 record = FmsParser.parseAis1(elems, 2);
                // On a forced parse with a nonzero WS1, the wheel states come from the current CAN
                // status when it has FMS3 data, and WS1 is zeroed otherwise; the minute and
                // drive-time values are reset in both branches.
                if (forceParse) {

                    CanStatus2 msg = CanParser.getInstance().current();
                    if (record != null && record.WS1 != 0) {
                        if (msg != null && msg.getFms3() != null) {
                            record.WS1 = msg.getFms3().WS1;
                            record.WS2 = msg.getFms3().WS2;
                            record.WS1DriveTime = 0;
                            record.WS1LastMinute = 0;
                            record.WS2LastMinute = 0;
                        } else {
                            record.WS1 = 0;
                            record.WS1LastMinute = 0;
                            record.WS1DriveTime = 0;
                            record.WS2LastMinute = 0;
                        }
                    }
                }
                // When set, the record is neither dispatched nor kept as lastRecord.
                boolean useLastRecord = false;
                // The first record after construction is never dispatched; it only becomes
                // lastRecord (if Year > 2015), giving later records a reference.
                if (lastRecord != null && record != null) {
                    // With isTachoVersion2, a year after 2019 rejects the record.
                    if (CanBusThread.isTachoVersion2() && record.Year > 2019) {
                        sqLog.logWarning("$AIS1:-> YEAR>2019!:" + lastSentence + " - " + sentence);
                        useLastRecord = true;
                    }

                    // A year that goes backwards against the last accepted record also rejects it.
                    if (record.Year < lastRecord.Year) {
                        sqLog.logWarning("$AIS1:-> WrongYear!:" + lastSentence + " - " + sentence);
                        useLastRecord = true;
                    }
                    if (!useLastRecord) {
                        // For a repeated payload, the first repeat starts the timer. Once the
                        // repeats span more than 60 s, the record gets StateAisWorkFlow 4 and a
                        // TSMinute 60 ahead, and the timer restarts. Example: repeats at 1000 and
                        // 1061 give 61 > 60, so the record is flagged.
                        if (lastSentence.equals(header)) {
                            if (sameDataStart == 0) {
                                sameDataStart = AppUtils.getInstance().getTimestamp();
                            } else {
                                int curr = AppUtils.getInstance().getTimestamp();
                                if (curr - this.sameDataStart > 60) {
                                    sqLog.logInfo("CAN_SAME_DATA");
                                    record.StateAisWorkFlow = 4;
                                    record.TSMinute += 60;
                                    sameDataStart = 0;
                                }

                            }
                        } else {
                            sameDataStart = 0;
                            lastSentence = header;
                        }
                        // A failed Id parse is only logged; the record is still dispatched.
                        try {
                            record.TSSQ = datetime;
                            // Id comes from the hex target field, e.g. "1A" gives 26.
                            record.Id = Long.parseLong(elems[1], 16);
                        } catch (Exception ex) {
                            sqLog.logDebugException("Ex in Parse $AIS1", ex);
                        }
                        // A later minute than the last accepted record is dispatched as type 2
                        // with NewMinute set; anything else is dispatched as type 1.
                        if (record.TSMinute > lastRecord.TSMinute) {
                            record.NewMinute = true;
                            sqLog.logInfo("AIS1 New Minute");
                            EventDispatcher.dispatchAis(record, 2);
                        } else {
                            EventDispatcher.dispatchAis(record, 1);

                        }
                    }
                }
                if (record != null && !useLastRecord) {
                    // Only records with Year above 2015 replace the reference, so a record with an
                    // unset date leaves it alone.
                    if (record.Year > 2015) {
                        lastRecord = record;
                    }
                }
            }

        } catch (Exception ex) {
            sqLog.logDebugException("EX in SQ", ex);
        }

        // Runs for every sentence with at least two fields, including unparsed or failed ones. A
        // new target is acknowledged once after a 200 ms blocking sleep, and the repeat counter
        // restarts at 1.
        if (!lastAckTarget.equals(target)) {
            String ack = "!ACK," + target;
            long wait = 200;
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            channel.sendAck(ack.getBytes());
            lastAckTarget = target;
            ackCount = 1;
        } else {

            // When the same target repeats, counts 1 and 2 send no ACK. From 3 on, each repeat is
            // acknowledged again with a delay that grows by 50 ms, e.g. an ackCount of 3 waits 350
            // ms.
            if (ackCount > 2) {
                String ack = "!ACK," + target;
                long wait = ackCount * 50 + 200;
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e1) {
                    sqLog.logDebugException("ACK Sleep", e1);

                }
                channel.sendAck(ack.getBytes());
                sqLog.logInfo("ACK:" + ack + " Time: " + wait + "ms");
            }
            ackCount++;
        }
        return result;
    }
}
