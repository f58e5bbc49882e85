package ais.can.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.CanStatus2;
import ais.can.FmsParser;
import ais.outbound.MessageQueue;
import app.database.JobDatabase;

/** Trip statistics from a drive's frames, as the frame listeners get them, to the $AISFMS3 record for the server. */
@RunWith(RobolectricTestRunner.class)
public class FmsTripTrackerTest {

	/** One frame of the drive, parsed from the box's lines as CanParser fills its frames. */
	static CanStatus2 frame(int ts, double odometer, double fuel, int rpm, boolean brake) {
		CanStatus2 status = new CanStatus2();
		status.reset(ts);
		FmsParser.parseLine(String.format(Locale.ROOT, "$FMS1,%.1f,%.2f,2411.8,60.0,%d,40,0,30.0,%d,0,0,0,60.0,86,1.2,7200,0,0,0,42000",
				odometer, fuel, rpm, brake ? 1 : 0), status);
		FmsParser.parseLine("$FMS2,WDB9634031L123456,HB-AM 1234,40,6,14.25,12,30,20,0,0", status);
		FmsParser.parseLine("$FMS3,1,3,0,0,1,0,3,0,0,0,0,0,60.0,DF00029318503000,0000000000000000", status);
		FmsParser.parseLine("$FMS4,0,3600,1800,12,0,0.0,0,0,0,0,600,0,0,0,240", status);
		return status;
	}

	static int word(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
	}

	/** The $AISFMS3 message queued for the server, from its header on, or null. */
	static String queuedFms3() throws Exception {
		String sent = null;
		for (File f : new File(MessageQueue.getInstance().getStoragePath()).listFiles()) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			if (text.contains("$AISFMS3#"))
				sent = text.substring(text.indexOf("$AISFMS3#"));
		}
		return sent;
	}

	@Test
	public void aDriveGivesOneRecordOfDistanceFuelTimeAndDrivingStyle() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		File config = new File(Environment.getExternalStorageDirectory(), "ais-mobile-can.xml");
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write("<settings><maxcaninfomerge>10</maxcaninfomerge><maxcaninfosend>1</maxcaninfosend></settings>".getBytes("UTF-8"));
		out.close();
		CanParameters.init();
		CanParameters.reloadConfigs();
		CanPrefs.init();
		CanPrefs.resetCollecting();
		MessageQueue.getInstance().clearAll();

		// engine on: the first frame is the baseline, five more settle the road state (over 55 km/h),
		// then eleven samples, one of them braking and one at 1700 rpm, fill the record
		FmsTripTracker tracker = new FmsTripTracker();
		int start = 1749893400;
		for (int i = 0; i <= 16; i++)
			tracker.onFrame(1, frame(start + 5 * i, 2100.0 + 0.5 * i, 15000.0 + 0.25 * i, i == 12 ? 1700 : 1500, i == 10));

		String sent = queuedFms3();
		assertTrue(sent != null);
		String[] head = sent.split("#", 4);
		assertEquals("88", head[2]);
		// the new record is the last of those sent together
		int at = head[0].length() + head[1].length() + head[2].length() + 3 + 88 * (Integer.parseInt(head[1]) - 1);
		byte[] record = sent.substring(at, at + 88).getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(1700, word(record, 4)); // rpm max
		assertEquals(1500, word(record, 6)); // rpm min
		assertEquals(5, word(record, 8)); // braking time
		assertEquals(1, word(record, 14)); // brakings
		assertEquals(55, word(record, 38)); // time at medium speed
		assertEquals(80, word(record, 52)); // duration
		assertEquals(4, word(record, 54)); // fuel used
		assertEquals(8, word(record, 56)); // distance
	}

	@Test
	public void recordsStoredBeforeARestartAreSentAsTheHeaderCountsThem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		CanParameters.init();
		CanPrefs.init();
		MessageQueue.getInstance().clearAll();
		// one record that addCanInfo kept in the preferences before the app stopped
		ais.can.SensorFrame stored = new ais.can.SensorFrame();
		stored.distance = 8;
		stored.startTime = 1749893400;
		stored.driver = "DF00029318503000";
		CanPrefs.setString("ci0", ais.can.CanParser.getInstance().toText(stored));
		CanPrefs.setString("caninfotrigger", "T");

		CanPrefs.sendCollected();

		String sent = queuedFms3();
		assertTrue(sent != null);
		assertTrue(sent.startsWith("$AISFMS3#1#88#"));
		int at = "$AISFMS3#1#88#".length();
		assertEquals(8, word(sent.substring(at, at + 88).getBytes(StandardCharsets.ISO_8859_1), 56)); // distance
		// the trailer follows the one record that the header counts
		assertEquals("#0#T#", sent.substring(at + 88, at + 93));
	}
}
