/*
 * Sets up the Android application process and holds state the rest of the app reads statically.
 * onCreate starts Crashlytics, tags crash reports with values from an XML config file on external
 * storage, starts a timer that broadcasts an alive intent, and hands the long setup to a separate
 * INIT thread. That thread gathers device data, waits for permissions and storage, installs
 * activity lifecycle callbacks, loads settings, picks a device variant, enqueues periodic data
 * requests, and finally sets appReady and starts the module manager. The lifecycle callbacks keep
 * a weak reference to the resumed activity current, and the show, close and exit helpers read it.
 * An event with state 15 runs the same initialization again.
 */
package app.tools;

import app2.AppSettings;
import app2.AppUtils;
import app2.AppUtils.DeviceInfo;
import app2.ConnectionEnums;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.message.Message2;
import app.database.JobDatabase;
import ais.fcm.MyFirebaseInstanceIDService;
import ais.gps.GpsFix;
import ais.gps.LocationState;
import ais.log.Logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Auftraege;
import de.pridevex.android.AMSMobile.Auftragsliste;
import de.pridevex.android.AMSMobile.MainFrame;
import de.pridevex.android.AMSMobile.Nachricht;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

@SuppressLint({"NewApi", "NewApi", "WorldWriteableFiles",
		"SdCardPath", "Wakelock" })
public class GlobalApp extends Application implements AisListener.EventCallback {

	// Shared logger for every static and instance method below, created through the module manager
	// when the class loads.
	final private static Logger log = ModuleManager.getInstance().createLogger("GlobalApp::");
	/**
	 * Der Appcontext, um Zugriff auf DB, App und Resourcen vom Service zu
	 * erhalten
	 */
	public static Context appContext;
	// When set through setSkipAuth, the INIT thread stops waiting for missing permissions and
	// carries on with startup.
	static boolean skipAuth = false;
    // Set to this Application in onCreate so other code can deliver AisListener events to onEvent.
    public static AisListener.EventCallback eventCallback;
	public static boolean disabled = false;

	/**
	 * Die Größe eines ListItems in Pixeln, abhängig von der Auflösung des
	 * Bildschirms
	 */
	private static int itemSize = 26;
	// Makes getItemSize run computeItemSize only on its first call, or until the computation has
	// finished.
	private static boolean sizeComputed = false;
	private static boolean smallScreen = false;
	// Stays 0 unless the INIT thread recognises the model: 1 or 2 for GT-P1000 (2 when the build
	// is in the supported list), and 10 or 11 for ZTE-Skate.
	private static int deviceVariant = 0;
	public static boolean verbose = false;
	public static boolean terminating = false;
	/** The navigation services have been started (MainFrame starts them once per process). */
	public static boolean crashReporting = false;

	/** Kurze Seite des Bildschirms */
	private static int shortSide;

	/** Lange Seite des Bildschirms */
	private static int longSide;

	/** Einstellungen für LEAP_DATE und LEAP_GPS */
	public static SharedPreferences leapYearPrefs;

	public static int getDeviceVariant() {
		return deviceVariant;
	}

	@Override
	public void onCreate() {
		// Crashlytics is registered before anything else here, so the setString calls below and
		// any report from the INIT thread have an active kit.
		super.onCreate();
		Fabric.with(this, new Crashlytics());
        // Set before the INIT thread starts, so a restart event can reach onEvent as soon as
        // startup has begun.
        eventCallback = this;

		appContext = getApplicationContext();
		

		try {
			Crashlytics.setString("Branch", AppSettings.branch);
			Crashlytics.setString("Changeset", AppSettings.changeset);
		} catch (Exception e) {
			log.logDebugException( "Crashlytics Failed", e);
		}
		// The heavy setup runs on a thread named INIT, so onCreate returns quickly. Everything
		// after this line runs at the same time as that thread.
		Thread myThread = new Thread(initRunnable);
		myThread.setName("INIT");
		myThread.start();

		try {
			// The config file sits at the root of external storage. When it is missing, the whole
			// block is skipped and the crash reports carry no client, server or operator keys.
			String configPath = "/"
					+ AppSettings.getInstance().getConfigFileName();
			File f = new File(Environment.getExternalStorageDirectory()
					.toString() + configPath);
			if (f.exists()) {
				InputStream is = new BufferedInputStream(new FileInputStream(f));
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document doc = db.parse(is);

				// Only the text of the first clientname element is used. It becomes both a custom
				// key and the Crashlytics user identifier. An element with no child node throws,
				// and the catch below absorbs it.
				if (doc.getElementsByTagName("clientname").getLength() > 0) {
					Crashlytics.setString("Esel-Benutzer", doc
							.getElementsByTagName("clientname").item(0)
							.getFirstChild().getNodeValue());
					Crashlytics
							.setUserIdentifier(doc
									.getElementsByTagName("clientname")
									.item(0).getFirstChild().getNodeValue());
				}

				if (doc.getElementsByTagName("server").getLength() > 0) {
					Crashlytics.setString("Server", doc
							.getElementsByTagName("server").item(0)
							.getFirstChild().getNodeValue());
				}
				// Operator, phone number and build date are only added when READ_PHONE_STATE is
				// granted, because the TelephonyManager getters need that permission.
				if (getPackageManager().checkPermission(
						Manifest.permission.READ_PHONE_STATE,
						getPackageName()) == PackageManager.PERMISSION_GRANTED) {
					TelephonyManager tm = (TelephonyManager) getApplicationContext()
							.getSystemService(Context.TELEPHONY_SERVICE);
					Crashlytics.setString("ReleaseDate",
							new Date(Build.TIME).toString());
					Crashlytics.setString(
							"Operator",
							tm.getNetworkOperatorName() + " / "
									+ tm.getNetworkOperator());
					Crashlytics.setString("Telefonnummer",
							tm.getLine1Number());
				}

				is.close();
			}
		} catch (Exception e) {
			log.logDebugException( "Crashlytics Failed", e);

		}
		// The timer and these database tidy-ups run on the main thread while INIT is still
		// working.
		startAliveTimer();
		JobDatabase.deleteOrphanRecords();
		JobDatabase.updatePosExport();
	}

	private static volatile boolean appReady = false;
	public static void reportException(Exception e) {
		Crashlytics.logException(e);
	}

	public static void reportMessageException(String extraText,
			long message, Exception e) {
		// A null extraText is replaced with "NULL!" so the key always carries a value in the
		// report.
		if (extraText == null)
			extraText = "NULL!";
		Crashlytics.setString("extratext", extraText);
		Crashlytics.setString("AMCOMmsgID", String.valueOf(message));
		GlobalApp.reportException(e);
		// Both keys are cleared after the report, so they do not stick to later, unrelated
		// exception reports.
		Crashlytics.setString("extratext", null);
		Crashlytics.setString("AMCOMmsgID", null);
	}

	static PowerManager.WakeLock wakeLock;

	// Keeps one partial wake lock in line with the setting. Enabling it again while a lock is held
	// does nothing. Disabling it releases the lock and clears the field, so a later enable creates
	// a fresh lock.
	public static void updateWakeLock() {
		{

			if (AppSettings.getInstance().isWakeLockEnabled()) {
				if (wakeLock != null)
					// Schon aktiv
					return;
				PowerManager pm = (PowerManager) appContext
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"AISMobileWakeLock");
				wakeLock.acquire();
			} else {
				if (wakeLock != null) {
					wakeLock.release();
					wakeLock = null;
				}
			}
		}
	}

	private static void checkGpsState() {
		// Only acts when GPS control is enabled. Provider off with auto mode on marks GPS as
		// disabled, and provider on with auto mode off marks it as enabled. The two other
		// combinations leave LocationState as it is.
		if (AppSettings.getInstance().isGpsControlEnabled()) {
			LocationManager manager = (LocationManager) GlobalApp.appContext
					.getSystemService(Context.LOCATION_SERVICE);

			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& AppSettings.getInstance().isGpsAutoEnabled()) {
				// GPS is OFF
				LocationState.setGpsEnabled(false);
			} else if (manager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !AppSettings.getInstance().isGpsAutoEnabled()) {
				LocationState.setGpsEnabled(true);
			}
		}
	}

	/**
	 * Prüfen, ob wieder ein Driverupdate verlangt werden muss
	 */
	private static void checkDriverUpdate() {
		try {
			// The check is skipped only when the device is offline and driver updates are disabled
			// at the same time. If either one holds, the age test below runs.
			if (!AppSettings.getInstance().isOnline()
					&& !AppSettings.getInstance().isDriverUpdateEnabled())
				return;
			log.logDebug( "CheckDriverupdate");
			SharedPreferences prefs = GlobalApp.appContext
					.getSharedPreferences("MainFrame",
							Context.MODE_PRIVATE);
			// A missing timestamp defaults to "0", so the first run counts days from the epoch and
			// always sends a request.
			long lastupdate = Long.parseLong(prefs.getString(
					"lastdriverupdate", "0"));
			long newupdate = Calendar.getInstance().getTimeInMillis();

			// Whole days come from integer division. Eleven days since the last request gives 11 >
			// 10 and sends $GETDRV#, while 10.9 days truncates to 10 and does not. An empty driver
			// table forces a request at any age.
			if ((newupdate - lastupdate) / 1000 / 60 / 60 / 24 > 10
					|| JobDatabase.countDriverRows() == 0) {
				log.logDebug("GetDriverupdate!");
				String amcom = AppUtils.getInstance().getMessagePrefix()
						+ "$GETDRV#";
				MessageQueue.getInstance().enqueue(new DataMessage(amcom));
				// The new timestamp is stored only after the request is queued, so the next
				// request waits another ten days.
				prefs.edit()
						.putString("lastdriverupdate", String.valueOf(newupdate))
						.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.logInfo(ex.toString());
		}
	}

	/**
	 * Prüfen, ob wieder ein Carrierupdate verlangt werden muss
	 */
	private static void checkCarrierUpdate() {
		try {
			if (!AppSettings.getInstance().isCarrierUpdateEnabled())
				return;
			log.logDebug("CheckCarrierupdate");
			SharedPreferences prefs = GlobalApp.appContext
					.getSharedPreferences("MainFrame",
							Context.MODE_PRIVATE);
			long lastupdate = Long.parseLong(prefs.getString(
					"lastcarrierupdate", "0"));
			long newupdate = Calendar.getInstance().getTimeInMillis();
			// Same scheme as the driver check, but with a 30-day limit and an empty carrier table.
			// A missing timestamp ("0") always triggers $GETLKW#.
			if ((newupdate - lastupdate) / 1000 / 60 / 60 / 24 > 30
					|| JobDatabase.countCarrierRows() == 0) {
				log.logDebug( "Getcarrierupdate!");
				String amcom = AppUtils.getInstance().getMessagePrefix()
						+ "$GETLKW#";
				MessageQueue.getInstance().enqueue(new DataMessage(amcom));
				prefs.edit()
						.putString("lastcarrierupdate",
								String.valueOf(newupdate)).commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.logInfo(ex.toString());
		}
	}

	/** Ein Icon fuer den Launcher erstellen */
	private void createShortcut() {
		if (AppSettings.testMode) {
			return;
		}
		try {
			SharedPreferences prefs = appContext.getSharedPreferences(
					"MainFrame", Context.MODE_PRIVATE);
			// A stored true means the shortcut was already requested once, and no second broadcast
			// is sent.
			if (prefs.getBoolean("ShortcutCreated", false)) {
				return;
			}
            // The key is absent only when the MainFrame preferences are new, which is logged as a
            // warning.
            if( !prefs.contains("ShortcutCreated")) {
                log.logWarning( "!!Anwendungsdaten neu angelegt!!");
            }

			// The flag is saved before the broadcast, so a failed broadcast is not tried again on
			// later starts.
			prefs.edit().putBoolean("ShortcutCreated", true).commit();

			Intent shortcutIntent = new Intent(getApplicationContext(),
					MainFrame.class);
			shortcutIntent
					.setAction(Intent.ACTION_MAIN);
			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
					.getString(R.string.ais_app_name));
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(
							getApplicationContext(), R.drawable.icon));
			// Asks the launcher not to add a second icon when one already exists.
			addIntent.putExtra("duplicate", false);
			addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(addIntent);
		} catch (Exception ex) {
			log.logInfo(ex.toString());
		}
	}

	public static boolean isSmallScreen() {
		return smallScreen;
	}

	public static int getLongSide() {
		return longSide;
	}

	public static int getShortSide() {
		return shortSide;
	}

	// The value is computed lazily on first use. Until then the field holds its default of 26.
	public static int getItemSize() {
		if (!sizeComputed) {
			computeItemSize();
		}
		return itemSize;
	}

	static void computeItemSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		// These also fill longSide and shortSide, which the INIT thread may already have set from
		// the same display metrics.
		longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

		// Starting size is one twenty-first of the short side. For example, 720 pixels gives 34.
		itemSize = shortSide / 21;

		float xdpi = Resources.getSystem().getDisplayMetrics().xdpi;
		float manualdpi = AppSettings.getInstance().getManualXdpi();
		// A non-zero manual xdpi setting overrides the system value. The M3SM10 models fall back
		// to a fixed 290.
		if (manualdpi != 0)
			xdpi = manualdpi;
		else {
				if (Build.MODEL.equals("M3SM10") || Build.MODEL.equals("M3SM10_LTE"))
					// Feste Auflösung für diese Geräte
					xdpi = 290;
		}

		// Converts the pixel size to millimetres and caps it at 4 mm. With 34 px at 160 xdpi this
		// gives 34/160*25.4 = 5.4 mm, which is over the cap, so itemSize becomes
		// (int)(160*4*0.03937) = 25.
		float mm = itemSize / xdpi * 25.4f;
		float widthmm = 4.f;
		if (mm > widthmm) {
			// 0.03937008 Zoll pro mm
			itemSize = (int) (xdpi * widthmm * 0.03937008f);
		}

		sizeComputed = true;
	}

	public static boolean isNarrowScreen() {
		// shortSide stays 0 until the INIT thread or computeItemSize has measured the display, so
		// this reports true before that happens.
		return shortSide < 321;
	}

	public static boolean isAppReady() {
		return appReady;

	}

	public static void showAuftraege(Context context) {
		GlobalApp.showAuftraege("", context);
	}

	// Nothing opens while the message sender is inactive or access check 1 fails. The default
	// preference "Auftragsliste" chooses Auftragsliste over Auftraege as the target activity.
	public static void showAuftraege(String messageNumber, Context context) {
		log.logDebug("ShowAuftraege " + messageNumber);
		if (!MessageSender.isSenderActive()) {
			return;
		}

		if (!AppUtils.checkAccess(1, context))
			return;

		Class<?> liste = Auftraege.class;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(GlobalApp.appContext);
		if (prefs.getBoolean("Auftragsliste", false)) {
			liste = Auftragsliste.class;
		}

		Context currentContext;
		// A null context falls back to the application context. Starting an activity from a
		// non-activity context needs FLAG_ACTIVITY_NEW_TASK, so that flag is set only in this
		// case.
		if (context == null)
			currentContext = GlobalApp.appContext;
		else
			currentContext = context;

		Intent dialogIntent = new Intent(currentContext, liste);
		if (context == null) {
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		dialogIntent.putExtra("NeuerAuftrag", false);
		// The empty string from the one-argument overload is passed on as the MessageNummer extra.
		dialogIntent.putExtra("MessageNummer", messageNumber);
		currentContext.startActivity(dialogIntent);
	}

	public static boolean isLoggedIn() {
		SharedPreferences sPrefs = GlobalApp.appContext.getSharedPreferences(
                "MainFrame", 0);
		// Only the presence of the key counts. Its stored value is never read.
		if( sPrefs.contains("angemeldet"))
			return true;
		else
			return false;
	}

	public static boolean isPassengerLoggedIn() {
		SharedPreferences sPrefs = GlobalApp.appContext.getSharedPreferences(
                "MainFrame", 0);
		if( sPrefs.contains("beifahrerangemeldet"))
			return true;
		else
			return false;
	}

	// Works like showAuftraege but with no sender or access checks. Any failure to start the
	// activity is logged and swallowed.
	public static void showActivity(Class<?> activityClass, Context context, Bundle bundle) {
		if (activityClass == null)
			return;
		try {

			Context currentContext;
			if (context == null)
				currentContext = GlobalApp.appContext;
			else
				currentContext = context;

			Intent dialogIntent = new Intent(currentContext, activityClass);
			if (context == null) {
				// Nur bei anwendungsglobalem Context diesen Flag setzen.
				dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			if( bundle != null )
				dialogIntent.putExtras( bundle);

			currentContext.startActivity(dialogIntent);

		} catch (Exception e) {
			Log.e("AMS", "ShowActivity::" + e.getMessage(), e);
		}

	}

	// State 15 starts initRunnable again on a new, unnamed thread. Every other state is ignored.
	@Override
	public void onEvent(Integer state, Object eventData) {
		// state nachsehen
		if( 15 == state ) {
			// Neustart
			new Thread(initRunnable).start();
		}
	}

	// Runs on the INIT thread from onCreate, or again after a state-15 event. The order matters:
	// permissions and external storage must be ready before settings, the database and messaging
	// are used, and appReady is set only at the very end.
	Runnable initRunnable = new Runnable() {

		@Override
		@SuppressLint({ "NewApi", "NewApi" })
		public void run() {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) appContext
					.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);

			longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
			shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);

			// AppInfos setzen...

			DeviceInfo.sdkInt = Build.VERSION.SDK_INT;
			// Build.HARDWARE and Build.BOOTLOADER exist only from API level 8, hence the check for
			// above 7.
			if (DeviceInfo.sdkInt > 7) {
				DeviceInfo.hardware = Build.HARDWARE;
				DeviceInfo.bootloader = Build.BOOTLOADER;
			}
			DeviceInfo.brand = Build.BRAND;
			DeviceInfo.buildId = Build.ID;
			DeviceInfo.model = Build.MODEL;
			DeviceInfo.incremental = Build.VERSION.INCREMENTAL;
			DeviceInfo.release = Build.VERSION.RELEASE;
			DeviceInfo.buildDate = new Date(Build.TIME);

			// Applies the wake-lock setting as soon as the context is available, before the waits
			// below.
			updateWakeLock();

			if (AppSettings.getInstance().isWatchWorkaroundEnabled()) {
				Intent watchIntent = new Intent("ais.workaround.WATCH_ON");
				watchIntent.putExtra("package", appContext.getPackageName());
				watchIntent.putExtra("sendAction", "ais.aismobile.ALIVE");
				watchIntent.putExtra("APPTYPE", AppSettings.tpMode ? "TP" : AppSettings.testMode ? "TEST" : "AIS");
				try {
					appContext.sendBroadcast(watchIntent);
				} catch (Exception e) {
					log.logDebugException("ExecuteScript", e);
				}
			}

			// Warten, bis keine Permissions mehr fehlen
			boolean msgWritten = false;
			// Polls once per second until PermissionChecker reports nothing missing. The warning
			// is logged only on the first pass. setSkipAuth ends the wait at once.
			while (!skipAuth && PermissionChecker.getMissingPermissions().length > 0) {
				if (!msgWritten) {
					log.logWarning("GlobalApp wartet, da es Permissions-Probleme gibt!");
					msgWritten = true;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			PowerState.getInstance().start();

			String externalStorage = Environment.getExternalStorageState();
			boolean done = false;
			// Polls every 500 ms while the storage state is anything other than mounted, removed
			// or unmountable, re-reading the state after each sleep. Those three states end the
			// wait, so startup goes on even without usable storage.
			while (!done) {
				try {
					if (Environment.MEDIA_MOUNTED.equals(externalStorage))
						done = true;
					else if (Environment.MEDIA_REMOVED.equals(externalStorage)) {
						Log.i("AMS", "Kein Medium vorhanden!");
						done = true;
					} else if (Environment.MEDIA_UNMOUNTABLE.equals(externalStorage)) {
						Log.i("AMS", "SD-Karte kaputt");
						done = true;
					} else if (!Environment.MEDIA_UNMOUNTABLE.equals(externalStorage)) {
						Log.i("AMS", "CurrentState:" + externalStorage);
					}
					else {

						Log.i("AMS", "Unmountable!");
						done = true;
					}
					Thread.sleep(500);


				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				externalStorage=Environment.getExternalStorageState();
				Log.i("AMS","GlobalApp Waiting Mount");
			}
				// registerActivityLifecycleCallbacks exists only from API level 14, hence the
				// check for above 13.
				if (DeviceInfo.sdkInt > 13)
					registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

						@Override
						public void onActivityStopped(Activity activity) {
							log.logInfo("ACT::Stopped::"
										+ activity.toString());
						}

						@Override
						public void onActivityStarted(Activity activity) {
							log.logInfo("ACT::Started::"
										+ activity.toString());
						}

						@Override
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
							log.logInfo("ACT::SaveIS::" + activity.toString());
						}

						@Override
						public void onActivityResumed(Activity activity) {
							// Every resume records the activity as current, both as a class for
							// AppUtils and ConfigSyncer and as a weak reference for the close and
							// exit helpers.
							AppUtils.registerActivity(activity
									.hashCode());
							log.logInfo("ACT::Resumed::" + activity.toString());
								AppUtils.currentActivityClass = activity.getClass();
								app2.ConfigSyncer.currentActivity = activity.getClass();
								currentActivity = new WeakReference<Activity>(activity);
								// pausedAt starts at -1 and is set to 0 after each resume, so only
								// a real pause counts. If the gap from getTimestamp is more than
								// 60 and the module is not logged in, waiting is reset.
								if (pausedAt > 0 && ModuleManager.getInstance().getEselState() != ConnectionEnums.ConnectionState.LOGGED_IN) {
									long diff = AppUtils.getInstance().getTimestamp()
											- pausedAt;
									if (diff > 60) {
										// AMCOM-Handling neu initialisieren
										ModuleManager.getInstance()
												.resetWaiting();
									}
								}
								pausedAt = 0;
						}

						@Override
						public void onActivityPaused(Activity activity) {
							pausedAt = AppUtils.getInstance().getTimestamp();
							log.logInfo("ACT::Paused::"
										+ activity.toString());

						}

						@Override
						public void onActivityDestroyed(Activity activity) {
							log.logInfo("ACT::Destroyed::"
										+ activity.toString());
							// The reference is cleared only when the destroyed activity is the one
							// tracked. Destroying an older activity after a newer one has resumed
							// keeps the newer reference.
							if (currentActivity != null && currentActivity.get() == activity) {
								currentActivity = null;
								if (AppUtils.currentActivityClass != null) {
									if (activity.getClass().equals(
	                                        AppUtils.currentActivityClass))
										AppUtils.currentActivityClass = null;
								}
							}
						}

						@Override
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
							log.logInfo("ACT::Created::"
										+ activity.toString());
						}
					});

				// Orphan cleanup and settings start-up run after the storage wait, in this order.
				// Defaults and local state are loaded before services are stopped and settings are
				// refreshed.
				cleanupOrphans();
				AppSettings.getInstance().setServiceRunning(true);
				AppSettings.loadDefaults();

				AppSettings.getInstance().startHeartbeat();
				AppSettings.initLocalState();
				AppSettings.getInstance().stopServices();
				AppSettings.getInstance().refreshSettings();

				AppUtils.initialize();
				AppSettings.resetCache();
				try {
					String userid = AppSettings.getInstance().getDeviceId();
					FirebaseAnalytics.getInstance(GlobalApp.appContext).setUserProperty("URA", userid);
					Crashlytics.setString("URA", userid);
				}
				catch (Exception e) {
					log.logDebugException("URA", e);
				}
				ModuleManager.getInstance().getDataStore().debug( "", "*** Ais Mobile Started pid:" + String.valueOf(android.os.Process.myPid()));

				// GPS Modus ermitteln...
				AppUtils.gpsActive = !AppSettings.getInstance().isNoGpsTracking();
				GpsFix.locationRequired = AppSettings
						.getInstance().isLocationRequired();
				app2.ConfigSyncer.useGpsTime = AppSettings.getInstance().isGpsTimeCheck();

				leapYearPrefs = getSharedPreferences("leapyear", Context.MODE_PRIVATE);

				boolean leapYearHandleDate = true;
				boolean leapYearenableGps = true;
				// Both leap-year switches default to true when their keys have never been stored.
				if (leapYearPrefs != null) {
					leapYearHandleDate = leapYearPrefs.getBoolean("LEAP_DATE", true);
					leapYearenableGps = leapYearPrefs.getBoolean("LEAP_GPS", true);
				}

				// Jetzt Device bestimmen
				if( "GT-P1000".equals(DeviceInfo.model)) {
					// BestimmteVersion wird angesprochen...
					String[] versions = AppSettings.getInstance().getSupportedBuilds();
					boolean isApproved = false;
					int buildId;
					// Scans the supported builds from last to first for an exact match with the
					// device's incremental build, skipping empty entries.
					for (buildId = versions.length - 1; buildId >= 0; buildId--) {
						if (versions[buildId].length() > 0 && versions[buildId].equals(DeviceInfo.incremental)) {
							isApproved = true;
							break;
						}
					}
					if (isApproved) {
						deviceVariant = 2;

						// On an approved GT-P1000, GPS tracking follows the LEAP_GPS switch
						// instead of the tracking setting read above.
						AppUtils.gpsActive = leapYearenableGps;
						if( leapYearHandleDate) {
							// Ais Center da?
							try {
								PackageInfo ais = GlobalApp.this.getPackageManager()
										.getPackageInfo("de.ais.android.center", 0);
								ApplicationInfo appInfo = GlobalApp.this.getPackageManager()
										.getApplicationInfo("de.ais.android.center", 0);
								// Nur bei Version 19 als System-App
								if (ais.versionCode == 19 && appInfo.flags % 2 != 0) {
									AppUtils.leapYearHandled = true;
									Log.i("AMS", "HandleLeapYearDate");
								}
							} catch (PackageManager.NameNotFoundException e) {
								Log.i("AMS","Kein ais:center gefunden");
							}
						}
					} else {
						deviceVariant = 1;
					}
				}
				else if ("ZTE-Skate".equals(DeviceInfo.model)) {
					if ("eng.builder.20111017.095124"
							.equals(DeviceInfo.incremental)) {
						// ZTE V 11
						deviceVariant = 11;
					} else {
						// ZTE = 10
						deviceVariant = 10;
					}

				}


				// Only ever turns smallScreen on. Nothing shown here turns it back off.
				if (GlobalApp.longSide < 480) {
					// Erzwingen.
					GlobalApp.smallScreen = true;
				}

				// The queue is fetched once here, before the checks below enqueue their requests.
				MessageQueue.getInstance();
				if (AppSettings.getInstance().isOpenJobCheckEnabled()) {
					// With a source type set, only jobs of that type are counted. Otherwise
					// pending jobs are counted. When the count is zero, the pending check is
					// switched off.
					if ((AppSettings.getInstance().getOpenJobSourceType().length() > 0
							? JobDatabase.countJobsBySourceType(AppSettings.getInstance().getOpenJobSourceType()) : JobDatabase.countPendingJobs()) < 1) {
						// Kein Auftrag vorhanden: Prüfung abschalten
						AppUtils.setCheckPending(false);
					}
				}

				checkStammdatenUpdate();

				// The allowed-numbers request is sent once, and the settings are marked so that
				// later starts skip it.
				if (!AppSettings.testMode && !AppSettings.getInstance().isAllowedNumbersRequested()) {

					ModuleManager.getInstance().getDataStore().debug("GLOBAL::", "Request Allowednumbers");
					Message2 req = MessageFactory.getInstance().buildMessage("$GETTEL#");
					MessageQueue.getInstance().enqueue(req);
					AppSettings.getInstance().markAllowedNumbersRequested();
				}
				checkDriverUpdate();
				checkCarrierUpdate();

				checkGpsState();

				registerFcmToken();

				if (AppSettings.getInstance().isForwardingEnabled()) {
					checkWeiterleitung();
				}

				// When logged in, or when running offline, speechDelay is set to zero, but only if
				// message clearing is enabled.
				if (isLoggedIn()||!AppSettings.getInstance().isOnline()) {
					if (AppSettings.getInstance().isMessageClearEnabled())
						Nachricht.speechDelay = 0;
				}

				ConfigSyncer sync = new ConfigSyncer();
				// The config is loaded before it is applied.
				sync.load();
				sync.apply();

				createShortcut();

				if( !AppUtils.sessionOpen && AppSettings.getInstance().isTrackingEnabled()) {
					AppUtils.startTracking();
				}

				// appReady is volatile, so threads polling isAppReady see it only after all the
				// setup above. The module start comes last.
				appReady = true;
				ModuleManager.getInstance().startModule();
		}
		private void cleanupOrphans() {
			// The orphan flag is cleared in finally, so a failed delete is only reported and is
			// not tried again on the next start.
			if( AppSettings.getInstance().isOrphanCleanupEnabled() ) {
				try {
					JobDatabase.deleteOrphanPositionFiles();
				} catch( Exception ex ) {
					Crashlytics.logException( ex);
				} finally {
					AppSettings.getInstance().clearOrphanFlag();
				}
			}
		}
		private void checkWeiterleitung() {
			try {
				log.logDebug("CheckAuftragsWeiterleitung");
				int lastupdate = SettingsStore.getInstance().getIntValue( "fjvehicles");
				int newupdate = AppUtils.getInstance().getTimestamp();
				// Sends $REQAJV# when the stored getTimestamp value is more than 864000 older than
				// now, and then stores the new value.
				if ((newupdate - lastupdate) > (60 * 60 * 24 * 10)) {
					log.logDebug("Fordere an.");
					Message2 req = MessageFactory.getInstance().buildMessage("$REQAJV#");
					MessageQueue.getInstance().enqueue(req);
					SettingsStore.getInstance().setIntValue("fjvehicles",newupdate);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				log.logInfo(ex.toString());
			}
		}

		};

	// Returns a random delay from 0 to 86399 seconds, given in milliseconds as a long.
	long randomOffset() {
		Random rnd = new Random();
		// Bis zu 24 Stunden
		return rnd.nextInt(86400) * 1000l;
	}

	/**
	 * Prüfen, ob wieder ein Stammdatenupdate verlangt werden muss
	 */
	private void checkStammdatenUpdate() {
		if (AppSettings.testMode) {
			return;
		}
		long newupdate = Calendar.getInstance().getTimeInMillis();
		SharedPreferences prefs = GlobalApp.appContext.getSharedPreferences(
				"MainFrame", Context.MODE_PRIVATE);
		// A missing timestamp defaults to now. The age is then negative, so on a first run only an
		// unset Stammdaten flag triggers the request.
		long lastupdate = Long.parseLong(prefs.getString(
				"laststammdatenupdate", String.valueOf(newupdate)));

		// Entweder 10 Tage lang continue oder noch nie empfangen.
		if ((((newupdate - (randomOffset() + lastupdate)) / 1000) / 60 / 60 / 24) > 10||!AppSettings.getInstance().isStammdatenSet()) {

				log.logDebug( "GetStammdatenupdate!");
				ModuleManager.getInstance().getDataStore().debug("GLOBAL::", "Request Stammdatenupdate");
				Message2 req = MessageFactory.getInstance().buildMessage("$GETSDU#");
				MessageQueue.getInstance().enqueue(req);
				AppSettings.getInstance().markStammdatenUpdate();


			// The timestamp is written only when a request was queued.
			prefs.edit()
					.putString("laststammdatenupdate",
							String.valueOf(newupdate)).commit();
		}

	}


	private void registerFcmToken() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
			return;

		try {

			String token = FirebaseInstanceId.getInstance().getToken();

			// Tokens that are null or no longer than 10 characters are not sent to the server.
			if (token != null && token.length() > 10) {
				MyFirebaseInstanceIDService.sendRegistrationToServer(token);
			}

		} catch (Exception e) {
			log.logDebugException("FCM", e);
		}

	}



	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("AMS","ONLOWMEMORY!");
		ModuleManager.getInstance().getDataStore().warn( "AMS", "ONLOWMEMORY!!!");
		// Flushes the data store so that buffered log entries reach storage while memory is low.
		ModuleManager.getInstance().getDataStore().flush();

    }
	// Broadcasts an ALIVE event every 3 minutes
	private void startAliveTimer() {
		Timer alive = new Timer();
		// The first broadcast goes out at once (delay 0), and later ones run on the Timer's own
		// background thread.
		alive.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent i = new Intent("ais.mobile.ALIVE");
				appContext.sendBroadcast(i);

			}
		},0,3*60*1000);
	}
	// Releases resources in a fixed order: power state, app cleanup, wake lock, tracking, the
	// stopped marker, suspending the module, the listener, and then the watch-off broadcast. The
	// process is killed only on request, after stopModule.
	public static void exitApp( boolean killProcess) {
		PowerState.getInstance().release();
		AppCleanup.cleanup();

		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if(AppSettings.getInstance().isTrackingEnabled()) {
			AppUtils.stopTracking();
		}

		SettingsStore.getInstance().markAppStopped();

		MainFrame.trainingMode = false;
		ModuleManager.getInstance().suspend();

		AisListener.getInstance().exitApp();
        try {
            Intent watchIntent = new Intent("ais.workaround.WATCH_OFF");
            watchIntent.putExtra("package", GlobalApp.appContext.getPackageName());
            try {
                GlobalApp.appContext.sendBroadcast(watchIntent);
            }
            catch( Exception e ) {
                log.logDebugException( "ExecuteScript", e );
            }
        }
        catch( Exception e ) {}

		if( killProcess || AppSettings.getInstance().isKillRequested() ) {
			// ModuleManager beenden
			ModuleManager.getInstance().stopModule();
			ModuleManager.getInstance().getDataStore().debug( "GlobalApp::", "Kill Process");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
			}

	public static boolean isActivityActive(Class activityClass) {
		if (activityClass == null) {
			return false;
		}

		if (AppUtils.currentActivityClass == null) {
			return false;
		}

		// Classes are compared by name, so the answer depends only on the class most recently
		// recorded by the lifecycle callbacks.
		if (AppUtils.currentActivityClass.getName().equals(
				activityClass.getName())) {
			return true;
		}

		return false;
	}

	public static void closeActivity(Class activityClass) {
		if (activityClass == null) {
			return;
		}

		if (AppUtils.currentActivityClass == null) {
			return;
		}

		if (!AppUtils.currentActivityClass.getName().equals(activityClass.getName())) {
			return;
		}

		// Only the tracked current activity is finished, and only when its class name matches. Any
		// exception while finishing, including a cleared reference, is logged and ignored.
		try {
			if (GlobalApp.currentActivity != null) {
				GlobalApp.currentActivity.get().finish();
			}
		} catch (Exception e) {
			log.logDebugException( "CloseActivity:" + activityClass.getName(), e);
		}
	}

	public static void finishAllAndExit() {
		AppCleanup.cleanup();

		new Thread(new Runnable() {

			@Override
			public void run() {
				int check = 0;

				// The counter goes back to 0 while an activity reference is held. The exit
				// therefore happens only after ten checks in a row, about 2 seconds, with no
				// current activity, and then exitApp kills the process.
				while (check < 10) {
					if (GlobalApp.currentActivity != null) {
						Activity check1 = GlobalApp.currentActivity.get();
						if (check1 != null) {
							check1.finish();
						}

						check = 0;
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					check++;
				}
				GlobalApp.exitApp(true);
			}

		}).start();
	}

	// A weak reference, so tracking the resumed activity does not keep a destroyed activity in
	// memory.
	static WeakReference<Activity> currentActivity = null;

	public static Activity getCurrentActivity() {
		if( currentActivity!=null)
			return currentActivity.get();
		else
			return null;
	}

	public static void setSkipAuth() {
		skipAuth = true;
	}

	/** Called once the storage permission is there: opens the log store (its folder and file). */
	public static void initStorage() {
		// Getting the data store is enough to open it. The return value is not needed.
		ModuleManager.getInstance().getDataStore();
	}

	// Starts at -1 so the first resume never counts as returning from a pause. Pauses store a
	// getTimestamp value, and resumes reset it to 0.
	static int pausedAt = -1;

}
