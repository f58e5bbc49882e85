package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** Cancelling a job and rejecting a tour (Storno, from the job list). */
@RunWith(RobolectricTestRunner.class)
public class StornoTest {

	private static void reason(String text, int id, Integer type, int unloading) {
		JobDatabase.execSqlWithArgs("insert into Stornogrund (svText, id, typ, entladestatus) values (?, ?, ?, ?)", new Object[] { text, id, type, unloading });
	}

	/** Taps the reason in the screen's list and confirms it. */
	private static void cancelWith(Storno screen, String reason) {
		LinearLayout reasons = (LinearLayout) screen.findViewById(R.id.LinearLayoutTexte);
		for (int i = 0; i < reasons.getChildCount(); i++) {
			View row = reasons.getChildAt(i);
			if (row instanceof TextView && ((TextView) row).getText().toString().equals(reason))
				row.performClick();
		}
		screen.findViewById(R.id.ButtonOKStorno).performClick();
	}

	private static Auftragsliste jobList() {
		return Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
	}

	@Test
	public void aCancelledJobIsReportedWithItsReasonAndLeavesTheList() {
		Jobs.fresh();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		reason("Kunde nicht da", 12, 10, 0);
		reason("Falsch beladen", 13, 40, 0);
		Auftragsliste list = jobList();

		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Stornieren));
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		Storno screen = Robolectric.buildActivity(Storno.class, intent).setup().get();
		// a pickup lists the reasons for pickups only
		assertEquals("[Kunde nicht da]", Jobs.texts(screen.findViewById(R.id.LinearLayoutTexte)));
		// without a reason there is nothing to confirm
		screen.findViewById(R.id.ButtonOKStorno).performClick();
		assertFalse(screen.isFinishing());

		cancelWith(screen, "Kunde nicht da");
		shadowOf(list).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(Jobs.sent().contains("$AISSOJ#0000#M1##5#Kunde nicht da [12]#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
	}

	@Test
	public void aReasonForUnloadingTurnsTheJobIntoAnUnloadingJobWithItsParcelsOpenAgain() {
		Jobs.fresh("entladungenabled", "1");
		AuftraegeTest.job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Jobs.parcel("M1", 7, "4711", 40105);
		reason("Annahme verweigert", 21, 20, 1);
		Auftragsliste list = jobList();

		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Stornieren));
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		Storno screen = Robolectric.buildActivity(Storno.class, intent).setup().get();
		cancelWith(screen, "Annahme verweigert");
		shadowOf(list).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertTrue(Jobs.sent().contains("$AISSOJ#0000#M1##5#Annahme verweigert [21]#"));
		assertEquals("E_M1", JobDatabase.queryString("select MessageNummer from job where entladung = 1"));
		assertEquals("40101", JobDatabase.queryString("select statusid from colli"));
	}

	@Test
	public void aRejectedTourCancelsEachOfItsJobs() {
		Jobs.fresh();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		AuftraegeTest.job("M2", 20, "Spedition Muster", "Hafenstrasse 12", "Baumarkt Sued", 2);
		JobDatabase.execSql("update job set TourAuftrag = 1, Gruppierung = 'T7'");
		reason("Keine Kapazitaet", 30, null, 0);
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("TourAnnehmen", "T7"));

		ListView rows = (ListView) list.findViewById(R.id.ListViewAuftragsliste);
		View acceptOrReject = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		acceptOrReject.findViewById(R.id.ButtonAblehnen).performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("T7", intent.getStringExtra("tour"));
		Storno screen = Robolectric.buildActivity(Storno.class, intent).setup().get();
		cancelWith(screen, "Keine Kapazitaet");
		shadowOf(list).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		String sent = Jobs.sent();
		assertTrue(sent, sent.contains("$AISSOJ#0000#M1##5#Keine Kapazitaet#") && sent.contains("$AISSOJ#0000#M2##5#Keine Kapazitaet#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
		assertTrue(list.isFinishing());
	}
}
