package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.tools.GlobalApp;
import app2.AppSettings;
import de.AMSMobileDemo.R;

/** Job 7: with CSD login, the driver signs on for his tour at the web service whose URL the config gives. */
@RunWith(RobolectricTestRunner.class)
public class CsdLoginTest {

	private static void csdUrl(String url) throws Exception {
		ShiftStart.config("<driverloginenabled>1</driverloginenabled><csdlogin>1</csdlogin><webserviceurl>" + url + "</webserviceurl>");
	}

	@Test
	public void theWebServiceGrantsTheTourAndRefusesABlockedDriver() throws Exception {
		// the stand-in answers its order-list path with this file, a result that is neither granted nor denied
		File answer = File.createTempFile("csd", ".json");
		Files.write(answer.toPath(), "{\"result\":\"error\"}".getBytes(StandardCharsets.UTF_8));
		int port = ShiftStart.standIn(0, "--refuse", "Erika Muster", "--joblist", answer.getPath());
		csdUrl("http://127.0.0.1:" + port + "/csd/anmeldung");
		MainFrame frame = ShiftStart.mainFrame();
		Spinner driver = (Spinner) frame.findViewById(R.id.SpinnerFahreranmeldung);
		driver.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		ShadowActivity.IntentForResult started = shadowOf(frame).getNextStartedActivityForResult();
		assertEquals(CSDAnmeldedialog.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(600, started.requestCode);
		final CSDAnmeldedialog screen = Robolectric.buildActivity(CSDAnmeldedialog.class, started.intent).setup().get();
		EditText name = (EditText) screen.findViewById(R.id.editTextName);
		((EditText) screen.findViewById(R.id.editTextKennzeichen)).setText("HB-AM 123");

		ShiftStart.press(screen, screen.getString(R.string.OK));
		assertEquals("Bitte Name eingeben!", name.getError().toString());
		((EditText) screen.findViewById(R.id.editTextTournummer)).setText("T17");
		name.setText("Erika Muster");
		ShiftStart.press(screen, screen.getString(R.string.OK));
		ShiftStart.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Fahrer Erika Muster ist gesperrt"));
		assertFalse(screen.isFinishing());

		// an answer without a known result closes the wait and shows the error; the driver stays on the screen
		csdUrl("http://127.0.0.1:" + port + "/GetOpenOrdersBySourcetyp/csd");
		AppSettings.loadDefaults();
		name.setText("Max Muster");
		ShiftStart.press(screen, screen.getString(R.string.OK));
		ShiftStart.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		assertEquals(screen.getString(R.string.Fehler), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
		csdUrl("http://127.0.0.1:" + port + "/csd/anmeldung");
		AppSettings.loadDefaults();

		ShiftStart.press(screen, screen.getString(R.string.OK));
		ShiftStart.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(frame).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(GlobalApp.isLoggedIn());
		assertEquals("Max Muster / HB-AM 123 / T17", driver.getSelectedItem());
		assertTrue(ShiftStart.sent("$AISDRVLOGIN#").startsWith("$AISDRVLOGIN#1#"));
	}
}
