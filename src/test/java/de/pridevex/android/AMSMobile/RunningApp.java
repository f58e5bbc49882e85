package de.pridevex.android.AMSMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ais.outbound.MessageQueue;
import app.database.JobDatabase;
import app.message.Message2;
import app2.AppSettings;

/** The app as the driver finds it: started, its settings, and the messages it queued for the server. */
final class RunningApp {

	private RunningApp() {
	}

	/** Grants the permissions as the driver would and waits until the INIT thread is through; a fresh database and queue. */
	static void start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		// a fresh process: PowerState registers with this test's application
		java.lang.reflect.Field power = app.tools.PowerState.class.getDeclaredField("instance");
		power.setAccessible(true);
		power.set(null, null);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(permissions);
		// INIT ends in the module's message loop
		for (int i = 0; i < 200 && initRunning(); i++)
			Thread.sleep(100);
		JobDatabase.database = null;
		clearQueue();
		// FileProvider keeps the roots it read first, and each test has other directories
		java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
	}

	private static boolean initRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("INIT") && !java.util.Arrays.toString(thread.getStackTrace()).contains("Looper.loop"))
				return true;
		return false;
	}

	/** A setting as the config sets it. */
	static void setting(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", 0).edit().putString(key, value).commit();
		AppSettings.initLocalState();
	}

	static MainFrame mainFrame() {
		return Robolectric.buildActivity(MainFrame.class).setup().get();
	}

	/** The activity that the intent starts, as Android would build it. */
	static <T extends Activity> T open(Class<T> screen, Intent started) {
		if (!screen.getName().equals(started.getComponent().getClassName()))
			throw new AssertionError(screen.getName() + " erwartet, " + started + " gestartet");
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	static void clearQueue() {
		MessageQueue.getInstance().clearAll();
		MessageQueue.getInstance().unlock();
	}

	/** The texts of all queued messages, which are then taken from the queue. */
	static List<String> queued() {
		MessageQueue.getInstance().unlock();
		return drain();
	}

	/** The texts of the messages that the queue hands on, each sent and acknowledged as the server would. */
	static List<String> drain() {
		List<String> texts = new ArrayList<String>();
		MessageQueue queue = MessageQueue.getInstance();
		Message2 msg;
		while ((msg = queue.nextMessage()) != null) {
			texts.add(new String(msg.encode(), StandardCharsets.ISO_8859_1));
			queue.markSent(msg);
			queue.acknowledge(msg.getMsgNo());
		}
		return texts;
	}

	/** The one queued text that holds the command, e.g. "$AISLSM#". */
	static String queued(String command) {
		String found = null;
		for (String text : queued())
			if (text.contains(command)) {
				if (found != null)
					throw new AssertionError("zweimal " + command + ": " + found + " / " + text);
				found = text;
			}
		if (found == null)
			throw new AssertionError(command + " nicht in der Warteschlange");
		return found.substring(found.indexOf(command));
	}

	/** Chooses the entry of the screen's options menu, as the driver taps it. */
	static void menu(Activity screen, String title) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		org.robolectric.fakes.RoboMenuItem item = menu.findMenuItem(title);
		if (item == null || !item.isVisible())
			throw new AssertionError(title + " nicht im Menü");
		// the entries made while the menu is built carry their own listener
		if (item.getItemId() == 0)
			item.click();
		else
			screen.onOptionsItemSelected(item);
	}

	/** Chooses the entry of the list dialog in front, as the driver taps it. */
	static void choose(String entry) {
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter items = menu.getListView().getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			texts.add(String.valueOf(items.getItem(i)));
		if (!texts.contains(entry))
			throw new AssertionError(entry + " fehlt in " + texts);
		shadowOf(menu).clickOnItem(texts.indexOf(entry));
	}
}
