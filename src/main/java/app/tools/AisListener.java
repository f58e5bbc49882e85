/*
 * Runs one background thread that polls battery, location, CAN-bus, storage, driver and connection
 * state about every five seconds. It queues status and alarm messages through MessageQueue and
 * passes state changes to callbacks registered under integer event types. getInstance creates and
 * starts the thread. Its run method first registers the battery, shutdown/storage and app intent
 * receivers, then loops until stopListener clears the shared running flag, using a pass counter to
 * stagger work across multiples of the pass. Callbacks from MessageSender, the socket state and
 * the location source read the same static listener map that the loop uses; exitApp, stopListener
 * and restart tear the registrations down or rebuild the thread.
 */
package app.tools;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.AutoCheck;
import ais.can.CanParameters;
import ais.can.CanPrefs;
import ais.can.rtd.RtdTicketService;
import app.esel.socket.EselSocket;
import app.esel.socket.StateListener;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.outbound.ReadyListener;
import ais.outbound.RestartTask;
import ais.outbound.StatusListener;
import app.message.DataMessage;
import app.message.Message2;
import ais.gps.GpsFix;
import ais.gps.GpsState;
import ais.gps.LocationState;
import ais.location.PositionListener;
import ais.log.Logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import de.pridevex.android.AMSMobile.AisPopup;

import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Integer event keys are kept in a HashMap rather than an Android SparseArray, so the lint warning
 * for that is suppressed.
 */
@SuppressLint("UseSparseArrays")
public class AisListener extends Thread implements StatusListener, ReadyListener,StateListener,PositionListener
{
    /**
     * Lazily created singleton; restart sets it to null so the next getInstance builds and starts
     * a new thread.
     */
    private static AisListener instance;
    public static boolean enabled;
    /**
     * Shared logger, created on demand in getInstance, registerBatteryReceiver and run, because
     * the receiver and the thread can start before getInstance has finished.
     */
    private static Logger log;

    /**
     * Static, so the last state reported through onStateChanged survives restart; pingServer only
     * pings while it equals LOGGED_IN.
     */
    static ConnectionEnums.ConnectionState connectionState = ConnectionEnums.ConnectionState.NONE;
    /**
     * Mirrors SettingsStore.isIgnition as last seen by notifyPauseChanged; checkDriverLogout does
     * nothing while it is true.
     */
    private boolean paused = false;

    int lastEvent = -1;
    int pollCount = 0;
    int chargeStatus;
    int batteryState;
    int batteryHealth;
    int plugType;
    int batteryPercent;
    /**
     * Integer.MIN_VALUE is the sentinel for no temperature yet; describeStatus and the battery log
     * print "-" for it.
     */
    int batteryTemp = Integer.MIN_VALUE;

    int lastLocationTime;
    /**
     * Starts at -1 so that the first status read in updateState counts as a change and is sent to
     * event 3 listeners.
     */
    int lastSatelliteCount = -1;
    int lastPingTime;

    boolean hasProvider;
    /**
     * Starts at -1 so that the first setGpsState call always differs and notifies event 2
     * listeners.
     */
    int gpsState = -1;
    /**
     * Loop flag shared by the thread and stopListener; sleepFor checks it every 100 ms, so a stop
     * ends the loop within about one tick.
     */
    static boolean running;
    static boolean stopped;

    int retries = 0;

    /**
     * Cleared by updateState once the CAN bus is seen disconnected, so the disconnect event (3
     * with value 30) is sent once instead of every pass.
     */
    boolean active = true;
    public UriCallback statusHelper;

    /**
     * Static map from event type to its callbacks, shared across restarts; every notify method
     * checks it for null first, because it is created only by the first addListener call.
     */
    static HashMap<Integer,Vector<EventCallback>> listenersByEvent;

    /**
     * Static so only one battery receiver is ever registered; registerBatteryReceiver,
     * unregisterBatteryReceiver and stopListener all test and clear this same field.
     */
    static BroadcastReceiver batteryReceiver;

    /**
     * Callback for one or more event types; the payload type depends on the event, e.g. a
     * ConnectionState for 5, a GpsFix for 1, a Boolean for 9, an Object[] for 6 and 18, or null
     * for 4, 7 and 11.
     */
    public static interface EventCallback extends EventListener
    {
        void onEvent(Integer evtType, Object value);
    }

    public ConnectionHelper connectionHelper;

    IntentReceiver intentReceiver = null;

    AutoCheck canAutoCheck = null;

    /**
     * Uptime in milliseconds at which reportReboot ends the post-shutdown suspend window;
     * Long.MAX_VALUE means no window is open.
     */
    long suspendUntil = Long.MAX_VALUE;

    /**
     * Private, so instances come only from getInstance; registering with MessageSender here makes
     * onReady and onStatus reach this object before the thread starts.
     */
    private AisListener()
    {
        running = true;
        MessageSender.addReadyListener((ReadyListener) this);
        MessageSender.registerListener((StatusListener) this);
    }

    /**
     * Synchronized so two callers cannot each create and start a thread; the thread is started
     * before the logger is set, which run covers by creating the logger itself when it is still
     * null.
     */
    public static synchronized AisListener getInstance()
    {
        if (instance == null)
        {
            instance = new AisListener();
            instance.setName("AISListener");
            instance.start();

            if (log == null)
                log = ModuleManager.getInstance().createLogger("AISListener::");
        }

        return instance;
    }

    @SuppressLint("DefaultLocale")
    public String describeStatus()
    {
        // Example: battery at 80 %, health 2, plug 1, status 2 and 31 C gives "(80%) Zustand:(gut)
        // Strom:(Netz) Status:(lädt) ... Temp:(31 C) ...".
        String temp = batteryTemp > Integer.MIN_VALUE ? Integer.toString(batteryTemp) : "-";
        long free = AppUtils.getInstance().getFreeSpaceMb(Environment.getExternalStorageDirectory().getAbsolutePath());

        return String.format("(%d%%) Zustand:%s Strom:%s Status:%s Bluetooth:%d Temp:(%s C) Storage:(%d MB)", batteryPercent,batteryHealthText(batteryHealth),chargePlugText(plugType),chargeStatusText(chargeStatus),BluetoothHelper.getInstance().getState(),temp, free);
    }

    public synchronized void registerBatteryReceiver(Context context)
    {
        try
        {
            // Registers at most once because the field is static; a second call while registered
            // only returns.
            if (batteryReceiver == null)
            {
                if (log == null)
                    log = ModuleManager.getInstance().createLogger("AISListener::");

                log.logInfo("register Batterie Receiver");

                batteryReceiver = new BroadcastReceiver()
                {
                    /**
                     * Callback wenn sich Batteriezustand ändert
                     */
                    @Override
                    public void onReceive(Context ccontext, Intent intent)
                    {
                        // Standard ACTION_BATTERY_CHANGED extras; -1 for level, scale or plug
                        // marks a missing value, and the status and health defaults are the
                        // platform's unknown constants.
                        int level = intent.getIntExtra("level", -1);
                        int scale = intent.getIntExtra("scale", -1);
                        int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                        int health = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                        int plug = intent.getIntExtra("plugged", -1);

                        int percent = -1;
                        boolean changed = false;

                        // The platform sends temperature in tenths of a degree Celsius, so integer
                        // division turns 315 into 31.
                        batteryTemp = intent.getIntExtra("temperature", Integer.MIN_VALUE);
                        batteryTemp /= 10;
                        log.logInfo(" Status:" + status + " Health:" + health + " Plug:" + plug);

                        // Percent is computed only when both level and scale are valid; otherwise
                        // percent stays -1 for the log line and the alarm state is left unchanged.
                        if (level >= 0 && scale > 0)
                        {
                            // Example: level 45 and scale 50 give 4500 / 50 = 90 %.
                            percent = (level * 100) / scale;
                            batteryPercent = percent;

                            // Alarm levels with hysteresis: 0 ok, 1 under 20 %, 2 under 10 %, 3
                            // under 2 %. Falling crosses a threshold once and sends one event with
                            // codes 1, 5 or 10. Rising needs a much higher level to step back, for
                            // example from 1 to 0 only above 60 %, so a battery hovering near 20 %
                            // does not send repeated alarms.
                            if (batteryState == 0) // Alles Ok
                            {
                                // From the ok state a very low reading jumps straight to the
                                // matching level; at 1 % the state becomes 3 and only the 2 %
                                // alarm is sent.
                                if (percent < 2) // Stufe 3 Unter 2% Alarm
                                {
                                    batteryState = 3;
                                    sendEvent("Batterieladung unter 2%!!!", 10);
                                }
                                else if (percent < 10) // Stufe 2 ab 10% Alarm
                                {
                                    batteryState = 2;
                                    sendEvent("Batterieladung unter 10%!!!", 5);
                                }
                                else if (percent < 20) // Stufe 1 ab 20% Alarm
                                {
                                    batteryState = 1;
                                    sendEvent("Batterieladung unter 20%!!!", 1);
                                }
                            }
                            else if (batteryState == 1) // ab 20%
                            {
                                if (percent < 10)
                                {
                                    batteryState = 2;
                                    sendEvent("Batterieladung unter 10%!!!", 5);
                                }
                                else if (percent > 60)
                                    batteryState = 0;
                            }
                            else if (batteryState == 2) // ab 10%
                            {
                                if (percent < 2)
                                {
                                    batteryState = 3;
                                    sendEvent("Batterieladung unter 2%!!!", 10);
                                }
                                else if (percent > 50)
                                    batteryState = 1;
                            }
                            else if (batteryState == 3) // ab 2%
                            {
                                // Level 3 sends nothing further and only drops back to 2 above 40
                                // %, so the 2 % alarm is not repeated until the battery has
                                // recovered.
                                if (percent > 40)
                                    batteryState = 2;
                            }
                        }

                        // Only status, health and plug changes trigger the log line below; a
                        // percent change alone is not logged.
                        if (status != chargeStatus)
                        {
                            chargeStatus = status;
                            changed = true;
                        }

                        if (batteryHealth != health)
                        {
                            batteryHealth = health;
                            changed = true;
                        }

                        if (plugType != plug)
                        {
                            plugType = plug;
                            changed = true;
                        }

                        if (changed) // Bei änderung schreiben
                        {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Batterie[");
                            sb.append(percent);
                            sb.append("%]| Plug");
                            sb.append(chargePlugText(plug));
                            sb.append(" Status");
                            sb.append(chargeStatusText(status));
                            sb.append(" Zustand");
                            sb.append(batteryHealthText(health));
                            sb.append(" Temp[");

                            if (batteryTemp > Integer.MIN_VALUE)
                            {
                                sb.append(batteryTemp);
                                sb.append(" C]");
                            }
                            else
                            {
                                sb.append("- C]");
                            }

                            // Adds the power-save, doze and interactive flags from PowerState so
                            // each battery log line also shows the device's power mode.
                            sb.append(" Doze:").append(PowerState.getInstance().isDozeMode());
                            sb.append(" Power:").append(PowerState.getInstance().isPowerSaveMode());
                            sb.append(" Inter:").append(PowerState.getInstance().isInteractive());
                            log.logDebug(sb.toString());
                        }
                    }// onReceive
                };// BatteryReceiver

                // The alarm level is seeded from SettingsStore before registering, so a restart
                // does not resend an alarm the stored level already covers.
                batteryState = SettingsStore.getInstance().getBatteryAlert();
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive runs at once with the
                // current battery state after this call.
                context.registerReceiver(batteryReceiver, ifilter);
            }
        }
        catch (Exception ex)
        {
            // log may still be null here, so even logging the failure is wrapped to keep
            // registration errors from escaping.
            try
            {
                log.logDebugException("addBattery Ex", ex);
            }
            catch (Exception ex2)
            {

            }
        }
    }

    /**
     * Deregistriere Batterie Receiver
     */
    public void unregisterBatteryReceiver(Context context)
    {
        try
        {
            if (batteryReceiver != null)
            {
                // unregisterReceiver throws if the receiver was not registered with this context;
                // the catch logs it and the field is cleared either way so a later register can
                // retry.
                context.unregisterReceiver(batteryReceiver);
                log.logInfo("unregister Batterie Receiver");
                batteryReceiver = null;
            }
        }
        catch (Exception ex2)
        {
            log.logDebugException("EX RemoveBatteryListener", ex2);
        }

        batteryReceiver = null;
    }

    public static void sendEvent(String text, int errornumber)
    {
        // Example: sendEvent("Batterieladung unter 10%!!!", 5) enqueues prefix +
        // "$AISEVT#0000#5#Batterieladung unter 10%!!!#".
        String cnname = String.valueOf(errornumber);

        String msg = AppUtils.getInstance().getMessagePrefix();
        msg += "$AISEVT#0000#";
        msg += cnname;
        msg += "#";
        msg += text;
        msg += "#";

        MessageQueue.getInstance().enqueue(new DataMessage(msg));
    }

    public void addListener(EventCallback listener, Integer eventType)
    {
        // Creates the shared map lazily; the same callback added twice for one type is stored
        // twice and called twice per event.
        if (listenersByEvent == null)
            listenersByEvent = new HashMap<>();

        Vector<EventCallback> listeners = listenersByEvent.get(eventType);

        if (listeners == null)
        {
            listeners = new Vector<>();
            listeners.add(listener);

            listenersByEvent.put(eventType, listeners);
        } else
            listeners.add(listener);
    }

    /**
     * Registers one callback for each listed type by calling addListener; an empty array leaves
     * only the created map.
     */
    public void addListeners(EventCallback listener, Integer[] events)
    {
        if (listenersByEvent == null)
            listenersByEvent = new HashMap<>();

        for (int i = 0; i < events.length; i++)
        {
            addListener(listener, events[i]);
        }
    }

    public synchronized void removeListener(EventCallback listener)
    {
        // Removes the first occurrence of the callback from every type's list and deletes types
        // whose list becomes empty, using the iterator so removal during iteration does not throw.
        Iterator<Map.Entry<Integer, Vector<EventCallback>>> entries = listenersByEvent.entrySet().iterator();

        while (entries.hasNext())
        {
            Map.Entry<Integer, Vector<EventCallback>> es = entries.next();
            Vector<EventCallback> current = es.getValue();
            current.remove(listener);

            if (current.isEmpty())
                entries.remove();
        }// while
    }

    public static void suspendOffChecker()
    {
        // Marks the next reboot as planned; reportReboot reads this "suspend" flag and skips the
        // reboot report for it. commit writes it synchronously, which matters because it is called
        // during shutdown.
        GlobalApp.appContext.getSharedPreferences("OFFChecker", Context.MODE_PRIVATE).edit().putBoolean("suspend", true).commit();
    }

    /**
     * Detects a reboot by comparing the current uptime with the uptime stored on the previous
     * call, about once a minute from the loop, and then reports it.
     */
    void reportReboot()
    {
        String datum;

        SharedPreferences sp = GlobalApp.appContext.getSharedPreferences("OFFChecker", Context.MODE_PRIVATE);
        long lastUp = sp.getLong("uptime", 0);
        long du = SystemClock.uptimeMillis();
        boolean isUpdate = sp.getBoolean("suspend", false);

        // The first time the planned-reboot flag is seen, a five-minute window (300,000 ms) is
        // opened; once it has passed the flag is cleared so later reboots are reported again.
        if (isUpdate && suspendUntil == Long.MAX_VALUE)
            suspendUntil = SystemClock.uptimeMillis() + (5 * 60 * 1000);

        if (suspendUntil < SystemClock.uptimeMillis())
        {
            suspendUntil = Long.MAX_VALUE;
            sp.edit().putBoolean("suspend", false).commit();
        }

        // Uptime kleiner als zuletzt gespeichert: Gerät wurde neu gestartet
        if (du < lastUp)
        {
            // Uptime falls back to near zero on reboot, e.g. 3,600,000 ms stored and 120,000 ms
            // now. A planned reboot (flag set by the shutdown receiver) only clears the flag and
            // sends nothing.
            if (isUpdate)
                sp.edit().putBoolean("suspend", false).commit();
            else
            {
                // The first message uses the header and date saved before the reboot with value
                // "1", giving the last time the app was known to be running.
                String header = sp.getString("header", "");
                datum = sp.getString("datum", "");

                String msg = header;
                msg += "$AISLSM#0000#";
                msg += "#";
                msg += "10017"; // Kodiernummer
                msg += "#";
                msg += datum;
                msg += "#";
                msg += "1";
                msg += "#";
                msg += "#";
                DataMessage dm = new DataMessage(msg);
                MessageQueue.getInstance().enqueue(dm);

                // The second message uses the current prefix and the current time with value "0",
                // giving when the device came back.
                Date dt = AppUtils.now();
                header = AppUtils.getInstance().getMessagePrefix();
                msg = header;
                msg += "$AISLSM#0000#";
                msg += "#";
                msg += "10017"; // Kodiernummer
                msg += "#";
                msg += AppUtils.DateFormatter2.format(dt);
                msg += "#";
                msg += "0";
                msg += "#";
                msg += "#";
                dm = new DataMessage(msg);
                MessageQueue.getInstance().enqueue(dm);
            }
        }

        // The header, uptime and date are always saved last, so the next call compares against
        // this pass and each reboot is reported once.
        Date dt = AppUtils.now();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("header", AppUtils.getInstance().getMessagePrefix());
        editor.putLong("uptime", SystemClock.uptimeMillis());
        editor.putString("datum", AppUtils.DateFormatter2.format(dt));
        editor.commit();
    }

    protected void enableWifi()
    {
        // Only acts when the auto-Wi-Fi setting is on and Wi-Fi is off; it is called from
        // checkLocation when the location mode is not 1.
        if (AppSettings.getInstance().isAutoWifi())
        {
            WifiManager wm = (WifiManager) GlobalApp.appContext.getSystemService(Context.WIFI_SERVICE);

            if (wm != null && !wm.isWifiEnabled())
            {
                wm.setWifiEnabled(true);
                log.logDebug("Wifi enabled!");
            }
        }
    }

    @Override
    public void run()
    {
        // The battery receiver is registered before the logger check because
        // registerBatteryReceiver creates the logger itself when it is still null.
        registerBatteryReceiver(GlobalApp.appContext);

        setPriority(Thread.MAX_PRIORITY);

        int secondCounter = 0;
        int checker = -1;
        // Shutdown and storage broadcasts go to ShutdownReceiver; it is unregistered only after
        // the loop ends.
        ShutdownReceiver shutdowner = new ShutdownReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);

        GlobalApp.appContext.registerReceiver(shutdowner, filter);

        if (log == null)
            log = ModuleManager.getInstance().createLogger("AISListener::");

        log.logDebug(AppSettings.getInstance().getDeviceId());

        // App control actions are accepted only from senders holding the given permission, via the
        // four-argument registerReceiver.
        IntentFilter intentFilter = new IntentFilter("ais.tools.IntentReceiver.Information");
        intentFilter.addAction("ais.tools.IntentReceiver.Communication");
        intentFilter.addAction("ais.tools.IntentReceiver.Exit");
        intentFilter.addAction("ais.tools.IntentReceiver.Send");
        intentFilter.addAction("ais.tools.IntentReceiver.SendFile");
        intentFilter.addAction("ais.tools.IntentReceiver.CRC");

        intentReceiver = new IntentReceiver();

        GlobalApp.appContext.registerReceiver(intentReceiver, intentFilter, "de.AMSMobileDemo.permission.AIS_CENTER", null);

        // Setze Filter auf Scan Intents
        intentFilter = new IntentFilter("ais.aismobile.SCAN");
        // Scanner and navigation actions share the same IntentReceiver but are registered without
        // a permission, so any sender can deliver them.
        intentFilter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
        intentFilter.addAction("ais.ScanFromGetacZ710");
        intentFilter.addAction("ais.ScanFromM3SM10");
        intentFilter.addAction("com.cognex.mxconnect.action.READ_RESULT_RECEIVED");
        intentFilter.addAction("com.honeywell.intent.action.SCAN_RESULT");
        intentFilter.addAction("ais.tools.IntentReceiver.CALCNAVIINFO");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        GlobalApp.appContext.registerReceiver(intentReceiver, intentFilter);

        // Camera picture broadcasts carry a MIME type, so the filter needs a data type;
        // addDataType throws a checked exception for a malformed type, which is why it is wrapped.
        intentFilter = new IntentFilter("com.android.camera.NEW_PICTURE");
        intentFilter.addAction("android.hardware.action.NEW_PICTURE");

        try
        {
            intentFilter.addDataType("image/*");
        }
        catch (Exception e)
        {
        }

        GlobalApp.appContext.registerReceiver(intentReceiver, intentFilter);

        hasProvider = ModuleManager.getInstance().getCanBus() != null;
        paused = false;
        int autoRestart;
        int nextRestart;
        autoRestart = AppSettings.getInstance().getAutoRestartInterval();
        // Next time the restart alarm is renewed, measured in the same units as getTimestamp.
        nextRestart = AppUtils.getInstance().getTimestamp() + autoRestart;

        if (AppSettings.restartDisabled == false && AppSettings.getInstance().isAutoRestart())
        {
            // Schedules the keep-alive alarm with the restart interval plus 15 unless restarts are
            // globally disabled or the setting is off.
            restartAlarm = new AlarmScheduler(GlobalApp.appContext, AppSettings.getInstance().getAutoRestartInterval() + 15, "ais.aismobile.ALIVE", 0);
            restartAlarm.schedule();
            log.logWarning("AutoRestart gesetzt");
        }

        // Gives this worker thread a Looper, which Android requires before handler-backed objects
        // are created on a thread that is not the main one.
        Looper.prepare();

        // checker starts at -1 and becomes 0 on the first pass, so every modulo check below also
        // fires on the first pass.
        while (running)
        {
            checker += 1;
            sleepFor(5000);

            // running is checked again after each long step so a stop takes effect without doing
            // the rest of the pass.
            if (running == false)
                break;

            Looper.getMainLooper().getThread();

            // secondCounter counts 0..11, so reportReboot runs every 12th pass, about once a
            // minute at five seconds a pass.
            if (secondCounter > 10)
            {
                reportReboot();
                secondCounter = 0;
            }
            else
                secondCounter++;

            int ci = AppUtils.getInstance().getTimestamp();

            // Each time the timestamp passes nextRestart the alarm is scheduled again and the next
            // deadline moves one interval ahead.
            if (AppSettings.getInstance().isAutoRestart() && ci > nextRestart && restartAlarm != null)
            {
                nextRestart = ci + autoRestart;

                if (running)
                {
                    restartAlarm.schedule();
                    log.logInfo("Setze AlarmRestart");
                }
            }

            if (running == false)
                break;

            // Every 6th pass, about every 30 s.
            if (checker % 6 == 0)
                checkLocation();

            // Every 24th pass (about 2 min) the training check runs; every 48th (about 4 min) the
            // status, storage, data store, GPS and download checks run; every 96th (about 8 min)
            // the RTD ticket service is started if idle.
            if (checker % 24 == 0)
            {
                if (checker % 48 == 0)
                {
                    log.logWarning(describeStatus());
                    NetworkInfo ai = AppUtils.getNetworkInfo();

                    if (ai != null)
                    {
                        log.logDebug("Network:" + ai.getTypeName() + " Verbunden:" + ai.isConnected());
                    }

                    // Only a positive free-space value is acted on, so a read that returns 0 or
                    // less neither sends nor resets the warning.
                    long free = AppUtils.getInstance().getFreeSpaceMb(Environment.getExternalStorageDirectory().getAbsolutePath());

                    if (free > 0)
                    {
                        // LOWSTORAGESENT holds the warning state across passes and restarts: below
                        // 550 MB the message is sent once and the flag set to 1, and it is reset
                        // to 0 only once free space is 550 MB or more again.
                        int st = SettingsStore.getInstance().getIntValue("LOWSTORAGESENT");

                        if (free < 550)
                        {
                            if (st != 1)
                            {
                                String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                                Message2 logm = MessageFactory.getInstance().buildMessage("$INFO#$FREESPACE#" + free + "#" + path + "#");
                                MessageQueue.getInstance().enqueue(logm);
                                SettingsStore.getInstance().setIntValue("LOWSTORAGESENT", 1);
                            }
                        }
                        else
                        {
                            if (st == 1)
                                SettingsStore.getInstance().setIntValue("LOWSTORAGESENT", 0);
                        }
                    }

                    ModuleManager.getInstance().getDataStore().flush();

                    // The GPS error check runs only when the configured limit is above 24 minutes.
                    if (AppSettings.getInstance().getGpsErrorMinutes() > 24)
                        checkGpsError();

                    // The next download is started only when the download queue has not advanced
                    // for more than 180 s and the Esel connection is logged in.
                    if (AppUtils.getInstance().getTimestamp() - DownloadQueue.currentTime > 180)
                    {
                        if (ModuleManager.getInstance().getEselState() == ConnectionEnums.ConnectionState.LOGGED_IN)
                            DownloadQueue.processNext();
                    }
                }

                if (checker % 96 == 0)
                    RtdTicketService.startIfIdle(false);

                checkTrainingMode();

            }

            if (running == false)
                break;

            // Every other pass from checker 2 on, about every 10 s.
            if (checker > 0 && (checker % 2) == 0)
                updateState(checker);

            // Called every pass, so listeners see an ignition change within about five seconds.
            notifyPauseChanged();

            checkDriverLogout();

            if (running == false)
                break;

            pingServer();

            // Wraps the counter before it grows large; the next pass then starts at 1, not 0.
            if (checker >= 10000)
                checker = 0;
        }// while

        log.logWarning("AisListener END");

        // The receivers registered on this context, other than ShutdownReceiver, are left to
        // exitApp and stopListener.
        GlobalApp.appContext.unregisterReceiver(shutdowner);
    }// run

    /**
     * Schaut ob Schulungsmodus aktiv ist und startet ggf. das AisPopup.
     */
    private void checkTrainingMode()
    {
        // Opens the popup with the training extra when training has been active for over 7200 s (2
        // h) since its stored start; with the 2-minute cadence it opens again on each later check
        // while training stays on.
        if(AppSettings.getInstance().isTrainingActive())
        {
            long start = SettingsStore.getInstance().getLongValue("Schulungstart");

            if(start > 0 && (AppUtils.getInstance().getTimestamp() - start) > 7200)
            {
                log.logDebug("Schulungsmodus ist noch aktiv.");
                Intent popupIntent = new Intent(GlobalApp.appContext, AisPopup.class);
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.putExtra("Schulungsmodus",true);
                GlobalApp.appContext.startActivity(popupIntent);
            }
        }
    }

    /**
     * Prüft, ob zu lange keine Position kam, und startet ggf. GPS-Workarounds
     * bzw. das AisPopup.
     */
    private void checkGpsError()
    {
        // Does nothing during the first 2,400,000 ms (40 min) of uptime, giving the receiver time
        // to get its first fix.
        if (SystemClock.uptimeMillis() > 2400000)
        {
            // Runs at most once per configured number of minutes, measured from
            // GpsState.lastErrorCheck in seconds; e.g. 30 minutes means 1800 s.
            if (AppUtils.getInstance().getTimestamp() - GpsState.lastErrorCheck > (AppSettings.getInstance().getGpsErrorMinutes() * 60))
            {
                // For one manufacturer with intent mode 2 and a recent enough companion app, the
                // work is handed off by broadcast and the method returns without updating
                // lastErrorCheck.
                if (AppUtils.DeviceInfo.manufacturer.equals("Huawei"))
                {
                    if (AppSettings.getInstance().getGpsErrorIntentMode() == 2)
                    {
                        if (AppUtils.getVersionCode("de.ais.android.center") > 47)
                        {
                            Intent in = new Intent();
                            in.putExtra("Task", "DisableGPS");
                            Intent pop = new Intent("ais.center.IntentReceiver.Information");
                            pop.putExtras(in);
                            GlobalApp.appContext.sendBroadcast(pop);
                            log.logDebug("CheckGPSErrorPopup Sende Intent an ais:center!");
                            return;
                        }
                        else
                        {
                            // When the companion app is too old the case is recorded through
                            // Crashlytics and the local workarounds below run instead.
                            Exception ex = new Exception("sendgpserrintent==2 && ais:centerversion ZU ALT!! < 48");
                            log.logDebug("CheckGPSErrorPopup ais:center zu alt!!!");
                            Crashlytics.logException(ex);
                        }
                    }
                }

                // The timestamp is stored before the workarounds run so a failing workaround is
                // not retried on every pass.
                GpsState.lastErrorCheck = AppUtils.getInstance().getTimestamp();

                log.logDebug("GPS WA Start");
                // Each workaround applies only to specific device models, chosen by exact model
                // string.
                boolean t = AppUtils.DeviceInfo.model.equals("M3SM10");

                // Nur beim MediaPad M1 und T1
                boolean m = AppUtils.DeviceInfo.model.equals("MediaPad M1 8.0") || AppUtils.DeviceInfo.model.equals("MediaPad T1 8.0");

                if (t)
                {
                    try
                    {
                        log.logDebug("Sende GPS WA location_providers_allowed script");
                        // Clears the secure location-providers setting through a privileged shell
                        // command; failures are only logged.
                        AppUtils.runShellCommand("settings put secure location_providers_allowed ''", true);

                    }
                    catch (Exception ex)
                    {
                        log.logDebugException("Ex in KILLSTARTGPS", ex);
                    }
                }

                if (m)
                {
                    try
                    {
                        Activity act = GlobalApp.getCurrentActivity();

                        // True when no activity is current or the current one is not AisPopup, so
                        // the popup is not stacked on itself.
                        boolean app = act == null || !act.getClass().equals(AisPopup.class);

                        if (AppSettings.getInstance().isGpsRebootEnabled())
                        {
                            if (app)
                                AppUtils.restartDevice();
                            else
                                AppUtils.restartDevice();
                        }

                        // Zeige AIS Popup, falls es nicht schon angezeigt wird.
                        if (app)
                        {
                            log.logDebug("Zeige GPS Popup an");
                            Intent popupIntent = new Intent(GlobalApp.appContext, AisPopup.class);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            GlobalApp.appContext.startActivity(popupIntent);
                        }
                    }
                    catch (Exception ex)
                    {
                        log.logDebugException("Ex bei AISPopup", ex);
                    }
                }
            }
        }
    }

    /**
     * Meldet einen Neustart des Geräts.
     */
    public static void reportDeviceStart()
    {
        SharedPreferences sp = GlobalApp.appContext.getSharedPreferences("MainFrame", Context.MODE_PRIVATE);
        int last = sp.getInt("lastdevstart", 0);
        // Boot time as wall-clock seconds: current time minus elapsed realtime. It stays roughly
        // the same across calls within one boot and changes after a reboot.
        int current = (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000);

        // The first call only stores the boot time. Later calls report only when it moved by more
        // than 10 s, which absorbs small clock drift; e.g. stored 1000 and current 1004 sends
        // nothing.
        if (last > 0)
        {
            if ((current - last) > 10)
            {
                sp.edit().putInt("lastdevstart", current).commit();
                log.logDebug("Gerät wurde eingeschaltet:" + current + " UP:" + SystemClock.uptimeMillis() / 1000);
                Message2 log = MessageFactory.getInstance().buildMessage("Gerät [" + AppSettings.getInstance().getDeviceId() + "] wurde eingeschaltet!" + "#" + current + "#");
                MessageQueue.getInstance().enqueue(log);
            }
        }
        else
            sp.edit().putInt("lastdevstart", current).commit();
    }

    /**
     * Prüfe Fahrerautomatik, 8 h Regelung
     */
    private void checkDriverLogout()
    {
        // Runs only while the mirrored ignition flag is false.
        if (!paused)
        {
            int lastStandTime = SettingsStore.getInstance().getIgnitionOffTs();
            int currentTime = AppUtils.getInstance().getTimestamp();
            int zz = currentTime - SettingsStore.getInstance().getCheckDeparture();
            int x = (currentTime - lastStandTime);

            // 28799 s is one second under 8 h; the departure check starts when at least 8 h have
            // passed both since the last check and since the stored ignition-off time, e.g.
            // ignition off at 1000 and now 30000 gives x = 29000.
            if (zz > 28799)
            {
                if (lastStandTime > 0)
                {
                    if (x > 28799)
                    {
                        log.logDebug("8h 'Zündung aus'/'Standzeit' Abfahrtskontrolle gestartet");
                        AppUtils.startDepartureCheck((Bundle) null);
                        // Storing the check time stops another departure check for the next 8 h.
                        SettingsStore.getInstance().setCheckDeparture(AppUtils.getInstance().getTimestamp());
                    }
                }
            }

            // Auto logout needs a configured value above 60, compared directly with second
            // differences since ignition off and since the stored "fahrerts" time.
            int min = AppSettings.getInstance().getAutoLogoutTime();

            if (min > 60)
            {
                if (SettingsStore.getInstance().isDriverEngaged() && x > min)
                {
                    if ((currentTime - SettingsStore.getInstance().getIntValue("fahrerts")) > min)
                    {
                        // The first logout call is made only while logged in; the second, with its
                        // flag set, always runs once the thresholds are exceeded.
                        if (GlobalApp.isLoggedIn())
                            AppUtils.logDriver(1, "", false, false, "");

                        AppUtils.logDriver(1, "", true, false, "");
                        log.logWarning("Auto Fahrerabmeldung Starte Mobile Neu.");

                        if (!AppSettings.getInstance().isRestartOnLogoutDisabled())
                        {
                            // The restart runs on its own thread so the listener loop is not
                            // blocked; the setting can disable it.
                            RestartTask task = new RestartTask(1);
                            Thread t = new Thread(task);
                            t.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks the CAN bus status value, sends changes and disconnects to event 3 listeners and bus
     * data to event 8 listeners, then reopens the bus and manages the periodic AutoCheck.
     */
    private void updateState(int loopCount)
    {
        if (ModuleManager.getInstance().getCanBus() != null)
        {
            int satCount = ModuleManager.getInstance().getCanBus().getStatus();

            // A disconnect is reported only when the last status was above 39 and active is still
            // set, with payload 30 instead of the status.
            if (lastSatelliteCount > 39 && active && !ModuleManager.getInstance().getCanBus().isConnected())
            {
                active = false;

                if (listenersByEvent != null && listenersByEvent.containsKey(3))
                {
                    Vector<EventCallback> listeners = listenersByEvent.get(3);

                    if (!listeners.isEmpty())
                    {
                        for (int i = 0; i < listeners.size(); i++)
                        {
                            listeners.elementAt(i).onEvent(3, 30);
                        }
                    }
                }
            }
            else if ((satCount != lastSatelliteCount) || (!active && ModuleManager.getInstance().getCanBus().isConnected()))
            {
                // Otherwise a changed status, or a reconnect after the disconnect path, is stored
                // and sent; e.g. -1 then 12 sends 12 once.
                lastSatelliteCount = satCount;

                if (listenersByEvent != null && listenersByEvent.containsKey(3))
                {
                    Vector<EventCallback> listeners = listenersByEvent.get(3);

                    if (!listeners.isEmpty())
                    {
                        for (int i = 0; i < listeners.size(); i++)
                        {
                            listeners.elementAt(i).onEvent(3, satCount);
                        }
                    }
                }
            }

            // Data is read and sent only while connected and the stored status is above 39; a null
            // data object sends nothing.
            if (ModuleManager.getInstance().getCanBus().isConnected() && lastSatelliteCount > 39)
            {
                if (listenersByEvent != null && listenersByEvent.containsKey(8))
                {
                    SatelliteData satData = (SatelliteData) ModuleManager.getInstance().getCanBus().getData();

                    if (satData != null)
                    {
                        Vector<EventCallback> listeners = listenersByEvent.get(8);

                        if (!listeners.isEmpty())
                        {
                            for (int i = 0; i < listeners.size(); i++)
                            {
                                listeners.elementAt(i).onEvent(8, satData);
                            }
                        }
                    }
                }
            }

            // open is called on every pass, so the bus is reopened after a disconnect without
            // separate retry logic.
            ModuleManager.getInstance().getCanBus().open();

            if (CanParameters.isAutoCheck())
            {
                if (canAutoCheck == null)
                {
                    try
                    {
                        // lastautocheck is a timestamp in seconds; 604800 s is 7 days, so with
                        // lastCheck 0 the first pass after enabling starts a check.
                        int u = AppUtils.getInstance().getTimestamp();
                        int lastCheck = CanPrefs.getIntPref("lastautocheck");

                        // Starte CAN Autocheck alle 7 Tage.
                        if ((u - lastCheck) > 604800)
                        {
                            canAutoCheck = new AutoCheck();
                            canAutoCheck.start();
                        }
                    }
                    catch (Exception ex)
                    {
                        log.logWarning("Ex in CANAutoCheck");
                    }
                }
                else
                {
                    // Keeps the running AutoCheck until it reports its result as sent, then drops
                    // it so the 7-day test is made again.
                    if (canAutoCheck.isCheckSent())
                        canAutoCheck = null;
                }
            }
        }
    }

    /**
     * Checks the age of the last stored fix, marks the fix lost, sends no-position and
     * position-back messages, then checks GPS prerequisites in mode 1 or turns on Wi-Fi otherwise.
     */
    private void checkLocation()
    {
        int locSource = AppSettings.getInstance().getLocationMode();
        GpsFix cp = SettingsStore.getInstance().getLastLocation();

        if (cp != null)
        {
            int ct = AppUtils.getInstance().getTimestamp();
            // Fix time is in milliseconds and divided to seconds so it compares with getTimestamp.
            int pt = (int) (cp.getTime() / 1000);

            // In mode 1, after any accepted fix, a fix older than 30 s marks the location lost and
            // sets GPS state 0; the log line only appears on the change from available.
            if (locSource == 1 && lastLocationTime > 0 && (ct - pt) > 30)
            {
                if (LocationState.fixAvailable)
                    log.logDebug("LocationState  Lost!");

                LocationState.fixAvailable = false;
                LocationState.setLostTime(AppUtils.getInstance().getTimestamp());
                setGpsState(0);
            }

            // The 35 s limit, just above the 30 s loss limit, sends the recovery message once and
            // clears the sent flag.
            if (SettingsStore.getInstance().isNoGpsMsgSent())
            {
                if ((ct - pt) < 35)
                {
                    String msg = "$AISEVT#0000#0#GPS wieder verfügbar";
                    Message2 em = MessageFactory.getInstance().buildEncodedText(AppSettings.getInstance().getDeviceId(), msg, Message2.getCharset());
                    MessageQueue.getInstance().enqueue(em);
                    SettingsStore.getInstance().setNoGpsMsgSent(false);
                }
            }

            int nopos = AppSettings.getInstance().getNoPositionMinutes();

            if (nopos > 0)
            {
                int nopostime = SettingsStore.getInstance().getNoGpsMsg();

                // On the first check the warning time is set to now, so the first no-position
                // warning can come at the earliest after one full period.
                if (nopostime == 0)
                {
                    SettingsStore.getInstance().setNoGpsMsg(ct);
                    nopostime = ct;
                }

                // Example with 10 minutes: a fix 900 s old and a last warning 700 s ago pass both
                // 600 s tests; the minutes then come to 15, above 10, so the warning is sent and
                // its time reset.
                if ((ct - pt) > (nopos * 60) && (ct - nopostime) > (nopos * 60))
                {
                    int minutes = (int) ((AppUtils.currentMillis() - cp.getTime()) / (1000 * 60));

                    if (minutes > nopos)
                    {
                        Message2 log = MessageFactory.getInstance().buildMessage("Achtung Gerät hat keine gültige Position seit " + minutes + " min");
                        MessageQueue.getInstance().enqueue(log);
                        SettingsStore.getInstance().setNoGpsMsg(ct);
                    }
                }
            }
        }

        // In mode 1 the method only logs and returns when permission, the location manager or the
        // GPS provider is missing.
        if (locSource == 1)
        {
            if (GlobalApp.appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                log.logDebug("No GPS Permission");
                return;
            }

            LocationState locationSource = (LocationState) ModuleManager.getInstance().getLocationSource();

            LocationManager mlocManager = (LocationManager) GlobalApp.appContext.getSystemService(Context.LOCATION_SERVICE);

            if (mlocManager == null)
            {
                log.logDebug("No LocManager");
                return;
            }

            if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                log.logDebug("GPS not provided");
                return;
            }
        }
        else
        {
            enableWifi();
        }
    }

    /**
     * The mirror is updated only when the listener map exists, so with no listeners the difference
     * stays and is picked up on a later pass.
     */
    private void notifyPauseChanged()
    {
        if (paused != SettingsStore.getInstance().isIgnition())
        {
            if (listenersByEvent != null)
            {
                paused = SettingsStore.getInstance().isIgnition();

                Vector<EventCallback> listeners = listenersByEvent.get(9);

                if (listeners != null && !listeners.isEmpty())
                {
                    for (int i = 0; i < listeners.size(); i++)
                    {
                        listeners.elementAt(i).onEvent(9, paused);
                    }
                }
            }
        }
    }

    /**
     * Sends a ping when logged in and nothing has arrived for over 720 s (12 min), with at most
     * one ping per 720 s.
     */
    private void pingServer()
    {
        if (AppSettings.getInstance().isPingEnabled())
        {
            if (connectionState == ConnectionEnums.ConnectionState.LOGGED_IN)
            {
                int lastRx = EselSocket.getLastStatus();

                // A last-status value of 0 or less means nothing received yet, so no ping is sent
                // then.
                if (lastRx > 0 && AppUtils.getInstance().getTimestamp() - lastRx > 720)
                {
                    // Wenn noch kein Ping gesendet oder lastPing älter als 12 Minuten...
                    if (lastPingTime == 0 || AppUtils.getInstance().getTimestamp() - lastPingTime > 720)
                    {
                        log.logInfo("Prüfe Verbindung");

                        DataMessage ping = new DataMessage(AppSettings.getInstance().getDeviceId(), EncodedBytes.fromLatin1("$PING#"));
                        MessageQueue.getInstance().enqueue(ping);
                        lastPingTime = AppUtils.getInstance().getTimestamp();
                    }
                }
            }
        }
    }

    /**
     * Schläft die Übergebene Zeit damit Regelmäßig nachgeschaut werden
     * kann ob der Thread beendet werden kann.
     *
     * @param sleepTime Milisekunden
     */
    private void sleepFor(int sleepTime)
    {
        // Sleeps in 100 ms steps, so a sleep of 5000 takes 50 steps and ends early once running is
        // false or the thread is interrupted.
        int n = 0;

        while (n < sleepTime)
        {
            try
            {
                Thread.sleep(100);
                n += 100;

                if (running == false)
                    return;
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    @Override
    public void onStateChanged(ConnectionEnums.ConnectionState state)
    {
        // Stored before notifying, so pingServer and getConnectionState see the new state even if
        // a listener throws.
        connectionState = state;

        log.logInfo("ConnectionStateChanged:" + state.toString());

        if (listenersByEvent != null && listenersByEvent.containsKey(5))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(5);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(5, state);
                }
            }
        }
    }

    @Override
    public void onStateChanged(GpsFix fix)
    {
        // In location mode 1 only fixes better than 50 with more than two satellites count; other
        // modes accept gps, network and fused providers. Only lastLocationTime > 0 is used by
        // checkLocation.
        if (AppSettings.getInstance().getLocationMode() == 1)
        {
            if (fix.getAccuracy() < 50 && fix.getSatellites() > 2)
                lastLocationTime = AppUtils.getInstance().getTimestamp();
        }
        else if (LocationManager.GPS_PROVIDER.equals(fix.getProvider()) || LocationManager.NETWORK_PROVIDER.equals(fix.getProvider()) || "fused".equals(fix.getProvider()))
            lastLocationTime = AppUtils.getInstance().getTimestamp();

        // Every fix is sent to event 1 listeners whether or not it updated lastLocationTime.
        if (listenersByEvent != null && listenersByEvent.containsKey(1))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(1);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(1, fix);
                }
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event)
    {

    }

    /**
     * Repeated states are dropped, so event 2 listeners hear only changes; a change from 4 to 2 is
     * also logged as a warning.
     */
    public void setGpsState(int state)
    {
        if(gpsState == state)
            return;

        if(gpsState == 4 && state == 2) // GPS hat gestoppt.
            log.logWarning("GPS Stop!");

        gpsState = state;

        if (listenersByEvent != null && listenersByEvent.containsKey(2))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(2);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(2, gpsState);
                }
            }
        }
    }

    /**
     * Generic dispatch for callers outside this class; the target is passed through unchanged.
     */
    public void notifyEvent(int type, Object target)
    {
        if (listenersByEvent != null && listenersByEvent.containsKey(type))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(type);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(type, target);
                }
            }
        }
    }

    @Override
    public void onReady()
    {
        // Event 4 carries no payload and is sent each time MessageSender reports ready.
        Log.d("AMS", "onNewTextmessage:");

        if (listenersByEvent != null && listenersByEvent.containsKey(4))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(4);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(4, null);
                }
            }
        }
    }

    public void notifyMessageReceived()
    {
        // Event 11 also carries no payload; it is only raised by callers of this method.
        Log.d("AMS", "onNewTextmessage:");

        if (listenersByEvent != null && listenersByEvent.containsKey(11))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(11);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    listeners.elementAt(i).onEvent(11, null);
                }
            }
        }
    }

    public void onOrderStateChanged(String orderState)
    {
        log.logInfo("AuftragStateChanged:");

        if (listenersByEvent != null && listenersByEvent.containsKey(18))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(18);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    // Each listener gets a new one-element array holding the state string.
                    listeners.elementAt(i).onEvent(18, new Object[]{orderState});
                }
            }
        }
    }

    @Override
    public void onStatus(String orderId, int newState)
    {
        log.logInfo("AuftragChanged:");

        if (listenersByEvent != null && listenersByEvent.containsKey(6))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(6);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    // Payload is {orderId, newState}, with newState boxed to Integer.
                    listeners.elementAt(i).onEvent(6, new Object[]{orderId, newState});
                }
            }
        }
    }

    public void onOrderTypeChanged(Class newType)
    {
        log.logInfo("AuftragChanged:");

        if (listenersByEvent != null && listenersByEvent.containsKey(19))
        {
            Vector<EventCallback> listeners = listenersByEvent.get(19);

            if (!listeners.isEmpty())
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    // Passes the class object itself as the payload of event 19.
                    listeners.elementAt(i).onEvent(19, newType);
                }
            }
        }
    }

    /**
     * Handles shutdown and storage broadcasts registered in run.
     */
    private class ShutdownReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
            {
                log.logWarning("Gerät wird ausgeschaltet!!!");
                // Setting the planned-reboot flag first means reportReboot will not report the
                // coming restart as an unexpected reboot.
                suspendOffChecker();
                SharedPreferences sp = GlobalApp.appContext.getSharedPreferences("MainFrame", Context.MODE_PRIVATE);

                // Data is flushed before the logout and message steps so it is written even if the
                // device powers off during them.
                ModuleManager.getInstance().getDataStore().flush();

                // Logout on shutdown removes the stored login, queues a driver logout message and
                // clears the driver in SettingsStore.
                if (AppSettings.getInstance().isDriverLoginEnabled() && AppSettings.getInstance().isLogoutOnShutdown())
                {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("angemeldet");
                    editor.commit();
                    MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildDriverLogin("", false, true));
                    SettingsStore.getInstance().setDriverEngaged(false);
                    SettingsStore.getInstance().setDriver("", "");
                }

                sp.edit().putBoolean("ausgeschaltet", true).commit();

                String txt = "";

                // The number plate is added to the shutdown message only when one is stored; the
                // message ends with the timestamp between "#" separators.
                if (CanPrefs.getStringPref("numplate").length() > 0)
                    txt = "Gerät [" + AppSettings.getInstance().getDeviceId() + "] wird ausgeschaltet! Kennzeichen:[" + CanPrefs.getStringPref("numplate") + "]#" + AppUtils.getInstance().getTimestamp() + "#";
                else
                    txt = "Gerät [" + AppSettings.getInstance().getDeviceId() + "] wird ausgeschaltet!]#" + AppUtils.getInstance().getTimestamp() + "#";

                Message2 logm = MessageFactory.getInstance().buildMessage(txt);
                MessageQueue.getInstance().enqueue(logm);

                // The CAN bus is stopped last, after the messages have been queued.
                ModuleManager.getInstance().stopCan(true);
            }
            else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_LOW))
            {
                // Both storage broadcasts only log and flush the data store.
                log.logWarning("Gerät hat wenig Speicher!");
                ModuleManager.getInstance().getDataStore().flush();
            }
            else if (intent.getAction().equals(Intent.ACTION_DEVICE_STORAGE_OK))
            {
                log.logWarning("Gerät Speicher Ok");
                ModuleManager.getInstance().getDataStore().flush();
            }
        }
    }

    public ConnectionEnums.ConnectionState getConnectionState()
    {
        return connectionState;
    }

    public int getGpsState()
    {
        return gpsState;
    }

    public int getLastSatelliteCount()
    {
        return lastSatelliteCount;
    }

    public synchronized void exitApp()
    {
        try
        {
            // unregisterReceiver fails if the receiver is not registered, for example on a second
            // exitApp, so the error is ignored.
            if (intentReceiver != null)
                GlobalApp.appContext.unregisterReceiver(intentReceiver);
        }
        catch (Exception ex)
        {
        }

        try
        {
            log.logInfo("ExitApp:");

            // Event 7 listeners are told first, before sessions and receivers are torn down.
            if (listenersByEvent != null && listenersByEvent.containsKey(7))
            {
                Vector<EventCallback> listeners = listenersByEvent.get(7);

                if (!listeners.isEmpty())
                {
                    for (int i = 0; i < listeners.size(); i++)
                    {
                        listeners.elementAt(i).onEvent(7, null);
                    }
                }
            }

            if (AppSettings.getInstance().isBaracodaEnabled())
                BaracodaSession.getInstance().kill();

            BluetoothHelper.getInstance().unregister();

            try
            {
                // The alarm is cancelled only under the same conditions under which run scheduled
                // it.
                if (AppSettings.restartDisabled == false && AppSettings.getInstance().isAutoRestart() && restartAlarm != null)
                {
                    restartAlarm.cancel2();
                    log.logWarning("AlarmRestart gecancelt");
                }
            }
            catch (Exception e)
            {
                log.logDebugException("Fehler beim Canceln des automatischen Starten der App", e);
            }

            // Any failure in the teardown steps is swallowed by the outer catch, so exitApp never
            // throws to its caller.
            unregisterBatteryReceiver(GlobalApp.appContext);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Drops the singleton and clears stopped, tells the app-level callback with event 15, then
     * builds and starts a new listener thread.
     */
    public static void restart()
    {
        instance = null;
        stopped = false;

        if (GlobalApp.eventCallback != null)
            GlobalApp.eventCallback.onEvent(15, null);

        // The new instance reuses the static listener map, connection state and restart alarm.
        getInstance();

    }

    /**
     * Stops the loop and unregisters the battery receiver; the intent receivers are left to
     * exitApp.
     */
    public static synchronized void stopListener()
    {
        // Cleared first so the loop ends within about 100 ms even if the unregister below fails.
        running = false;

        if (AisListener.batteryReceiver != null)
        {
            synchronized (AisListener.batteryReceiver)
            {
                try
                {
                    GlobalApp.appContext.unregisterReceiver(AisListener.batteryReceiver);
                    AisListener.batteryReceiver = null;
                }
                catch (Exception ex)
                {
                    log.logDebugException("Fehler beim unregisterReceiver", ex);
                }
            }
        }

        Log.w("AMS", "AisListener.STOP");
        // Set last, so stopped only reads true once the battery receiver has been handled.
        stopped = true;
    }

    /**
     * Static keep-alive alarm, scheduled in run and the loop and cancelled in exitApp.
     */
    private static AlarmScheduler restartAlarm;

    /**
     * The values match the platform BatteryManager health constants; any other value, including a
     * missing extra, gives "(-)".
     */
    private String batteryHealthText(int v)
    {
        switch (v)
        {
            case 1:
                return "(unbekannt)";
            case 2:
                return "(gut)";
            case 3:
                return "(überhitzt)";
            case 4:
                return "(tot)";
            case 5:
                return "(überspannung)";
            case 6:
                return "(fehler)";
            case 7:
                return "(kalt)";
            default:
                return "(-)";
        }
    }

    /**
     * 1 and 2 are the platform's AC and USB plug values; any other value, including -1 for missing
     * or 0 for unplugged, shows as battery.
     */
    private String chargePlugText(int v)
    {
        switch (v)
        {
            case 1:
                return "(Netz)";
            case 2:
                return "(USB)";
            default:
                return "(Batterie)";
        }
    }

    /**
     * The values match the platform BatteryManager status constants, from unknown (1) to full (5).
     */
    private String chargeStatusText(int v)
    {
        switch (v)
        {
            case 1:
                return "(unbekannt)";
            case 2:
                return "(lädt)";
            case 3:
                return "(verbraucht)";
            case 4:
                return "(lädt nicht)";
            case 5:
                return "(voll)";
            default:
                return "(-)";
        }
    }
}// AisListener
