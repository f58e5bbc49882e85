/*
 * The app's start screen. It shows counts for pending, loading and unloading jobs, unread text
 * messages and set truck statuses, plus indicators for GPS, server connection, ignition and CAN
 * data, and it hosts driver, codriver and vehicle login. Events from AisListener arrive in
 * onEvent, possibly off the UI thread; each is packed into a Bundle whose TYPE key selects a
 * branch in messageHandler, and that branch updates the views on the handler's thread. Static
 * helpers build text-protocol status messages, enqueue them on MessageQueue and delete jobs from
 * JobDatabase. The static fields instance and running are set in onCreate and cleared in
 * onDestroy, so static callers can reach or finish the live screen.
 */
package de.pridevex.android.AMSMobile;

import app2.AndroidUpdater;
import app2.AppSettings;
import app2.AppUtils;
import app2.ConnectionEnums;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.CanParameters;
import ais.can.CanState;
import app.database.JobDatabase;
import app.database.PropertyStore;
import app.database.QueryResult;
import ais.gps.GpsFix;
import ais.gps.LocationState;
import ais.log.Logger;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import app.message.DataMessage;
import app.message.Message2;
import app.tools.AisChannel;
import app.tools.AisListener;
import app.tools.BaracodaSession;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.DeviceStatusReporter;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.IntentReceiver;
import app.tools.NaviClient;
import app.tools.NfcHelper;
import app.tools.PermissionChecker;
import app.tools.SatelliteData;
import ais.tools.indicator.ColorScaleDrawable;
import de.AMSMobileDemo.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Three callback roles meet here. onEvent serves the AisListener subscription made in onCreate.
 * onBarcodeScanned is reached once onResume installs this activity as the connection helper.
 * onClick handles only the vehicle-login icon. The XML-bound button handlers (OnClickAuftraege,
 * OnClickText and the rest) are plain public methods.
 */
public class MainFrame extends AppCompatActivity implements AisListener.EventCallback, ConnectionHelper, View.OnClickListener
{

    /**
     * Copied from AppSettings in both onCreate and onResume. On screens that are not small, value
     * 2 adds the two-line log info panel and registers this activity as the info target.
     */
    static int displayMode;
    public static boolean debugMode;
    /**
     * Static so code outside this screen can set it before posting SETLKWSTATUS. onResume fills it
     * from JobDatabase. updateCounters hides the badge only when it is exactly 0.
     */
    public static int lkwStatusCount = -1;
    /**
     * startTraining sets it to true and stopTraining to false.
     */
    public static boolean trainingMode = true;
    /**
     * Static, so the small-screen warning is shown at most once per process. It becomes true only
     * when the user confirms that dialog, and exitApp resets it so the next start warns again.
     */
    static boolean minimumWarningShown;
    /**
     * Set early in onCreate and cleared in onDestroy. finishMainFrame, the login dialog's cancel
     * handler, loginDriver and onBarcodeScanned reach the live screen through it. showDriverLogin
     * restores it if it is null.
     */
    static MainFrame instance;
    static boolean loaded;
    /**
     * Goes true in onCreate and false in onDestroy, so other code can tell whether this screen
     * exists.
     */
    public static boolean running;

    private Logger log;
    private ImageView messageIcon;
    private ImageView auftraegeCircle;
    private ImageView bAuftraegeCircle;
    private ImageView eAuftraegeCircle;
    /**
     * Only used while non-null. LOC messages from the network or fused provider then pass it the
     * scaled accuracy. onPause and onDestroy drop the reference.
     */
    ColorScaleDrawable positionReceiver = null;
    /**
     * Which role the open login dialog serves (true for the driver, false for the codriver). The
     * NFC path in onNewIntent and the scan path in onBarcodeScanned reuse it, because they are not
     * told which dialog opened them.
     */
    boolean mainDriver = true;
    /**
     * Decoded once from the configured logo file and reused while this instance lives. onDestroy
     * recycles it and sets it to null.
     */
    Bitmap logoBitmap = null;
    /**
     * The INFO handler branch moves the text of TV_LogInfo into previousInfoText, shows it in
     * TV_LogInfo2, and puts the new text here and in TV_LogInfo.
     */
    String infoText;
    String previousInfoText;

    /**
     * Maps the language code from AppSettings to a Locale and pushes it into the activity's
     * resources and the application context's resources. Strings loaded through either context
     * then match. An empty code or "de" selects German, and any unlisted code falls back to
     * English, so "fr" gives new Locale("fr") and "xx" gives Locale.ENGLISH. onCreate calls it
     * before inflating, and onActivityResult calls it again.
     */
    public static void applyLocale(Activity a)
    {

        String localeName = AppSettings.getInstance().getLanguage();
        Resources res = a.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();


        // The empty string is checked first and treated like "de", so an unset language setting
        // yields German rather than the English fallback at the end of the chain.
        if (localeName.length() == 0 || localeName.equals("de"))
        {
            conf.locale = new Locale("de");
        }
        else if (localeName.equals("en"))
        {
            conf.locale = Locale.ENGLISH;
        }
        else if (localeName.equals("nl"))
        {
            conf.locale = new Locale("nl");
        }
        else if (localeName.equals("hu"))
        {
            conf.locale = new Locale("hu");
        }
        else if (localeName.equals("cz"))
        {
            conf.locale = new Locale("cz");
        }
        else if (localeName.equals("ro"))
        {
            conf.locale = new Locale("ro");
        }
        else if (localeName.equals("pl"))
        {
            conf.locale = new Locale("pl");
        }
        else if (localeName.equals("fr"))
        {
            conf.locale = new Locale("fr");
        }
        else if (localeName.equals("sk"))
        {
            conf.locale = new Locale("sk");
        }
        else if (localeName.equals("it"))
        {
            conf.locale = new Locale("it");
        }
        else if (localeName.equals("si"))
        {
            conf.locale = new Locale("si");
        }
        else if (localeName.equals("es"))
        {
            conf.locale = new Locale("es");
        }
        else if (localeName.equals("fi"))
        {
            conf.locale = new Locale("fi");
        }
        else if (localeName.equals("sv"))
        {
            conf.locale = new Locale("sv");
        }
        else if (localeName.equals("tr"))
        {
            conf.locale = new Locale("tr");
        }
        else if (localeName.equals("bg"))
        {
            conf.locale = new Locale("bg");
        }
        else if (localeName.equals("hr"))
        {
            conf.locale = new Locale("hr");
        }
        else if (localeName.equals("ru"))
        {
            conf.locale = new Locale("ru");
        }
        else if (localeName.equals("el"))
        {
            conf.locale = new Locale("el");
        }
        else if (localeName.equals("vi"))
        {
            conf.locale = new Locale("vi");
        }
        else
        {
            conf.locale = Locale.ENGLISH;
        }
        // Must run before setContentView for the new locale to affect the inflated layout, which
        // is why onCreate calls this before super.onCreate.
        res.updateConfiguration(conf, dm);
        try
        {
            // GlobalApp.appContext is used elsewhere for getString, for example the scan prompt
            // text, so its resources need the same locale as the activity's.
            GlobalApp.appContext.getResources().updateConfiguration(conf, dm);
            //Hardwaremenü verstecken
            ViewConfiguration config = ViewConfiguration.get(a);
            // Reads the private static field of ViewConfiguration through reflection and forces it
            // to false. The platform then reports no hardware menu key, and the options menu
            // appears as an overflow in the action bar. If the field does not exist, the exception
            // goes to the empty catch; the locale is already applied by then.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Created by startTraining. The training-start menu action calls reset on it right after
     * startTraining, so that order must hold or reset would see null.
     */
    AisChannel aisIo;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        IntentReceiver.suppressKill = true;
        // Applied before super.onCreate and setContentView so the main layout is inflated with the
        // chosen language. It is applied again further down, after the storage wait.
        applyLocale(this);
        // The field is null on every new instance, so each activity gets its own logger before
        // anything below logs.
        if (log == null)
        {
            log = ModuleManager.getInstance().createLogger("MainFrame::");
        }

        // Published before any setup so static callers and the background thread below can see
        // this screen while onCreate is still running.
        instance = this;
        running = true;

        try
        {
            // Crash reporting and the NaviClient services start only when at least one client
            // exists and the static GlobalApp.crashReporting flag is still false. That happens
            // once per process, not on every recreation of the activity.
            List<NaviClient> inits = NaviClient.getInstances(getApplicationContext());
            if (!GlobalApp.crashReporting && inits.size() > 0)
            {
                try
                {
                    // The flag is set before startAll, so it stays set even if startAll throws. A
                    // recreated activity will not try again.
                    GlobalApp.crashReporting = true;
                    NaviClient.startAll();

                    Message msg = messageHandler.obtainMessage();
                    msg.obj = this;

                    Bundle b = new Bundle();
                    b.putString("TYPE", "CheckSettingsAndApps");
                    b.putString("Status", "");
                    msg.setData(b);
                    // CheckSettingsAndApps is posted with a 15000 ms delay. When it arrives, the
                    // handler sends a DeviceStatusReporter report.
                    messageHandler.sendMessageDelayed(msg, 15000);
                }
                catch (Exception ex)
                {
                    log.logDebugException("error", ex);
                    Crashlytics.logException(ex);
                }
            }
        }
        catch (Exception e)
        {
            log.logDebugException("INIT NaviServiceFactory", e);
            Crashlytics.logException(e);
        }
        // Read before super.onCreate. Button sizing, the button row direction and whether the logo
        // is shown all depend on it.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        log.logInfo("onCreate");

        // requestWindowFeature has to come before setContentView, which the platform enforces, so
        // the title bar is dropped here on small screens.
        if (GlobalApp.isSmallScreen())
            requestWindowFeature(Window.FEATURE_NO_TITLE);


        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        auftraegeCircle = (ImageView) findViewById(R.id.ImageViewAuftraegeKreis);
        bAuftraegeCircle = (ImageView) findViewById(R.id.ImageViewBAuftraegeKreis);
        eAuftraegeCircle = (ImageView) findViewById(R.id.ImageViewEAuftraegeKreis);
        messageIcon = (ImageView) findViewById(R.id.ImageViewTextnachrichtenKreis);
        lkwStatusIcon = (ImageView) findViewById(R.id.ImageViewLKWStatiKreis);
        final LinearLayout llButtons = (LinearLayout) findViewById(R.id.llButtons);

        // With rotation allowed, landscape lays the button row out horizontally. In codriver mode,
        // landscape also gives the first row a layout weight of 2. With rotation not allowed, the
        // screen is locked to portrait.
        if (AppSettings.getInstance().isRotationAllowed())
        {
            if (isLandscape)
            {
                llButtons.setOrientation(LinearLayout.HORIZONTAL);

                if (AppSettings.getInstance().getCodriverMode() > 0)
                {
                    LinearLayout reihe1 = (LinearLayout) findViewById(R.id.LinearLayoutReihe1);
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) reihe1.getLayoutParams();
                    params2.weight = 2;
                    reihe1.setLayoutParams(params2);
                }
            }
        }
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // In demo mode the settings button turns into a help-video button: the icon and label
        // change here, and OnClickEinstellungen then opens the video URL instead of settings.
        if (AppSettings.demoMode)
        {
            ImageButton btnEinstellungen = (ImageButton) findViewById(R.id.btnEinstellungen);
            btnEinstellungen.setBackgroundResource(R.drawable.ic_videoicon);
            TextView tvEinstellungen = (TextView) findViewById(R.id.textViewBezeichnungEinstellungen);
            tvEinstellungen.setText(R.string.Hilfe);
        }
        // If any permission is missing, the permissions dialog activity opens with the denied
        // list. Storage is initialised here only when nothing is missing; otherwise the readiness
        // wait below can run out.
        String[] refusedList = PermissionChecker.getMissingPermissions();
        if (refusedList != null && refusedList.length > 0)
        {
            Intent intent = new Intent(GlobalApp.appContext, DialogActivityPermissions.class);

            intent.putExtra("Title", getString(R.string.PermissionsHeader));
            intent.putExtra("Text", getString(R.string.PermissionsInfoText));
            intent.putExtra("Button1", getResources().getString(R.string.OK));
            intent.putExtra("Denied", refusedList);

            MainFrame.this.startActivity(intent);
        }
        else
        {
            GlobalApp.initStorage();
        }

        // wait a little while for the storage to be loaded
        int i = 0;
        // Polls GlobalApp.isAppReady on the UI thread in 250 ms steps. i reaches 11 after the
        // eleventh sleep, and the check i > 10 breaks the loop, so the wait is about 2.75 s at
        // most.
        while (!GlobalApp.isAppReady())
        {
            try
            {
                Thread.sleep(250);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            i++;
            if (i > 10)
            {
                if (log != null)
                    log.logDebug("IsLoaded dauert zu lange");
                else
                    Log.w("AMS", "Mounting dauert zu lange!");
                break;
            }
        }
        // Still not ready: a progress dialog is shown and a background thread keeps polling every
        // 500 ms. Once storage is ready it reads the config, finishes this activity and starts a
        // fresh MainFrame through GlobalApp.showActivity, so the screen is rebuilt from loaded
        // data. The rest of onCreate continues meanwhile with what is available.
        if (!GlobalApp.isAppReady())
        {
            progressDialog = ProgressDialog.show(MainFrame.this, getString(R.string.Information),
                    getString(R.string.WarteAufSpeicheranbindung), true);

            new Thread()
            {
                @Override
                public void run()
                {

                    try
                    {
                        sleep(500);
                        while (!GlobalApp.isAppReady())
                        {
                            sleep(500);
                        }
                        try
                        {
                            AppUtils.readConfig();
                            // finish runs only if readConfig succeeds. showActivity below runs in
                            // both cases, because the inner catch only logs.
                            MainFrame.this.finish();
                        }
                        catch (Exception e1)
                        {
                            MainFrame.this.log.logDebugException("READCONFIG", e1);
                        }

                        GlobalApp.showActivity(MainFrame.class, null, null);

                    }
                    catch (Exception e)
                    {
                        MainFrame.this.log.logDebugException("APPLOADED!!!", e);
                    }
                }
            }.start();


        }
        // Applied again after the storage wait, using whatever language AppSettings reports at
        // this point.
        applyLocale(this);

        View v = findViewById(R.id.RelativeLayoutMessage);

        // The text-message tile is hidden whenever codriver mode is greater than 0.
        if (AppSettings.getInstance().getCodriverMode() > 0)
        {
            v.setVisibility(View.GONE);
        }
        else
        {
            v.setVisibility(View.VISIBLE);

        }
        // Shows the install-update button only when AndroidUpdater has an update ready. onResume
        // repeats the check, and ANDROIDUPDATE events toggle it later.
        updateUpdateButton();
        if (ModuleManager.getInstance().isSuspended())
            ModuleManager.getInstance().resume();
        ImageView iView = (ImageView) findViewById(R.id.ImageViewLogo);

        // Start mode 5 brings the Telefonnummer activity in front of this screen. The reset to 1
        // on the next line makes this happen once per start request; onResume sets 1 again.
        if (AppUtils.startMode == 5)
        {
            Intent myIntent = new Intent(GlobalApp.appContext, Telefonnummer.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            GlobalApp.appContext.startActivity(myIntent);

        }
        AppUtils.startMode = 1;
        // Tells the job screen it is no longer in front.
        Auftraege.inView = false;
        // While this screen is in front, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Outside demo mode, the help button stays only if a help video file or a video URL is
        // configured. In demo mode it is always hidden, because the settings button already serves
        // as the help button.
        if (!AppSettings.demoMode)
        {
            if (!(AppUtils.hasHelpVideo() || AppSettings.getInstance().hasVideoUrl()))
            {
                findViewById(R.id.ImageButtonHelp).setVisibility(View.GONE);
            }
        }
        else
        {
            findViewById(R.id.ImageButtonHelp).setVisibility(View.GONE);
        }
        // The logo is skipped on small screens and in landscape to save height. Otherwise the
        // cached bitmap is reused, or the configured file is decoded if it exists, or the built-in
        // logo is used when no path is configured. A configured path whose file is missing leaves
        // the view as the layout defines it.
        if (GlobalApp.isSmallScreen() || isLandscape)
        {
            log.logWarning("Displayhoehe zu klein, Logo wird nicht angezeigt!");
            iView.setVisibility(View.GONE);
        }
        else
        {
            if (logoBitmap != null)
            {
                iView.setImageBitmap(logoBitmap);
            }
            else
            {
                String logo = AppSettings.getInstance().getLogoPath();
                if (logo.length() > 0)
                {
                    File f = new File(logo);
                    if (f.exists())
                    {
                        logoBitmap = BitmapFactory.decodeFile(logo);
                        iView.setImageBitmap(logoBitmap);
                    }
                }
                else
                    iView.setImageResource(R.drawable.logo);

            }
        }

        displayMode = AppSettings.getInstance().getDisplayMode();
        // Display mode 2 appends main_view02 at the end of TL_MenuInfo (index -1). Its two text
        // views are filled from AppUtils.getLogInfoTexts: element 0 goes to TV_LogInfo and element
        // 1 to TV_LogInfo2. A null element leaves that line unchanged.
        if (displayMode == 2 && !GlobalApp.isSmallScreen())
        {
            TableLayout addHere = (TableLayout) findViewById(R.id.TL_MenuInfo);
            View view = getLayoutInflater().inflate(R.layout.main_view02, null);
            if (view != null)
            {
                addHere.addView(view, -1);
                TextView tvLog = (TextView) findViewById(R.id.TV_LogInfo);
                TextView tvLog2 = (TextView) findViewById(R.id.TV_LogInfo2);
                if (tvLog != null && tvLog2 != null)
                {
                    String[] texts = AppUtils.getLogInfoTexts();
                    if (texts[1] != null)
                    {
                        tvLog2.setText(texts[1]);
                    }
                    if (texts[0] != null)
                    {
                        tvLog.setText(texts[0]);
                    }
                }

            }
            // Registers this activity with AppUtils as the target for info texts. onPause and
            // onDestroy clear the registration.
            AppUtils.setInfoTarget(this);
        }

        // The title is the app name plus the version. A DEMO suffix is added only in demo mode and
        // only under one specific package name. A stored truck name is appended in square
        // brackets; the CAN_DATA handler checks for that bracket before adding the number plate.
        String title = getResources().getString(R.string.ais_app_name) + ' ' + AppSettings.getInstance().getVersion();
        if (AppSettings.demoMode)
            if (GlobalApp.appContext.getPackageName().equals("de.example.android.AMSMobile"))
                title += " DEMO!";
        String lkw = PropertyStore.loadProperty("lkwname");
        if (lkw != null && lkw.length() > 0)
            title += " [" + lkw + ']';
        this.setTitle(title);


        // Every TextView in the module state row gets the global item size plus 2 pixels.
        TableRow row = (TableRow) findViewById(R.id.TR_ModulStates);
        if (row != null)
        {

            int cCount = row.getChildCount();

            for (int i2 = 0; i2 < cCount; i2++)
            {
                View v1 = row.getChildAt(i2);
                if (v1 instanceof TextView)
                    ((TextView) v1).setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
            }

        }
        speedView = (TextView) findViewById(R.id.TextViewSpeed);
        auftraegeCountView = (TextView) findViewById(R.id.TextViewAuftraegeAnz);
        bAuftraegeCountView = (TextView) findViewById(R.id.TextViewBAuftraegeAnz);
        eAuftraegeCountView = (TextView) findViewById(R.id.TextViewEAuftraegeAnz);
        textCountView = (TextView) findViewById(R.id.TextViewTexteAnz);
        lkwStatusView = (TextView) findViewById(R.id.TextViewLKWStatiAnz);
        driverSpinner = (Spinner) findViewById(R.id.SpinnerFahreranmeldung);
        codriverSpinner = (Spinner) findViewById(R.id.SpinnerBeiFahreranmeldung);
        kmView = (TextView) findViewById(R.id.TextViewKM);
        driverLayout = (LinearLayout) findViewById(R.id.LLFahreranmeldung);
        driverProgressBar = (ProgressBar) findViewById(R.id.progressBarFahreranmeldung);
        // The private preferences file "MainFrame" holds the driver's display name ("Drivername")
        // and the codriver's login marker and name ("beifahrerangemeldet", "beifahrername").
        SharedPreferences shared = getSharedPreferences("MainFrame", Context.MODE_PRIVATE);

        // The driver spinner acts only as a button. It is not clickable, and the touch listener
        // returns true for every event, so the dropdown never opens. On finger-up it offers logoff
        // when a driver is logged in and login otherwise.
        if (AppSettings.getInstance().isDriverLoginEnabled())
        {
            driverSpinner.setClickable(false);
            driverSpinner.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {

                        if (GlobalApp.isLoggedIn())
                            showDriverLogoff(true);
                        else
                            showDriverLogin(true);
                    }
                    return true;
                }
            });
            // When logged in, the spinner shows the stored name, and a non-empty stored driver ID
            // is passed to onDriverSelected. When not logged in, it shows the red "please log in"
            // item.
            if (GlobalApp.isLoggedIn())
            {
                String name = shared.getString("Drivername", "");
                String[] items = new String[1];
                items[0] = name;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_center, items);
                driverSpinner.setAdapter(adapter);
                String driverId = SettingsStore.getInstance().getDriverId();
                if (driverId.length() > 0)
                    onDriverSelected(driverId);
            }
            else
            {
                String[] items = new String[1];
                items[0] = getResources().getString(R.string.BitteAnmelden);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_red, items);
                driverSpinner.setAdapter(adapter);
            }
            // The progress bar stays visible while the driver table is empty. A DRIVERRECEIVED
            // message re-runs this check.
            updateDriverProgress();

        }
        else
            driverLayout.setVisibility(View.GONE);

        // A tap goes through onClick to the vehicle-login activity with request code 300. When
        // vehicle login is disabled, its whole row is hidden instead of the icon being refreshed.
        vehicleIcon = (ImageView) findViewById(R.id.imageViewFahrzeuganmaldung);
        vehicleIcon.setOnClickListener(this);

        if (!AppSettings.getInstance().isVehicleLoginEnabled())
            findViewById(R.id.LLFahrzeuganmeldung).setVisibility(View.GONE);
        else
            updateVehicleIcon();

        // The codriver spinner works like the driver spinner. Whether it starts in the logged-in
        // state depends only on the preference key "beifahrerangemeldet" being present, not on its
        // value.
        codriverSpinner.setClickable(false);

        if (AppSettings.getInstance().isCodriverLoginEnabled())
        {
            findViewById(R.id.LLBeiFahreranmeldung).setVisibility(View.VISIBLE);
            findViewById(R.id.imageViewDriver).setVisibility(View.VISIBLE);
            codriverSpinner.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {

                        if (GlobalApp.isPassengerLoggedIn())
                            showDriverLogoff(false);
                        else
                            showDriverLogin(false);
                    }
                    return true;
                }
            });
            if (shared.contains("beifahrerangemeldet"))
            {
                String name = shared.getString("beifahrername", "");
                String[] items = new String[1];
                items[0] = name;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_center, items);
                codriverSpinner.setAdapter(adapter);
            }
            else
            {
                String[] items = new String[1];
                items[0] = getResources().getString(R.string.BitteAnmelden);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_red, items);
                codriverSpinner.setAdapter(adapter);
            }
        }

        // With a CAN module and CAN data enabled, the truck icon is set from CanState; states
        // other than 0 to 3 leave the layout's image. Without CAN, the CAN table, its label and
        // its container are hidden.
        if (ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().useCanData())
        {
            ImageView imgPower = (ImageView) findViewById(R.id.imageViewCAN);


            switch (CanState.getState())
            {
                case 0:
                case 2:
                case 3:
                    imgPower.setImageDrawable(getResources().getDrawable(R.drawable.lkw_on));
                    break;
                case 1:
                    imgPower.setImageDrawable(getResources().getDrawable(R.drawable.lkw_on));
                    break;
                default:
                    break;
            }
        }
        else
        {
            TableLayout tl = (TableLayout) findViewById(R.id.TL_CAN);
            tl.setVisibility(View.GONE);
            TextView tvCAN = (TextView) findViewById(R.id.TextViewCAN);
            tvCAN.setVisibility(View.GONE);
            RelativeLayout rlCAN = (RelativeLayout) findViewById(R.id.RelativeLayoutCAN);
            rlCAN.setVisibility(View.GONE);
        }
        try
        {

            // The counters still hold their initial -1 values here; onResume replaces them with
            // database counts. The GPS state read from AisListener is posted through the handler
            // like a live event.
            updateCounters();
            sendGpsState(AisListener.getInstance().getGpsState());
            try
            {
                // Subscribes to all twelve event ids that onEvent handles. onDestroy removes this
                // listener again. A failure here is only logged, and the screen then gets no live
                // updates.
                AisListener.getInstance().addListeners(this,
                        new Integer[]{3, 5, 1, 2, 4, 6, 8, 9, 11, 12, 14, 16});
            }
            catch (Exception e)
            {
                log.logInfo(e.toString());
            }


        }
        catch (Exception e)
        {
            log.logInfo(e.toString());
        }
        // With a server session, the message, count and job lists are refreshed right away.
        if (MessageSender.isLoggedIn())
            reloadLists();

        // Blocks the UI thread in 1 ms steps until GlobalApp knows the screen's long side, because
        // all the sizes below are derived from it.
        while (GlobalApp.getLongSide() == 0)
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

        }

        // Long and short side regardless of orientation, so sHeight is the portrait height even in
        // landscape.
        int sHeight = GlobalApp.getLongSide();
        int sWidth = GlobalApp.getShortSide();
        int logoHeight = getLogoHeight();

        // Warns once when the long side is under 320 px and the short side is at most 480 px.
        // minimumWarningShown becomes true only when the user confirms.
        if (!minimumWarningShown && (sHeight < 320 && sWidth <= 480))
        {
            minimumDimDialog = AppUtils.showMessage(R.string.MindestanforderungsWarnung,
                    this, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            minimumWarningShown = true;

                        }
                    });
            minimumDimDialog.show();
        }


        // Each main button is a square of one fifth of the long side; both branches use the same
        // formula. Example: long side 1280 → buttonSize 256 and logoMinHeight 256 / 2.9 → 88.
        int buttonSize;
        double dHeight = sHeight;
        boolean momMode = AppSettings.momMode;

        if (isLandscape)
        {
            buttonSize = (int) (dHeight / 5.0);
        }
        else
        {
            buttonSize = (int) (dHeight / 5.0);
        }
        int spaltenAbstand = FormBuilder.dpToPx(5);
        int logoMinHeight = (int) (buttonSize / 2.9f);

        // Portrait with 1280×720 px and 5 dp = 10 px: 1280 − 512 − 20 = 748 px of column space, so
        // spaltenBreite is 748 / 4 = 187. Landscape: 720 − 1024 − 20 = −324, so −324 / 8 = −40,
        // which the clamp below turns into 0.
        int spaltenLength = sHeight - buttonSize * 2 - spaltenAbstand * 2;
        if (isLandscape)
            spaltenLength = sWidth - buttonSize * 4 - spaltenAbstand * 2;

        int spaltenBreite = spaltenLength / 4;
        if (isLandscape)
            spaltenBreite = spaltenLength / 8;
        if (spaltenBreite < 0)
            spaltenBreite = 0;
        // The four main buttons are each set to the square buttonSize. They sit in
        // RelativeLayouts, so RelativeLayout params are cast.
        ImageButton btn = (ImageButton) findViewById(R.id.btnAuftraege);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        btnParams.width = buttonSize;
        btnParams.height = buttonSize;
        btn.setLayoutParams(btnParams);
        btn = (ImageButton) findViewById(R.id.btnTextnachrichten);
        btnParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        btnParams.width = buttonSize;
        btnParams.height = buttonSize;
        btn.setLayoutParams(btnParams);
        btn = (ImageButton) findViewById(R.id.btnLKWStatis);
        btnParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        btnParams.width = buttonSize;
        btnParams.height = buttonSize;
        btn.setLayoutParams(btnParams);

        btn = (ImageButton) findViewById(R.id.btnEinstellungen);
        btnParams = (RelativeLayout.LayoutParams) btn.getLayoutParams();
        btnParams.width = buttonSize;
        btnParams.height = buttonSize;
        btn.setLayoutParams(btnParams);

        // The help button sits in a LinearLayout, so it needs LinearLayout params. Its right
        // margin is the column width plus 10 dp plus 2 px.
        btn = (ImageButton) findViewById(R.id.ImageButtonHelp);
        LinearLayout.LayoutParams btn2Params = (LinearLayout.LayoutParams) btn.getLayoutParams();
        btn2Params.width = buttonSize;
        btn2Params.height = buttonSize;
        btn2Params.rightMargin = spaltenBreite + FormBuilder.dpToPx(10) + 2;
        btn.setLayoutParams(btn2Params);


        // The logo height comes from getLogoHeight, which uses the long side and the configured
        // logo scale.
        LinearLayout.LayoutParams logoParams = (LinearLayout.LayoutParams) iView.getLayoutParams();
        logoParams.height = logoHeight;
        iView.setLayoutParams(logoParams);

        // All badge circles and count texts share the square size logoMinHeight, so each count
        // sits exactly on its circle.
        btnParams = (RelativeLayout.LayoutParams) auftraegeCircle.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        auftraegeCircle.setLayoutParams(btnParams);
        btnParams = (RelativeLayout.LayoutParams) bAuftraegeCircle.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        bAuftraegeCircle.setLayoutParams(btnParams);
        btnParams = (RelativeLayout.LayoutParams) eAuftraegeCircle.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        eAuftraegeCircle.setLayoutParams(btnParams);
        btnParams = (RelativeLayout.LayoutParams) auftraegeCountView.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        auftraegeCountView.setLayoutParams(btnParams);
        btnParams = (RelativeLayout.LayoutParams) bAuftraegeCountView.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        bAuftraegeCountView.setLayoutParams(btnParams);
        btnParams = (RelativeLayout.LayoutParams) eAuftraegeCountView.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        eAuftraegeCountView.setLayoutParams(btnParams);

        btnParams = (RelativeLayout.LayoutParams) messageIcon.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        messageIcon.setLayoutParams(btnParams);
        // In message-bulb mode, the message badge gets the yellow bulb background instead of the
        // layout's circle.
        if (AppSettings.getInstance().useMessageBulb())
            updateBulbIcon();

        btnParams = (RelativeLayout.LayoutParams) lkwStatusIcon.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        lkwStatusIcon.setLayoutParams(btnParams);

        btnParams = (RelativeLayout.LayoutParams) textCountView.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        textCountView.setLayoutParams(btnParams);

        btnParams = (RelativeLayout.LayoutParams) lkwStatusView.getLayoutParams();
        btnParams.width = logoMinHeight;
        btnParams.height = logoMinHeight;
        lkwStatusView.setLayoutParams(btnParams);


        momMode = AppSettings.momMode;

        LinearLayout ll2nd = (LinearLayout) findViewById(R.id.LinearLayoutMain);
        ll2nd.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_border));
        // Layout params are read from llButtons, given an 8 dp top margin and 5 dp side margins,
        // and assigned to LinearLayoutMain.
        LinearLayout.LayoutParams pararms = (LinearLayout.LayoutParams) llButtons.getLayoutParams();

        pararms.topMargin = FormBuilder.dpToPx(8);
        pararms.leftMargin = FormBuilder.dpToPx(5);
        pararms.rightMargin = FormBuilder.dpToPx(5);
        ll2nd.setLayoutParams(pararms);

        // The second block gets a 10 dp top margin and the same 5 dp side spacing used in the
        // column calculation above.
        ll2nd = (LinearLayout) findViewById(R.id.LinearLayout2nd);
        ll2nd.setBackgroundDrawable(getResources().getDrawable(R.drawable.my_border));
        pararms = (LinearLayout.LayoutParams) ll2nd.getLayoutParams();
        pararms.topMargin = FormBuilder.dpToPx(10);
        pararms.leftMargin = spaltenAbstand;
        pararms.rightMargin = spaltenAbstand;
        ll2nd.setLayoutParams(pararms);


        TextView tv = (TextView) findViewById(R.id.TextViewEsel);
        tv.setText(getResources().getString(R.string.Server));
        tv.setBackgroundColor(Color.WHITE);
        tv = (TextView) findViewById(R.id.TextViewIGN);
        tv.setBackgroundColor(Color.WHITE);
        tv = (TextView) findViewById(R.id.textViewBezeichnungAuftraege);
        tv.setText(getResources().getString(R.string.Auftraege));
        // This purple is the normal color for speed and km. showSpeed and the invalid CAN_DATA
        // branch reset to the same value.
        int iNeuBlau = Color.parseColor("#633e96");
        kmView.setTextColor(iNeuBlau);
        speedView.setTextColor(iNeuBlau);

        // In demo mode the registration activity opens until the preference REGISTRIERT is true.
        if (AppSettings.demoMode)
        {


            if (!shared.getBoolean("REGISTRIERT", false))
            {
                Intent intent = new Intent(this, Registrieren.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                this.startActivity(intent);
            }
        }
        // If a certain scanner-intent package is installed, a long press on the jobs button starts
        // that device's hardware scan. The long-press listener set last wins.
        if (AppUtils.isPackageInstalled("de.ais.android.scanintentforgetacz710"))
        {
            ImageButton btnScan = (ImageButton) findViewById(R.id.btnAuftraege);
            btnScan.setLongClickable(true);
            btnScan.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override public boolean onLongClick(View v)
                {
                    BarcodeUtil.startGetacScan();
                    return true;
                }
            });
        }
        if (AppUtils.isPackageInstalled("de.ais.android.scanintentform3sm10"))
        {
            ImageButton btnScan = (ImageButton) findViewById(R.id.btnAuftraege);
            btnScan.setLongClickable(true);
            btnScan.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override public boolean onLongClick(View v)
                {
                    BarcodeUtil.startM3Scan();
                    return true;
                }
            });
        }

        else if (!AppSettings.getInstance().isCameraScanDisabled())
        {
            ImageButton btnScan = (ImageButton) findViewById(R.id.btnAuftraege);
            btnScan.setLongClickable(true);
            btnScan.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN", null, GlobalApp.appContext, CaptureActivity.class);
                    if (Build.VERSION.SDK_INT < 14)
                    {
                        intent = new Intent("com.google.zxing.client.android.SCAN");
                    }
                    intent.putExtra("PROMPT_MESSAGE", GlobalApp.appContext.getResources().getString(R.string.ScanAuftragsnummer));
                    MainFrame.this.startActivityForResult(intent, 400);
                    return true;
                }

            });
        }
        // Old signature files are removed and this activity is attached to AppSettings. If
        // training mode was still active from before, it is restarted so the title and modules
        // match.
        SignatureStore.deleteStaleFiles();
        AppSettings.getInstance().attach(this);
        if (AppSettings.getInstance().isTrainingActive())
            startTraining();
    }

    /**
     * A count of 0 makes both the number and its circle INVISIBLE, which keeps their layout space
     * so the buttons don't move. Any other value, including the initial −1, is shown.
     */
    private void updateCounters()
    {
        bAuftraegeCountView.setText(String.valueOf(bAuftraegeCount));
        eAuftraegeCountView.setText(String.valueOf(eAuftraegeCount));
        auftraegeCountView.setText(String.valueOf(auftraegeCount));

        if (auftraegeCount == 0)
        {
            auftraegeCountView.setVisibility(View.INVISIBLE);
            auftraegeCircle.setVisibility(View.INVISIBLE);
        }
        else
        {
            auftraegeCountView.setVisibility(View.VISIBLE);
            auftraegeCircle.setVisibility(View.VISIBLE);
        }
        bAuftraegeCountView.setText(String.valueOf(bAuftraegeCount));
        if (bAuftraegeCount == 0)
        {
            bAuftraegeCountView.setVisibility(View.INVISIBLE);
            bAuftraegeCircle.setVisibility(View.INVISIBLE);
        }
        else
        {
            bAuftraegeCountView.setVisibility(View.VISIBLE);
            bAuftraegeCircle.setVisibility(View.VISIBLE);
        }
        eAuftraegeCountView.setText(String.valueOf(eAuftraegeCount));
        if (eAuftraegeCount == 0)
        {
            eAuftraegeCountView.setVisibility(View.INVISIBLE);
            eAuftraegeCircle.setVisibility(View.INVISIBLE);
        }
        else
        {
            eAuftraegeCountView.setVisibility(View.VISIBLE);
            eAuftraegeCircle.setVisibility(View.VISIBLE);
        }
        textCountView.setText(String.valueOf(textMessageCount));
        if (textMessageCount == 0)
        {
            textCountView.setVisibility(View.INVISIBLE);
            messageIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            textCountView.setVisibility(View.VISIBLE);
            messageIcon.setVisibility(View.VISIBLE);
        }
        // lkwStatusCount is the static field, so a value set outside this screen shows up on the
        // next call.
        lkwStatusView.setText(String.valueOf(lkwStatusCount));

        if (lkwStatusCount == 0)
        {
            lkwStatusView.setVisibility(View.INVISIBLE);
            lkwStatusIcon.setVisibility(View.INVISIBLE);
        }
        else
        {
            lkwStatusView.setVisibility(View.VISIBLE);
            lkwStatusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * API 16 and up use setBackground; older versions use setBackgroundDrawable, which is the
     * reason for the NewApi suppression.
     */
    @SuppressLint("NewApi")
    public void updateBulbIcon()
    {
        if (android.os.Build.VERSION.SDK_INT < 16)
        {
            messageIcon.setBackgroundDrawable(getResources().getDrawable(R.drawable.bulp_yellow));
        }
        else
        {
            messageIcon.setBackground(getResources().getDrawable(R.drawable.bulp_yellow));
        }
    }


    /**
     * Every key code goes to BarcodeUtil first. The key is not consumed here, so normal key
     * handling still happens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        BarcodeUtil.handleKey(keyCode);

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Visible only while JobDatabase has no drivers. The progress bar shows that the driver list
     * is still expected.
     */
    private void updateDriverProgress()
    {
        if (JobDatabase.countAllDrivers() > 0)
            driverProgressBar.setVisibility(View.GONE);
        else
            driverProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 15% of the long side times the logo scale, rounded. Example: 1280 × 0.15 = 192; with scale
     * 1.5 → 288 px.
     */
    public static int getLogoHeight()
    {
        boolean momMode = AppSettings.momMode;
        return Math.round((GlobalApp.getLongSide() * 0.15f) * AppSettings.getInstance().getLogoScale());
    }

    public void updateUpdateButton()
    {
        Button btnUpdate = (Button) findViewById(R.id.buttonUpdate);
        if (AndroidUpdater.isUpdateReady())
        {
            btnUpdate.setVisibility(View.VISIBLE);
        }
        else
        {
            btnUpdate.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog fields are dismissed and cleared in onDestroy so no window outlives the activity.
     * dialog is shared by several prompts, and showLoginRequired dismisses the previous one before
     * reusing it.
     */
    AlertDialog dialog;
    AlertDialog statusDialog;
    AlertDialog minimumDimDialog;
    AlertDialog loginDialog;
    public int statusCode = 0;

    /**
     * −1 until the first database count. onResume and the AnzAuftrage/NewTextmsg messages replace
     * the values.
     */
    int auftraegeCount = -1;
    int bAuftraegeCount = -1;
    int eAuftraegeCount = -1;
    int textMessageCount = -1;
    TextView speedView = null;
    TextView auftraegeCountView = null;
    TextView bAuftraegeCountView = null;
    TextView eAuftraegeCountView = null;
    TextView textCountView = null;
    ProgressBar driverProgressBar = null;
    Spinner driverSpinner = null;
    Spinner codriverSpinner = null;
    TextView kmView = null;
    TextView lkwStatusView = null;
    ImageView vehicleIcon = null;
    ImageView lkwStatusIcon = null;
    LinearLayout driverLayout = null;

    ProgressDialog progressDialog = null;
    boolean isLandscape = false;

    /**
     * Called for GPS fixes. The speed from the fix is multiplied by 3.6 and truncated, so 13.9
     * becomes 50 km/h. It is shown only when CAN data isn't the speed source; otherwise CAN_DATA
     * sets the speed.
     */
    public void updateGpsSpeed(float speed, int sat)
    {

        if (!ModuleManager.getInstance().isCanAvailable() || !AppSettings.getInstance().useCanData())
        {
            int iSpeed = (int) (speed * 3.6f);
            showSpeed(iSpeed);

        }

        // The stored km value divided by 1000 is shown as the odometer only when CAN data is off;
        // with CAN, the CAN_DATA branch sets it.
        int km = SettingsStore.getInstance().getKm() / 1000;


        if (!AppSettings.getInstance().useCanData())
        {
            setOdometer(km);
        }
        TextView tvGPS = (TextView) findViewById(R.id.TextViewGPS);

        boolean momMode = AppSettings.momMode;
        tvGPS.setBackgroundColor(Color.WHITE);
        // The label shows the satellite count, and the icon is on when at least one satellite is
        // reported.
        tvGPS.setText("GPS (" + sat + ')');
        ImageView imgGPS = (ImageView) findViewById(R.id.imageViewGPS);
        if (sat > 0)
            imgGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_on));
        else
            imgGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_off));
    }

    public void setOdometer(int km)
    {
        kmView.setText(String.format("%d km", km));
    }

    /**
     * Red when the speed exceeds the configured limit, purple otherwise. With a limit of 80, 81 is
     * red and 80 stays purple.
     */
    private void showSpeed(int speed)
    {
        speedView.setText(String.format("%d " + getResources().getString(R.string.kmh), speed));
        if (speed > AppSettings.getInstance().getSpeedLimit())
            speedView.setTextColor(Color.RED);
        else
        {
            boolean momMode = AppSettings.momMode;
            speedView.setTextColor(Color.parseColor("#633e96"));
        }
    }

    /**
     * Requires a server login. If the loading or the unloading list is enabled, a chooser opens;
     * otherwise the job list opens directly.
     */
    public void OnClickAuftraege(View v)
    {
        if (MessageSender.isLoggedIn())
        {
            if (AppSettings.getInstance().isLoadingListEnabled() || AppSettings.getInstance().isUnloadingListEnabled())
            {
                showSelectionDialog();
            }
            else
                GlobalApp.showAuftraege(this);
        }
        else
            showLoginRequired();
    }

    /**
     * A registered Baracoda session is ended. This activity becomes AisListener's connection
     * helper until onPause, so scans reach onBarcodeScanned only while the screen is in front. A
     * "user" extra in the start intent resets the module manager's waiting state.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onResume()
    {
        super.onResume();
        if (BaracodaSession.getInstance().isRegistered())
        {
            BaracodaSession.getInstance().endSession();
        }
        Log.d("AMS", "RESUME");
        AisListener.getInstance().connectionHelper = this;

        Intent startintent = getIntent();
        if (startintent != null)
        {
            String user = startintent.getStringExtra("user");
            if (user != null)
                ModuleManager.getInstance().resetWaiting();

        }

        updateUpdateButton();
        AppUtils.startMode = 1;
        // In bulb mode the badge counts unviewed messages instead of unread ones, matching the
        // NewTextmsg branch of the handler.
        if (!AppSettings.getInstance().useMessageBulb())
            textMessageCount = JobDatabase.countUnreadMessages();
        else
            textMessageCount = JobDatabase.countUnviewedMessages();
        // Every counter is re-read from the database on each resume, because other screens may
        // have changed jobs, messages or statuses.
        lkwStatusCount = JobDatabase.countStatusSetRows((Activity) null);
        auftraegeCount = JobDatabase.countPendingJobs();
        bAuftraegeCount = JobDatabase.countBeladungJobs();
        eAuftraegeCount = JobDatabase.countEntladungJobs();
        updateCounters();

        displayMode = AppSettings.getInstance().getDisplayMode();
        // Refreshes the two log lines that onCreate added in display mode 2 and registers as info
        // target again, since onPause cleared it.
        if (displayMode == 2 && !GlobalApp.isSmallScreen())
        {
            View view = getLayoutInflater().inflate(R.layout.main_view02, null);
            if (view != null)
            {
                TextView tvLog = (TextView) findViewById(R.id.TV_LogInfo);
                TextView tvLog2 = (TextView) findViewById(R.id.TV_LogInfo2);
                if (tvLog != null && tvLog2 != null)
                {
                    String[] texts = AppUtils.getLogInfoTexts();
                    if (texts[1] != null)
                    {
                        tvLog2.setText(texts[1]);
                    }
                    if (texts[0] != null)
                    {
                        tvLog.setText(texts[0]);
                    }
                }
            }
            AppUtils.setInfoTarget(this);
        }

        // GPS, server, ignition and CAN icons are rebuilt from stored state, because events that
        // arrived while paused may have been missed.
        updateStatusIcons();
    }

    /**
     * Undoes onResume: releases NFC, drops the info target and the connection helper, and clears
     * the position receiver, so background events don't touch the hidden screen through these
     * paths.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        NfcHelper.releaseNfc(this);
        AppUtils.clearInfoTarget();
        AisListener.getInstance().connectionHelper = null;
        Log.d("AMS", "PAUSE");
        positionReceiver = null;
    }

    /**
     * Opens the text message screen only with a server login; otherwise the login-required dialog
     * appears.
     */
    public void OnClickText(View v)
    {
        if (MessageSender.isLoggedIn())
        {

            Intent intent = new Intent(this, de.pridevex.android.AMSMobile.Nachricht.class);

            startActivity(intent);
        }
        else
            showLoginRequired();
    }

    /**
     * Training mode blocks truck statuses. With CAN data and a non-empty truck group, the JCL
     * status check opens with that group and Manuell=true; otherwise the plain status screen
     * opens. Both need a server login.
     */
    public void OnClickLKW(View v)
    {
        if (AppSettings.getInstance().isTrainingActive())
        {
            AppUtils.showMessage(R.string.SchulungsmodusFehlerLKW, this);
            return;
        }

        if (MessageSender.isLoggedIn())
        {
            if (AppSettings.getInstance().useCanData() && CanParameters.getLkwGruppe().length() > 0)
            {
                log.logDebug("öffne JCL-LKW-Status Logik");
                Intent intent = new Intent(this, LKWStatusCheckJCL.class);
                intent.putExtra("Gruppe", CanParameters.getLkwGruppe());
                intent.putExtra("Manuell", true);
                startActivity(intent);
            }
            else
            {
                log.logDebug("öffne LKW-Status");
                Intent intent = new Intent(this, de.pridevex.android.AMSMobile.LKWStatus.class);
                startActivity(intent);
            }

        }
        else
            showLoginRequired();
    }

    /**
     * In demo mode this button is the help button, so it opens the video URL. Any exception is
     * printed and logged, not shown.
     */
    public void OnClickEinstellungen(View v)
    {
        try
        {
            if (AppSettings.demoMode)
                openVideoUrl();
            else
                openSettings();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            log.logInfo(ex.toString());
        }
    }

    protected void openSettings()
    {
        Intent intent = new Intent(this, Einstellungen.class);
        startActivity(intent);

    }

    /**
     * Menu items are hidden in the XML and shown here per setting. The privacy item is always
     * hidden. Options-menu items are built when the menu is created, so setting changes show up
     * only after the menu is recreated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater toolbar = getMenuInflater();
        toolbar.inflate(R.menu.main_manu, menu);
        if (AppSettings.getInstance().isDebugMenuEnabled())
        {
            MenuItem item = menu.findItem(R.id.itemDebug);
            if (item != null)
                item.setVisible(true);
        }
        if (AppSettings.getInstance().isRequestJobEnabled())
        {
            MenuItem item = menu.findItem(R.id.itemRequestJob);
            if (item != null)
                item.setVisible(true);
        }
        if (AppSettings.getInstance().getRequestLoadingMode() > 0)
        {
            MenuItem item = menu.findItem(R.id.itemRequestLoading);
            if (item != null)
                item.setVisible(true);
        }
        MenuItem item = menu.findItem(R.id.itemCreateJob);
        if (item != null)
            item.setVisible(AppSettings.getInstance().isCreateJobEnabled());

        if (AppSettings.demoMode)
        {
            item = menu.findItem(R.id.itemEinstellungen);
            if (item != null)
                item.setVisible(true);
        }
        if (AppSettings.getInstance().isRequestJoblistEnabled())
        {
            MenuItem item2 = menu.findItem(R.id.itemRequestJoblist);
            if (item2 != null)
                item2.setVisible(true);
        }
        if (AppSettings.getInstance().getCreatePickupMode() > 0)
        {
            MenuItem item2 = menu.findItem(R.id.itemCreatePickup);
            if (item2 != null)
                item2.setVisible(true);
        }
        if (AppSettings.getInstance().isBrowserAllowed())
        {
            MenuItem item2 = menu.findItem(R.id.itemAllowBrowser);
            if (item2 != null)
                item2.setVisible(true);
        }
        if (AppSettings.getInstance().isStartPackageEnabled())
        {
            MenuItem item2 = menu.findItem(R.id.itemStartPackage);
            if (item2 != null)
            {
                String caption = AppSettings.getInstance().getStartPackageCaption();
                if (caption != null)
                    item2.setTitle(caption);
                item2.setVisible(true);
            }
        }
        MenuItem beenden = menu.findItem(R.id.itemBeenden);
        if (AppSettings.getInstance().isExitDisabled() && beenden != null)
            beenden.setVisible(false);

        beenden = menu.findItem(R.id.itemDatenschutz);
        if (beenden != null)
        {
            beenden.setVisible(false);

        }
        if (AppSettings.getInstance().getHomeClosingOption() > 0)
        {
            beenden = menu.findItem(R.id.itemHomeAbschluss);
            if (beenden != null)
                beenden.setVisible(true);
        }

        if (AppSettings.getInstance().isTrainingAllowed())
        {
            beenden = menu.findItem(R.id.itemSchulungsmodus);
            if (beenden != null)
                beenden.setVisible(true);
        }
        try
        {
            log.logDebug("Create dynamische Auftragsanfordernmenü");
            // Adds one item per master-data row with svText 'UA' and typ 5. Column 1 of the status
            // text is the label; columns 3 and 4, decoded, give the preceding status and the
            // workflow stored on the new job.
            final QueryResult result = JobDatabase.rawQuery2("SELECT statusid FROM stammdaten where svText='UA' and typ = 5");
            while (result.moveToNext())
            {
                final String status = result.getStringAt(0);
                final String label = JobDatabase.getStatusText(Integer.valueOf(status), 1);
                final String vorstatus =
                        MessageSender.decodeField(JobDatabase.getStatusText(Integer.valueOf(status), 3));
                final String workflow =
                        MessageSender.decodeField(JobDatabase.getStatusText(Integer.valueOf(status), 4));
                MenuItem add = menu.add(0, 0, 0, label);
                add.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    @Override public boolean onMenuItemClick(MenuItem item)
                    {

                        // Clicking an item requests a job from the server. The new UUID is the
                        // message number linking the local placeholder row to the $CREJO3 request.
                        // The listener returns true, so onOptionsItemSelected is not called for
                        // these items.
                        String messageNr = UUID.randomUUID().toString();
                        String requestString = AppUtils.getInstance().getMessagePrefix() + "$CREJO3#" + AppUtils.getInstance().getSessionId() + "#" + label + "######" + messageNr + "#";


                        // The placeholder row is inserted before the update below, because
                        // updateRows finds it by that message number.
                        RequestJob.insertJobRecord("", "", messageNr, label, "", "", "", 0, "");

                        ContentValues cv = new ContentValues();
                        if (vorstatus != null && vorstatus.length() > 0) {
                            cv.put("a_vorstatus", vorstatus);
                        }
                        if (workflow != null && workflow.length() > 0) {
                            cv.put("a_workflow", workflow);
                        }

                        // Puts the new job before all others. Example: existing minimum 3 → min(0,
                        // 3) = 0 → pos −1; existing minimum −2 → pos −3; with no result row, pos
                        // stays 0 and becomes −1.
                        QueryResult posResult = JobDatabase.rawQuery2("select min(pos) from job");

                        // new job goes in front of all existing ones
                        int pos = 0;
                        if (posResult.moveToNext()) {
                            pos = Math.min(0, posResult.getIntAt(0));
                        }
                        cv.put("pos", --pos);

                        if (cv.size() > 0) {
                            JobDatabase.updateRows("job", cv, "MessageNummer = '" + messageNr + '\'');
                        }

                        // The request is queued only after the local row exists, so the job list
                        // can show the placeholder right away.
                        MessageQueue.getInstance().enqueue(new DataMessage(requestString));
                        return true;
                    }


                });
            }
        }
        catch (Exception ex)
        {
            log.logDebugException("Create Menu", ex);
            Crashlytics.logException(ex);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case R.id.itemEinstellungen:
                openSettings();
                return true;
            case R.id.itemLog:
                openLog();
                return true;
            case R.id.itemAllowBrowser:
                log.logDebug("Starte Browser");
                Intent intent = new Intent(this, de.pridevex.android.AMSMobile.WebFrame.class);
                startActivity(intent);
                return true;
            case R.id.itemRequestJob:
                // These entries start activities through the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK. MODE 0, 1 and 2 tell RequestJob whether to request a
                // job, create one, or request a loading.
                Intent intent2 = new Intent(GlobalApp.appContext, RequestJob.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("MODE", 0);
                GlobalApp.appContext.startActivity(intent2);
                return true;
            case R.id.itemCreateJob:
                intent2 = new Intent(GlobalApp.appContext, RequestJob.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("MODE", 1);
                GlobalApp.appContext.startActivity(intent2);
                return true;
            case R.id.itemRequestLoading:
                intent2 = new Intent(GlobalApp.appContext, RequestJob.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.putExtra("MODE", 2);
                GlobalApp.appContext.startActivity(intent2);
                return true;
            case R.id.itemRequestJoblist:
                intent2 = new Intent(GlobalApp.appContext, RequestJoblist.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GlobalApp.appContext.startActivity(intent2);
                return true;
            case R.id.itemCreatePickup:
                AppUtils.createPickup(this);
                return true;
            case R.id.itemSupport:
                return true;
            case R.id.itemDebug:
                return true;
            case R.id.itemBeenden:
                // Checked again here even though the item is hidden when exit is disabled.
                if (!AppSettings.getInstance().isExitDisabled())
                    exitApp(false);
                return true;
            case R.id.itemHomeAbschluss:
                confirmHomeClosing();
                return true;
            case R.id.itemDatenschutz:
            {
                Intent intentDatenschutz = new Intent(this, datenschutz.class);
                intentDatenschutz.putExtra("showonly", true);
                startActivity(intentDatenschutz);
                return true;
            }
            case R.id.itemSchulungsmodus:
                // When training is active, the item asks before stopping it. Otherwise training
                // may start only when no driver is engaged (with driver login enabled), the
                // Strafzettel count is 0, there are no jobs, and no codriver is logged in (with
                // codriver login enabled).
                if (AppSettings.getInstance().isTrainingActive())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.SchulungsmodusStoppen);
                    builder.setPositiveButton(R.string.Ja,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    stopTraining();
                                }
                            });
                    builder.setNegativeButton(R.string.Nein,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });
                    dialog = builder.create();
                    dialog.show();
                }
                else
                {
                    SharedPreferences shared = GlobalApp.appContext.getSharedPreferences("MainFrame", Context.MODE_PRIVATE);

                    boolean driverEnabled = AppSettings.getInstance().isDriverLoginEnabled();
                    boolean codriverEnabled = AppSettings.getInstance().isCodriverLoginEnabled();
                    boolean loggedIn = SettingsStore.getInstance().isDriverEngaged();
                    boolean strafzettelclosed = AppSettings.getInstance().getStrafzettelCount() == 0;
                    boolean jobEmpty = JobDatabase.countJobs() == 0;
                    boolean beifahrerangemeldet = shared.getBoolean("beifahrerangemeldet", false);

                    if ((driverEnabled && loggedIn) || !strafzettelclosed || !jobEmpty || (codriverEnabled && beifahrerangemeldet))
                    {
                        AppUtils.showMessage(R.string.SchulungsmodusFehler, this);
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.SchulungsmodusStarten);
                        builder.setPositiveButton(R.string.Ja,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // The start is recorded under the key "Schulungstart",
                                        // both as a driver entry with the session ID and as a
                                        // timestamp, before training begins.
                                        SettingsStore.getInstance().setDriver("Schulungstart", String.valueOf(AppUtils.getInstance().getSessionId()));
                                        SettingsStore.getInstance().setLongValue("Schulungstart", AppUtils.getInstance().getTimestamp());

                                        // startTraining creates aisIo, so it must run before
                                        // reset.
                                        startTraining();
                                        aisIo.reset();
                                        ContentValues cv = new ContentValues();
                                        // Inserts the two training drivers and the training
                                        // carrier that stopTraining later deletes by these same
                                        // IDs and the "schulung" plate.
                                        cv.put("Name", "Fahrer Schulung");
                                        cv.put("DriverID", "schulung");
                                        JobDatabase.insertRow("driver", cv);
                                        cv = new ContentValues();
                                        cv.put("Name", "Beifahrer Schulung");
                                        cv.put("DriverID", "beifahrer");
                                        JobDatabase.insertRow("driver", cv);
                                        // Event 16 is the id that onEvent turns into
                                        // DRIVERRECEIVED, which re-checks the driver progress bar
                                        // now that drivers exist.
                                        AisListener.getInstance().notifyEvent(16, "");


                                        ContentValues carrierValues = new ContentValues();
                                        carrierValues.put("id", 9713);
                                        carrierValues.put("kennzeichen", "schulung");
                                        JobDatabase.insertRow("carriers", carrierValues);
                                    }
                                });

                        builder.setNegativeButton(R.string.Nein,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                    }
                                });
                        dialog = builder.create();
                        dialog.show();
                    }
                }
                return true;
            case R.id.itemStartPackage:
                try
                {
                    // Element 0 is the package to launch. Element 1 equal to "1" means this app
                    // exits afterwards: an event message is queued first, and the 500 ms pause
                    // gives the queue a moment before exitApp(true). Any exception is logged and
                    // leaves the app running.
                    String[] values = AppSettings.getInstance().getStartPackage();
                    Intent result3 = GlobalApp.appContext.getPackageManager().getLaunchIntentForPackage(values[0]);
                    startActivity(result3);
                    boolean closeApp = "1".equals(values[1]);
                    if (closeApp)
                    {
                        Date logDate = AppUtils.now();
                        String logMsg = AppUtils.getInstance().getMessagePrefix() + "$AISEVT#0#5#";
                        logMsg += AppUtils.TimeFormatter.format(logDate) + " : App beendet, Programm gestartet:[" + values[0] + ']' + '#';
                        final DataMessage message = new DataMessage(logMsg);
                        MessageQueue.getInstance().enqueue(message);

                        log.logWarning("App wird beendet, Starte Programm:" + values[0]);
                        Thread.sleep(500);
                        exitApp(true);
                    }
                    else
                        log.logWarning("Starte Programm:" + values[0]);

                }
                catch (Exception ex)
                {
                    log.logDebugException("Ex in StartPackage", ex);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A yes/no prompt. Only "yes" runs the home closing, and "no" just closes the prompt.
     */
    private void confirmHomeClosing()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Homeabschluss);
        builder.setMessage(R.string.HomeabschlussDialog);
        builder.setPositiveButton(R.string.Ja,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        doHomeClosing();
                    }
                });
        builder.setNegativeButton(R.string.Nein, null);
        builder.create().show();
    }

    boolean trainingStarted = false;

    /**
     * Training isolates the app: CAN stops, and the server link stops with a log message (code
     * 13002, value 0) passed to stopEsel. The setting is then marked active, the title prefixed,
     * and a fresh channel created for the training session.
     */
    private void startTraining()
    {

        trainingMode = true;

        AppUtils.logEvent("Schulungsmodus an");
        ModuleManager.getInstance().stopCan(true);


        Message2 msg = MessageFactory.getInstance().buildLogMessage("Schulungsmodus", 13002, 0, AppUtils.now(), "", null);
        ModuleManager.getInstance().stopEsel("Schulung", msg);
        AppSettings.getInstance().setTrainingActive(true);


        setTitle("Schulungsmodus" + " " + getTitle());
        aisIo = new AisChannel("AISInput", "AISOutput");

    }


    /**
     * Undoes startTraining: logs both drivers off, resets the Strafzettel count and vehicle login,
     * deletes the training drivers and carrier, and removes all jobs with their orphan records.
     * The end log message (value 1) is queued only after reconnectEsel, so it goes out over the
     * restored link. The counters are then recounted.
     */
    private void stopTraining()
    {

        trainingMode = false;
        logoffDriver(true);
        logoffDriver(false);
        AppSettings.getInstance().setStrafzettelCount(0);
        AppSettings.getInstance().setVehicleLoggedIn(false);
        JobDatabase.execSql("Delete from Driver where DriverID like 'schulung'");
        JobDatabase.execSql("Delete from Driver where DriverID like 'beifahrer'");
        JobDatabase.execSql("Delete from carriers where kennzeichen like 'schulung'");

        JobDatabase.deleteAllJobs();
        JobDatabase.deleteOrphanRecords();
        AppUtils.logEvent("Schulungsmodus aus");
        AppSettings.getInstance().setTrainingActive(false);

        // Removes the prefix that startTraining added to the title.
        setTitle(getTitle().toString().replace("Schulungsmodus" + " ", ""));
        ModuleManager.getInstance().reconnectEsel();
        ModuleManager.getInstance().startCan();

        Message2 msg = MessageFactory.getInstance().buildLogMessage("Schulungsmodus", 13002, 1, AppUtils.now(), "", null);
        MessageQueue.getInstance().enqueue(msg);

        auftraegeCount = JobDatabase.countPendingJobs();
        bAuftraegeCount = JobDatabase.countBeladungJobs();
        eAuftraegeCount = JobDatabase.countEntladungJobs();
        updateCounters();
    }

    /**
     * Home closing sends closing statuses for every job and, depending on the mode, deletes or
     * converts jobs. Example with mode 1: a job with neither loaded nor unloaded set gets the
     * closing status and becomes an unloading job; a loaded but not unloaded job gets the status
     * and is deleted; an unloaded one gets no status and stays.
     */
    private void doHomeClosing()
    {
        log.logDebug("DoHomeabschluss");
        int mode = AppSettings.getInstance().getHomeClosingMode();

        final QueryResult result = JobDatabase.rawQuery2("select MessageNummer,typ, abgeholt, beladung, entladung from job");

        while (result.moveToNext())
        {
            String a = result.getStringAt(0);
            int typ = result.getIntAt(1);
            boolean isMindest = result.getIntAt(2) > 0;
            boolean isBeladen = result.getIntAt(3) > 0;
            boolean isEntladen = result.getIntAt(4) > 0;
            boolean didSomething = true;
            // Jobs whose type maps to 10 first get the unload closing status. If their typ is 20
            // they are deleted and then skip the general step, because didSomething becomes false.
            // With mode 1, already unloaded jobs are skipped.
            if (JobDatabase.mapTypForEntladung(typ, isMindest) == 10)
            {
                didSomething = typ != 20;
                if (!(mode == 1 && isEntladen))
                {
                    sendStatus(JobDatabase.stripEntladungPrefix(a), AppSettings.getInstance().getHomeClosingUnloadStatus(), "Homeabschluss");
                    if (typ == 20)
                        MainFrame.deleteAuftrag(a, true);
                }
            }
            if (didSomething)
            {
                if (!(mode == 1 && isEntladen))
                    sendStatus(JobDatabase.stripEntladungPrefix(a), AppSettings.getInstance().getHomeClosingStatus(), "Homeabschluss");

                // Mode 2 deletes every job that reaches this step. Other modes besides 1 and 2
                // only send the status.
                if (mode == 1)
                {
                    if (!isBeladen && !isEntladen)
                    {
                        JobDatabase.convertJobToEntladungSimple(a, AppSettings.getInstance().getHomeClosingStatus(), false);
                    }
                    else if (!isEntladen)
                        MainFrame.deleteAuftrag(a, true);
                }
                else if (mode == 2)
                    MainFrame.deleteAuftrag(a, true);
            }
            // Sent for every job row, including deleted and skipped ones, with the unloading
            // prefix removed.
            MessageSender.send(JobDatabase.stripEntladungPrefix(a), 3);
        }


        auftraegeCount = JobDatabase.countPendingJobs();
        bAuftraegeCount = JobDatabase.countBeladungJobs();
        eAuftraegeCount = JobDatabase.countEntladungJobs();
        updateCounters();

        // With swap bodies in use, all stored swap bodies are cleared as part of the closing. The
        // end-of-tour activity opens last, with EndOfTour=true.
        if (AppSettings.getInstance().getSwapBodyMode() > 0)
            JobDatabase.execSql("Delete from Wechselbruecken");

        if (AppSettings.getInstance().isAlnerixEnabled())
        {
            Intent intent = new Intent(this, AlnerixActivity.class);
            intent.putExtra("EndOfTour", true);
            this.startActivity(intent);
        }
    }

    private void openLog()
    {
        Intent intent = new Intent(this, LogViewer.class);
        startActivity(intent);
    }

    /**
     * Clears AppUtils' instance and the warning flag, lets GlobalApp shut down (and restart if
     * asked), marks termination and finishes. GlobalApp.exitApp runs before the terminating flag
     * is set.
     */
    public void exitApp(boolean restartAuto)
    {
        log.logDebug("App durch Benutzer beendet!");

        AppUtils.instance = null;
        minimumWarningShown = false;
        GlobalApp.exitApp(restartAuto);
        GlobalApp.terminating = true;
        this.finish();
    }


    /**
     * Same as sendStatusDates with the current time and no end date.
     */
    public static void sendStatus(String messageNr, int statusId, String gps)
    {
        sendStatusDates(messageNr, statusId, gps, null, null);
    }

    public static void sendStatusWithCollistatus(String messageNr, String gps, int statusId, String dateString, int collistatus)
    {
        sendStatusWithCollistatusDetails(messageNr, gps, statusId, dateString, collistatus, null);
    }

    /**
     * Builds and queues an $AISSIGNATURE message. After the prefix the fields are: stripped
     * number, gps, "statusId|dateString", two empty fields, the optional pkWarnings, two empty
     * fields, "0", an empty field, then the colli payload and a final '#'.
     */
    public static void sendStatusWithCollistatusDetails(String messageNr, String gps, int statusId, String dateString, int collistatus, String pkWarnings)
    {
        ModuleManager.getInstance().createLogger("MainFrame::").logDebug("SendStatusWithCollistatus " + messageNr + " statusid: " + String.valueOf(statusId));

        String strippedNr = JobDatabase.stripEntladungPrefix(messageNr);

        String sendString = AppUtils.getInstance().getMessagePrefix() + "$AISSIGNATURE#";
        sendString += strippedNr;
        sendString += "#";
        sendString += gps;
        sendString += "#";
        sendString += String.valueOf(statusId);
        sendString += "|";
        sendString += dateString;
        sendString += "#";
        sendString += "#";
        sendString += "#";
        if (pkWarnings != null)
            sendString += pkWarnings;
        sendString += '#';
        sendString += "#";
        sendString += "#";
        sendString += "0";
        sendString += "#";
        sendString += "#";


        // The date is needed only for the colli payload. A string that DateFormatter2 can't parse
        // falls back to the current time instead of failing the send.
        Date date = null;
        try
        {
            date = AppUtils.DateFormatter2.parse(dateString);
        }
        catch (Exception ex)
        {
            date = AppUtils.now();
        }
        // With schema format 2, the colli payload is left out for two pairs: collistatus 42 with
        // status 30171, and collistatus 41 with status 30167. Example: schema 2, 42, 30171 →
        // false; schema 1 → always sent.
        boolean sendCollistatus = collistatus != 42 || statusId != 30171
                || AppSettings.getInstance().getSchemaFormat() != 2;
        sendCollistatus = sendCollistatus && (collistatus != 41 || statusId != 30167
                || AppSettings.getInstance().getSchemaFormat() != 2);

        if (sendCollistatus)
            sendString += Zustellstatus.buildStatusPayload(messageNr, date, collistatus);
        else
            ModuleManager.getInstance().createLogger("MainFrame::").logDebug("collistatis werden nicht gesendet: " + messageNr);
        sendString += '#';
        final DataMessage remoteMessage = new DataMessage(sendString);
        MessageQueue.getInstance().enqueue(remoteMessage);
    }

    /**
     * Builds and queues an $AISSOJ message: fixed "0000", stripped number, an empty field, status,
     * gps, start time (now if null), optional end time, and the job state code. The state code is
     * looked up with the original, unstripped number.
     */
    public static void sendStatusDates(String messageNr, int statusId, String gps, Date currDate, Date endDate)
    {
        ModuleManager.getInstance().createLogger("MainFrame::").logDebug("SendStatus " + messageNr + " statusid: " + String.valueOf(statusId));
        String sendString = AppUtils.getInstance().getMessagePrefix() + "$AISSOJ#0000#";
        sendString += JobDatabase.stripEntladungPrefix(messageNr);
        sendString += "##";
        sendString += String.valueOf(statusId);
        sendString += '#';
        sendString += gps;
        sendString += '#';
        if (currDate == null)
            currDate = AppUtils.now();
        sendString += AppUtils.DateFormatter2.format(currDate);
        sendString += '#';
        if (endDate != null)
        {
            sendString += AppUtils.DateFormatter2.format(endDate);
        }
        sendString += '#';
        sendString += String.valueOf(JobDatabase.getJobStateCode(messageNr));
        sendString += '#';
        final DataMessage remoteMessage = new DataMessage(sendString);
        MessageQueue.getInstance().enqueue(remoteMessage);
    }

    public static void deleteAuftrag(String messageNr, boolean endStatus)
    {
        deleteAuftragChecked(messageNr, endStatus, true);
    }

    /**
     * The tour-end check must run before deleteJob, because finishTourIfEnded reads the job row to
     * decide. After deletion, code 2 is sent for the number. With checkPos and the open-job check
     * enabled, the job flag is cleared when no job of the configured source type (or no pending
     * job) is left.
     */
    public static void deleteAuftragChecked(String messageNr, boolean endStatus, boolean checkPos)
    {
        ModuleManager.getInstance().createLogger("MainFrame::").logDebug("DeleteAuftrag: " + messageNr + "  Endstatus: " +
                String.valueOf(endStatus) + "  checkPos: " + String.valueOf(checkPos));


        if (endStatus)
            finishTourIfEnded(messageNr);
        JobDatabase.deleteJob(messageNr);
        MessageSender.send(messageNr, 2);
        if (checkPos)
        {
            if (AppSettings.getInstance().isOpenJobCheckEnabled())
            {
                final int minCount;
                String sourceFilter = AppSettings.getInstance().getOpenJobSourceType();
                if (sourceFilter.length() > 0)
                    minCount = JobDatabase.countJobsBySourceType(sourceFilter);
                else
                    minCount = JobDatabase.countPendingJobs();
                if (minCount < 1)
                    AppUtils.setHasJobs(false);
            }
        }
    }

    /**
     * Called from onEvent for event 5. The state travels as its string name and is compared with
     * LOGGED_IN on the handler thread.
     */
    public void onConnectionStateChanged(ConnectionEnums.ConnectionState newState)
    {
        log.logInfo("ConnectionStateChanged");
        Message msg = messageHandler.obtainMessage();
        msg.obj = this;
        Bundle b = new Bundle();
        b.putString("TYPE", "ConStatus");
        b.putString("Status", newState.toString());
        msg.setData(b);
        messageHandler.sendMessage(msg);
    }

    /**
     * Back does not finish the activity. It flushes the data store and sends the user to the home
     * screen, so the main screen stays alive underneath.
     */
    @Override
    public void onBackPressed()
    {

        log.logWarning("onBackPressed()");
        ModuleManager.getInstance().getDataStore().flush();

        Intent startHome = new Intent(Intent.ACTION_MAIN);
        startHome.addCategory(Intent.CATEGORY_HOME);
        startHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startHome);
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // Removes the listener that onCreate registered. A failure is only logged, so the
            // cleanup below still runs.
            AisListener.getInstance().removeListener((AisListener.EventCallback) this);
        }
        catch (Exception ex)
        {
            log.logDebug("Ex in onDestroy removeListener");
        }
        // The static references are cleared before the dialogs are dismissed, so other code stops
        // using this screen right away.
        instance = null;
        running = false;
        AppUtils.clearInfoTarget();
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        if (minimumDimDialog != null)
        {
            minimumDimDialog.dismiss();
            minimumDimDialog = null;
        }

        if (loginDialog != null)
        {
            loginDialog.dismiss();
            loginDialog = null;
        }
        // The bitmap is recycled only here, after no view needs it. A new instance decodes the
        // logo again.
        if (logoBitmap != null)
        {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (statusDialog != null)
        {
            statusDialog.dismiss();
            statusDialog = null;
        }
        log.logWarning("onDestroy()");
        ModuleManager.getInstance().getDataStore().flush();
        positionReceiver = null;
        super.onDestroy();

    }

    /**
     * Lets code without a reference finish the live screen. It returns false when none exists.
     */
    public static boolean finishMainFrame()
    {
        if (instance != null)
        {
            instance.finish();
            return true;
        }
        return false;
    }

    /**
     * Only status codes 1, 2 and 4 cause a recount. The counts are read on the caller's thread,
     * and the AnzAuftrage message repeats the count and updates the views on the handler thread.
     */
    public void onAuftragChanged(String messageNr, int statusCode)
    {
        log.logInfo("AuftragChanged");

        if (statusCode == 1 || statusCode == 2 || statusCode == 4)
        {
            auftraegeCount = JobDatabase.countPendingJobs();
            bAuftraegeCount = JobDatabase.countBeladungJobs();
            eAuftraegeCount = JobDatabase.countEntladungJobs();


            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "AnzAuftrage");
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
    }

    public void onNewTextMessage()
    {
        log.logInfo("onNewTextmessage");
        Message msg = messageHandler.obtainMessage();
        msg.obj = this;
        Bundle b = new Bundle();
        b.putString("TYPE", "NewTextmsg");
        msg.setData(b);
        messageHandler.sendMessage(msg);
    }

    /**
     * Created with the field initializer, so it is bound to the looper of the thread that
     * constructs the activity. Every sender puts this activity in obj, and the handler works on
     * that frame. Only NullPointerException is caught; any other exception from a branch escapes
     * handleMessage.
     */
    Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message inputMessage)
        {


            MainFrame theFrame = (MainFrame) inputMessage.obj;
            try
            {
                String msgType = inputMessage.getData().getString("TYPE");
                // A message without a TYPE key is logged and dropped.
                if (msgType == null)
                {
                    theFrame.log.logWarning("MsgType == NULL!!");
                    return;
                }
                if (msgType.equals("INFO"))
                {

                    // TV_LogInfo exists only in display mode 2. Without it the INFO text is
                    // ignored.
                    TextView tv = (TextView) theFrame.findViewById(R.id.TV_LogInfo);
                    TextView tv2 = (TextView) theFrame.findViewById(R.id.TV_LogInfo2);
                    if (tv != null)
                    {
                        theFrame.previousInfoText = tv.getText().toString();
                        theFrame.infoText = inputMessage.getData().getString("Text");
                        tv2.setText(theFrame.previousInfoText);
                        tv.setText(theFrame.infoText);
                    }
                }
                else if (msgType.equals("ConStatus"))
                {
                    String status = inputMessage.getData().getString("Status");
                    TextView tvEsel = (TextView) theFrame.findViewById(R.id.TextViewEsel);

                    boolean momMode = AppSettings.momMode;
                    tvEsel.setText(theFrame.getString(R.string.Server));
                    ImageView imgEsel = (ImageView) theFrame.findViewById(R.id.imageViewEsel);

                    // Only LOGGED_IN turns the server icon on here. updateStatusIcons also treats
                    // OPEN as connected.
                    if (status.equals(ConnectionEnums.ConnectionState.LOGGED_IN.toString()))
                        imgEsel.setImageDrawable(theFrame.getResources().getDrawable(R.drawable.server_connection_on));
                    else
                        imgEsel.setImageDrawable(theFrame.getResources().getDrawable(R.drawable.server_connection_off));
                }
                else if (msgType.equals("AnzAuftrage"))
                {
                    theFrame.auftraegeCount = JobDatabase.countPendingJobs();
                    theFrame.bAuftraegeCount = JobDatabase.countBeladungJobs();
                    theFrame.eAuftraegeCount = JobDatabase.countEntladungJobs();
                    theFrame.updateCounters();
                }
                else if (msgType.equals("NewTextmsg"))
                {
                    if (!AppSettings.getInstance().useMessageBulb())
                        theFrame.textMessageCount = JobDatabase.countUnreadMessages();
                    else
                        theFrame.textMessageCount = JobDatabase.countUnviewedMessages();
                    theFrame.updateCounters();

                }
                else if (msgType.equals("CAN"))
                {
                    int state = inputMessage.getData().getInt("Status");
                    ImageView imgCAN = (ImageView) theFrame.findViewById(R.id.imageViewCAN);
                    // Values below 40 show the truck-off icon and 40 or more the truck-on icon, so
                    // 39 is off and 40 is on.
                    int resource = state < 40 ? R.drawable.lkw_off : R.drawable.lkw_on;
                    imgCAN.setImageDrawable(MainFrame.this.getResources().getDrawable(resource));
                }
                else if (msgType.endsWith("CAN_DATA"))
                {
                    Bundle b = inputMessage.getData();
                    boolean valid = b.getBoolean("VALID");
                    if (valid)
                    {

                        ImageView imgCAN = (ImageView) theFrame.findViewById(R.id.imageViewCAN);
                        imgCAN.setImageDrawable(MainFrame.this.getResources().getDrawable(R.drawable.lkw_on));

                        String driverText1 = b.getString("Driver1Text");
                        String driverText2;
                        int ws1 = inputMessage.getData().getInt("WS1");

                        // The driver line is the name followed by its text. A null text blanks the
                        // line instead of printing "null".
                        if (driverText1 != null)
                            driverText1 = b.getString("Driver1") + driverText1;
                        else
                            driverText1 = "";
                        TextView tvDriver = (TextView) theFrame.findViewById(R.id.TextViewDriver);
                        tvDriver.setText(driverText1);

                        ImageView iBackground1 = (ImageView) theFrame.findViewById(R.id.ImageCANState1);
                        setCanStateIcon(iBackground1, ws1);
                        boolean dir2Active = inputMessage.getData().getBoolean("Driver2Active");
                        String bagde = inputMessage.getData().getString("Badge");
                        // The odometer comes from SettingsStore rather than from the Odometer
                        // value in the bundle.
                        theFrame.setOdometer(SettingsStore.getInstance().getKm() / 1000);
                        // A number plate longer than 2 characters is appended to the title only if
                        // the title has no '[' yet, so a truck name added in onCreate takes
                        // precedence and the plate is not appended twice.
                        if (bagde != null)
                        {
                            if (bagde.length() > 2)
                            {
                                String currentTitle = theFrame.getTitle().toString();
                                if (currentTitle.indexOf('[') < 0)
                                    theFrame.setTitle(currentTitle + " [" + bagde.trim() + ']');
                            }
                        }

                        TableRow tr = (TableRow) theFrame.findViewById(R.id.TR_Driver2);
                        // The second driver's row shows only when Driver2Active is true. Its
                        // work-state icon uses the same change check as driver 1.
                        if (!dir2Active)
                            tr.setVisibility(View.GONE);
                        else
                        {
                            int ws2 = inputMessage.getData().getInt("WS2");
                            driverText2 = b.getString("Driver2") + b.getString("Driver2Text");
                            tvDriver = (TextView) theFrame.findViewById(R.id.TextViewDriver2);
                            tr.setVisibility(View.VISIBLE);
                            tvDriver.setText(driverText2);
                            iBackground1 = (ImageView) theFrame.findViewById(R.id.ImageCANState2);
                            setCanStateIcon(iBackground1, ws2);
                        }

                        theFrame.showSpeed(inputMessage.getData().getInt("Speed"));
                    }
                    else
                    {

                        TextView tvDriver = (TextView) theFrame.findViewById(R.id.TextViewDriver);
                        tvDriver.setText("--:--:--");
                        ImageView iBackground1 = (ImageView) theFrame.findViewById(R.id.ImageCANState1);
                        iBackground1.setVisibility(View.GONE);
                        iBackground1 = (ImageView) theFrame.findViewById(R.id.ImageCANState2);
                        iBackground1.setVisibility(View.GONE);

                        tvDriver = (TextView) theFrame.findViewById(R.id.TextViewDriver2);
                        tvDriver.setText("--:--:--");
                        theFrame.speedView.setTextColor(Color.parseColor("#633e96"));
                        theFrame.speedView.setText("- km/h");
                        theFrame.kmView.setText("- km");
                    }

                }
                else if (msgType.equals("GPS"))
                {
                    int state = inputMessage.getData().getInt("Status");

                    TextView tvGPS = (TextView) theFrame.findViewById(R.id.TextViewGPS);
                    tvGPS.setText("GPS");
                    boolean momMode = AppSettings.momMode;

                    tvGPS.setBackgroundColor(Color.WHITE);
                    ImageView imgGPS = (ImageView) theFrame.findViewById(R.id.imageViewGPS);
                    // The icon turns on only for status 4 while LocationState reports GPS enabled.
                    // Every other combination shows it off.
                    if (state == 4 && LocationState.gpsEnabled)
                    {
                        imgGPS.setImageDrawable(imgGPS.getResources().getDrawable(R.drawable.gps_on));
                    }
                    else
                    {
                        imgGPS.setImageDrawable(imgGPS.getResources().getDrawable(R.drawable.gps_off));
                    }
                }
                else if (msgType.equals("TOAST"))
                {
                    Toast.makeText(theFrame.getApplicationContext(), inputMessage.getData().getString("Text"),
                            Toast.LENGTH_LONG).show();
                }
                else if (msgType.equals("IGN"))
                {
                    boolean state = inputMessage.getData().getBoolean("ISON");

                    TextView tvIGN = (TextView) theFrame.findViewById(R.id.TextViewIGN);

                    boolean momMode = AppSettings.momMode;

                    ImageView imgIGN = (ImageView) theFrame.findViewById(R.id.imageViewIGN);
                    if (state)
                        imgIGN.setImageDrawable(theFrame.getResources().getDrawable(R.drawable.ignition_on));
                    else
                        imgIGN.setImageDrawable(theFrame.getResources().getDrawable(R.drawable.ignition_off));
                }
                else if (msgType.equals("LOC"))
                {
                    // Location mode 1 treats every fix as GPS. Otherwise the provider decides:
                    // "gps" fixes go to updateGpsSpeed, and network or fused fixes show the
                    // accuracy.
                    if (AppSettings.getInstance().getLocationMode() == 1)
                        theFrame.updateGpsSpeed(inputMessage.getData().getFloat("Speed"), inputMessage.getData().getInt("SAT"));
                    else
                    {
                        String provider = inputMessage.getData().getString("PROVIDER");
                        if ("gps".equals(provider))
                            theFrame.updateGpsSpeed(inputMessage.getData().getFloat("Speed"), inputMessage.getData().getInt("SAT"));
                        else if ("network".equals(provider) || "fused".equals(provider))
                        {
                            float varianz = inputMessage.getData().getFloat("VAR");
                            TextView tvGPS = (TextView) theFrame.findViewById(R.id.TextViewGPS);
                            ImageView imgGPS = (ImageView) theFrame.findViewById(R.id.imageViewGPS);
                            imgGPS.setImageDrawable(imgGPS.getResources().getDrawable(R.drawable.gps_on));
                            if (AppSettings.getInstance().useCanData())
                                tvGPS.setText("POS");
                            else
                            {

                                // Without CAN, the accuracy is shown in whole km from 1000 m up
                                // and in metres below: 2500 m → "POS[2km]", 350.7 m → "POS[350m]".
                                // This truncates, whereas updateStatusIcons rounds 2500 to 3 km.
                                int iKm = (int) (varianz / 1000);
                                if (iKm > 0)
                                {
                                    tvGPS.setText("POS[" + iKm + "km]");

                                }
                                else
                                    tvGPS.setText("POS[" + (int) varianz + "m]");
                            }


                            if (MainFrame.this.positionReceiver != null)
                            {
                                // The accuracy in metres is scaled by ColorScaleDrawable before it
                                // is passed to the receiver.
                                int scaledPos = ColorScaleDrawable.scaleValue((int) varianz);
                                MainFrame.this.positionReceiver.setValue(scaledPos);
                            }
                        }
                    }
                }
                else if (msgType.equals("UVV"))
                {
                    // Asks the driver to check the container in a dialog activity. The container
                    // number is passed under both "Containernr" and "containernr".
                    String uvv = inputMessage.getData().getString("Containernr");
                    String text = "Containernr " + uvv
                            + " muss gepr\u00fcft werden!\r\nM\u00f6chten Sie die Pr\u00fcfung durchf\u00fchren?";
                    Intent intent = new Intent(theFrame.getApplicationContext(), DialogActivityUvvCheck.class);


                    intent.putExtra("Containernr", uvv);
                    intent.putExtra("Title", "Containerpr\u00fcfung!");
                    intent.putExtra("Text", text);
                    intent.putExtra("Button1", "OK");
                    intent.putExtra("Button2", "Ablehnen");
                    intent.putExtra("containernr", uvv);

                    theFrame.startActivity(intent);

                }
                else if (msgType.equals("SETKM"))
                {
                    theFrame.setOdometer(SettingsStore.getInstance().getKm() / 1000);
                }
                else if ("ANDROIDUPDATE".equals(msgType))
                {
                    // STATE true hides the button. onEvent sends false when the event data is
                    // Boolean.TRUE, so that event shows it; without the key, the default true
                    // hides it.
                    boolean readyForDownload = inputMessage.getData().getBoolean("STATE", true);
                    Button btnUpdate = (Button) theFrame.findViewById(R.id.buttonUpdate);
                    if (btnUpdate != null)
                    {
                        if (readyForDownload)
                            btnUpdate.setVisibility(View.GONE);
                        else
                            btnUpdate.setVisibility(View.VISIBLE);
                    }
                }
                else if (msgType.equals("SETLKWSTATUS"))
                {
                    // Displays the static count, which a caller sets before raising event 14, then
                    // runs the full badge update.
                    MainFrame.this.lkwStatusView.setText(String.valueOf(MainFrame.lkwStatusCount));
                    MainFrame.this.updateCounters();
                }
                else if (msgType.equals("DRIVERRECEIVED"))
                {
                    MainFrame.this.updateDriverProgress();
                }
                else if (msgType.equals("CheckSettingsAndApps"))
                {
                    MainFrame.this.log.logDebug("CheckSettingsAndApps delayed");
                    // This branch runs 15 s after the services started in onCreate.
                    new DeviceStatusReporter().send();
                }


            }
            catch (NullPointerException ex)
            {
                try
                {
                    theFrame.log.logDebugException("NPEx in handle Msg!", ex);
                }
                catch (Exception ex2)
                {
                }
            }
        }

        // The view's tag holds the last work state drawn, so an unchanged state does not set the
        // background again. Without a tag, 4 is assumed. States 3, 2, 1 and 0 map to drive, work,
        // available and sleep, and any other value gets the unknown icon. Example: first call with
        // 4 → nothing changes.
        private void setCanStateIcon(ImageView iBackground1, int ws1)
        {
            int iOldWs = 4;
            if (iBackground1 != null && iBackground1.getTag() != null)
                iOldWs = Integer.parseInt(iBackground1.getTag().toString());
            if (iOldWs != ws1)
            {
                int res = R.drawable.can_s_unknown;
                switch (ws1)
                {
                    case 3:
                        res = R.drawable.can_s_drive1;
                        break;
                    case 2:
                        res = R.drawable.can_s_work;
                        break;
                    case 1:
                        res = R.drawable.can_s_avail;
                        break;
                    case 0:
                        res = R.drawable.can_s_sleep;
                        break;
                }

                iBackground1.setBackgroundResource(res);
                iBackground1.setTag(ws1);
                iBackground1.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Non-null only while a login dialog is open. onNewIntent and onBarcodeScanned treat it as the
     * sign that NFC or scan input is a login, and loginDriver and the cancel button set it back to
     * null.
     */
    EditText personalNrInput;

    /**
     * Any earlier login dialog is dismissed first. With CSD login, a separate activity handles
     * login under request code 600 and the rest is skipped. With no drivers in the database, only
     * a message is shown, because nobody could be found.
     */
    public void showDriverLogin(boolean mainDriverLogin)
    {
        if (loginDialog != null)
            loginDialog.dismiss();
        if (instance == null)
        {
            instance = this;
            this.log.logWarning("MainFrame ist null!!");
        }
        mainDriver = mainDriverLogin;

        if (AppSettings.getInstance().useCsdLogin())
        {
            Intent intent = new Intent(this, CSDAnmeldedialog.class);

            this.startActivityForResult(intent, 600);
            return;
        }


        if (JobDatabase.countAllDrivers() == 0)
        {
            AppUtils.showMessage(R.string.KeineFahrer, MainFrame.this);

            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.PersonalnrEingeben);
        builder.setIcon(R.drawable.icon);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 100f;
        LinearLayout myLayout = new LinearLayout(this);
        personalNrInput = new EditText(this);
        personalNrInput.setContentDescription("editTextPersonalnr");
        myLayout.addView(personalNrInput, params);
        // If manual input is not allowed, the field has no key listener, so only scans or NFC fill
        // it, and the dialog has no OK button; loginDriver is then called only from onNewIntent or
        // onActivityResult.
        if (!AppSettings.getInstance().isManualDriverInputAllowed())
        {
            personalNrInput.setKeyListener(null);
            personalNrInput.setHint(R.string.nurScanNFC);
        }
        if (!AppSettings.getInstance().isManualDriverInputAllowed() || AppSettings.getInstance().isDriverCardScanEnabled())
            builder.setTitle(R.string.BitteAnmelden);

        // Scanner results come back as request code 100 for the driver or 101 for the codriver.
        // onActivityResult uses that code to pick the role.
        FormBuilder.addBarcodeScanner(this, myLayout, mainDriverLogin ? 100 : 101, R.string.ScanPersonalnummer);
        FormBuilder.addCodeScanButtonById(myLayout, mainDriverLogin ? 100 : 101, R.string.ScanPersonalnummer);
        builder.setView(myLayout);
        if (AppSettings.getInstance().isManualDriverInputAllowed())
        {
            builder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            String personalNr = personalNrInput.getText().toString().trim();
                            loginDriver(personalNr, mainDriverLogin);

                        }
                    });
        }
        builder.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (instance != null)
                    instance.personalNrInput = null;

            }
        });
        loginDialog = builder.create();
        // Only the cancel button closes the dialog, so personalNrInput is reset on every close
        // path that runs the handlers.
        loginDialog.setCanceledOnTouchOutside(false);
        try
        {
            loginDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        catch (Exception exx)
        {
            Crashlytics.logException(exx);
        }

        // AlertDialog creates its buttons in show, so the content descriptions can be set only
        // after this call.
        loginDialog.show();
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("btn_OK");
        loginDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription("btn_Abbrechen");
        personalNrInput.requestFocus();
    }

    /**
     * Removes the CR and LF that scanners or tags may append. A login is refused when, with
     * codriver login enabled, the ID already belongs to the other role. Example: codriver "4711"
     * logged in and "4711" entered for the driver → "already logged in" notice, nothing else
     * happens.
     */
    void loginDriver(String input, boolean mainDriverLogin)
    {
        input = input.replace("\n", "");
        input = input.replace("\r", "");

        if (loginDialog != null)
            loginDialog.dismiss();

        if (AppSettings.getInstance().isCodriverLoginEnabled())
        {
            if (mainDriverLogin)
            {
                if (AppUtils.getCodriverId().length() > 0
                        && AppUtils.getCodriverId().equals(input))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.FahrerIdSchonAngemeldet);
                    builder.setIcon(R.drawable.icon);
                    builder.setPositiveButton(R.string.OK, null);
                    AlertDialog infoDialog = builder.create();
                    infoDialog.show();
                    infoDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setContentDescription("btn_OK");

                    return;
                }

            }
            else
            {
                if (SettingsStore.getInstance().getDriverId().length() > 0 && SettingsStore.getInstance().getDriverId().equals(input))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.FahrerIdSchonAngemeldet);
                    builder.setIcon(R.drawable.icon);
                    builder.setPositiveButton(R.string.OK, null);
                    AlertDialog infoDialog = builder.create();
                    infoDialog.show();
                    infoDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setContentDescription("btn_OK");

                    return;
                }
            }
        }

        // long inputs may be a scanned driver card instead of a personnel number
        boolean driverBarcodeScanned = false;
        // With card scanning enabled, input over 10 characters is first treated as a card number
        // and replaced by the matching driver ID. A 10-character input is always treated as a
        // personnel number.
        if (AppSettings.getInstance().isDriverCardScanEnabled())
        {
            if (input.length() > 10)
            {
                String driverId = JobDatabase.getDriverId(input);
                if (driverId != null && driverId.length() > 0)
                {
                    driverBarcodeScanned = true;
                    input = driverId;
                }
            }
        }

        // An unknown ID leads to the not-found dialog. In both cases the dialog reference and the
        // input field are cleared, so later NFC or scan input is no longer taken as a login.
        String driverName = JobDatabase.getDriverName(input, (Activity) null);
        if (driverName != null)
            onDriverLoggedIn(driverName, input, driverBarcodeScanned, mainDriverLogin);
        else
        {
            log.logDebug("Fahrer nicht gefunden: " + input);
            showDriverNotFound();
        }
        if (instance != null)
        {
            instance.loginDialog = null;
        }
        personalNrInput = null;
    }

    /**
     * The departure check opens only with storage permission, mounted storage and an existing
     * checklist file in the storage root; it is "mom-Abfahrtskontrolle.xml" in mom mode. Otherwise
     * it is skipped silently, or with a warning when permission is missing.
     */
    void showAbfahrtskontrolle()
    {
        String name = "Abfahrtskontrolle.xml";
        if (AppSettings.momMode)
            name = "mom-" + name;


        if (!PermissionChecker.hasReadWritePermission())
        {
            log.logWarning("Kann Abfahrtskontrolle nicht anzeigen.");
            return;
        }
        File fileToLoad = new File(Environment.getExternalStorageDirectory(), name);
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {

            if (fileToLoad.exists())
            {
                Intent myIntent = new Intent(this, Abfahrtskontrolle.class);
                myIntent.putExtra("FAHRERANMELDUNG", true);
                startActivity(myIntent);
            }
        }
    }

    private void showDriverNotFound()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.FahrerNichtGefunden);
        builder.setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses the shared dialog field, so a dialog still showing is dismissed first.
     */
    private void showLoginRequired()
    {
        if (dialog != null)
            dialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.BitteAnmelden);
        builder.setIcon(R.drawable.icon);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });
        dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("btn_OK");
    }

    /**
     * If the main driver must enter an odometer reading, OK opens DialogOdometer (request 200,
     * Fahreranmeldung=false) and the logoff happens in onActivityResult after the entry.
     * Otherwise, or for the codriver, the logoff is immediate.
     */
    public void showDriverLogoff(final boolean mainDriver)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.FahrerAbmelden);
        builder.setIcon(R.drawable.icon);
        final MainFrame mainframe = MainFrame.this;
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (mainDriver)
                        {
                            if (AppSettings.getInstance().isOdometerRequired())
                            {
                                Intent intent = new Intent(mainframe, DialogOdometer.class);
                                intent.putExtra("Title", MainFrame.this.getResources()
                                        .getString(R.string.KilometerstandEingeben));
                                intent.putExtra("Text", "");
                                intent.putExtra("Button1", "OK");
                                intent.putExtra("TextBoxOn", "1");
                                intent.putExtra("Fahreranmeldung", false);
                                MainFrame.this.startActivityForResult(intent, 200);
                                return;

                            }
                        }
                        logoffDriver(mainDriver);
                    }
                });
        // The swap button appears only when AppUtils allows a swap. It saves both IDs first,
        // because logging off clears them, then logs both off and logs the former driver in as
        // codriver and the former codriver in as driver. The short sleeps between steps run on the
        // UI thread.
        if (AppUtils.isSwapPossible())
        {
            builder.setNeutralButton(R.string.Tauschen, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        final String driverId = SettingsStore.getInstance().getDriverId();
                        final String coDriverId = AppUtils.getCodriverId();
                        log.logDebug("Tausche");
                        logoffDriver(true);
                        log.logDebug("Logoffdriver");
                        Thread.sleep(10);
                        logoffDriver(false);
                        log.logDebug("LogoffCodriver");

                        Thread.sleep(10);

                        String name = JobDatabase.getDriverName(driverId, (Activity) null);
                        onDriverLoggedIn(name, driverId, false, false);
                        log.logDebug("LogOnCodriver");
                        Thread.sleep(10);

                        name = JobDatabase.getDriverName(coDriverId, (Activity) null);
                        onDriverLoggedIn(name, coDriverId, false, true);
                        log.logDebug("LogOndriver");

                    }
                    catch (Exception ex)
                    {
                        log.logDebugException("EX in Tausch", ex);
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.Abbrechen, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("btn_OK");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription("btn_Abbrechen");
    }

    /**
     * logDriver with code 1 logs the role off; onDriverLoggedIn uses 0 for login. The matching
     * spinner goes back to the red "please log in" item.
     */
    private void logoffDriver(boolean mainDriver)
    {
        AppUtils.logDriver(1, "", mainDriver, false, "");
        String[] items = new String[1];
        items[0] = getResources().getString(R.string.BitteAnmelden);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_red, items);

        if (mainDriver)
        {
            driverSpinner.setAdapter(adapter);
            log.logInfo("Fahrer abgemeldet");
        }
        else
        {
            codriverSpinner.setAdapter(adapter);
            log.logInfo("Beifahrer abgemeldet");
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the vehicle icon is registered with this listener. Request code 300 refreshes the
        // icon and the lists afterwards.
        if (v == vehicleIcon)
        {
            Intent intent = new Intent(this, Fahrzeuganmeldung.class);
            startActivityForResult(intent, 300);
        }
    }

    /**
     * Wraps a GPS status in a GPS message so that the icon is changed on the handler's thread.
     */
    private void sendGpsState(int msgID)
    {
        log.logInfo("CHANGESTATE::" + msgID);
        Message msg = messageHandler.obtainMessage();
        msg.obj = this;
        Bundle b = new Bundle();
        b.putString("TYPE", "GPS");
        b.putInt("Status", msgID);
        msg.setData(b);
        messageHandler.sendMessage(msg);
    }

    private void sendCanData(SatelliteData data)
    {

        // Times more than 600 apart mark the data as stale and send VALID=false. Example: canTime
        // 1000 and updateTime 1700 differ by 700 → stale.
        if (Math.abs(data.canTime - data.updateTime) > 600)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "CAN_DATA");
            b.putBoolean("VALID", false);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
        else
        {
            Message msg = messageHandler.obtainMessage();
            Bundle b = new Bundle();
            msg.obj = this;
            b.putString("TYPE", "CAN_DATA");
            b.putBoolean("VALID", true);
            // Prefers the resolved driver names and falls back to the raw driver fields.
            // storedFlag, storedText and storedKey travel as Driver2Active, Driver1Text and
            // Driver2Text.
            String fah1 = data.driver1Name != null ? data.driver1Name : data.driver1;
            String fah2 = data.driver2Name != null ? data.driver2Name : data.driver2;
            b.putString("Driver1", fah1);
            b.putString("Driver2", fah2);

            b.putInt("WS1", data.workState1);
            b.putInt("WS2", data.workState2);
            b.putInt("Speed", data.speed);
            b.putInt("Odometer", data.odometer);
            b.putString("Badge", data.numberPlate);
            b.putBoolean("Driver2Active", data.storedFlag);
            b.putString("Driver1Text", data.storedText);
            b.putString("Driver2Text", data.storedKey);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }

    }

    /**
     * Wraps the CAN state for the handler's CAN branch, where 40 is the on/off threshold.
     */
    private void sendCanStatus(int msgID)
    {
        Message msg = messageHandler.obtainMessage();
        msg.obj = this;
        Bundle b = new Bundle();
        b.putString("TYPE", "CAN");
        b.putInt("Status", msgID);
        msg.setData(b);
        messageHandler.sendMessage(msg);
    }

    /**
     * Without sender and message ID, which are passed on as null.
     */
    public static void notifyNewMessage(String message, boolean useRingtone)
    {
        notifyNewMessage(message, useRingtone, null, null);
    }

    /** Stores the text as JobDatabase.insertMessage does, shows the next unread message and rings. */
    public static void notifyNewMessage(String message, boolean useRingtone, String sender, String messageId)
    {
        try
        {
            JobDatabase.insertMessage(message, sender, messageId);
            Nachricht.showNextMessage((Activity) null);
            // A custom "aisSound.mp3" in the external storage root is played when storage
            // permission is granted, storage is mounted and the file exists. Every other case uses
            // the bundled sound. MediaPlayer.create returns null on failure, so start is guarded.
            if (useRingtone)
            {
                MediaPlayer mp = null;
                if (PermissionChecker.hasReadWritePermission())
                {
                    String ext = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(ext) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(ext))
                    {
                        File fileToLoad = new File(Environment.getExternalStorageDirectory(), "aisSound.mp3");
                        if (fileToLoad.exists())
                        {
                            Uri uri = Uri.fromFile(fileToLoad);
                            mp = MediaPlayer.create(GlobalApp.appContext, uri);
                        }
                        else
                        {
                            mp = MediaPlayer.create(GlobalApp.appContext, R.raw.sms);
                        }

                    }
                    else
                        mp = MediaPlayer.create(GlobalApp.appContext, R.raw.sms);
                }
                else
                    mp = MediaPlayer.create(GlobalApp.appContext, R.raw.sms);
                if (mp != null)
                    mp.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            ModuleManager.getInstance().createLogger("MainFrame::").logInfo(ex.toString());
        }
    }

    /**
     * The guard allows for the handler being null before it is initialized. The text ends up in
     * the INFO branch, which shows it only in display mode 2.
     */
    public void sendInfo(String message)
    {
        if (messageHandler != null)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "INFO");
            b.putString("Text", message);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Without storage permission nothing happens. If the "aisvideos" folder exists, its files are
     * offered as a chooser, and an empty folder shows nothing because the fallbacks below apply
     * only when the folder is missing. The fallbacks are the single help video, then the video
     * URL.
     */
    public void OnBtnHelp(View clickedView)
    {
        if (!PermissionChecker.hasReadWritePermission())
            return;
        File f = new File(Environment.getExternalStorageDirectory(), "aisvideos");
        if (f.exists() && f.isDirectory())
        {
            File[] videos = f.listFiles();
            List<CharSequence> fileList = new LinkedList<CharSequence>();
            for (File video : videos)
            {
                log.logDebug("Video: " + video.getAbsolutePath());
                fileList.add(video.getName());
            }
            if (fileList.size() > 0)
            {

                final CharSequence[] items = fileList.toArray(new CharSequence[fileList.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.VideoAbspielen);
                builder.setItems(items, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Choosing an entry closes and clears the shared dialog, then rebuilds the
                        // path from the folder and the chosen name for VideoFrame.
                        if (MainFrame.this.dialog != null)
                            MainFrame.this.dialog.dismiss();
                        MainFrame.this.dialog = null;
                        String value = items[which].toString();
                        File videos = new File(Environment.getExternalStorageDirectory(), "aisvideos");
                        File video = new File(videos.getAbsoluteFile(), value);
                        log.logDebug("Show Video: " + video.getName());
                        Intent myIntent = new Intent(MainFrame.this, VideoFrame.class);
                        myIntent.putExtra("File", video.getAbsolutePath());
                        startActivity(myIntent);
                    }
                });
                dialog = builder.create();
                dialog.show();
            }

        }
        else if (AppUtils.hasHelpVideo())
        {
            File video = new File(Environment.getExternalStorageDirectory(), AppUtils.getHelpVideoPath());
            Intent intent = new Intent(this, VideoFrame.class);
            intent.putExtra("File", video.getAbsolutePath());
            startActivity(intent);
        }
        else if (AppSettings.getInstance().hasVideoUrl())
            openVideoUrl();

    }

    /**
     * If no app can handle the URL, an info message appears instead of a crash.
     */
    protected void openVideoUrl()
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getInstance().getVideoUrl())));
        }
        catch (ActivityNotFoundException ex)
        {
            AppUtils.showMessage(R.string.YouTubeNichtInstalliert, this);
        }
    }

    /**
     * Runs for the event ids registered in onCreate. Each id turns into a handler message, or a
     * direct call that posts one, so no view is touched on the caller's thread. Nothing happens
     * while the handler is null.
     */
    @Override
    public void onEvent(Integer eventId, Object data)
    {
        if (messageHandler == null)
            return;
        if (eventId.intValue() == 2)
        {
            sendGpsState((Integer) data);
        }
        else if (eventId.intValue() == 5)
        {
            onConnectionStateChanged((ConnectionEnums.ConnectionState) data);
        }
        else if (eventId.intValue() == 1)
        {
            // A fix is passed as speed, satellites, accuracy and provider, so the handler doesn't
            // keep the GpsFix object.
            GpsFix fix = (GpsFix) data;

            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "LOC");
            b.putFloat("Speed", fix.getSpeed());
            b.putInt("SAT", fix.getSatellites());
            b.putFloat("VAR", fix.getAccuracy());
            b.putString("PROVIDER", fix.getProvider());
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
        else if (eventId.intValue() == 6)
        {
            // Event 6 carries an array of message number and status code.
            Object[] arr = (Object[]) data;
            onAuftragChanged((String) arr[0], (Integer) arr[1]);
        }
        else if (eventId.intValue() == 4)
        {
            onNewTextMessage();
        }
        else if (eventId.intValue() == 3)
        {
            sendCanStatus((Integer) data);
        }
        else if (eventId.intValue() == 8)
        {
            sendCanData((SatelliteData) data);
        }
        else if (eventId.intValue() == 9)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "IGN");
            b.putBoolean("ISON", (Boolean) data);
            msg.setData(b);
            messageHandler.sendMessage(msg);

        }
        else if (eventId.intValue() == 11)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "SETKM");
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
        else if (eventId.intValue() == 12)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "ANDROIDUPDATE");
            b.putBoolean("STATE", data == Boolean.TRUE ? false : true);
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
        else if (eventId.intValue() == 14)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "SETLKWSTATUS");
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
        else if (eventId.intValue() == 16)
        {
            Message msg = messageHandler.obtainMessage();
            msg.obj = this;
            Bundle b = new Bundle();
            b.putString("TYPE", "DRIVERRECEIVED");
            msg.setData(b);
            messageHandler.sendMessage(msg);
        }
    }


    /**
     * Only with tour end enabled, and only for jobs whose tourauftrag is 3, status 10020 is sent
     * with "TourEnde" in the gps field. The result is closed on both paths.
     */
    static void finishTourIfEnded(String messageNr)
    {

        if (!AppSettings.getInstance().isTourEndEnabled())
            return;
        final QueryResult result = JobDatabase.queryRaw("select TourAuftrag from Job where messagenummer = ? and tourauftrag = 3",
                new String[]{messageNr});
        if (result.moveToNext())
        {
            result.close();
            MainFrame.sendStatus(messageNr, 10020, "TourEnde");
        }
        else
            result.close();

    }


    /**
     * The item positions change with the enabled lists, so the click is matched by label text
     * rather than by index. Example: only unloading enabled → items are the job list and
     * unloading, and index 0 opens the job list.
     */
    public void showSelectionDialog()
    {


        List<CharSequence> options = new LinkedList<CharSequence>();
        final String beladungLabel = getResources().getString(R.string.Beladung) + " (" +
                String.valueOf(JobDatabase.countBeladungJobs()) + ')';
        // The loading and unloading counts are queried fresh, while the job list count uses the
        // field last set by a recount.
        final String auftragsListeLabel = getResources().getString(R.string.Auftragsliste) + " (" +
                String.valueOf(auftraegeCount) + ')';
        final String entladungLabel = getResources().getString(R.string.Entladung) + " (" +
                String.valueOf(JobDatabase.countEntladungJobs()) + ')';

        if (AppSettings.getInstance().isLoadingListEnabled())
            options.add(beladungLabel);
        options.add(auftragsListeLabel);
        if (AppSettings.getInstance().isUnloadingListEnabled())
            options.add(entladungLabel);

        final CharSequence[] items = options.toArray(new CharSequence[options.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (items[which].equals(beladungLabel))
                    MainFrame.openLoadingList(MainFrame.this);
                else if (items[which].equals(auftragsListeLabel))
                    GlobalApp.showAuftraege(MainFrame.this);
                else if (items[which].equals(entladungLabel))
                    MainFrame.openUnloadingList(MainFrame.this);
            }
        });
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Access check 0 guards the loading list, and openUnloadingList uses 2. A refused check
     * returns without opening anything.
     */
    public static void openLoadingList(Context context)
    {
        if (!AppUtils.checkAccess(0, context))
            return;

        Intent intent = new Intent(context, Auftragsliste.class);
        intent.putExtra("beladung", true);
        intent.putExtra("NeuerAuftrag", false);

        context.startActivity(intent);
    }

    public static void openUnloadingList(Context context)
    {
        if (!AppUtils.checkAccess(2, context))
            return;

        Intent intent = new Intent(context, Auftragsliste.class);
        intent.putExtra("entladung", true);
        intent.putExtra("NeuerAuftrag", false);


        context.startActivity(intent);
    }

    /**
     * The click is reported to the server. The installer starts only if a downloaded URI is known.
     */
    public void InstallUpdate(View view)
    {
        log.logDebug("ButtonInstallUpdate");
        MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "ButtonInstallUpdate clicked"));
        String uriString = AndroidUpdater.getDownloadedUri();
        if (uriString != null && uriString.length() > 0)
            AndroidUpdater.InstallUpdate(uriString, this);
    }

    /**
     * Redraws all status icons from stored state instead of events. A GPS fix is shown as live
     * only if it comes from "gps" and is under 5000 ms old. An older GPS fix or a fused fix leaves
     * the label and icon unchanged.
     */
    @SuppressLint("NewApi")
    void updateStatusIcons()
    {
        boolean momMode = AppSettings.momMode;
        GpsFix fix = SettingsStore.getInstance().getLastLocation();
        TextView tvGPS = (TextView) findViewById(R.id.TextViewGPS);

        tvGPS.setBackgroundColor(Color.WHITE);
        ImageView imgGPS = (ImageView) findViewById(R.id.imageViewGPS);

        if (fix != null)
        {
            if ("gps".equals(fix.getProvider()) && Math.abs(AppUtils.currentMillis() - fix.getTime()) < 5000)
            {
                tvGPS.setText("GPS");
                imgGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_on));
            }
            else if ("network".equals(fix.getProvider()))
            {
                float varianz = fix.getAccuracy();
                if (AppSettings.getInstance().useCanData())
                    tvGPS.setText("POS");
                else
                {

                    // Network accuracy from 1000 m up rounds to the nearest km and shows the icon
                    // off: 2500 → 3 km, 2499 → 2 km. Below 1000 m it shows metres with the icon
                    // on. With CAN data only "POS" is shown and the icon is left alone.
                    int iKm = (int) (varianz / 1000);
                    if (iKm > 0)
                    {
                        if ((int) varianz % 1000 > 499)
                            iKm += 1;
                        tvGPS.setText("POS[" + iKm + "km]");
                        imgGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_off));

                    }
                    else
                    {
                        tvGPS.setText("POS[" + (int) varianz + "m]");
                        imgGPS.setImageDrawable(getResources().getDrawable(R.drawable.gps_on));
                    }
                }

            }

        }

        TextView tvEsel = (TextView) findViewById(R.id.TextViewEsel);
        ConnectionEnums.ConnectionState conState = AisListener.getInstance().getConnectionState();
        String status = conState.toString();
        // LOGGED_IN and OPEN both show the server as connected here.
        if (ConnectionEnums.ConnectionState.LOGGED_IN.toString().equals(status))
        {
            momMode = AppSettings.momMode;

            ImageView ivEsel = (ImageView) findViewById(R.id.imageViewEsel);
            ivEsel.setImageDrawable(getResources().getDrawable(R.drawable.server_connection_on));

        }
        else if (ConnectionEnums.ConnectionState.OPEN.toString().equals(status))
        {
            momMode = AppSettings.momMode;
            ImageView ivEsel = (ImageView) findViewById(R.id.imageViewEsel);
            ivEsel.setImageDrawable(getResources().getDrawable(R.drawable.server_connection_on));
        }
        else
        {
            momMode = AppSettings.momMode;
            ImageView ivEsel = (ImageView) findViewById(R.id.imageViewEsel);
            ivEsel.setImageDrawable(getResources().getDrawable(R.drawable.server_connection_off));
        }
        momMode = AppSettings.momMode;

        ImageView imgIGN = (ImageView) findViewById(R.id.imageViewIGN);
        boolean ignState = SettingsStore.getInstance().isIgnition();
        if (ignState)
            imgIGN.setImageDrawable(getResources().getDrawable(R.drawable.ignition_on));
        else
            imgIGN.setImageDrawable(getResources().getDrawable(R.drawable.ignition_off));

        if (ModuleManager.getInstance().isCanAvailable() && AppSettings.getInstance().useCanData())
        {

            ImageView imgCAN = (ImageView) findViewById(R.id.imageViewCAN);
            int state;
            // Uses the same threshold of 40 as the CAN message branch, applied to the value
            // AisListener reports. Without CAN, the CAN section is hidden again.
            state = AisListener.getInstance().getLastSatelliteCount();

            int resource = state < 40 ? R.drawable.lkw_off : R.drawable.lkw_on;
            imgCAN.setImageDrawable(getResources().getDrawable(resource));
            int iKm = SettingsStore.getInstance().getKm() / 1000;
            kmView.setText(Integer.toString(iKm) + " km");
        }
        else
        {

            TableLayout tl = (TableLayout) findViewById(R.id.TL_CAN);
            tl.setVisibility(View.GONE);
            TextView tvCAN = (TextView) findViewById(R.id.TextViewCAN);
            tvCAN.setVisibility(View.GONE);
            RelativeLayout rlCAN = (RelativeLayout) findViewById(R.id.RelativeLayoutCAN);
            rlCAN.setVisibility(View.GONE);
        }
    }

    public void onDriverSelected(String selectedDriver)
    {
        AppSettings.getInstance().isClearPendingOnDriverChange();
    }

    /**
     * Logs the driver in with code 0 and shows the name in the spinner for that role. The steps
     * that follow apply only to the main driver: list reload with a server session, odometer
     * entry, auto-set truck statuses, departure check and job request.
     */
    public void onDriverLoggedIn(String driverName, String driverId, boolean isTachokarte, boolean mainDriver)
    {
        AppUtils.logDriver(0, driverId, mainDriver, isTachokarte, driverName);
        String[] items = new String[1];

        items[0] = driverName;
        if (mainDriver)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_center, items);
            driverSpinner.setAdapter(adapter);
        }
        else
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_center, items);
            codriverSpinner.setAdapter(adapter);
        }

        if (MessageSender.isLoggedIn()
                && mainDriver)
            reloadLists();

        if (AppSettings.getInstance().isOdometerRequired())
        {

            if (mainDriver)
            {
                // Request 200 with Fahreranmeldung=true makes onActivityResult send the $AISSKM km
                // message instead of logging off.
                Intent intent = new Intent(this, DialogOdometer.class);
                intent.putExtra("Title", getResources().getString(R.string.BitteKilometerEingeben));
                intent.putExtra("Text", "");
                intent.putExtra("Button1", getResources().getString(R.string.OK));
                intent.putExtra("TextBoxOn", "1");
                intent.putExtra("DriverName", driverName);
                intent.putExtra("DriverId", driverId);
                intent.putExtra("Fahreranmeldung", true);
                startActivityForResult(intent, 200);
            }
        }

        // The "checklkwstateonlogin" setting is inserted as-is into the SQL IN list. Statuses
        // already set ask whether they are still valid; statuses not set are set now with the
        // current date and their start is sent.
        String statusIds = AppSettings.getInstance().getValue("checklkwstateonlogin");

        if (mainDriver)
        {
            if (statusIds != null && statusIds.length() > 0)
            {
                String statusIdsParsed = statusIds;
                final QueryResult result = JobDatabase.rawQuery2(
                        "Select id, svText, statusgesetzt, datum, needStatusText FROM LKWStatus WHERE  ID IN(" + statusIdsParsed + ")");
                if (result.moveToFirst())
                {
                    do
                    {
                        int statusgesetzt = result.getIntAt(2);
                        String statusText = result.getStringAt(1);
                        int statusID = result.getIntAt(0);
                        String datum = result.getStringAt(3);
                        int removeStatus = result.getIntAt(4);
                        log.logDebug("Status gefunden:" + statusText + " NSTXT:" + removeStatus +
                                " statusid:" + statusID + " gesetzt:" + statusgesetzt + " Datum" + datum);
                        if (statusgesetzt == 1)
                        {
                            try
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                String message = getString(R.string.StatusOffenTitel);
                                message = message.replace("@status@", statusText);
                                // The stored date is parsed with DateFormatter2 and shown with
                                // TimeFormatter. If parsing fails, the catch below logs it and no
                                // dialog appears for that status.
                                datum = AppUtils.TimeFormatter.format(AppUtils.DateFormatter2.parse(datum));
                                message = message.replace("@datum@", datum);
                                builder.setTitle(R.string.Status);
                                builder.setMessage(message);
                                builder.setIcon(R.drawable.icon);
                                builder.setPositiveButton(R.string.Ja,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id)
                                            {

                                            }
                                        });
                                final String st = statusText;
                                final int sid = statusID;
                                // Answering "no" means the status is no longer valid. It is closed
                                // (flag 0) and started again (flag 1) with the same timestamp, and
                                // the stored date is updated. "Yes" changes nothing.
                                builder.setNegativeButton(R.string.Nein,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                Date date = new Date();

                                                // close the open status and start it again right away
                                                StringBuilder b = new StringBuilder();
                                                b.append("$AISLSM#0000#");
                                                b.append(st);
                                                b.append('#');
                                                b.append(sid);
                                                b.append('#');
                                                b.append(AppUtils.DateFormatter2.format(date));
                                                b.append('#');
                                                b.append("0");
                                                b.append('#');
                                                String command = b.toString();
                                                Message2 message = MessageFactory.getInstance().buildMessage(command);
                                                MessageQueue.getInstance().enqueue(message);
                                                log.logDebug("Status automatisch geschlossen:" + st);

                                                b.setLength(0);
                                                command = b.append("$AISLSM#0000#").append(st)
                                                        .append('#').append(sid).append('#')
                                                        .append(AppUtils.DateFormatter2.format(date))
                                                        .append('#').append("1").append('#').toString();
                                                message = MessageFactory.getInstance().buildMessage(command);
                                                MessageQueue.getInstance().enqueue(message);
                                                log.logDebug("Status automatisch gestartet:" + st);
                                                JobDatabase
                                                        .execSql("update LKWStatus set datum = '" + AppUtils.DateFormatter2.format(date) + "' where id = " +
                                                                String.valueOf(sid));
                                            }

                                        });
                                statusDialog = builder.create();
                                statusDialog.show();
                                statusDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setContentDescription("btn_OK");
                                statusDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                        .setContentDescription("btn_Abbrechen");
                            }
                            catch (Exception ex)
                            {
                                log.logDebugException("EX in ShowDingeling", ex);
                            }
                        }
                        else
                        {
                            JobDatabase
                                    .execSql("update LKWStatus set statusgesetzt = 1, datum = '" + AppUtils.DateFormatter2.format(new Date())
                                            + "' where id = " + String.valueOf(statusID));
                            Date date = new Date();
                            String dateString = AppUtils.DateFormatter2.format(date);
                            Message2 message = MessageFactory.getInstance().buildMessage("$AISLSM#0000#" + statusText + '#' + statusID + '#' + dateString + "#1#");
                            MessageQueue.getInstance().enqueue(message);
                            log.logDebug("LKWStatus " + statusText + " automatisch gesetzt!");

                        }

                    }
                    while (result.moveToNext());
                    // The badge is refreshed from the database after the loop, since statuses may
                    // have been set above.
                    lkwStatusView.setText(String.valueOf(JobDatabase.countStatusSetRows(this)));
                }
                result.close();
            }
            log.logDebug("Fahreranmeldung Abfahrtskontrolle gestartet");
            showAbfahrtskontrolle();

            onDriverSelected(driverId);
            // Request mode 1 sends the driver name, 2 the driver ID, and other positive values an
            // empty field in the $REQJOB message.
            if (AppSettings.getInstance().getRequestJobOnLogin() > 0)
            {
                String requestParam = "";
                if (AppSettings.getInstance().getRequestJobOnLogin() == 1)
                    requestParam = driverName;
                else if (AppSettings.getInstance().getRequestJobOnLogin() == 2)
                    requestParam = driverId;
                requestParam = AppUtils.getInstance().getMessagePrefix() + "$REQJOB#" + requestParam + '#';

                final DataMessage m = new DataMessage(requestParam);
                MessageQueue.getInstance().enqueue(m);
            }


        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onNewIntent(Intent intent)
    {
        String action = intent.getAction();
        Log.w("AMS", "ACTION:" + action);
        // Every non-MAIN intent is treated as a possible NFC tag. A pending login dialog logs in
        // the role it was opened for with the field's text, even when the tag yields nothing.
        if (!Intent.ACTION_MAIN.equals(action))
        {
            String someText = NfcHelper.readTagFromIntent(intent, action);

            if (someText.length() > 0)
            {
                if (personalNrInput != null)
                    personalNrInput.setText(someText);
            }
            if (personalNrInput != null)
                loginDriver(personalNrInput.getText().toString(), mainDriver);
        }
    }

    /**
     * While a login dialog is open, a scan counts as a login for the role that dialog is for.
     * Otherwise it is a job scan, which needs a driver login when driver login is enabled.
     */
    @Override
    public void onBarcodeScanned(String scannedValue)
    {
        if (instance != null && instance.personalNrInput != null)
        {
            if (AppSettings.getInstance().isTrimBarcodes())
            {
                scannedValue = scannedValue.trim();
            }
            instance.loginDriver(scannedValue, mainDriver);
            return;
        }
        else
        {
            if (!AppSettings.getInstance().isDriverLoginEnabled() || GlobalApp.isLoggedIn())
                scanBarcode(scannedValue, this, true, false);
            else
                showLoginRequired();
        }

    }

    /**
     * Returns the matching job's message number or "". It returns "" early when the app isn't
     * ready, a truck-status barcode was handled, or access check 1 fails. The barcode is trimmed
     * and converted first, and the conversion logs both values.
     */
    public static String scanBarcode(String scannedValue, Activity activity, boolean switchToList, boolean onlyPending)
    {
        if (!GlobalApp.isAppReady())
        {
            Log.d("Barcode", "Barcode scannen noch nicht möglich!");
            return "";
        }
        if (AppSettings.getInstance().isTrimBarcodes())
            scannedValue = scannedValue.trim();

        if (AppSettings.getInstance().isFedexBarcodeConversion())
        {
            String org = scannedValue;
            scannedValue = BarcodeUtil.convertFedexBarcode(scannedValue);
            ModuleManager.getInstance().getDataStore().info("AMS", String.format("FEDEx :%s Org:%s", scannedValue, org));

        }

        Log.d("Barcode", scannedValue);

        if (LKWStatus.handleBarcode(scannedValue))
            return "";

        if (!AppUtils.checkAccess(1, activity))
            return "";

        try
        {
            // First lookup: a colli barcode on a not-yet-loaded job. Without onlyPending the job
            // must also not be unloaded. Only the first row counts. An exception in this query
            // falls through to the order-number lookup below.
            String selection = "SELECT  job.MessageNummer, job.typ FROM Colli INNER JOIN Sendungen ON " +
                    "Colli.SendungsId = Sendungen.SendungsId " +
                    "INNER JOIN job ON Sendungen.MessageNummer = job.MessageNummer where colli.barcode = ? and beladung is null ";

            if (!onlyPending)
                selection += " and entladung is null";
            final QueryResult result = JobDatabase.queryRaw(
                    selection, new String[]{scannedValue});


            if (result.moveToFirst())
            {
                String nr = result.getStringAt(result.getColumnIndex("MessageNummer"));
                result.getIntAt(result.getColumnIndex("typ"));
                Log.d("AMS", "Auftrag gescannt: " + nr);
                // Details open only for a list switch outside onlyPending mode. The colli path
                // passes the scanned barcode, the order-number path null.
                if (switchToList && !onlyPending)
                    Auftragsliste.openDetails(nr, false, scannedValue, false, false);
                return nr;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Second lookup by order number (ANR) with the same loaded/unloaded rules. A miss shows
        // "job not found" and plays the critical sound.
        String selection = "select * from job where ANR = ? ";
        if (!onlyPending)
            selection += " and entladung is null ";
        selection += " and beladung is null";
        final QueryResult result = JobDatabase.queryRaw(
                selection, new String[]{scannedValue});
        if (result.moveToFirst())
        {
            String nr = result.getStringAt(result.getColumnIndex("MessageNummer"));
            result.getIntAt(result.getColumnIndex("typ"));
            Log.d("AMS", "Auftrag gescannt: " + nr);
            if (switchToList && !onlyPending)
                Auftragsliste.openDetails(nr, false, null, false, false);

            return nr;
        }

        AppUtils.showMessage(R.string.AuftragNichtGefunden, activity);
        AppUtils.playSound(R.raw.critical);
        return "";
    }

    void reloadLists()
    {
        // As after a confirmed message, the next unread one is read aloud without delay.
        Nachricht.speechDelay = 0;
        // Then the job counts and the job list are refreshed for this activity.
        Nachricht.showNextMessage(this);
        Auftraege.reloadCounts(this);
        Auftraege.reload(this);
    }

    /**
     * Shows the icon matching the stored vehicle-login state. Called in onCreate and after the
     * vehicle-login activity returns.
     */
    public void updateVehicleIcon()
    {
        if (AppSettings.getInstance().isVehicleLoggedIn())
            vehicleIcon.setImageDrawable(getResources().getDrawable(R.drawable.fahrzeuganmeldung));
        else
            vehicleIcon.setImageDrawable(getResources().getDrawable(R.drawable.fahrzeuganmeldungoff));
    }

    /**
     * Locale is applied first so this screen keeps the chosen language after any returning
     * activity. Codes: 100/101 driver or codriver scan, 200 odometer, 300 vehicle login, 400 job
     * scan, 500 cancel → exit, 4999 update result, 600 CSD login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        applyLocale(this);
        if (resultCode == RESULT_OK && (requestCode == 100 || requestCode == 101))
        {
            // A scan result also ends the login dialog. The role is chosen by request code: 100 is
            // the driver, 101 the codriver.
            String someText = data.getStringExtra("SCAN_RESULT");
            if (AppSettings.getInstance().isTrimBarcodes())
                someText = someText.trim();
            if (requestCode == 100)
            {
                if (personalNrInput != null)
                {
                    personalNrInput.setText(someText);
                }
            }
            else
            {
                if (personalNrInput != null)
                    personalNrInput.setText(someText);
            }
            if (loginDialog != null)
                loginDialog.dismiss();
            loginDialog = null;
            loginDriver(someText, requestCode == 100);
        }
        if (resultCode == RESULT_OK && requestCode == 200)
        {
            int iKm = SettingsStore.getInstance().getKm() / 1000;
            log.logDebug("Kilometerstand gesetzt:" + iKm);
            setOdometer(iKm);
            // After a login the km reading goes to the server as $AISSKM with the session ID. From
            // the logoff dialog, entering the km completes the main driver's logoff.
            if (data.getExtras().getBoolean("Fahreranmeldung"))
            {
                Message2 msg = MessageFactory.getInstance().buildMessage("$AISSKM#" + SettingsStore.getInstance().getKm() / 1000 + '#' + AppUtils.getInstance().getSessionId() + '#');
                MessageQueue.getInstance().enqueue(msg);
            }
            else
            {
                logoffDriver(true);

            }
        }
        else if (requestCode == 300)
        {
            updateVehicleIcon();
            if (MessageSender.isLoggedIn())
                reloadLists();
        }
        if (resultCode == RESULT_OK && requestCode == 400)
        {
            String scannedValue = data.getStringExtra("SCAN_RESULT");
            log.logInfo("Auftrag " + scannedValue + " gescannt!");
            if (AppSettings.getInstance().isTrimBarcodes())
                scannedValue = scannedValue.trim();
            // The barcode is trimmed and converted, then passed to onBarcodeScanned, which also
            // handles a pending login dialog.
            if (AppSettings.getInstance().isFedexBarcodeConversion())
                scannedValue = BarcodeUtil.convertFedexBarcode(scannedValue);
            onBarcodeScanned(scannedValue);
        }
        if (resultCode == RESULT_CANCELED && requestCode == 500)
        {
            this.finish();
            exitApp(false);
        }
        else if (requestCode == 4999)
        {
            // The outcome of the update installer is reported to the server in both cases.
            if (resultCode == RESULT_OK)
            {
                log.logDebug("Update wurde durchgeführt.");
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "Update wurde durchgeführt."));
            }
            else
            {
                log.logDebug("Update wurde NICHT durchgeführt!!!");
                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildRawTextMessage("Service", "Update wurde NICHT durchgeführt!!!"));
            }
        }
        if (requestCode == 600 && resultCode == RESULT_OK)
        {
            String fahrerID = data.getStringExtra("driverID");
            // The returned driverID extra is passed as the display name, and the ID argument is a
            // fixed "1".
            onDriverLoggedIn(fahrerID, "1", false, true);
        }
    }
}
