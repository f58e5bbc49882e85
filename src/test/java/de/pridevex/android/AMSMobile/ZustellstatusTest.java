package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ais.barcode.BaracodaActions;
import ais.report.ReportPrinter2;
import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** Pickup and delivery status from the job list: at once, or on the status screen (Zustellstatus). */
@RunWith(RobolectricTestRunner.class)
public class ZustellstatusTest {

	private static Auftragsliste jobList() {
		return Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));
	}

	@Test
	public void withoutAPickupReceiptThePickupIsConfirmedInTheList() {
		Jobs.fresh("pickupreceiptenabled", "0");
		AuftraegeTest.job("M1", 30, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Auftragsliste list = jobList();

		// a type 30 job is listed at its pickup and, after it, at its delivery
		Jobs.tapRow(list, 2);
		RunningApp.choose(list.getString(R.string.Abgeholt));
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		// picked up, the job stays as its delivery
		assertEquals("1", JobDatabase.queryString("select abgeholt from job"));
		assertEquals("Lager Nord", Jobs.lastRow(list).location);
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Zugestellt));
	}

	@Test
	public void theStatusScreenTakesThePickupOrTheDeliveryAndADeliveredJobLeavesTheList() {
		Jobs.fresh("signaturezustellung", "1");
		AuftraegeTest.job("M1", 20, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		// the delivery's workflow and its status as the server's master data name it
		JobDatabase.execSql("update job set e_workflow = '2001' where MessageNummer = 'M1'");
		JobDatabase.execSql("insert into stammdaten (statusid, typ, svText, language) values (102001, 1, 'Beim Empfaenger', 'de')");
		AuftraegeTest.job("M2", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 2);
		Auftragsliste list = jobList();

		// the pickup receipt is on by default
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Abgeholt));
		ShadowActivity.IntentForResult pickup = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(Zustellstatus.class.getName(), pickup.intent.getComponent().getClassName());
		assertEquals("M2", pickup.intent.getStringExtra("msgno"));
		assertTrue(pickup.intent.getBooleanExtra("abholstatus", false));

		Jobs.tapRow(list, 2);
		RunningApp.choose(list.getString(R.string.Zugestellt));
		ShadowActivity.IntentForResult delivery = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("M1", delivery.intent.getStringExtra("msgno"));
		Zustellstatus screen = Robolectric.buildActivity(Zustellstatus.class, delivery.intent).setup().get();
		assertEquals("Lager Nord", ((TextView) screen.findViewById(R.id.TextViewName)).getText().toString());
		assertEquals("AM1", ((TextView) screen.findViewById(R.id.TextViewAuftragsnr)).getText().toString());
		assertEquals("Beim Empfaenger", ((Spinner) screen.findViewById(R.id.SpinnerUnterstatus)).getSelectedItem());

		// the receiver signs on the signature screen, which stores the drawing for the job and answers with its name
		screen.findViewById(R.id.ImageViewUnterschrift).performClick();
		Intent sign = shadowOf(screen).getNextStartedActivityForResult().intent;
		new SignatureStore(sign.getStringExtra("name")).setSignature(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		shadowOf(screen).receiveResult(sign, Activity.RESULT_OK, new Intent().putExtra("name", sign.getStringExtra("name")));
		((TextView) screen.findViewById(R.id.autoCompleteTextViewName)).setText("Erika Muster");
		screen.findViewById(R.id.ButtonZustellstatusOK).performClick();
		assertTrue(screen.isFinishing());
		// the status with the receiver and the signature as a Base64 PNG
		assertTrue(RunningApp.queued("$AISSIGNATURE#").matches("(?s)\\$AISSIGNATURE#M1#AM1#102001\\|[^#]*#Erika Muster#Beim Empfaenger##iVBORw0KGgo.*"));

		shadowOf(list).receiveResult(delivery.intent, Activity.RESULT_OK, new Intent());
		assertEquals("M2", JobDatabase.queryString("select group_concat(MessageNummer) from job"));
	}

	/** The pickup's status screen, opened from the job list. */
	private static Zustellstatus pickup(String... settings) {
		return RunningApp.open(Zustellstatus.class, pickupStarted(settings));
	}

	/** What the job list starts for the pickup's status screen. */
	private static Intent pickupStarted(String... settings) {
		Jobs.fresh(settings);
		AuftraegeTest.job("M2", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Jobs.parcel("M2", 7, "4711", 40100);
		Auftragsliste list = jobList();
		Jobs.tapLastJob(list);
		RunningApp.choose(list.getString(R.string.Abgeholt));
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	@Test
	public void aCollectivePickupWithoutAnAddressFilterStillRecordsThePickupsBegin() {
		pickup("sammelabholungenabled", "1");
		// the screen goes on past the (empty) list of other jobs to record the pickup's begin
		assertTrue(JobDatabase.queryString("select entladebeginn from job where MessageNummer = 'M2'").length() > 0);
	}

	@Test
	public void theSecondSignersNameIsSentAfterTheSecondSignatureWasTakenFromTheSettings() {
		org.robolectric.android.controller.ActivityController<Zustellstatus> controller =
				Robolectric.buildActivity(Zustellstatus.class, pickupStarted("signatureabholung", "1", "signature2abholung", "Fahrer|1")).setup();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.llAutoCompleteTextViewName2).getVisibility());
		((TextView) controller.get().findViewById(R.id.autoCompleteTextViewName2)).setText("Max Fahrer");
		// the server's new settings have no second signature, and the screen is turned
		RunningApp.setting("signature2abholung", "");
		Zustellstatus screen = controller.recreate().get();
		screen.findViewById(R.id.ButtonZustellstatusOK).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(RunningApp.queued("$AISSOJ#").contains("#30020#BMP:|Max Fahrer#"));
	}

	@Test
	public void theStatusScreenOpensThePickupsShipmentsAndParcelsAndTakesTheScanTimes() {
		Zustellstatus screen = pickup("colliscanenabled", "1", "collienabled", "1", "abholstatusenabled", "1", "shipmentprocessing", "1");
		Jobs.status(40100, "Offen", 30);
		Jobs.status(40112, "Abgeholt", 30);
		screen.findViewById(R.id.TextViewSendungsdaten1).performClick();
		Sendungsbearbeitung shipments = RunningApp.open(Sendungsbearbeitung.class, shadowOf(screen).getNextStartedActivityForResult().intent);
		assertEquals("[1][][][][]", Jobs.texts(shipments.tableLayout.getChildAt(1)));

		screen.findViewById(R.id.TextViewColli).performClick();
		Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
		ScanColli colli = RunningApp.open(ScanColli.class, scan);
		assertEquals("[4711][][Offen]", Jobs.texts(colli.findViewById(R.id.LinearLayoutBarcodes)));
		colli.onBarcodeScanned("4711");
		assertEquals("[4711][][Abgeholt]", Jobs.texts(colli.findViewById(R.id.LinearLayoutBarcodes)));
		// a new code is taken into the pickup, and the scan goes on without a question
		colli.onBarcodeScanned("4712");
		assertTrue(Jobs.texts(colli.findViewById(R.id.LinearLayoutBarcodes)).contains("[4712][][Abgeholt]"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		colli.onBackPressed();
		// the first and the last scan are the begin and the end of the job
		Intent times = shadowOf(colli).getResultIntent();
		shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, times);
		assertEquals(times.getStringExtra("scanstart") + "/" + times.getStringExtra("scanende"), JobDatabase.queryString("select entladebeginn || '/' || entladeende from job"));
	}

	@Test
	public void theSerialNumberPromptKeepsItsManualEntryWhenTheScreenTurns() {
		Zustellstatus screen = pickup("colliscanenabled", "1", "collienabled", "1", "abholstatusenabled", "1", "barcodetypids", "5");
		Jobs.status(40100, "Offen", 30);
		Jobs.status(40112, "Abgeholt", 30);
		// a parcel of this code type asks for its serial number
		JobDatabase.execSql("update colli set barcodetypid = 5");
		screen.findViewById(R.id.TextViewColli).performClick();
		ActivityController<ScanColli> colli = Robolectric.buildActivity(ScanColli.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup();
		colli.get().onBarcodeScanned("4711");
		colli.recreate();
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(colli.get().getString(R.string.SeriennummerScannen), shadowOf(prompt).getMessage().toString());
		// manual entry puts the cursor into the status text of the turned screen
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(colli.get().findViewById(R.id.editTextStatuszusatztext).hasFocus());
	}

	@Test
	public void aLoadCarrierEntryAsksTheScannerAppOnlyUntilItAnswers() throws Exception {
		PackageInfo scanner = new PackageInfo();
		scanner.packageName = "ais.extern.baracoda";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanner);
		ActivityController<Zustellstatus> screen = Robolectric.buildActivity(Zustellstatus.class, pickupStarted("ladehilfsmittelenabled", "1", "baracodaenabled", "1")).setup();
		screen.get().loadCarrierView.getAddButton().performClick();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BaracodaActions.ACTION_CONNECTED));
		ShadowLooper.idleMainLooper();
		// the session's watch looks each second whether the scanner app still runs
		Thread.sleep(2500);
		long asked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> BaracodaActions.ACTION_REQUEST_BARCODE.equals(i.getAction())).count();
		screen.destroy();
		assertEquals(1, asked);
	}

	@Test
	public void theReportIsDrawnWithTheShipmentsAndOfferedForPrinting() throws Exception {
		Zustellstatus screen = pickup("reportmode", "1", "shipmentprintactivated", "1");
		View shipments = screen.findViewById(R.id.TableLayoutSendungen);
		String shown = Jobs.texts(shipments);
		screen.findViewById(R.id.imageButtonShare).performClick();
		Zustellstatus.shareThread.join(20000);
		// the report is drawn off the screen's thread, which leaves the screen's table as it is
		assertEquals(shown, Jobs.texts(shipments));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void theHtmlReportTakesAHintTextWithADollarSign() throws Exception {
		Zustellstatus screen = pickup("reportmode", "1", "reporttype", "1");
		JobDatabase.execSql("insert into Hinweistexte (svText, MessageNummer) values ('Nachnahme 20 $ bar', 'M2')");
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		Files.write(new File(storage, "ais-mobile-report.html").toPath(),
				"<p>$AName$</p><!--$HINWEISTEXTE_START$--><p>$Hinweistext$</p><!--$HINWEISTEXTE_ENDE$-->".getBytes(StandardCharsets.UTF_8));
		screen.findViewById(R.id.imageButtonShare).performClick();
		Zustellstatus.shareThread.join(20000);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		String report = new String(Files.readAllBytes(new File(storage, "aisreport_" + ReportPrinter2.getHtmlFileCounter() + ".html").toPath()), StandardCharsets.UTF_8);
		assertEquals("<p>Spedition Muster</p><!--$HINWEISTEXTE_START$--><p>Nachnahme 20 $ bar</p><!--$HINWEISTEXTE_ENDE$-->", report);
	}
}
