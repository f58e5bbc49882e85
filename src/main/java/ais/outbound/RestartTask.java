/*
 * Runs on a worker thread and restarts something after giving queued messages time to leave. Type
 * 0 asks the de.ais.android.center package to reboot the device. Type 1 schedules this app's
 * relaunch through AlarmManager and ends the process. Type 2 restarts AIS:center so it rereads its
 * configuration, and it depends on requestDirCheck or requestConfigDelete being called before run.
 * With the directory check, the task also waits for AIS:center's files and enqueues their content
 * as a text message. Any other type only sleeps.
 */
package ais.outbound;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import app.tools.AisListener;
import app.tools.GlobalApp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class RestartTask implements Runnable {

    /**
     * 0, 1 and 2 select the cases in run.
     */
    int restartType = 0;
    /**
     * Initial wait before the type-specific steps: 2000 ms unless given in seconds.
     */
    int delayMillis = 2000;
    /**
     * In type 1, chooses between relaunching an activity and sending the ais.aismobile.ALIVE
     * broadcast.
     */
    boolean useActivity = false;

    /**
     * Set by requestConfigDelete. In type 2 it deletes ais_center_config.xml and is passed on as
     * the deleteConfig extra.
     */
    boolean deleteConfig;

    /**
     * Set by requestDirCheck. In type 2 it creates aisCenter_files and, after the restart,
     * collects the files found there. It is checked before deleteConfig with else-if, so it wins
     * when both are set.
     */
    boolean ensureDir;

    public RestartTask(int type) {
        restartType = type;
        useActivity = true;
    }

    public RestartTask(int type, boolean act) {
        restartType = type;
        useActivity = true;
    }

    public void requestDirCheck() {
        ensureDir = true;
    }

    public void requestConfigDelete() {
        this.deleteConfig = true;
    }

    public RestartTask(int type, int delaySeconds, boolean act) {
        restartType = type;
        // Seconds are turned into milliseconds, so 5 gives 5000.
        delayMillis = delaySeconds * 1000;
        useActivity = true;
    }

    public void run() {
        try {
            if (restartType == 0) {
                // Only the device reboot suspends the off checker, and it does so before any
                // waiting.
                AisListener.suspendOffChecker();
            }
            //warte bis alle Msg übertragen wurden
            Thread.sleep(delayMillis);
            switch (restartType) {

                case 0:
                case 1:
                    // Extra wait of 1 s with an empty queue and 10 s otherwise. It is skipped
                    // entirely when no device id is configured.
                    int msl = MessageQueue.getInstance().getMessageCount();

                    if (AppSettings.getInstance().getDeviceId().length() == 0) {
                        Log.i("AMS", "NoSleep ura = null");
                    } else {
                        if (msl == 0) {
                            Log.i("AMS", "MSGCount = 0 -> wait 1sec");
                            Thread.sleep(1000);
                        } else {
                            Log.i("AMS", "MSGCount = " + msl + " -> wait 10sec");
                            Thread.sleep(10000);
                        }
                    }
                    if (restartType == 0) {
                        ModuleManager.getInstance().getDataStore().debug("AMS", "RestartModul::Reboot");
                        Thread.sleep(10);
                        // Another 2 s when a device id is set, before the reboot request.
                        if (AppSettings.getInstance().getDeviceId().length() > 0)
                            Thread.sleep(2000);

                        //Explizit mit AIS:center verbinden
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN, null);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setPackage("de.ais.android.center");
                            intent.putExtra("rebootDevice", true);
                            GlobalApp.appContext.startActivity(intent);
                        } catch (ActivityNotFoundException ex){
                            Log.i("AMS", "Rbt: kein ais:center installiert!");
                        }

                        // The data store is closed after the request, whether or not AIS:center
                        // was found.
                        ModuleManager.getInstance().getDataStore().close();
                    } else if (restartType == 1) {
                        Thread.sleep(10);

                        AlarmManager mgr = (AlarmManager) GlobalApp.appContext.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent mPendingIntent;
                        if (useActivity) {
                            Intent intent3 = new Intent(Intent.ACTION_MAIN);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent3.putExtra("REBOOT", true);
                            intent3.setPackage(GlobalApp.appContext.getPackageName());
                            Log.i("AMS", "Starte Mobile neu");
                            // Request codes 3 and 2 keep the activity and broadcast pending
                            // intents apart.
                            mPendingIntent = PendingIntent.getActivity(GlobalApp.appContext, 3, intent3, 0);
                        } else {
                            Intent intent3 = new Intent("ais.aismobile.ALIVE");
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent3.putExtra("REBOOT", true);
                            intent3.setPackage(GlobalApp.appContext.getPackageName());
                            Log.i("AMS", "Starte Mobile neu");
                            mPendingIntent = PendingIntent.getBroadcast(GlobalApp.appContext, 2, intent3, 0);
                        }
                        // The alarm fires 2 s from now in wall-clock time. The data store is
                        // closed and the app marked stopped before System.exit ends the process,
                        // leaving the pending intent to relaunch it.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
                        ModuleManager.getInstance().getDataStore().close();
                        SettingsStore.getInstance().markAppStopped();
                        System.exit(0);

                    }
                    break;
                case 2:
                    if (this.ensureDir) {
                        // The directory is derived from this app's own data directory.
                        String appPath = GlobalApp.appContext.getApplicationInfo().dataDir + "/aisCenter_files";
                        File targetDirectory = new File(appPath);
                        if (!targetDirectory.exists()) {
                            boolean dirCreated = targetDirectory.mkdir();
                            if (dirCreated)
                                ModuleManager.getInstance().getDataStore().debug("AMS", "RestartModul::Ordner 'aisCenter_files' wurde erstellt");
                            else
                                ModuleManager.getInstance().getDataStore().debug("AMS", "RestartModul::Ornder 'aisCenter_files' konnte nicht erstellt werden!");
                        }
                    } else if (this.deleteConfig) {
                        // spezielle ais:center Konfiguration löschen.
                        String appPath = GlobalApp.appContext.getApplicationInfo().dataDir + "/aisCenter_files";
                        File targetDirectory = new File(appPath);
                        File aisCenterConfig = new File(appPath, "ais_center_config.xml");
                        if (aisCenterConfig.exists()) {
                            boolean dirCreated = aisCenterConfig.delete();
                            ModuleManager.getInstance().getDataStore().debug("AMS", "Gerätespezifische ais:center Konfiguration von ais:mobile gelöscht: " + dirCreated);
                        } else {
                            ModuleManager.getInstance().getDataStore().debug("AMS", "Keine gerätespezifische ais:center Konfiguration vorhanden");
                        }
                    }
                    ModuleManager.getInstance().getDataStore().debug("AMS", "RestartModul::Restart aiscenter");
                    // AIS:center's main activity receives readConfig and the deleteConfig flag. If
                    // the package is missing, the exception skips the file collection below and is
                    // logged.
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("de.ais.android.center");
                    intent.putExtra("readConfig", true);
                    intent.putExtra("deleteConfig", this.deleteConfig);
                    try {
                        GlobalApp.appContext.startActivity(intent);
                        if (this.ensureDir) {

                            // Waits 5 s, then polls every 100 ms until the directory exists and is
                            // readable. The counter must exceed 51, so polling gives up after 52
                            // tries, about 5.2 s more, then logs a timeout and returns without
                            // sending anything.
                            Thread.sleep(5000);
                            String appPath = GlobalApp.appContext.getApplicationInfo().dataDir + "/aisCenter_files";
                            File targetDirectory = new File(appPath);
                            Log.w("AMS", "DIR::" + appPath);

                            int tryCount = 0;
                            while (!(targetDirectory.exists() && targetDirectory.canRead())) {
                                Thread.sleep(100);
                                tryCount++;
                                if (tryCount > 51) {
                                    ModuleManager.getInstance().getDataStore().debug("AMS", "RestartModul::AisCenter Config Timeout");
                                    return;
                                }
                            }
                            // Body: $AISCENTERCONFIG#, then ais_center_config.xml under
                            // AISCENTER-CONFIG# if present, else ais_center.xml under
                            // AISCENTER-DEFAULT#. The device file follows, then the APN file, with
                            // sections separated by ## and CRLF and a final #.
                            StringBuffer buf = new StringBuffer();
                            buf.append("$AISCENTERCONFIG#");
                            File aisCenterConfig = new File(appPath, "ais_center_config.xml");
                            if (aisCenterConfig.exists()) {
                                buf.append("AISCENTER-CONFIG#");
                                buf.append(AppUtils.getInstance().readFile(aisCenterConfig));
                            } else {
                                buf.append("AISCENTER-DEFAULT#");
                                aisCenterConfig = new File(appPath, "ais_center.xml");
                                buf.append(AppUtils.getInstance().readFile(aisCenterConfig));
                            }
                            buf.append("##\r\nAISCENTER-DEVICE#");
                            File aisCenterDevice = new File(appPath, "ais_center_device.xml");
                            buf.append(AppUtils.getInstance().readFile(aisCenterDevice));
                            buf.append("##\r\nAISAPN#");
                            File aisCenterApn = new File(appPath, "apns-conf.xml");
                            buf.append(AppUtils.getInstance().readFile(aisCenterApn));
                            buf.append("#");
                            MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage(buf.toString()));
                        }

                    }catch (Exception ex) {
                        ModuleManager.getInstance().getDataStore().error("AMS", "RestartModul::EX in AisCenter Config", ex);
                    }

                    break;
            }

        } catch (InterruptedException e) {
            // An interrupt during any sleep ends the task early and is logged to the data store.
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("AMS", "RestartModul::RestartAisMobile", e);
        }
    }
}
