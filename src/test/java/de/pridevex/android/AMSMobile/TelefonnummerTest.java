package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

import ais.outbound.RestartTask;
import app.database.JobDatabase;
import app.tools.GlobalApp;
import app2.AppUtils;
import de.AMSMobileDemo.R;

/** Job 4: in start mode 5 the driver gives the device's phone number, which must be one the server allows. */
@RunWith(RobolectricTestRunner.class)
public class TelefonnummerTest {

	/** The app restarts once the number is taken: RestartTask sets an alarm and ends the process, which is only noted here. */
	static final class NoExit extends SecurityManager {
		volatile boolean restart;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : Thread.currentThread().getStackTrace())
				if (e.getClassName().equals(RestartTask.class.getName())) {
					restart = true;
					throw new SecurityException("Neustart");
				}
		}
	}

	@Test
	public void onlyAnAllowedNumberIsTakenAndTheAppRestarts() throws Exception {
		ShiftStart.config("");
		AppUtils.startMode = 5;
		ShiftStart.mainFrame();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Telefonnummer.class.getName(), started.getComponent().getClassName());
		JobDatabase.execSql("insert into allowedtelnr (tel) values ('0421 123456')");
		Telefonnummer screen = Robolectric.buildActivity(Telefonnummer.class, started).setup().get();
		EditText number = (EditText) screen.findViewById(R.id.EditTextTelnr);

		number.setText("0421 999");
		ShiftStart.press(screen, screen.getString(R.string.OK));
		ShiftStart.until(() -> number.getCurrentTextColor() == Color.RED);
		assertEquals(Color.RED, number.getCurrentTextColor());

		NoExit exit = new NoExit();
		System.setSecurityManager(exit);
		try {
			number.setText("0421-123456");
			ShiftStart.press(screen, screen.getString(R.string.OK));
			ShiftStart.until(screen::isFinishing);
			assertEquals("0421-123456", PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext).getString("TelNr", null));
			ShiftStart.until(() -> exit.restart);
			assertTrue(exit.restart);
			Intent restart = shadowOf(shadowOf((AlarmManager) GlobalApp.appContext.getSystemService(Context.ALARM_SERVICE))
					.getNextScheduledAlarm().operation).getSavedIntent();
			assertEquals(Intent.ACTION_MAIN, restart.getAction());
			assertTrue(restart.getBooleanExtra("REBOOT", false));
		} finally {
			System.setSecurityManager(null);
		}
	}
}
