package de.pridevex.android.AMSMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import ais.can.CanParameters;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.tools.EncodedBytes;
import app.database.JobDatabase;
import app.tools.CanBox;
import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import de.AMSMobileDemo.R;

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

		assertTrue(await(() -> "54 km/h".equals(text(frame, R.id.TextViewSpeed)), 60000));
		assertEquals("123456 km", text(frame, R.id.TextViewKM));
		assertTrue(text(frame, R.id.TextViewDriver).startsWith("Max Muster"));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first view under root that is a TextView with this text. */
	static TextView find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static String str(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void theCanInfoScreenShowsWhatTheBoxAnswersAndSendsTheCanTest() throws Exception {
		configure("<developermode>1</developermode>", "", true);
		box.speed = 40;
		box.rpm = 900;
		box.driver1 = CARD;
		startCan();
		ActivityController<CanInfo> controller = Robolectric.buildActivity(CanInfo.class).setup();
		final CanInfo screen = controller.get();

		// the first frame has the screen ask the box for its versions
		assertTrue(await(() -> box.serial.equals(str(screen.serialNumberView)) && str(screen.tachoKView).length() > 0, 60000));
		assertEquals(box.firmware, str(screen.firmwareView));
		assertEquals(box.license, str(screen.licenseView));
		assertTrue(str(screen.tachoKView).startsWith("TachoK,1,8,0,1,"));

		((Button) find(screen.getWindow().getDecorView(), "Setze auf 250KB")).performClick();
		assertNotNull(box.awaitReceived("SETFG,,,,301,", 30000));
		((Button) find(screen.getWindow().getDecorView(), "Frage Baudrate ab")).performClick();
		assertTrue(await(() -> "250kB".equals(str(screen.speedView)), 30000));

		screen.sendTestButton.performClick();
		String test = queued();
		assertTrue(test, test.contains("#SQ10452;FW2.14;DCF-3.1;TachoK,1,8,0,1,512,;#"));
		assertTrue(test, test.contains("$CANTEST#DRV1=1;CARD1=1;"));
		controller.pause();
	}

	@Test
	public void theCanSettingsScreenListsTheParametersOfTheRunningBus() throws Exception {
		configure("", "<fuelthres>35</fuelthres>", true);
		startCan();
		CANbusSettings screen = Robolectric.buildActivity(CANbusSettings.class).setup().get();

		TextView label = find(screen.getWindow().getDecorView(), "fuelthres");
		assertNotNull(label);
		assertEquals("35", str((TextView) ((ViewGroup) label.getParent()).getChildAt(1)));
	}

	@Test
	public void aBondedBoxCanBePairedAgain() throws Exception {
		configure("", "", true);
		final java.util.List<Integer> codes = new java.util.ArrayList<Integer>();
		AppUtils.startBluetoothPairing(box.name, (tag, code) -> codes.add(code));
		AppUtils.startBluetoothPairing(box.name, (tag, code) -> codes.add(code));
		assertEquals("[1, 1]", codes.toString());
	}

	@Test
	public void pairingFindsTheBoxSetsItsPinAndReportsItToTheServer() throws Exception {
		configure("<developermode>1</developermode>", "", false);
		SettingsStore.getInstance().clearCanCredentials();
		ActivityController<CanInfo> controller = Robolectric.buildActivity(CanInfo.class).setup();
		final CanInfo screen = controller.get();

		((Button) find(screen.getWindow().getDecorView(), "BluetoothSuche")).performClick();
		assertTrue(await(() -> screen.btNames.contains(box.name), 30000));
		screen.btDeviceSpinner.setSelection(screen.btNames.indexOf(box.name));
		assertTrue(await(() -> box.address.equals(SettingsStore.getInstance().getCanAddress()), 30000));
		assertEquals(box.name, SettingsStore.getInstance().getCanName());
		assertTrue(await(queues("$PAIRCAN#OK#SQ_4711|00:11:22:33:44:55#"), 30000));
		controller.pause();
	}

	@Test
	public void aDrivingMinuteSetsTheDrivingStatusAndStandingStillOpensTheStatusCheck() throws Exception {
		configure("", "<lkwstatuscheck gruppe=\"Fahrt\" statusid_fahren=\"5\" statusid_stau=\"6\">1</lkwstatuscheck>", true);
		for (int id = 5; id <= 6; id++) {
			ContentValues status = new ContentValues();
			status.put("ID", id);
			status.put("svText", id == 5 ? "Fahren" : "Stau");
			status.put("typ", 1);
			status.put("gruppe", "Fahrt");
			JobDatabase.insertRow("LKWStatus", status);
		}
		box.period = 50;
		box.speed = 60;
		box.rpm = 1400;
		box.ws1 = 3;
		box.driver1 = CARD;
		startCan();

		assertTrue(await(() -> JobDatabase.queryInt("select count(*) from LKWStatus where ID = 5 and statusgesetzt = 1", null) == 1, 60000));
		assertTrue(queued().contains("$FMSEVT#WS1#"));

		box.speed = 0;
		box.rpm = 0;
		box.ws1 = 0;
		assertTrue(await(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return started != null && LKWStatusCheckJCL.class.getName().equals(started.getComponent().getClassName());
		}, 60000));
		assertEquals(0, JobDatabase.queryInt("select count(*) from LKWStatus where ID = 5 and statusgesetzt = 1", null));
	}

	@Test
	public void inCrcFramingTheBoxAnswersTheRtdTestMessageAndADownloadTicketNeedsItsRtdLicence() throws Exception {
		configure("<developermode>1</developermode>", "<usecrc>1</usecrc><usertdlocal>1</usertdlocal>", true);
		box.license = "FLEX_SQ";
		startCan();
		ActivityController<CanInfo> controller = Robolectric.buildActivity(CanInfo.class).setup();
		final CanInfo screen = controller.get();
		assertTrue(await(() -> "Falsche Lizenz".equals(str(screen.rtdSettingsView)), 60000));

		((Button) find(screen.getWindow().getDecorView(), "Teste RTD-Nachricht")).performClick();
		assertTrue(await(() -> "24532C7101018009".equals(str(screen.rtdResponseView)), 30000));

		// the server's download ticket, received as a text frame that the app hands on to the bus
		int now = AppUtils.getInstance().getTimestamp();
		byte[] frame = new DataMessage("SRV", EncodedBytes.fromLatin1("$AISPTM#11#0000#$CAN_STARTRTD#4711#" + now + "#00001#0#0#"), 0).encode();
		new MessageSender().verify(frame, AppUtils.getInstance().findFrameEnd(frame, 0, frame.length, -1));
		assertTrue(await(queues("$CAN_STARTRTD#4711#IN#"), 30000));
		assertTrue(await(queues("$CAN_STARTRTD#4711#FAIL#"), 60000));
		controller.pause();
	}

	/** A text frame from the server, which the app hands on to the bus. */
	static void fromServer(String text) throws Exception {
		byte[] frame = new DataMessage("SRV", EncodedBytes.fromLatin1("$AISPTM#11#0000#" + text), 0).encode();
		new MessageSender().verify(frame, AppUtils.getInstance().findFrameEnd(frame, 0, frame.length, -1));
	}

	@Test
	public void aTicketAfterTheServerDeletedTheLastOneStillGoesOnWhenTheTachographAnswersLate() throws Exception {
		configure("", "<usecrc>1</usecrc><usertdlocal>1</usertdlocal><rtdskippretest>1</rtdskippretest>", true);
		startCan();
		assertNotNull(box.awaitReceived("$ReqRTDCAN,1", 60000));
		fromServer("$CANDELRTD#");
		fromServer("$CAN_STARTRTD#4711#" + AppUtils.getInstance().getTimestamp() + "#00001#0#0#");
		assertTrue(await(queues("$CAN_STARTRTD#4711#IN#"), 30000));

		// the download asks the tachograph some 5 s later; its refusal comes a few seconds after that
		// and turns the download into the authentication, which names the vehicle to the server
		Thread.sleep(9000);
		box.send("$S,\u007F\u0000\u0013");
		assertTrue(await(queues("$CAN_RTD#0#4711#1##"), 30000));

		// the ticket ends, so that its service is not left running for the next test
		fromServer("$CANDELRTD#");
		Thread.sleep(2000);
	}

	@Test
	public void anUploadThatArrivesWhileTheBusStartsWaitsUntilTheBusHasPaused() throws Exception {
		configure("", "", true);
		write("box.dcf", new String(new char[100]).replace('\0', 'A'));
		startCan();
		assertNotNull(box.awaitReceived("!DIRON", 60000));

		// the server's upload order, while the bus still sends its start-up requests to the box
		fromServer("$CANDUP#box.dcf#66#20#0#");
		assertNotNull(box.awaitReceived("$UPLOAD,66,0,4141", 30000));
		assertNotNull("the bus was still starting up", box.awaitReceived("$ReqRTDCAN,1", 0));
		assertNotNull(box.awaitReceived("$UPLOAD,0,100", 30000));
	}
}
