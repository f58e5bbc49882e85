package de.pridevex.android.AMSMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ais.outbound.MessageQueue;
import app.tools.GlobalApp;
import app2.AppUtils;
import app.tools.PermissionChecker;

/**
 * The program's start as on a device, for the tests of the jobs at the start of a shift: the config
 * file on external storage, the permissions allowed, the INIT thread done, then MainFrame from the
 * launcher; and the messages that the app has queued for the server since.
 */
final class ShiftStart {

	/**
	 * Writes the config file with the given settings on mounted storage. The dispatch server is a free
	 * port of this machine where none answers, so that what the app sends stays in its queue.
	 */
	static void config(String settings) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "ais-mobile-connection.xml");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("<root><server>127.0.0.1</server><port>" + freePort() + "</port><sslenabled>0</sslenabled>"
				+ "<ura>AMS1</ura><clientname>ams1</clientname><password>ams1</password><language>de</language>"
				+ settings + "</root>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Allows the permissions, waits until the INIT thread has made the app ready and opens MainFrame; the
	 * queue starts empty. Once per JVM: the app keeps its state in statics, and the INIT thread of a later
	 * test's Application would run beside the first.
	 */
	static MainFrame mainFrame() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionChecker.getMissingPermissions());
		long end = System.currentTimeMillis() + 120000;
		while (!GlobalApp.isAppReady() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		if (!GlobalApp.isAppReady())
			throw new AssertionError("Die App ist nach 2 Minuten nicht bereit");
		MessageQueue.getInstance().clearAll();
		return RunningApp.mainFrame();
	}

	/** The texts of the messages queued for the server, oldest first. */
	static List<String> queued() throws Exception {
		File[] files = new File(MessageQueue.getInstance().getStoragePath()).listFiles();
		List<String> texts = new ArrayList<String>();
		if (files == null)
			return texts;
		Arrays.sort(files, AppUtils.getInstance().getFileComparator());
		for (File f : files)
			texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
		return texts;
	}

	/** The text of the queued message with the given command, from the command to the frame's end. */
	static String sent(String command) throws Exception {
		for (String text : queued())
			if (text.contains(command))
				return text.substring(text.indexOf(command)).split("\u00ff")[0];
		throw new AssertionError(command + " nicht in " + queued());
	}

	/** Presses the button of the screen that shows this text, as the driver does. */
	static void press(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (v instanceof Button && !(v instanceof CompoundButton) && ((Button) v).getText().toString().equals(text)) {
				v.performClick();
				idle();
				return;
			}
		throw new AssertionError("Kein Knopf " + text);
	}

	/** Waits, the main looper running, until the condition holds (a worker thread has answered). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Starts the stand-in servers (stubs/standin) on the loopback address; gives the web services' port (0: a free one). */
	static int standIn(int httpPort, String... options) throws Exception {
		int port = httpPort > 0 ? httpPort : freePort();
		final List<String> args = new ArrayList<String>(Arrays.asList("--port", "" + freePort(), "--http-port", "" + port));
		args.addAll(Arrays.asList(options));
		// its console reads stdin, which the test's JVM needs for itself
		System.setIn(new ByteArrayInputStream(new byte[0]));
		standin.DispatchServer.main(args.toArray(new String[0]));
		return port;
	}

	private static int freePort() throws Exception {
		ServerSocket probe = new ServerSocket(0);
		probe.close();
		return probe.getLocalPort();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
