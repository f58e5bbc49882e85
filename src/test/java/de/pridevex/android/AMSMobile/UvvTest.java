package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;
import app.database.QueryResult;
import de.AMSMobileDemo.R;

/** Job 11: a container that must be inspected: the driver rates it, or refuses the inspection with a reason. */
@RunWith(RobolectricTestRunner.class)
public class UvvTest {

	/** MainFrame's handler gets the request to inspect a container and asks the driver. */
	static DialogActivityUvvCheck ask(MainFrame frame, String container) {
		Message msg = frame.messageHandler.obtainMessage();
		msg.obj = frame;
		Bundle b = new Bundle();
		b.putString("TYPE", "UVV");
		b.putString("Containernr", container);
		msg.setData(b);
		frame.messageHandler.sendMessage(msg);
		ShiftStart.idle();
		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(DialogActivityUvvCheck.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(DialogActivityUvvCheck.class, started).setup().get();
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static void check(uvv screen, int... ids) {
		for (int id : ids)
			((RadioButton) screen.findViewById(id)).setChecked(true);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aContainerIsRatedAndAnotherRefusedWithAReason() throws Exception {
		ShiftStart.config("");
		MainFrame frame = ShiftStart.mainFrame();

		DialogActivityUvvCheck question = ask(frame, "C-42");
		assertEquals("Containerpr\u00fcfung!", question.getTitle().toString());
		assertEquals("Containernr C-42 muss gepr\u00fcft werden!\r\nM\u00f6chten Sie die Pr\u00fcfung durchf\u00fchren?",
				((TextView) question.findViewById(R.id.TextViewDialogText)).getText().toString());
		ShiftStart.press(question, "OK");
		uvv screen = Robolectric.buildActivity(uvv.class, next()).setup().get();
		assertEquals("C-42", ((TextView) screen.findViewById(R.id.textViewContainernummer)).getText().toString());
		ShiftStart.press(screen, "OK");
		assertEquals("Sind die Schwei\u00dfn\u00e4hte der tragenden Teile ok?", message());
		check(screen, R.id.RadioButtonSchweisnaehteOK, R.id.RadioButtonAufnahmebuegelOK, R.id.RadioButtonVerriegelungsoesenOK,
				R.id.RadioButtonDeckelMangel, R.id.RadioButtonVerschluesseOK, R.id.RadioButtonZustandOK,
				R.id.RadioButtonLadesicherungMangel, R.id.RadioButtonAusruestungOK, R.id.RadioButtonPlaketteJa);
		((EditText) screen.findViewById(R.id.EditTextDeckel)).setText("Scharnier #3 lose");
		ShiftStart.press(screen, "OK");
		assertEquals("Pr\u00fcfplakette darf nicht erteilt werden, da M\u00e4ngel der Kategorie A vorhanden sind!", message());
		check(screen, R.id.RadioButtonPlaketteNein);
		ShiftStart.press(screen, "OK");
		assertEquals("Bitte Namen eingeben.", message());
		((EditText) screen.findViewById(R.id.EditTextName)).setText("Max Muster");
		ShiftStart.press(screen, "OK");
		assertTrue(screen.isFinishing());
		assertTrue(ShiftStart.sent("$AISUVV#").matches(
				"\\$AISUVV#C-42#\\d{14}#NOK#OK##OK##OK##NOK#Scharnier  3 lose#OK##OK##NOK##OK##Max Muster#"));

		question = ask(frame, "C-43");
		ShiftStart.press(question, "Ablehnen");
		DialogActivityUvvAblehnen refusal = Robolectric.buildActivity(DialogActivityUvvAblehnen.class, next()).setup().get();
		ShiftStart.press(refusal, "OK");
		assertTrue(!refusal.isFinishing());
		((EditText) refusal.findViewById(R.id.EditTextDialogActivity)).setText("Kran defekt");
		ShiftStart.press(refusal, "OK");
		assertTrue(refusal.isFinishing());
		String reason = "Grund f\u00fcr die Ablehnung der UVV-Pr\u00fcfung (C-43): Kran defekt";
		QueryResult row = JobDatabase.rawQuery2("select svText from Nachrichten");
		assertTrue(row.moveToFirst());
		assertEquals(reason, row.getStringAt(0));
		row.close();
		assertTrue(ShiftStart.sent("$AISPTM#").startsWith("$AISPTM#0000#" + reason + "#"));
	}
}
