package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ais.outbound.MessageSender;
import app.database.JobDatabase;
import app.message.DataMessage;
import app.tools.EncodedBytes;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Job 29 (and 30 from the message screen): the driver reads the server's messages, confirms them and answers. */
@RunWith(RobolectricTestRunner.class)
public class NachrichtTest {

	@Before
	public void fresh() throws Exception {
		RunningApp.start();
		Nachricht.messageShowing = false;
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void fromServer(String text, long msgNo) {
		byte[] frame = new DataMessage("Zentrale", EncodedBytes.fromLatin1("$AISPTM#11#0000#" + text + "#"), msgNo).encode();
		new MessageSender().send(frame, AppUtils.getInstance().findFrameEnd(frame, 0, frame.length, -1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void textsFromTheServerAreCountedAndAReadOneIsConfirmedToIt() {
		// the main screen's counter counts the unread messages
		RunningApp.setting("messagebulb", "1");
		ActivityController<MainFrame> main = Robolectric.buildActivity(MainFrame.class).setup();
		fromServer("Bitte Rampe 5 anfahren", 0x11);
		fromServer("Tour 12 ab 6 Uhr", 0x12);
		TextView counter = (TextView) main.get().findViewById(R.id.TextViewTexteAnz);
		assertEquals("2", counter.getText().toString());

		Nachricht screen = RunningApp.open(Nachricht.class, started());
		assertEquals("Bitte Rampe 5 anfahren", text(screen, 0));
		assertTrue(((TextView) ((LinearLayout) ((LinearLayout) screen.findViewById(R.id.LinearLayoutTexte)).getChildAt(0)).getChildAt(0))
				.getText().toString().contains("[Zentrale]"));
		screen.findViewById(R.id.ButtonOKNachrichtgelesen).performClick();

		// the receipt names the number that the server gave the text
		assertTrue(RunningApp.queued("$AISMRD#").matches("\\$AISMRD#17#\\d{4}-\\d\\d-\\d\\dT.*"));
		// back on the main screen
		main.pause().resume();
		assertEquals("1", counter.getText().toString());
	}

	/** The text of the message in row i of the list. */
	private static String text(Nachricht screen, int i) {
		LinearLayout row = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.LinearLayoutTexte)).getChildAt(i);
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	@Test
	public void aListedMessageIsConfirmedWithAReadReceiptAndAnswered() {
		// the driver logged in, with the network there
		RunningApp.setting("driverloginenabled", "1");
		AppUtils.logDriver(0, "4711", true, false, "Max Muster");
		JobDatabase.execSql("insert into Nachrichten (viewed, svText, received, event, svDatum, nachrichtenid, sender) values (0, 'Tour 12 ab 6 Uhr', 1, 0, '"
				+ AppUtils.DateFormatter2.format(AppUtils.now()) + "', 'N77', 'Zentrale')");
		MainFrame main = RunningApp.mainFrame();
		main.OnClickText(null);
		Nachricht list = RunningApp.open(Nachricht.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Tour 12 ab 6 Uhr", text(list, 0));
		LinearLayout row = (LinearLayout) ((LinearLayout) list.findViewById(R.id.LinearLayoutTexte)).getChildAt(0);
		assertTrue(((TextView) row.getChildAt(0)).getText().toString().startsWith(list.getString(R.string.Empfangen) + " [Zentrale] "));

		// as the main screen does when it comes back to the front
		Nachricht.showNextMessage(main);
		Nachricht single = RunningApp.open(Nachricht.class, started());
		single.findViewById(R.id.buttonAntworten).performClick();

		assertTrue(RunningApp.queued("$AISMRD#").matches("\\$AISMRD#N77#\\d{4}-\\d\\d-\\d\\dT.*"));
		assertEquals(1, JobDatabase.getIntFromSql("select viewed from Nachrichten where nachrichtenid = 'N77'"));
		NeueNachricht answer = RunningApp.open(NeueNachricht.class, shadowOf(single).getNextStartedActivity());
		answer.findViewById(R.id.ButtonSenden).performClick();
		assertEquals(answer.getString(R.string.LeereNachricht), Jobs.shownMessage());
		((TextView) answer.findViewById(R.id.EditTextNeuerText)).setText("Bin um 6 Uhr da");
		answer.findViewById(R.id.ButtonSenden).performClick();
		assertTrue(RunningApp.queued("$AISPTM#").startsWith("$AISPTM#0000#Bin um 6 Uhr da#"));
	}

	@Test
	public void aPushedTextWaitsForAScreenWithoutBlockingTheMainThread() throws Exception {
		Intent push = new Intent(RuntimeEnvironment.getApplication(), ais.fcm.MyFirebaseMessagingService.class)
				.putExtra("Message", "$AISPTM#11#0000#Bitte Rampe 4 anfahren#").putExtra("message_id", "M1");
		Robolectric.buildService(ais.fcm.MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
		// the push's worker hands the text to the main thread while no screen is shown
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		// a main thread that waits for a screen there would wait for ever: after 10 s a guard gives it one
		final MainFrame screen = Robolectric.buildActivity(MainFrame.class).get();
		final boolean[] blocked = { false };
		Thread guard = new Thread(() -> {
			try {
				Thread.sleep(10000);
				blocked[0] = true;
				java.lang.reflect.Field current = app.tools.GlobalApp.class.getDeclaredField("currentActivity");
				current.setAccessible(true);
				current.set(null, new java.lang.ref.WeakReference<android.app.Activity>(screen));
			} catch (Exception e) {
			}
		});
		guard.start();
		shadowOf(Looper.getMainLooper()).idle();
		guard.interrupt();
		assertTrue("the main thread waited for a screen", !blocked[0]);
		// the main thread is free: a screen opens, and the text comes in
		Robolectric.buildActivity(MainFrame.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, JobDatabase.getIntFromSql("select count(*) from Nachrichten where svText = 'Bitte Rampe 4 anfahren'"));
	}
}
