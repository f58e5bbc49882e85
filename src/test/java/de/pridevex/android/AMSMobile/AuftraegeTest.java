package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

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
public class AuftraegeTest {

	@Before
	public void freshDatabase() {
		// the helper of an earlier test still holds that test's database
		JobDatabase.database = null;
	}

	static void job(String msgNo, int typ, String aName, String aStreet, String eName, int pos) {
		ContentValues cv = new ContentValues();
		cv.put("MessageNummer", msgNo);
		cv.put("ANR", "A" + msgNo);
		cv.put("typ", typ);
		cv.put("viewed", 0);
		cv.put("AName", aName);
		cv.put("AStrasse", aStreet);
		cv.put("APLZ", "28217");
		cv.put("AOrt", "Bremen");
		cv.put("EName", eName);
		cv.put("EStrasse", "Ringstrasse 40");
		cv.put("EPLZ", "30159");
		cv.put("EOrt", "Hannover");
		cv.put("pos", pos);
		cv.put("TourAuftrag", 0);
		JobDatabase.insertRow("job", cv);
	}

	private static String text(Auftraege screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheJobWithItsHintsAndShipments() {
		job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		ContentValues shipment = new ContentValues();
		shipment.put("MessageNummer", "M1");
		shipment.put("SendungsId", 7);
		shipment.put("nAnz", 3);
		shipment.put("Verpackung", "EP");
		shipment.put("svText", "Reifen");
		JobDatabase.insertRow("Sendungen", shipment);
		ContentValues hint = new ContentValues();
		hint.put("MessageNummer", "M1");
		hint.put("svText", "Rampe 4");
		JobDatabase.insertRow("Hinweistexte", hint);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Auftraege.class).putExtra("MessageNummer", "M1");
		Auftraege screen = Robolectric.buildActivity(Auftraege.class, intent).setup().get();

		assertEquals("Spedition Muster", text(screen, R.id.TextViewName));
		assertEquals("Hafenstrasse 12", text(screen, R.id.TextViewStrasse));
		assertEquals("28217 Bremen", text(screen, R.id.TextViewOrt));
		LinearLayout hints = (LinearLayout) screen.findViewById(R.id.LinearLayoutHinweistexte);
		assertEquals("Rampe 4", ((TextView) hints.getChildAt(0)).getText().toString());
		TableLayout shipments = (TableLayout) screen.findViewById(R.id.TableLayoutSendungen);
		assertEquals(2, shipments.getChildCount());
		TableRow row = (TableRow) shipments.getChildAt(1);
		assertEquals("3", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("Reifen", ((TextView) row.getChildAt(2)).getText().toString());
		assertEquals(1, JobDatabase.queryInt("select viewed from job where MessageNummer = ?", new String[] { "M1" }));
	}

	@Test
	public void aPickedUpType30JobShowsItsDeliveryAddressAndTheNextButtonPagesOn() {
		job("M1", 30, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		job("M2", 20, "Spedition Muster", "Hafenstrasse 12", "Baumarkt Sued", 2);
		Auftraege.setAbgeholtStatus(true, "M1", false, 30115);

		Auftraege screen = Robolectric.buildActivity(Auftraege.class,
				new Intent(RuntimeEnvironment.getApplication(), Auftraege.class).putExtra("MessageNummer", "")).setup().get();
		assertEquals("Lager Nord", text(screen, R.id.TextViewName));
		assertEquals("30159 Hannover", text(screen, R.id.TextViewOrt));
		assertFalse(screen.findViewById(R.id.ButtonVorheriger).isEnabled());

		screen.findViewById(R.id.ButtonNaechster).performClick();
		assertEquals("Baumarkt Sued", text(screen, R.id.TextViewName));
		assertFalse(screen.findViewById(R.id.ButtonNaechster).isEnabled());
	}

	@Test
	public void theGroupOfAJobIsTheJobsAtItsAddressOnTheSameSide() {
		job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 2);
		job("M2", 30, "Spedition Muster", "Hafenstrasse 12", "Lager Sued", 1);
		job("M3", 10, "Spedition Muster", "Industrieweg 3", "Lager Nord", 3);
		job("M4", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 4);

		assertEquals(Arrays.asList("M2", "M1"), Auftraege.getGroupMessageNumbers("M1", true, 10, false));
		assertEquals(Arrays.asList("M4"), Auftraege.getGroupMessageNumbers("M4", false, 20, false));
		// once picked up, the type 30 job belongs to its delivery address
		Auftraege.setAbgeholtStatus(true, "M2", false, 30115);
		assertEquals(Arrays.asList("M1"), Auftraege.getSequenceJobIds("M1", true, 10));
		assertTrue(Auftraege.getGroupMessageNumbers("M9", true, 10, false).isEmpty());
	}

	@Test
	public void aTourWaitingForAcceptanceOpensOnceInTheJobList() {
		job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set TourAuftrag = 1, Gruppierung = 'T7' where MessageNummer = 'M1'");
		Auftraege.inView = false;

		Auftraege.showNextTourJob(null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Auftragsliste.class.getName(), started.getComponent().getClassName());
		assertEquals("T7", started.getStringExtra("TourAnnehmen"));

		Auftraege.reload(null);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Auftraege.inView = false;
	}

	private static void shipment(String msgNo, int id, String content, String guid) {
		ContentValues shipment = new ContentValues();
		shipment.put("MessageNummer", msgNo);
		shipment.put("SendungsId", id);
		shipment.put("nAnz", 1);
		shipment.put("svText", content);
		shipment.put("deviceGUID", guid);
		JobDatabase.insertRow("Sendungen", shipment);
	}

	@Test
	public void theShipmentEditorOpensAShipmentAndAddsOne() {
		job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		shipment("M1", 7, "Reifen", null);
		shipment("M1", -1, "Felgen", "0f8fad5b-d9cb-469f-a165-70867728950e");

		Sendungsbearbeitung screen = Robolectric.buildActivity(Sendungsbearbeitung.class,
				new Intent(RuntimeEnvironment.getApplication(), Sendungsbearbeitung.class).putExtra("msgno", "M1")).setup().get();
		TableLayout table = (TableLayout) screen.findViewById(R.id.tableLayoutSendungsbearbeitung);
		// header, two shipments, the add button
		assertEquals(4, table.getChildCount());
		// a shipment added on the device is opened by its GUID
		assertEquals("0f8fad5b-d9cb-469f-a165-70867728950e", ((TableRow) table.getChildAt(2)).getChildAt(0).getTag());

		((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(Sendung.class.getName(), edit.getComponent().getClassName());
		assertEquals("7", edit.getStringExtra("sendungsid"));

		((TableRow) table.getChildAt(3)).getChildAt(0).performClick();
		Intent add = shadowOf(screen).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("ADD", false));
		assertEquals("M1", add.getStringExtra("msgno"));
	}

	@Test
	public void thePrintedShipmentTableEndsBelowItsLastLine() {
		job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		shipment("M1", 7, "Reifen", null);
		shipment("M1", 8, "Felgen", null);
		ais.report.ReportPrinter2.initPaints();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));

		Auftraege.setDrawOffset(100f);
		int rows = Auftraege.fillShipmentTable("M1", RuntimeEnvironment.getApplication(), null, false, false, null, false, false, canvas, null, false, true, null);

		assertEquals(2, rows);
		// the header and two shipments
		assertEquals(100f + 3 * ais.report.ReportPrinter2.lineSpacing, Auftraege.getTotalHeight(), 0.01f);
	}
}
