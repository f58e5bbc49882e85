package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.database.JobDatabase;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Jobs 25 and 26: the truck's statuses, a job's extra statuses, and the stop that becomes a break. */
@RunWith(RobolectricTestRunner.class)
public class LKWStatusTest {

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	static void status(int id, String text, int type, int needMode, String group) {
		JobDatabase.execSql("insert into LKWStatus (ID, svText, typ, needStatusMode, gruppe, pos) values (" + id + ", '" + text + "', "
				+ type + ", " + needMode + ", " + (group == null ? "null" : "'" + group + "'") + ", " + id + ")");
	}

	@Test
	public void theTruckButtonSetsAStatusAndOneWithATextAsksForIt() {
		status(5001, "Laden", 0, 0, null);
		status(5002, "Tanken", 0, 1, null);
		MainFrame main = RunningApp.mainFrame();

		main.OnClickLKW(null);
		LKWStatus screen = RunningApp.open(LKWStatus.class, shadowOf(main).getNextStartedActivity());
		screen.findViewById(5001).performClick();

		String sent = RunningApp.queued("$AISLSM#");
		assertTrue(sent, sent.matches("\\$AISLSM#0000#Laden#5001#\\d{14}#1##.*"));
		assertEquals(1, JobDatabase.getIntFromSql("select statusgesetzt from LKWStatus where id = 5001"));

		screen.findViewById(5002).performClick();
		Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
		DialogStatusText dialog = RunningApp.open(DialogStatusText.class, ask);
		((EditText) dialog.findViewById(R.id.EditTextDialogActivity)).setText("120 l");
		dialog.OnButton1(null);
		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

		sent = RunningApp.queued("$AISLSM#");
		assertTrue(sent, sent.matches("\\$AISLSM#0000#Tanken#5002#\\d{14}#1#120 l#.*"));
		assertEquals(1, JobDatabase.getIntFromSql("select statusgesetzt from LKWStatus where id = 5002"));
	}

	@Test
	public void aStoppedTruckBooksABreakFromWhenItStopped() {
		status(10000, "Pause", 0, 0, null);
		int stoppedAt = AppUtils.getInstance().getTimestamp() - 400;
		// as TripTracker starts it after six minutes at a stand
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), LKWSteht.class).putExtra("START", stoppedAt);
		LKWSteht screen = org.robolectric.Robolectric.buildActivity(LKWSteht.class, intent).setup().get();

		screen.onClickButtonStartPause(null);

		String start = AppUtils.DateFormatter2.format(new java.util.Date(stoppedAt * 1000L));
		assertEquals("$AISLSM#0000#Pause#10000#" + start + "#1##", RunningApp.queued("$AISLSM#").replaceAll("[^\\x20-\\x7e].*", ""));
		assertEquals(1, JobDatabase.getIntFromSql("select statusgesetzt from LKWStatus where id = 10000"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStartCodeScannedOnTheOpenScreenShowsTheStatusRunning() {
		status(5001, "Laden", 0, 0, null);
		JobDatabase.execSql("update LKWStatus set barcodeStart = 'LD' where id = 5001");
		LKWStatus screen = org.robolectric.Robolectric.buildActivity(LKWStatus.class).setup().get();

		screen.onBarcodeScanned("LD42");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		assertEquals(1, JobDatabase.getIntFromSql("select statusgesetzt from LKWStatus where id = 5001"));
		assertTrue(((android.widget.ToggleButton) screen.findViewById(5001)).isChecked());
	}

	@Test
	public void anEndCodeClearsTheStatusAlsoBelowAOneShotButton() {
		status(5000, "Unfall", 5, 0, null);
		status(5001, "Laden", 0, 0, null);
		JobDatabase.execSql("update LKWStatus set barcodeEnd = 'LE', statusgesetzt = 1, datum = '"
				+ AppUtils.DateFormatter2.format(AppUtils.now()) + "' where id = 5001");
		LKWStatus screen = org.robolectric.Robolectric.buildActivity(LKWStatus.class).setup().get();
		assertTrue(((android.widget.ToggleButton) screen.findViewById(5001)).isChecked());

		screen.onBarcodeScanned("LE42");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

		assertEquals(0, JobDatabase.getIntFromSql("select statusgesetzt from LKWStatus where id = 5001"));
		assertTrue(!((android.widget.ToggleButton) screen.findViewById(5001)).isChecked());
	}
}
