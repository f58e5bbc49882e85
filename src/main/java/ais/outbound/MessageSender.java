package ais.outbound;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionCallbacks;
import app2.ConnectionEnums;
import app2.ModuleManager;
import app.esel.socket.EselSocket;
import app.message.Message2;
import ais.log.Logger;
import app.tools.DeviceStatusReporter;
import app.tools.EncodedBytes;
import de.pridevex.android.AMSMobile.MainFrame;

import java.io.File;
import java.util.Vector;

/**
 * The app's end of the server link: handles the frames the server sends (its acks, numbered data
 * frames, text messages), tells the listeners of job status changes and new text messages, and
 * codes texts for the '#'-separated fields of the messages.
 */
public class MessageSender {

    private static Logger log = ModuleManager.getInstance().createLogger("MsgSender::");

    private static Vector<StatusListener> statusListeners = new Vector<StatusListener>();
    private static Vector<ReadyListener> readyListeners = new Vector<ReadyListener>();

    /**
     * Set by the push service on the sender it keeps for pushed frames.
     */
    public boolean started;

    public static void registerListener(StatusListener listener) {
        if (!statusListeners.contains(listener))
            statusListeners.add(listener);
    }

    public static void unregisterListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public static void addReadyListener(ReadyListener listener) {
        if (!readyListeners.contains(listener))
            readyListeners.add(listener);
    }

    /**
     * Tells the status listeners that the job with this message number changed, in the caller's
     * thread: 1 changed, 2 deleted, 3 status set.
     */
    public static void send(String messageNumber, int state) {
        for (StatusListener listener : statusListeners.toArray(new StatusListener[0]))
            listener.onStatus(messageNumber, state);
    }

    /**
     * A frame that did not come over the socket (push, intent), in the same form.
     */
    public void send(byte[] frame, int length) {
        verify(frame, length);
    }

    /**
     * Handles a frame received while logged in; length is where its length field ends. HIGH when the
     * frame does not end with 0xFF: the stream is out of step and the link must be built anew.
     */
    public ConnectionEnums.PriorityLevel verify(byte[] frame, int length) {
        if (frame.length <= length || frame[frame.length - 1] != (byte) 0xFF) {
            log.logWarning("Frame ohne Ende:" + frame.length);
            return ConnectionEnums.PriorityLevel.HIGH;
        }
        try {
            EncodedBytes[] fields = AppUtils.getInstance().split(frame);
            long msgNo = AppUtils.getInstance().parseLong(new String(fields[1].bytes, "ISO-8859-1"), 0);
            String type = new String(fields[4].bytes, "ISO-8859-1");

            // Ack des Servers: gibt die Nachricht frei, die auf ihn wartet
            if (type.equals(ConnectionEnums.StatusCode.CODE_01_STATUS.toString())) {
                MessageQueue.getInstance().acknowledge(msgNo);
                return ConnectionEnums.PriorityLevel.LOW;
            }
            if (msgNo > 0)
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildAck(msgNo));

            Message2 msg = Message2.parse(frame, msgNo);
            if (msg == null) {
                log.logWarning("Nachricht nicht lesbar, Typ:" + type);
                return ConnectionEnums.PriorityLevel.MEDIUM;
            }
            String text = new String(fields[7].bytes, Message2.getCharset());
            log.logInfo("Von " + msg.getDestination() + ":" + text);

            int ptm = text.indexOf("$AISPTM");
            if (ptm > -1) {
                // Fields from the server as CanInfo passes one on: $AISPTM#11#0000#text#...; a text
                // that is a $CAN command goes to the CAN bus, whose handlers read its arguments from field 4
                String[] parts = text.substring(ptm).split("#", -1);
                String body = parts.length > 3 ? parts[3] : "";
                ConnectionCallbacks.ConnectionHandler canBus = ModuleManager.getInstance().getCanBus();
                if (body.startsWith("$CAN") && canBus != null) {
                    canBus.send(msgNo, text.substring(ptm).getBytes(Message2.getCharset()), 0, body);
                    return ConnectionEnums.PriorityLevel.LOW;
                }
                // a text that the server numbered is a message received from its sender, whose read
                // receipt names that number; a pushed one has none
                if (msgNo > 0)
                    MainFrame.notifyNewMessage(decodeField(body), true, msg.getDestination(), String.valueOf(msgNo));
                else
                    MainFrame.notifyNewMessage(decodeField(body), true);
                for (ReadyListener listener : readyListeners.toArray(new ReadyListener[0]))
                    listener.onReady();
            }
        } catch (Exception ex) {
            log.logDebugException("Verify", ex);
            return ConnectionEnums.PriorityLevel.MEDIUM;
        }
        return ConnectionEnums.PriorityLevel.LOW;
    }

    /**
     * Sends the device report (DeviceStatusReporter) if it changed.
     */
    public static void sendUpdate() {
        new DeviceStatusReporter().send();
    }

    /**
     * Ends the socket's wait for a new try, so that the queued messages go out now.
     */
    public static void sendPending() {
        EselSocket.resetWaiting();
    }

    /**
     * Sends each file of the directory whose name ends with the extension as a text message to the
     * destination, its content as it is.
     */
    public static void sendFiles(File dir, String destination, String extension) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.getName().endsWith(extension))
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage(destination, AppUtils.getInstance().readFile(file)));
        }
    }

    /**
     * As for a job scan: no driver login is needed, or a driver is logged in.
     */
    public static boolean isLoggedIn() {
        return !AppSettings.getInstance().isDriverLoginEnabled() || AppSettings.getInstance().isDriverLoggedIn();
    }

    /**
     * False while the module (socket, listeners) is suspended.
     */
    public static boolean isSenderActive() {
        return !ModuleManager.getInstance().isSuspended();
    }

    /**
     * Codes a text for a '#'-separated field: '%' becomes "%25", '#' "%23".
     */
    public static String escapeField(String text) {
        return text.replace("%", "%25").replace("#", "%23");
    }

    public static String decodeField(String text) {
        return text.replace("%23", "#").replace("%25", "%");
    }
}
