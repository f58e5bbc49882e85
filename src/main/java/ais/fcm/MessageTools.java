/*
 * Records which incoming message IDs have been handled, so the same message arriving twice is
 * processed only once. Each entry in the MessageProcessed table holds the ID, the time in epoch
 * seconds, and whether FCM or the ESEL path recorded it. isProcessed only reads and logs, and
 * markProcessed only inserts, so callers must pair them. cleanOldMessages deletes entries older
 * than two days, and the static lastCleanupTime limits it to one run per five minutes.
 */
package ais.fcm;

import ais.log.Logger;
import app.database.JobDatabase;
import app.database.QueryResult;
import app2.AppUtils;
import app2.ModuleManager;

import android.content.ContentValues;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

public class MessageTools {
    static Logger log = ModuleManager.getInstance().createLogger("MessageTools::");
    /**
     * In epoch seconds and set when the class loads, so the first cleanup can run no earlier than
     * 300 seconds after that.
     */
    public static long lastCleanupTime = System.currentTimeMillis() / 1000;

    /**
     * Eintrag in die DB Schreiben, dass diese ID verarbeitet wurde
     */
    public static void markProcessed(String ID, boolean FCM) {
        ContentValues cv = new ContentValues();
        cv.put("ID", ID);
        // Stored in seconds; isProcessed multiplies by 1000 for Date, and cleanOldMessages
        // compares against a cutoff in seconds.
        cv.put("datum", System.currentTimeMillis() / 1000);
        cv.put("FCM", FCM ? 1 : 0);

        JobDatabase.insertRow("MessageProcessed", cv);
    }

    public static boolean isProcessed(String ID, boolean FCM) {
        String source = FCM ? "FCM" : "ESEL";
        boolean verarbeitet = false;
        String vby = "";

        // Only the first matching row is read, so duplicate rows for one ID still just mean
        // "processed".
        QueryResult result = JobDatabase.queryRaw("select datum, FCM from MessageProcessed where ID=?", new String[] {ID});
        if (result.moveToNext()) {
            verarbeitet = true;
            long datum = result.getLongAt(0) * 1000;
            int fcmInt = result.getIntAt(1);

            // Any stored value other than 1 is reported as ESEL.
            vby = (fcmInt == 1 ? "FCM" : "ESEL");

            String zeit = AppUtils.TimeFormatter.format(new Date(datum));
            log.logDebug("MSG " + ID + " already processed by " + vby + " at " + zeit + " / Called now by: " + source);
        }
        else {
            log.logDebug("MSG " + ID + " processing by " + source);
        }

        return verarbeitet;
    }

    /**
     * Clean alle MEssages älter 2 Tage
     */
    public static int cleanOldMessages() {
        int changes = 0;
        try {
            long now = System.currentTimeMillis() / 1000;
            // Example: now=1000 and lastCleanupTime=800 give 200 < 300, so it returns 0 without
            // touching the database.
            if ((now - lastCleanupTime) < 300) {
                // Cleanup nicht "öfter" als alle 5 Minuten
                return 0;
            }

            // Set before the delete runs, so a failing delete still waits another five minutes
            // before retrying.
            lastCleanupTime = now;
            // The cutoff is now minus 172800 seconds (two days); for example, now=200000 deletes
            // rows with datum below 27200.
            String deleteQuery = "delete from MessageProcessed where datum < " + String.valueOf(now - 2 * 60 * 60 * 24);
            JobDatabase.execSql(deleteQuery);

            // SQLite's changes() gives the number of rows affected by the delete just run.
            changes = JobDatabase.queryCount("SELECT changes()");

            if (changes > 0) {
                log.logDebug("clean " + String.valueOf(changes) + " old messages!");
            }
        } catch (Exception e) {
            // Failures are reported and swallowed; the method then returns the count reached so
            // far, normally 0.
            Crashlytics.logException(e);
        }

        return changes;
    }
}
