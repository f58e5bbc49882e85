package app.esel.socket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.Message2;
import app2.ConnectionEnums.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server link from the program's start, against the dispatch stand-in: login, the queue sent
 * and released by the server's acks, a text typed at the server, the heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {

    @Test
    public void theLinkLogsInSendsTheQueueTakesATextMessageAndKeepsAlive() throws Exception {
        StandIn server = new StandIn("<keepaliveinterval>2</keepaliveinterval>");
        // sent on a link that broke before the server's ack came: held, and sent again once connected
        Message2 held = MessageFactory.getInstance().buildPtmMessage("Ankunft Rampe 4#");
        MessageQueue.getInstance().enqueue(held);
        MessageQueue.getInstance().markSent(held);

        server.startApp();
        StandIn.awaitState(ConnectionState.LOGGED_IN);
        server.awaitPrinted("<- Anmeldung ams1: angenommen");
        server.awaitPrinted("<- Nachricht " + held.getMsgNo() + " an AMS1: AMS1$AISPTM#0000#Ankunft Rampe 4#");
        // the requests that the start queued
        server.awaitPrinted("AMS1$GETSDU##");
        StandIn.await("the server's acks have released the queue", () -> MessageQueue.getInstance().getMessageCount() == 0);
        assertFalse(MessageQueue.getInstance().hasLockedMessage());

        // long enough for a frame of 1000 bytes and more, with its 0x00 before the last 0xFF
        StringBuilder text = new StringBuilder("Bitte");
        while (text.length() < 1200)
            text.append(" Rampe ").append(text.length());
        server.type("$AISPTM#11#0000#" + text + "#");
        StandIn.await("the text is in the message table", () -> {
            QueryResult r = JobDatabase.rawQuery2("select svText from Nachrichten");
            boolean found = r.moveToNext() && r.getStringAt(0).equals(text.toString());
            r.close();
            return found;
        });
        server.awaitPrinted("<- Ack 1");

        int heartbeats = server.printed().split("<- Heartbeat").length;
        Thread.sleep(6000);
        assertTrue("idle for 6 s with a keep-alive interval of 2 s", server.printed().split("<- Heartbeat").length > heartbeats);
    }
}
