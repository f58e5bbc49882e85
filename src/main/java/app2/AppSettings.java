package app2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import ais.tools.geofence.Job;
import app.tools.GlobalApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's configuration.
 * <p>
 * Values come from the XML config file {@link #getConfigFileName()} in the root of external storage,
 * for example {@code <root><server>127.0.0.1</server><port>4711</port></root>}. Each element of the
 * root holds one value: the element is named after the getter without "is"/"get", in lower case
 * ({@code isSslEnabled()} reads {@code <sslenabled>}, booleans are "1" or "true"). Lists are comma
 * separated. A value that is absent gives the getter's default. The file may also be AES-encrypted,
 * the format that ConfigFileReader reads for web.bin.
 * <p>
 * Values that the app sets while it runs (the setters, {@link #saveLastAddress}) are kept by
 * {@link #save()} in the SharedPreferences "AppSettings" and win over the file.
 * Labels ({@link #getText(int, String)}) are config values too; without one the app's string
 * resource is shown.
 */
public class AppSettings {

	private static final String TAG = "AMS";

	/** App variants, fixed by the build. */
	public static boolean momMode = false;
	public static boolean testMode = false;
	public static boolean tpMode = false;
	public static boolean demoMode = false;

	/** Set from the config file by {@link #refreshSettings()}. */
	public static boolean finishTextMode = false;
	public static boolean hardwareScanner = false;
	public static boolean useTransportNrLabel = false;

	/** Set while an automatic restart must not be scheduled. */
	public static boolean restartDisabled = false;

	/** Version control state of this build, written into the logs. */
	public static String branch = "";
	public static String changeset = "";

	/**
	 * The points of interest of the config element {@code <pois>}: entries "name|latitude|longitude"
	 * (degrees) separated by ';'. PoiListener and the geofences (AisGeofenceService) report entering and
	 * leaving each one by its name; whether the vehicle is inside is kept by save().
	 */
	public static ArrayList<Job> jobs = new ArrayList<>();

	/** Per status id, the server's override of a status input (see AppUtils.applyStatusOverride). */
	public static HashMap<String, String> statusOverrides = new HashMap<>();

	private static AppSettings instance;
	private static Context context;

	/** Values of the config file, by lower-case element name. */
	private final Map<String, String> config = new HashMap<>();
	/** Values set while the app runs; kept by save(). */
	private final Map<String, String> state = new HashMap<>();
	private boolean serviceRunning = false;

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
			loadDefaults();
			initLocalState();
			instance.refreshSettings();
		}
		return instance;
	}

	/** Remembers the app's context from the main screen. */
	public void attach(Context activity) {
		context = activity.getApplicationContext();
	}

	/** The app's context: the running application (GlobalApp), else the attached one. */
	private static Context context() {
		return GlobalApp.appContext != null ? GlobalApp.appContext : context;
	}

	// ---------------------------------------------------------------------------------------------
	// Loading and saving
	// ---------------------------------------------------------------------------------------------

	/** Reads the config file; values that it lacks keep their defaults. */
	public static void loadDefaults() {
		AppSettings settings = getInstance();
		synchronized (settings) {
			settings.config.clear();
			File file = new File(Environment.getExternalStorageDirectory(), settings.getConfigFileName());
			if (!file.exists()) {
				Log.w(TAG, "AppSettings: " + file + " fehlt, es gelten die Vorgaben");
				return;
			}
			try {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				try {
					settings.parse(data);
				} catch (XmlPullParserException plain) {
					settings.parse(decrypt(data));
				}
			} catch (Exception e) {
				Log.e(TAG, "AppSettings: " + file + " nicht lesbar", e);
			}
		}
	}

	/** Each element of the root gives the value named like it. */
	private void parse(byte[] data) throws XmlPullParserException, IOException {
		config.clear();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), "UTF-8");
		nextElement(parser);
		for (nextElement(parser); parser.getName() != null; nextElement(parser)) {
			config.put(parser.getName().toLowerCase(Locale.ROOT), parser.nextText().trim());
		}
	}

	/** The AES encoding of the config files (key: SHA-256 of the passphrase, as ConfigFileReader). */
	static byte[] decrypt(byte[] data) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest("PLACEHOLDER_PASSPHRASE".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/** Reads the values kept by save(). */
	public static void initLocalState() {
		AppSettings settings = getInstance();
		SharedPreferences prefs = settings.prefs();
		if (prefs == null) {
			return;
		}
		synchronized (settings) {
			settings.state.clear();
			for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
				settings.state.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
	}

	/** Applies the loaded values to the static switches. */
	public void refreshSettings() {
		finishTextMode = flag("finishtextmode");
		hardwareScanner = flag("hardwarescanner");
		useTransportNrLabel = flag("transportnrlabel");
		jobs = readPois();
	}

	private ArrayList<Job> readPois() {
		ArrayList<Job> pois = new ArrayList<>();
		List<String> inside = Arrays.asList(str("poiinside").split("\\|"));
		for (String entry : str("pois").split(";")) {
			String[] fields = entry.split("\\|");
			if (fields.length < 3) {
				continue;
			}
			try {
				Job poi = new Job();
				poi.name = fields[0].trim();
				poi.latitude = Double.parseDouble(fields[1].trim());
				poi.longitude = Double.parseDouble(fields[2].trim());
				poi.inside = inside.contains(poi.name);
				pois.add(poi);
			} catch (NumberFormatException e) {
				Log.w(TAG, "AppSettings: POI " + entry, e);
			}
		}
		return pois;
	}

	/** AppSettings caches nothing beyond its values; they are read again by loadDefaults(). */
	public static void resetCache() {
	}

	/** AppSettings runs no heartbeat of its own; the socket's keep-alive uses getKeepAliveInterval(). */
	public void startHeartbeat() {
	}

	/** AppSettings runs no services of its own. */
	public void stopServices() {
	}

	/** Keeps the values set while the app runs across restarts. */
	public synchronized void save() {
		SharedPreferences prefs = prefs();
		if (prefs == null) {
			return;
		}
		StringBuilder inside = new StringBuilder();
		for (Job poi : jobs) {
			if (poi.inside) {
				inside.append(poi.name).append('|');
			}
		}
		state.put("poiinside", inside.toString());
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> e : state.entrySet()) {
			editor.putString(e.getKey(), e.getValue());
		}
		editor.apply();
	}

	private SharedPreferences prefs() {
		Context c = context();
		return c == null ? null : c.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
	}

	private synchronized void set(String key, Object value) {
		state.put(key, String.valueOf(value));
		save();
	}

	private synchronized String get(String key) {
		String value = state.get(key);
		return value != null ? value : config.get(key);
	}

	private String str(String key, String def) {
		String value = get(key);
		return value != null ? value : def;
	}

	private String str(String key) {
		return str(key, "");
	}

	private int num(String key, int def) {
		try {
			return Integer.parseInt(str(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private int num(String key) {
		return num(key, 0);
	}

	private long lnum(String key) {
		try {
			return Long.parseLong(str(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private float fnum(String key, float def) {
		try {
			return Float.parseFloat(str(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private boolean flag(String key, boolean def) {
		String value = get(key);
		if (value == null || value.trim().length() == 0) {
			return def;
		}
		value = value.trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	private boolean flag(String key) {
		return flag(key, false);
	}

	/** A comma separated value; empty gives no entries. */
	private String[] list(String key) {
		String value = str(key).trim();
		if (value.length() == 0) {
			return new String[0];
		}
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++) {
			items[i] = items[i].trim();
		}
		return items;
	}

	private boolean listContains(String key, String item) {
		return Arrays.asList(list(key)).contains(item);
	}

	/** The raw value of a setting, or null. */
	public String getValue(String key) {
		return get(key.toLowerCase(Locale.ROOT));
	}

	public boolean getBoolean(String key, boolean def) {
		return flag(key.toLowerCase(Locale.ROOT), def);
	}

	// ---------------------------------------------------------------------------------------------
	// Config files (XML, read as the callers do)
	// ---------------------------------------------------------------------------------------------

	/** Moves to the next start tag; at the end of the document getName() gives null. */
	public static void nextElement(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type;
		do {
			type = parser.next();
		} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
	}

	/** Moves to the next start tag, which must be the given element. */
	public static void expectStartTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		nextElement(parser);
		if (!name.equals(parser.getName())) {
			throw new XmlPullParserException("Expected <" + name + ">, found <" + parser.getName() + ">");
		}
	}

	/** The settings file, in the root of external storage. */
	public String getConfigFileName() { return "ais-mobile-connection.xml"; }
	public String getMenuFile() { return str("menufile"); }
	public String getDriverSettingsFile() { return str("driversettingsfile"); }
	public String getWebConfigFile() { return str("webconfigfile"); }
	public boolean isWebBinEnabled() { return flag("webbinenabled"); }
	/** The prefix of the app's own files on external storage, such as "<prefix>_bt.ais". */
	public String getFilePrefix() { return str("fileprefix", "ais-mobile"); }

	// ---------------------------------------------------------------------------------------------
	// Dispatch server and login
	// ---------------------------------------------------------------------------------------------

	public String getServer() { return str("server"); }
	public int getPort() { return num("port"); }
	public boolean isSslEnabled() { return flag("sslenabled"); }
	public String getSslServer() { return str("sslserver"); }
	public int getSslPort() { return num("sslport"); }
	public String getWifiServer() { return str("wifiserver"); }
	public int getWifiPort() { return num("wifiport"); }
	/** The last address the server's name resolved to; used when the name does not resolve. */
	public String getFallbackIp() { return str("fallbackip"); }
	public void setHostAddress(String address) { set("fallbackip", address); }
	public String getConnectionMode() { return isSslEnabled() ? getSslServer() : getServer(); }
	public int getConnectionPort() { return isSslEnabled() ? getSslPort() : getPort(); }
	/** Seconds without sending after which a heartbeat is sent; EselSocket drops a writer idle for 150 s. */
	public int getKeepAliveInterval() { return num("keepaliveinterval", 60); }
	public int getCommErrorRestartTime() { return num("commerrorrestarttime"); }
	public boolean isPingEnabled() { return flag("pingenabled"); }
	public boolean isReadInBlocks() { return flag("readinblocks"); }
	public boolean isUtf8() { return flag("utf8"); }
	public boolean isImportMessagesMode() { return flag("importmessagesmode"); }
	public boolean isKillRildEnabled() { return flag("killrildenabled"); }
	public boolean isAutoWifi() { return flag("autowifi"); }
	public boolean isOnline() { return flag("online"); }
	/** True once the app's service has started; the log viewer then offers to connect. */
	public boolean canConnect() { return serviceRunning; }
	public void setServiceRunning(boolean running) { serviceRunning = running; }

	/** The device's address (URA) at the server: the destination of its messages. */
	public String getDeviceId() { return str("ura"); }
	public String getDefaultRtdUra() { return str("defaultrtdura"); }
	/** The account at the dispatch server (GlobalApp reports it as "Esel-Benutzer"). */
	public String getClientName() { return str("clientname"); }
	public String getPassword() { return str("password"); }
	public String getPassword2() { return str("password2"); }
	public String getLoginToken() { return str("logintoken"); }
	public int getLoginType() { return num("logintype"); }
	public String getClientInfo() { return str("clientinfo"); }
	public String getClientNumber() { return str("clientnumber"); }
	public String getRegistrationId() { return str("registrationid"); }
	public String getPlatform() { return str("platform"); }
	public String getMapVersion() { return str("mapversion"); }

	/** The web service for open orders and the CSD login. */
	public String getWebServiceUrl() { return str("webserviceurl"); }
	public String getToken() { return str("token"); }
	public String getScannerId() { return str("scannerid"); }
	public boolean useCsdLogin() { return flag("csdlogin"); }
	public String getSourceNumber() { return str("sourcenumber"); }
	public String getSourceType() { return str("sourcetype"); }
	public boolean isCompleteOrderEnabled() { return flag("completeorderenabled"); }
	public boolean isUiTestMode() { return flag("uitestmode"); }

	/**
	 * Looks a phone number up in the allowed numbers that the server sent on $GETTEL# (table
	 * allowedtelnr). Blanks, '-' and '/' are ignored. Gives the number as stored, or "" when it is
	 * not there.
	 */
	public static String checkPhoneNumber(String number) {
		String wanted = number == null ? "" : number.replaceAll("[\\s/-]", "");
		Context c = context();
		if (wanted.length() == 0 || c == null) {
			return "";
		}
		File db = c.getDatabasePath("AMSMobile.db");
		if (!db.exists()) {
			return "";
		}
		try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor cursor = database.rawQuery("select tel from allowedtelnr where replace(replace(replace(tel, ' ', ''), '-', ''), '/', '') = ?", new String[]{wanted})) {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} catch (Exception e) {
			Log.e(TAG, "checkPhoneNumber", e);
			return "";
		}
	}

	public boolean isAllowedNumbersRequested() { return flag("allowednumbersrequested"); }
	public void markAllowedNumbersRequested() { set("allowednumbersrequested", true); }
	public boolean isStammdatenSet() { return flag("stammdatenset"); }
	public void markStammdatenUpdate() { set("stammdatenset", true); }

	// ---------------------------------------------------------------------------------------------
	// Language and labels
	// ---------------------------------------------------------------------------------------------

	/** The app's language code ("de", "en", ...); empty means German. */
	public String getLanguage() { return str("language"); }
	public void setLanguage(String language) { set("language", language); }

	/** The label that the config file gives under the key, else the app's string resource. */
	public String getText(int resId, String key) {
		String label = get(key.toLowerCase(Locale.ROOT));
		if (label != null && label.length() > 0) {
			return label;
		}
		Context c = context();
		return c != null ? c.getString(resId) : key;
	}

	public String getVersion() {
		Context c = context();
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------------------------------------
	// App and device
	// ---------------------------------------------------------------------------------------------

	public boolean isWakeLockEnabled() { return flag("wakelockenabled"); }
	public boolean isWatchWorkaroundEnabled() { return flag("watchworkaroundenabled"); }
	public boolean isKillRequested() { return flag("killrequested"); }
	public boolean isOrphanCleanupEnabled() { return flag("orphancleanupenabled"); }
	public void clearOrphanFlag() { set("orphancleanupenabled", false); }
	public boolean isLogToFile() { return flag("logtofile"); }
	public boolean isUseExternal() { return flag("useexternal"); }
	public boolean isSendAlive() { return flag("sendalive"); }
	public boolean isAutoRestart() { return flag("autorestart"); }
	public int getAutoRestartInterval() { return num("autorestartinterval"); }
	public boolean isRestartOnLogoutDisabled() { return flag("restartonlogoutdisabled"); }
	public int getAutoLogoutTime() { return num("autologouttime"); }
	public boolean isLogoutOnShutdown() { return flag("logoutonshutdown"); }
	public boolean isExitDisabled() { return flag("exitdisabled"); }
	public boolean isRotationAllowed() { return flag("rotationallowed"); }
	public boolean isDebugMenuEnabled() { return flag("debugmenuenabled"); }
	public boolean isDeveloperMode() { return flag("developermode"); }
	public boolean isServiceMode() { return flag("servicemode"); }
	public boolean isBrowserAllowed() { return flag("browserallowed"); }
	public boolean isStartPackageEnabled() { return flag("startpackageenabled"); }
	/** The package to start and "1" when the app closes after starting it. */
	public String[] getStartPackage() { return list("startpackage"); }
	/** The menu title for the start package, or null for the menu's own. */
	public String getStartPackageCaption() { return str("startpackagecaption", null); }
	public String[] getSupportedBuilds() { return list("supportedbuilds"); }
	public float getManualXdpi() { return fnum("manualxdpi", 0); }
	public int getDisplayMode() { return num("displaymode"); }
	public String getLogoPath() { return str("logopath"); }
	public float getLogoScale() { return fnum("logoscale", 1); }
	public boolean hasVideoUrl() { return getVideoUrl().length() > 0; }
	public String getVideoUrl() { return str("videourl"); }
	public int getSpeedLimit() { return num("speedlimit"); }
	public boolean useMessageBulb() { return flag("messagebulb"); }
	public boolean isBeepEnabled() { return flag("beepenabled"); }
	public boolean isHotspotEnabled() { return flag("hotspotenabled"); }
	public boolean isWifiSwitchEnabled() { return flag("wifiswitchenabled"); }
	public boolean isPipelineEnabled() { return flag("pipelineenabled"); }
	public boolean isMultiConfigEnabled() { return flag("multiconfigenabled"); }
	public String getBrilabexPackage() { return str("brilabexpackage"); }
	public String getPtvPackageName() { return str("ptvpackagename"); }
	public boolean isCarrierUpdateEnabled() { return flag("carrierupdateenabled"); }
	public boolean isDriverUpdateEnabled() { return flag("driverupdateenabled"); }
	public long getLastCTime() { return lnum("lastctime"); }
	public long getLastCdTime() { return lnum("lastcdtime"); }
	public long getLastCcTime() { return lnum("lastcctime"); }
	public long getLastApnTime() { return lnum("lastapntime"); }
	public boolean isTrainingAllowed() { return flag("trainingallowed"); }
	public boolean isTrainingActive() { return flag("trainingactive"); }
	public void setTrainingActive(boolean active) { set("trainingactive", active); }

	// ---------------------------------------------------------------------------------------------
	// Drivers and vehicle
	// ---------------------------------------------------------------------------------------------

	public boolean isDriverLoginEnabled() { return flag("driverloginenabled"); }
	public boolean isCodriverLoginEnabled() { return flag("codriverloginenabled"); }
	public int getCodriverMode() { return num("codrivermode"); }
	/** A driver is logged in while the main screen's preferences hold "angemeldet" (as GlobalApp.isLoggedIn). */
	public boolean isDriverLoggedIn() {
		Context c = context();
		return c != null && c.getSharedPreferences("MainFrame", 0).contains("angemeldet");
	}
	public boolean isLoginForced() { return flag("loginforced"); }
	public boolean isManualDriverInputAllowed() { return flag("manualdriverinputallowed"); }
	public boolean isDriverCardScanEnabled() { return flag("drivercardscanenabled"); }
	public boolean isDriverRequired() { return flag("driverrequired"); }
	public boolean isClearPendingOnDriverChange() { return flag("clearpendingondriverchange"); }
	public boolean isOdometerRequired() { return flag("odometerrequired"); }
	public int getRequestJobOnLogin() { return num("requestjobonlogin"); }
	public boolean isVehicleLoginEnabled() { return flag("vehicleloginenabled"); }
	/** The carrier (vehicle) signed on; 0 when none. */
	public int getCarrierId() { return num("carrierid"); }
	public void setCarrierId(int id) { set("carrierid", id); }
	public boolean isVehicleLoggedIn() { return getCarrierId() > 0; }
	public void setVehicleLoggedIn(boolean loggedIn) { if (!loggedIn) setCarrierId(0); }
	public boolean isCoDriver() { return flag("codriver"); }
	public void setCoDriver(boolean coDriver) { set("codriver", coDriver); }
	public int getStrafzettelCount() { return num("strafzettelcount"); }
	public void setStrafzettelCount(int count) { set("strafzettelcount", count); }

	// ---------------------------------------------------------------------------------------------
	// Location, GPS and CAN
	// ---------------------------------------------------------------------------------------------

	/** 0 GPS, 1 LocationState (also any other value, as ModuleManager), 2 legacy, 3 fused. */
	public int getLocationMode() { return num("locationmode", 1); }
	public int getPoiMode() { return num("poimode"); }
	public int getTimeTriggerSec() { return num("timetriggersec"); }
	public int getDistanceTriggerM() { return num("distancetriggerm"); }
	public int getBearingThreshold() { return num("bearingthreshold"); }
	public int getNetTimeTriggerSec() { return num("nettimetriggersec"); }
	public int getMinFixQuality() { return num("minfixquality"); }
	public int getNmeaThreshold() { return num("nmeathreshold"); }
	public long getDeviceTimeOffset() { return lnum("devicetimeoffset"); }
	public long getGpsOverflowMs() { return lnum("gpsoverflowms"); }
	public int getNoPositionMinutes() { return num("nopositionminutes"); }
	public int getGpsErrorMinutes() { return num("gpserrorminutes"); }
	public int getGpsErrorIntentMode() { return num("gpserrorintentmode"); }
	public int getGpsMessageCount() { return num("gpsmessagecount"); }
	public boolean isGpsControlEnabled() { return flag("gpscontrolenabled"); }
	public boolean isGpsAutoEnabled() { return flag("gpsautoenabled"); }
	public boolean isGpsRebootEnabled() { return flag("gpsrebootenabled"); }
	public boolean isGpsTimeCheck() { return flag("gpstimecheck"); }
	public boolean isGpsFlaw() { return flag("gpsflaw"); }
	public boolean isGpsOffApplied() { return flag("gpsoffapplied"); }
	public void setGpsOffApplied(boolean applied) { set("gpsoffapplied", applied); }
	public boolean isNoGpsTracking() { return flag("nogpstracking"); }
	public boolean isLocationRequired() { return flag("locationrequired"); }
	public boolean isTrackingEnabled() { return flag("trackingenabled"); }
	public boolean isShowLkwSteht() { return flag("showlkwsteht"); }
	public boolean isCanBus() { return flag("canbus"); }
	public boolean useCanData() { return flag("candata"); }
	public boolean isPreferCanKm() { return flag("prefercankm"); }
	public boolean isCanDriverName() { return flag("candrivername"); }
	public boolean isSendStreetState() { return flag("sendstreetstate"); }
	public boolean isBluetoothMenuEnabled() { return flag("bluetoothmenuenabled"); }
	public boolean isBtAutoRestartEnabled() { return flag("btautorestartenabled"); }
	public boolean isUtf8Conversion() { return flag("utf8conversion"); }
	public boolean isGoogleMapsEnabled() { return flag("googlemapsenabled"); }
	public boolean isAddressNavigationEnabled() { return flag("addressnavigationenabled"); }
	public int getAddressSource() { return num("addresssource"); }
	public boolean isAddressDistanceCheck() { return flag("addressdistancecheck"); }
	public int getMaxDistanceAbholung() { return num("maxdistanceabholung"); }
	public int getMaxDistanceZustellung() { return num("maxdistancezustellung"); }
	public int getMaxPositionDeviation() { return num("maxpositiondeviation"); }

	// ---------------------------------------------------------------------------------------------
	// Messages
	// ---------------------------------------------------------------------------------------------

	public boolean isMessagingEnabled() { return flag("messagingenabled"); }
	public boolean isAutoOpenMessages() { return flag("autoopenmessages"); }
	public boolean isMessageClearEnabled() { return flag("messageclearenabled"); }
	public int getMessageLimit() { return num("messagelimit"); }
	/** The settings screen's "Textmeldung vorlesen". */
	public boolean isSpeechEnabled() {
		Context c = context();
		return c == null || PreferenceManager.getDefaultSharedPreferences(c).getBoolean("enabletext2speech", true);
	}

	// ---------------------------------------------------------------------------------------------
	// Job list and jobs
	// ---------------------------------------------------------------------------------------------

	public boolean isOpenJobCheckEnabled() { return flag("openjobcheckenabled"); }
	public String getOpenJobSourceType() { return str("openjobsourcetype"); }
	public boolean isRequestJobEnabled() { return flag("requestjobenabled"); }
	public boolean isRequestJobReadOnly() { return flag("requestjobreadonly"); }
	public boolean isRequestJoblistEnabled() { return flag("requestjoblistenabled"); }
	public int getRequestLoadingMode() { return num("requestloadingmode"); }
	public boolean isCreateJobEnabled() { return flag("createjobenabled"); }
	public int getCreatePickupMode() { return num("createpickupmode"); }
	public boolean isAbholerCreationEnabled() { return flag("abholercreationenabled"); }
	public boolean isFreeTextEntry() { return flag("freetextentry"); }
	public String[] getNameList() { return list("namelist"); }
	public String getOptionalFields() { return str("optionalfields"); }
	/** Preselects Sendung (2) or Packstück (3) when loading is requested. */
	public int getLoadingCount() { return num("loadingcount", 2); }
	public boolean isGroupingEnabled() { return flag("groupingenabled"); }
	public boolean isNumberingEnabled() { return flag("numberingenabled"); }
	public boolean isShowBarcode() { return flag("showbarcode"); }
	public boolean isShowOrderId() { return flag("showorderid"); }
	public boolean showExtraInfo() { return flag("extrainfo"); }
	public boolean isShowFinishedEnabled() { return flag("showfinishedenabled"); }
	public boolean isRejectDisabled() { return flag("rejectdisabled"); }
	public boolean isStornoDisabled() { return flag("stornodisabled"); }
	public boolean isStornoEditable() { return flag("stornoeditable"); }
	public boolean isStornoIdAsStatus() { return flag("stornoidasstatus"); }
	public boolean isReasonRequired() { return flag("reasonrequired"); }
	public boolean isForwardingEnabled() { return flag("forwardingenabled"); }
	public boolean isAdditionalStatusEnabled() { return flag("additionalstatusenabled"); }
	public boolean isProblemListEnabled() { return flag("problemlistenabled"); }
	public boolean isTruckStatusCheckEnabled() { return flag("truckstatuscheckenabled"); }
	public boolean isJobOrderCheckEnabled() { return flag("jobordercheckenabled"); }
	public int getJobOrderCheckMode() { return num("jobordercheckmode"); }
	public int getSubStateCheckType() { return num("substatechecktype"); }
	/** Status action for pickups and deliveries from the job list, or null. */
	public String getPickupAction() { return str("pickupaction", null); }
	public String getDeliveryAction() { return str("deliveryaction", null); }
	public int getSchemaFormat() { return num("schemaformat"); }
	public boolean isTourEndEnabled() { return flag("tourendenabled"); }
	public int getHomeClosingOption() { return num("homeclosingoption"); }
	public int getHomeClosingMode() { return num("homeclosingmode"); }
	public int getHomeClosingStatus() { return num("homeclosingstatus"); }
	public int getHomeClosingUnloadStatus() { return num("homeclosingunloadstatus"); }
	public boolean isReappearable(int statusId) { return listContains("reappearable", String.valueOf(statusId)); }
	public boolean isAlnerixEnabled() { return flag("alnerixenabled"); }
	public boolean isPi2Enabled() { return flag("pi2enabled"); }

	/** Loading (Beladung) and unloading (Entladung). */
	public boolean isBeladungEnabled() { return flag("beladungenabled"); }
	public boolean isEntladungEnabled() { return flag("entladungenabled"); }
	public boolean isLoadingListEnabled() { return flag("loadinglistenabled"); }
	public boolean isUnloadingListEnabled() { return flag("unloadinglistenabled"); }
	public boolean isAbladelisteEnabled() { return flag("abladelisteenabled"); }
	public boolean isBeladeInfoEnabled() { return flag("beladeinfoenabled"); }
	public boolean isLoadingAbortEnabled() { return flag("loadingabortenabled"); }
	public boolean isLoadingTimeCheckEnabled() { return flag("loadingtimecheckenabled"); }
	public boolean isLoadingWithoutColliBlocked() { return flag("loadingwithoutcolliblocked"); }
	public int getLoadingMode() { return num("loadingmode"); }
	public int getUnloadingMode() { return num("unloadingmode"); }
	public int getLoadingSortOrder() { return num("loadingsortorder"); }
	public boolean isConfirmUnprocessedColli() { return flag("confirmunprocessedcolli"); }
	public boolean isColliEnabled() { return flag("collienabled"); }

	/** Swap bodies (Wechselbrücken). */
	public boolean isWechselbrueckeEnabled() { return flag("wechselbrueckeenabled"); }
	public boolean isWechselbrueckeCheck() { return flag("wechselbrueckecheck"); }
	public boolean isWechselbrueckeRequired() { return flag("wechselbrueckerequired"); }
	public int getMaxWechselbruecken() { return num("maxwechselbruecken"); }
	public boolean isAbziehenRequired() { return flag("abziehenrequired"); }
	public boolean isUnitSelectionEnabled() { return flag("unitselectionenabled"); }
	public boolean keepOpenAfterSave() { return flag("keepopenaftersave"); }
	public int getSwapBodyMode() { return num("swapbodymode"); }
	public int getSwapBodyTypeId() { return num("swapbodytypeid"); }
	public boolean isWbvEnabled() { return flag("wbvenabled"); }

	/** Load carriers (Ladehilfsmittel). */
	public boolean isLadehilfsmittelEnabled() { return flag("ladehilfsmittelenabled"); }
	public String getLadehilfsmittelConfig() { return str("ladehilfsmittelconfig"); }
	public int getLoadCarrierEntryMode() { return num("loadcarrierentrymode"); }
	public String getLoadCarrierOptions() { return str("loadcarrieroptions"); }
	public int getMissingCarrierHandling() { return num("missingcarrierhandling"); }
	public int getSollHandling(int type) { return num("sollhandling" + type); }
	public boolean isSollLocked() { return flag("solllocked"); }
	public boolean isReverseSollEnabled() { return flag("reversesollenabled"); }
	/** Row colour for a load carrier status ("#RRGGBB"), -1 for none. */
	public int getStatusColor(Integer status) {
		String color = str("statuscolor" + status);
		try {
			return color.length() > 0 ? Color.parseColor(color) : -1;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Delivery status (Zustellstatus)
	// ---------------------------------------------------------------------------------------------

	public boolean isAbholstatusEnabled() { return flag("abholstatusenabled"); }
	public boolean isStatusPickerAutoOpen() { return flag("statuspickerautoopen"); }
	public boolean isStatusBySourceTypAbholung() { return flag("statusbysourcetypabholung"); }
	public boolean isStatusBySourceTypZustellung() { return flag("statusbysourcetypzustellung"); }
	public int getAnkunftszeitMode() { return num("ankunftszeitmode"); }
	public boolean isEntladebeginnEnabled() { return flag("entladebeginnenabled"); }
	public boolean isJobOpenedMessage() { return flag("jobopenedmessage"); }
	public int getHostIdMode() { return num("hostidmode"); }
	public boolean isAuftraggeberShown() { return flag("auftraggebershown"); }
	public boolean isNameInputMasked() { return flag("nameinputmasked"); }
	public String getInfoText() { return str("infotext"); }
	public boolean isHinweistexteEnabled() { return flag("hinweistexteenabled"); }
	public String getHinweistextTypesAbholung() { return str("hinweistexttypesabholung"); }
	public String getHinweistextTypesZustellung() { return str("hinweistexttypeszustellung"); }
	public boolean isSammelzustellungEnabled() { return flag("sammelzustellungenabled"); }
	public boolean isSammelabholungEnabled() { return flag("sammelabholungenabled"); }
	public int getSammelzustellungMode() { return num("sammelzustellungmode"); }
	public int getSammelzustellungFilter() { return num("sammelzustellungfilter"); }
	public int getSammelPreselectMode() { return num("sammelpreselectmode"); }
	public boolean isSammelOrderLabels() { return flag("sammelorderlabels"); }
	public int getSammelLadehilfsmittelMode() { return num("sammelladehilfsmittelmode"); }
	public int getSonderpackMode() { return num("sonderpackmode"); }
	public boolean isReceiptEnabled() { return flag("receiptenabled", true); }
	public boolean isPickupReceiptEnabled() { return flag("pickupreceiptenabled", true); }
	/** 1 when the job gets a receipt (pickup or delivery, as set on the settings screen), else 0. */
	public int getQuittungMode(boolean secondaryType, int jobType) {
		boolean pickup = jobType == 10 || (jobType == 30 && !secondaryType);
		return (pickup ? isPickupReceiptEnabled() : isReceiptEnabled()) ? 1 : 0;
	}
	public boolean isReceiverNameRequiredAbholung() { return flag("receivernamerequiredabholung"); }
	public boolean isReceiverNameRequiredZustellung() { return flag("receivernamerequiredzustellung"); }
	public boolean isSignatureAbholung() { return flag("signatureabholung"); }
	public boolean isSignatureZustellung() { return flag("signaturezustellung"); }
	public boolean isSignatureStrict() { return flag("signaturestrict"); }
	public boolean isSignatureRequired() { return flag("signaturerequired"); }
	public boolean isSignature2Required() { return flag("signature2required"); }
	public String getSignature2Abholung() { return str("signature2abholung"); }
	public String getSignature2Zustellung() { return str("signature2zustellung"); }
	public boolean isSmileyAbholung() { return flag("smileyabholung"); }
	public boolean isSmileyZustellung() { return flag("smileyzustellung"); }
	public boolean isDriverNameDefault() { return flag("drivernamedefault"); }
	public boolean isPhotoEnabled() { return flag("photoenabled"); }
	public boolean isPhotoAllowed() { return flag("photoallowed"); }
	public boolean isPhotoDialogEnabled() { return flag("photodialogenabled"); }
	public int getPhotoMode() { return num("photomode"); }
	public boolean isAuftragsFotoEnabled() { return flag("auftragsfotoenabled"); }
	public boolean isQuittungsFotoEnabled() { return flag("quittungsfotoenabled"); }
	public boolean isRefusalPhotoMode() { return flag("refusalphotomode"); }
	public boolean useFakePhoto() { return flag("fakephoto"); }
	public int getBildCount() { return num("bildcount"); }
	public int getReportMode() { return num("reportmode"); }
	public boolean isReportAlwaysEnabled() { return flag("reportalwaysenabled"); }
	public boolean isShipmentProcessing() { return flag("shipmentprocessing"); }
	public boolean isExternalEnabled() { return flag("externalenabled"); }
	public int getStatusSendMode() { return num("statussendmode"); }
	public int getColliStatusMode() { return num("collistatusmode"); }

	/** Keeps the last delivered address; getJobFields() gives it back as name, street, post code, city, job. */
	public synchronized void saveLastAddress(String name, String street, String postalCode, String city, String messageNo) {
		String[] fields = {name, street, postalCode, city, messageNo};
		for (int i = 0; i < fields.length; i++) {
			state.put("jobfield" + i, fields[i] == null ? "" : fields[i]);
		}
		save();
	}

	public String[] getJobFields() {
		String[] fields = new String[5];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = str("jobfield" + i);
		}
		return fields;
	}

	// ---------------------------------------------------------------------------------------------
	// Colli and barcodes
	// ---------------------------------------------------------------------------------------------

	public boolean isColliScanEnabled() { return flag("colliscanenabled"); }
	public boolean isColliScanStrict() { return flag("colliscanstrict"); }
	public boolean isColliScanOnUnknownBarcode() { return flag("colliscanonunknownbarcode"); }
	public boolean isAllColliRequired() { return flag("allcollirequired"); }
	public boolean isColliCheckExempt(String statusId) { return listContains("collicheckexempt", statusId); }
	/** 1 when the job's count of colli is the count expected (the job is not looked at). */
	public int getAnzColliFlag(String messageNo) { return num("anzcolliflag"); }
	public int getAllOkThreshold() { return num("allokthreshold"); }
	public int getAutoMessageMode() { return num("automessagemode"); }
	public boolean isFinishedCheckRequired() { return flag("finishedcheckrequired"); }
	public boolean isScanPointDeferred() { return flag("scanpointdeferred"); }
	public String getSerialExemptTypes() { return str("serialexempttypes"); }
	public String getIgnoredColliStatuses() { return str("ignoredcollistatuses"); }
	public List<Integer> getBarcodeTypIds() {
		List<Integer> ids = new ArrayList<>();
		for (String id : list("barcodetypids")) {
			try {
				ids.add(Integer.valueOf(id));
			} catch (NumberFormatException e) {
				Log.w(TAG, "barcodetypids: " + id);
			}
		}
		return ids;
	}
	public boolean shouldHideScroll() { return flag("hidescroll"); }
	public boolean isScanDisabled() { return flag("scandisabled"); }
	public boolean isScanButtonHidden() { return flag("scanbuttonhidden"); }
	public boolean isCameraScanDisabled() { return flag("camerascandisabled"); }
	public boolean isAnrScanButton() { return flag("anrscanbutton"); }
	public boolean isTrimBarcodes() { return flag("trimbarcodes"); }
	public boolean isFedexBarcodeConversion() { return flag("fedexbarcodeconversion"); }
	public boolean isConvertBarcode() { return flag("convertbarcode"); }
	public boolean isBarcodeDecoding() { return flag("barcodedecoding"); }
	public boolean shouldCleanBarcode() { return flag("cleanbarcode"); }
	public boolean shouldTruncateBarcode() { return flag("truncatebarcode"); }
	public boolean isBaracodaEnabled() { return flag("baracodaenabled"); }

	// ---------------------------------------------------------------------------------------------
	// Shipment editing (Sendung), signature and NFC
	// ---------------------------------------------------------------------------------------------

	public boolean useContentSpinner() { return flag("contentspinner"); }
	public String getVisibleFields() { return str("visiblefields"); }
	public String getMandatoryFields() { return str("mandatoryfields"); }
	public String getMandatoryFieldsText() { return str("mandatoryfieldstext"); }
	public String getDefaultCount() { return str("defaultcount"); }
	public boolean isSollIstMode() { return flag("sollistmode"); }
	public boolean isSubRowMode() { return flag("subrowmode"); }
	/** Input mode of the shipment's article (0), mass (1) and foreign article (2) field. */
	public int getFieldInputMode(int field) { return num("fieldinputmode" + field); }
	public int getFieldScanMode(int field) { return num("fieldscanmode" + field); }
	/** Largest signature bitmap; 0 is no limit. */
	public int getMaxWidth() { return num("maxwidth"); }
	public int getMaxHeight() { return num("maxheight"); }
	public int getNfcMode() { return num("nfcmode"); }
	public int getBlockStart() { return num("blockstart"); }
	public int getBlockEnd() { return num("blockend"); }
	public boolean isHexOutput() { return flag("hexoutput"); }
	public boolean isStripLeadingZeros() { return flag("stripleadingzeros"); }
	public boolean isTrimOutput() { return flag("trimoutput"); }

	// ---------------------------------------------------------------------------------------------
	// Report (ReportPrinter2)
	// ---------------------------------------------------------------------------------------------

	public int getReportType() { return num("reporttype"); }
	public String getReportFormat() { return str("reportformat"); }
	/** Integer scale of the report page (1240 x 1754 units). */
	public String getReportScale() { return String.valueOf(num("reportscale", 1)); }
	/** Font size in report units; the lines are 20 units apart. */
	public int getReportFontSize() { return num("reportfontsize", 16); }
	/** The app that prints the report, or null to let the user choose. */
	public String getPrintPackage() { return str("printpackage", null); }
	public boolean isLogoPrintActivated() { return flag("logoprintactivated"); }
	public int getLogoLines() { return num("logolines"); }
	public String getLogoText1() { return str("logotext1"); }
	public String getLogoText2() { return str("logotext2"); }
	public String getLogoText3() { return str("logotext3"); }
	public String getLogoText4() { return str("logotext4"); }
	public String getLogoText5() { return str("logotext5"); }
	public String getLogoText6() { return str("logotext6"); }
	public boolean isCaptionPrintActivated() { return flag("captionprintactivated"); }
	public String getCaption() { return str("caption"); }
	public int getCaptionPrefixLines() { return num("captionprefixlines"); }
	public boolean isHeaderPrintActivated() { return flag("headerprintactivated"); }
	public boolean isDatePrintActivated() { return flag("dateprintactivated"); }
	public boolean isExtraHintPrintActivated() { return flag("extrahintprintactivated"); }
	public String getExtraHintPrefix() { return str("extrahintprefix"); }
	public boolean isSenderReceiverPrintActivated() { return flag("senderreceiverprintactivated"); }
	public boolean isSenderPrintActivated() { return flag("senderprintactivated"); }
	public boolean isReceiverPrintActivated() { return flag("receiverprintactivated"); }
	public boolean isClientAddressPrintActivated() { return flag("clientaddressprintactivated"); }
	public boolean isClientPrintActivated() { return flag("clientprintactivated"); }
	public boolean isInfoPrintActivated() { return flag("infoprintactivated"); }
	public boolean isDriverPrintActivated() { return flag("driverprintactivated"); }
	public boolean isDriverNameFromLogin() { return flag("drivernamefromlogin"); }
	public boolean isDriverNameFromStore() { return flag("drivernamefromstore"); }
	public boolean isShipmentPrintActivated() { return flag("shipmentprintactivated"); }
	public boolean isShipmentRemarkPrintActivated() { return flag("shipmentremarkprintactivated"); }
	public boolean isLoadCarrierPrintActivated() { return flag("loadcarrierprintactivated"); }
	public boolean isHintTextPrintActivated() { return flag("hinttextprintactivated"); }
	public boolean isSignaturePrintActivated() { return flag("signatureprintactivated"); }
	/** Signature height in lines; negative sizes it automatically. */
	public int getSignatureLines() { return num("signaturelines", -1); }
	public boolean isDotsPrintActivated() { return flag("dotsprintactivated"); }
	public boolean isFooterPrintActivated() { return flag("footerprintactivated"); }
	public String getFooterText1() { return str("footertext1"); }
	public String getFooterText2() { return str("footertext2"); }
	public String getFooterText3() { return str("footertext3"); }
}
