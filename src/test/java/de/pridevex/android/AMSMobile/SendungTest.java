package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** Editing a job's shipments: the job list's menu, Sendungsbearbeitung and Sendung. */
@RunWith(RobolectricTestRunner.class)
public class SendungTest {

	private Sendungsbearbeitung shipments;
	private Intent editIntent;

	/** A delivery with three tyres on a euro pallet; the job menu opens its shipments. */
	private void openShipments(String... settings) {
		String[] all = new String[settings.length + 4];
		System.arraycopy(new String[] { "shipmentprocessing", "1", "visiblefields", "anz,vp,txt" }, 0, all, 0, 4);
		System.arraycopy(settings, 0, all, 4, settings.length);
		Jobs.fresh(all);
		AuftraegeTest.job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		ContentValues cv = new ContentValues();
		cv.put("MessageNummer", "M1");
		cv.put("SendungsId", 7);
		cv.put("nAnz", 3);
		cv.put("Verpackung", "EP");
		cv.put("svText", "Reifen");
		JobDatabase.insertRow("Sendungen", cv);
		JobDatabase.execSql("insert into verpackungen (vpkurzname, vpname) values ('EP', 'Europalette')");
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Sendungsbearbeitung));
		shipments = Robolectric.buildActivity(Sendungsbearbeitung.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
	}

	/** Taps the button in the first cell of the table's row and opens the shipment screen it starts. */
	private Sendung tapRow(int row) {
		TableLayout table = (TableLayout) shipments.findViewById(R.id.tableLayoutSendungsbearbeitung);
		((TableRow) table.getChildAt(row)).getChildAt(0).performClick();
		editIntent = shadowOf(shipments).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(Sendung.class, editIntent).setup().get();
	}

	@Test
	public void aChangedCountIsStoredAndSentToTheServer() {
		openShipments();
		Sendung screen = tapRow(1);
		assertEquals("3", ((EditText) screen.findViewById(R.id.EditTextAnz)).getText().toString());
		((EditText) screen.findViewById(R.id.EditTextAnz)).setText("4");
		screen.SaveSendung(null);

		assertTrue(screen.isFinishing());
		assertTrue(Jobs.sent().contains("$AISSCM#7#4#EP###M1#Reifen#######"));
		shadowOf(shipments).receiveResult(editIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TableLayout table = (TableLayout) shipments.findViewById(R.id.tableLayoutSendungsbearbeitung);
		assertEquals("[4][EP][Reifen][][]", Jobs.texts(table.getChildAt(1)));
	}

	@Test
	public void anAddedShipmentGetsANumberOfTheDeviceAndGoesToTheServerUnderItsGuid() {
		openShipments();
		// the header, the shipment, then the add button
		Sendung screen = tapRow(2);
		Jobs.tap(screen.findViewById(R.id.spinnerVP));
		RunningApp.choose("Europalette");
		((EditText) screen.findViewById(R.id.EditTextAnz)).setText("2");
		((EditText) screen.findViewById(R.id.autoCompleteTextViewInhalt)).setText("Felgen");
		screen.SaveSendung(null);

		String guid = JobDatabase.queryString("select deviceGUID from Sendungen where SendungsId = -1");
		assertEquals("Felgen", JobDatabase.queryString("select svText from Sendungen where SendungsId = -1"));
		assertTrue(Jobs.sent().contains("$AISSCM#-" + guid + "#2#EP###M1#Felgen#######"));
	}

	@Test
	public void inTargetActualModeAChangedCountNeedsAReasonAndTheDifferenceIsSent() {
		openShipments("sollistmode", "1");
		JobDatabase.execSql("insert into Statis (ID, svText, typ, Statustyp) values (60, 'Beschaedigt', 100, 11)");
		Sendung screen = tapRow(1);
		((EditText) screen.findViewById(R.id.EditTextAnz)).setText("2");
		screen.SaveSendung(null);
		// fewer than planned: the reasons for fewer are offered
		RunningApp.choose("Beschaedigt");

		assertEquals("3", JobDatabase.queryString("select nAnz from Sendungen"));
		assertEquals("-1", JobDatabase.queryString("select nAnz2 from Sendungen"));
		String sent = Jobs.sent();
		assertTrue(sent, Pattern.compile("\\$AISSCM#7#3#EP###M1#Reifen#S#-1#60####").matcher(sent).find());
	}
}
