package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;
import app.tools.GlobalApp;
import de.AMSMobileDemo.R;

@RunWith(RobolectricTestRunner.class)
public class AuftragslisteTest {

	@Before
	public void freshDatabase() {
		JobDatabase.database = null;
	}

	@Test
	public void theLoadingListShowsAJobWithoutStatusInRed() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set beladung = 1, status = 0 where MessageNummer = 'M1'");

		Auftragsliste screen = Robolectric.buildActivity(Auftragsliste.class,
				new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("beladung", true)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.ListViewAuftragsliste);
		int last = list.getAdapter().getCount() - 1;
		AuftragItem item = (AuftragItem) list.getAdapter().getItem(last);
		assertEquals("M1", item.customer);

		View row = list.getAdapter().getView(last, null, list);
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.TextViewStatus)).getCurrentTextColor());
	}

	private static void choose(String entry) {
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(menu);
		CharSequence[] items = shadow.getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(entry)) {
				shadow.clickOnItem(i);
				return;
			}
		throw new AssertionError(entry + " fehlt in " + java.util.Arrays.toString(items));
	}

	@Test
	public void theJobMenuCallsTheJobsPhoneAndOpensItsDetails() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set ATelefon = '0421 123' where MessageNummer = 'M1'");
		Auftragsliste screen = Robolectric.buildActivity(Auftragsliste.class,
				new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.ListViewAuftragsliste);
		int last = list.getAdapter().getCount() - 1;

		list.performItemClick(null, last, 0);
		choose(screen.getString(R.string.Anrufen));
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0421%20123", dial.getDataString());

		list.performItemClick(null, last, 0);
		choose(screen.getString(R.string.Details));
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Auftraege.class.getName(), details.getComponent().getClassName());
		assertEquals("M1", details.getStringExtra("MessageNummer"));
	}

	@Test
	public void theJobScreensMenuOpensTheListWhichTheJobsThenOpenTo() {
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		android.app.Activity main = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		GlobalApp.showAuftraege(main);
		Auftraege jobs = RunningApp.open(Auftraege.class, shadowOf(main).getNextStartedActivity());

		RunningApp.menu(jobs, jobs.getString(R.string.Auftragsliste));
		assertTrue(jobs.isFinishing());
		Auftragsliste list = RunningApp.open(Auftragsliste.class, shadowOf(jobs).getNextStartedActivity());
		assertEquals("M1", Jobs.lastRow(list).customer);
		// from now on the jobs open in the list
		GlobalApp.showAuftraege(main);
		assertEquals(Auftragsliste.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
