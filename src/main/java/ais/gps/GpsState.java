/*
 * Checks the XOR checksum of each incoming NMEA sentence and handles only sentences that pass. GSV
 * sentences with signal data refresh satelliteCycle. $GPRMC sentences are parsed into UTC
 * milliseconds and passed to the ProviderEventListener given to the constructor. After startDump,
 * the next valid sentences are gathered and queued as one $GPSDUMP message. The time format,
 * device offset and dump state are static and shared by all instances.
 */
package ais.gps;

import app2.AppSettings;
import app2.AppUtils;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;

import android.annotation.SuppressLint;
import android.location.GpsStatus;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpsState implements GpsStatus.NmeaListener {

	// Zeit format für parse gps time sentences
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssddMMyyyy");
    // Zeitverschiebung Letztes $GPRMC  - Systemzeit des Devices
    private static long deviceTimeOffset;

    
    // Satzanzahl Dump
    static int dumpRemaining = -2;
    static String[] dumpBuffer = new String[20];
	
	public static int satelliteCycle = AppUtils.getInstance().getTimestamp();
	/** Seconds of the last GPS error check that started a workaround (AisListener). */
	public static int lastErrorCheck;
	/** Seconds when the driver last answered the GPS restart question (AisPopup). */
	public static int rebootTime;
	
	boolean timeZoneSet = false;
	
	ProviderEventListener timeListener = null;
	
    boolean needsTimeOffset = false;
	
    public GpsState(ProviderEventListener timeReceiver) {
    	deviceTimeOffset = AppSettings.getInstance().getDeviceTimeOffset();
    	timeListener  = timeReceiver;
    	if ("SM-T211".equals(Build.MODEL) || "GT-P3100".equals(Build.MODEL)) {
    	    needsTimeOffset = true;
        }
    }

    public static void startDump() {
    		dumpRemaining = -1;
    }
    
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		
	// The static format parses its fields as UTC only after this one-time switch, and the setting
	// then holds for every instance.
	if (!timeZoneSet) {
		  timeZoneSet = true;
		  timeFormat.setTimeZone(TimeZone.getTimeZone("utc"));
	}	
				
		String sentence = validateSentence(nmea);
			
		if (sentence != null) {	
			
			// Only GSV sentences from GPS or GLONASS are checked, and only when the NMEA threshold
			// setting is above 24.
			if (AppSettings.getInstance().getNmeaThreshold() > 24 && (sentence.startsWith("$GPGSV") || sentence.startsWith("$GLGSV"))) {
				if (hasSatellites(sentence)) {
						satelliteCycle = AppUtils.getInstance().getTimestamp();
				}
			}
			
			// Dump state: -2 is off, startDump sets -1, and each valid sentence increments it.
			// Indices 0 to 19 store sentences with CRLF appended. The sentence that raises it to
			// 20 is not stored; it sends the joined buffer and switches the dump off.
			if (dumpRemaining > -2) {
				dumpRemaining++;
				 if (dumpRemaining >= dumpBuffer.length) {
					dumpRemaining = -2;
					String msg = "$GPSDUMP#" + AppUtils.getInstance().join(dumpBuffer);
					MessageQueue.getInstance().enqueue(MessageFactory.getInstance()
							.buildMessage(msg));
				 } else {
					dumpBuffer[dumpRemaining] = sentence +"\r\n";
				 }
			}
			
			if (sentence.startsWith("$GPRMC")) { 
				
				long tn = this.parseTime(sentence);
				
				// Times at or below this fixed limit are not forwarded, which also covers the 0
				// that parseTime returns on failure.
				if (tn > 1376096776769L) {
				    if (timeListener != null) timeListener.onTimeReceived(tn);
				}
			}
		}	
		
	}

	/**
	 * The -1 limit keeps empty trailing fields. After four header fields, each satellite takes
	 * four fields, the last being signal strength. For example, 12 fields give (12-4)/4 = 2
	 * satellites, so indices 7 and 11 are checked and the first non-empty one returns true.
	 */
	public static boolean hasSatellites(String sentence) {
		boolean withSatellites = false;
		String[] sep =sentence.split(",", -1);
		int satellites = (sep.length-4) / 4;
		if (satellites > 0) {
			final int to = 4 + (satellites*4);
			for(int i = 7; i < to; i+=4) {
				String fillUp =  sep[i];
				if (fillUp != null && fillUp.length() > 0) {
					return true;
				}
			}
		}
		return withSatellites;
	}
	

	public synchronized long parseTime(String sentence) {
		String[] sep = sentence.split(",");
		long now = 0;
		try {
			int passedSeps = 0;

			// A trailing comma means the mode field is empty, so status 'A' decides. Otherwise the
			// sentence passes unless the time field is shorter than six characters and the last
			// field starts with 'N'.
			if (sentence.endsWith(",")) {
				if (sep[2].equals("A")) {
					passedSeps = 1;
				} else {
					passedSeps = 0;
				}
			} else {
				char mode = sep[sep.length - 1].charAt(0);
				passedSeps = sep[1].length() < 6 && mode == 'N' ? 0 : 1;
			}

			if (passedSeps == 0) {
				return 0;
			}
				
			// Sep 1 ZEIT [6]
			// Sep 9 TAG  [4] + JahrSeparate [2]

			String utime = sep[1].substring(0, 6);
				
			// Kritsch!
			String jahr0 = sep[9].substring(4);
			// yy below 19 or equal to 99 gets prefix 19, and any other yy gets 20. The parsed
			// string is the time, then ddmm, then the four-digit year. A 19-prefixed result passes
			// the floor below only if the added device offset lifts it above that floor.
			int jahr = AppUtils.getInstance().parseIntRange(jahr0, 0, 100, 100);
			boolean prev = jahr < 19 || jahr == 99;
			String prefix =  prev ? "19" : "20";
			 
			String utag = sep[9].substring(0, 4) + prefix + jahr0;

			Date n = timeFormat.parse(utime + utag); 
			now = n.getTime();
		
			// Korrektur
			if (prev && needsTimeOffset) {
				now += deviceTimeOffset;
			}
			
		} catch (Exception ex) {
			Log.e("AMS", "OnNmeaReceived", ex);
			return 0;
		}
				
		// Fehlerhafte Gps Sätze?
		  
		if (now < 1325550000000L) {		// 2012
			  now = 0;			  
	}
		
		return now;
	}
	
	
	/**
	 * Text before $ and after the two checksum digits is cut off only when both ends are off.
	 * Every character between $ and * is XORed and compared as two hex digits, ignoring case; for
	 * example, 10 becomes "a", which is padded to "0a" to match "0A". Returns the sentence without
	 * *hh, or null on a mismatch or any exception, such as a missing *.
	 */
	public synchronized String validateSentence(String sentence) {
		String result = null;
		try {

			// Startpos und Endemarker
			int startPos = sentence.indexOf("$");
			int endPosChk = sentence.indexOf("*");

			if (startPos != 0 && (endPosChk+3) != sentence.length()) {
				if ((endPosChk + 3) > sentence.length()) {
					return null;
				}
				sentence = sentence.substring(startPos, endPosChk+3);
				endPosChk -= startPos;
				startPos = 0;
			}

			int checksum2 = 0;
			try {
				for (int i = startPos + 1; i < endPosChk; i++) {
					int c = sentence.charAt(i);
					checksum2 ^= c;
				}
			} catch (Exception ex) {
				return null;
			}

			 String checksum3 = sentence.substring(endPosChk+1,endPosChk+3);
			 String cx2 = Integer.toHexString(checksum2);
			 if (cx2.length() < 2) cx2 =  "0" +cx2;

			 if (checksum3.equalsIgnoreCase(cx2)) {
				result = sentence.substring(startPos, endPosChk);
			}

		} catch (Exception ex) {
			return null;
		}
		return result;
	}

		
}
