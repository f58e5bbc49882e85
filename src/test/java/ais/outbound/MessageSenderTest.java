package ais.outbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.database.QueryResult;
import app.database.JobDatabase;
import app.message.AckMessage;
import app.message.DataMessage;
import app.message.Message2;
import app.tools.EncodedBytes;
import app2.AppUtils;
import app2.ConnectionEnums;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Frames from the server as ReaderThread hands them on, and the listeners and field coding. */
@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {

    private final MessageSender sender = new MessageSender();

    @Before
    public void emptyQueue() {
        MessageQueue.getInstance().clearAll();
        MessageQueue.getInstance().unlock();
    }

    /** Where the length field ends, as ReaderThread finds it. */
    private static int lengthEnd(byte[] frame) {
        return AppUtils.getInstance().findFrameEnd(frame, 0, frame.length, -1);
    }

    private ConnectionEnums.PriorityLevel receive(Message2 msg) {
        byte[] frame = msg.encode();
        return sender.verify(frame, lengthEnd(frame));
    }

    @Test
    public void theServersAckReleasesTheHeldMessage() {
        DataMessage held = new DataMessage("$AISSCM#1#");
        MessageQueue.getInstance().markSent(held);
        assertTrue(MessageQueue.getInstance().hasLockedMessage());

        receive(new AckMessage(held.getMsgNo() + 1));
        assertTrue("an ack for another number keeps it", MessageQueue.getInstance().hasLockedMessage());

        assertEquals(ConnectionEnums.PriorityLevel.LOW, receive(new AckMessage(held.getMsgNo())));
        assertFalse(MessageQueue.getInstance().hasLockedMessage());
    }

    @Test
    public void aNumberedFrameFromTheServerIsAcknowledged() {
        receive(new DataMessage("SRV", EncodedBytes.fromLatin1("$AISXYZ#1#"), 0x1a2b));

        Message2 ack = MessageQueue.getInstance().peekPriority();
        assertTrue(ack instanceof AckMessage);
        assertEquals(0x1a2b, ack.getMsgNo());
    }

    @Test
    public void aTextMessageReachesTheMessageTableAndTheReadyListeners() {
        final List<String> heard = new ArrayList<String>();
        MessageSender.addReadyListener(new ReadyListener() {
            public void onReady() {
                heard.add("ready");
            }
        });
        String text = MessageSender.escapeField("Bitte Rampe 5 # anfahren");
        receive(new DataMessage("SRV", EncodedBytes.fromLatin1("$AISPTM#11#0000#" + text + "#7#"), 0));

        QueryResult r = JobDatabase.rawQuery2("select svText from Nachrichten");
        assertTrue(r.moveToNext());
        assertEquals("Bitte Rampe 5 # anfahren", r.getStringAt(0));
        r.close();
        assertEquals(1, heard.size());
        assertNull("an unnumbered frame gets no ack", MessageQueue.getInstance().peekPriority());
    }

    @Test
    public void aNewMessageDoesNotTakeTheNumberOfAStoredOne() {
        long next = new DataMessage("$AISSCM#1#").getMsgNo() + 1;
        // a message stored under the counter's next number, as a restarted app finds it
        MessageQueue.getInstance().enqueue(new DataMessage("AMS1", EncodedBytes.fromLatin1("$AISSCM#2#"), next));
        MessageQueue.getInstance().reload();

        assertTrue(new DataMessage("$AISSCM#3#").getMsgNo() != next);
    }

    @Test
    public void aFrameWithoutItsEndDropsTheLink() {
        byte[] frame = new AckMessage(5).encode();
        frame[frame.length - 1] = '0';
        assertEquals(ConnectionEnums.PriorityLevel.HIGH, sender.verify(frame, lengthEnd(frame)));
    }

    @Test
    public void aJobsStatusChangeReachesTheRegisteredListenersOnly() {
        final List<String> heard = new ArrayList<String>();
        StatusListener listener = new StatusListener() {
            public void onStatus(String messageNumber, int state) {
                heard.add(messageNumber + ":" + state);
            }
        };
        MessageSender.registerListener(listener);
        MessageSender.send("4711", 1);
        MessageSender.unregisterListener(listener);
        MessageSender.send("4711", 2);

        assertEquals("[4711:1]", heard.toString());
    }

    @Test
    public void escapeAndDecodeGiveBackTheText() {
        String text = "Palette #3 zu 100% # %23 ok";
        String escaped = MessageSender.escapeField(text);

        assertFalse(escaped.contains("#"));
        assertEquals(text, MessageSender.decodeField(escaped));
    }
}
