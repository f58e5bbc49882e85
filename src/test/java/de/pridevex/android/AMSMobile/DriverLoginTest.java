package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.JobDatabase;
import app.tools.GlobalApp;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Jobs 6 and 8: the driver logs in with his personnel number, gives the odometer reading, and logs off. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the app starts in the first

public class DriverLoginTest {

	static void tap(Spinner spinner) {
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShiftStart.idle();
	}

	@Test
	public void aDriverLogsInWithHisNumberGivesTheKilometresAndLogsOff() throws Exception {
		ShiftStart.config("<driverloginenabled>1</driverloginenabled><manualdriverinputallowed>1</manualdriverinputallowed>"
				+ "<odometerrequired>1</odometerrequired><checklkwstateonlogin>3</checklkwstateonlogin>");
		MainFrame frame = ShiftStart.mainFrame();
		JobDatabase.execSql("insert into Driver (DriverID, Name) values ('4711', 'Max Muster')");
		JobDatabase.execSql("insert into LKWStatus (ID, svText, statusgesetzt) values (3, 'Arbeitszeit', 0)");
		Spinner driver = (Spinner) frame.findViewById(R.id.SpinnerFahreranmeldung);

		tap(driver);
		frame.personalNrInput.setText("4712");
		ok();
		assertEquals(frame.getString(R.string.FahrerNichtGefunden), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(ShiftStart.queued().toString().contains("$AISDRVLOGIN"));

		tap(driver);
		frame.personalNrInput.setText("4711");
		ok();
		assertTrue(GlobalApp.isLoggedIn());
		assertEquals("Max Muster", driver.getSelectedItem());
		assertTrue(ShiftStart.sent("$AISDRVLOGIN#").startsWith("$AISDRVLOGIN#4711#"));
		assertTrue(ShiftStart.sent("$AISLSM#").matches("\\$AISLSM#0000#Arbeitszeit#3#\\d{14}#1##"));

		Intent odometer = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(DialogOdometer.class.getName(), odometer.getComponent().getClassName());
		DialogOdometer dialog = Robolectric.buildActivity(DialogOdometer.class, odometer).setup().get();
		((EditText) dialog.findViewById(R.id.EditTextDialogActivity)).setText("123456");
		dialog.findViewById(R.id.ButtonDialog01).performClick();
		assertTrue(dialog.isFinishing());
		shadowOf(frame).receiveResult(odometer, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals("$AISSKM#123456#0#", ShiftStart.sent("$AISSKM#").substring(0, 17));
		assertEquals("123456 km", ((android.widget.TextView) frame.findViewById(R.id.TextViewKM)).getText().toString());

		tap(driver);
		ok();
		Intent logoff = shadowOf(frame).getNextStartedActivityForResult().intent;
		DialogOdometer second = Robolectric.buildActivity(DialogOdometer.class, logoff).setup().get();
		((EditText) second.findViewById(R.id.EditTextDialogActivity)).setText("123500");
		second.findViewById(R.id.ButtonDialog01).performClick();
		shadowOf(frame).receiveResult(logoff, Activity.RESULT_OK, shadowOf(second).getResultIntent());
		assertFalse(GlobalApp.isLoggedIn());
		assertEquals(frame.getString(R.string.BitteAnmelden), driver.getSelectedItem());
		assertTrue(ShiftStart.queued().toString().contains("$AISDRVLOGIN##"));
	}

	@Test
	public void anOdometerReadingThatDoesNotFitInMetresIsRefused() {
		Intent intent = new Intent(GlobalApp.appContext, DialogOdometer.class).putExtra("Title", "km").putExtra("Button1", "OK")
				.putExtra("TextBoxOn", "1").putExtra("Fahreranmeldung", true);
		DialogOdometer dialog = Robolectric.buildActivity(DialogOdometer.class, intent).setup().get();
		EditText km = (EditText) dialog.findViewById(R.id.EditTextDialogActivity);

		dialog.findViewById(R.id.ButtonDialog01).performClick();
		assertEquals(dialog.getString(R.string.BitteKilometerEingeben), ShadowToast.getTextOfLatestToast());
		km.setText("2147484");
		dialog.findViewById(R.id.ButtonDialog01).performClick();
		assertEquals(dialog.getString(R.string.WertZuGross), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
	}
}
