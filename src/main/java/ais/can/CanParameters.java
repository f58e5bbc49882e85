/*
 * Loads CAN feature settings from XML files in external storage into a private SharedPreferences
 * store and exposes them through static getters with per-key defaults. init runs once, creates the
 * logger and preferences, and calls loadConfigs. loadConfigs reparses the files only when a file's
 * modification time differs from the timestamp recorded at the last load. A reload clears the
 * store first, then parses every existing file in list order, so a key set in a later file
 * overrides the same key from an earlier one. The getters read the store directly, so they need
 * init to have run first; only isAutoCheck tolerates a missing store.
 */
package ais.can;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import app.database.JobDatabase;
import ais.log.Logger;
import app.tools.ConfigFileReader;
import app.tools.GlobalApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Map;

public class CanParameters {
	/**
	 * Shared store for all parsed values; it stays null until init runs.
	 */
	static SharedPreferences prefs;

	/**
	 * Besides logging, a non-null logger marks that init has already run.
	 */
	static Logger log;

	/**
	 * File order sets precedence, because a later file's parse overwrites keys written by an
	 * earlier one.
	 */
	static final String[] configFileNames = new String[]{"ais-mobile-can.xml", "ais-mobile-can-device.xml"};
	/**
	 * Used instead of configFileNames when AppSettings.momMode is set; its order sets precedence
	 * in the same way.
	 */
	static final String[] momConfigFileNames = new String[]{"mom-can.xml", "mom-can-mandant.xml", "mom-can-device.xml"};


	/**
	 * Only the first call does any work, because the logger is assigned inside the null check. The
	 * store is opened before loadConfigs, which needs it.
	 */
	public static void init() {
		if (log == null) {
			ModuleManager mm = ModuleManager.getInstance();
			log = mm.createLogger("AMSCAN", "CAN:Param::");

			prefs = GlobalApp.appContext.getSharedPreferences("ais_CANParam",
					Context.MODE_PRIVATE);

			loadConfigs(false);
		}
	}

	/**
	 * Timestamps are stored in SettingsStore under "config_" plus the list position, not the file
	 * name, so the two lists share keys such as config_0. Only existing files are compared, so a
	 * file that has been removed does not on its own trigger a reload.
	 */
	private static void loadConfigs(boolean forceLoad) {
		String[] configs = getConfigFileNames();
		// Scanning stops at the first mismatch, since one changed file is enough to reparse all of
		// them.
		if (!forceLoad) {
			for (int i = 0; i < configs.length; i++) {
				File file = new File(Environment.getExternalStorageDirectory(), configs[i]);
				if (file.exists()) {
					// check config file timestamp
					String key = "config_" + i;
					long timeStamp = SettingsStore.getInstance().getLongValue(key);
					if (timeStamp != file.lastModified()) {
						log.logDebug("CAN Config geändert!");
						forceLoad = true;
						break;
					}
				}
			}
		}
		if (forceLoad) {
			// Clearing first drops keys that no file sets any more, including a flag set through
			// enableCrc.
			prefs.edit().clear().commit();
			for (int i = 0; i < configs.length; i++) {
				File file = new File(Environment.getExternalStorageDirectory(), configs[i]);
				if (file.exists()) {
					String key = "config_" + i;
					// load values from file
					parseConfigFile(file);
					log.logDebug("Lese " + configs[i] + " ein");
					// The timestamp is written only after the parse, so the next start compares
					// against this loaded state.
					SettingsStore.getInstance().setLongValue(key, file.lastModified());
				}
			}
		} else {
			log.logDebug("CAN Configs wurden nicht eingelesen.");
		}

		// Read on every call, whether or not the files were reparsed, because the stored value
		// outlives the process. A value of 0 leaves TachoSettings.autoTachoSetting as it is.
		final int forcedId = prefs.getInt("autotachoset", 0);
		if (forcedId > 0) {
			TachoSettings.autoTachoSetting = forcedId;
			log.logWarning("AutoTachoSetting to :" + forcedId);
		}
	}

	/**
	 * The result depends on AppSettings.momMode when called, so it should not change between loads
	 * if the stored timestamps are to match their files.
	 */
	public static String[] getConfigFileNames() {
		return AppSettings.momMode ? momConfigFileNames : configFileNames;
	}

	/**
	 * Walks every start tag below the "settings" root and dispatches on the lowercased element
	 * name; tags that match no branch are skipped. Because the key is already lowercase, the
	 * compareToIgnoreCase branches behave like the exact ones. For example,
	 * <MaxSpeed>90</MaxSpeed> becomes key "maxspeed" and is stored as int 90.
	 */
	@SuppressLint("DefaultLocale")
	private static void parseConfigFile(File configFile) {
		ConfigFileReader configFileReader = new ConfigFileReader(configFile);
		if (configFileReader.open("settings")) {
			while (configFileReader.advanceToStartTag()) {
				// The case of an element value is kept, except for userawlogging, whose value is
				// lowercased. So "TRUE" enables userawlogging but stores false for every other
				// boolean key.
				String key = configFileReader.getElementName().toLowerCase();
				if ("userawlogging".compareTo(key) == 0) {
					storeBooleanParam("userawlogging", configFileReader.nextText().toLowerCase());
				} else if ("useevents".compareTo(key) == 0) {
					storeBooleanParam("useevents", configFileReader.nextText());
				} else if ("usevehicledata".compareTo(key) == 0) {
					storeBooleanParam("usevehicledata", configFileReader.nextText());
				} else if ("usepto".compareTo(key) == 0) {
					storeBooleanParam("usepto", configFileReader.nextText());
				} else if ("usefuel".compareTo(key) == 0) {
					storeBooleanParam("usefuel", configFileReader.nextText());
				} else if ("useweight".compareTo(key) == 0) {
					storeBooleanParam("useweight", configFileReader.nextText());
				} else if ("usekmevent".compareTo(key) == 0) {
					storeBooleanParam("usekmevent", configFileReader.nextText());
				} else if ("useenghourevent".compareTo(key) == 0) {
					storeBooleanParam("useenghourevent", configFileReader.nextText());
				} else if ("usedriver2auto".compareTo(key) == 0) {
					storeBooleanParam("usedriver2auto", configFileReader.nextText());
				} else if ("logsize".compareTo(key) == 0) {
					// The fallback here applies only when the element is present but not a whole
					// number. When the element is absent, the getter's own default applies, and
					// several differ: fuelthres falls back to 10 here but 20 in getFuelThres.
					storeIntParam("logsize", configFileReader.nextText(), 500000);
				} else if ("logcount".compareTo(key) == 0) {
					storeIntParam("logcount", configFileReader.nextText(), 20);
				} else if ("usedriver2".compareTo(key) == 0) {
					storeBooleanParam("usedriver2", configFileReader.nextText());
				} else if ("fuelthres".compareTo(key) == 0) {
					storeIntParam("fuelthres", configFileReader.nextText(), 10);
				} else if ("harshbrake".compareTo(key) == 0) {
					storeIntParam("harshbrake", configFileReader.nextText(), 10);
				} else if ("enginebrakethres".compareTo(key) == 0) {
					storeIntParam("enginebrakethres", configFileReader.nextText(), 1200);
				} else if ("maxspeed".compareTo(key) == 0) {
					storeIntParam("maxspeed", configFileReader.nextText(), 85);
				} else if ("fullthrottle".compareTo(key) == 0) {
					storeIntParam("fullthrottle", configFileReader.nextText(), 95);
				} else if ("maxcaninfomerge".compareTo(key) == 0) {
					storeIntParam("maxcaninfomerge", configFileReader.nextText(), 50);
				} else if ("maxcaninfosend".compareTo(key) == 0) {
					storeIntParam("maxcaninfosend", configFileReader.nextText(), 15);
				} else if ("weightthres".compareTo(key) == 0) {
					storeIntParam("weightthres", configFileReader.nextText(), 200);
				} else if ("minuterule".compareTo(key) == 0) {
					storeBooleanParam("minuterule", configFileReader.nextText());
				} else if ("usetacho".compareTo(key) == 0) {
					storeBooleanParam("usetacho", configFileReader.nextText());
				} else if ("useservice".compareTo(key) == 0) {
					storeBooleanParam("useservice", configFileReader.nextText());
				} else if ("vmaxtorque".compareTo(key) == 0) {
					storeIntParam("vmaxtorque", configFileReader.nextText(), 1);
				} else if ("usefms2date".compareTo(key) == 0) {
					storeBooleanParam("usefms2date", configFileReader.nextText());
				} else if ("usetachoprev".compareTo(key) == 0) {
					storeBooleanParam("usetachoprev", configFileReader.nextText());
				} else if ("maxrawcandata".compareTo(key) == 0) {
					storeIntParam("maxrawcandata", configFileReader.nextText(), 8);
				} else if ("fuelododistance".compareTo(key) == 0) {
					storeIntParam("fuelododistance", configFileReader.nextText(), 20);
				} else if ("usedriveridworkaround".compareTo(key) == 0) {
					storeBooleanParam("usedriveridworkaround", configFileReader.nextText());
				} else if ("use2xdriveridcheck".compareTo(key) == 0 ||
						"usedrivercheckex".compareTo(key) == 0 ||
						"usedriverstonebug".compareTo(key) == 0 ||
						"usedrvchangewschange".compareTo(key) == 0) {
					// Grouped keys are stored under the element name itself, which is already
					// lowercase.
					storeBooleanParam(key, configFileReader.nextText());
				} else if ("usetrailer".compareTo(key) == 0) {
					storeBooleanParam("usetrailer", configFileReader.nextText());
				} else if ("useoldbrakemethod".compareTo(key) == 0) {
					storeBooleanParam("useoldbrakemethod", configFileReader.nextText());
				} else if ("sendcanstate".compareTo(key) == 0) {
					storeBooleanParam("sendcanstate", configFileReader.nextText());
				} else if ("vidignore".compareTo(key) == 0) {
					// Stored as raw text; getVidIgnore splits it later.
					String paramValue = configFileReader.nextText();
					prefs.edit().putString("vidignore", paramValue).commit();
				} else if ("usejustfms2time".compareToIgnoreCase(key) == 0) {
					storeBooleanParam("usejustfms2time", configFileReader.nextText());
				} else if ("useretarder".compareToIgnoreCase(key) == 0) {
					storeBooleanParam("useretarder", configFileReader.nextText());
				} else if ("usesquarellbt".compareToIgnoreCase(key) == 0) {
					storeBooleanParam("usesquarellbt", configFileReader.nextText());
				} else if ("checkdifferences".compareToIgnoreCase(key) == 0) {
					storeBooleanParam("checkdifferences", configFileReader.nextText());
				} else if ("useoldehe".compareToIgnoreCase(key) == 0 ||
						"autocheck".compareToIgnoreCase(key) == 0 ||
						"usecrc".compareToIgnoreCase(key) == 0 ||
						"usefms2daynofloat".compareToIgnoreCase(key) == 0 ||
						"useutf8".compareToIgnoreCase(key) == 0 ||
						"rtdskippretest".compareToIgnoreCase(key) == 0 ||
						"rtdavdtest".compareToIgnoreCase(key) == 0 ||
						"sendalive2squarell".compareToIgnoreCase(key) == 0 ||
						"usertdlocal".compareToIgnoreCase(key) == 0 ||
						"sendrawfiles".compareToIgnoreCase(key) == 0 ||
						"sendtachotimestate".compareToIgnoreCase(key) == 0 ||
						"sendperformancemode".compareToIgnoreCase(key) == 0 ||
						"useacc".compareToIgnoreCase(key) == 0 ||
						"usertdmsgticketid".compareToIgnoreCase(key) == 0) {
					String paramValue = configFileReader.nextText();
					storeBooleanParam(key.toLowerCase(), paramValue);
				} else if ("harshbrakespeed".compareToIgnoreCase(key) == 0 ||
						"autopair".compareToIgnoreCase(key) == 0) {
					String paramValue = configFileReader.nextText();
					// An unparsable value stores -1, the same value getHarshBrakeSpeed returns
					// when the key is absent.
					storeIntParam(key.toLowerCase(), paramValue, -1);
				} else if ("canevent".compareToIgnoreCase(key) == 0) {
					// All three attributes must parse as ints. Otherwise the exception is logged
					// and this event is skipped, while parsing continues with the next tag. Events
					// go to JobDatabase rather than the store, so clearing the store does not
					// remove them.
					String strId = configFileReader.getAttribute("id");
					String strDuration = configFileReader.getAttribute("duration");
					String strLogLevel = configFileReader.getAttribute("type");
					String strCmd = configFileReader.nextText();
					try {
						int id = Integer.parseInt(strId);
						int duration = Integer.parseInt(strDuration);
						int logLevel = Integer.parseInt(strLogLevel);
						// The argument order is id, type, duration, command, which differs from
						// the order the attributes are read.
						JobDatabase.insertCanEvent(id, logLevel, duration, strCmd);
						log.logDebug("CANEvent hinzugefügt");
					} catch (Exception ex) {
						log.logDebugException("CANEventErr", ex);
					}
				} else if ("rtdura".compareToIgnoreCase(key) == 0) {
					String paramValue = configFileReader.nextText();
					prefs.edit().putString(key, paramValue).commit();
				} else if ("btpass".compareToIgnoreCase(key) == 0 || "dcfdupack".compareToIgnoreCase(key) == 0) {
					String paramValue = configFileReader.nextText();
					prefs.edit().putString(key, paramValue).commit();
				} else if ("autotachoset".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					// Bounded through parseIntRange; loadConfigs acts on the stored value only
					// when it is above zero.
					int intVal = AppUtils.getInstance().parseIntRange(strIntVal, 0, 4, 0);
					prefs.edit().putInt("autotachoset", intVal).commit();
				} else if ("path2keyfile".compareToIgnoreCase(key) == 0) {
					String paramValue = configFileReader.nextText();
					prefs.edit().putString(key, paramValue).commit();
				} else if ("dupmsglng".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					// getDupMsgLength checks the stored value again and also requires a multiple
					// of 8.
					int intVal = AppUtils.getInstance().parseIntRange(strIntVal, 8, 256, 64);
					prefs.edit().putInt("dupmsglng", intVal).commit();
				} else if ("drivetimemode".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int intVal = AppUtils.getInstance().parseIntRange(strIntVal, 0, 100, 0);
					prefs.edit().putInt("drivetimemode", intVal).commit();
				} else if ("rtdtachotype".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int intVal = AppUtils.getInstance().parseIntRange(strIntVal, 0, 100, 0);
					prefs.edit().putInt("rtdtachotype", intVal).commit();
				} else if ("rtdcardname".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int intVal = AppUtils.getInstance().parseIntRange(strIntVal, 0, 100, 0);
					prefs.edit().putInt("rtdcardname", intVal).commit();
				} else if ("cansupportura".compareToIgnoreCase(key) == 0) {
					// This goes straight into CanBusThread.ura rather than prefs, and a blank value keeps
					// the previous URA.
					String ura = configFileReader.nextText();
					if (ura != null && ura.trim().length() > 0) {
						CanBusThread.ura = ura;
					}
				} else if ("tachotimesinterval".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int sec = AppUtils.getInstance().parseIntRange(strIntVal, 0, Integer.MAX_VALUE, 0);
					prefs.edit().putInt("tachotimesinterval", sec).commit();
				} else if ("useandroidactivities".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int sec = AppUtils.getInstance().parseIntRange(strIntVal, 0, Integer.MAX_VALUE, 0);
					prefs.edit().putInt("useandroidactivities", sec).commit();
				} else if ("useandroidgeofence".compareToIgnoreCase(key) == 0) {
					String strIntVal = configFileReader.nextText();
					int sec = AppUtils.getInstance().parseIntRange(strIntVal, 0, Integer.MAX_VALUE, 0);
					prefs.edit().putInt("useandroidgeofence", sec).commit();
				} else if ("lkwstatuscheck".compareToIgnoreCase(key) == 0) {
					// lkw status check
					String gruppe = configFileReader.getAttribute("gruppe");
					String strIdFahren = configFileReader.getAttribute("statusid_fahren");
					String strIdStau = configFileReader.getAttribute("statusid_stau");
					// A missing group or "fahren" id stores an empty group, which
					// hasLkwStatusCheck treats as disabled. The element text is consumed only in
					// the valid branch.
					if (gruppe == null || gruppe.length() < 1 || strIdFahren == null || strIdFahren.length() < 1) {
						log.logWarning("Can-LKWStatusCheck Konfiguration fehlerhaft");
						prefs.edit().putString("lkwstatuscheck_gruppe", "").commit();
					} else {
						int statusIdFahren = AppUtils.getInstance().parseInt(strIdFahren);
						int statusIdStau = AppUtils.getInstance().parseInt(strIdStau);
						// the element value is read but not used
						configFileReader.nextText();
						// Any id of 0 or less disables the check in the same way. Earlier ids stay
						// in the store, but they are not consulted once the group is empty.
						if (statusIdFahren <= 0) {
							log.logWarning("Can-LKWStatusCheck Konfigurationwerte fehlerhaft");
							prefs.edit().putString("lkwstatuscheck_gruppe", "").commit();
						} else {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("lkwstatuscheck_gruppe", gruppe);
							editor.putInt("lkwstatuscheck_statusid_fahren", statusIdFahren);
							editor.putInt("lkwstatuscheck_statusid_stau", statusIdStau);
							editor.commit();
						}
					}
				}
			}
			// Reached only when open succeeded, so a file that failed to open is never closed
			// here.
			configFileReader.close();
		}
	}


	/**
	 * On NumberFormatException, which includes null text and values with surrounding spaces such
	 * as " 90", the given default is stored instead. Either way the key ends up present in the
	 * store.
	 */
	private static void storeIntParam(String key, String strValue, final int defValue) {
		try {
			final int maxdist = Integer.parseInt(strValue);
			prefs.edit().putInt(key, maxdist).commit();
		} catch (NumberFormatException ex) {
			log.logDebugException("Int Parse Error:" + strValue, ex);
			prefs.edit().putInt(key, defValue).commit();
		}
	}

	/**
	 * Only the exact strings "1" and "true" give true; "yes", "True" or null all store false.
	 */
	private static void storeBooleanParam(String key, String value) {
		boolean b = "1".equals(value) || "true".equals(value);
		prefs.edit().putBoolean(key, b).commit();
	}

	public static int getFuelThres() {
		return prefs.getInt("fuelthres", 20);
	}

	public static boolean isUseDriver2Auto() {
		return prefs.getBoolean("usedriver2auto", true);
	}

	public static boolean isUsePto() {
		return prefs.getBoolean("usepto", true);
	}

	public static int getMaxCanInfoMerge() {
		return prefs.getInt("maxcaninfomerge", 50);
	}

	/**
	 * The stored int is widened to double, so 10 becomes 10.0.
	 */
	public static double getHarshBrake() {
		return prefs.getInt("harshbrake", 10);
	}

	/**
	 * The narrowing cast wraps values outside the short range, for example 40000 becomes -25536.
	 */
	public static short getEngineBrakeThres() {
		return (short) prefs.getInt("enginebrakethres", 1200);
	}

	/**
	 * Returns one more than the configured value, for example the default 85 gives 86.0.
	 */
	public static float getMaxSpeed() {
		return prefs.getInt("maxspeed", 85) + 1;
	}

	public static float getFullThrottle() {
		return prefs.getInt("fullthrottle", 90);
	}

	public static int getMaxCanInfoSend() {
		return prefs.getInt("maxcaninfosend", 15);
	}

	public static boolean isUseDriver2() {
		return prefs.getBoolean("usedriver2", false);
	}

	public static boolean isUseRawLogging() {
		return prefs.getBoolean("userawlogging", true);
	}

	/**
	 * Returns what SharedPreferences.getAll gives, covering every key written by the last load
	 * plus any later enableCrc call.
	 */
	public static Map<String, ?> getAllParams() {
		return prefs.getAll();
	}

	public static int getWeightThres() {
		return prefs.getInt("weightthres", 200);
	}

	public static boolean isUseWeight() {
		return prefs.getBoolean("useweight", true);
	}

	public static boolean isMinuteRule() {
		return prefs.getBoolean("minuterule", true);
	}

	public static boolean isUseEvents() {
		return prefs.getBoolean("useevents", true);
	}

	public static boolean isUseVehicleData() {
		return prefs.getBoolean("usevehicledata", true);
	}

	public static boolean isUseTacho() {
		return prefs.getBoolean("usetacho", true);
	}

	public static boolean isUseFuel() {
		return prefs.getBoolean("usefuel", true);
	}

	public static boolean isUseEngHourEvent() {
		return prefs.getBoolean("useenghourevent", true);
	}

	public static boolean isUseService() {
		return prefs.getBoolean("useservice", true);
	}

	/**
	 * Any value above 99 is replaced by 5, so 150 gives 5 while 99 is returned unchanged.
	 */
	public static int getVMaxTorque() {
		final int vmaxtorque = prefs.getInt("vmaxtorque", 1);
		return vmaxtorque > 99 ? 5 : vmaxtorque;
	}

	public static boolean isUseFms2Date() {
		return prefs.getBoolean("usefms2date", false);
	}

	@Deprecated
	public static boolean isUseTachoPrev() {
		return prefs.getBoolean("usetachoprev", false);
	}

	public static int getMaxRawCanData() {
		return prefs.getInt("maxrawcandata", 10);
	}

	public static int getFuelOdoDistance() {
		return prefs.getInt("fuelododistance", 20);
	}

	public static boolean isUseDriverIdWorkaround() {
		return prefs.getBoolean("usedriveridworkaround", false);
	}

	public static int getFuelTheftThres() {
		return prefs.getInt("fueltheftthres", -20);
	}

	public static boolean isUse2xDriverIdCheck() {
		return prefs.getBoolean("use2xdriveridcheck", false);
	}

	public static boolean isUseTrailer() {
		return prefs.getBoolean("usetrailer", true);
	}

	public static boolean isUseOldBrakeMethod() {
		return prefs.getBoolean("useoldbrakemethod", false);
	}

	public static boolean isSendCanState() {
		return prefs.getBoolean("sendcanstate", true);
	}

	public static String[] getVidIgnore() {
		// comma separated list of VIDs
		final String vidignore = prefs.getString("vidignore", "");
		// The split does not trim, so "a, b" yields "a" and " b"; an empty or absent value yields
		// an empty array.
		if (vidignore.length() > 0) {
			return vidignore.split(",");
		}
		return new String[0];
	}

	/**
	 * Reparses every existing file regardless of the stored timestamps, after clearing the store.
	 */
	public static void reloadConfigs() {
		loadConfigs(true);
	}

	public static boolean isUseJustFms2Time() {
		return prefs.getBoolean("usejustfms2time", false);
	}

	public static boolean isUseRetarder() {
		return prefs.getBoolean("useretarder", true);
	}

	public static boolean isCheckDifferences() {
		return prefs.getBoolean("checkdifferences", false);
	}

	public static boolean isUseOldEhe() {
		return prefs.getBoolean("useoldehe", false);
	}

	public static float getFixedLength() {
		return 550;
	}

	/**
	 * Unlike the other getters, this checks for a null store, so before init it returns false
	 * instead of throwing.
	 */
	public static boolean isAutoCheck() {
		if (prefs != null) {
			return prefs.getBoolean("autocheck", false);
		}
		return false; // Default
	}

	public static float getHarshBrakeSpeed() {
		return prefs.getInt("harshbrakespeed", -1);
	}

	public static boolean isUseCrc() {
		return prefs.getBoolean("usecrc", false);
	}

	/**
	 * The flag lasts only until the next forced load, which clears the store.
	 */
	public static void enableCrc() {
		prefs.edit().putBoolean("usecrc", true).commit();
	}

	/**
	 * Removes the key rather than storing false, so isUseCrc falls back to its default of false.
	 */
	public static void disableCrc() {
		prefs.edit().remove("usecrc").commit();
	}

	public static boolean isUseFms2DayNoFloat() {
		return prefs.getBoolean("usefms2daynofloat", true);
	}

	/**
	 * A stored value that is blank or only spaces also falls back to the default, not just an
	 * absent key.
	 */
	public static String getRtdUra() {
		// configured value overrides the default RTD URA
		String rtdura = prefs.getString("rtdura", AppSettings.getInstance().getDefaultRtdUra());
		if (rtdura == null || rtdura.trim().length() < 1) {
			rtdura = AppSettings.getInstance().getDefaultRtdUra();
		}
		return rtdura;
	}

	public static String getBtPass() {
		return prefs.getString("btpass", "BTPASS_PLACEHOLDER");
	}

	public static boolean isUseUtf8() {
		return prefs.getBoolean("useutf8", true);
	}

	/**
	 * The stored value is used only if it is a multiple of 8 within 8 to 256. For example, 128 is
	 * returned, while 100 gives 64.
	 */
	public static int getDupMsgLength() {
		int msgLength = prefs.getInt("dupmsglng", 64);
		if (msgLength % 8 == 0 && msgLength <= 256 && msgLength >= 8) {
			return msgLength;
		} else {
			return 64; // Default
		}
	}

	public static boolean isRtdSkipPreTest() {
		return prefs.getBoolean("rtdskippretest", false);
	}

	public static boolean isRtdAvdTest() {
		return prefs.getBoolean("rtdavdtest", false);
	}

	public static boolean isUseDriverCheckEx() {
		return prefs.getBoolean("usedrivercheckex", false);
	}

	public static int getDriveTimeMode() {
		return prefs.getInt("drivetimemode", 0);
	}

	public static boolean isSendAlive2Squarell() {
		return prefs.getBoolean("sendalive2squarell", false);
	}

	/**
	 * indexOf must be above 0, so "RTD" at the very start does not count: "/x/RTD" gives true, but
	 * "RTDfile" gives false.
	 */
	public static boolean containsRtd(final String path) {
		return path != null && path.indexOf("RTD") > 0;
	}

	/**
	 * The configured dcfdupack text is appended directly after the fixed list with no separator
	 * added. The match is a substring search over the combined text, so a fragment such as "FBT0"
	 * also returns true.
	 */
	public static boolean isDupAckCode(final String errorCode) {
		return errorCode != null && ("FBT07,FBT08,FBT0A,FBT0B,FBT0C,FBT0D,FBT0E,FBT0F,FBT0G,FBT0H,FBT0I,FBT0J,FBT0K" +
				prefs.getString("dcfdupack", "")).indexOf(errorCode) > -1;
	}

	public static boolean isUseRtdLocal() {
		return prefs.getBoolean("usertdlocal", false);
	}

	public static boolean isUseDriversToneBug() {
		return prefs.getBoolean("usedriverstonebug", false);
	}

	public static boolean isUseDrvChangeWsChange() {
		return prefs.getBoolean("usedrvchangewschange", false);
	}

	public static boolean isSendRawFiles() {
		return prefs.getBoolean("sendrawfiles", false);
	}

	public static boolean isSendPerformanceMode() {
		return prefs.getBoolean("sendperformancemode", false);
	}

	public static boolean isUseAcc() {
		return prefs.getBoolean("useacc", false);
	}

	public static boolean isSendTachoTimeState() {
		return prefs.getBoolean("sendtachotimestate", false);
	}

	public static boolean isUseRtdMsgTicketId() {
		return prefs.getBoolean("usertdmsgticketid", false);
	}

	public static int getRtdTachoType() {
		return prefs.getInt("rtdtachotype", 0);
	}

	public static int getRtdCardName() {
		return prefs.getInt("rtdcardname", 1);
	}

	public static int getTachoTimesInterval() {
		return prefs.getInt("tachotimesinterval", 0);
	}

	/**
	 * True only when the group string is non-empty, which parseConfigFile guarantees only for a
	 * valid lkwstatuscheck element.
	 */
	public static boolean hasLkwStatusCheck() {
		final String gruppe = getLkwGruppe();
		return gruppe.length() > 0;
	}

	public static String getLkwGruppe() {
		return prefs.getString("lkwstatuscheck_gruppe", "");
	}

	public static int getLkwStatusIdFahren() {
		return prefs.getInt("lkwstatuscheck_statusid_fahren", 0);
	}

	public static int getLkwStatusIdStau() {
		return prefs.getInt("lkwstatuscheck_statusid_stau", 0);
	}

}
