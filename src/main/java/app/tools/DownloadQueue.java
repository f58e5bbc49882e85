/*
 * Keeps a persistent queue of downloads in the Download table and runs them one at a time.
 * addToQueue inserts a row and calls processNext, which starts a Downloader for the oldest
 * unexpired row. completionListener then deletes the row, reports the result through MessageQueue,
 * and either retries, stops or moves on to the next row. All state is static and shared, with
 * currentDownload marking the one active download. enqueue2 and queryStatus form a separate path
 * through the system DownloadManager.
 */
package app.tools;

import app2.AppUtils;
import app2.ModuleManager;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.RestartTask;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.log.Logger;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadQueue {

    static Logger log = ModuleManager.getInstance().createLogger("FILEDLX::");
    static ConcurrentHashMap<String, Downloader> activeDownloads = new ConcurrentHashMap<>();


    static int downloadCount;

    /**
     * Runs when a Downloader finishes, and nextDownload decides whether the queue advances.
     * Success with priority 1 or 3 stops the queue after starting a RestartTask, and a failure
     * under the retry limit restarts the same URL instead.
     */
    static Downloader.DownloadCallback completionListener = new Downloader.DownloadCallback() {

        @Override
        public void onDownloadResult(boolean ok, Downloader downloader, String error, int step) {


            log.logDebug("DLDone:" + ok + " PATH:" + downloader.getUrl() + " Bemerk:" + error + " EC:" + step );

            boolean nextDownload = true;


            if (ok == true) {

                JobDatabase.execSql("Delete from Download where url ='" + escapeSql(downloader.getUrl()) + "'");


                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$SAVEFILEX#" + ok +
                        "#" + downloader.getUrl() +
                        "#" + error + "#"));


                // Priority picks the RestartTask argument: 1 gives 1, 2 gives 2 and the queue
                // still continues, and 3 gives 0. Any other value just continues.
                switch (downloader.getPriority()) {

                    case 1:
                        nextDownload = false;
                        new Thread(new RestartTask(1)).start();
                        break;
                    case 2:
                        new Thread(new RestartTask(2)).start();
                        break;
                    case 3:
                        nextDownload = false;
                        new Thread(new RestartTask(0)).start();
                        break;
                    default:
                        break;
                }
            } else {

                // The error count picks the outcome. A count of 999 reports NOTFOUND and more than
                // 3 reports TOOMANY, both dropping the row; a count of 2, for example, retries the
                // same URL.
                int errorCode = downloader.getErrorCount();
                int notFoundCode = 999;
                String reason = "";

                if ( errorCode == notFoundCode )
                {
                    nextDownload = true;
                    reason = "NOTFOUND";
                }
                else if ( errorCode > 3 )
                {
                    nextDownload = true;
                    reason = "TOOMANY";
                }
                else
                {
                    nextDownload = false;
                }

                if ( nextDownload == true) {
                    JobDatabase.execSql("Delete from Download where url ='" + escapeSql(downloader.getUrl()) + "'");
                    MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$SAVEFILEX#" + ok +
                            "#" + downloader.getUrl() +
                            "#" + error +
                            "#" + reason +
                            "#" + step + "#"));

                } else {
                    // This Downloader is busy until the callback returns: the retry runs in a new one.
                    currentDownload = new Downloader(downloader.getUrl(), downloader.getErrorCount(), downloader.getPriority(), downloader.internalStorage, downloader.folder);
                    currentDownload.start(completionListener);
                }
            }

            // currentDownload must be cleared before processNext, because processNext starts
            // nothing while it is set.
            if (nextDownload == true) {

                currentDownload = null;
                processNext();
            }

        }

    };

    /**
     * Created and registered once, on the first enqueue2 call. It only logs the id of each
     * completed system download.
     */
    static BroadcastReceiver downloadReceiver;

    /**
     * The single running queue download, with null meaning idle. processNext and addToQueue test
     * it before starting another.
     */
    static  Downloader currentDownload = null;

    /**
     * Timestamp taken at the start of the most recent processNext call.
     */
    public static int currentTime = 0;

    public static long enqueue2(String remotePath, int status, String targetFolder) {


        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // logs the id of the finished download
                    long referenceId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    log.logDebug("DL_OK:" + referenceId);
                }
            };

            GlobalApp.appContext.registerReceiver(downloadReceiver, new IntentFilter(
                    DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }


        Uri uri = Uri.parse(remotePath);

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle("EXAMPLE-DL");
        request.setDescription("Example Company");


        request.setVisibleInDownloadsUi(true);

        String filename = remotePath.substring(remotePath.lastIndexOf('/') + 1);

        request.setDestinationUri(android.net.Uri.parse(Environment.getExternalStorageDirectory().toURI() + "/" + filename));

        DownloadManager manager = (DownloadManager) GlobalApp.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        long refernceID = manager.enqueue(request);

        return refernceID;



    }


    /**
     * Formats the reason, local URI and status of the DownloadManager row with this id. It returns
     * "NoDownload" for a null cursor and "NONE" when no row matches.
     */
    public static String queryStatus(long ioOID)
    {
        DownloadManager dmankN=(DownloadManager
                )GlobalApp.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query=new DownloadManager.Query();

        query.setFilterById(ioOID);

        Cursor cursor=dmankN.query(query);

        if (cursor==null) {
            return "NoDownload";
        }
        else
        {
            if (cursor.moveToFirst()) {

                return "Reason:" + cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_REASON)) +
                        " LOCAL:" + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) +
                        " Status:"+cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            }

            return "NONE";
        }
    }



    /**
     * Synchronized so that two callers cannot both see currentDownload as null and start two
     * downloads. Rows are read oldest first by Added, expired rows are deleted and reported as the
     * loop passes them, and the loop stops at the first live row.
     */
    public static synchronized void processNext() {

        currentTime = AppUtils.getInstance().getTimestamp();
        String nextUrl;

        log.logDebug("CheckDL");

        if ( currentDownload == null ) {

            int count = JobDatabase.queryCount("Select Count(*) from Download");

            if ( count > 0 ) {

                QueryResult result = JobDatabase.rawQuery2("Select * from Download order by Added");

                if ( result.moveToFirst()) {

                    do {

                        nextUrl = result.getStringByColumn("URL");
                        int expired =  result.getIntByColumn("Expired");
                        result.getIntByColumn("Added");
                        int status = result.getIntByColumn("Status");
                        int priority = result.getIntByColumn ("Event");
                        int intern = result.getIntByColumn ("Intern");
                        String targetFolder = result.getStringByColumn("Folder");

                        // An Expired value of 0 means the row never expires. Otherwise the row is
                        // dropped once the current timestamp is greater than it.
                        if (expired > 0  && AppUtils.getInstance().getTimestamp() > expired) {

                            JobDatabase.execSql("Delete from Download where url = '"+ escapeSql(nextUrl) + "'");

                            MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("$SAVEFILEEX#EXPIRED#" + nextUrl + "#" + expired +"#"));

                        } else {
                            // Status fills the constructor slot that a retry fills with
                            // getErrorCount, and the Event column supplies the priority.
                            currentDownload = new Downloader(nextUrl, status, priority ,intern, targetFolder);
                        }


                    }  while (currentDownload == null &&  result.moveToNext());
                }

                result.close();

                if ( currentDownload != null)
                    currentDownload.start(completionListener);

            }

        }

    }

    /**
     * Only forgets the running Downloader and empties the table; the Downloader itself is not
     * stopped here.
     */
    public static void clearQueue() {
        currentDownload = null;
        JobDatabase.execSql("Delete from Download");
    }


    /**
     * A URL already in the table is only logged as a warning. The status argument goes into the
     * Intern column, while Status always starts at 1. The caller then blocks one second, and
     * processNext runs only if the queue is idle.
     */
    static public void addToQueue(String url, String targetFolder, int status, int expiredTime,  int priority){


        if (  JobDatabase.queryCount( "Select Count(*) From Download where url = '"+ escapeSql(url) + "'") < 1) {
            ContentValues values = new ContentValues();

            values.put("URL", url);
            values.put("Folder", targetFolder);
            values.put("Intern", status);
            values.put("Added", AppUtils.getInstance().getTimestamp());
            values.put("Expired", expiredTime);
            values.put("Status", 1);
            values.put("Event", priority);
            JobDatabase.insertRow("Download", values);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if ( currentDownload == null)
                processNext();

        } else
            log.logWarning("DL schon vorhanden! URL:" + url);
    }

    // Doubles single quotes so the value can stand inside an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


}
