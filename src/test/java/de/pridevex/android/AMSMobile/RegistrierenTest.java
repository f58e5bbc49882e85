package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.tools.GlobalApp;
import app2.AppSettings;
import de.AMSMobileDemo.R;

/** Job 3: the demo build asks for e-mail and plate once and signs the device up at signup.example. */
@RunWith(RobolectricTestRunner.class)
public class RegistrierenTest {

	/** The sign-up host is this machine, where the web services' stand-in answers on port 80 (README). */
	@BeforeClass
	public static void signUpHostIsThisMachine() throws Exception {
		File hosts = File.createTempFile("hosts", "");
		Files.write(hosts.toPath(), "127.0.0.1 signup.example fcm-backend.example\n".getBytes("UTF-8"));
		System.setProperty("jdk.net.hosts.file", hosts.getPath());
	}

	@Test
	public void theDemoSignsUpWithAValidAddressAndPlate() throws Exception {
		ShiftStart.standIn(80);
		ShiftStart.config("<registrationid>R-17</registrationid>");
		AppSettings.demoMode = true;
		MainFrame frame = ShiftStart.mainFrame();
		Intent started = shadowOf(frame).getNextStartedActivity();
		assertEquals(Registrieren.class.getName(), started.getComponent().getClassName());
		Registrieren screen = Robolectric.buildActivity(Registrieren.class, started).setup().get();
		EditText mail = (EditText) screen.findViewById(R.id.editTextEmail);
		EditText plate = (EditText) screen.findViewById(R.id.editTextKennzeichen);

		mail.setText("max.muster@spedition");
		ShiftStart.press(screen, "Registrieren");
		assertEquals("Email Adresse ung\u00fcltig!", mail.getError().toString());
		mail.setText("max.muster@spedition-muster.de");
		ShiftStart.press(screen, "Registrieren");
		assertEquals("Bitte Kennzeichen eingeben!", plate.getError().toString());
		plate.setText("HB-AM 123");
		ShiftStart.press(screen, "Registrieren");
		assertTrue(screen.isFinishing());
		ShiftStart.until(() -> GlobalApp.appContext.getSharedPreferences("MainFrame", 0).getBoolean("REGISTRIERT", false));
		assertTrue(GlobalApp.appContext.getSharedPreferences("MainFrame", 0).getBoolean("REGISTRIERT", false));
	}
}
