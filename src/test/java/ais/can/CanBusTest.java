package ais.can;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.tools.CanBox;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.MainFrame;

/** The CAN jobs, with the stand-in box on the app's Bluetooth path, started as ModuleManager starts them. */
@RunWith(RobolectricTestRunner.class)
public class CanBusTest {

	static final String CARD = "DF00029318503000";
	CanBox box;

	static void write(String name, String xml) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
	}

	/** Waits for the condition while the main looper runs what the app's threads post to it. */
	static boolean await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** All that is queued for the server, one message a line. */
	static String queued() throws Exception {
		StringBuilder all = new StringBuilder();
		File[] files = new File(MessageQueue.getInstance().getStoragePath()).listFiles();
		if (files != null)
			for (File f : files)
				all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1)).append('\n');
		return all.toString();
	}

	static Callable<Boolean> queues(final String text) {
		return () -> queued().contains(text);
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		JobDatabase.database = null;
		MessageQueue.getInstance().clearAll();
	}

	/** The app's config with the box switched on, the CAN config, and a box as the phone knows it. */
	void configure(String app, String can, boolean bonded) throws Exception {
		write(AppSettings.getInstance().getConfigFileName(), "<root><canbus>1</canbus><candata>1</candata>" + app + "</root>");
		AppSettings.loadDefaults();
		write("ais-mobile-can.xml", "<settings><userawlogging>0</userawlogging>" + can + "</settings>");
		CanParameters.init();
		CanParameters.reloadConfigs();
		box = new CanBox("SQ_4711", "00:11:22:33:44:55", bonded);
		box.start();
	}

	/** The box paired (as the CAN screens' pairing does for a bonded one) and the CAN module started. */
	void startCan() throws Exception {
		AppUtils.startBluetoothPairing(box.name, null);
		assertEquals(box.address, SettingsStore.getInstance().getCanAddress());
		assertTrue(ModuleManager.getInstance().startCan());
	}

	@After
	public void tearDown() throws Exception {
		Thread bus = (Thread) ModuleManager.getInstance().getCanBus();
		ModuleManager.getInstance().stopCan(true);
		if (bus != null)
			bus.join(20000);
		if (box != null)
			box.stop();
	}

	@Test
	public void theDashboardShowsSpeedOdometerAndDriverFromTheBox() throws Exception {
		configure("", "", true);
		ContentValues driver = new ContentValues();
		driver.put("DriverID", "17");
		driver.put("Name", "Max Muster");
		driver.put("Fahrerkarteid", CARD);
		JobDatabase.insertRow("Driver", driver);
		box.speed = 54;
		box.rpm = 1200;
		box.ws1 = 3;
		box.driver1 = CARD;
		startCan();
		final MainFrame frame = Robolectric.buildActivity(MainFrame.class).setup().get();

		assertTrue(await(() -> "54 km/h".equals(text(frame, R.id.TextViewSpeed)), 40000));
		assertEquals("123456 km", text(frame, R.id.TextViewKM));
		assertTrue(text(frame, R.id.TextViewDriver).startsWith("Max Muster"));
		assertTrue(queued().contains("$FMSEVT#DRV#65400#"));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
