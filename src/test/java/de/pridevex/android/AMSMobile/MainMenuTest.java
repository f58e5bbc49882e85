package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.database.JobDatabase;
import app.tools.AisListener;
import app.tools.GlobalApp;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import de.AMSMobileDemo.R;

/** Jobs 40, 41 and 44 from the main screen's menu: home closing, training mode, leaving the app and its update. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	MainFrame main;

	@Before
	public void started() throws Exception {
		RunningApp.start();
	}

	private static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeClosingReportsEveryJobAndKeepsTheUndeliveredForUnloading() {
		RunningApp.setting("homeclosingoption", "1");
		RunningApp.setting("homeclosingmode", "1");
		RunningApp.setting("homeclosingstatus", "30500");
		RunningApp.setting("homeclosingunloadstatus", "30501");
		RunningApp.setting("entladungenabled", "1");
		RunningApp.setting("alnerixenabled", "1");
		AuftraegeTest.job("M1", 10, "Spedition Muster", "Hafenstrasse 12", "Lager Nord", 1);
		AuftraegeTest.job("M2", 20, "Lager Nord", "Nordweg 1", "Baumarkt Sued", 2);
		JobDatabase.execSql("update job set beladung = 1 where MessageNummer = 'M2'");
		main = RunningApp.mainFrame();

		RunningApp.menu(main, main.getString(R.string.Homeabschluss));
		yes();

		java.util.List<String> sent = RunningApp.queued();
		assertTrue(sent.toString(), sent.get(0).contains("$AISSOJ#0000#M1##30501#Homeabschluss#"));
		assertTrue(sent.get(1).contains("$AISSOJ#0000#M1##30500#Homeabschluss#"));
		assertTrue(sent.get(2).contains("$AISSOJ#0000#M2##30500#Homeabschluss#"));
		assertEquals(1, JobDatabase.getIntFromSql("select entladung from job where MessageNummer = 'E_M1'"));
		assertEquals(0, JobDatabase.getIntFromSql("select count(*) from job where MessageNummer = 'M2'"));
		Intent payment = shadowOf(main).getNextStartedActivity();
		assertEquals(AlnerixActivity.class.getName(), payment.getComponent().getClassName());
		assertTrue(payment.getBooleanExtra("EndOfTour", false));
	}

	@Test
	public void twoHoursIntoTrainingTheReminderComesUp() throws Exception {
		RunningApp.setting("trainingallowed", "1");
		main = RunningApp.mainFrame();
		RunningApp.menu(main, main.getString(R.string.Schulungsmodus));
		yes();
		long start = SettingsStore.getInstance().getLongValue("Schulungstart");
		assertTrue(Math.abs(AppUtils.getInstance().getTimestamp() - start) < 5);
		// what the app's listener checks every two minutes
		java.lang.reflect.Method check = AisListener.class.getDeclaredMethod("checkTrainingMode");
		check.setAccessible(true);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		check.invoke(AisListener.getInstance());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// the clock two hours on
		SettingsStore.getInstance().setLongValue("Schulungstart", start - 7201);
		check.invoke(AisListener.getInstance());
		Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AisPopup.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getBooleanExtra("Schulungsmodus", false));
	}

	@Test
	public void trainingModeRunsOnItsOwnDriversAndLeavesNothingBehind() {
		RunningApp.setting("trainingallowed", "1");
		main = RunningApp.mainFrame();

		RunningApp.menu(main, main.getString(R.string.Schulungsmodus));
		yes();
		assertTrue(AppSettings.getInstance().isTrainingActive());
		assertTrue(RunningApp.queued("$AISLSM#").matches("\\$AISLSM#0000#Schulungsmodus#13002#\\d{14}#1##.*"));
		assertTrue(main.getTitle().toString().startsWith("Schulungsmodus "));
		assertEquals("Fahrer Schulung", JobDatabase.queryString("select Name from Driver where DriverID = 'schulung'"));
		assertEquals(1, JobDatabase.getIntFromSql("select count(*) from carriers where kennzeichen = 'schulung'"));
		// the truck's statuses are not for training
		main.OnClickLKW(null);
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		RunningApp.menu(main, main.getString(R.string.Schulungsmodus));
		yes();
		assertFalse(AppSettings.getInstance().isTrainingActive());
		assertEquals(0, JobDatabase.getIntFromSql("select count(*) from Driver"));
		assertEquals(0, JobDatabase.getIntFromSql("select count(*) from carriers"));
		assertTrue(RunningApp.queued("$AISLSM#").matches("\\$AISLSM#0000#Schulungsmodus#13002#\\d{14}#0##.*"));
	}

	@Test
	public void anotherAppIsStartedAndTheServerHearsThatThisOneEnded() {
		RunningApp.setting("startpackageenabled", "1");
		RunningApp.setting("startpackage", "com.example.scanner,1");
		RunningApp.setting("startpackagecaption", "Scanner");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.scanner");
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.example.scanner";
		scanner.activityInfo.name = "com.example.scanner.Start";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, scanner);
		main = RunningApp.mainFrame();

		RunningApp.menu(main, "Scanner");

		assertEquals(new ComponentName("com.example.scanner", "com.example.scanner.Start"), shadowOf(main).getNextStartedActivity().getComponent());
		assertTrue(RunningApp.queued("$AISEVT#").matches("(?s)\\$AISEVT#0#5#\\d\\d:\\d\\d(:\\d\\d)? : App beendet, Programm gestartet:\\[com.example.scanner\\]#.*"));
		assertTrue(main.isFinishing());
		assertTrue(GlobalApp.terminating);
	}

	@Test
	public void exitEndsTheAppAndItsServerLink() {
		main = RunningApp.mainFrame();

		RunningApp.menu(main, "Beenden");

		assertTrue(main.isFinishing());
		assertTrue(ModuleManager.getInstance().isSuspended());
		assertTrue(SettingsStore.getInstance().wasAppStoppedProperly());
	}

	@Test
	public void aDownloadedUpdateIsOfferedAndHandedToTheInstaller() {
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/ams.apk");
		apk.getParentFile().mkdirs();
		SettingsStore.getInstance().setLongValue("androidupdateid", 17);
		SettingsStore.getInstance().setStringValue("android_uri", "file://" + apk.getAbsolutePath());
		SettingsStore.getInstance().setIntValue("android_versionnew", 999);
		main = RunningApp.mainFrame();

		View update = main.findViewById(R.id.buttonUpdate);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		assertEquals("content", install.getData().getScheme());
		assertTrue(RunningApp.queued("InstallUpdate:").contains(apk.getAbsolutePath()));
	}
}
