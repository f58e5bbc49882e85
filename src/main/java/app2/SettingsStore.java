/*
 * Persists app state in one private SharedPreferences file: ignition state and timestamps, an
 * odometer value, last known locations, CAN credentials, driver data, log switches and generic
 * named values. getInstance builds the singleton and loads the preferences, caching a few values
 * in fields and running a one-time migration. Ignition timestamp, km, CAN name and CAN address are
 * read from fields and written through to the preferences. Other values are read from the
 * preferences on each call. Writes use commit, which stores synchronously.
 */
package app2;

import ais.gps.GpsFix;
import ais.log.Logger;
import app.tools.GlobalApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

public class SettingsStore {
	private static SettingsStore instance;
	/**
	 * Null until loadPrefs runs. isIgnition, getLastLocation and getLastGpsLocation check for
	 * null; the other methods assume it is set.
	 */
	private SharedPreferences prefs;
	private int ignitionTs;
	private int kmStand;
	private String canAddress = "";
	private String canName = "";
    private static Logger logger;
    private String canPassword = "1997";
	

	
	/**
	 * Loading happens right after construction, so the constructor's logger already exists when
	 * loadPrefs logs. GlobalApp.appContext must be set before the first call.
	 */
	public static synchronized SettingsStore getInstance() {
		if(instance == null){
            instance =  new SettingsStore();
            instance.loadPrefs(GlobalApp.appContext.getSharedPreferences("ais_GPS",Context.MODE_PRIVATE));
		}
		return instance;
	}
	/**
	 * The static logger is created once through ModuleManager, with "SharedSettings" as its
	 * message prefix.
	 */
	private SettingsStore() 
	{
		if (logger==null) 
    		logger = ModuleManager.getInstance().createLogger("SharedSettings");  
	}
	
	
	private synchronized void loadPrefs(SharedPreferences sharedPreferences) {
		this.prefs = sharedPreferences;
		ignitionTs = prefs.getInt("ignts", 0);
		kmStand = prefs.getInt("kmstand", 0);
		
		canName = prefs.getString("canname", "");
		canAddress = prefs.getString("canaddress", "");
		// Layout version: below 1, the obsolete lastkmpos entry is dropped and version 1 is
		// written, so this migration runs once per preference file.
		int version = prefs.getInt("version", 0);
		if (version < 1) {
			if (prefs.contains("lastkmpos"))
				 prefs.edit().remove("lastkmpos").commit();
			 prefs.edit().putInt("version", 1).commit();
		}
		 logger.logDebug("Init");
	}


	/**
	 * Ign Gibt zurück, ob Zündung aktiv ist
	 */
	public boolean isIgnition() {
		if(prefs != null) {
			  return prefs.getBoolean("ign", false);
		} 
		return false;
	}
	
	public void setIgnition(boolean on) {
		logger.logDebug("SetIgn:" + Boolean.toString(on));
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("ign", on);		
		// ignoffts holds the switch-off time while ignition is off and 0 while it is on, so
		// getIgnitionOffTs returns 0 when ignition is on or was never switched.
		if (!on)  {
			edit.putInt("ignoffts", AppUtils.getInstance().getTimestamp());
		} else {
			edit.putInt("ignoffts", 0);
		}
		edit.commit();
        Log.d("gpsSettings",on?"IgnOn":"IgnOff");
	}

    public int getIgnitionOffTs() {
        return prefs.getInt("ignoffts", 0);
    }

    public int getIgnitionTs() {
		return ignitionTs;
	}

    /**
     * The argument is stored as the header text; the timestamp always comes from AppUtils at call
     * time.
     */
    public void setIgnitionTs(String strHead) {

		ignitionTs = AppUtils.getInstance().getTimestamp();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("ignts", ignitionTs);
        edit.putString("ignHead", strHead);
		edit.commit();
	}
    public String getIgnitionHead() {
        return prefs.getString("ignHead", "");
    }
	/**
	 * Only the timestamp is reset; the stored header stays.
	 */
	public void clearIgnitionTs() {
		ignitionTs = 0;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("ignts", ignitionTs);
		edit.commit();
	}
	
	public void setKm(int km) {
		logger.logInfo("SetKm:" + Integer.toString(km));
		kmStand = km;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("kmstand",kmStand);
		edit.commit();
	}
	public int getKm() {
		return kmStand;
	}
	/**
	 * delta may be negative. Example: a cached 1200 plus 35 becomes 1235 in both the field and the
	 * preferences.
	 */
	public void addKm(int delta) {
		kmStand += delta;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("kmstand",kmStand);
		edit.commit();
	}
	/**
	 * Speichert die aktuelle Position
	 * @param loc
	 */
	public void saveLastLocation(Location loc) {
		// SharedPreferences has no double type, so latitude and longitude are stored as their raw
		// IEEE bits in a long and restored exactly with longBitsToDouble. Altitude is truncated by
		// intValue, so 312.9 becomes 312.
		long mLat = Double.doubleToLongBits(loc.getLatitude());
		long mLng = Double.doubleToLongBits(loc.getLongitude());
		int mAlt = Double.valueOf(loc.getAltitude()).intValue();
		
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putLong("lllat", mLat);		
		editor.putLong("lllon", mLng);
		editor.putInt("llalt",mAlt);
		editor.putLong("llts", loc.getTime());
		// The provider goes under two keys: llpr marks that a location exists and seeds the
		// GpsFix, and llprov is later set as its provider.
		editor.putString("llpr", loc.getProvider());
		editor.putFloat("llspeed", loc.getSpeed());
		editor.putString("llprov", loc.getProvider());
		
		// -1 marks missing accuracy; getLastLocation applies the stored value only when it is
		// above 0.
		if (loc.hasAccuracy())
			editor.putFloat("llacc", loc.getAccuracy());
		else
			editor.putFloat("llacc", -1);
        // Only a GpsFix writes satellites; for other locations any earlier count stays in place.
        if (loc instanceof GpsFix)
		    editor.putInt("llsat", ((GpsFix)loc).getSatellites());
		 editor.commit();
	}

    /**
     * Same layout as saveLastLocation under g-prefixed keys, kept apart from the general last
     * location.
     */
    public void saveLastGpsLocation(Location loc) {
        long mLat = Double.doubleToLongBits(loc.getLatitude());
        long mLng = Double.doubleToLongBits(loc.getLongitude());
        int mAlt = Double.valueOf(loc.getAltitude()).intValue();

        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("glllat", mLat);
        editor.putLong("glllon", mLng);
        editor.putInt("gllalt",mAlt);
        editor.putLong("gllts", loc.getTime());
        editor.putString("gllpr", loc.getProvider());
        editor.putFloat("gllspeed", loc.getSpeed());
        editor.putString("gllprov", loc.getProvider());

        if (loc.hasAccuracy())
            editor.putFloat("gllacc", loc.getAccuracy());
        else
            editor.putFloat("gllacc", -1);
        if (loc instanceof GpsFix)
            editor.putInt("gllsat", ((GpsFix)loc).getSatellites());
        editor.commit();
    }

    public int getDeviceTs() {
        return prefs.getInt("lldevts",0);
    }
    public synchronized void setDeviceTs(int ts) {
        prefs.edit().putInt("lldevts",ts).commit();
    }


	/**
	 * Updates fields and preferences. The file "<prefix>_bt.ais" is written only for a non-empty
	 * name, as name and address joined by "|", e.g. "Box1|A1".
	 */
	public void saveCanCredentials(String name, String addressString, String password) {
		canName = name;
		canAddress = addressString;
		canPassword = password;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("canname", name);  
		editor.putString("canaddress", addressString);
		editor.putString("canpassword", password);
		
		
		
		editor.commit();	
		if (name!=null && name.length() > 0)
			AppUtils.writeFile(AppSettings.getInstance().getFilePrefix() + "_bt.ais", name + "|" + addressString);
	}
	public String getCanName()
	{
		return canName;		
	}
	public String getCanAddress()
	{
		return canAddress;		
	}
	/**
	 * Returns null when the preferences are missing, nothing was saved, or reading fails. A
	 * missing satellite count defaults to 3 here but to 0 in getLastGpsLocation.
	 */
	public synchronized GpsFix getLastLocation() {
		try	{
			if (prefs==null) 
				return null;
			if (prefs.contains("llpr"))		
			{
				GpsFix fix = new GpsFix(prefs.getString("llpr",""));
				fix.setSatellites(prefs.getInt("llsat",3));
				fix.setTime(prefs.getLong("llts",0));
				fix.setAltitude(prefs.getInt("llalt", 0));
				fix.setLatitude(Double.longBitsToDouble(prefs.getLong("lllat", 0)));
				fix.setLongitude(Double.longBitsToDouble(prefs.getLong("lllon", 0)));
				fix.setSpeed(prefs.getFloat("llspeed", 0));
				float acc = prefs.getFloat("llacc", -1);				
				if (acc>0) fix.setAccuracy(acc);
				fix.setProvider(prefs.getString("llprov", "none"));
				return fix;
			}
		}
		catch (Exception ex) {
			logger.logDebugException("Ex in GetLastLoc",ex);
		}
		return null;
	}

    public synchronized GpsFix getLastGpsLocation() {
        try	{
            if (prefs==null)
                return null;
            if (prefs.contains("gllpr"))
            {
                GpsFix fix = new GpsFix(prefs.getString("gllpr",""));
                fix.setSatellites(prefs.getInt("gllsat",0));
                fix.setTime(prefs.getLong("gllts",0));
                fix.setAltitude(prefs.getInt("gllalt", 0));
                fix.setLatitude(Double.longBitsToDouble(prefs.getLong("glllat", 0)));
                fix.setLongitude(Double.longBitsToDouble(prefs.getLong("glllon", 0)));
                fix.setSpeed(prefs.getFloat("gllspeed", 0));
                float acc = prefs.getFloat("gllacc", -1);
                if (acc>0) fix.setAccuracy(acc);
                fix.setProvider(prefs.getString("gllprov", "none"));
                return fix;
            }
        }
        catch (Exception ex) {
            logger.logDebugException("Ex in GetLastGPSLoc",ex);
        }
        return null;
    }


	/**
	 * Empties the cached and stored name and address and deletes the file that saveCanCredentials
	 * writes.
	 */
	public void clearCanCredentials() {
		
		canAddress = "";
		canName = "";
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("canname", "");
		editor.putString("canaddress", "");			
		editor.commit();
		AppUtils.deleteFile(AppSettings.getInstance().getFilePrefix() + "_bt.ais");
		
	}
	/**
	 * The four log switches default to true when never set.
	 */
	public boolean isLogAms() {
		return prefs.getBoolean("LogAMS", true);
	}
	
	public boolean isLogAmsCan() {
		return prefs.getBoolean("LogAMSCAN", true);
	}
	
	public boolean isLogAmsGps() {
		return prefs.getBoolean("LogAMSGPS", true);
	}
	public  boolean isLogDebug() {
		return prefs.getBoolean("LogDebug", true);
	}
	public void setLogAms(boolean val){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LogAMS", val);
		editor.commit();
	}
	public void setLogAmsCan(boolean val){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LogAMSCAN", val);
		editor.commit();
	}
	public void setLogAmsGps(boolean val){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LogAMSGPS", val);
		editor.commit();
	}
	public void setLogDebug(boolean val){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LogDebug", val);
		editor.commit();
	}

	public void markAppStarted() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AppStart", true);
		editor.commit();
		
	}
	public void markAppStopped() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("AppStart", false);
		editor.commit();
	}
	/**
	 * @return true wenn die App korrekt gestoppt wurde
	 */
	public boolean wasAppStoppedProperly() {
		// The AppStart flag is set by markAppStarted, which ModuleManager.resume calls, and
		// cleared by markAppStopped; a missing flag counts as a proper stop.
		return (!prefs.getBoolean("AppStart", false));		
		
	}
	/**
	 * @return Batterie Warnschwelle
	 */
	public int getBatteryAlert() {
		return prefs.getInt("battalert", 0);
	}
	public void setDriverEngaged(boolean value) {
		prefs.edit().putBoolean("driverengaged",value).commit();
		
	}
	public boolean isDriverEngaged() 	{
		return prefs.getBoolean("driverengaged", false);		
	}
	/**
	 * Name and id are committed one after the other in separate edits.
	 */
	public void setDriver(String name,String id) {

		prefs.edit().putString("drivername",name).commit();
		prefs.edit().putString("driverid",id).commit();
	}
	public String getDriverId() {
		return prefs.getString("driverid", "");

	}
    public String getDriverName() {
        return prefs.getString("drivername", "");

    }
    public boolean hasDriverName() {
        return getDriverName().length() > 0;
    }
    public void setDriver2Name(String name) {

        prefs.edit().putString("driver2name",name).commit();
    }
    public String getDriver2Name() {
        return prefs.getString("driver2name", "");

    }

	public void  markLogo404() {
		prefs.edit().putBoolean("logo404",true).commit();
	}
	public boolean hasLogo404() {
        // If reading throws, for instance a ClassCastException when the key holds another type,
        // the entry is removed and false is returned.
        try {
		    return prefs.getBoolean("logo404", false);
        } catch (Exception ex) {
            try {
                prefs.edit().remove("logo404").commit();
            } catch (Exception ex2) {

            }
        }
			return false;
        }

	public void resetLogo404() {
		// Removes and logs only when the entry exists.
		if (prefs.contains("logo404")) {
			prefs.edit().remove("logo404").commit();
			logger.logDebug("ResetLogo404");
		}
	}
	public int getCheckDeparture() {
		return prefs.getInt("checkAbfahrt", 0);
	}
	public void setCheckDeparture(int value) {
		prefs.edit().putInt("checkAbfahrt",value).commit();
	}

    /**
     * Storing the value also marks it sent; setNoGpsMsgSent(false) clears only the flag.
     */
    public void setNoGpsMsg(int value) {
        prefs.edit().putInt("nogpsmsg",value).commit();
        prefs.edit().putBoolean("nogpsmsgsent",true).commit();
    }
    public boolean isNoGpsMsgSent() {
        return prefs.getBoolean("nogpsmsgsent",false);
    }
    public void setNoGpsMsgSent(boolean value) {
        prefs.edit().putBoolean("nogpsmsgsent",value).commit();
    }

    public int getNoGpsMsg() {
        return prefs.getInt("nogpsmsg",0) ;
    }

    /**
     * Keys get an "ss_" prefix and any existing entry is removed before the long is written;
     * failures are logged and swallowed. Example: setLongValue("sync", 5) stores ss_sync = 5.
     */
    public void setLongValue(String name, long val) {
        String nname = name;
        try {
            nname = "ss_" + name;
            if (prefs.contains(nname)) {
                prefs.edit().remove(nname).commit();
            }
            prefs.edit().putLong(nname,val).commit();
        } catch (Exception ex)
        {
            logger.logDebugException("Ex in SetLongValue: " + nname,ex);
        }

    }
    /**
     * Returns -1 when the entry is absent or reading fails, so a stored -1 looks the same as a
     * missing one.
     */
    public long getLongValue(String name) {
        long val = -1;
        try {
            val = prefs.getLong("ss_" + name,-1);
        } catch (Exception ex) {
            logger.logDebugException("Ex in GetLongValue : ss_" + name,ex);
        }
        return val;

    }

    public int getAppVersion() {
        return prefs.getInt("appversion",-1);
    }

    public void setAppVersion(int appcode) {
        prefs.edit().putInt("appversion",appcode).commit();
    }

    /**
     * Keys are used as given, without the ss_ prefix; getIntValue returns -1 and getStringValue an
     * empty string when absent.
     */
    public void setIntValue(String name, int val) {
        prefs.edit().putInt(name,val).commit();
    }

    public int getIntValue(String name) {
        return prefs.getInt(name,-1);
    }

    public void setStringValue(String name, String val) {
        prefs.edit().putString(name,val).commit();
    }
    public String getStringValue(String name) {
        return prefs.getString(name, "");
    }

    public boolean isNoJobNoPos() {
        return prefs.getBoolean("NOJOBNOPOS",false);
    }

    public void setNoJobNoPos(boolean value){
        prefs.edit().putBoolean("NOJOBNOPOS",value).commit();
    }
}
