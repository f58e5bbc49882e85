/*
 * Static data-access layer over one SQLite database. It covers jobs, their Sendungen, colli,
 * Lademittel, Hinweistexte, messages, status master data and a few lookup tables. Nearly every
 * method gets the lazily created DatabaseHelper through getDatabase, runs one raw or parameterized
 * query, reads the first row or loops over a QueryResult, closes it, and returns a fallback such
 * as -1, 0, "" or null when no row comes back. A job passes into its entladung form by renaming
 * its MessageNummer to "E_" plus the number across the job and its child tables, and
 * convertEntladungToJob renames it back. beginTransaction2 and endTransaction2 give one thread
 * exclusive use of the database, and ColliTableBuilder turns the colli query into rows of
 * TextViews.
 */
package app.database;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import ais.log.Logger;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;
import de.pridevex.android.AMSMobile.Auftraege;
import de.pridevex.android.AMSMobile.LKWStatus;
import de.pridevex.android.AMSMobile.MainFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The outer class keeps only static state, so every caller in the process shares the same helper,
 * transaction owner, vidMode and posExport.
 */
public class JobDatabase
{
    /**
     * Order matters here. buildStatusReport prints these fourteen names as its header and then
     * reads each job row by position 0 to 13, so reordering or inserting a name shifts every value
     * in the report.
     */
    public static final String[] jobColumns =
    { "ID", "ANR", "MessageNummer", "typ", "AName", "EName", "pos", "pos2", "viewed", "abgeholt", "statemachineStatusId", "beladung", "entladung", "anzcolli", };

    /**
     * Thread that owns the transaction opened by beginTransaction2, or null. It is set and cleared
     * under the JobDatabase class monitor, and getDatabase polls it so that other threads wait
     * while it is non-null.
     */
    static Thread transactionThread = null;

    public static Logger log = ModuleManager.getInstance().createLogger("DataHelper::");

    /**
     * Created on the first getDatabase call from GlobalApp.appContext and then reused for the rest
     * of the process.
     */
    public static DatabaseHelper database;
    public static Object userObject = null;
    /**
     * -1 until getContentNames first runs. After that it is 2 if any SendungsInhalt row has a
     * non-empty vid and 1 otherwise, and it is never recomputed, even if that table changes later.
     */
    public static int vidMode = -1;

    /**
     * Every accessor below goes through here. A thread other than the transaction owner sleeps in
     * 20 ms steps until transactionThread is cleared, so its statements never interleave with an
     * open transaction. The owning thread passes straight through. An interrupt is only printed,
     * and the loop keeps waiting.
     */
    private static DatabaseHelper getDatabase()
    {
        // wartet, bis die Transaktion eines anderen Threads beendet ist
        while (transactionThread != null && transactionThread != Thread.currentThread())
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        if (database == null)
            database = new DatabaseHelper(GlobalApp.appContext);

        return database;
    }


    /**
     * Counts LKWStatus rows with statusgesetzt 1 and a typ below 41 other than 6. Returns -1 if
     * anything throws. A non-null activity takes over the cursor; with null, the cursor is closed
     * here.
     */
    public static int countStatusSetRows(final Activity context)
    {
        Cursor cursor = null;
        int count = -1;
        try
        {
            cursor = getDatabase().getReadableDatabase().rawQuery("select count(*) from LKWStatus where statusgesetzt = 1 and typ < 41 and typ <>6", null);
            // A cursor managed by the activity must not be closed here, which is why the close
            // below runs only for a null context.
            if (context != null)
                context.startManagingCursor(cursor);

            cursor.moveToFirst();
            count = cursor.getInt(0);
            if (context == null)
                cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    /**
     * getIntFromSql turns a failed query into -1, so callers get -1 rather than an exception.
     */
    public static int countJobs()
    {
        return getIntFromSql("select count(*) from job");
    }

    /**
     * Counts jobs that are in neither beladung nor entladung. This count and the two below leave
     * out jobs that are still unviewed (viewed=0) and carry a positive TourAuftrag.
     * deleteOrphanPositionFiles and buildStatusReport use this count.
     */
    public static int countPendingJobs()
    {
        return getIntFromSql("select count(*) from job where beladung is null and entladung is null and not (viewed=0 and TourAuftrag > 0)");
    }

    public static int countUnloadingJobs()
    {
        return getIntFromSql("select count(*) from job where entladung = 1 and not (viewed=0 and TourAuftrag > 0)");
    }

    public static int countLoadingJobs()
    {
        return getIntFromSql("select count(*) from job where beladung = 1 and not (viewed=0 and TourAuftrag > 0)");
    }

    /**
     * Returns 0 without a query when the beladung setting is off, and -1 if the query throws.
     * Unlike countLoadingJobs, it also counts unviewed tour jobs.
     */
    public static int countBeladungJobs()
    {
        if (!AppSettings.getInstance().isBeladungEnabled())
            return 0;

        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from job where Beladung = 1", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    /**
     * Same pattern as countBeladungJobs, for entladung = 1 and gated by the entladung setting.
     */
    public static int countEntladungJobs()
    {
        if (!AppSettings.getInstance().isEntladungEnabled())
            return 0;

        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from job where Entladung = 1", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }


    /**
     * Row count of Driver, or -1 if the query throws. countCarrierRows below follows the same
     * pattern for Carriers.
     */
    public static int countDriverRows()
    {
        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from Driver", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    public static int countCarrierRows()
    {
        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from Carriers", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    /**
     * Counts Nachrichten rows whose event is not 1. insertMessage writes event 0 only when it gets
     * a message id, so plain notices are left out. insertMessageRecord uses this count to cap the
     * table.
     */
    public static int countUnreadMessages()
    {
        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from Nachrichten where event <> 1", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    /**
     * Subset of countUnreadMessages whose viewed is not 1. buildStatusReport prints the two as
     * unviewed / total.
     */
    public static int countUnviewedMessages()
    {
        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from Nachrichten where event <> 1 and viewed <> 1", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }


    /**
     * types is pasted into the IN list unchanged, so the caller passes a ready SQL list: "1,3"
     * gives srctyp in (1,3). Any error returns -1.
     */
    public static int countJobsBySourceType(String types)
    {
        int count = -1;
        try
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            QueryResult cursor = new QueryResult(db.rawQuery("select count(*) from job where srctyp in (" + types + ")", null));

            cursor.moveToFirst();
            count = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            log.logInfo(e.toString());
        }

        return count;
    }

    /**
     * Returns the Name of the first driver row with that driverid, or null. The cursor rule
     * matches countStatusSetRows: an activity manages the cursor, otherwise it is closed here.
     */
    public static String getDriverName(String id, final Activity context)
    {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        Cursor c = db.rawQuery("select Name from driver where driverid=?", new String[]
        { id });
        if (context != null)
            context.startManagingCursor(c);

        String name = null;
        if (c.moveToNext())
            name = c.getString(0);
        if (context == null)
            c.close();
        return name;
    }

    /**
     * Looks up DriverId by Fahrerkarteid and returns null when no row matches.
     */
    public static String getDriverId(String fkid)
    {
        SQLiteDatabase db = getDatabase().getReadableDatabase();

        String id = null;
        Cursor c = db.rawQuery("select DriverId from driver where Fahrerkarteid=?", new String[]
        { fkid });
        if (c.moveToNext())
            id = c.getString(0);

        c.close();
        return id;
    }

    public static void insertMessage(String s)
    {
        // With no message id, the row is stored with event 1, so the unread and unviewed message
        // counters never include it.
        insertMessage(s, null, null);
    }

    /**
     * Without the server's number a notice (event 1); with it a message received from the sender,
     * whose read receipt names that number.
     */
    public static void insertMessage(String s, String sender, String messageId)
    {
        ContentValues cv = new ContentValues();
        cv.put("viewed", 0);
        cv.put("svText", s);
        cv.put("received", 1);
        cv.put("event", messageId == null ? 1 : 0);
        cv.put("sender", sender);
        cv.put("nachrichtenid", messageId);
        // svDatum uses the DateFormatter2 text format, the same one getDateFromQuery and
        // getVazDate parse back.
        cv.put("svDatum", AppUtils.DateFormatter2.format(AppUtils.now()));
        insertMessageRecord(cv);
    }


    /**
     * Removes one job and every row keyed by its MessageNummer. colli goes first because its rows
     * are found through Sendungen; once Sendungen is emptied, that subquery matches nothing. The
     * two position files (types 1 and 2) are then deleted if they exist. Each statement runs on
     * its own, so an exception midway leaves the earlier deletes in place unless the caller holds
     * a transaction.
     */
    public static void deleteJob(String msgNo)
    {
        log.logInfo("DeleteAuftrag :" + msgNo);

        SQLiteDatabase db = getDatabase().getWritableDatabase();
        Object[] args = new Object[] { msgNo };
        db.execSQL("delete from colli where sendungsid in (select sendungsid from sendungen where MessageNummer=?)", args);
        db.execSQL("delete from job where MessageNummer=?", args);
        db.execSQL("delete from Sendungen where MessageNummer=?", args);
        db.execSQL("delete from Hinweistexte where MessageNummer=?", args);
        db.execSQL("delete from Lademittel where MessageNummer=?", args);
        db.execSQL("delete from AuftragsPositionen where MessageNummer=?", args);
        db.execSQL("delete from Job2SubState where msgno=?", args);
        db.execSQL("delete from alnerixPayments where jobId=?", args);

        File file = getPositionFile(msgNo, 1);
        if (file.exists())
        {
            log.logInfo("Delete:" + file.getPath());
            file.delete();
        }

        file = getPositionFile(msgNo, 2);
        if (file.exists())
        {
            log.logInfo("Delete:" + file.getPath());
            file.delete();
        }
    }

    /**
     * Empties the job tables in one pass. It touches neither alnerixPayments nor the position
     * files; deleteOrphanPositionFiles removes those files once no pending job remains.
     */
    public static void deleteAllJobs()
    {
        log.logInfo("DeleteAllAuftraege");
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.execSQL("delete from colli");
        db.execSQL("delete from job");
        db.execSQL("delete from Sendungen");
        db.execSQL("delete from Hinweistexte");
        db.execSQL("delete from Lademittel");
        db.execSQL("delete from AuftragsPositionen");
        db.execSQL("delete from Job2SubState");
    }

    /**
     * Matches the job under its plain or its "E_" number, so it works before and after
     * convertJobToEntladung. Returns typ mapped by mapTypForEntladung, or 0 when no row matches.
     * Example: typ 30 with abgeholt 1 yields 20, and with abgeholt 0 yields 10.
     */
    public static int getJobStateCode(String msgno)
    {
        int state = 0;
        QueryResult result = queryRaw("Select typ, abgeholt from job where MessageNummer=? or MessageNummer=?", new String[] { msgno, "E_" + msgno });
        if (result.moveToNext())
        {
            int typ = result.getIntAt(0);
            boolean abgeholt = result.getIntAt(1) == 1;
            state = mapTypForEntladung(typ, abgeholt);

        }
        result.close();
        return state;
    }

    /**
     * True only when the job exists and its nichtentladen is 1. An unknown job gives false.
     */
    public static boolean isUnloadSkipped(String msgno)
    {
        QueryResult result = queryRaw("Select nichtentladen from job where MessageNummer=?", new String[] { msgno });
        if (result.moveToNext())
        {
            int nichtentladen = result.getIntAt(0);
            result.close();
            return nichtentladen == 1;
        }

        result.close();

        return false;
    }


    /**
     * Builds Auftragpos_<msgno>_<type>.json in the external storage root. The file may not exist
     * yet; deleteJob checks this before deleting.
     */
    public static File getPositionFile(String msgno, int type)
    {
        String file = "Auftragpos_" + msgno + "_" + String.valueOf(type) + ".json";
        File f = new File(Environment.getExternalStorageDirectory(), file);
        return f;
    }

    /**
     * Deletes every Auftragpos_ file in the external storage root, but only while countPendingJobs
     * is not positive, so the files of open jobs stay. A failed count returns -1, which also lets
     * the deletion run.
     */
    public static void deleteOrphanPositionFiles()
    {

        try
        {
            int c = countPendingJobs();
            if (c > 0)
                return;

            // File.list gives null when the directory cannot be read. The loop then throws, and
            // the outer catch logs it.
            String[] files = Environment.getExternalStorageDirectory().list();
            for (String file : files)
            {
                if (file.startsWith("Auftragpos_"))
                {
                    // Each delete is guarded separately, so one failing file does not stop the
                    // rest.
                    try
                    {
                        log.logDebug("Delete:" + file);
                        new File(Environment.getExternalStorageDirectory(), file).delete();
                    }
                    catch (Exception e)
                    {
                        log.logDebugException("Delete:" + file, e);
                    }

                }

            }

        }
        catch (Exception e)
        {
            log.logDebugException("DeleteAllAuftragpos", e);
        }
    }


    /**
     * Deletes child rows whose MessageNummer is no longer in job, and then colli whose shipment
     * has gone. colli must come last because its check reads Sendungen after those deletes. The
     * block holds the database object's monitor, and errors are only reported to Crashlytics.
     */
    public static void deleteOrphanRecords()
    {
        try
        {
            SQLiteDatabase db = getDatabase().getWritableDatabase();
            synchronized (db)
            {
                db.execSQL("delete from Sendungen where messagenummer not in ( select messagenummer from job)");
                db.execSQL("delete from Hinweistexte where messagenummer not in ( select messagenummer from job)");
                db.execSQL("delete from Lademittel where messagenummer not in ( select messagenummer from job)");
                db.execSQL("delete from AuftragsPositionen where messagenummer not in ( select messagenummer from job)");
                db.execSQL("delete from Job2SubState where msgno not in ( select messagenummer from job)");
                db.execSQL("delete from colli where sendungsid not in (select sendungsid from sendungen)");
            }
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }

    /**
     * Keeps the typ 100 rows of statis and sourcetypen2statis, which getStatusIdsByType reads, and
     * deletes all others.
     */
    public static void clearStatistics()
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.execSQL("delete from statis where typ <> 100");
        execSql("DELETE from sourcetypen2statis where typ <> 100");

    }

    public static void clearStornoReasons()
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.execSQL("delete from Stornogrund");

    }

    /**
     * With a positive limit, trims the lowest-ID Nachrichten rows before inserting. Example: limit
     * 50 and a count of 53 gives extra 3, so the three lowest IDs are deleted. The excess comes
     * from countUnreadMessages (event <> 1), while the delete picks the lowest IDs whatever their
     * event. A failed count (-1) makes extra negative, so nothing is deleted. Returns insertRow's
     * row id.
     */
    public static long insertMessageRecord(ContentValues cv)
    {

        if (AppSettings.getInstance().getMessageLimit() > 0)
        {
            int extra = countUnreadMessages() - AppSettings.getInstance().getMessageLimit();
            if (extra > 0)
                execSql("delete from Nachrichten where ID in ( select ID FROM Nachrichten order by ID LIMIT " + extra + " )");
        }

        return insertRow("Nachrichten", cv);

    }


    /**
     * SQLiteDatabase.insert returns -1 on failure instead of throwing.
     */
    public static long insertRow(String table, ContentValues cv)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        return db.insert(table, null, cv);
    }



    /**
     * Runs SQL without bind arguments; the caller must close the returned QueryResult. Many
     * helpers below build their SQL by concatenation and come through here.
     */
    public static QueryResult rawQuery2(String query)
    {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        return new QueryResult(db.rawQuery(query, null));
    }


    /**
     * For statements that return no rows. Exceptions from execSQL reach the caller.
     */
    public static void execSql(String query)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.execSQL(query);
    }


    public static void execSqlWithArgs(String query, Object[] params)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.execSQL(query, params);
    }


    /**
     * Inserts rows one by one in list order. A row that fails makes insert return -1, and the loop
     * goes on with the next row.
     */
    public static void insertAll(String table, ArrayList<ContentValues> data)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        for (int i = 0; i < data.size(); i++)
        {
            db.insert(table, null, data.get(i));
        }

    }

    /**
     * Runs the statements in array order. The first one that throws stops the rest; the earlier
     * ones stay applied unless a transaction is open.
     */
    public static void execAll(String[] queryList)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        for (int i = 0; i < queryList.length; i++)
        {
            db.execSQL(queryList[i]);
        }
    }

    /**
     * where is a literal selection with no arguments; null returns every row.
     */
    public static QueryResult queryTable(String table, String[] columns, String where)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        return new QueryResult(db.query(table, columns, where, null, null, null, null));
    }


    /**
     * Returns the number of rows that update changed, 0 when where matches nothing.
     */
    public static int updateRows(String table, ContentValues values, String where)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        return db.update(table, values, where, null);
    }


    public static QueryResult queryTableFull(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        return new QueryResult(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    /**
     * Parameterized form of rawQuery2: each ? takes the next string from selectionArgs in order.
     */
    public static QueryResult queryRaw(String query, String[] selectionArgs)
    {
        SQLiteDatabase db = getDatabase().getReadableDatabase();
        return new QueryResult(db.rawQuery(query, selectionArgs));
    }


    /**
     * Builds a plain-text dump with CRLF line ends. It starts with counters such as "Fahrer(3)",
     * "Textmeldungen(unviewed / total)", the pending, Beladung and Entladung counts, then a
     * pipe-separated header from jobColumns, then one line per job. Each value is read by its
     * position in jobColumns, as an int or a string depending on the column.
     */
    public static String buildStatusReport()
    {
        QueryResult cursor = queryTableFull("job", jobColumns, null, null, null, null, null);
        // On an empty job table moveToFirst fails and isAfterLast is already true, so the loop
        // below adds no rows and only the header is printed.
        cursor.moveToFirst();
        StringBuffer b = new StringBuffer();
        b.append("\r\n");
        b.append("Fahrer");
        b.append("(");
        b.append(countDriverRows());
        b.append(")\r\n");

        b.append("Textmeldungen");
        b.append("(");
        b.append(countUnviewedMessages());
        b.append(" / ");
        b.append(countUnreadMessages());

        b.append(")\r\n");
        b.append("Auftraege");
        b.append("(");
        b.append(countPendingJobs());
        b.append(")\r\n");
        b.append("Beladung");
        b.append("(");
        b.append(countLoadingJobs());
        b.append(")\r\n");
        b.append("Entladung");
        b.append("(");
        b.append(countUnloadingJobs());
        b.append(")\r\n");
        for (String col : jobColumns)
        {
            b.append(col);
            b.append("|");
        }
        while (!cursor.isAfterLast())
        {
            b.append("\r\n");
            b.append(cursor.getIntAt(0));
            b.append("|");
            b.append(cursor.getIntAt(1));
            b.append("|");
            b.append(cursor.getStringAt(2));
            b.append("|");
            b.append(cursor.getIntAt(3));
            b.append("|");
            b.append(cursor.getStringAt(4));
            b.append("|");
            b.append(cursor.getStringAt(5));
            b.append("|");
            b.append(cursor.getIntAt(6));
            b.append("|");
            b.append(cursor.getIntAt(7));
            b.append("|");
            b.append(cursor.getIntAt(8));
            b.append("|");
            b.append(cursor.getIntAt(9));
            b.append("|");
            b.append(cursor.getIntAt(10));
            b.append("|");
            b.append(cursor.getIntAt(11));
            b.append("|");
            b.append(cursor.getIntAt(12));
            b.append("|");
            b.append(cursor.getIntAt(13));
            b.append("|");
            cursor.moveToNext();
        }


        cursor.close();

        return b.toString();
    }

    /**
     * msgNo sits inside IN ('...'), so a caller can pass several numbers as a','b to match several
     * jobs. The inner join drops Sendungen rows whose job is missing.
     */
    public static QueryResult queryShipmentsForJob(String msgNo)
    {
        return rawQuery2("select svText, nAnz, Verpackung, nGewicht, nSTP,LM, Hinweis, Sendungen.MessageNummer, SendungsId, abgearbeitet, ANR,nAnz2,ATNR,MASS,FRMA,Sendungen.Pos, Sendungen.deviceGUID from Sendungen inner join job on Sendungen.MessageNummer = job.MessageNummer where Sendungen.MessageNummer in ('" + msgNo + "')");

    }

    /**
     * The literal "BELADUNG" lists colli of all beladung jobs whose status has statis typ 31.
     * "ENTLADUNG" lists colli of all entladung jobs whose status typ fits the job: typ 10 needs
     * 41, typ 20 needs 42, typ 30 needs 42 if abgeholt and 41 if not. Any other msgNo is a quoted
     * job list, and pos both picks the side (31 beladung, 41 or 42 entladung, otherwise neither)
     * and is the required statis typ. Rows are sorted by AName, EName, Barcode.
     */
    public static QueryResult queryColli(String msgNo, int pos)
    {
        QueryResult result = null;
        if (msgNo.equals("BELADUNG"))
        {
            result = rawQuery2(
                    "SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded " +
                            " FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer" +
                            " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                            + " where beladung = 1 and statis.typ = 31 order by AName, EName, Colli.Barcode");
        }
        else if (msgNo.equals("ENTLADUNG"))
        {
            // The typ 30 pairing mirrors mapTypForEntladung: abgeholt behaves like 20 with 42, and
            // not abgeholt like 10 with 41. UNION also removes duplicate rows, and the closing
            // ORDER BY sorts the combined result.
            String q = "SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded as SBNeeded FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer"
                    + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                    + " where entladung = 1 and job.typ = 10 and statis.typ = 41 " + " union ";

            q += " SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded as SBNeeded FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer"
                    + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                    + " where entladung = 1 and job.typ = 20 and statis.typ = 42 " + " union ";
            q += " SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded as SBNeeded FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer"
                    + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                    + " where entladung = 1 and job.typ = 30 and statis.typ = 42 and abgeholt = 1 " + " union ";
            q += " SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded as SBNeeded FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer"
                    + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                    + " where entladung = 1 and job.typ = 30 and statis.typ = 41 and abgeholt = 0 order by AName, EName, Colli.Barcode ";

            result = rawQuery2(q);
        }
        else
        {
            // pos is concatenated as statis.typ, so the same number selects the job side and
            // filters the colli status type.
            if (pos == 31)
            {
                result = rawQuery2("SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded " +
                        " FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer" +
                        " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                        + " where beladung = 1 and entladung is null and sendungen.MessageNummer in ('" + msgNo + "') and statis.typ = " + pos
                        + " order by AName, EName, Colli.Barcode");
            }
            else if (pos == 41 || pos == 42)
            {
                result = rawQuery2("SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded " +
                        " FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer" +
                        " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                        + " where entladung = 1 and beladung is null and sendungen.MessageNummer in ('" + msgNo + "') and statis.typ = " + pos
                        + " order by AName, EName, Colli.Barcode");
            }
            else
            {
                result = rawQuery2("SELECT Colli.*, statis.svText as statusname, AName, EName, sendungen.SendungsId, statis.SBNeeded " +
                        " FROM job inner join sendungen on job.MessageNummer = sendungen.MessageNummer" +
                        " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId left outer join statis on Colli.statusid = statis.id"
                        + " where beladung is null and entladung is null and sendungen.MessageNummer in ('" + msgNo + "') and statis.typ = " + pos
                        + " order by AName, EName, Colli.Barcode");
            }

        }
        return result;
    }

    /**
     * Updates every colli with that barcode, in any job, and stamps statusdatum with the current
     * time. Only a non-manual change also sets scanned=1; a manual one leaves scanned as it was.
     */
    public static void setColliStatus(String bcode, long statusid, boolean manuell)
    {
        log.logDebug("SetColliStatus Barcode: " + bcode + " - Statusid: " + statusid + " - Manual: " + String.valueOf(manuell));
        execSqlWithArgs("update colli set statusid = ?, statusdatum=? where barcode = ?",
                new Object[]
                { statusid, AppUtils.DateFormatter2.format(AppUtils.now()), bcode });
        if ( !manuell )
            execSqlWithArgs("update colli set scanned=1 where barcode = ?",
                    new Object[]{ bcode });
    }

    /**
     * Filters by job, Typ = pos and LademittelStatus = lstatus. Callers read the columns by their
     * position in this select list, so their order must stay fixed.
     */
    public static QueryResult queryLademittel(String msgno, int pos, int lstatus)
    {
        QueryResult result = queryRaw("Select LademittelTyp, LademittelStatus, LademittelID, IsOrigin, MengeSoll, MengeIst, ID, Bemerkung from Lademittel where MessageNummer=?"
                + " and Typ =" + String.valueOf(pos) + " and LademittelStatus = " + String.valueOf(lstatus), new String[] { msgno });
        return result;
    }

    public static QueryResult queryLademittelByType(String msgno, int pos)
    {
        QueryResult result = queryRaw("Select LademittelTyp, LademittelStatus, LademittelID, IsOrigin, MengeSoll, MengeIst, ID, Bemerkung from Lademittel where MessageNummer=?"
                + " and Typ =" + String.valueOf(pos), new String[] { msgno });
        return result;
    }

    /**
     * Sums MengeSoll over the job's Lademittel rows of Typ pos that have LademittelStatus 50001.
     */
    public static int sumLademittelSoll(String msgNo, int pos)
    {
        QueryResult result = queryRaw("Select SUM(MengeSoll) from Lademittel where Typ = " + String.valueOf(pos) + " AND MessageNummer=?"
                + " AND LademittelStatus = 50001", new String[] { msgNo });

        int sum = 0;
        if (result.moveToFirst())
            sum = result.getIntAt(0);

        result.close();
        return sum;
    }

    /**
     * The cursor must already sit on a row whose columns 29, 31, 32 and 33 are read as name,
     * strasse, plz and ort. Parts are joined with CRLF, and plz and ort share a line: N, S, P, O
     * gives "N", "S", "P O". ort without plz gets its own line. A null or empty name is returned
     * with no address added, and any read error returns null.
     */
    public static String buildAuftraggeberText(QueryResult result)
    {
        String name;

        try
        {
            name = result.getStringAt(29);
            String strasse = result.getStringAt(31);
            String plz = result.getStringAt(32);
            String ort = result.getStringAt(33);

            if (name != null && name.length() > 0)
            {
                if (strasse != null)
                    name += "\r\n" + strasse;

                if (plz != null)
                {
                    name += "\r\n" + plz;
                    if (ort != null)
                        name += " " + ort;
                }
                else if(ort!=null)
                {
                    name += "\r\n" + ort;
                }

            }

        }
        catch (Exception e)
        {
            log.logDebugException("GetAuftraggeber", e);
            name = null;
        }

        return name;
    }

    /**
     * id and type are concatenated as numbers and lang is bound. All columns are returned, so
     * callers look up svText or a flag column by name.
     */
    public static QueryResult queryStammdaten(int id, int type, String lang)
    {
        QueryResult cursor = queryRaw("select * from stammdaten where statusid = " + String.valueOf(id) + " and typ=" + String.valueOf(type) + " and language =?", new String[] { lang });

        return cursor;
    }

    /**
     * Ids below 100000 are raised by 100000 first, so 205 and 100205 find the same row. The lookup
     * falls back from the configured language to "de". If both are empty, type 4 gives "" and any
     * other type gives a text like "100205 / typ 1 not found!!!", which is also logged. Otherwise
     * it returns svText of the first row.
     */
    public static String getStatusText(int id, int type)
    {
        if (id < 100000)
            id = id + 100000;

        QueryResult cursor = queryStammdaten(id, type, AppSettings.getInstance().getLanguage());

        if (cursor.getCount() == 0)
        {
            cursor.close();
            // versuch es nochmal auf deutsch
            cursor = queryStammdaten(id, type, "de");
            if (cursor.getCount() == 0)
            {
                cursor.close();
                if (type == 4)
                    return "";

                String text = String.valueOf(id) + " / typ " + String.valueOf(type) + " not found!!!";
                log.logWarning("Status " + text);
                return text;
            }
        }
        cursor.moveToNext();
        String res = cursor.getStringAt(cursor.getColumnIndex("svText"));
        cursor.close();
        return res;
    }

    /**
     * Reads the "de", typ 1 master row for the exact id, without getStatusText's 100000 shift. Any
     * positive value in the named column counts as set, and a missing row gives false.
     */
    public static boolean hasStatusFlag(int id, String column)
    {
        boolean result = false;

        QueryResult cursor = queryStammdaten(id, 1, "de");

        if (!cursor.moveToFirst())
            return result;

        int flag = cursor.getIntAt(cursor.getColumnIndex(column));
        cursor.close();

        if (flag > 0)
            result = true;

        return result;
    }

    /**
     * Returns -1 when no job matches.
     */
    public static int getFotoStatus(String msgno)
    {
        int res = -1;
        QueryResult result = queryRaw("Select fotostatus from job where Messagenummer = ?", new String[] { msgno });
        if (result.moveToFirst())
        {
            res = result.getIntAt(0);
        }
        result.close();

        return res;
    }


    /**
     * Passes an empty barcode, so only the job flags change and no colli is marked.
     */
    public static void addFoto(String msgno, int status)
    {
        addFotoStatus(msgno, status, "");

    }

    /**
     * ORs status into each matched job's fotostatus, so flags add up: 1 with status 4 becomes 5,
     * and setting 4 again leaves 5. msgnos follows the quoted IN form of queryShipmentsForJob. A
     * non-empty barcode also sets bilder = 1 on that colli within those jobs, and
     * isColliPendingBilder then stops reporting it.
     */
    public static void addFotoStatus(String msgnos, int status, String barcode)
    {
        QueryResult result = rawQuery2("Select fotostatus, Messagenummer from job where Messagenummer in ('" + msgnos + "')");
        int fotostatus = 0;
        String msgno = "";
        while (result.moveToNext())
        {
            fotostatus = result.getIntAt(0);
            msgno = result.getStringAt(1);
            execSqlWithArgs("update job set fotostatus = ? WHERE Messagenummer = ?",
                    new Object[]
                    { (fotostatus | status), msgno });

        }
        result.close();

        // barcode must not be null; pass "" to skip the colli update.
        if (barcode.length() > 0)
        {
            execSqlWithArgs("update colli set bilder = 1 where barcode = ? and sendungsid in (select sendungsid from Sendungen where MessageNummer in ('" + msgnos
                    + "'))", new Object[]
            { barcode });

        }
    }

    /**
     * Serialises Weiterleitungsfahrzeuge as "$AISFJV#" and then the first three columns of each
     * row joined by '|' and ended by '#', for example "$AISFJV#a|b|c#d|e|f#". An empty table gives
     * just "$AISFJV#".
     */
    public static String exportWeiterleitung()
    {
        StringBuilder b = new StringBuilder();
        b.append("$AISFJV");
        b.append('#');

        QueryResult result = rawQuery2("Select * from Weiterleitungsfahrzeuge");
        if (result.moveToFirst())
        {
            do
            {
                b.append(result.getStringAt(0));
                b.append('|');
                b.append(result.getStringAt(1));
                b.append('|');
                b.append(result.getStringAt(2));
                b.append('#');

            }
            while (result.moveToNext());
        }

        result.close();
        return b.toString();
    }

    /**
     * -1 only if the count query returns no row.
     */
    public static int countWeiterleitung()
    {
        int result = -1;
        QueryResult cursor = rawQuery2("Select Count (*) FROM Weiterleitungsfahrzeuge");
        if (cursor.moveToFirst())
            result = cursor.getIntAt(0);
        cursor.close();

        return result;
    }


    /**
     * Claims the process-wide transaction for the calling thread and then opens a SQLite
     * transaction. Until endTransaction2 runs on the same thread, every other thread blocks in
     * getDatabase or here, so each call needs a matching endTransaction2 even when the work in
     * between throws.
     */
    public static void beginTransaction2()
    {
        synchronized (JobDatabase.class)
        {
            // This also waits while the calling thread itself owns the transaction, so a second
            // call from the same thread before endTransaction2 blocks that thread.
            while (transactionThread != null)
            {
                try
                {
                    JobDatabase.class.wait();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            transactionThread = Thread.currentThread();
        }
        log.logWarning("TRANSACTION START!!!!!");
        SQLiteDatabase db = getDatabase().getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Marks the open transaction to commit at endTransaction2; without this call, ending it rolls
     * back. An IllegalStateException, as when no transaction is open, is logged and swallowed.
     */
    public static void markTransactionSuccessful()
    {
        log.logWarning("SET TRANSACTION !!!!!");
        try
        {
            SQLiteDatabase db = getDatabase().getWritableDatabase();
            db.setTransactionSuccessful();
        }
        catch (IllegalStateException e)
        {
            log.logWarning("ISE:" + e.getMessage());
        }
    }

    /**
     * Commits or rolls back. The finally block always releases ownership and wakes threads waiting
     * in beginTransaction2, even if endTransaction threw. Threads polling in getDatabase see the
     * cleared field on their next 20 ms check.
     */
    public static void endTransaction2()
    {
        try
        {

            SQLiteDatabase db = getDatabase().getWritableDatabase();
            db.endTransaction();
        }
        catch (IllegalStateException e)
        {
            log.logWarning("ISE:" + e.getMessage());
        }
        finally
        {
            synchronized (JobDatabase.class)
            {
                transactionThread = null;
                JobDatabase.class.notifyAll();
            }

        }

        log.logWarning("END TRANSACTION !!!!!");
    }

    /**
     * Unlike countDriverRows, nothing is caught here, so a query error reaches the caller.
     */
    public static int countAllDrivers()
    {
        QueryResult result = rawQuery2("select count(*) from driver");
        result.moveToNext();
        int tmp = result.getIntAt(0);
        result.close();

        return tmp;
    }


    public static boolean hasStatisRow(int id, int typ)
    {
        // typ and id are concatenated; the result is true when at least one statis row has both.
        QueryResult result = rawQuery2("select count(*) from statis where typ = " + typ + " and id = " + id);
        result.moveToNext();
        int tmp = result.getIntAt(0);
        result.close();

        return tmp > 0;
    }


    /**
     * id is concatenated without quotes, so it must be a numeric string. Returns "" when the row
     * is missing or the query returns no row.
     */
    public static String getLkwStatusText(String id)
    {
        String res = "";
        QueryResult result = rawQuery2("select svText from LKWStatus where id = " + id);
        if (result.moveToNext())
            res = result.getStringAt(0);
        result.close();

        return res;
    }


    /**
     * Acts only if the row exists. It records a status through LKWStatus.recordStatus with the
     * absolute value of id ("-12" records 12), flag 1 and the current time, and then deletes the
     * row. An unknown id changes nothing.
     */
    public static void removeLkwStatus(String id)
    {
        boolean bDelete = false;
        QueryResult result = rawQuery2("select svText from LKWStatus where id = " + id);
        if (result.moveToNext())
        {
            LKWStatus.recordStatus("", Math.abs(Integer.parseInt(id)), 1, new Date());
            bDelete = true;
        }
        result.close();

        if (bDelete)
            execSql("DELETE FROM LKWStatus WHERE  id = " + id);
    }

    /**
     * True when the colli has no pictures yet (bilder 0) but its status asks for some (SBNeeded >
     * 0). Only the first colli with that barcode is checked, and a colli whose status has no
     * statis row is dropped by the inner join, giving false.
     */
    public static boolean isColliPendingBilder(String bc)
    {
        boolean res = false;
        QueryResult result = queryRaw("select bilder, SBNeeded from colli inner join statis on colli.statusid = statis.id  where barcode = ?", new String[]
                { bc });
        if (result.moveToNext())
            res = result.getIntAt(0) == 0 && result.getIntAt(1) > 0;

        result.close();
        return res;
    }

    public static int getSbNeeded(int statusId)
    {
        int res = 0;
        // Returns 0 when statusId is not in statis.
        QueryResult result = rawQuery2("select SBNeeded from statis where id = " + String.valueOf(statusId));
        if (result.moveToNext())
            res = result.getIntAt(0);

        result.close();
        return res;
    }

    public static boolean isEntladeStatus(int statusId)
    {
        boolean res = false;
        // True only when the statis row exists and entladestatus is 1.
        QueryResult result = rawQuery2("select entladestatus from statis where id = " + String.valueOf(statusId));
        if (result.moveToNext())
            res = result.getIntAt(0) == 1;

        result.close();
        return res;
    }

    public static void convertJobToEntladungSimple(String msgno, int statusId, boolean alleColli)
    {
        // Passes stornoId 0, which convertJobToEntladung uses only in its log line.
        convertJobToEntladung(msgno, statusId, 0, alleColli);
    }




    /**
     * If entladung is disabled or the job is marked nichtentladen, the job is deleted through
     * MainFrame instead. Otherwise the job row and its Sendungen, Hinweistexte, Lademittel and
     * AuftragsPositionen rows are renamed from msgno to "E_"+msgno. The job is then set to
     * entladung with beladung and status cleared, its colli are reset or pruned, and a message of
     * kind 3 goes out for the plain number.
     */
    public static void convertJobToEntladung(String msgno, int statusId, int stornoId, boolean alleColli)
    {
        if (!AppSettings.getInstance().isEntladungEnabled())
        {
            MainFrame.deleteAuftrag(msgno, true);
            return;
        }

        if (isUnloadSkipped(msgno))
        {
            MainFrame.deleteAuftrag(msgno, true);
            return;
        }

        log.logDebug("ConvertJob2Entladung " + msgno + " statusid: " + String.valueOf(statusId) + " stornoid: " + String.valueOf(stornoId) + " allecollis: " + String.valueOf(alleColli));

        // A mapped typ 10 selects statis typ 30 for the colli filters below, and any other result
        // selects 40. Example: typ 30 not abgeholt maps to 10 and so to 30; typ 20 maps to 40.
        int typ = getJobStateCode(msgno);
        typ = typ == 10 ? 30 : 40;


        Object[] renameArgs = new Object[] { "E_" + msgno, msgno };

        // wiedereinblendbar becomes 1 only when the settings mark statusId as reappearable;
        // isJobKept reads it back. The job row and the child tables must all end up with the same
        // E_ number, or the joins on MessageNummer lose rows.
        execSqlWithArgs("update job set entladung = 1, beladung = NULL, wiedereinblendbar = "
                + ( AppSettings.getInstance().isReappearable( statusId ) && AppSettings.getInstance().isEntladungEnabled() ? 1 : 0 )

                + ", MessageNummer=?, status=null where MessageNummer =?", renameArgs);

        execSqlWithArgs("update Sendungen set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update Hinweistexte set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update Lademittel set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update AuftragsPositionen set MessageNummer=? where MessageNummer =?", renameArgs);

        // alleColli keeps every colli and resets each to 40101 with bilder 0. In the other branch,
        // only colli whose status has statis typ typ are touched; colli with any other status type
        // stay as they are.
        if (alleColli)
        {
            // The colli are found through Sendungen, which already carry the E_ number at this
            // point, so these statements must run after the renames above.
            execSqlWithArgs("update colli set statusid = 40101, bilder = 0 where sendungsid in (select sendungsid from sendungen where MessageNummer=?)", new Object[] { "E_" + msgno });
        }
        else
        {
            // Colli ohne Entladestatus werden geloescht, die mit Entladestatus auf 40101 gesetzt
            execSqlWithArgs("delete from colli where ID in (select colli.ID from colli join Statis on colli.statusid = Statis.ID and Statis.typ = " + typ + " and entladestatus = 0 and sendungsid in (select sendungsid from sendungen where MessageNummer=?))",
                    new Object[] { "E_" + msgno });
            execSqlWithArgs("update colli set statusid = 40101, bilder = 0 where ID in (select colli.ID from colli join Statis on colli.statusid = Statis.ID and Statis.typ = " +
                    typ + " and entladestatus = 1 and sendungsid in (select sendungsid from sendungen where MessageNummer=?))", new Object[] { "E_" + msgno });
        }




        // Uses the plain number, although the local rows now carry the E_ form.
        MessageSender.send( msgno, 3 );
    }


    /**
     * Reverses convertJobToEntladung. It takes the number with or without E_, renames the job and
     * its child rows back, clears wiedereinblendbar, entladung and status, resets every colli of
     * the job to 40101 and sends a kind 3 message for the E_ number. Returns the plain number;
     * when entladung is disabled the job is deleted instead and the input comes back unchanged.
     */
    public static String convertEntladungToJob(String msgno)
    {
        if (!AppSettings.getInstance().isEntladungEnabled())
        {
            MainFrame.deleteAuftrag(msgno, true);
            return msgno;
        }

        log.logDebug("ConvertEntladung2Job " + msgno);
        // After stripping, both "E_123" and "123" rename E_123 to 123.
        if (msgno.startsWith("E_"))
        {
            msgno = msgno.substring(2);
        }

        Object[] renameArgs = new Object[] { msgno, "E_" + msgno };
        execSqlWithArgs("update job set MessageNummer=?, wiedereinblendbar = null, entladung = null, status = null where MessageNummer =?", renameArgs);
        execSqlWithArgs("update Sendungen set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update Hinweistexte set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update Lademittel set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update AuftragsPositionen set MessageNummer=? where MessageNummer =?", renameArgs);
        execSqlWithArgs("update colli set statusid = 40101 where sendungsid in (select sendungsid from sendungen where MessageNummer=?)", new Object[] { msgno });

        MessageSender.send( "E_" + msgno, 3 );

        return msgno;
    }

    /**
     * Uses the same typ mapping as convertJobToEntladung (a mapped 10 selects statis typ 30,
     * anything else 40). Returns true if any colli of the job has a status of that typ with
     * entladestatus 1. msgno is matched in Sendungen exactly as given, so pass the number those
     * rows carry now.
     */
    public static boolean hasFinishedEntladung(String msgno)
    {
        int typ = getJobStateCode(msgno);
        typ = typ == 10 ? 30 : 40;

        QueryResult cursor = queryRaw("select colli.ID from colli join Statis on colli.statusid = Statis.ID and Statis.typ = " + typ + " and entladestatus = 1 and sendungsid in (select sendungsid from sendungen where MessageNummer=?)",
                new String[] { msgno });
        int count = cursor.getCount();
        cursor.close();

        return count > 0;
    }

    public static void setSchadensfoto(String messageNummer)
    {
        // messageNummer follows the quoted IN form, so several jobs can be flagged at once.
        execSql("update job set hasSchadensfoto = 1 where MessageNummer in ('" + messageNummer +"')");
    }

    /**
     * On first use per process it decides whether SendungsInhalt carries vid values (vidMode 2) or
     * not (1). In mode 2, a non-empty vid filters names by its lower-cased value; otherwise all
     * names are returned. Duplicates are dropped in first-seen order: A, B, A gives [A, B].
     */
    public static String[] getContentNames(String vid)
    {
        if (vidMode == -1)
        {
            QueryResult cursorV = rawQuery2("Select Count(*) From SendungsInhalt where vid != ''");
            cursorV.moveToFirst();
            if (cursorV.getIntAt(0) > 0)
            {
                vidMode = 2;
            }
            else
            {
                vidMode = 1;
            }
        }

        ArrayList al = new ArrayList();

        QueryResult cursor = vidMode == 2 && vid != null && vid.length() > 0 ? queryRaw("Select name From SendungsInhalt Where vid = ?", new String[] { vid.toLowerCase() }) : rawQuery2("Select name FROM SendungsInhalt");

        String t;
        if (cursor.moveToFirst())
            do
            {
                t = cursor.getStringAt(0);
                if (!al.contains(t))
                    al.add(t);
            }
            while (cursor.moveToNext());

        cursor.close();
        String[] result = new String[al.size()];
        al.toArray(result);
        return result;
    }

    public static void setKmValue(String msgno, int km, boolean kmStart)
    {

        // kmStart chooses the column: true writes KmStart, false writes KmEnde.
        if (kmStart)
        {
            execSqlWithArgs("update job set KmStart = ? WHERE Messagenummer = ?",
                    new Object[]
                    { km, msgno });
        }
        else
        {
            execSqlWithArgs("update job set KmEnde = ? WHERE Messagenummer = ?",
                    new Object[]
                    { km, msgno });
        }
    }

    /**
     * A null or empty id returns null without a query. Ids of 11 characters or fewer match
     * DriverID exactly. Longer ids also match any Fahrerkarteid that starts with the id, through
     * LIKE id%. If several rows match, the first row's Name is returned.
     */
    public static String getDriverNameByPrefix(String id)
    {
        String name = null;
        String sql = "select Name from driver where DriverID=?";
        if ( id != null && id.length() > 0 )
        {
            SQLiteDatabase db = getDatabase().getReadableDatabase();

            String[] args = new String[]
                    { id };
            if (id.length() > 11)
            {
                sql += "  Or Fahrerkarteid LIKE ?";
                args = new String[]
                        { id, id + "%" };
            }

            Cursor c = db.rawQuery(sql, args);
            if (c.moveToNext())
                name = c.getString(0);

            c.close();
        }
        return name;
    }

    /**
     * Returns null when finishing the load is allowed, otherwise a localized message. With no
     * beladung jobs, or a pos other than 2 or 3, the result is BeladeabschlussNichtMoeglich. pos 2
     * rejects a job whose control string lacks a first-or-second flag or has the third flag; pos 3
     * checks only komplettladung jobs and rejects one that has both. Hashtable order is not fixed,
     * so when several jobs fail, which one is named can vary.
     */
    public static String checkLoadingCompleteness(int pos)
    {
        String s = null;
        QueryResult cursor = rawQuery2("Select MessageNummer, ANR, komplettladung  from job where Beladung = 1");


        // Keyed by MessageNummer; each value holds ANR at [0] and komplettladung as a string at
        // [1].
        Hashtable jobList = new Hashtable();

        if (cursor.moveToFirst())
        {
            jobList.put(cursor.getStringAt(0), new String[]
                    { cursor.getStringAt(1), Integer.toString(cursor.getIntAt(2)) });
            while (cursor.moveToNext())
                jobList.put(cursor.getStringAt(0), new String[]
                        { cursor.getStringAt(1), Integer.toString(cursor.getIntAt(2)) });
        }

        cursor.close();

        if (jobList.size() > 0)
        {

            if (pos == 2)
            {

                for (Object o : jobList.keySet())
                {
                    String currentJob = (String) o;

                    if (currentJob != null && currentJob.length() > 0)
                    {
                        String flags = AppUtils.getControlString(currentJob);

                        // Flags come from AppUtils.getControlString: '1' at position 0 or 1 counts
                        // as beladen, '1' at position 2 as entladen. For example "010" passes and
                        // "001" fails. The string must have at least three characters.
                        boolean beladen = flags.charAt(0) == '1' || flags.charAt(1) == '1';
                        boolean entladen = flags.charAt(2) == '1';

                        if (!beladen || entladen)
                        {
                            log.logDebug("Nicht beladenenes Collo gefunden! " + currentJob);

                            String jobNr = ((String[]) jobList.get(currentJob))[0];

                            String temp = GlobalApp.appContext.getString(R.string.Beladezeit2ColloNichtBearb);
                            s = String.format(temp, jobNr);
                            log.logDebug("Keine Collis f\u00fcr Auftrag:" + jobNr);
                            break;
                        }

                    }

                }
            }
            else if (pos == 3)
            {
                for (Object o : jobList.keySet())
                {
                    String currentJob = (String) o;

                    if (currentJob != null && currentJob.length() > 0)
                    {
                        if ("1".equals(((String[]) jobList.get(currentJob))[1]))
                        {
                            String flags = AppUtils.getControlString(currentJob);

                            boolean beladen = flags.charAt(0) == '1' || flags.charAt(1) == '1';
                            boolean entladen = flags.charAt(2) == '1';
                            // beladen == entladen && beladen holds only when both are true, e.g.
                            // "101" or "011".
                            if (beladen == entladen && beladen)
                            {
                                s = String.format(GlobalApp.appContext.getString(R.string.KomplettLadungNichtKomplett), (((String[]) jobList.get(currentJob))[0]));
                                log.logDebug("Komplettladung nicht vollst\u00e4ndig");

                                break;
                            }

                        }
                    }

                }
            }
            else
            {
                s = GlobalApp.appContext.getString(R.string.BeladeabschlussNichtMoeglich);
            }

        }
        else
        {
            log.logDebug("Keine Auftr\u00e4ge vorhanden!");
            s = GlobalApp.appContext.getString(R.string.BeladeabschlussNichtMoeglich);
        }

        return s;
    }

    /**
     * Both bounds are exclusive: with pos1 2 and pos2 5, a job counts when its pos or its pos2 is
     * 3 or 4.
     */
    public static int countJobsInPosRange(int pos1, int pos2)
    {
        int count = 0;
        QueryResult result = rawQuery2("Select Count(*) from  job where (pos > " + Integer.toString(pos1) + " and pos < " + Integer.toString(pos2) + ") Or (pos2 > "
                + Integer.toString(pos1) + " and pos2 < " + Integer.toString(pos2) + ")");

        if (result.moveToNext())
            count = result.getIntAt(0);

        result.close();

        return count;
    }

    /**
     * True when the query returns at least one row; its values are not read.
     */
    public static boolean hasRows(String query)
    {
        QueryResult result = rawQuery2(query);
        boolean res = result.moveToNext();

        result.close();

        return res;
    }

    public static String getCarrierPlate(int carrierId)
    {
        String plate = "";
        // Returns "" when no carrier has that ID.
        QueryResult result = rawQuery2("Select kennzeichen from carriers where ID = " + Integer.toString(carrierId));
        if (result.moveToFirst())
            plate = result.getStringAt(0);
        result.close();
        return plate;
    }

    public static int getJobTyp(String msgno)
    {
        // -1 marks an unknown job.
        int typ = -1;
        QueryResult result = queryRaw("Select typ from job where Messagenummer = ?", new String[] { msgno });
        if (result.moveToFirst())
            typ = result.getIntAt(0);
        result.close();
        return typ;
    }

    /**
     * Finds the job under its plain or its E_ number and appends one address block to sb. Name and
     * street end with CRLF, PLZ and Ort with a space, and null parts are skipped. Returns {ANR,
     * name of the chosen side, MessageNummer as stored}, or an empty array when no job matches.
     */
    public static String[] fillJobAddress(String msgno, StringBuilder sb)
    {
        String[] jobarr = new String[0];

        QueryResult result = queryRaw("select ANR, typ, abgeholt, AName , AStrasse , APLZ , AOrt, EName , EStrasse , EPLZ , EOrt, MessageNummer from job where MessageNummer = ?"
                + " or MessageNummer = ?", new String[] { msgno, "E_" + msgno });

        if (result.moveToNext())
        {
            String number = result.getStringAt(result.getColumnIndex("MessageNummer"));

            String anr = result.getStringAt(0);
            int typ = result.getIntAt(1);
            boolean abgeholt = result.getIntAt(2) > 0;

            // Index 3 is AName. Adding 4 jumps to EName, because each side takes four consecutive
            // columns in the select list. The E side is used for typ 20 and for typ 30 once
            // abgeholt.
            int index = 3;
            if (typ == 20 || (typ == 30 && abgeholt))
            {
                index += 4;

            }

            String name = result.getStringAt(index);
            String addrName = name;

            if (name != null)
            {
                sb.append(name);
                sb.append("\r\n");
            }

            index++;
            name = result.getStringAt(index);
            if (name != null)
            {
                sb.append(name);
                sb.append("\r\n");
            }

            index++;
            name = result.getStringAt(index);
            if (name != null)
            {
                sb.append(name);
                sb.append(" ");
            }

            index++;
            name = result.getStringAt(index);
            if (name != null)
            {
                sb.append(name);
                sb.append(" ");
            }

            jobarr = new String[] {

            anr, addrName, number }; // anr, name, messageno

        }

        result.close();

        return jobarr;
    }


    public static int getMengeIst(String ltyp, int ltypid, int typ, String msgno)
    {
        // Integer.MIN_VALUE marks that no row matched, so callers can tell it apart from a stored
        // 0 or a negative amount.
        int mengeIst = Integer.MIN_VALUE;

        QueryResult result = queryRaw("Select MengeIst from lademittel where Lademitteltyp = ? and typ = " + Integer.toString(ltypid)
                + " and LademittelStatus=" + Integer.toString(typ) + " and MessageNummer in('" + msgno + "')", new String[] { ltyp });

        if (result.moveToFirst())
            mengeIst = result.getIntAt(0);

        result.close();

        return mengeIst;
    }

    public static String getHinweistext(String msgno, int typid)
    {
        // Returns "" when the job has no text of that type.
        String text = "";

        QueryResult result = queryRaw("Select svText from hinweistexte where MessageNummer = ? and HinweistextTypId = " + Integer.toString(typid), new String[] { msgno });

        if (result.moveToFirst())
            text = result.getStringAt(0);

        result.close();
        return text;
    }

    public static int getJobWeight(String msgno)
    {
        int weight = 0;
        // Sums gewicht over every job in the quoted IN list.
        QueryResult result = rawQuery2("Select SUM(gewicht) from job where MessageNummer in ('" + msgno + "')");

        if (result.moveToFirst())
        {
            weight = result.getIntAt(0);
        }

        result.close();
        return weight;
    }


    /**
     * Parses the first column of the first row with DateFormatter2, but only when it is exactly 14
     * characters long. Any other value, a missing row or a parse error yields new Date(0).
     */
    public static Date getDateFromQuery(String sql)
    {
        Date date = new Date(0);
        SQLiteDatabase db = JobDatabase.getDatabase().getReadableDatabase();

        QueryResult result = new QueryResult(db.rawQuery(sql, null));

        if (result.moveToFirst())
        {
            String time = null;
            try
            {
                time = result.getStringAt(0);

                if(time != null && time.length() == 14)
                    date = AppUtils.DateFormatter2.parse( time );
            }
            catch (Exception e)
            {
            }

        }
        result.close();

        return date;
    }

    /**
     * Never returns null: a missing row and a NULL value both give "".
     */
    public static String queryString(String sql)
    {
        SQLiteDatabase db = JobDatabase.getDatabase().getReadableDatabase();

        QueryResult result = new QueryResult(db.rawQuery(sql, null));

        String text = "";
        if (result.moveToFirst())
            text = result.getStringAt(0);
        if (text == null)
            text = "";
        result.close();

        return text;
    }

    /**
     * -1 when there is no row. Several counters below turn that -1 back into 0.
     */
    public static int queryInt(String sql, String[] selArgs)
    {
        SQLiteDatabase db = JobDatabase.getDatabase().getReadableDatabase();

        QueryResult result = new QueryResult(db.rawQuery(sql, selArgs));

        int result2 = -1;

        if (result.moveToFirst())
            result2 = result.getIntAt(0);

        result.close();

        return result2;
    }

    public static int queryCount(String sql)
    {
        return queryInt(sql, null);
    }

    public static String getStatisText(String statId, int type)
    {
        // statId is concatenated without quotes, and queryString gives "" when no row matches.
        return queryString("Select svText from Statis where ID = " + statId + " AND typ = " + type);

    }

    /**
     * Counts only Job2SubState rows with a positive statusid.
     */
    public static int countSubStates(String msgno)
    {
        QueryResult result = queryRaw("select count(*) from Job2SubState Where statusid > 0 AND msgno = ?", new String[] { msgno });
        result.moveToNext();
        int tmp = result.getIntAt(0);
        result.close();

        return tmp;
    }

    /**
     * b picks vaz (true) or vaz2 (false). Two zero digits are appended to the stored text before
     * DateFormatter2 parses it, and a null, empty or unparseable value gives null. The job must
     * exist, because the first row is read without checking moveToNext.
     */
    public static Date getVazDate(String msgno, boolean b)
    {

        Date d = null;
        QueryResult result = queryRaw("select vaz,vaz2 from job Where messagenummer = ?", new String[] { msgno });
        result.moveToNext();
        String str;
        if (b)
            str = result.getStringAt(0);
        else
            str = result.getStringAt(1);

        result.close();

        try
        {
            if (str != null && str.length() > 0)
            {
                d = AppUtils.DateFormatter2.parse(str + "00");
            }
        }
        catch (Exception e)
        {
            log.logDebugException("Ex in GetVAZDate", e);
        }
        return d;

    }


    /**
     * Copies a job into a new job row numbered "-"+msgno, with typ 10 and viewed 1. Grouping,
     * dates, times and AGN are blanked, the vorstatus, workflow and alHinweistext columns are
     * nulled, and the pflicht flags are set to false. Source fields are read by position from the
     * Auftraege.jobColumns projection. Then a "$NPICK#" message is queued. Returns false, with
     * nothing inserted, when the job is not found.
     */
    public static boolean createPickupJob(String msgno)
    {
        log.logDebug( "Abholauftrag wird erstellt von MSGNO:" + msgno );
        QueryResult result = queryTableFull("job", Auftraege.jobColumns, "MessageNummer = ?", new String[] { msgno }, null, null, null);
        if (result.moveToFirst())
        {
            ContentValues cv = new ContentValues();
            cv.put( "gruppierung", "" );
            cv.putNull("a_vorstatus");
            cv.putNull("e_vorstatus");
            cv.putNull("a_workflow");
            cv.putNull("e_workflow");
            cv.putNull("a_alHinweistext");
            cv.putNull("e_alHinweistext");
            cv.putNull("POS2");

            cv.put( "AbholZeit", "" );
            cv.put( "AbholDatum", "" );
            cv.put( "LieferZeit", "" );
            cv.put( "LieferDatum", "" );
            cv.put( "AGN", "" );

            cv.put( "fotopflicht", false );
            cv.put( "quittungsfotopflicht", false );

            cv.put( "quittungpflicht", false );
            cv.put( "quittungsgeberpflicht", false );
            cv.putNull("auftragsrechte");

            cv.put( "ErfassungMobile", "" );
            cv.put( "sndbearb", -1 );

            // With address source 1, indexes 0 to 3, 11, 12 and 15 fill the E side; otherwise only
            // EOrt and EPlz are set, to "". The A side always takes indexes 4 to 7, 13, 14 and 16,
            // and ANR repeats index 4.
            if (AppSettings.getInstance().getAddressSource() == 1)
            {
                cv.put("EStrasse", result.getStringAt(1));
                cv.put("EName", result.getStringAt(0));
                cv.put("EPlz", result.getStringAt(2));
                cv.put("EOrt", result.getStringAt(3));
                cv.put("Elat", result.getIntAt(11));
                cv.put("Elng", result.getIntAt(12));
                cv.put( "ETelefon", result.getStringAt(15));

            }
            else
            {
                cv.put( "EOrt", "" );
                cv.put( "EPlz", "" );
            }

            cv.put( "AStrasse", result.getStringAt(5));
            cv.put( "AName", result.getStringAt(4));
            cv.put( "APlz", result.getStringAt(6));
            cv.put( "AOrt", result.getStringAt(7));
            cv.put( "alat", result.getIntAt(13));
            cv.put( "alng", result.getIntAt(14));
            cv.put( "ATelefon", result.getStringAt(16));

            cv.put( "ANR", result.getStringAt(4) );
            cv.put( "typ", 10 );
            cv.put("viewed", 1);

            // The leading '-' keeps the new row's number apart from the source job, which stays
            // unchanged.
            cv.put( "MessageNummer", "-" + msgno );
            result.close();

            insertRow("job", cv);

            // The message carries the source msgno, not the "-" number, followed by the next
            // outgoing number from AppUtils.
            DataMessage message = new DataMessage(String.format("$NPICK#%s#%s#", msgno, AppUtils.getInstance().getNextMsgNo()));
            MessageQueue.getInstance().enqueue(message);
            return true;
        }

        result.close();

        return false;
    }

    public static String getStatisEvent(int statid)
    {
        // Returns "" for an unknown statid or a NULL Event.
        QueryResult result = rawQuery2("select Event from statis where id = " + String.valueOf(statid));
        String res = "";
        if (result.moveToNext())
        {
            String tmp = result.getStringAt(0);
            if ( tmp != null )
                res = tmp;
        }
        result.close();

        return res;
    }

    /**
     * Plain substring test on the Event text.
     */
    public static boolean statisEventContains(int statid, String match)
    {
        String ev = getStatisEvent(statid);
        return ev != null && ev.indexOf(match) >= 0;
    }


    /**
     * Rebuilds the job's derived Lademittel rows (IsOrigin 3): the old ones are deleted, then nAnz
     * plus nAnz2 of the job's Sendungen is totalled per Verpackung, limited to Verpackung values
     * listed as LademittelTypen IDs. One row per Verpackung is inserted, with MengeIst and
     * MengeSoll set to that total, status 50005 and Typ typ. Example: nAnz 3 and 2 with nAnz2 1
     * and NULL give 6.
     */
    public static void createLademittelFromSendungen(String msgno, int typ)
    {
        String types = null;
        QueryResult result = rawQuery2("select ID from LademittelTypen");
        List<String> typList = new ArrayList<String>();
        List<String> selArgs = new ArrayList<String>();
        selArgs.add(msgno);

        // Each LademittelTypen ID adds one ? and one bind value after msgno, in the same order as
        // the placeholders in the query.
        if (result.moveToFirst())
        {
            do
            {
                String type = result.getStringAt(0);
                typList.add("?");
                selArgs.add(String.valueOf(type));
            }
            while (result.moveToNext());
        }
        result.close();

        types = TextUtils.join(",", typList);

        // The old derived rows are removed even when no new ones are inserted below.
        execSqlWithArgs("Delete From Lademittel Where Messagenummer = ? and IsOrigin = 3", new Object[] { msgno });

        result = queryRaw("select (SUM(nAnz)+TOTAL(nAnz2)) As Total, Verpackung from Sendungen where MessageNummer = ?"
                + " AND Verpackung IN(" + types + ") Group by Verpackung", selArgs.toArray(new String[selArgs.size()]));

        Hashtable table = new Hashtable();

        if (result.moveToFirst())
            do
            {
                String verp = result.getStringAt(1);
                int total = result.getIntAt(0);
                table.put(verp, total);
            }
            while (result.moveToNext());

        result.close();

        if (table.size() > 0)
        {

            for (Object o : table.keySet())
            {
                String currentJob = (String) o;

                int anz = (Integer) table.get(currentJob);

                ContentValues cv = new ContentValues();
                cv.put("LademittelID", "0");
                cv.put("LademittelTyp", currentJob);
                cv.put("StatusDatum", AppUtils.DateFormatter2.format(AppUtils.now()));
                cv.put("LademittelStatus", 50005);
                cv.put("MengeIst", anz);
                cv.put("MengeSoll", anz);
                cv.put("IsOrigin", 3);
                cv.put("MessageNummer", msgno);
                cv.put("Typ", typ);
                cv.put("Bemerkung", "");
                insertRow("Lademittel", cv);
            }

        }

    }

    public static Hashtable<CharSequence, Integer> getStatusIdsByType(int typ)
    {

        // Maps svText to ID for statis rows of typ 100 with the given Statustyp. Returns null, not
        // an empty table, when nothing matches. When two rows share a text, the ID read last wins.
        QueryResult result = rawQuery2("Select ID,svText FROM statis where typ = 100 and Statustyp = " + typ);
        if (result.moveToFirst())
        {
            Hashtable<CharSequence, Integer> ids = new Hashtable<CharSequence, Integer>();
            do
                ids.put(result.getStringAt(1), result.getIntAt(0));
            while (result.moveToNext());

            result.close();
            return ids;

        }
        else
        {
            result.close();
            return null;
        }

    }

    public static boolean hasSubState(String msgno, int subStateId)
    {
        // msgno follows the quoted IN form; true when any listed job has the sub-state.
        QueryResult result = rawQuery2("Select msgno FROM Job2SubState where statusid = " + subStateId + " and msgno IN ('" + msgno + "')");
        boolean hasstate = result.moveToFirst();
        result.close();

        return hasstate;

    }

    /**
     * id is stored both as id and as statusid; hasCanEventStatus looks at statusid.
     */
    public static void insertCanEvent(int id, int type, int duration, String zusatz)
    {

        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("typ", type);
        cv.put("duration", duration);
        cv.put("zusatz", zusatz);
        cv.put("statusid", id);
        insertRow("canevents", cv);

    }

    public static boolean hasStatusIn(String in)
    {
        // in is a ready SQL list, checked against both status and statemachineStatusId.
        QueryResult result = rawQuery2("Select Count(*) From job where status in (" + in + ") OR statemachineStatusId in (" + in + ")");

        boolean has = result.moveToFirst() && result.getIntAt(0) > 0;
        result.close();
        return has;

    }


    public static boolean hasLkwStatusType(int type)
    {
        // Counts only rows of the type that have a positive statusgesetzt.
        QueryResult result = rawQuery2("Select COUNT(*) from LkwStatus where typ = " + type + " and statusgesetzt > 0");

        boolean res = result.moveToFirst() && result.getIntAt(0) > 0;
        result.close();
        return res;
    }

    public static boolean hasCanEventType(int type)
    {
        boolean res = false;
        QueryResult cursor = rawQuery2("Select COUNT(*) from canevents where typ = " + type);
        if (cursor.moveToFirst() && cursor.getIntAt(0) > 0)
            res = true;

        cursor.close();
        return res;
    }

    /**
     * Updates every canevents row of that typ. It sets id but not statusid, so hasCanEventStatus
     * keeps seeing the statusid stored by insertCanEvent.
     */
    public static void updateCanEvent(int id, int type, int duration, String zusatz)
    {
        execSqlWithArgs("update canevents set id = " + id + ", duration = " + duration + ", zusatz =? where typ = " + type, new Object[] { zusatz });
    }

    public static boolean hasCanEventStatus(int type, int id)
    {
        QueryResult cursor = rawQuery2("Select COUNT(*) from canevents where statusid = " + id + " and typ = " + type);
        boolean res = cursor.moveToFirst() && cursor.getIntAt(0) > 0;
        cursor.close();
        return res;
    }

    /**
     * -1 when there is no row or anything throws, and the exception is logged with the SQL. The
     * count methods near the top rely on this.
     */
    public static int getIntFromSql(String sql)
    {
        int ret = -1;
        try
        {
            QueryResult cursor = rawQuery2(sql);
            if (cursor.moveToFirst())
                ret = cursor.getIntAt(0);
            cursor.close();
        }
        catch (Exception e)
        {
            log.logDebugException("Ex in GetIntFromSQL:" + sql, e);
        }
        return ret;
    }

    public static boolean isWechselbruecke(String bc)
    {
        boolean result = false;
        // Only whether a row exists is checked; its values are not read.
        QueryResult cursor = queryRaw("Select * from Wechselbruecken where barcode = ?", new String[]
                { bc });
        if (cursor.moveToFirst())
            result = true;

        cursor.close();

        return result;
    }

    /**
     * Returns the first column of each Wechselbruecken row, or an empty array.
     */
    public static String[] getWechselbruecken()
    {
        ArrayList<String> list = new ArrayList<String>();
        QueryResult cursor = rawQuery2("Select * from Wechselbruecken");
        if (cursor.moveToFirst())
        {
            do
            {
                list.add(cursor.getStringAt(0));
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        String[] retarr = list.toArray(new String[list.size()]);

        return retarr;
    }

    public static boolean isLkwStatusSet(int statusid)
    {
        boolean res = false;
        QueryResult cursor = rawQuery2("Select * from LKWStatus where id = " + statusid + " and statusgesetzt = 1");
        if (cursor.moveToFirst())
            res = true;

        cursor.close();

        return res;
    }


    /**
     * True if another job in neither beladung nor entladung comes earlier in the tour. typ 30 jobs
     * compare pos2 once abgeholt and pos before that; other types compare pos. Example with pos 5:
     * a typ 30 job with abgeholt 0 and pos 3 counts, but one with abgeholt 1, pos 3 and pos2 7
     * does not. The SQL is also logged to the data store.
     */
    public static boolean hasJobsBefore(int pos, String msgno)
    {
        boolean res = false;
        String sql = "Select * from job where MessageNummer <> ? AND entladung is null and beladung is null and ";
        sql += "((typ = 30 AND ((abgeholt = 1 AND pos2 < " + pos + ") OR (abgeholt = 0 AND pos < " + pos + "))) OR (typ != 30 and pos < " + pos + "))";

        ModuleManager.getInstance().getDataStore().info("AMS", "AUFTRAGSLISTE::SQL POS:" + sql);

        QueryResult cursor = queryRaw(sql, new String[] { msgno });

        if (cursor.moveToFirst())
            res = true;

        cursor.close();
        return res;
    }

    /**
     * sndbearbgruende is read as a ready comma-separated id list and pasted into IN. The result
     * maps svText to statusid in the configured language, with "de" used when that setting is
     * empty. Returns null when the job has no list, when no master rows match, or when anything
     * throws.
     */
    public static Hashtable<CharSequence, Integer> getNeutralStates(String msgno)
    {
        String states = queryString("Select sndbearbgruende from job where messagenummer in ('" + msgno + "')");

        if (states != null && states.length() > 0)
        {

            try
            {
                String lang = AppSettings.getInstance().getLanguage();
                QueryResult cursor = queryRaw("Select statusid, svText from stammdaten where statusid in (" + states + ") and typ = 1 and language = ?",
                        new String[] { (lang.length() < 1 ? "de" : lang) });

                if (cursor.moveToFirst())
                {
                    Hashtable<CharSequence, Integer> ids = new Hashtable<CharSequence, Integer>();
                    do
                        ids.put(cursor.getStringAt(1), cursor.getIntAt(0));
                    while (cursor.moveToNext());

                    cursor.close();
                    return ids;

                }
                else
                {
                    cursor.close();
                    return null;
                }
            }
            catch (Exception e)
            {
                log.logDebugException("NeutralStates Ex", e);
                return null;
            }

        }
        else
        {
            return null;
        }
    }

    public static void setDruckpflicht(String msgno)
    {
        // druckpflicht is set to 2 for the exact MessageNummer.
        execSqlWithArgs("update job set druckpflicht = 2 where MessageNummer = ?", new Object[] { msgno });
    }

    /** The job's place in the tour (pos), -1 for an unknown job. */
    public static int getJobSequence(String msgno)
    {
        return queryInt("select pos from job where MessageNummer = ?", new String[] { msgno });
    }

    /** The status the job already has, 0 while it has none; -1 for an unknown job. */
    public static int getJobStartState(String msgno)
    {
        return queryInt("select ifnull(status, 0) from job where MessageNummer = ?", new String[] { msgno });
    }

    /** A job marked reappearable stays in the list after its final status. */
    public static boolean isJobKept(String msgno)
    {
        return queryInt("select wiedereinblendbar from job where MessageNummer = ?", new String[] { msgno }) == 1;
    }

    /** Keeps the job and stores its status; callers pass pushArchive false, and nothing here reads it. */
    public static void setJobStatus(String msgno, int statusid, boolean pushArchive)
    {
        log.logDebug("SetJobStatus " + msgno + " statusid: " + statusid);
        // status is later read through ifnull(status,0) = 0 by countOrphanJobs and
        // countUnloadingWithoutColli, and both entladung conversions clear it.
        execSqlWithArgs("update job set status = ? where MessageNummer = ?", new Object[] { statusid, msgno });
    }

    /** Marks the job opened (viewed): 1 for the job itself, 2 for its unloading side. */
    public static void markJobOpened(String msgno, int viewed)
    {
        execSqlWithArgs("update job set viewed = ? where MessageNummer = ?", new Object[] { viewed, msgno });
    }

    /**
     * GROUP BY yields no row when the job has no colli, so queryInt's -1 becomes 0 here. The
     * counters below apply the same mapping.
     */
    public static int countColliNotStatus(String msgno)
    {
        int ret = queryInt("SELECT count(*) FROM sendungen" + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where MessageNummer = ? and Colli.statusid <> 40101 group by Sendungen.MessageNummer"
                , new String[]{  msgno });
        return ret == -1 ? 0 : ret;
    }

    public static int countLoadedColli()
    {
        // Colli at status 40101 in beladung jobs; countUnloadedColli below does the same for
        // entladung jobs.
        int ret = queryCount("SELECT count(*) FROM job join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where Colli.statusid = 40101 and beladung = 1"
                );
        return ret == -1 ? 0 : ret;
    }

    public static int countUnloadedColli()
    {
        int ret = queryCount("SELECT count(*) FROM job join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where Colli.statusid = 40101 and entladung = 1"
                );
        return ret == -1 ? 0 : ret;
    }

    public static int countOrphanJobs()
    {
        // Entladung jobs that have no status and no colli at all, found through the job IDs that
        // do have colli.
        int ret = queryCount("SELECT count(*) FROM job where entladung = 1 and ifnull(status,0) = 0 and job.id not in (SELECT distinct job.ID FROM job join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId)"
                );
        return ret == -1 ? 0 : ret;
    }

    public static int countUnloadingWithoutColli()
    {

        // Beladung jobs without a status whose MessageNummer has no colli.
        int ret = queryCount("select count(*) from job where beladung = 1 and ifnull(status,0) = 0 and MessageNummer not in (SELECT distinct  job.MessageNummer FROM job join sendungen on job.MessageNummer = sendungen.MessageNummer join Colli ON Colli.SendungsId = Sendungen.SendungsId where beladung = 1)"
                );

        return ret == -1 ? 0 : ret;

    }

    public static int countOpenColli(String msgno)
    {
        // Colli of one beladung job whose status is not 40101; 0 when none.
        int ret = queryInt("SELECT count(*) FROM job join sendungen on job.MessageNummer = sendungen.MessageNummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where Colli.statusid <> 40101 and beladung = 1 and Job.MessageNummer=?"
                , new String[]{ msgno });
        return ret == -1 ? 0 : ret;

    }

    public static QueryResult queryColliTotals()
    {
        // One row per beladung job that has colli, with its colli count in the column named total.
        return rawQuery2("SELECT Sendungen.MessageNummer, count(*) as total FROM job inner join sendungen on job.messagenummer = sendungen.messagenummer inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where beladung=1 group by Sendungen.MessageNummer");
    }

    public static int countColliForJob(String msgno)
    {
        int ret = queryInt("SELECT count(*) FROM sendungen" + " inner join Colli ON Colli.SendungsId = Sendungen.SendungsId where MessageNummer = ? group by Sendungen.MessageNummer"
                , new String[]{  msgno });
        return ret == -1 ? 0 : ret;
    }

    public static int getSourceTypId(String msgno)
    {

        // Reads SourceTypId through queryCount; a missing job (-1) becomes 0.
        int ret = queryCount("Select SourceTypId from job where messagenummer in ('" + msgno + "')");
        return ret == -1 ? 0 : ret;
    }

    public static int countWechselbruecken(int sqrTypId)
    {
        return queryCount("Select Count(*) from Wechselbruecken where wbtypid = " + Integer.toString(sqrTypId));
    }

    /**
     * Collects adrpunkte and gewicht for each beladung job and splits them by
     * AppUtils.getDefaultStatus. Jobs whose result is 30163 feed the first pair and all others the
     * second. Returns {adrpunkte, gewicht, adrpunkte, gewicht} in that order. Example: a 30163 job
     * with 2 and 500 plus another job with 1 and 200 gives {2, 500, 1, 200}. Jobs with an empty
     * number are skipped.
     */
    public static int[] getLoadSums()
    {
        SQLiteDatabase db = JobDatabase.getDatabase().getReadableDatabase();

        QueryResult result = new QueryResult(db.rawQuery("SELECT MessageNummer, adrpunkte, gewicht from job where beladung = 1 ", null));
        ArrayList<ColumnInfo> list = new ArrayList<ColumnInfo>();
        if (result.moveToFirst())
        {
            do
            {
                String msgno = result.getStringAt(0);
                
                if (msgno != null && msgno.length() > 0)
                {
                    ColumnInfo inf = new ColumnInfo();
                    inf.label = msgno;
                    inf.code = result.getIntAt(1);
                    inf.count = result.getIntAt(2);
                    // getStatusCodeForJob runs its own query for each job while this cursor is
                    // still open.
                    inf.flags = AppUtils.getDefaultStatus(msgno, getStatusCodeForJob(msgno));
                    list.add(inf);                    
                }
                
            }
            while (result.moveToNext());
        }

        result.close();

        int count = 0;
        int count2 = 0;

        int adr1 = 0;
        int adr2 = 0;

        for (ColumnInfo ci : list)
        {

            if (ci.flags == 30163)
            {
                count += ci.code;
                count2 += ci.count;
            }
            else
            {
                adr1 += ci.code;
                adr2 += ci.count;
            }
        }

        int[] result2 = new int[]
        { count, count2, adr1, adr2 };
        return result2;

    }

    /**
     * Folds typ 30 into 10 or 20 by abgeholt and then maps; e.g. entladung with typ 30 and
     * abgeholt 1 gives 42.
     */
    public static int mapStatusCode(boolean beladung, boolean entladung, int typ, boolean abgeholt)
    {
        typ = mapTypForEntladung(typ, abgeholt);
        return mapStatusCode(beladung, entladung, typ);
    }

    /**
     * anhPosition may be a quoted list like 'A','B'. Only the first entry is looked up, with its
     * quotes removed, so "'A','B'" becomes A. Without a comma, the string is used as is, quotes
     * included.
     */
    public static int getStatusCodeFromString(boolean beladung, boolean entladung, String anhPosition)
    {
        String tempPos = anhPosition;
        if (tempPos.contains(","))
            tempPos = tempPos.substring(0, tempPos.indexOf(",")).replace("'", "");

        int result = getJobStateCode(tempPos);

        return mapStatusCode(beladung, entladung, result);

    }

    /**
     * Matches only the exact MessageNummer, with no E_ fallback; 0 when no row matches.
     */
    public static int getStatusCodeForJob(String msgno)
    {
        int state = 0;
        QueryResult result = queryRaw("Select typ, abgeholt, beladung, entladung from job where MessageNummer=?", new String[] { msgno });

        if (result.moveToNext())
        {
            int typ = result.getIntAt(0);
            boolean abgeholt = result.getIntAt(1) == 1;
            boolean beladung = result.getIntAt(2) == 1;
            boolean entladung = result.getIntAt(3) == 1;
            state = mapStatusCode(beladung, entladung, typ, abgeholt);

        }
        result.close();
        return state;
    }

    public static String stripEntladungPrefix(String jobMessageNumber)
    {
        return stripEntladungPrefixIf(true, jobMessageNumber);
    }

    /**
     * Removes a leading E_ only when isUnloading is true: "E_12" gives "12", and "12" stays. msgno
     * must not be null.
     */
    public static String stripEntladungPrefixIf(boolean isUnloading, String msgno)
    {
        String result = msgno;
        if (isUnloading && result.startsWith("E_"))
        {
            result = msgno.substring(2);
        }
        return result;
    }

    public static void setEntladungFertig(String msgno, boolean fertig)
    {
        log.logDebug("SetEntladungFertig " + msgno + " fertig: " + String.valueOf(fertig));
        
        // fertig is stored as 1 or 0.
        execSqlWithArgs("update job set entladungfertig = ? WHERE Messagenummer = ?",
                new Object[] { (fertig ? 1 : 0), msgno });
    }

    public static boolean hasHinweistext(String msgno, int typid)
    {
        boolean res = false;
        // True when the job has at least one Hinweistext of that type.
        QueryResult result = queryRaw("Select id from hinweistexte where MessageNummer = ? and HinweistextTypId = " + Integer.toString(typid), new String[] { msgno });

        if (result.moveToFirst())
            res = true;

        result.close();
        return res;
    }

    /**
     * Bitwise OR of PosExport over the pending jobs, set by updatePosExport. It keeps its previous
     * value when a refresh throws.
     */
    public static long posExport = 0;

    /**
     * Example: PosExport values 1 and 4 give 5. Only jobs in neither beladung nor entladung with a
     * positive PosExport contribute; when there are none, the result is 0.
     */
    public static void updatePosExport()
    {
        long pos = 0;
        try
        {
            QueryResult cursor = rawQuery2("select PosExport from job where beladung is null and entladung is null and PosExport > 0");

            while (cursor.moveToNext())
                pos |= cursor.getLongAt(0);

            cursor.close();
            posExport = pos;

            log.logDebug("UpdatePosExport " + String.valueOf(posExport));

        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }




    /**
     * missingCount is reset at the start of each fillTable call and counts the colli shown with
     * status 40101 or 40100, so read it after the call that filled the table.
     */
    public static class ColliTableBuilder
    {
        public int missingCount = 0;


        /**
         * Replaces the layout's children with a TableLayout built from queryColli(msgno, pos).
         * With addDot, only barcodes are shown, several per row. Without it, each colli gets its
         * own row with barcode, VP and status name. Returns the queried row count, or 0 when
         * colli, beladung and entladung are all disabled or msgno is null.
         */
        public int fillTable(String msgno, Context context, LinearLayout layout, boolean addDot, boolean usePending, int pos)
        {
            missingCount = 0;

            if (!AppSettings.getInstance().isColliEnabled() && !AppSettings.getInstance().isBeladungEnabled() && !AppSettings.getInstance().isEntladungEnabled())
                return 0;

            if (msgno == null)
                return 0;

            if (msgno == null)
                return 0;

            layout.removeAllViews();

            QueryResult result = queryColli(msgno, pos);

            TableRow tr = null;
            int rowCount = 0;


            int count = result.getCount();

            TableLayout table = new TableLayout(context);
            table.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            layout.addView(table);

            int idxBc = result.getColumnIndex("Barcode");
            int idxVP = result.getColumnIndex("VP");
            int idxStatus = result.getColumnIndex("statusid");
            int idxStatusN = result.getColumnIndex("statusname");
            int idxBilder = result.getColumnIndex("bilder");
            int idxSbNeeded = result.getColumnIndex("SBNeeded");

            int addrIdx;
            // pos 40 groups by AName and every other pos by EName. Grouping only applies when
            // msgno holds several numbers, i.e. contains a comma.
            if (pos == 40)
                addrIdx = result.getColumnIndex("AName");
            else
                addrIdx = result.getColumnIndex("EName");

            String jobGroup = "";
            int cnt = 0;
            boolean multi = msgno.contains(",");
            int paddingInPx = multi ? 20 : 0;

            TableRow.LayoutParams lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A row closes once rowCount exceeds rowsize, so with addDot a row holds three
            // barcodes in portrait and six otherwise.
            int rowsize = FormBuilder.getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT ? 5 : 2;


            while (result.moveToNext())
            {
                String bc = result.getStringAt(idxBc);
                String vp = result.getStringAt(idxVP);
                int id = result.getIntAt(idxStatus);

                // Counted whether or not addDot is set.
                if (id == 40101 || id == 40100)
                {
                    missingCount++;
                }

                String addr = result.getStringAt(addrIdx);


                // A new row starts for the first colli, when the current row is full, for every
                // colli without addDot, and in multi mode whenever the group address changes. A
                // group change first adds a heading row whose text spans two columns.
                if (tr == null || rowCount > rowsize || !addDot || (multi && !jobGroup.equals(addr)))
                {

                    tr = new TableRow(context);
                    table.addView(tr);

                    rowCount = 0;

                    if (multi && !jobGroup.equals(addr))
                    {
                        jobGroup = addr;
                        TextView tv = new TextView(context);
                        tv.setSingleLine(true);
                        tv.setText(addr);
                        tv.setContentDescription("sammelColliName_" + cnt);
                        tr.addView(tv);
                        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp1.span = 2;
                        lp1.weight = 4;
                        tv.setLayoutParams(lp1);
                        tr = new TableRow(context);
                        table.addView(tr);
                    }
                }

                TextView tv = new TextView(context);
                tv.setText(bc);
                tv.setContentDescription("TvCBC-" + bc);
                tv.setPadding(paddingInPx, 0, 10, 0);

                tr.addView(tv);

                if (!addDot)
                {
                    TextView tv2 = new TextView(context);
                    tv2.setText(vp);
                    tv2.setContentDescription("TvCVP-" + bc);
                    tv2.setPadding(paddingInPx, 0, 10, 0);
                    tr.addView(tv2);

                    int bilder = result.getIntAt(idxBilder);
                    int sbNeeded = result.getIntAt(idxSbNeeded);

                    String statusName = result.getStringAt(idxStatusN);

                    TextView tv3 = new TextView(context);
                    // The tag holds the status id as a Long. With usePending, colli shown in red
                    // get 40103 and the text Unbearbeitet instead.
                    tv3.setTag((long) id);
                    tv3.setText(String.valueOf(statusName));
                    tv3.setContentDescription("TvCS-" + bc);
                    tr.addView(tv3);

                    // The barcode is black only when the status is neither 40101 nor 40100 and no
                    // pictures are outstanding (bilder set, or SBNeeded 0 or less). Otherwise
                    // barcode and VP turn red. In the black case, tv2 and tv3 keep their default
                    // colour.
                    if (id != 40101 && id != 40100 && (bilder != 0 || sbNeeded <= 0))
                    {
                        tv.setTextColor(Color.BLACK);
                    }
                    else
                    {
                        tv.setTextColor(Color.RED);
                        tv2.setTextColor(Color.RED);

                        if (usePending)
                        {
                            tv3.setTag((long) 40103);
                            tv3.setTextColor(Color.RED);
                            tv3.setText(R.string.Unbearbeitet);
                        }
                    }
                }

                cnt++;
                rowCount++;

            }

            result.close();

            // The cursor's row count, taken before the rows were laid out.
            return count;
        }

    }

    /**
     * Only typ 30 changes: abgeholt gives 20 and not abgeholt gives 10. Every other typ passes
     * through.
     */
    public static int mapTypForEntladung(int typ, boolean abgeholt)
    {
        if (typ == 30)
        {
            if (abgeholt)
            {
                typ = 20;
            }
            else
            {
                typ = 10;
            }
        }
        return typ;
    }

    /**
     * beladung overrides everything and gives 31. Otherwise entladung with typ 10 gives 41 and
     * with typ 20 gives 42; without entladung, typ 10 gives 30 and typ 20 gives 40. Anything else,
     * including an unmapped 30, gives 0. 31, 41 and 42 are the pos values queryColli branches on.
     */
    public static int mapStatusCode(boolean beladung, boolean entladung, int typ)
    {
        int state;
        if (beladung)
        {
            state = 31;
        }
        else
        {
            if (entladung && typ == 10)
            {
                state = 41;
            }
            else if (entladung && typ == 20)
            {
                state = 42;
            }
            else if (typ == 10)
            {
                state = 30;
            }
            else if (typ == 20)
            {
                state = 40;
            }
            else
            {
                state = 0;
            }
        }
        return state;
    }

    
}
