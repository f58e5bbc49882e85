package app.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import app2.AppSettings;

/** The configuration is read again and applied when ais:center reports new checksums (IntentReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncerTest {

	private static void writeConfig(String xml) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void syncReadsTheChangedFileAndAppliesIt() throws Exception {
		writeConfig("<root><finishtextmode>0</finishtextmode></root>");
		new ConfigSyncer().syncConfig();
		assertFalse(AppSettings.finishTextMode);

		writeConfig("<root><finishtextmode>1</finishtextmode></root>");
		new ConfigSyncer().syncConfig();
		assertTrue(AppSettings.finishTextMode);
	}
}
