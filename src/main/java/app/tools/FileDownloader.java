/*
 * Downloads one URL at a time into a file, using static fields shared by all callers and threads.
 * URLs ending in "xml" are fetched synchronously on the caller's thread. Other URLs run on a
 * download thread, watched by a monitor thread that polls the finished and failed flags once a
 * second until timeoutSeconds pass. While running is set, a second start is refused, and the
 * callback receives true or false together with a path or the URL.
 */
package app.tools;

import app2.ConnectionCallbacks;
import app2.ModuleManager;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.log.Logger;

import android.os.Environment;

import de.pridevex.android.AMSMobile.MainFrame;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileDownloader {
    static int timeoutSeconds;
    /**
     * Set by start and cleared when a download ends; while it is true, start refuses new work.
     */
    static boolean running;
    static String url;
    /**
     * finished and failed are written by downloadTask and read by monitorTask on another thread.
     */
    static boolean finished;
    static boolean failed;
    static ConnectionCallbacks.BoolStringCallback listener;

    static Logger log;
    static String folder;
    static boolean useInternalStorage = false;


    public static void  start(String downLoadUrl, ConnectionCallbacks.BoolStringCallback cb, int timeOut, String targetFolder, boolean inside) {

        // A second start while a download is running is rejected and reported as not saved, and
        // its callback is never called.
        if (running) {
            log.logWarning("Already Downloading!!!");
            MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("Datei: " + downLoadUrl + " wurde NICHT gespeichert!"));
            return;
        }

        // Example: a timeout of 5 or 700 becomes 180, while 60 stays 60.
        if (timeOut < 10 || timeOut > 600)
            timeoutSeconds = 180;
        else
            timeoutSeconds = timeOut;


        // All shared fields are reset before either branch begins, because the monitor thread
        // reads them immediately.
        failed = false;
        running = true;
        listener = cb;
        finished = false;
        url = downLoadUrl;

        if (log == null) {

            log = ModuleManager.getInstance().createLogger("Downloader::");

        }

        useInternalStorage = inside;
        folder = targetFolder;
        if (downLoadUrl.endsWith("xml")) {

            String downloadFile = "";


            try {

                log.logDebug("DL:" + "Starte Download Synchron:" + downLoadUrl);
                final URL aUrl = new URL(downLoadUrl);
                final Object content = aUrl.getContent();
                downloadFile = aUrl.getFile();
                downloadFile = downloadFile.substring(downloadFile.lastIndexOf('/') + 1);


                File  createFile;

                // With a folder, the file goes under external storage or under the app's files
                // directory, depending on inside. Without a folder it always goes under external
                // storage.
                if ( targetFolder != null) {

                    File folder;
                    File base;
                    if(useInternalStorage == false)
                        base = Environment.getExternalStorageDirectory();
                    else
                        base = GlobalApp.appContext.getFilesDir();
                    folder = new File(base, targetFolder);

                    // requireInside throws if the canonical path leaves the base directory, for
                    // example through a folder such as "../x".
                    createFile = requireInside(base, new File(folder, downloadFile));
                }else {
                    downloadFile = Environment.getExternalStorageDirectory() + "/" + downloadFile;
                    createFile = requireInside(Environment.getExternalStorageDirectory(), new File(downloadFile));

                }

                // createNewFile leaves an existing file in place, and the output stream then
                // overwrites its contents.
                createFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(createFile);
                final byte[] buff = new byte[512];
                BufferedInputStream buffer = new BufferedInputStream((InputStream) content);
                try {
                    int readStep;
                    // Copies in 512-byte chunks until read returns -1. Both streams are closed
                    // even when a write fails.
                    do {
                        readStep = buffer.read(buff);
                        if (readStep > 0) {

                            fos.write(buff, 0, readStep);
                        }
                    } while (readStep != -1);
                } finally {
                    fos.close();
                    buffer.close();
                }

                // The synchronous path passes the listener the file name, or the full external
                // path when no folder was given.
                if (listener != null)
                    listener.onResult(true, downloadFile);

            } catch (Exception ex) {
                log.logDebugException("Ex in Download", ex);
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage("Datei: " + downLoadUrl + " wurde NICHT gespeichert!"));
                // On failure, the file is removed only when downloadFile names an existing file;
                // errors during removal are ignored.
                try {

                    if (downloadFile.length() > 0) {

                        File fileToDelete = new File(downloadFile);

                        if (fileToDelete.exists()) {
                            fileToDelete.delete();
                            log.logDebug("Datei: " + downloadFile + " gelöscht!");
                        }
                    }
                } catch (Exception ex2) {
                }


            } finally {
                // Reset in finally so that a failed synchronous download never leaves start
                // blocked.
                running = false;
                finished = true;

            }
        } else {
            log.logDebug("DL:" + "Starte Download Asynchron:" + downLoadUrl);
            Thread fileThread = new Thread(monitorTask);
            fileThread.setName("Downloader");
            fileThread.start();


        }

    }


    /**
     * Appending the separator stops a sibling such as "/sdcard2" from counting as inside
     * "/sdcard". A path exactly equal to the base is also rejected.
     */
    private static File requireInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
            throw new IOException("Target outside of base folder: " + target);
        return target;
    }


    /**
     * Starts downloadTask, then checks once per second. If MainFrame.running is false it ends
     * quietly with no callback; failed reports false and finished reports true. After
     * timeoutSeconds checks it reports false, leaving the download thread running.
     */
    static Runnable monitorTask = new Runnable() {



        @Override
            public void run() {


            try {


                Thread runThread = new Thread(downloadTask);
                runThread.setName("Download");
                log.logDebug("Starte DL-Thread");
                runThread.start();

                for ( int i = 0; i < timeoutSeconds; i++) {

                    if ( MainFrame.running == false ) {

                        System.gc();
                        running = false;

                        return;

                    }

                    if ( failed) {

                        if ( listener != null)
                            listener.onResult( false, url);

                        running= false;



                        return;

                    } else {

                        try {

                            Thread.sleep(1000);
                        } catch (Exception ignore) {

                            log.logDebugException("SleepEx", ignore);
                        }
                    }

                    // finished is tested after the sleep, so success is reported no sooner than
                    // one second after start.
                    if ( finished) {

                        running = false;

                        if (listener != null)
                            listener.onResult(true, url);

                        return;
                    }

                }
            } catch (Exception ex){
                log.logDebugException("Runner", ex);
            }

            if ( listener != null)
                listener.onResult( false, url);

            running= false;



            }

        };

    /**
     * Uses the same copy logic as the synchronous branch, but reports only through failed or
     * finished, which monitorTask turns into the callback.
     */
    static Runnable downloadTask = new Runnable() {

        @Override
        public void run() {

            String downloadFile = "";

            try {

                final URL aUrl = new URL(url);
                final Object content = aUrl.getContent();
                downloadFile = aUrl.getFile();
                downloadFile = downloadFile.substring(downloadFile.lastIndexOf('/') + 1);


                File createFile;

                if ( folder != null) {

                    File folder2;
                    File base;
                    if(useInternalStorage == false)
                        base = Environment.getExternalStorageDirectory();
                    else
                        base = GlobalApp.appContext.getFilesDir();
                    folder2 = new File(base, folder);

                    createFile = requireInside(base, new File(folder2, downloadFile));
                }else {
                    downloadFile = Environment.getExternalStorageDirectory() + "/" + downloadFile;
                    createFile = requireInside(Environment.getExternalStorageDirectory(), new File(downloadFile));

                }

                createFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(createFile);
                final byte[] buff = new byte[512];
                BufferedInputStream buffer = new BufferedInputStream((InputStream) content);
                try {
                    int readStep;
                    do {
                        readStep = buffer.read(buff);
                        if (readStep > 0) {

                            fos.write(buff, 0, readStep);
                        }
                    } while (readStep != -1);
                } finally {
                    fos.close();
                    buffer.close();
                }

            } catch (Exception ex) {
                log.logDebugException("runDownload", ex);

                // Setting failed and returning keeps finished false, so the monitor reports
                // failure at its next check.
                failed = true;
                return;

            }

            finished = true;


        }
    };

    }
