package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;
import de.AMSMobileDemo.R;

/** Jobs 25, 27, 30, 31, 33, 34 and 35 as the driver starts them from a job's menu in the job list. */
@RunWith(RobolectricTestRunner.class)
public class JobMenuTest {

	Auftragsliste list;

	@Before
	public void aJobInTheList() throws Exception {
		RunningApp.start();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		JobDatabase.execSql("update job set alat = 5307912, alng = 880123 where MessageNummer = 'M1'");
	}

	/** Opens the job list and chooses the entry in the job's menu. */
	private void choose(int entry) {
		list = Robolectric.buildActivity(Auftragsliste.class,
				new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.ListViewAuftragsliste);
		rows.performItemClick(null, rows.getAdapter().getCount() - 1, 0);
		RunningApp.choose(list.getString(entry));
	}

	private Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void anExtraStatusOfTheJobRunsFromItsStartToItsEnd() {
		RunningApp.setting("additionalstatusenabled", "1");
		JobDatabase.execSql("insert into Statis (ID, svText, typ) values (7301, 'Wartezeit', 50)");
		choose(R.string.Zusatzstatus);
		LKWStatus screen = RunningApp.open(LKWStatus.class, started());

		screen.findViewById(7301).performClick();
		assertEquals(1, JobDatabase.getIntFromSql("select count(*) from Job2SubState where msgno = 'M1' and statusid = 7301"));
		assertTrue(RunningApp.queued("$AISSOJ#").matches("\\$AISSOJ#0000#M1##7301##\\d{14}##.*"));

		screen.findViewById(7301).performClick();
		assertEquals(0, JobDatabase.getIntFromSql("select count(*) from Job2SubState where msgno = 'M1'"));
		assertTrue(RunningApp.queued("$AISSOJ#").matches("\\$AISSOJ#0000#M1##7301##\\d{14}#\\d{14}#.*"));
	}

	@Test
	public void aBreakIsBookedForTheJob() {
		JobDatabase.execSql("update job set pause = 0 where MessageNummer = 'M1'");
		choose(R.string.PauseVerwalten);
		pause screen = RunningApp.open(pause.class, started());

		((ToggleButton) screen.findViewById(R.id.toggleButtonPause)).setChecked(true);
		((Spinner) screen.findViewById(R.id.spinnerPause)).setSelection(3);
		screen.onBtnSpeichern(null);

		assertEquals(60, JobDatabase.getIntFromSql("select pause from job where MessageNummer = 'M1'"));
		assertTrue(RunningApp.queued("$AISSOJ#").startsWith("$AISSOJ#0000#M1##30450#60#"));
		assertEquals("1|60", shadowOf(screen).getResultIntent().getStringExtra("pause"));
	}

	@Test
	public void aMessageAboutTheJobGoesToTheServerAndIntoTheMessageList() {
		RunningApp.setting("messagingenabled", "1");
		choose(R.string.NachrichtSenden);
		NeueNachricht screen = RunningApp.open(NeueNachricht.class, started());

		((EditText) screen.findViewById(R.id.EditTextNeuerText)).setText("Rampe #4 belegt");
		screen.findViewById(R.id.ButtonSenden).performClick();

		String sent = RunningApp.queued("$AISPTM#");
		String pretext = screen.getTitle().toString();
		assertTrue(sent, sent.startsWith("$AISPTM#0000#" + pretext + ": Rampe  4 belegt#"));
		assertEquals(pretext + ": Rampe #4 belegt", JobDatabase.queryString("select svText from Nachrichten where received = 0"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void googleMapsGuidesToTheJob() {
		RunningApp.setting("googlemapsenabled", "1");
		choose(R.string.GoogleMapsNavigation);

		Intent route = shadowOf(list).getNextStartedActivity();
		assertEquals("google.navigation:q=53.07912,8.80123", route.getDataString());
		assertEquals("com.google.android.apps.maps", route.getPackage());
	}

	@Test
	public void aNewJobIsForwardedToAnotherVehicle() {
		RunningApp.setting("forwardingenabled", "1");
		JobDatabase.execSql("insert into Weiterleitungsfahrzeuge (kennzeichen, mcid) values ('HB-XY 42', 815)");
		choose(R.string.AuftragsWeiterleitung);

		RunningApp.choose("HB-XY 42");
		assertTrue(RunningApp.queued("$AISFWD#").startsWith("$AISFWD#M1#815#"));
	}

	@Test
	public void theJobsQrCodeIsShownByTheBarcodeApp() {
		JobDatabase.execSql("insert into Hinweistexte (MessageNummer, svText, HinweistextTypId) values ('M1', 'https://track.example/M1', 10045)");
		choose(R.string.QRCodeanzeigen);

		Intent show = shadowOf(list).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.ENCODE", show.getAction());
		assertEquals("https://track.example/M1", show.getStringExtra("ENCODE_DATA"));
		assertEquals("QR_CODE", show.getStringExtra("ENCODE_FORMAT"));
	}

	@Test
	public void theUnloadingListIsPrintedAsPngPages() throws Exception {
		RunningApp.setting("abladelisteenabled", "1");
		// the letterhead that the customer puts on the device
		File letterhead = new File(Environment.getExternalStorageDirectory(), "AISReport");
		letterhead.mkdirs();
		for (String part : new String[] { "Kopf_Abladeliste.jpg", "Fuss_leer.jpg" })
			ImageIO.write(new BufferedImage(2080, 120, BufferedImage.TYPE_INT_RGB), "jpg", new File(letterhead, part));
		choose(R.string.Abladeliste);
		Auftragsliste.abladeThread.join(60000);

		Intent print = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, print.getAction());
		ArrayList<Uri> pages = print.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, pages.size());
		assertTrue(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(pages.get(0)).read() >= 0);
		assertTrue(RunningApp.queued("$AISSOJ#").startsWith("$AISSOJ#0000#M1##30334#Drucken#"));
	}
}
