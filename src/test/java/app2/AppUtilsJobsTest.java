package app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.message.Message2;
import app.tools.GlobalApp;
import de.pridevex.android.AMSMobile.FotoActivity;

/** The AppUtils members that the screens call for jobs, drivers, photos, navigation and the CAN box. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsJobsTest {

	@Before
	public void fresh() {
		// the helper of an earlier test still holds that test's database
		JobDatabase.database = null;
		MessageQueue.getInstance().clearAll();
		MessageQueue.getInstance().unlock();
	}

	/** The text of the next queued message, which is then dropped. */
	private static String sent() {
		Message2 msg = MessageQueue.getInstance().nextMessage();
		if (msg == null)
			return null;
		MessageQueue.getInstance().clearAll();
		return new String(msg.encode(), StandardCharsets.ISO_8859_1);
	}

	private static void colli(String barcode, int status, int scanned) {
		ContentValues cv = new ContentValues();
		cv.put("sendungsid", 7);
		cv.put("Barcode", barcode);
		cv.put("statusid", status);
		cv.put("scanned", scanned);
		JobDatabase.insertRow("colli", cv);
	}

	@Test
	public void aJobsColliGiveItsFlagsAndTheStatusTheyAgreeOn() {
		ContentValues shipment = new ContentValues();
		shipment.put("MessageNummer", "E_M1");
		shipment.put("SendungsId", 7);
		JobDatabase.insertRow("Sendungen", shipment);
		colli("A", 40101, 0);
		colli("B", 40166, 1);

		assertEquals("101", AppUtils.getControlString("E_M1"));
		assertEquals("000", AppUtils.getControlString("M9"));
		assertEquals(0, AppUtils.getDefaultStatus("E_M1", 41));

		JobDatabase.execSql("update colli set statusid = 40166 where Barcode = 'A'");
		assertEquals("110", AppUtils.getControlString("E_M1"));
		// the unloading statuses (group 21) do not hold 30166 yet
		assertEquals(0, AppUtils.getDefaultStatus("E_M1", 41));
		JobDatabase.execSql("insert into Statis (ID, svText, typ) values (30166, 'Entladen', 21)");
		assertEquals(30166, AppUtils.getDefaultStatus("E_M1", 41));

		JobDatabase.execSql("update colli set statusid = 40170 where Barcode = 'A'");
		assertEquals(0, AppUtils.getDefaultStatus("E_M1", 41));
	}

	@Test
	public void driversLogInAndOffAndTheServerHearsIt() {
		AppUtils.logDriver(0, "D7", true, true, "Max Muster");
		assertTrue(GlobalApp.isLoggedIn());
		assertEquals("D7", SettingsStore.getInstance().getDriverId());
		assertTrue(sent().contains("$AISDRVLOGIN#D7#"));

		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putString("codriverloginenabled", "1").commit();
		AppSettings.initLocalState();
		assertFalse(AppUtils.isSwapPossible());
		AppUtils.logDriver(0, "D8", false, false, "Erika Muster");
		assertEquals("D8", AppUtils.getCodriverId());
		assertTrue(AppUtils.isSwapPossible());
		assertTrue(sent().contains("$AISDRV2#D8#"));

		AppUtils.logDriver(1, "", false, false, "");
		assertEquals("", AppUtils.getCodriverId());
		assertTrue(sent().contains("$AISDRV2##"));
		assertTrue(GlobalApp.isLoggedIn());
		AppUtils.logDriver(1, "", true, false, "");
		assertFalse(GlobalApp.isLoggedIn());
		assertEquals("", SettingsStore.getInstance().getDriverId());
		assertTrue(sent().contains("$AISDRVLOGIN##"));
	}

	@Test
	public void aPhotoIsShownFirstOnlyInFotoActivityMode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Uri photo = Uri.parse("file:///sdcard/foto.jpg");

		// type 2 is left to the caller
		assertFalse(AppUtils.sendPicture(activity, photo, "M1", false, 2, 1));
		assertNull(shadowOf(activity).getNextStartedActivity());

		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putString("fotoactivitymode", "1").commit();
		AppSettings.initLocalState();
		assertTrue(AppUtils.sendPicture(activity, photo, "M1", true, 0, 4));
		Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FotoActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals("M1", shown.getStringExtra("MessageNumber"));
		assertTrue(shown.getBooleanExtra("EndstatusPhoto", false));
	}

	@Test
	public void navigationGoesToTheJobsCoordinatesOrSaysTheAppIsMissing() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertNull(AppUtils.startNavigation(5012345, 850000, "googlemaps", false, false, activity, "M1", 20));
		Intent route = shadowOf(activity).getNextStartedActivity();
		assertEquals("google.navigation:q=50.12345,8.5", route.getDataString());
		assertEquals("com.google.android.apps.maps", route.getPackage());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AlertDialog missing = AppUtils.startAddressNavigation(0.0, 0.0, "adressnavigation", false, false, activity, "Hafenstrasse 12",
				"28217 Bremen", "M1", 10);
		assertTrue(missing.isShowing());
	}

	@Test
	public void aJobIsForwardedToTheChosenVehicle() {
		JobDatabase.execSql("insert into Weiterleitungsfahrzeuge (kennzeichen, mcid) values ('HB-AB 123', 4711)");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtils.createForwardDialog(activity, "M1").show();

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(sent().contains("$AISFWD#M1#4711#"));
	}

	@Test
	public void removingTheCanPairingForgetsTheBox() {
		SettingsStore.getInstance().saveCanCredentials("SQ_4711", "00:11:22:33:44:55", "1997");
		AppUtils.removeBluetoothPairing();
		assertEquals("", SettingsStore.getInstance().getCanName());
	}
}
