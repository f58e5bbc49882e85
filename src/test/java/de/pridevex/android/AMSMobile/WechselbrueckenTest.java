package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Swap bodies (Wechselbrueckenverwaltung, from the job list's menu). */
@RunWith(RobolectricTestRunner.class)
public class WechselbrueckenTest {

	/** A pickup of Spedition Muster and the swap body type 3, of which two may be loaded; the job menu opens the screen. */
	private static Wechselbrueckenverwaltung openForJob() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Wechselbruecke));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(Wechselbrueckenverwaltung.class, intent).setup().get();
	}

	private static void enter(Wechselbrueckenverwaltung screen, String barcode) {
		((EditText) screen.findViewById(R.id.editTextWechselbrueckeID)).setText(barcode);
		screen.OnButtonOk(null);
	}

	@Test
	public void aSwapBodyIsTakenOnAndSetDownAgain() {
		Jobs.fresh("wechselbrueckeenabled", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		assertEquals("Spedition Muster", ((TextView) screen.findViewById(R.id.TextViewName)).getText().toString());

		enter(screen, "WB-0815");
		assertTrue(screen.isFinishing());
		// barcode, taken on (0), time, job, type, unit, remark
		assertTrue(Jobs.sent().matches("(?s).*\\$AISWBV#WB-0815#0#\\d{14}#M1#3###.*"));
		assertEquals("3", JobDatabase.queryString("select wbtypid from Wechselbruecken where Barcode = 'WB-0815'"));

		// the loaded swap body is listed; choosing it sets it down ("stellen")
		screen = openForJob();
		android.view.View loaded = AppUtils.findViewByDescription((android.view.ViewGroup) screen.findViewById(R.id.radioGroupLadeeinheit), "rb_Barcode_WB-0815");
		loaded.performClick();
		assertEquals(screen.getString(R.string.stellen), ((Spinner) screen.findViewById(R.id.spinnerWBStatus)).getSelectedItem());
		screen.OnButtonOk(null);
		String sent = Jobs.sent();
		assertTrue(sent, sent.matches("(?s).*\\$AISWBV#WB-0815#1#\\d{14}#M1#3###.*"));
		assertEquals("0", JobDatabase.queryString("select count(*) from Wechselbruecken"));
	}

	@Test
	public void aLoadedSwapBodyAndOneOverTheTypesMaximumAreRefused() {
		Jobs.fresh("wechselbrueckeenabled", "1", "keepopenaftersave", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		enter(screen, "WB-1");
		enter(screen, "WB-1");
		assertEquals(screen.getString(R.string.WechselbrueckeSchonBeladen), Jobs.shownMessage());
		enter(screen, "WB-2");
		enter(screen, "WB-3");
		assertEquals(screen.getString(R.string.WechselbrueckeMaxErreicht), Jobs.shownMessage());
		assertEquals("2", JobDatabase.queryString("select count(*) from Wechselbruecken"));
	}

	@Test
	public void aSwapBodySetDownIsNotSetDownAgain() {
		Jobs.fresh("wechselbrueckeenabled", "1", "keepopenaftersave", "1", "abziehenrequired", "1");
		JobDatabase.execSql("insert into wbtypen (ID, svText, maxanzahl) values (3, 'Wechselbrücke', 2)");
		Wechselbrueckenverwaltung screen = openForJob();
		enter(screen, "WB-1");
		AppUtils.findViewByDescription((android.view.ViewGroup) screen.findViewById(R.id.radioGroupLadeeinheit), "rb_Barcode_WB-1").performClick();
		screen.OnButtonOk(null);
		assertEquals("0", JobDatabase.queryString("select count(*) from Wechselbruecken"));

		((Spinner) screen.findViewById(R.id.spinnerWBStatus)).setSelection(1);
		enter(screen, "WB-1");
		assertEquals(screen.getString(R.string.WechselbrueckeNichtAbgezogen), Jobs.shownMessage());
	}
}
