/*
 * Stand-in for the web services that the app calls by URL, for runs on this machine: one HTTP
 * server on the loopback address, started by DispatchServer.main. It prints each call and answers:
 * - POST .../register.aspx, the demo sign-up of Registrieren (id, email, kennzeichen): "OK" when
 *   e-mail and plate are given;
 * - POST .../UpdateFCM.aspx, the push token of ais.fcm.MyFirebaseInstanceIDService (clientname, p,
 *   p2, token): "TOKENOK" when a token is given; POST .../FCMMsgReceived.aspx, the receipt of
 *   MyFirebaseMessagingService (msgid): "OK";
 * - GET .../GetOpenOrdersBySourcetyp/<client>/<source>/<type>, the open-order list of RequestJoblist:
 *   the XML file given to --joblist, as it is at each call;
 * - POST to any other path, the CSD login of CSDAnmeldedialog (driverID, token, vehicleID, scannerID,
 *   tourID): {"result":"granted"}, or "denied" for a driver id given to --refuse.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class WebServices implements HttpHandler {
    private static final String ORDERS = "/GetOpenOrdersBySourcetyp/";

    private final Path joblist;
    private final Set<String> refused;

    private WebServices(Path joblist, Set<String> refused) {
        this.joblist = joblist;
        this.refused = refused;
    }

    static void start(int port, Path joblist, Set<String> refused) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new WebServices(joblist, refused));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // UrlEncodedFormEntity codes the fields in ISO-8859-1
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "ISO-8859-1"), URLDecoder.decode(kv[1], "ISO-8859-1"));
        }
        int status = 200;
        String answer;
        byte[] body = null;
        if (path.contains(ORDERS)) {
            System.out.println("<- Auftragsliste fuer Mandant/Quelle/Quelltyp " + path.substring(path.indexOf(ORDERS) + ORDERS.length()));
            if (Files.isReadable(joblist)) {
                body = Files.readAllBytes(joblist);
                answer = body.length + " Bytes aus " + joblist;
            } else {
                status = 404;
                answer = "";
            }
        } else if (path.endsWith("/register.aspx")) {
            System.out.println("<- Registrierung id=" + form.get("id") + " email=" + form.get("email") + " kennzeichen=" + form.get("kennzeichen"));
            answer = isEmpty(form.get("email")) || isEmpty(form.get("kennzeichen")) ? "E-Mail und Kennzeichen fehlen" : "OK";
        } else if (path.endsWith("/UpdateFCM.aspx")) {
            System.out.println("<- FCM-Token clientname=" + form.get("clientname") + " token=" + form.get("token"));
            answer = isEmpty(form.get("token")) ? "Kein Token" : "TOKENOK";
        } else if (path.endsWith("/FCMMsgReceived.aspx")) {
            System.out.println("<- FCM-Empfang msgid=" + form.get("msgid"));
            answer = "OK";
        } else if (exchange.getRequestMethod().equals("POST")) {
            String driver = form.get("driverID");
            System.out.println("<- CSD-Anmeldung " + path + " Fahrer=" + driver + " Fahrzeug=" + form.get("vehicleID")
                    + " Scanner=" + form.get("scannerID") + " Tour=" + form.get("tourID"));
            answer = refused.contains(driver) ? "{\"result\":\"denied\",\"reasonDescription\":\"Fahrer " + driver + " ist gesperrt\"}"
                    : "{\"result\":\"granted\"}";
        } else {
            System.out.println("<- " + exchange.getRequestMethod() + " " + path + ": unbekannt");
            status = 404;
            answer = "";
        }
        if (body == null)
            body = answer.getBytes(StandardCharsets.UTF_8);
        System.out.println("-> " + status + " " + answer);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
