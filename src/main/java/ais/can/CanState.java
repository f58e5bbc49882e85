/*
 * Static helpers that turn CAN status data into '#'-delimited text messages and put them on the
 * MessageQueue. sendEventFull builds every $FMSEVT event, and the wheel-state and wheel-pair
 * methods feed it through offsetState. setState keeps one state byte and, through sendState, emits
 * a $CANSTATE message on each change, using the version fields that parseVersion fills. The class
 * also normalizes vehicle ids, resolves driver card ids against the Driver table and converts hex.
 * Most senders are static synchronized and serialize on the class lock.
 */
package ais.can;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import app.message.Message2;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.EncodedBytes;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CanState {

    /**
     * idPattern matches a run of 13 to 16 letters, digits or hyphens; with find() a longer run
     * yields its first 16 characters, and idPattern13 likewise yields the first 13.
     */
    static final Pattern idPattern = Pattern
            .compile("[A-Za-z0-9-]{13,16}");
    static final Pattern idPattern13 = Pattern
            .compile("[A-Za-z0-9-]{13}");

    static CanStateListener listener = null;
    static byte state;

    public static String sqVersion = "";
    public static String sqField2 = "";
    public static String sqField3 = "";
    public static String sqField4 = "";
    public static String sqField5 = "";
    public static String sqField6 = "";
    public static String sqField7 = "";
    public static String sqField8 = "";
    public static String sqField9 = "";
    public static String sqField10 = "";

    // Verschiebt den Zustand in den Event-Code-Bereich (WS1 ab 65000, WS2 ab 65010)
    private static int offsetState(byte state, boolean isFirst) {
        // Example: state 3 gives 65003 for WS1 and 65013 for WS2; byte is signed, so a negative
        // state lands below the base.
        return (int) state + (isFirst ? 65000 : 65010);
    }

    public static synchronized void sendEvent(int type1, int type2, int value,
                                              String source, String timestamp, boolean isState) {
        if (isState) {
            sendEventFull(type1, type2, value, value, source, timestamp, true, null, null);
        } else {
            sendEventFull(type1, type2, value, value, source, timestamp, false, null, null);
        }
    }

    public static synchronized void sendEventWithExtra(int type1, int type2,
                                                       int value, String source, String timestamp, boolean isState,
                                                       String prefix, String extra) {
        if (isState) {
            sendEventFull(type1, type2, value, value, source, timestamp, true,
                    prefix, extra);
        } else {
            sendEventFull(type1, type2, value, value, source, timestamp, false,
                    prefix, extra);
        }
    }

    public static synchronized void sendEventFull(int type1, int type2,
                                                  int value1, int value2, String source, String timestamp,
                                                  boolean isState, String prefix, String extra) {

        // The state form is prefix$FMSEVT#source#type2#type1#value1#value2#timestamp##, the other
        // form is prefix$FMSEVT#source#type1#value1#timestamp##, and each is optionally followed
        // by extra#; type2 precedes type1 in the state form.
        StringBuffer sb = new StringBuffer();
        sb.append(prefix == null ? AppUtils.getInstance().getMessagePrefix() : prefix);

        sb.append("$FMSEVT#");
        if (isState) {

            sb.append(source);
            sb.append("#");

            sb.append(type2);
            sb.append("#");

            sb.append(type1);
            sb.append("#");

            sb.append(value1);
            sb.append("#");

            sb.append(value2);
            sb.append("#");

            sb.append(timestamp);
            sb.append("##");

        } else {
            sb.append(source);
            sb.append("#");

            sb.append(type1);
            sb.append("#");

            sb.append(value1);
            sb.append("#");

            sb.append(timestamp);
            sb.append("##");
        }
        if (extra != null) {
            sb.append(extra);
            sb.append("#");
        }

        String message = sb.toString();
        Message2 msg;
        try {
            // ISO-8859-1 is a charset every Java platform must support, so the catch is not
            // expected to run; characters outside Latin-1 become '?'.
            msg = new DataMessage(AppSettings.getInstance().getDeviceId(), new EncodedBytes(
                    message.getBytes("ISO-8859-1")));

            MessageQueue.getInstance().enqueue(msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static synchronized void sendWheelState(boolean isWs1, byte old,
                                                   byte _new, int ts, String vehicleid) {
        // The old state goes to type1 and the new state to type2, so the message lists new before
        // old, and vehicleid fills the timestamp slot: isWs1 true, old 1, new 2, ts 500 and
        // vehicleid V give $FMSEVT#WS1#65002#65001#500#500#V## after the prefix.
        sendEvent(offsetState(old, isWs1), offsetState(_new, isWs1), ts,
                isWs1 ? "WS1" : "WS2", vehicleid, true);
    }

    public static synchronized String[] findDriver(String tmp) {
        String tmp2;
        Matcher matcher;

        // Takes the first 13 characters of the first qualifying run, or the whole input when there
        // is none; for example ABCDEFGHIJKLMNOP becomes ABCDEFGHIJKLM.
        matcher = idPattern13.matcher(tmp);
        if (matcher.find()) {

            tmp2 = matcher.group();
        } else {
            tmp2 = tmp;
        }

        if (tmp2.trim().length() > 12)
        {

            // Single quotes are doubled so the id stays inside the SQL literal, and the trailing %
            // matches any card id that starts with it.
            QueryResult res = JobDatabase
                    .rawQuery2("select Name,DriverID FROM Driver WHERE Fahrerkarteid LIKE '"
                            + tmp2.replace("'", "''") + "%'");

            if (res.moveToNext()) {
                String name = res.getStringAt(0);
                String id = res.getStringAt(1);
                res.close();

                return new String[] { name, id };
            }

            res.close();
        }
        // Without a match, the original input, not the extracted id, is returned with '-' as the
        // driver id.
        return new String[] { tmp, "-" };
    }

    public static String normalizeVehicleId(String vin) {
        if ("0000000000000000".equals(vin)) {
            return "";
        }

        Matcher matcher;

        // The greedy match takes the first run of 13 to 16 id characters; a 15-character match
        // gets a 0 appended when the workaround flag is on, giving 16, and no match gives an empty
        // string.
        matcher = idPattern.matcher(vin);
        if (matcher.find()) {
            String vid = matcher.group();
            if (CanParameters.isUseDriverIdWorkaround() && vid.length() == 15) {
                vid += "0";
            }

            if (CanParameters.isUseDriversToneBug()) {
                return pickBetterId(CanPrefs.getDrv1(), vid);
            }

            return vid;

        }

        return "";
    }

    /**
     * Two rules favour candid1, otherwise candid2 wins. Rule one: both are longer than 12 and
     * candid1 without its first and last character equals candid2 without its last two, e.g.
     * xABCDEFGHIJKLMz and ABCDEFGHIJKLM12. Rule two: both are 16 long and differ in exactly one
     * position where candid2 has a lowercase letter; a second difference returns candid2 at once.
     */
    public static String pickBetterId(String candid1, String candid2) {
        if (candid1.length() > 12 && candid2.length() > 12) {
            if (candid1.substring(1, candid1.length() - 1).equals(
                    candid2.substring(0, candid2.length() - 2))) {
                return candid1;
            }
        }

        if (candid1.length() == candid2.length() && candid1.length() == 16) {

            boolean letters = false;
            int diffc = 0;
            for (int i = 0; i < candid2.length(); i++) {
                if (candid1.charAt(i) != candid2.charAt(i)) {
                    if (++diffc > 1) {
                        return candid2;
                    }
                    char x = candid2.charAt(i);
                    if (x >= 'a' && x <= 'z') {
                        letters = true;
                    }
                }
            }
            if (diffc == 1 && letters) {
                return candid1;
            }

        }

        return candid2;
    }

    public static synchronized void setListener(CanStateListener lis) {
        CanState.listener = lis;
    }

    public static byte getState() {
        return state;
    }

    public static synchronized void setState(byte state) {
        // Only a real change is sent; the field is updated before sendState so the $CANSTATE
        // message carries the new value, and the log line records old and new.
        if (state != CanState.state) {
            byte oldState = CanState.state;
            CanState.state = state;
            sendState();

            ModuleManager
                    .getInstance()
                    .getDataStore()
                    .info("AMSCAN",
                            "CANStateChange von:" + oldState + " nach:"
                                    + state);

        }
    }

    public static void sendWheelPair1(int targetTime, int downtime,
                                      byte oldTempState, byte newTempState, String reserved,
                                      String startKmState, String endKmState) {

        // Sends two WS1 events: the first lists the old state then 4, with targetTime and an empty
        // timestamp; the second lists 4 then the new state, with downtime, startKmState in the
        // timestamp slot and endKmState appended as extra. reserved is unused.
        sendEvent(offsetState((byte) 4, true),
                offsetState(oldTempState, true), targetTime, "WS1", "", true);

        // The 20 ms pause spaces out the two enqueues, and an interruption is swallowed; each send
        // locks separately, so another thread's event can fall between them.
        try {
            Thread.sleep(20);
        } catch (Exception ex) {
        }
        sendEventWithExtra(offsetState(newTempState, true),
                offsetState((byte) 4, true), downtime, "WS1", startKmState,
                true, null, endKmState);

    }

    public static void sendWheelPair2(int targetTime, int downtime,
                                      byte oldTempState, byte newTempState, String reserved,
                                      String startKmState, String endKmState) {

        // Sends the same two events as sendWheelPair1, for WS2, back to back without the pause.
        sendEvent(offsetState((byte) 4, false),
                offsetState(oldTempState, false), targetTime, "WS2", "", true);
        sendEventWithExtra(offsetState(newTempState, false),
                offsetState((byte) 4, false), downtime, "WS2", startKmState,
                true, null, endKmState);

    }

    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte for the first count bytes; a count larger than the
     * array throws. Example: {0x0A, (byte)0xFF} gives 0AFF.
     */
    public static String toHex(byte value[], int count) {
        char[] c = new char[count * 2];
        for (int i = 0; i < count; i++) {
            int b = value[i] & 0xFF; // zu Int promoten
            c[2 * i] = HEX_DIGITS[b >>> 4]; // Beim Verschieben nach rechts
            // werden die Bits von links mit >>>
            // 0 aufgefüllt
            // aber nicht bei >>
            c[2 * i + 1] = HEX_DIGITS[b & 0x0F]; // Filter die oberen 28 Bits
            // (sind ja 0)
        }
        return new String(c); // Der String-Konstruktor erstellt eine Kopie des
        // übergebenen Argumentes
    }

    public static String toHex(byte[] message){
        if(message != null  && message.length > 0)
            return toHex(message,message.length);

        return "";
    }

    public static byte[] fromHex(String s) {
        // Whitespace is removed first, so "0a ff" gives {0x0A, (byte)0xFF}; an odd digit count
        // makes the last charAt(i + 1) throw, and a non-hex character contributes -1 from
        // Character.digit.
        s = s.replaceAll("\\s", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        return data;
    }

    public static String truncateId(String vid) {
        // Null or empty input gives twelve zeros, longer ids are cut to 13 characters, and others
        // pass unchanged.
        if (vid == null || vid.length() <= 0) {
            return "000000000000";
        }

        if (vid.length() > 13) {
            return vid.substring(0, 13);
        }
        return vid;
    }

    public static void refresh() {
        sendState();
    }

    static synchronized void sendState() {
        // CanParameters can switch status messages off entirely; then neither the log entry nor
        // the message is produced.
        if (!CanParameters.isSendCanState()) {
            return;
        }
        String clist;

        ModuleManager.getInstance().getDataStore()
                .info("AMSCAN", "Sende CANSTATE:" + state);
        // Only state 1 carries the version fields, in the order sqVersion, sqField2, sqField4,
        // sqField3, CAN name, sqField6, 7, 8, 5, 9, 10; any other state gives only
        // $CANSTATE#state#timestamp#, e.g. $CANSTATE#2#1000#.
        if (state == 1)
            clist = String.format("$CANSTATE#%d#%d#%s#%s#%s#%s#%s#%s#%s#%s#%s#%s#%s#",
                    state, AppUtils.getInstance().getTimestamp(), sqVersion, sqField2, sqField4,
                    sqField3, SettingsStore.getInstance().getCanName(),
                    sqField6, sqField7, sqField8, sqField5, sqField9,
                    sqField10);
        else
            clist = String
                    .format("$CANSTATE#%d#%d#", state, AppUtils.getInstance().getTimestamp());

        Message2 msg = new DataMessage(clist);

        CanPrefs.saveLastCanState();

        MessageQueue.getInstance().enqueue(msg);

    }

    public static void clearState() {
        sqVersion = "";
        sqField5 = "";
        sqField3 = "";
        sqField4 = "";
        sqField7 = "";
        sqField6 = "";
        sqField9 = "";
        sqField10 = "";
    }

    public static void parseVersion(String value) {
        // Needs at least ten comma-separated parts: parts 2, 3, 9 and 8 go to sqVersion, sqField5,
        // sqField3 and sqField4; shorter, null or empty input leaves the fields unchanged.
        if (value == null || value.length() <= 0) {
            return;
        }
        String[] svers = value.split(",");
        if (svers != null && svers.length > 9) {

            sqVersion = svers[2];
            sqField5 = svers[3];
            sqField3 = svers[9];
            sqField4 = svers[8];
            ModuleManager
                    .getInstance()
                    .getDataStore()
                    .info(
                            "AMSCAN",
                            String.format("SQ_Version:%s,%s,%s,%s", sqVersion,
                                    sqField3, sqField4, sqField5));

        }

    }

}
