/*
 * Holds one RTD message received as '#'-separated text. parse fills the fields by fixed position
 * and converts the parameter text to bytes. It returns null for null input or for fewer than nine
 * fields. RtdTicketService uses ticketId, status, newSession and data to order the messages of a
 * sequence.
 */
package ais.can.rtd;

import app2.AppUtils;

public class RtdMessage {
    public int ticketId;
    public int timestamp;
    public int status;
    public String paramString;
    public int ts;
    public String list;
    public int extra;
    public boolean forceAuth;
    public boolean newSession;
    public byte[] data;

    public static RtdMessage parse(String input) {
        if (input != null) {
            // Fields 0 to 3 are never read, fields 4 to 8 are required and fields 9 to 12 are
            // optional. For example, "a#b#c#d#100#7#1#x#200" gives timestamp 100, ticketId 7,
            // status 1 and ts 200.
            String[] str = input.split("#");
            if (str.length > 8) {
                RtdMessage msg = new RtdMessage();
                msg.timestamp = AppUtils.getInstance().parseInt(str[4]);
                msg.ticketId = AppUtils.getInstance().parseInt(str[5]);
                // Status is passed the bounds 0 and 9999 with fallback 0, so the ordering checks
                // in RtdTicketService see a bounded value.
                msg.status = AppUtils.getInstance().parseIntRange(str[6], 0, 9999, 0);
                msg.paramString = str[7];
                msg.data = hexToBytes(msg.paramString);
                msg.ts = AppUtils.getInstance().parseInt(str[8]);
                if (str.length > 9) {
                    msg.list = str[9];
                }
                if (str.length > 10) {
                    msg.extra = AppUtils.getInstance().parseInt(str[10]);
                }
                if (str.length > 11) {
                    // These flags are true only for exactly "1". Any other text, or a missing
                    // field, leaves them false.
                    msg.newSession = "1".equals(str[11]);
                }
                if (str.length > 12) {
                    msg.forceAuth = "1".equals(str[12]);
                }

                return msg;
            }
        }
        return null;
    }

    /**
     * Two hex characters form one byte, high nibble first. For example, "1F" gives (1 << 4) + 15 =
     * 31, and the output is half the input length.
     */
    protected static synchronized byte[] hexToBytes(String s) {
        s = s.replaceAll("", "");
        int length = s.length();
        byte[] b = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return b;
    }

    @Override
    public String toString() {
        return String.format("Ticket{%d} Staus{%d} TS{%d} List{%s} %s%s", ticketId, status, ts, list, newSession ? "" : "", forceAuth ? "" : "");
    }
}
