package app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import ais.can.CanParameters;
import app.database.JobDatabase;

/** The CAN settings file, read through ConfigFileReader: keys, values and attributes. */
@RunWith(RobolectricTestRunner.class)
public class CanConfigFileTest {

	private static void write(String name, String xml) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void theCanSettingsFileGivesKeysValuesAndAttributes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		write("ais-mobile-can.xml", "<settings><useevents>0</useevents><fuelthres>35</fuelthres>"
				+ "<canevent id=\"7\" duration=\"60\" type=\"2\">$X#</canevent><usepto>true</usepto></settings>");
		CanParameters.init();
		CanParameters.reloadConfigs();

		assertFalse(CanParameters.isUseEvents());
		assertEquals(35, CanParameters.getFuelThres());
		assertTrue(JobDatabase.hasCanEventType(2));
	}
}
