package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** Loading and unloading lists (Auftragsliste), the parcel scan (ScanColli), the status screen for jobs without parcels and the loading info. */
@RunWith(RobolectricTestRunner.class)
public class BeladungEntladungTest {

	private static Auftragsliste openLoadingList() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		MainFrame.openLoadingList(main);
		return Jobs.list(shadowOf(main).getNextStartedActivity());
	}

	private static void loadingJob(String msgNo, String barcode, int parcelStatus) {
		AuftraegeTest.job(msgNo, 20, "Lager Nord", "Hafenstrasse 12", "Baumarkt Sued", 1);
		JobDatabase.execSqlWithArgs("update job set beladung = 1 where MessageNummer = ?", new Object[] { msgNo });
		if (barcode != null)
			Jobs.parcel(msgNo, msgNo.hashCode(), barcode, parcelStatus);
	}

	private static void loadingStatuses() {
		Jobs.status(40101, "Unbearbeitet", 31);
		Jobs.status(40137, "Beladen", 31);
		Jobs.status(30137, "Beladen", 11);
		Jobs.status(30163, "Nicht beladen", 11);
	}

	private Intent started;

	/** Chooses the entry in the job's menu and opens the screen that it starts for a result. */
	private Activity open(Auftragsliste list, String entry, Class<? extends Activity> screen) {
		Jobs.tapLastJob(list);
		RunningApp.choose(entry);
		started = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	@Test
	public void loadingScansTheParcelsAndFinishingTellsTheServer() {
		Jobs.fresh("beladungenabled", "1");
		loadingJob("M1", "4711", 40101);
		loadingStatuses();
		Auftragsliste list = openLoadingList();

		ScanColli scan = (ScanColli) open(list, list.getString(R.string.Beladen), ScanColli.class);
		scan.onBarcodeScanned("4711");
		ShadowLooper.idleMainLooper();
		assertEquals("40137", JobDatabase.queryString("select statusid from colli"));
		scan.onBackPressed();
		String sent = Jobs.sent();
		// the job's status follows from its parcels, which go with it
		assertTrue(sent, sent.contains("$AISSIGNATURE#M1##30137|"));
		assertTrue(sent, sent.contains("|40137|") && sent.contains("|4711|1|#"));

		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemBeladungAbschliessen));
		assertEquals(list.getString(R.string.BeladungAbschliessen), Jobs.answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Jobs.sent().contains("$AISBEL#M1|#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
	}

	@Test
	public void aJobWithoutParcelsGetsItsLoadStatusOnTheStatusScreen() {
		Jobs.fresh("beladungenabled", "1");
		loadingJob("M1", null, 0);
		loadingStatuses();
		Auftragsliste list = openLoadingList();

		beladestatus screen = (beladestatus) open(list, list.getString(R.string.Beladen), beladestatus.class);
		Jobs.tap(screen.findViewById(R.id.SpinnerUnterstatus));
		RunningApp.choose("Beladen");
		screen.findViewById(R.id.ButtonZustellstatusOK).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(Jobs.sent().contains("$AISSOJ#0000#M1##30137#Beladen#"));

		shadowOf(list).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals("Beladen", Jobs.lastRow(list).reference);
	}

	@Test
	public void loadingIsAbortedOnlyWhileNoParcelIsLoaded() {
		Jobs.fresh("beladungenabled", "1", "loadingabortenabled", "1");
		loadingJob("M1", "4711", 40137);
		loadingStatuses();
		JobDatabase.execSql("update colli set scanned = 1");
		Auftragsliste list = openLoadingList();

		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemBeladungAbbrechen));
		Jobs.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.BeladungAbbrechenNegativ), Jobs.shownMessage());
		assertEquals("1", JobDatabase.queryString("select count(*) from job"));

		JobDatabase.execSql("update colli set statusid = 40101, scanned = 0");
		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemBeladungAbbrechen));
		Jobs.answer(AlertDialog.BUTTON_POSITIVE);
		String sent = Jobs.sent();
		assertTrue(sent, sent.contains("$AISSIGNATURE#M1#1#30163|"));
		assertTrue(sent, sent.contains("$AISBEC#M1|#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
	}

	@Test
	public void theLoadingInfoCountsTheLoadedAndTheUnloadedJobs() {
		Jobs.fresh("beladungenabled", "1", "beladeinfoenabled", "1");
		loadingJob("M1", "4711", 40137);
		loadingJob("M2", "4712", 40163);
		JobDatabase.execSql("update job set adrpunkte = 2, gewicht = 300 where MessageNummer = 'M1'");
		JobDatabase.execSql("update job set adrpunkte = 1, gewicht = 120 where MessageNummer = 'M2'");
		loadingStatuses();
		Auftragsliste list = openLoadingList();

		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemBeladeInfo));
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		BeladeInfo info = Robolectric.buildActivity(BeladeInfo.class, intent).setup().get();
		assertEquals("[Unbeladen][Adresspunkte][1][Gewicht][120][Beladen][Adresspunkte][2][Gewicht][300][][OK]",
				Jobs.texts(info.findViewById(R.id.LinearLayoutEinstellungen)));
	}

	@Test
	public void loadingMode1IsNotFinishedWhileAParcelIsOpen() {
		Jobs.fresh("beladungenabled", "1", "loadingmode", "1");
		loadingJob("M1", "4711", 40101);
		loadingStatuses();
		Auftragsliste list = openLoadingList();

		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemBeladungAbschliessen));
		Jobs.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.BitteAllePackstueckeBearbeiten), Jobs.shownMessage());
		assertEquals("", Jobs.sent());
		assertEquals("1", JobDatabase.queryString("select count(*) from job"));
	}

	@Test
	public void aParcelOfAnotherLoadingJobTakesTheScanToThatJobAndAnUnknownOneIsReported() {
		Jobs.fresh("beladungenabled", "1");
		loadingJob("M1", "4711", 40101);
		loadingJob("M2", "4712", 40101);
		loadingStatuses();
		Auftragsliste list = openLoadingList();
		ScanColli scan = (ScanColli) open(list, list.getString(R.string.Beladen), ScanColli.class);
		String first = scan.msgNo;
		String other = first.equals("M1") ? "M2" : "M1";
		Jobs.sent();

		scan.onBarcodeScanned(other.equals("M1") ? "4711" : "4712");
		ShadowLooper.idleMainLooper();
		assertEquals(other, scan.msgNo);
		assertEquals("40137", JobDatabase.queryString("select statusid from colli where Barcode = '" + (other.equals("M1") ? "4711" : "4712") + "'"));
		assertTrue(Jobs.sent().contains("$AISSOJ#0000#" + other + "##30101#Beim Beladen#"));

		scan.onBarcodeScanned("9999");
		assertEquals("Packstück 9999 nicht gefunden.", Jobs.shownMessage());
	}

	@Test
	public void unloadingScansTheParcelsAndFinishingTellsTheServer() {
		Jobs.fresh("entladungenabled", "1");
		AuftraegeTest.job("E_M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set entladung = 1 where MessageNummer = 'E_M1'");
		Jobs.parcel("E_M1", 7, "4711", 40101);
		Jobs.status(40101, "Unbearbeitet", 41);
		Jobs.status(40166, "Entladen", 41);
		Jobs.status(30166, "Entladen", 21);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		MainFrame.openUnloadingList(main);
		Auftragsliste list = Jobs.list(shadowOf(main).getNextStartedActivity());

		ScanColli scan = (ScanColli) open(list, list.getString(R.string.Entladen), ScanColli.class);
		scan.onBarcodeScanned("4711");
		ShadowLooper.idleMainLooper();
		assertEquals("40166", JobDatabase.queryString("select statusid from colli"));
		scan.onBackPressed();
		// all parcels unloaded: the job is unloaded, and the server hears it under the job's own number
		assertEquals("1", JobDatabase.queryString("select entladungfertig from job"));
		String sent = Jobs.sent();
		assertTrue(sent, sent.contains("$AISSIGNATURE#M1##30166|"));

		shadowOf(list).receiveResult(started, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemEntladungAbschliessen));
		assertEquals(list.getString(R.string.EntladungAbschliessen), Jobs.answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Jobs.sent().contains("$AISENT#M1|#1#"));
		assertEquals("0", JobDatabase.queryString("select count(*) from job"));
	}
}
