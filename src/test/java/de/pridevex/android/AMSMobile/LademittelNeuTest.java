package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import app.database.QueryResult;
import de.AMSMobileDemo.R;

@RunWith(RobolectricTestRunner.class)
public class LademittelNeuTest {

	@Before
	public void carrierTypes() {
		// the helper of an earlier test still holds that test's database
		JobDatabase.database = null;
		JobDatabase.execSql("insert into LademittelTypen (ID, Name) values ('EP', 'Europalette')");
		JobDatabase.execSql("insert into LademittelTypen (ID, Name) values ('GB', 'Gitterbox')");
	}

	private static LademittelNeu open(Intent intent) {
		return Robolectric.buildActivity(LademittelNeu.class, intent.setClass(RuntimeEnvironment.getApplication(), LademittelNeu.class)).setup().get();
	}

	private static String row(String column) {
		return JobDatabase.queryString("select " + column + " from Lademittel");
	}

	@Test
	public void addsARowToLademittel() {
		LademittelNeu screen = open(new Intent().putExtra("ID", "ADD").putExtra("MessageNummer", "M1").putExtra("Typ", 2));
		((Spinner) screen.findViewById(R.id.SpinnerLademittelTyp)).setSelection(1);
		((EditText) screen.findViewById(R.id.EditTextAnzahl)).setText("4");
		((EditText) screen.findViewById(R.id.EditTextBemerkung)).setText("beschaedigt");
		screen.findViewById(R.id.ButtonOK).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("GB", row("LademittelTyp"));
		assertEquals("4", row("MengeIst"));
		assertEquals("50003", row("LademittelStatus"));
		assertEquals("M1", row("MessageNummer"));
		assertEquals("2", row("Typ"));
		assertEquals("beschaedigt", row("Bemerkung"));
	}

	@Test
	public void correctsTheRowItWasOpenedFor() {
		ContentValues cv = new ContentValues();
		cv.put("MessageNummer", "M1");
		cv.put("LademittelTyp", "EP");
		cv.put("LademittelStatus", 50001);
		cv.put("MengeSoll", 5);
		cv.put("IsOrigin", 1);
		cv.put("Typ", 1);
		long id = JobDatabase.insertRow("Lademittel", cv);

		LademittelNeu screen = open(new Intent().putExtra("ID", String.valueOf(id)).putExtra("MessageNummer", "M1").putExtra("Typ", 1)
				.putExtra("anz", 5).putExtra("LademittelTyp", "EP").putExtra("LademittelStatus", 50001).putExtra("Bemerkung", ""));
		assertEquals("5", ((EditText) screen.findViewById(R.id.EditTextAnzahl)).getText().toString());
		((EditText) screen.findViewById(R.id.EditTextAnzahl)).setText("3");
		screen.findViewById(R.id.ButtonOK).performClick();

		assertEquals("1", JobDatabase.queryString("select count(*) from Lademittel"));
		assertEquals("3", row("MengeIst"));
		assertEquals("50001", row("LademittelStatus"));
		// a corrected row counts as entered on the device
		assertEquals("0", row("IsOrigin"));
	}

	@Test
	public void anEmptyCountIsRefused() {
		LademittelNeu screen = open(new Intent().putExtra("ID", "ADD").putExtra("MessageNummer", "M1").putExtra("Typ", 1));
		screen.findViewById(R.id.ButtonOK).performClick();

		assertEquals("0", JobDatabase.queryString("select count(*) from Lademittel"));
		assertEquals(false, screen.isFinishing());
	}
}
