package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import app.tools.GlobalApp;
import de.AMSMobileDemo.R;

/** Opening the jobs: the job screen or the job list (GlobalApp.showAuftraege), and a scanned job number or parcel. */
@RunWith(RobolectricTestRunner.class)
public class OpenJobTest {

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theJobsOpenOnTheJobScreenOrInTheListAsSet() {
		Jobs.fresh();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();

		GlobalApp.showAuftraege(main);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(Auftraege.class.getName(), details.getComponent().getClassName());
		assertEquals("", details.getStringExtra("MessageNummer"));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Auftragsliste", true).commit();
		GlobalApp.showAuftraege(main);
		Intent listIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(Auftragsliste.class.getName(), listIntent.getComponent().getClassName());

		// the list's menu goes back to the job screen, which then opens by default
		Auftragsliste list = Jobs.list(listIntent);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemAuftraege));
		assertTrue(list.isFinishing());
		assertEquals(Auftraege.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("Auftragsliste", true));
	}

	/** Scans the code with the camera screen that the list's menu opens, and hands the result back. */
	private static void scan(Auftragsliste list, String code) {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.itemScan));
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		camera.handleDecode(new Result(code, null, null, BarcodeFormat.CODE_128), null, 1f);
		shadowOf(list).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
	}

	@Test
	public void aScannedJobNumberOrParcelOpensTheJobAndAnUnknownCodeIsReported() throws InterruptedException {
		// a scan is taken once the app has started, which waits for the driver to grant the permissions
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.INTERNET, Manifest.permission.VIBRATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
				Manifest.permission.NFC, Manifest.permission.WAKE_LOCK, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS);
		for (int i = 0; i < 300 && !GlobalApp.isAppReady(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		assertTrue(GlobalApp.isAppReady());
		Jobs.fresh();
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		AuftraegeTest.job("M2", 20, "Spedition Muster", "Hafenstrasse 12", "Baumarkt Sued", 2);
		Jobs.parcel("M2", 7, "4711", 40101);
		Auftragsliste list = Jobs.list(new Intent(RuntimeEnvironment.getApplication(), Auftragsliste.class).putExtra("NeuerAuftrag", false));

		scan(list, "AM1");
		Intent details = nextStarted();
		assertEquals(Auftraege.class.getName(), details.getComponent().getClassName());
		assertEquals("M1", details.getStringExtra("MessageNummer"));
		Auftraege screen = Robolectric.buildActivity(Auftraege.class, details).setup().get();
		assertEquals("Spedition Muster", ((TextView) screen.findViewById(R.id.TextViewName)).getText().toString());

		// a parcel's barcode opens its job, which passes it on to the status screen
		scan(list, "4711");
		details = nextStarted();
		assertEquals("M2", details.getStringExtra("MessageNummer"));
		assertEquals("4711", details.getStringExtra("scannedbarcode"));

		scan(list, "XYZ");
		assertEquals(null, nextStarted());
		assertEquals(list.getString(R.string.AuftragNichtGefunden), Jobs.shownMessage());
	}
}
