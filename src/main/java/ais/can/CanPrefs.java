/*
 * Keeps CAN-related settings and counters in an Android SharedPreferences file named "ais_CAN",
 * with typed getters and setters that mostly fall back to a default when a key is absent. Two time
 * states and the performance mode are cached in static fields after the first valid read, so later
 * reads skip the preference store. addCanInfo and sendCollected batch SensorFrame records. Records
 * are buffered in memory and mirrored as text under keys "ci0", "ci1" and so on. They are then
 * packed into one "$AISFMS3" message and handed to MessageQueue. Trip records for two drivers live
 * in separate files through FileObjectStore, so init must run before updateTrip or getTrip.
 */
package ais.can;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import ais.log.Logger;
import app.tools.EncodedBytes;
import app.tools.GlobalApp;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Vector;

public class CanPrefs {

	/**
	 * -1 marks a value not yet read; getTs1 and getTs2 go to the store whenever the cache holds a
	 * value outside 0..6.
	 */
	static byte timeState1 = -1;
	static byte timeState2 = -1;
	static int performanceMode = -1;
	/**
	 * Starts null and is created in init, so any logging path needs init to have run first.
	 */
	static Logger log = null;
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE. The file is opened during class initialization, so
	 * GlobalApp.appContext must already be set by then.
	 */
	static final SharedPreferences prefs = GlobalApp.appContext.getSharedPreferences("ais_CAN", 0);
	
	/**
	 * The logger is created only once, but both trip stores are replaced on every call, which
	 * drops their in-memory caches.
	 */
	public static void init() {
		if (log == null) {
			log = ModuleManager.getInstance().createLogger("AMSCAN", "CAN:Sett::");
		}
		tripPrev1 = new FileObjectStore<TripRecord>("tprev1.txt", TripRecord.class);
		tripPrev2 = new FileObjectStore<TripRecord>("tprev2.txt", TripRecord.class);		
	}
	
	/**
	 * Returns defaultValue when prefs is null, when the key is missing, or when getInt throws, for
	 * example because the key holds a value of another type.
	 */
	private static int getInt(String key, int defaultValue) {
		if (prefs != null) {
			if (prefs.contains(key)) {
				try {
					return prefs.getInt(key, defaultValue);
				} catch (Exception ex) {
					log.logDebugException("Fehler beim Setzen von Int", ex);
				}
			} 
		}
		return defaultValue;
	}

	/**
	 * Removes and then puts through one editor, so a key that held another type is overwritten.
	 * Returns false only when prefs is null or an exception is thrown; the result of commit is not
	 * checked.
	 */
	public static boolean setIntChecked(String key, int value) {
		if (prefs != null) {
			try {
				Editor edit = prefs.edit();
				if (prefs.contains(key)) {
					edit.remove(key);
				}
				edit.putInt(key, value);
				edit.commit();
				return true;
			} catch (Exception ex) {
				log.logDebugException("Fehler beim Setzen von Int", ex);
			}
		}
		return false;
	}

	private static String getString(String key, String defaultValue) {
		if (prefs != null) {
			if (prefs.contains(key)) {
				return prefs.getString(key, defaultValue);				
			}
		}
		return defaultValue;
	}
	private static boolean putString2(String key, String value) {
		if (prefs != null) {
			try {
				Editor edit = prefs.edit();
				edit.putString(key, value);
				edit.commit();
				return true;
			} catch (Exception ex) {
				log.logDebugException("Fehler beim Setzen von String",ex);
			}
		}
		return false;
	}
	
	public static String getVid() {
		return getString("vid", "");
	}
	
	public static void setVid(String vid) {
		putString2("vid", vid);
	}	

	
	public static String getDrv1() {
		return getString("drv1", "");
	}
	
	public static void setDrv1(String drv) {
		putString2("drv1", drv);
	}

	/**
	 * A missing key reads as 5, which is outside 0..4 and so becomes 4. For example, a stored 2
	 * returns 2, while a stored 7 or -1 returns 4.
	 */
	private static byte getClampedByte(String key) {
		int result = getInt(key, 5);

		if ((result < 5) && (result >= 0)) {
			return (byte)result;
		} else {
			return 4;
		}
	}
	
	public static byte getWs2() {
		return getClampedByte("ws2");
	}
	
	public static byte getWs1() {
		return getClampedByte("ws1");
	}
	

	public static String getDrv2() {
		return getString("drv2", "");
	}
	
	public static void setDrv2(String drv) {
		putString2("drv2", drv);
	}
	
	public static void setWs1(byte s) {		
		setIntChecked("ws1", s);
	}
	public static void setWs2(byte s) {	
		setIntChecked("ws2", s);
	}	
	
	/**
	 * A cached value in 0..6 is returned at once. Otherwise "ts1" is read, and a missing or
	 * out-of-range value such as 9 is cached and returned as 0.
	 */
	public static byte getTs1() {
		if ((timeState1 > -1) && (timeState1 < 7)) { // Wert bereits gelesen:
			return timeState1;
		} else {
			byte result = (byte)getInt("ts1", -1);
			if ((result >= 0) && (result < 7)) {
				timeState1 = result;
			} else {
				timeState1 = 0;
			}
			return timeState1;
		}
	}
	
	public static byte getTs2() {
		if ((timeState2 > -1) && (timeState2 < 7)) {
			return timeState2;
		} else {
			byte result = (byte)getInt("ts2", -1);
			if ((result >= 0) && (result < 7)) {
				timeState2 = result;
			} else {
				timeState2 = 0;
			}
			return timeState2;
		}
	}	

	/**
	 * Values outside 0..6 are ignored silently, leaving both the cache and the store unchanged.
	 */
	public static void setTs1(byte t) {
		if ((t > -1) && (t < 7)) {
			timeState1 = t;
			setIntChecked("ts1", t);
		}
	}
	public static void setTs2(byte t) {
		if ((t > -1) && (t < 7)) {
			timeState2 = t;
			setIntChecked("ts2", t);
		}
	}
	/**
	 * If reading "ptos" throws, for example because the key holds a non-int value, the key is
	 * removed so later reads get the default 0.
	 */
	public static byte getPtoState() {
		int result = 0;
		try {
			result = prefs.getInt("ptos", 0);
		} catch (Exception ex) {
			try {
				// Fehler, Remove triggern.
				prefs.edit().remove("ptos").commit();				
			} catch (Exception ex2) {
				log.logDebugException("PTO State Remove EX", ex2);
			}
			
			return 0;
			
		}		
		return (byte)result;
	}
	public static int getPtoFlag() {
		return prefs.getInt("ptof", 0);
	}	
	
	public static void setPtoState(byte state) {
		prefs.edit().putInt("ptos", (int) state).commit();
	}
	/**
	 * Writes both keys through one editor with a single commit.
	 */
	public static void setPto(int flag, byte state) {
		prefs.edit().putInt("ptof", flag).putInt("ptos", (int) state).commit();
	}

	/**
	 * Only the first trigger is kept while collecting. Later calls are ignored until addCanInfo,
	 * sendCollected or resetCollecting clears the flag.
	 */
	public static void beginCollecting(String trigger) {
		if (!collecting) {
			collecting = true;
			CanPrefs.trigger = trigger;
		}
	}
	static boolean collecting = false;
	static String trigger;
	
	/**
	 * Holds the byte form of records not yet sent. Each record also has a text copy in prefs,
	 * which lets sendCollected rebuild the batch from the store.
	 */
	final static Vector<byte[]> pending = new Vector<byte[]>();
	/**
	 * Counts the records stored under "ci" keys and gives the index for the next key.
	 */
	static int caninfoCount = 0;

	/**
	 * Buffers each frame and flushes the batch once this record reaches getMaxCanInfoSend, or at
	 * once while collecting is on. For example, with a maximum of 3, the first two frames are
	 * stored as "ci0" and "ci1". The third sees 2+1>=3 and sends all three.
	 */
	public static void addCanInfo(SensorFrame s) {
		log.logInfo("NEW SCanInfo:"+s.infoId+" Odo:"+s.odometer);
		byte[] data = CanParser.getInstance().toBytes(s);
		pending.addElement(data);

		if (caninfoCount + 1 >= CanParameters.getMaxCanInfoSend() || collecting) {
			log.logDebug("MAX!");
			// Jetzt reicht es:
			byte[] tosend = new byte[(caninfoCount + 1) * 88];
			for (int i = 0; i < pending.size(); i++) {					
				byte[] d = pending.elementAt(i);
				if (((d.length * i) + d.length) <= tosend.length) {
					System.arraycopy(d, 0, tosend, d.length * i, d.length);
				} else {
					log.logDebug("too much elements!");
				}
			}

			// A null or empty trigger falls back to CanBusThread.lastInfo.
			String trig = trigger;
			if ((trig== null) || (trig.length() < 1)) {
				trig = CanBusThread.lastInfo;
			}

			String part2 = "#0#" + trig + "#";

			// The header carries the record count and the byte length of the current record.
			String part1 = "$AISFMS3#" + Integer.toString(pending.size()) + "#" + Integer.toString(data.length) + "#";

			try {
				// ISO-8859-1 maps each char to one byte, so each part's byte length equals its
				// char count.
				byte[] p1 = part1.getBytes("ISO-8859-1");
				byte[] p2 = part2.getBytes("ISO-8859-1");

				// The message layout is the header, then the packed records, then the trailer
				// holding the trigger.
				byte[] allbytes = new byte[p1.length + p2.length + tosend.length];
				System.arraycopy(p1, 0, allbytes, 0, p1.length);
				System.arraycopy(tosend, 0, allbytes, p1.length, tosend.length);
				System.arraycopy(p2, 0, allbytes, (p1.length + tosend.length), p2.length);

				EncodedBytes eb = new EncodedBytes(allbytes);
				DataMessage dm = new DataMessage(AppSettings.getInstance().getDeviceId(), eb);				
				MessageQueue.getInstance().enqueue(dm);
			} catch (UnsupportedEncodingException e) {
				log.logDebugException("FormatEx",e);
				e.printStackTrace();
			}

			// These resets run even when encoding fails, so the batch is dropped and not retried.
			collecting = false;
			trigger = "";
			clearStoredInfo();
			caninfoCount = 0;
			pending.removeAllElements();
		} else {
			storeInfo(CanParser.getInstance().toText(s));
			caninfoCount++;
			log.logInfo("NEWM:"+Integer.toString(caninfoCount));
		}
	}

	/**
	 * Removes "ci0" through "ci<caninfoCount>" inclusive, with one commit per key.
	 */
	private static void clearStoredInfo() {
		for (int i = 0; i <= caninfoCount; i++) {
			prefs.edit().remove("ci" + Integer.toString(i)).commit();
		}
	}

	/**
	 * Stores the text under the current count before the caller increments it. Also saves the
	 * trigger, written as empty when null, for sendCollected to read.
	 */
	private static void storeInfo(String txt) {
		prefs.edit().putString("ci" + Integer.toString(caninfoCount), txt).commit();
		if (trigger == null) {
			prefs.edit().putString("caninfotrigger", "").commit();
		} else {
			prefs.edit().putString("caninfotrigger", trigger).commit();
		}
		log.logDebug("CANInfo gespeichert");
	}
	
	public static int getSerd() {
		return prefs.getInt("serd", 0);
	}
	public static int getSerm() {
		return prefs.getInt("serm", 0);
	}
	
	public static void setSer(int serd, int serm) {
		Editor edit = prefs.edit();
		edit.putInt("serd", serd);
		edit.putInt("serm", serm);
		edit.commit();
	}	

	public static int getLeh() {
		return prefs.getInt("leh", 0);
	}
	
	public static int getLehts() {
		return prefs.getInt("lehts", 0);
	}

	public static void setEh(int eh, int ehts, int lehd, int lehm) {
		Editor edit = prefs.edit();
		edit.putInt("eh", eh);
		edit.putInt("ehts", ehts);
		edit.putInt("lehd", lehd);
		edit.putInt("lehm", lehm);
		edit.commit();		
	}	
	
	public static int getEhts() {
		return prefs.getInt("ehts", 0);
	}
	
	public static int getEh() {
		return prefs.getInt("eh", 0);
	}	
	

	/**
	 * Stores leh times 20, truncated to int; for example, 12.37 becomes 247. getLeh returns this
	 * scaled value.
	 */
	public static void setLeh(double leh, int ts) {
		Editor edit = prefs.edit();
		edit.putInt("leh", (int) (leh * 20));
		edit.putInt("lehts", ts);
		edit.commit();
	}

	public static boolean isCollecting() {
		return collecting;
	}

	/**
	 * Reads "ci0", "ci1" and so on until the first missing or empty key, so any gap ends the scan.
	 * Each key found is queued for removal on a single editor.
	 */
	public static void sendCollected() {

		// Liest alle gespeicherten caninfos und versendet siee...
		String read = "";
				
		int readErg = 0;
		String curKey = "ci" + Integer.toString(readErg);
		read = prefs.getString(curKey, "");
		Editor edit = prefs.edit();
		while (!read.equals("")) {
			edit.remove(curKey);
			SensorFrame s = CanParser.getInstance().fromText(read);
			byte[] data = CanParser.getInstance().toBytes(s);
			pending.addElement(data);
			readErg++;
			curKey = "ci" + Integer.toString(readErg);
			read = prefs.getString(curKey, "");
		}
		
		// The queued removals are committed only when at least one record was found, and only
		// after the message is enqueued.
		if (!pending.isEmpty()) {
			caninfoCount = readErg;
			log.logDebug("Versende CANInfo Daten!");
			
			// Sized for exactly the records in pending, one 88-byte slot each.
			byte[] tosend = new byte[pending.size() * 88];
			for (int i = 0; i < pending.size(); i++) {					
				byte[] d = pending.elementAt(i);
				System.arraycopy(d, 0, tosend, d.length * i, d.length);
			}			

			// Uses the trigger that storeInfo saved in prefs, not the in-memory one, so it is
			// still available after a restart.
			String part2 = "#0#" + prefs.getString("caninfotrigger", "") + "#";
			// Unlike addCanInfo, this header uses the fixed record length 88.
			String part1 = "$AISFMS3#" + Integer.toString(pending.size()) + "#88#";

			try {
				byte[] p1 = part1.getBytes("ISO-8859-1");
				byte[] p2 = part2.getBytes("ISO-8859-1");

				byte[] allbytes = new byte[p1.length + p2.length + tosend.length];
				System.arraycopy(p1, 0, allbytes, 0, p1.length);
				System.arraycopy(tosend, 0, allbytes, p1.length, tosend.length);
				System.arraycopy(p2, 0, allbytes, (p1.length + tosend.length), p2.length);

				EncodedBytes eb = new EncodedBytes(allbytes);
				DataMessage dm = new DataMessage(AppSettings.getInstance().getDeviceId(), eb);				
				boolean saved = MessageQueue.getInstance().enqueue(dm);
				log.logWarning("CAN_Msg is saved :"+saved);
			} catch (UnsupportedEncodingException e) {
				log.logDebugException("FormatEx",e);
				e.printStackTrace();
			}
			
			edit.commit();
		}
		// Aufräumen:
		collecting = false;
		trigger = "";
		caninfoCount = 0;
		pending.removeAllElements();
	}

	public static void resetCollecting() {
		collecting = false;
		trigger = "";
	}

	public static void saveLastMs() {
		prefs.edit().putInt("lms", AppUtils.getInstance().getTimestamp()).commit();
	}

	public static int getLms() {
		return prefs.getInt("lms", 0);
	}
	
	static FileObjectStore<TripRecord> tripPrev1 ;
	static FileObjectStore<TripRecord> tripPrev2 ;
	
	
	/**
	 * Loads the driver's record, or creates a new one, and moves the current values into the
	 * previous fields: d into g, e into h, c into f. It then sets the new mode, time, wegz and
	 * dist and saves. For example, with d=2 and newMode 3, the result has g=2 and d=3. When cal is
	 * null, e keeps its old value, while h still receives that old e.
	 */
	public static void updateTrip(final String text, byte dist, byte wegz, int newMode, GregorianCalendar cal, boolean isDrv1) {
		FileObjectStore<TripRecord> toUse = tripPrev1;
		if (!isDrv1) {
			toUse = tripPrev2;
		}
		TripRecord tr = toUse.load();
		if (tr == null ) {
			tr = new TripRecord();
		}
		
		tr.a = text;
		tr.g = tr.d;
		tr.h = tr.e;
		
		tr.f = tr.c;
		tr.d = newMode;
		if (cal != null) {
			// Seconds since the epoch, truncated to int.
			tr.e = (int)(cal.getTimeInMillis() / 1000);
		}
		tr.c = wegz;
		tr.b = dist;
		toUse.save(tr);
	}


	/**
	 * Returns null when neither the store's cache nor its file holds a record.
	 */
	public static TripRecord getTrip(boolean isDrv1) {
		FileObjectStore<TripRecord> toUse = tripPrev1;
		if (!isDrv1) {
			toUse = tripPrev2;
		}
		return toUse.load();
	}

	public static void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();		
	}

	public static void setInt(String key, int val) {
		prefs.edit().putInt(key, val).commit();
	}
	public static String getStringPref(String key) {
		return prefs.getString(key, "");
	}	
	
	/**
	 * Returns -1 both when the key is missing and when prefs is null.
	 */
	public static int getIntPref(String key) {
		if (prefs != null) {
			return prefs.getInt(key, -1);
		}
		return -1;
	}
	

	public static String getTrailerId() {
		return prefs.getString("trailerid", "");
	}

	public static void setTrailerId(String id2) {
		prefs.edit().putString("trailerid", id2).commit();
	}

	public static int getLodo2() {
		return prefs.getInt("lodo2", 0);
	}

	public static int getLeh2() {
		return prefs.getInt("leh2", 0);
	}

	public static void setStringPref(String key, String value) {
		prefs.edit().putString(key, value).commit();		
	}

	public static void saveLastCanState() {
		prefs.edit().putInt("lastcanstate", AppUtils.getInstance().getTimestamp()).commit();
	}

	public static int getLastCanState() {
		return prefs.getInt("lastcanstate",0);
	}

	public static void setRealDriver(boolean d1, String realDriver) {
		String tmpStr = "drv1real";
		if (!d1) {
			tmpStr = "drv2real";
		}
		prefs.edit().putString(tmpStr, realDriver).commit();		
	}

	public static String getRealDriver(boolean d1) {
		String tmpStr = "drv1real";
		if (!d1) {
			tmpStr = "drv2real";
		}
		return prefs.getString(tmpStr, "");		
	}

	/**
	 * Uses the same 0..4 range as getPerformanceMode; any other value is ignored.
	 */
	public static void setPerformanceMode(int pmode) {
		if ((pmode > -1) && (pmode < 5)) {
			performanceMode = pmode;
			setIntChecked("performancemode", pmode);
		}
	}
	
	/**
	 * Cached like getTs1 but with the range 0..4; a missing or out-of-range stored value gives 0.
	 */
	public static int getPerformanceMode() {		
		if ((performanceMode > -1) && (performanceMode < 5)) { // Wert bereits gelesen:
			return performanceMode;
		} else {
			byte result = (byte)getInt("performancemode", -1);
			if ((result >= 0) && (result < 5)) {
				performanceMode = result;
			} else {
				performanceMode = 0;
			}
			return performanceMode;
		}
	}
}
