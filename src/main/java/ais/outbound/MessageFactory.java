/*
 * Builds the outgoing protocol messages as text records with '#' separators. These are encoded as
 * ISO-8859-1 or a caller-chosen charset and wrapped in DataMessage, AckMessage or LoginMessage
 * objects. One lazily created instance keeps a running sequence for position messages. Every
 * builder is synchronized, so that counter never advances twice for one message. Several builders
 * catch any exception, log it at debug level and return null, so their results must be checked
 * before enqueuing.
 */
package ais.outbound;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.message.AckMessage;
import app.message.DataMessage;
import app.message.LoginMessage;
import app.message.Message2;
import ais.gps.GpsFix;
import ais.log.Logger;
import app.tools.EncodedBytes;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class MessageFactory {
    private static Logger log = ModuleManager.getInstance().createLogger("QuickMsg::");
    /**
     * Running number inserted into each position message. It starts at 0 and wraps from 9999 to 1,
     * so 0 appears only in the very first message.
     */
    private int sequence = 0;

    private int reserved = 0;

    private static MessageFactory instance;
    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static MessageFactory getInstance() {

        if (instance == null)
            instance = new MessageFactory();

        return instance;
    }

    private MessageFactory() {
    }

    public synchronized byte[] buildLoginMessage() {
        return new LoginMessage(AppSettings.getInstance().getClientName(), AppSettings.getInstance().getPassword(), AppSettings.getInstance().getLoginToken()).encode();
    }

    public synchronized byte[] buildHeartbeat() {

        String imsi = AppUtils.getInstance().join(new String[]{"0005", "\u00ff"});
        try {
            return imsi.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            log.logDebugException("Alive Msg", e);
        }
        // Reached only when the charset is unsupported; an empty array is returned instead of
        // null.
        return new byte[] {};
    }

    public synchronized Message2 buildAck(long msgNo) {
        return new AckMessage(msgNo);
    }

    public synchronized Message2 buildPositionMessage(String strData, GpsFix rmc) {

        Message2 result = null;

        try {

            log.logInfo("PositionMsg");

            // Record layout: formatted GPS fix, the $AISHOM#000 tag, the caller's data, then the
            // sequence between '#' separators. For example, sequence 42 ends the text with #42#.
            // The value is read before it is incremented.
            String result2 = AppUtils.getInstance().join(new String[]{AppUtils.getInstance().formatGpsFix(rmc), "$AISHOM#000", strData, "#", Integer.toString(this.sequence), "#"});

            this.sequence++;
            if (this.sequence > 9999)
                this.sequence = 1;


            result = new DataMessage(AppSettings.getInstance().getDeviceId(), new EncodedBytes(result2.getBytes("ISO-8859-1")));

        } catch (Exception ex) {
            log.logDebugException("XGPM:", ex);
        }

        return result;
    }

    /**
     * Telegramm zu setzen/löschen der Zündung
     */
    public synchronized Message2 buildIgnitionMessage(boolean on, String strData) {
        Message2 result = null;

        try {

            // Switching on gives $IGNITN#0000#1#1; switching off gives $IGNITN#0000#0#1.
            String action = "$IGNITN#0000#" + ((on) ? "1#1" : "0#1");
            String timestamp = null;

            if (on) {
                timestamp = AppUtils.DateFormatter2.format(AppUtils.now());
            } else {
                int startIndex;
                // Switching off takes the timestamp from the data itself: 14 characters starting
                // 11 past the .X2810X. marker. A marker at index 0 or no marker falls back to the
                // current time.
                if ((startIndex = strData.indexOf(".X2810X.")) > 0) {
                    startIndex = startIndex + 11;
                    timestamp = strData.substring(startIndex, startIndex + 14);
                } else {
                    timestamp = AppUtils.DateFormatter2.format(AppUtils.now());
                }
            }

            // Here the caller's data comes first, ahead of the action. The timestamp is split into
            // its first 8 and next 6 characters. A shorter timestamp throws, which is logged and
            // yields null.
            String result2 = AppUtils.getInstance().join(new String[]{strData, action, "#", timestamp.substring(0, 8), "#", timestamp.substring(8, 14)});

            result = new DataMessage(AppSettings.getInstance().getDeviceId(), new EncodedBytes(result2.getBytes("ISO-8859-1")));
        } catch (Exception ex) {
            log.logDebugException("Ignition Msg:", ex);
        }

        return result;
    }

    /**
     * Ptm senden: Prefix + $AISPTM#0000# + Daten
     */
    public synchronized Message2 buildPtmMessage(String strData) {
        // Unlike the other text builders there is no try block and no center address; the
        // single-argument DataMessage constructor is used.
        return new DataMessage(AppUtils.getInstance().getMessagePrefix() + "$AISPTM#0000#" + strData);
    }

    public synchronized Message2 buildMessage(String strText) {
        // Addresses the message to the configured device id and encodes it as ISO-8859-1.
        return buildTextMessage(AppSettings.getInstance().getDeviceId(), strText);
    }

    public synchronized Message2 buildTextMessage(String aisCenter, String strText) {
        return this.buildEncodedText(aisCenter, strText, "ISO-8859-1");
    }

    public synchronized Message2 buildEncodedText(String aisCenter, String strText, String encoding) {
        Message2 result = null;

        try {
            // Framed as prefix + text + '#'. An unknown encoding name makes getBytes throw, which
            // is logged and yields null.
            String imsi = AppUtils.getInstance().join(new String[]{AppUtils.getInstance().getMessagePrefix(), strText, "#"});

            result = new DataMessage(aisCenter, new EncodedBytes(imsi.getBytes(encoding)));

        } catch (Exception ex) {
            log.logDebugException("TextMsg:", ex);
        }

        return result;
    }

    public synchronized Message2 buildRawTextMessage(String aisCenter, String strText) {
        Message2 result = null;

        try {
            // Sent as given: no prefix, no trailing '#', and the charset comes from
            // Message2.getCharset().
            result = new DataMessage(aisCenter, new EncodedBytes(strText.getBytes(Message2.getCharset())));

        } catch (Exception ex) {
            log.logDebugException("TextMsg:", ex);
        }

        return result;
    }

    public synchronized Message2 buildDriverLogin(String driverId, boolean logoff, boolean cardBasedTime) {
        Message2 result = null;

        try {
            // logoff true writes 1 into the second-to-last field, false writes 0.
            String driverVerified = (logoff) ? "1" : "0";
            // cardBasedTime selects $AISDRVLOGIN#; otherwise $AISDRV2# is used.
            String msgType = (cardBasedTime) ? "$AISDRVLOGIN#" : "$AISDRV2#";

            // Layout: prefix, tag, driver id, '#', current time, '#', an empty field, '#', the
            // flag, '#'.
            String text = AppUtils.getInstance().join(new String[]{AppUtils.getInstance().getMessagePrefix(), msgType, driverId, "#",
                    AppUtils.DateFormatter2.format(AppUtils.now()), "#", "#", driverVerified, "#"});

            result = new DataMessage(text);

        } catch (Exception ex) {
            log.logDebugException("TextMsg:", ex);
        }

        return result;
    }

    public synchronized Message2 buildLogMessage(String devId, int number, int type, Date createdAt, String msg, String data) {
        Message2 result = null;

        // Maps the log type onto the wire value: 1 becomes 0, 5 stays 5, and any other value
        // becomes 1. For example, type 3 is sent as 1.
        int logType = 5;
        if (type == 1)
            logType = 0;
        else if (type != 5)
            logType = 1;
        String text = AppUtils.getInstance().getMessagePrefix() + "$AISLSM#0000#" + devId + "#" + String.valueOf(number) + "#"
                + AppUtils.DateFormatter2.format(createdAt) + "#" + logType + "#";
        // Non-empty data is added in brackets after the text, so "Start" with data "x" gives
        // "Start [x]". With null or empty data only the text is sent.
        if (data != null && data.length() > 0)
            text += String.format("%s [%s]", msg, data);
        else
            text += msg;
        text += "#";

        result = new DataMessage(text);

        return result;
    }
}
