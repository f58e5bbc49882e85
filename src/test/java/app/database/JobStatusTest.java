package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import app2.AppSettings;
import de.pridevex.android.AMSMobile.Zustellstatus;

/** A job's final status, as Zustellstatus.finishJobStatus hands it to JobDatabase (Robolectric's SQLite). */
@RunWith(RobolectricTestRunner.class)
public class JobStatusTest {

	@Before
	public void setUp() throws Exception {
		File config = new File(Environment.getExternalStorageDirectory(), AppSettings.getInstance().getConfigFileName());
		config.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(config);
		out.write("<root><reappearable>30100</reappearable></root>".getBytes("UTF-8"));
		out.close();
		AppSettings.loadDefaults();
		JobDatabase.deleteAllJobs();
		addJob("4711", 3, null);
		addJob("4712", 4, null);
		addJob("4713", 5, 1);
	}

	private static void addJob(String msgNo, int pos, Integer reappearable) {
		ContentValues cv = new ContentValues();
		cv.put("MessageNummer", msgNo);
		cv.put("typ", 10);
		cv.put("pos", pos);
		cv.put("viewed", 0);
		cv.put("wiedereinblendbar", reappearable);
		JobDatabase.insertRow("job", cv);
	}

	private static boolean exists(String msgNo) {
		QueryResult result = JobDatabase.queryRaw("select MessageNummer from job where MessageNummer = ?", new String[] { msgNo });
		boolean found = result.moveToFirst() && msgNo.equals(result.getStringAt(0));
		result.close();
		return found;
	}

	@Test
	public void aReappearableStatusKeepsTheJobWithItsStatusAnyOtherFinishesIt() {
		assertEquals(0, JobDatabase.getJobStartState("4711"));
		assertEquals(3, JobDatabase.getJobSequence("4711"));

		Zustellstatus.finishJobStatus("4711", 30100, false);
		assertTrue(exists("4711"));
		assertEquals(30100, JobDatabase.getJobStartState("4711"));

		Zustellstatus.finishJobStatus("4712", 30200, false);
		assertFalse(exists("4712"));
	}

	@Test
	public void aJobMarkedReappearableStaysWhateverItsStatus() {
		Zustellstatus.finishJobStatus("4713", 30200, false);
		assertTrue(exists("4713"));
		assertEquals(30200, JobDatabase.getJobStartState("4713"));
		assertEquals(-1, JobDatabase.getJobSequence("4799"));
	}

	@Test
	public void openingAJobMarksItViewedSoItCountsAsPending() {
		ContentValues cv = new ContentValues();
		cv.put("TourAuftrag", 1);
		JobDatabase.updateRows("job", cv, "MessageNummer = '4711'");
		int before = JobDatabase.countPendingJobs();
		JobDatabase.markJobOpened("4711", 1);
		assertEquals(before + 1, JobDatabase.countPendingJobs());
	}
}
