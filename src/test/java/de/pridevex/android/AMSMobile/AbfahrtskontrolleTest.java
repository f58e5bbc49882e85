package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import app.database.JobDatabase;
import app2.SettingsStore;
import de.AMSMobileDemo.R;

/** Job 10: the departure check that the checklist on external storage asks for at login, with a photo of a fault. */
@RunWith(RobolectricTestRunner.class)
public class AbfahrtskontrolleTest {

	static View find(Activity screen, String description) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.get(0);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theDriverChecksTheVehicleAtLoginAndAFaultNeedsAPhoto() throws Exception {
		ShiftStart.config("<driverloginenabled>1</driverloginenabled><manualdriverinputallowed>1</manualdriverinputallowed>"
				+ "<photoenabled>1</photoenabled><fakephoto>1</fakephoto>");
		Files.write(new File(Environment.getExternalStorageDirectory(), "Abfahrtskontrolle.xml").toPath(),
				("<root><status id=\"1\" name=\"Reifen\"><fa>true</fa><negativfoto>true</negativfoto></status>"
						+ "<status id=\"2\" name=\"Licht\"><tage>1</tage><bemerkung zwang=\"1\">true</bemerkung></status>"
						+ "<status id=\"3\" name=\"Bremsen\"><km>500</km></status></root>").getBytes("UTF-8"));
		MainFrame frame = ShiftStart.mainFrame();
		shadowOf(frame.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		JobDatabase.execSql("insert into Driver (DriverID, Name) values ('4711', 'Max Muster')");
		((Spinner) frame.findViewById(R.id.SpinnerFahreranmeldung)).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		frame.personalNrInput.setText("4711");
		DriverLoginTest.ok();
		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(Abfahrtskontrolle.class.getName(), started.getComponent().getClassName());
		Abfahrtskontrolle screen = Robolectric.buildActivity(Abfahrtskontrolle.class, started).setup().get();
		assertEquals(2, screen.entries.size());

		find(screen, "btri_Reifen").performClick();
		find(screen, "btri_Reifen").performClick();
		find(screen, "btri_Licht").performClick();
		ShiftStart.press(screen, screen.getString(R.string.OK));
		assertEquals(screen.getString(R.string.BitteFoto), message());
		// the fake camera's picture
		FileOutputStream picture = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "fakefoto.jpg"));
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
		picture.close();
		find(screen, "btnFoto_Abfkon").performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		fakefotoactivity photo = Robolectric.buildActivity(fakefotoactivity.class, camera.intent).setup().get();
		shadowOf(screen).receiveResult(camera.intent, shadowOf(photo).getResultCode(), null);
		ShiftStart.press(screen, screen.getString(R.string.OK));
		assertEquals(screen.getString(R.string.BitteBemerkung), message());
		((EditText) find(screen, "et_Licht")).setText("Abblendlicht #2 links");
		ShiftStart.press(screen, screen.getString(R.string.OK));

		assertTrue(screen.isFinishing());
		assertTrue(ShiftStart.sent("$ABFKON#").matches("\\$ABFKON#\\d{14}#1=2\\|\\|[A-Za-z0-9+/=\\n]+\\|;2=1\\|Abblendlicht  2 links\\|#.*"));

		// a checked item is due again once its days have passed, an unchecked one after its kilometres
		SettingsStore.getInstance().setKm(501 * 1000);
		Abfahrtskontrolle later = Robolectric.buildActivity(Abfahrtskontrolle.class).setup().get();
		assertEquals(1, later.entries.size());
		assertEquals("3", later.entries.get(0).get("id"));
	}
}
