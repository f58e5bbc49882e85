/*
 * Base for the RTD step objects, holding the output and channel listeners, a step number that
 * subclasses advance, and shared hex and message helpers; onStart and onMessage return the state
 * to use next.
 */
package ais.can.rtd;

import app2.AppUtils;
import app2.ModuleManager;
import ais.can.CanParameters;
import ais.outbound.MessageFactory;
import ais.log.Logger;

public abstract class RtdState {
    public static final Logger LOG = ModuleManager.getInstance().createLogger("AMSCAN", "RTDSTEP::");
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Starts at 0; each subclass gives its values their meaning.
     */
    protected int state = 0;
    protected int counter = 0;
    protected DownloadCallbacks.BytesListener output;
    protected DownloadCallbacks.CardListener channel;

    public RtdState(DownloadCallbacks.BytesListener output, DownloadCallbacks.CardListener channel) {
        this.output = output;
        this.channel = channel;
    }

    public abstract RtdState onStart(RtdTicket ticket);

    public abstract RtdState onMessage(RtdTicket ticket, byte[] byteArray, boolean read);

    protected static synchronized byte[] hexToBytes(String HexEncoded) {
        // Whitespace is stripped, then each digit pair becomes one byte, e.g. "0A FF" gives {0x0A,
        // (byte) 0xFF}; an odd digit count makes charAt read past the end.
        HexEncoded = HexEncoded.replaceAll("\\s", "");
        int len = HexEncoded.length();
        byte[] ret = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            ret[i / 2] = (byte) ((Character.digit(HexEncoded.charAt(i), 16) << 4) + (Character.digit(HexEncoded.charAt(i + 1), 16)));
        }
        return ret;
    }

    protected String buildRtdMessage(RtdTicket ticket, String str2) {
        // Incremented before use, so each call stamps a new version, e.g. 4 becomes 5.
        ticket.version++;
        return AppUtils.getInstance().join("$CAN_RTD#", Integer.toString(ticket.version), "#", Integer.toString(ticket.ticketNo), "#", Integer.toString(ticket.state), "#", str2,"#"+AppUtils.getInstance().getTimestamp()+"#1#");
    }

    protected static synchronized String bytesToHex(byte[] input) {
        // Null or empty input yields "".
        if (input != null && input.length > 0) {
            return toHex(input, input.length);
        }

        return "";
    }

    protected void sendMessage(String msg) {
        channel.onResult(MessageFactory.getInstance().buildRawTextMessage(CanParameters.getRtdUra(), msg));
    }

    private static String toHex(byte[] byteArray, int length) {
        char[] hexChars = new char[length * 2];
        for (int j = 0; j < length; j++) {
            // The 0xFF mask stops sign extension, so byte -1 becomes 255 and "FF".
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }
}
