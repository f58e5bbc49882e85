package app2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ais.report.ReportPrinter2;

/** The report's driver name: the logged-in driver's (GlobalApp.isLoggedIn) or the one SettingsStore keeps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	@Test
	public void theReportNamesTheLoggedInDriverElseTheStoredOne() throws Exception {
		File config = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write("<root><drivernamefromlogin>1</drivernamefromlogin><drivernamefromstore>1</drivernamefromstore></root>".getBytes("UTF-8"));
		out.close();
		AppSettings.loadDefaults();

		SettingsStore.getInstance().setDriver("", "");
		assertEquals("", ReportPrinter2.getDriverName());
		SettingsStore.getInstance().setDriver("Meier", "4711");
		assertEquals("Meier", ReportPrinter2.getDriverName());

		RuntimeEnvironment.getApplication().getSharedPreferences("MainFrame", Context.MODE_PRIVATE).edit()
				.putString("angemeldet", "1").putString("Drivername", "Schulz").commit();
		assertEquals("Schulz", ReportPrinter2.getDriverName());
	}
}
