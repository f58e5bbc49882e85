/*
 * Stand-in for the dispatch server (the "AMCOM" that app.esel.socket.EselSocket talks to over plain
 * TCP), for runs on this machine: it listens on the loopback address only. It speaks the frames of
 * app.message.Message2: the ASCII length of the whole frame, then fields each ended by 0xFF (message
 * number in hex, time, "01", type, command, payload), and the 5-byte heartbeat "0005"+0xFF.
 * - A login (type 60) is answered with "Zugangsdaten OK", or with "Falsche Zugangsdaten" when its
 *   login id was given to --refuse.
 * - Each data frame (type 51) is printed, and a numbered one acked with a type-01 frame of its number.
 * - Each line typed on stdin, and each --send text once a login is taken, goes to the logged-in apps
 *   as the text of a numbered data frame (e.g. $AISPTM#11#0000#Hallo#, a text message).
 * main also starts WebServices, the stand-in for the web services; the README says how to run both.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DispatchServer extends Thread {
    private static final String SEP = "\u00ff";
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private static final Set<String> refused = new HashSet<String>();
    private static final List<String> texts = new ArrayList<String>();
    private static final List<DispatchServer> sessions = new CopyOnWriteArrayList<DispatchServer>();
    private static String sender = "Zentrale";
    private static Charset charset = LATIN1;
    private static long nextMsgNo = 1;

    private final Socket socket;
    private volatile boolean loggedIn;

    private DispatchServer(Socket socket) {
        this.socket = socket;
    }

    public static void main(String[] args) throws Exception {
        int port = 4700;
        int httpPort = 80;
        String joblist = "stubs/standin/requestjoblist.xml";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--http-port": httpPort = Integer.parseInt(value); break;
                case "--refuse": refused.addAll(Arrays.asList(value.split(","))); break;
                case "--send": texts.add(value); break;
                case "--from": sender = value; break;
                case "--charset": charset = Charset.forName(value); break;
                case "--joblist": joblist = value; break;
                default: throw new IllegalArgumentException("Unbekannte Option: " + args[i]);
            }
        }
        final ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        WebServices.start(httpPort, Paths.get(joblist), refused);
        System.out.println("Dispatch-Server auf " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port
                + ", Web-Services auf Port " + httpPort + ", Auftragsliste aus " + joblist);
        new Thread(() -> {
            try {
                while (true) {
                    new DispatchServer(server.accept()).start();
                }
            } catch (IOException e) {
                System.out.println("Server beendet: " + e);
            }
        }).start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.length() == 0)
                continue;
            boolean sent = false;
            for (DispatchServer session : sessions) {
                sent |= session.loggedIn && session.sendText(line);
            }
            if (!sent)
                System.out.println("Keine angemeldete Verbindung, nicht gesendet: " + line);
        }
    }

    @Override
    public void run() {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("Verbindung von " + peer);
        sessions.add(this);
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] frame;
            while ((frame = readFrame(in)) != null) {
                handle(new String(frame, LATIN1));
            }
        } catch (Exception e) {
            System.out.println("Fehler auf " + peer + ": " + e);
        }
        sessions.remove(this);
        try {
            socket.close();
        } catch (IOException e) {
        }
        System.out.println("Verbindung beendet: " + peer);
    }

    /**
     * The frame after its length field (digits up to the first 0xFF; the length counts the whole
     * frame); null at the end of the stream.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        StringBuilder digits = new StringBuilder();
        int b;
        while ((b = in.read()) != 0xFF) {
            if (b < 0)
                return null;
            digits.append((char) b);
        }
        // the app gives a 7- or 8-digit length 1 or 2 less than the bytes (see frame)
        byte[] rest = new byte[Integer.parseInt(digits.toString().trim()) - digits.length() - 1 + Math.max(0, digits.length() - 6)];
        new DataInputStream(in).readFully(rest);
        return rest;
    }

    private void handle(String frame) throws IOException {
        if (frame.isEmpty()) {
            System.out.println("<- Heartbeat");
            return;
        }
        // message number, time, "01", type, command, payload fields..., "" after the last 0xFF
        String[] fields = frame.split(SEP, -1);
        long msgNo = Long.parseLong(fields[0], 16);
        String type = fields[3];
        if (type.equals("60")) {
            String loginId = fields[5];
            loggedIn = !refused.contains(loginId);
            System.out.println("<- Anmeldung " + loginId + (loggedIn ? ": angenommen" : ": abgelehnt"));
            send(frame(0, "51", loggedIn ? "Zugangsdaten OK" : "Falsche Zugangsdaten"));
            if (loggedIn && !texts.isEmpty()) {
                new Thread(() -> {
                    try {
                        // the app's reader takes frames as data only once it has switched to LOGGED_IN
                        Thread.sleep(1000);
                        for (String text : texts)
                            sendText(text);
                    } catch (InterruptedException e) {
                    }
                }).start();
            }
        } else if (type.equals("51")) {
            // destination, then the data (which may hold 0xFF too); a frame of 1000 to 9999 bytes that
            // an older app stored carries a 0x00 before its last 0xFF, and the app's queue, which sends
            // each message from its stored frame (Message2.parse), keeps that 0x00 in the data
            String data = String.join(SEP, Arrays.copyOfRange(fields, 6, Math.max(6, fields.length - 1)));
            data = new String(data.replaceAll("\u0000+$", "").getBytes(LATIN1), charset);
            System.out.println("<- Nachricht " + msgNo + " an " + fields[5] + ": " + data);
            if (!loggedIn)
                System.out.println("   nicht angemeldet, kein Ack");
            else if (msgNo > 0)
                send(frame(msgNo, "01", null));
        } else if (type.equals("01")) {
            System.out.println("<- Ack " + msgNo);
        } else {
            System.out.println("<- Typ " + type + ", Kommando " + fields[4] + ", Nummer " + msgNo);
        }
    }

    private boolean sendText(String text) {
        long msgNo;
        synchronized (DispatchServer.class) {
            msgNo = nextMsgNo++;
        }
        System.out.println("-> Nachricht " + msgNo + " an " + socket.getRemoteSocketAddress() + ": " + text);
        try {
            send(frame(msgNo, "51", text));
            return true;
        } catch (IOException e) {
            System.out.println("Nicht gesendet: " + e);
            return false;
        }
    }

    private synchronized void send(byte[] frame) throws IOException {
        socket.getOutputStream().write(frame);
        socket.getOutputStream().flush();
    }

    /**
     * A frame as Message2.serialize builds it, command "00"; a text goes as the payload
     * sender+0xFF+text, as DataMessage fills it. The length counts the whole frame, 4 digits at least;
     * from 10000 bytes on it is reckoned with 5 digits at least. (Message2 gives a 7- or 8-digit length 1 or 2 less than the bytes, which the
     * app's ReaderThread would not read whole: the stand-in gives the bytes.)
     */
    private static byte[] frame(long msgNo, String type, String text) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        body.writeBytes((SEP + String.format("%06x", msgNo) + SEP + time + SEP + "01" + SEP + type + SEP + "00" + SEP).getBytes(LATIN1));
        if (text != null) {
            body.writeBytes((sender + SEP).getBytes(LATIN1));
            body.writeBytes(text.getBytes(charset));
        }
        body.write(0xFF);
        int total = body.size() + 4;
        if (total >= 10000) {
            int digits = 5;
            while (body.size() + digits > Math.pow(10, digits))
                digits++;
            total = body.size() + digits;
        }
        byte[] length = String.format("%04d", total).getBytes(LATIN1);
        byte[] out = new byte[total];
        System.arraycopy(length, 0, out, 0, length.length);
        System.arraycopy(body.toByteArray(), 0, out, length.length, body.size() - 1);
        out[total - 1] = (byte) 0xFF;
        return out;
    }
}
