package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.tools.GlobalApp;
import de.AMSMobileDemo.R;

/** Job 7: with CSD login, the driver signs on for his tour at the web service whose URL the config gives. */
@RunWith(RobolectricTestRunner.class)
public class CsdLoginTest {

	@Test
	public void theWebServiceGrantsTheTourAndRefusesABlockedDriver() throws Exception {
		int port = ShiftStart.standIn(0, "--refuse", "Erika Muster");
		ShiftStart.config("<driverloginenabled>1</driverloginenabled><csdlogin>1</csdlogin>"
				+ "<webserviceurl>http://127.0.0.1:" + port + "/csd/anmeldung</webserviceurl>");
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

		name.setText("Max Muster");
		ShiftStart.press(screen, screen.getString(R.string.OK));
		ShiftStart.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(frame).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		assertTrue(GlobalApp.isLoggedIn());
		assertEquals("Max Muster / HB-AM 123 / T17", driver.getSelectedItem());
		assertTrue(ShiftStart.sent("$AISDRVLOGIN#").startsWith("$AISDRVLOGIN#1#"));
	}
}
