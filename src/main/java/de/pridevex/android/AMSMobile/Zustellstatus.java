/*
 * Runs the screen on which a driver sets the pickup or delivery status of one job, optionally
 * together with grouped jobs at the same address, and sends the result to the server. onCreate
 * reads the job row from JobDatabase, fills the address, shipment, colli, load carrier, signature
 * and note sections, and loads the allowed statuses into the static statusIds and statusTexts
 * arrays. It may also ask about a stored arrival or start time. The OK button runs a fixed chain:
 * checkPaymentBeforeSubmit, validateAndSubmit, checkSignatureAndSubmit, submitStatus and
 * sendAllStatusData, which queues arrival, start, end, signature and colli messages for the main
 * job and each grouped job, then sets or deletes the jobs. The activity's own intent extras hold
 * the shared state: statusid, status, WBID, entladebegin, quittungsdatum and the grouped job list
 * are written by one step, read by later ones and survive recreation, while sub-screens report
 * back through onActivityResult keyed by request code.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import android.util.Base64;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.can.CanBusThread;
import ais.can.CanState;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.MessageSender;
import ais.outbound.StatusListener;
import app.message.DataMessage;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.location.TripTracker;
import ais.log.Logger;
import ais.report.ReportPrinter;
import ais.report.ReportPrinter2;
import app.tools.AisListener;
import app.tools.BaracodaSession;
import app.tools.BarcodeUtil;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.UriCallback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class Zustellstatus extends AppCompatActivity implements StatusListener, AisListener.EventCallback, UriCallback, ConnectionHelper, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Logger shared by every instance of the screen; its tag prefixes all log lines written here.
     */
    static Logger log = ModuleManager.getInstance().createLogger("Zustellstatus::");
    /**
     * Message number whose cash-on-delivery popup was last confirmed. loadJobData skips the popup
     * while it matches, so rotating or reopening the same job does not show it again.
     * onBackPressed and resetState clear it.
     */
    static String lastPopupMsgNo = "";
    /**
     * Status ids of the choosable statuses, index-aligned with statusTexts. They are static, so
     * the latest loadStatusOptions or handleStatusExtras call overwrites them for every instance.
     * setStatusIndex and selectStatusById read both arrays by the same index.
     */
    static int[] statusIds;
    static String[] statusTexts;
    /**
     * Worker thread that builds and prints the report, started by OnBtnShare.
     */
    static Thread shareThread;
    /**
     * Photo target set by startFotoCapture and read by sendPictureToServer once the camera
     * returns. It is static, so it survives the activity being recreated while the camera is in
     * front.
     */
    static Uri fotoUri = null;
    /**
     * Gate for cleanReportFiles: the sweep runs only while this is true. OnBtnShare sets it true
     * when a report is started, and a sweep that throws nothing sets it false.
     */
    static boolean reportCleanupPending = true;
    /**
     * getEffectiveType maps type 30 to 20 on the secondary side and to 10 otherwise; 10 and 20 are
     * the single-sided types. schadensfotoNeeded and schadensfotoCount track required and taken
     * damage photos for the chosen status. colliExpected stays -1 until onCreate or
     * updateColliViews sets it.
     */
    int auftragTyp, jobStatusId = 0, sourceTypId = 0, defaultStatusId, schadensfotoNeeded = 0, schadensfotoCount = 0, quittungMode = 1, posId = -1, druckpflicht = 0, colliExpected = -1;
    TableLayout sendungenTable, sammelTable, ladehilfsmittelTable;
    ArrayList<EditText> zusatzFields;
    /**
     * First and second signature stores, both keyed by the message number. onActivityResult
     * replaces them with stores named by the signature screen.
     */
    SignatureStore signatureStore, signatureStore2;
    Spinner statusSpinner, spinnerWb;
    private int hinweisCount;
    /**
     * messageNo is the key of the job row and of every message sent. wbFilterCsv is the flag list
     * tested by hasFlag. a_workflow and e_workflow are comma lists of status numbers for the two
     * sides, and are null when the job has none.
     */
    String messageNo, wbFilterCsv, a_workflow, e_workflow, auftragsNr;
    /**
     * While the address-distance question is pending, the start-time update is parked here and run
     * only if the driver answers Yes.
     */
    String nameSuggestion, pendingEntladebeginnSql, defaultStatusText;
    Object[] pendingEntladebeginnArgs;
    /**
     * positionCheckedText goes in front of the additional status text in the signature message.
     * filterSql, sammelPlz and sammelStreet describe the grouped-job search and are handed to
     * ScanColli.
     */
    String positionCheckedText = null, filterSql = "", sammelPlz = "", sammelStreet = "";
    String entladebeginnText, startDatumText;
    Button btnOk;
    ImageButton btnFoto, btnAddSammelzustellung, btnShare;
    ImageView ivSignature, ivSignature2;
    CheckBox cbQuittiert;
    boolean showSignatureArea, isSecondaryType, showSammelzustellung, beladung, entladung, quittungFotoHidden;
    /**
     * finishedWithoutCheck keeps a status chosen through the finish path from being replaced by a
     * default in sendSignatureDataWithStatus. druckDone lets validateAndSubmit pass the print
     * obligation.
     */
    boolean finishedWithoutCheck = false, positionChecked = false, hinweisViewed = false, abgeholtMode = false, quittungFotoNeeded = false, auftragFotoNeeded = false, signatureMandatory = false, receiverNameRequired = false, druckDone = false;
    boolean schadensfotoDone = false, colliHintShown = false, ankunftManual = false, fotoPending = false, zusatzSkipped = false, showDateTimePicker = false;
    /**
     * colliCount is the number of colli rows shown. colliScanned holds the table builder's
     * missingCount, and the status picker is enabled only while the two are equal.
     */
    int colliCount = 0, colliScanned = 0;
    RelativeLayout rrSammelzustellung;
    LinearLayout layoutLadehilfsmittel, layoutZusatzerfassung, layoutColliHead, layoutColli, layoutHinweistexte;
    TextView tvLadehilfsmittel, tvZusatzerfassung, tvName, tvStreet, tvCity, tvAuftragsNr, tvColli, tvHinweistexte, tvAnkunftszeit, tvBearbeitungszeit;
    AutoCompleteTextView nameInput;
    EditText zusatzStatusInput;
    LoadCarrierView loadCarrierView;
    /**
     * Note popups shown by showHinweistexte, kept so onDestroy can dismiss them.
     */
    List<AlertDialog> hinweisDialogs = null;
    TextView hostIdLabel, agnLabel, agnInfoView;
    LinearLayout hostIdLayout, agnLayout;
    /**
     * currentDialog is the one dialog most steps dismiss before opening another. pendingDialog
     * holds the address-distance question until onCreate has built the rest of the screen.
     */
    AlertDialog currentDialog, pendingDialog = null;
    /**
     * Bitmap reference handed to the report builder in printReport and recycled in onDestroy.
     */
    WeakReference<Bitmap> cachedBitmap;
    String cityName, postalCode;
    /**
     * sammelMsgNos lists the grouped jobs ticked by the driver. specialMsgNos lists grouped
     * candidates whose status column is 30; sendAllStatusData passes that membership to
     * setAbgeholtStatus as its special flag.
     */
    ArrayList<String> sammelMsgNos, specialMsgNos;
    /**
     * Last status group passed to loadStatusOptions.
     */
    int workflowType1 = 0;
    /**
     * Amount still to be paid: the total minus successful payments. At 0 the payment button is
     * disabled, and checkPaymentBeforeSubmit goes straight to validation.
     */
    double restBetrag = 0.0;
    /**
     * Timer parts for the processing-time display in arrival mode 3. onDestroy clears all three so
     * the runnable stops rescheduling itself.
     */
    Handler ankunftHandler = null;
    Runnable ankunftRunnable = null;
    boolean ankunftActive = false;

    /**
     * Builds the screen for the job named in the intent extras, and setup order matters: status
     * options need the workflows read from the job row, and the start-time question needs the
     * status and arrival time already on screen. The try block wraps nearly everything. Any
     * exception, including the one thrown on purpose by handleStatusExtras or loadStatusOptions
     * for an incomplete configuration, is logged to Crashlytics and ends the remaining setup. The
     * title and payment code after the block still run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try {
            // The locale is applied before super.onCreate so inflated layouts and strings use it.
            MainFrame.applyLocale(this);
            // Window features must be requested before the content is set, so this comes before
            // setContentView.
            if (GlobalApp.isSmallScreen()) requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.zustellstatus);
            hostIdDialog = null;
            // Screens whose long side is at most 320 pixels get the configured item text size on
            // every label.
            if (GlobalApp.getLongSide() <= 320) applyTextSizesToViews();

            // Restores whether the arrival time was set by hand; sendAllStatusData sends a manual
            // arrival message only in that case.
            if (savedInstanceState != null)
                ankunftManual = savedInstanceState.getInt("iAnkzeitManuell") == 1 ? true : false;

            // Arrival mode 0 hides the arrival rows. Mode 3 also shows the processing time, kept
            // current by a one-minute timer. Other modes show the arrival only.
            int iankzeit = AppSettings.getInstance().getAnkunftszeitMode();
            if (iankzeit == 0) {
                findViewById(R.id.LinearLayoutAnkunftszeitHead).setVisibility(View.GONE);
                findViewById(R.id.LinearLayoutAnkunftszeit).setVisibility(View.GONE);
            }
            if (iankzeit != 3) {
                findViewById(R.id.LinearLayoutBearbeitungszeitHead).setVisibility(View.GONE);
                findViewById(R.id.LinearLayoutBearbeitungszeit).setVisibility(View.GONE);
            } else {
                // The null check keeps a second timer from being started on the same instance.
                if (ankunftHandler == null) {
                    ankunftActive = true;
                    // refreshes the processing time once per minute
                    ankunftRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reschedules itself every 60 seconds until onDestroy
                            // clears ankunftActive and the handler. Only a stored HH:mm value of
                            // five characters is recomputed.
                            if (ankunftActive && ankunftHandler != null) {
                                final String AnkunftZeit = ((TextView) findViewById(R.id.TextViewAnkunftszeit)).getText().toString();
                                if (AnkunftZeit.length() == 5) updateBearbeitungszeit(AnkunftZeit);
                                // The delay is fixed at 60000 ms from the last run, so the display
                                // follows the minute only roughly, not on the minute boundary.
                                ankunftHandler.postDelayed(ankunftRunnable, 60000);
                            }
                        }
                    };
                    // The handler is created on the UI thread, so the runnable runs there and may
                    // touch views.
                    ankunftHandler = new Handler();
                    ankunftHandler.postDelayed(ankunftRunnable, 60000);
                }
            }

            // statusHelper stays null until onResume registers this instance.
            AisListener.getInstance().statusHelper = null;

            log.logWarning("onCreate");
            // Keeps note popups from being shown again after rotation.
            if (savedInstanceState != null) hinweisViewed = savedInstanceState.getBoolean("bHinweistextPopupViewed", false);

            setTitle(R.string.Auftrag);
            ((TextView) findViewById(R.id.TextViewWB)).setText(AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
            // Registers for event 13, which onEvent turns into a refresh of the load carriers.
            AisListener.getInstance().addListener(this, 13);
            tvZusatzerfassung = (TextView) findViewById(R.id.TextViewZusatzerfassung);
            layoutZusatzerfassung = (LinearLayout) findViewById(R.id.LinearLayoutZusatzerfassung);
            layoutHinweistexte = (LinearLayout) findViewById(R.id.LinearLayoutHinweistexte);
            layoutColli = (LinearLayout) findViewById(R.id.LinearLayoutColli);
            layoutColliHead = (LinearLayout) findViewById(R.id.LinearLayoutColliHead);
            tvAnkunftszeit = (TextView) findViewById(R.id.TextViewAnkunftszeit);
            tvBearbeitungszeit = (TextView) findViewById(R.id.TextViewBearbeitungszeit);
            sammelTable = (TableLayout) findViewById(R.id.tableLayoutSammelzustellung);
            rrSammelzustellung = (RelativeLayout) findViewById(R.id.rrSammelzustellung);
            btnAddSammelzustellung = (ImageButton) findViewById(R.id.imageButtonAddSammelzustellung);
            cbQuittiert = (CheckBox) findViewById(R.id.CheckBoxLadehilfsmittelQuittiert);
            cbQuittiert.setText(AppSettings.getInstance().getText(R.string.LadehilfsmittelQuittiert, "CheckboxLadehilfsmittelQuittiert"));
            // Toggling the carrier confirmation clears both signatures, since they were given for
            // the old state.
            cbQuittiert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    refreshSignatures();
                }
            });
            tvLadehilfsmittel = (TextView) findViewById(R.id.TextViewLadehilfsmittel);
            tvLadehilfsmittel.setText(AppSettings.getInstance().getText(R.string.Ladehilfsmittel, "GroupLadehilfsmittel"));
            nameInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewName);
            spinnerWb = (Spinner) findViewById(R.id.SpinnerWBBarcode);
            spinnerWb.setContentDescription("sp_WBBarcode");
            agnLabel = (TextView) findViewById(R.id.TextViewAGN);
            agnLayout = (LinearLayout) findViewById(R.id.LinearLayoutAGN);
            agnInfoView = (TextView) findViewById(R.id.TextViewaAGNInfo);
            // The custom swap-body picker is wired only when swap bodies exist; otherwise the
            // spinner keeps what setupWechselbruecke put there.
            if (JobDatabase.getWechselbruecken().length > 0) {
                spinnerWb.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View v, MotionEvent event) {
                        // Only the finger lift opens the picker, and returning true for every
                        // event keeps the spinner's own dropdown from opening.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            // show dialog here
                            AlertDialog.Builder builder = new AlertDialog.Builder(Zustellstatus.this);
                            ArrayList<String> listStrings = new ArrayList<String>();
                            final String[] wbstrings = JobDatabase.getWechselbruecken();
                            boolean showBoth = false;
                            // Null entries are dropped, so the dialog's item indexes count only
                            // the non-null swap bodies.
                            for (String s : wbstrings
                                 ) {
                                if (s != null) listStrings.add(s);
                            };
                            // With exactly two swap bodies, a third entry lets the driver pick
                            // both. For example, A and B give the list A, B and the label for
                            // both.
                            if (listStrings.size() == 2)
                            {
                                listStrings.add("#");
                                showBoth = true;
                            }
                            if (showBoth)
                            {
                                // The third entry's text comes from the resource, with "Beide"
                                // when that text is empty.
                                listStrings.set(listStrings.size() - 1, getResources().getString(R.string.beide));
                                if (listStrings.get(listStrings.size() - 1) == null || listStrings.get(listStrings.size() - 1).length() == 0)
                                {listStrings.set(listStrings.size() - 1, "Beide");}

                            }
                            builder.setTitle(AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
                            // The tapped index in the click handler is an index into this array.
                            final CharSequence[] dialogList = listStrings.toArray(new CharSequence[listStrings.size()]);
                            final boolean bothFlag = showBoth;
                            builder.setItems(dialogList, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String s1 = "";
                                    // The third entry stores "A,B" as WBID and shows its label, a
                                    // colon and "A,B"; any other entry stores its own text.
                                    // checkWechselbrueckeRequired and getWbidExtras read this
                                    // extra later.
                                    if (bothFlag && which == 2)
                                    {
                                        s1 = String.valueOf(dialogList[0]) + "," + String.valueOf(dialogList[1]);
                                        getIntent().putExtra("WBID", s1);
                                        s1 = String.valueOf(dialogList[2]) + ":" + s1;
                                    }
                                    else
                                    {
                                        s1 = "" + String.valueOf(dialogList[which]);
                                        getIntent().putExtra("WBID", s1);
                                    }
                                    // The spinner holds only the chosen text, so it acts as a
                                    // display field.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(Zustellstatus.this, android.R.layout.simple_spinner_item, new String[]{s1});
                                    spinnerWb.setAdapter(adapter);
                                    // Dismisses through currentDialog, so currentDialog must still
                                    // be this picker when an item is tapped.
                                    currentDialog.dismiss();
                                    currentDialog = null;
                                }
                            });
                            currentDialog = builder.create();
                            currentDialog.show();
                        }
                        return true;
                    }
                });

            }
                tvColli = (TextView) findViewById(R.id.TextViewColli);
                setupNameAutoComplete();
                layoutLadehilfsmittel = (LinearLayout) findViewById(R.id.LinearLayoutLadehilfsmittel);
                sammelMsgNos = new ArrayList<String>();
                specialMsgNos = new ArrayList<String>();
                // The keyboard stays hidden until a text field is tapped.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                sammelTable = (TableLayout) findViewById(R.id.tableLayoutSammelzustellung);
                // An empty argument makes updateInfoText fall back to the configured info text.
                updateInfoText("");
                btnOk = (Button) findViewById(R.id.ButtonZustellstatusOK);
                btnOk.setOnClickListener(this);
                ivSignature = (ImageView) findViewById(R.id.ImageViewUnterschrift);
                ivSignature.setOnClickListener(this);
                // Both signature views get a fixed height of one seventh of the shorter screen
                // side (see getSignatureHeight).
                int signatureHeight = getSignatureHeight();
                ivSignature.setMinimumHeight(signatureHeight);
                ivSignature.setMaxHeight(signatureHeight);
                ivSignature.setAdjustViewBounds(true);
                ivSignature2 = (ImageView) findViewById(R.id.ImageViewUnterschrift2);
                ivSignature2.setOnClickListener(this);
                ivSignature2.setMinimumHeight(signatureHeight);
                ivSignature2.setMaxHeight(signatureHeight);
                ivSignature2.setAdjustViewBounds(true);
                ladehilfsmittelTable = (TableLayout) findViewById(R.id.TableLayoutLadehilfsmittel);

                tvName = (TextView) findViewById(R.id.TextViewName);
                tvStreet = (TextView) findViewById(R.id.TextViewStrasse);
                tvCity = (TextView) findViewById(R.id.TextViewOrt);
                tvAuftragsNr = (TextView) findViewById(R.id.TextViewAuftragsnr);
                statusSpinner = (Spinner) findViewById(R.id.SpinnerUnterstatus);
                tvHinweistexte = (TextView) findViewById(R.id.TextViewHinweistexte);
                btnOk = (Button) findViewById(R.id.ButtonZustellstatusOK);
                zusatzStatusInput = (EditText) findViewById(R.id.EditTextZusatzstatus);
                btnFoto = (ImageButton) findViewById(R.id.ImageButtonFoto2);
                btnShare = (ImageButton) findViewById(R.id.ButtonFoto);
                setTextFromResource(R.id.TextViewHinweistexte, R.string.Hinweistexte, "hinweistexte");
                setTextFromResource(R.id.TextViewSignature, R.string.Unterschrift, "unterschrift");
                setTextFromResource(R.id.TextViewQName, R.string.Name, "name");
                setTextFromResource(R.id.TextViewAGN, R.string.Auftraggeber, "auftraggeber");
                setTextFromResource(R.id.TextViewSendungsdaten1, R.string.Sendungsdaten, "sendungsdaten");
                setTextFromResource(R.id.TextViewSendungsdaten1, R.string.Sendungsdaten, "sendungsdaten");
                setTextFromResource(R.id.TextViewQName2, R.string.Name, "qname2");

                // The status spinner's own dropdown is bypassed too: a finger lift opens
                // showStatusPicker, which then fills the spinner with the chosen text.
                statusSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        {

                            if (event.getAction() == MotionEvent.ACTION_UP)
                                showStatusPicker();
                        }
                        return true;
                    }
                });
                btnOk.setOnClickListener(this);
                btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                tvAnkunftszeit.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                tvBearbeitungszeit.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                // Tapping the arrival time opens a time picker only in arrival modes above 1.
                if (AppSettings.getInstance().getAnkunftszeitMode() > 1) tvAnkunftszeit.setOnClickListener(this);
                // The additional-field section stays hidden unless loadJobData finds a field
                // definition for the job.
                layoutZusatzerfassung.setVisibility(View.GONE);
                tvZusatzerfassung.setVisibility(View.GONE);
                sendungenTable = (TableLayout) findViewById(R.id.TableLayoutSendungen);

                ModuleManager.getInstance().getDataStore().info("Zustellstatus::", "onCreate");

                // Without extras the screen loads no job, no statuses and no photo buttons; only
                // the generic views above are set up.
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {

                    // Load and unload mode depend only on whether these keys are present, not on
                    // their values.
                    beladung = extras.containsKey("beladung");
                    entladung = extras.containsKey("entladung");
                    showSammelzustellung = extras.containsKey("ShowSammelzustellung") ? extras.getBoolean("ShowSammelzustellung") : false;
                    if (extras.containsKey("ZusatzstatusÜberspringen")) zusatzSkipped = true;
                    // Grouped jobs chosen before the screen was restarted come back from the
                    // extras.
                    if (extras.containsKey("messageNummernSammelzustellung")) sammelMsgNos = extras.getStringArrayList("messageNummernSammelzustellung");

                    // Registers for status changes; onStatus closes the screen when this job is
                    // deleted.
                    MessageSender.registerListener(this);

                    // Reads the job row named by the message number in the extras. Columns are
                    // read by position below, so their order must match Auftraege.jobColumns.
                    if (extras.containsKey("")) {
                        QueryResult jobCursor = JobDatabase.queryTableFull("job", Auftraege.jobColumns, "MessageNummer = ?", new String[]{String.valueOf(extras.getString(""))}, null, null, "AName");
                        // Becomes false when the address-distance question must be answered before
                        // the start time is stored.
                        boolean automatischerEntladebeginn = true;
                        if (jobCursor.moveToNext()) {

                            // Columns 10, 72 and 9 hold message number, source type and job type;
                            // loadStatusOptions filters by the source type when status derivation
                            // is enabled.
                            messageNo = jobCursor.getStringAt(10);
                            sourceTypId = jobCursor.getIntAt(72);

                            log.logWarning("select MessageNummer " + messageNo);
                            auftragTyp = jobCursor.getIntAt(9);
                            // Column 28 above 0 marks the secondary side of the job.
                            isSecondaryType = jobCursor.getIntAt(28) > 0;
                            // Any signature already stored under this message number is shown at
                            // once.
                            signatureStore = new SignatureStore("" + messageNo);
                            signatureStore.showSignature(ivSignature);
                            updateSignature2View();

                            // Type 10, and type 30 when not secondary, use a_workflow; all others
                            // use e_workflow.
                            a_workflow = jobCursor.getStringAt(37);
                            e_workflow = jobCursor.getStringAt(38);
                            String workflow = null;
                            // Column 75 picks one of several '#'-separated workflow variants. -1
                            // means the job has no workflow at all, so status options come from
                            // the status table.
                            int index = jobCursor.getIntAt(75);
                            if (auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType)) workflow = a_workflow;
                            else workflow = e_workflow;
                            if (index == -1) {
                                a_workflow = null;
                                e_workflow = null;
                                workflow = null;
                            }
                            // Only a '#' after the first character splits the workflow, and the
                            // index counts from 1. For "1,2#3,4", index 2 selects "3,4", while
                            // index 0 stays 0 and selects "1,2".
                            if (workflow != null && workflow.indexOf("#") > 0) {
                                String[] splitWFs = workflow.split("#");
                                int sIndex = index > 0 ? index - 1 : index;
                                if (auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType)) a_workflow = splitWFs[sIndex];
                                else e_workflow = splitWFs[sIndex];
                            }
                            // wbFilterCsv is the flag list hasFlag tests. entladebeginnText and
                            // startDatumText carry a start time stored earlier.
                            wbFilterCsv = jobCursor.getStringAt(43);
                            entladebeginnText = jobCursor.getStringAt(44);
                            startDatumText = jobCursor.getStringAt(45);

                            // Reset here; updateColliViews may raise it for single pickup jobs.
                            colliExpected = 0;
                            // Marks the job as opened, with 2 for the secondary side and 1
                            // otherwise.
                            if (AppSettings.getInstance().isJobOpenedMessage())
                                JobDatabase.markJobOpened(messageNo, isSecondaryType ? 2 : 1);

                            // Flag "1" hides the job photo button; needsSchadensfoto also drops
                            // the damage photo rule for it.
                            if (hasFlag("1")) btnFoto.setVisibility(View.GONE);
                            // Runs after the workflows are settled, because handleStatusExtras
                            // builds the status options from them.
                            setupWechselbruecke(extras);
                            handleStatusExtras(extras);

                            // Photo and print duties are read for every job except the primary
                            // side of a type 30 job.
                            if (auftragTyp != 30 || isSecondaryType) {
                                // Columns 40 and 41 equal to 1 require a receipt photo and a job
                                // photo.
                                quittungFotoNeeded = jobCursor.getIntAt(40) == 1;
                                auftragFotoNeeded = jobCursor.getIntAt(41) == 1;
                                // Photo mask bit 1 records a job photo already taken, bit 2 a
                                // receipt photo. For example, mask 3 means both exist and neither
                                // button is tinted.
                                int fotomask = jobCursor.getIntAt(42);
                                // The print obligation is read by column name, unlike the
                                // positional reads around it.
                                druckpflicht = jobCursor.getIntAt(jobCursor.getColumnIndex("druckpflicht"));
                                // The yellow-tinted background marks a button whose required photo
                                // is still missing; copyBackgroundDrawable later replaces it with
                                // the OK button's look.
                                Drawable buttonDrawable = getResources().getDrawable(android.R.drawable.btn_default).mutate();
                                buttonDrawable.setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                                buttonDrawable.invalidateSelf();
                                if (auftragFotoNeeded) {
                                    boolean fotoBtnHasFoto = false;
                                    if (fotomask > 0)
                                        if ((fotomask & 1) != 0)
                                            fotoBtnHasFoto = true;
                                    if (!fotoBtnHasFoto)
                                        btnFoto.setBackgroundDrawable(buttonDrawable);
                                    btnFoto.setVisibility(View.VISIBLE);
                                }
                                if (quittungFotoNeeded) {
                                    boolean shareBtnHasFoto = false;
                                    if (fotomask > 0)
                                        if ((fotomask & 2) != 0)
                                            shareBtnHasFoto = true;
                                    // An existing receipt photo leaves the button untinted and
                                    // sets quittungFotoHidden.
                                    if (!shareBtnHasFoto)
                                        btnShare.setBackgroundDrawable(buttonDrawable);
                                    else quittungFotoHidden = true;
                                    quittungFotoNeeded = true;
                                }
                                // With a print obligation the report button is shown tinted, and
                                // validateAndSubmit refuses to close until druckDone is set.
                                if (druckpflicht == 1) {
                                    ImageButton shareButton = (ImageButton) findViewById(R.id.imageButtonShare);
                                    shareButton.setVisibility(View.VISIBLE);
                                    shareButton.setBackgroundDrawable(buttonDrawable);
                                }
                            }
                            // loadJobData reads the same cursor again for address, signature
                            // rules, grouped jobs and additional fields.
                            loadJobData(jobCursor);

                            // The address-distance check is skipped in load and unload mode.
                            if (AppSettings.getInstance().isAddressDistanceCheck() && !beladung && !entladung) {
                                int dlat, dlng;
                                LinearLayout addressDistance = (LinearLayout) findViewById(R.id.LinearLayoutAddressDistance);
                                addressDistance.setVisibility(View.GONE);
                                // The secondary side compares against columns 13 and 14, the other
                                // side against 11 and 12.
                                if (isSecondaryType) {
                                    dlat = jobCursor.getIntAt(13);
                                    dlng = jobCursor.getIntAt(14);
                                } else {
                                    dlat = jobCursor.getIntAt(11);
                                    dlng = jobCursor.getIntAt(12);
                                }
                                log.logDebug(String.format("Lat:%d  Lng:%d", dlat, dlng));
                                // As the log texts below state, -2 means the job has no
                                // coordinates and -3 that the current position is unusable. Any
                                // other value is a distance.
                                int distance = TripTracker.distanceToCoordinate(dlat, dlng);

                                // Without usable coordinates, the signature message gets a note
                                // instead of a dialog. This happens only when a maximum deviation
                                // is set and this is the secondary side.
                                if (distance == -2) {
                                    log.logDebug("Auftrag nicht geokodiert! Kann Abweichung von Zustelladresse nicht ermittelt! " + messageNo);
                                    if (AppSettings.getInstance().getMaxPositionDeviation() > 0 && isSecondaryType)
                                        positionCheckedText = "Auftrag nicht geokodiert. ";
                                } else if (distance == -3) {
                                    log.logDebug("Aktuelle Position besitzt zu große Abweichung, oder ist zu alt! " + messageNo);
                                    if (AppSettings.getInstance().getMaxPositionDeviation() > 0 && isSecondaryType)
                                        positionCheckedText = "Position ungültig. ";
                                } else if (AppSettings.getInstance().getMaxPositionDeviation() > 0 && isSecondaryType) {
                                    // The saved state restores the answer to the distance question
                                    // and the damage photo counters, so rotation neither repeats
                                    // the question nor loses taken photos. This restore happens
                                    // only in this branch.
                                    if (savedInstanceState != null) {
                                        positionChecked = savedInstanceState.getBoolean("bPositionsCheckViewed", false);
                                        final Object o = savedInstanceState.get("PositionCheckedText");
                                        if (o != null)
                                            positionCheckedText = (String) o;
                                        schadensfotoCount = savedInstanceState.getInt("iSchadensfotoCount", 0);
                                        schadensfotoNeeded = savedInstanceState.getInt("iSchadensfotoNeeded", 0);
                                    }
                                    if (!positionChecked) {
                                        // For example, a maximum of 200 and a distance of 350
                                        // raise the question and park the start-time update until
                                        // it is answered.
                                        if (AppSettings.getInstance().getMaxPositionDeviation() < distance) {
                                            automatischerEntladebeginn = false;
                                            DialogInterface.OnClickListener positionfing = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Either answer marks the check done. Yes adds a
                                                    // deviation note to the signature message and runs
                                                    // the parked start-time update; No closes the screen
                                                    // without a status.
                                                    positionChecked = true;
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        log.logDebug("Abweichungauswahl:Ja");
                                                        positionCheckedText = "Position abweichend. ";
                                                        // The parked update exists only when the job was not
                                                        // yet started and no stored start was applied.
                                                        if (pendingEntladebeginnSql != null && pendingEntladebeginnSql.length() > 0)
                                                            JobDatabase.execSqlWithArgs(pendingEntladebeginnSql, pendingEntladebeginnArgs);
                                                    } else {
                                                        log.logDebug("Abweichungauswahl:Nein");
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                }
                                            };
                                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                            builder.setMessage(getResources().getString(R.string.ZustellAdresseAbweichung));
                                            builder.setPositiveButton(R.string.Ja, positionfing);
                                            builder.setNegativeButton(R.string.Nein, positionfing);
                                            builder.setCancelable(false);
                                            // Only built here; it is shown at the end of onCreate,
                                            // after the rest of the screen exists.
                                            pendingDialog = builder.create();
                                        }
                                    }
                                }
                                // May offer a button that sends the current position when the
                                // address is far away or has no coordinates.
                                showDistanceButton(distance, addressDistance, messageNo);
                            }
                        } else {
                            // No matching job row: only the status options are prepared.
                            handleStatusExtras(extras);
                        }

                        // The shipment table and colli section use getMsgNoList, so they cover
                        // grouped jobs too.
                        jobCursor.close();
                        loadSendungen(null, null);
                        updateColliViews();

                        updateHinweisVisibility();
                        showHinweistexte();
                        // A receipt mode of 0 hides the load carrier section.
                        quittungMode = AppSettings.getInstance().getQuittungMode(isSecondaryType, auftragTyp);
                        if (AppSettings.getInstance().isLadehilfsmittelEnabled() && quittungMode != 0) {
                            // The carrier mode is the type's tens digit: 10 gives 1 and 20 gives
                            // 2. Type 30 gives 2 on the secondary side and 1 otherwise.
                            int modus = (auftragTyp / 10);
                            if (modus == 3)
                                modus = isSecondaryType ? 2 : 1;
                            loadCarrierView = new LoadCarrierView(messageNo, modus, this, modus != 1);
                            // Fills the carrier table from stored rows; validateAndSubmit calls
                            // this again after a successful check.
                            loadCarrierView.buildRows(ladehilfsmittelTable, null, null, 0.0F);
                        } else {
                            ((HorizontalScrollView) findViewById(R.id.HorizontalScrollViewLadehilfsmittel)).setVisibility(View.GONE);
                            ladehilfsmittelTable.setVisibility(View.GONE);

                        }
                        // A "status" extra means a status was already chosen in this session, for
                        // example before recreation. It is shown again with the stored arrival
                        // time, and no start-time question is asked.
                        if (extras.containsKey("status")) {
                            {
                                String s1 = extras.getString("status");
                                // A missing status text shows as "NULL" and is reported, so the
                                // spinner never gets a null entry.
                                if (s1 == null) {
                                    s1 = "NULL";
                                    Crashlytics.logException(new Exception("status = NULL"));
                                }
                                String[] statusArray = new String[]{s1};
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusArray);
                                statusSpinner.setAdapter(adapter);
                            }
                            // Labels and signature visibility follow the already chosen status.
                            updateStatusViews(extras.getInt("statusid"));
                            if (AppSettings.getInstance().getAnkunftszeitMode() > 0) {
                                // The length filter accepts only stored HH:mm values.
                                final String sql_ankzeit = "select anktime from job where MessageNummer=? and length(anktime) = 5";
                                final QueryResult cursor_anktime = JobDatabase.queryRaw(sql_ankzeit, new String[]{String.valueOf(messageNo)});
                                if (cursor_anktime.moveToNext()) {
                                    String AnkunftsZeit = cursor_anktime.getStringAt(0);
                                    tvAnkunftszeit.setText(AnkunftsZeit);
                                    updateBearbeitungszeit(AnkunftsZeit);
                                }
                                cursor_anktime.close();
                            }

                        } else {
                            // In pickup mode without pickup statuses, the fixed status 30115 is
                            // used; handleStatusExtras already limited the options to it.
                            if (abgeholtMode && !AppSettings.getInstance().isAbholstatusEnabled()) {
                                defaultStatusText = getResources().getString(R.string.Abgeholt);
                                defaultStatusId = 30115;
                            }

                            // Posting defers the picker until onCreate has returned.
                            if (AppSettings.getInstance().isStatusPickerAutoOpen()) {
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showStatusPicker();

                                    }
                                });
                            }

                            // The default status is written into the extras because every later
                            // step reads statusid and status from the intent, not from fields.
                            getIntent().putExtra("status", defaultStatusText);
                            getIntent().putExtra("statusid", defaultStatusId);
                            updateStatusViews(defaultStatusId);

                            String s1 = defaultStatusText;

                            if (s1 == null) {
                                s1 = "NULL";
                                Crashlytics.logException(new Exception("firstStatusName = NULL"));
                            }
                            String[] statusArray = new String[]{s1};
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusArray);
                            statusSpinner.setAdapter(adapter);

                            // Number of damage photos the default status requires, checked by
                            // validateAndSubmit.
                            schadensfotoNeeded = JobDatabase.getSbNeeded(defaultStatusId);
                            final Date dateNow = AppUtils.now();
                            final String sdatenow = AppUtils.dateTimeFormat.format(dateNow);
                            // Builds the start message and, as a side effect, stores entladebegin,
                            // startdatum and startdatumObject in the extras.
                            final String nachricht = buildEntladebeginnText(dateNow, false);
                            // Selects the default status for the scanned colli; it returns at once
                            // when there are none.
                            resolveStatusId(messageNo, false);

                            boolean apply_entladebeginn = false;
                            String AnkunftsZeit = "";

                            final String sql_ankzeit = "select anktime from job where MessageNummer=? and length(anktime) = 5";
                            // The arrival time shows now by default. A time already stored for the
                            // job replaces it and leads to the start-time question below. Without
                            // one, now is stored as the arrival, with the full timestamp as its
                            // automatic value.
                            if (AppSettings.getInstance().getAnkunftszeitMode() > 0) {
                                String AnkunftsZeitNow = AppUtils.TimeFormatter.format(dateNow);
                                tvAnkunftszeit.setText(AnkunftsZeitNow);
                                updateBearbeitungszeit(AnkunftsZeitNow);
                                final QueryResult cursor_anktime = JobDatabase.queryRaw(sql_ankzeit, new String[]{String.valueOf(messageNo)});
                                if (cursor_anktime.moveToNext()) {
                                    AnkunftsZeit = cursor_anktime.getStringAt(0);
                                    tvAnkunftszeit.setText(AnkunftsZeit);
                                    updateBearbeitungszeit(AnkunftsZeit);
                                    cursor_anktime.close();
                                    apply_entladebeginn = true;
                                } else {
                                    cursor_anktime.close();
                                    // anktimeauto keeps the full timestamp that arrival mode 3
                                    // later sends as the automatic arrival.
                                    JobDatabase.execSqlWithArgs("update job set anktime=?, anktimeauto=? " +
                                            "where MessageNummer=?", new Object[]{AnkunftsZeitNow, AppUtils.dateTimeFormat.format(dateNow), messageNo});
                                }
                            }
                            // The question appears when start times are enabled and a full stored
                            // start of more than five characters exists, or when an arrival time
                            // was already stored.
                            if ((AppSettings.getInstance().isEntladebeginnEnabled() && entladebeginnText != null && entladebeginnText.length() > 5) || apply_entladebeginn) {
                                log.logInfo("gespeicherter entladebeginn");
                                if (currentDialog != null) currentDialog.dismiss();
                                Date startDate;
                                try {
                                    // An empty stored start, or one that fails to parse, falls
                                    // back to now.
                                    if (entladebeginnText == null || entladebeginnText.length() == 0) {
                                        startDate = AppUtils.now();
                                    } else {
                                        startDate = AppUtils.dateTimeFormat.parse(entladebeginnText);
                                    }
                                } catch (ParseException e) {
                                    startDate = AppUtils.now();
                                    e.printStackTrace();
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                final String message = getResources().getString(R.string.AuftragbeginnDialog).replace("@DATUM@", AppUtils.dateFormat.format(startDate));
                                // With only a stored arrival and start times disabled, the dialog
                                // asks about the arrival time; otherwise it asks about the stored
                                // start date.
                                builder.setMessage(apply_entladebeginn && !AppSettings.getInstance().isEntladebeginnEnabled() ?
                                        getResources().getString(R.string.AnkunftDialog).replace("@DATUM@", AnkunftsZeit) : message);
                                final Date finalStartDate = startDate;
                                // Yes keeps the stored start: the extras point at it and nothing
                                // is written to the job row.
                                builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        applyStoredEntladebeginn(finalStartDate);
                                    }
                                });

                                // No starts afresh: the arrival becomes now, and the start
                                // computed when the screen opened is written to the job row.
                                builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final Date dateNow2 = AppUtils.now();
                                        final String AnkunftsZeitNow = AppUtils.TimeFormatter.format(dateNow2);
                                        JobDatabase.execSqlWithArgs("update job set anktime=?, anktimeauto=? " +
                                                "where MessageNummer=?", new Object[]{AnkunftsZeitNow, AppUtils.dateTimeFormat.format(dateNow2), messageNo});
                                        tvAnkunftszeit.setText(AnkunftsZeitNow);
                                        updateBearbeitungszeit(AnkunftsZeitNow);
                                        saveEntladebeginn(sdatenow, nachricht);
                                    }
                                });
                                // A job already started, or one without a message number, takes
                                // the stored start without asking.
                                if (messageNo == null || JobDatabase.getJobStartState(messageNo) != 0) {
                                    applyStoredEntladebeginn(startDate);
                                } else {
                                    currentDialog = builder.create();
                                    currentDialog.show();
                                }
                            } else {
                                // No stored start: a job not yet started gets now as its start,
                                // unless the distance question is pending, in which case the
                                // update waits for its Yes.
                                if (JobDatabase.getJobStartState(messageNo) == 0) {
                                    String entladebeginn = "update job set entladebeginn = ?, entladebeginnMSG = ? where MessageNummer = ?";
                                    Object[] entladebeginnArgs = new Object[]{sdatenow, nachricht, String.valueOf(messageNo)};
                                    if (automatischerEntladebeginn) {
                                        JobDatabase.execSqlWithArgs(entladebeginn, entladebeginnArgs);
                                    } else {
                                        pendingEntladebeginnSql = entladebeginn;
                                        pendingEntladebeginnArgs = entladebeginnArgs;
                                    }
                                }
                            }
                        }

                    } else {
                        handleStatusExtras(extras);
                    }
                    // Photo buttons stay only when the feature is on or a photo is required; only
                    // the ones kept get the click listener.
                    if (!AppSettings.getInstance().isAuftragsFotoEnabled() && !auftragFotoNeeded) btnFoto.setVisibility(View.GONE);
                    else btnFoto.setOnClickListener(this);
                    if (!AppSettings.getInstance().isQuittungsFotoEnabled() && !quittungFotoNeeded) btnShare.setVisibility(View.GONE);
                    else btnShare.setOnClickListener(this);

                }
                // Report modes 0 and 2 hide the report button unless the report is always enabled.
                if ((AppSettings.getInstance().getReportMode() == 0 || AppSettings.getInstance().getReportMode() == 2) && !AppSettings.getInstance().isReportAlwaysEnabled())
                {
                    findViewById(R.id.imageButtonShare).setVisibility(View.GONE);
                }
                boolean firstResume = shareInProgress;
                {
                    if (extras != null) {
                        // A barcode scanned before the screen opened is taken once and removed, so
                        // recreation does not open the colli scan again.
                        String barcode = extras.getString("scannedbarcode");
                        if (barcode != null && barcode.length() > 0) {
                            getIntent().removeExtra("scannedbarcode");
                            openScanColli(barcode);
                        }
                    }
                }
                // Masked name input; setupNameAutoComplete already skipped the suggestions in this
                // case.
                if (AppSettings.getInstance().isNameInputMasked()) {
                    nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            // Shown after the rest of the screen and the note popups are set up. A question
            // answered before recreation is not asked again.
            if (pendingDialog != null && !positionChecked) pendingDialog.show();
        } catch (Exception ex)
            {
                Crashlytics.logException(ex);
            }
        // Runs even when the setup above failed.
        if (beladung) setBeladungTitle();
        else if (entladung) setEntladungTitle();
        // The payment section appears only on the delivery side of ordinary jobs, outside load and
        // unload mode, and only when the payment feature is enabled.
        if (AppSettings.getInstance().isAlnerixEnabled() && auftragTyp != 10 && !(auftragTyp == 30 && !isSecondaryType) && !beladung && !entladung) {
            setZahlungVisibility(true);
            final double gesamtbetrag = getAlnerixAmount();
            final double summe = sumAlnerixPayments();
            updateZahlungBetrag(gesamtbetrag, summe);
            // For example, a total of 50.0 with 20.0 paid leaves 30.0; a rest of exactly 0
            // disables the payment button.
            restBetrag = gesamtbetrag - summe;
            if (restBetrag == 0) findViewById(R.id.buttonZahlung).setEnabled(false);
        } else {
            setZahlungVisibility(false);
        }
    }

    /**
     * Converts "HH:mm" to minutes since midnight, so "07:45" gives 465. Anything not five
     * characters long, such as "7:45", or anything unparsable gives -1.
     */
    private int Getminutes(String dieuhrzeit)
    {
        int minutes = -1;
        try {
             if (dieuhrzeit != null && dieuhrzeit.length() == 5) {
                 String[] ho_zeit = dieuhrzeit.split(":");
                 minutes = Integer.parseInt(ho_zeit[0]) * 60 + Integer.parseInt(ho_zeit[1]);

            }
        }
        catch (Exception ex)
        {
            // Parse errors are only logged; the caller receives -1.
            log.logDebugException("Ex in Getminutes", ex);
        }
        return minutes;
    }

    /**
     * Shows how long the driver has been at the address, only in arrival mode 3. "--:--" stays
     * visible if anything below throws.
     */
    private void updateBearbeitungszeit(String AnkunftsZeit) {
        if (AppSettings.getInstance().getAnkunftszeitMode() != 3) return;
        if (AnkunftsZeit != null && AnkunftsZeit.length() == 5) {
            try {

                tvBearbeitungszeit.setText("--:--");
                final String[] hho_zeit = AnkunftsZeit.split(":");
                int Ankminuten = Getminutes(AnkunftsZeit);
                final String timeNow = AppUtils.TimeFormatter.format(AppUtils.now());
                int Jetztminuten = Getminutes(timeNow);
                int Differenz = 0;
                // A current time before the arrival is read as past midnight. Arrival 23:50 (1430)
                // and now 00:20 (20) give 1440 - 1430 + 20 = 30 minutes; 08:15 to 10:00 gives 105.
                if (Jetztminuten < Ankminuten) Differenz = (60 * 24 - Ankminuten) + Jetztminuten;
                else Differenz = Jetztminuten - Ankminuten;
                // Hours and remaining minutes are passed to the format; for example, 105 gives 1
                // and 45.
                String Bearbeitungszeit = String.format("", Differenz / 60, Differenz % 60);
                tvBearbeitungszeit.setText(Bearbeitungszeit);
            }
            catch (Exception ex)
            {
                log.logDebugException("Ex in SetBearbTime", ex);
            }

        }

    }

    /**
     * Makes the stored start the one sent and printed: the extras get the stored start text and
     * date, and the job row is left unchanged.
     */
    private void applyStoredEntladebeginn(Date startDate) {
        log.logInfo("gespeicherter entladebeginn wurde übernommen");
        getIntent().putExtra("entladebegin", startDatumText);
        getIntent().putExtra("startdatum", startDatumText);
        getIntent().putExtra("startdatumObject", startDate);
    }

    /**
     * Writes the start time and its prepared message into the job row, where later openings of the
     * job find them.
     */
    private void saveEntladebeginn(String sdatenow, String nachricht) {
        log.logInfo("speichert auftragsbeginn '" + sdatenow + "' Messagenummer: " + messageNo);
        JobDatabase.execSqlWithArgs("update job set entladebeginn = ?, entladebeginnMSG = ? where MessageNummer = ?",
                new Object[]{sdatenow, nachricht, String.valueOf(messageNo)});
    }

    /**
     * Builds the start message from the terminal prefix, message number, time and job sequence. It
     * stores the message, time text and Date in the extras for sendAllStatusData and printReport.
     * With persist set, it also writes them to the job row; onCreate passes false and the colli
     * scan result passes true.
     */
    private String buildEntladebeginnText(Date dateNow, boolean persist) {
        final String now = AppUtils.dateTimeFormat.format(dateNow);
        String terminal = AppUtils.getInstance().getMessagePrefix();
        String msgEntladebegin;
        if (auftragTyp == 20 || (auftragTyp == 30 && isSecondaryType)) {
            msgEntladebegin = terminal + "" + messageNo + "" + now + "##" + String.valueOf(JobDatabase.getJobSequence(messageNo)) + "#";
        } else {
            msgEntladebegin = terminal + "" + messageNo + "" + now + "##" + String.valueOf(JobDatabase.getJobSequence(messageNo)) + "#";
        }
        getIntent().putExtra("entladebegin", msgEntladebegin);
        getIntent().putExtra("startdatum", now);
        getIntent().putExtra("startdatumObject", dateNow);
        if (persist) {
            saveEntladebeginn(now, msgEntladebegin);
        }
        return msgEntladebegin;
    }

    /**
     * The second signature block appears only when the setting for this side is non-empty. That
     * setting must contain '|', and the text before it becomes the heading.
     */
    private void updateSignature2View() {
        String signature2text = (auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType)) ? AppSettings.getInstance().getSignature2Abholung() : AppSettings.getInstance().getSignature2Zustellung();
        if (signature2text.length() > 0) {
            findViewById(R.id.TextViewSignature2).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayoutUnterschrift2).setVisibility(View.VISIBLE);
            findViewById(R.id.TextViewQName2).setVisibility(View.VISIBLE);
            findViewById(R.id.llAutoCompleteTextViewName2).setVisibility(View.VISIBLE);
            String title = signature2text.substring(0, signature2text.indexOf("|"));
            ((TextView) findViewById(R.id.TextViewSignature2)).setText(title);
            // Shows any stored second signature; onActivityResult replaces the store after a new
            // signature.
            signatureStore2 = new SignatureStore("" + messageNo);
            signatureStore2.showSignature(ivSignature2);
            String name = "";
            // The name field is prefilled with the logged-in driver. A driver found in the CAN bus
            // data (info longer than 12 characters) takes precedence.
            if (AppSettings.getInstance().isDriverNameDefault()) {
                name = SettingsStore.getInstance().getDriverName();
            }
            if (AppSettings.getInstance().isCanDriverName() && CanBusThread.lastInfo != null && CanBusThread.lastInfo.length() > 12) {
                name = CanState.findDriver(CanBusThread.lastInfo)[0];
            }
            ((TextView) findViewById(R.id.autoCompleteTextViewName2)).setText(name);
        }
        else
        {
            findViewById(R.id.TextViewSignature2).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutUnterschrift2).setVisibility(View.GONE);
            findViewById(R.id.TextViewQName2).setVisibility(View.GONE);
            findViewById(R.id.llAutoCompleteTextViewName2).setVisibility(View.GONE);
        }
    }

    /**
     * Shows popup notes of the types configured for this side, at most once per screen, since
     * hinweisViewed is restored across rotation. The message number and the configured type list
     * go into the SQL text as they are. Column 0 is the text, and columns 1 and 2 are the display
     * window.
     */
    private void showHinweistexte()
    {
        String hinweisTypen = isSecondaryType ? AppSettings.getInstance().getHinweistextTypesZustellung() : AppSettings.getInstance().getHinweistextTypesAbholung();
        if (hinweisTypen != null && hinweisTypen.length() > 0)
        {
            if (!hinweisViewed)
            {
                String sql = "" + messageNo + "') ";
                sql += " AND (HinweistextTypId in " + "(" + hinweisTypen + "))";
                QueryResult cursor = JobDatabase.queryTableFull("Hinweistexte", new String[]{""}, sql, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    // Each OK counts down; once every popup shown has been confirmed, the notes
                    // count as seen and stay seen after rotation.
                    DialogInterface.OnClickListener hinweisOkBtn = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            hinweisCount--;
                            if (hinweisCount < 1)
                                hinweisViewed = true;
                        }
                    };
                    int anzahl = 0;
                    do
                    {
                        String lifsString = cursor.getStringAt(1);
                        String bisString = cursor.getStringAt(2);
                        try
                        {
                            Date lifsDate, bisDate;
                            boolean anzeigen = false;
                            // A note with both window ends set is shown only inside the window,
                            // and one with both ends null is always shown. Any other mix,
                            // including empty strings, keeps it hidden.
                            if (lifsString != null && lifsString.length() > 0 && bisString != null && bisString.length() > 0)
                            {
                                lifsDate = AppUtils.dateTimeFormat.parse(lifsString);
                                bisDate = AppUtils.dateTimeFormat.parse(bisString);
                                GregorianCalendar greg = new GregorianCalendar();
                                greg.setTime(lifsDate);
                                // A year after 2000 means a full date window; earlier dates carry
                                // only a daily time window.
                                if (greg.get(Calendar.YEAR) > 2000)
                                {
                                    Date n = new Date();
                                    // Full dates: shown strictly between the start and end
                                    // instants.
                                    anzeigen = n.after(lifsDate) && n.before(bisDate);
                                }
                                else
                                {
                                    // only the time of day is relevant; the window may span midnight
                                    int anzeigeLifsMinuten = greg.get(Calendar.HOUR_OF_DAY) * 60 + greg.get(Calendar.MINUTE);
                                    greg = new GregorianCalendar();
                                    greg.setTime(bisDate);
                                    int anzeigeBisMinuten = greg.get(Calendar.HOUR_OF_DAY) * 60 + greg.get(Calendar.MINUTE);
                                    greg = new GregorianCalendar();
                                    int aktuelleMinuten = greg.get(Calendar.HOUR_OF_DAY) * 60 + greg.get(Calendar.MINUTE);
                                    // For a normal window such as 08:00-17:00 (480-1020), the note
                                    // shows strictly between the ends: yes at 12:00 (720), no at
                                    // exactly 08:00. A window over midnight such as 22:00-06:00
                                    // (1320, 360) hides the note from 06:00 to 22:00 inclusive and
                                    // shows it otherwise, for example at 23:00.
                                    if (!(anzeigeBisMinuten < anzeigeLifsMinuten))
                                    {
                                        if (aktuelleMinuten > anzeigeLifsMinuten && aktuelleMinuten < anzeigeBisMinuten)
                                        {
                                            anzeigen = true;
                                        }
                                    }
                                    else
                                    {
                                        if (aktuelleMinuten <= anzeigeLifsMinuten && aktuelleMinuten >= anzeigeBisMinuten)
                                        {
                                           anzeigen = false;
                                        }
                                        else anzeigen = true;

                                    }
                                }
                            }
                            else if (lifsString == null && bisString == null)
                                anzeigen = true;

                            if (anzeigen)
                            {
                                if (hinweisDialogs == null) hinweisDialogs = new ArrayList<AlertDialog>();
                                log.logDebug("Zeige Hinweistext an!");
                                // showMessage returns the dialog, which is kept so onDestroy can
                                // dismiss it.
                                hinweisDialogs.add(AppUtils.showMessage(cursor.getStringAt(0), this, hinweisOkBtn));
                                anzahl++;
                            }
                        }
                        catch (ParseException e)
                        {
                            log.logDebugException("Ex In CheckHWTexte", e);
                        }

                    }
                    while (cursor.moveToNext());

                        // Number of popups shown, counted down by their OK buttons.
                        hinweisCount = anzahl;
                }
                cursor.close();
            }
        }
    }

    /**
     * Load mode: the title changes and the signature area is hidden.
     */
    private void setBeladungTitle()
    {
        setTitle(R.string.Beladung);
        setupSignatureViews(false);
    }

    private void setEntladungTitle()
    {
        setTitle(R.string.Entladung);
        setupSignatureViews(false);
    }

    /**
     * Status picker over statusTexts. A tap selects the status by index, then reads the status
     * event text: "finish" asks to close without checks, and "datetime", "date" or "time" opens a
     * picker that writes into the additional text field.
     */
    private void showStatusPicker()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Status));
        // The list shows statusTexts, and the tapped index is also the index into statusIds.
        builder.setItems(statusTexts, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Spinner, extras and views are updated before the event text is read.
                setStatusIndex(which);
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                // Clears the signatures, which belonged to the previous status.
                refreshSignatures();
                {
                    showDateTimePicker = false;
                    String zusatzString = JobDatabase.getStatisEvent(statusIds[which]);
                    // A finish status asks for confirmation right away, before OK is pressed.
                    if (zusatzString != null && zusatzString.indexOf("finish") > -1)
                        confirmFinishWithoutCheck(statusIds[which]);
                    // The additional text field is re-enabled and emptied if something had
                    // disabled it.
                    if (!zusatzStatusInput.isEnabled())
                    {
                        zusatzStatusInput.setEnabled(true);
                        zusatzStatusInput.setText("");
                    }
                    // "datetime" is tested first because it also contains "date" and "time";
                    // otherwise a later test would open a narrower picker.
                    if (zusatzString != null && zusatzString.indexOf("datetime") > -1) {
                        showDateTimePicker = true;
                        FormBuilder.applyOrientation(true, Zustellstatus.this);
                        AppUtils.showDateTimePicker(true, true, Zustellstatus.this, new Date(), zusatzStatusInput);
                    }
                    else if (zusatzString != null && zusatzString.indexOf("date") > -1) {
                        showDateTimePicker = true;
                        FormBuilder.applyOrientation(true, Zustellstatus.this);
                        AppUtils.showDateTimePicker(false, true, Zustellstatus.this, new Date(), zusatzStatusInput);
                    }
                    else if (zusatzString != null && zusatzString.indexOf("time") > -1) {
                        showDateTimePicker = true;
                        FormBuilder.applyOrientation(true, Zustellstatus.this);
                        AppUtils.showDateTimePicker(true, false, Zustellstatus.this, new Date(), zusatzStatusInput);
                    }
                }
            }
        });
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Offers sending the current position when the address is farther than this side's limit or
     * has no coordinates; a limit of 0 turns this off. For example, limit 500 and distance 800
     * show the button. -3 (no usable position) never does.
     */
    private void showDistanceButton(int distance, final View addressDistance, final String msgNo) {
        if (distance == -3) return;
        int distance1 = AppSettings.getInstance().getMaxDistanceAbholung();
        int distance2 = AppSettings.getInstance().getMaxDistanceZustellung();
        boolean shouldShow = (!isSecondaryType && distance1 > 0 && (distance1 < distance || distance == -2)) || (isSecondaryType && distance2 > 0 && (distance2 < distance || distance == -2));
        if (shouldShow) {
            addressDistance.setVisibility(View.VISIBLE);
            ImageButton btn = (ImageButton) findViewById(R.id.imageButtonDistanceAddress);
            final boolean secondaryType = isSecondaryType;
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressDistance.setVisibility(View.GONE);
                    log.logDebug("Position zur Adresse verschickt.");
                    // Sends 30011 from the secondary side and 30010 otherwise, and hides the
                    // button so the position is sent once.
                    MainFrame.sendStatus(msgNo, secondaryType ? 30011 : 30010, "");
                }
            });
        }
    }

    /**
     * The keys must match those read back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bPositionsCheckViewed", positionChecked);
        outState.putInt("iSchadensfotoCount", schadensfotoCount);
        outState.putInt("iSchadensfotoNeeded", schadensfotoNeeded);
        outState.putInt("iAnkzeitManuell", ankunftManual ? 1 : 0);
        if (hinweisViewed) outState.putBoolean("bHinweistextPopupViewed", true);
        if (positionCheckedText != null)
            outState.putString("PositionCheckedText", positionCheckedText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // onPause clears the scan helper; a key press while it is missing puts this screen back as
        // the receiver.
        if (AisListener.getInstance().connectionHelper == null)
        {
            log.logWarning("onKeyDown: ScanListener ist null und wird neu gesetzt");
            AisListener.getInstance().connectionHelper = this;
        }
        // The key also goes to the normal key handling afterwards.
        BarcodeUtil.handleKey(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    private void updateHinweisVisibility()
    {
        if (!AppSettings.getInstance().isHinweistexteEnabled())
        {
            layoutHinweistexte.setVisibility(View.GONE);
            tvHinweistexte.setVisibility(View.GONE);
        }
        else
        {
            // Notes are collected for the main job and all grouped jobs.
            String msgNos = getMsgNoList();
            Auftraege.showHinweise(this, msgNos, layoutHinweistexte, tvHinweistexte);
        }
    }

    /**
     * Rebuilds the colli section for all message numbers and derives colliCount, colliScanned and
     * the expected count. It is called again after each scan and each grouped-job change.
     */
    void updateColliViews()
    {
        // Pickup mode without pickup statuses has no colli section, and the counts stay as they
        // were.
        if (abgeholtMode && !AppSettings.getInstance().isAbholstatusEnabled())
        {
            layoutColliHead.setVisibility(View.GONE);
            layoutColli.setVisibility(View.GONE);
            return;
        }
        String messageNos = getMsgNoList();
        int statusGroupColli = JobDatabase.mapTypForEntladung(auftragTyp, isSecondaryType);
        int statusId = JobDatabase.mapStatusCode(beladung, entladung, statusGroupColli);
        JobDatabase.ColliTableBuilder builder1 = new JobDatabase.ColliTableBuilder();
        // The status filter for the table comes from the job type, the side and the load or unload
        // mode.
        colliCount = builder1.fillTable(messageNos, this, layoutColli, false, true, statusId);
        colliScanned = builder1.missingCount;

        // Hidden when colli scanning is off, or when there are no colli and this is not pickup
        // mode; the status picker is then free.
        if (!AppSettings.getInstance().isColliScanEnabled() || (colliCount == 0 && !abgeholtMode))
        {
            layoutColliHead.setVisibility(View.GONE);
            layoutColli.setVisibility(View.GONE);
            statusSpinner.setEnabled(true);
        }
        else
        {
            layoutColliHead.setVisibility(View.VISIBLE);
            layoutColli.setVisibility(View.VISIBLE);
            String s1 = AppSettings.getInstance().getText(R.string.Colli, "colli");
            colliExpected = 0;
            // An expected count applies only to a single job of type 10 with the count flag set;
            // grouped jobs have none.
            if (AppSettings.getInstance().getAnzColliFlag(messageNo) == 1 && sammelMsgNos.size() < 1) {
                if (auftragTyp == 10) {
                    QueryResult colliCursor = JobDatabase.queryRaw("Select anzcolli from job where messagenummer = ?", new String[]{String.valueOf(messageNo)});
                    if (colliCursor.moveToNext())
                        colliExpected = colliCursor.getIntAt(0);
                    colliCursor.close();
                }
            }
            // For example, 3 present of 5 expected reads "(3/5)"; without an expected count it
            // reads "(3)".
            if (colliExpected > 0)
                s1 += " (" + colliCount + "/" + colliExpected + ")";
            else
                s1 += " (" + colliCount + ")";
            tvColli.setText(s1);
            // The picker stays locked until the builder's missing count equals the number of
            // colli.
            if (colliScanned == colliCount)
                statusSpinner.setEnabled(true);
            else
                statusSpinner.setEnabled(false);
            // The scan button, with code 400, is added once per screen; its result reaches
            // onActivityResult under 400.
            if (!colliHintShown)
            {
                FormBuilder.addBarcodeScanButton(
                        layoutColliHead, 400, getResources().getString(R.string.ColliScannen));
                colliHintShown = true;
            }
        }
    }

    /**
     * Swap bodies are offered only on the side served by a_workflow and only when the feature is
     * on; elsewhere the rows are hidden.
     */
    protected void setupWechselbruecke(Bundle extras)
    {
        if (AppSettings.getInstance().isWechselbrueckeEnabled())
        {
            if (auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType))
            {
                // A swap body chosen earlier is shown from the extras.
                if (extras.containsKey("WBID"))
                {
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{extras.getString("WBID")});
                    spinnerWb.setAdapter(adapter);

                }
                else if (JobDatabase.getWechselbruecken().length < 1)

                {
                    // With no swap bodies known, the spinner shows a fixed text and is disabled.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{AppSettings.getInstance().getText(R.string.KeineWechselbruecke, "KeineWechselbruecke")});
                    spinnerWb.setAdapter(adapter);
                        spinnerWb.setEnabled(false);

                }

            }
            else
            {
                hideWechselbruecke();
            }
        }
        else
        {
            hideWechselbruecke();
        }
    }

    void hideWechselbruecke()
    {
        findViewById(R.id.LinearLayoutWB).setVisibility(View.GONE);
        findViewById(R.id.TextViewWB).setVisibility(View.GONE);
    }

    /**
     * For example, a 720 x 1280 screen gives 720 / 7 = 102 pixels.
     */
    public static int getSignatureHeight()
    {
        int size = Math.min(GlobalApp.getShortSide(), GlobalApp.getLongSide()) / 7;
        return size;
    }

    /**
     * True when the job's flag list contains s1. "1" drops photo rules and "2" drops signature
     * rules.
     */
    boolean hasFlag(String s1)
    {
        return Auftragsliste.containsInList(s1, wbFilterCsv);
    }

    /**
     * A non-empty argument overrides the configured info text; with both empty, the info rows are
     * hidden.
     */
    private void updateInfoText(String Info)
    {
    	TextView textInfo = (TextView) findViewById(R.id.TextViewInfo);
    	LinearLayout linearLayOutInfo = (LinearLayout) findViewById(R.id.linearLayOutInfo);
    	TextView tvInformation = (TextView) findViewById(R.id.TextViewInformation);
    	String info = AppSettings.getInstance().getInfoText();
    	if (Info != null && Info.length() > 0) info = Info;
    	if (info.length() > 0)
    	{
    		textInfo.setVisibility(View.VISIBLE);
    		linearLayOutInfo.setVisibility(View.VISIBLE);
    		tvInformation.setText(info);
    	}
    	else
    	{
    		textInfo.setVisibility(View.GONE);
    		linearLayOutInfo.setVisibility(View.GONE);
    	}
	}

    /**
     * Fills the status options for the mode given by the extras. An incomplete configuration shows
     * a message whose OK closes the screen, then throws, which ends onCreate's setup.
     */
    private void handleStatusExtras(Bundle extras) throws Exception
    {
    	if (extras.containsKey("abholstatus"))
    	{
    		abgeholtMode = true;
    		// Pickup statuses come from group 10. Without the feature, the only choice is the
    		// fixed status 30115 and the status rows are hidden.
    		if (AppSettings.getInstance().isAbholstatusEnabled())
    		{
                loadStatusOptions(10);
                // An empty pickup status list counts as an incomplete configuration.
                if (statusIds.length == 0) {
                    AppUtils.showMessage(R.string.ConfigUnvollstaendig, this, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                    throw new Exception("ConfigUnvollstaendig:Abholstatis");
                }

                // An absent statusid reads as 0 and is replaced by the default.
                if (getIntent().getExtras().getInt("statusid") < 1) getIntent().putExtra("statusid", defaultStatusId);
    		}
    		else
    		{
    			findViewById(R.id.TextViewStatus).setVisibility(View.GONE);
    			findViewById(R.id.LinearLayoutStatus).setVisibility(View.GONE);
    			getIntent().putExtra("statusid", 30115);
    			defaultStatusId = 30115;
    			statusIds = new int[1];
    			statusTexts = new String[1];
    			statusIds[0] = 30115;
    			statusTexts[0] = getResources().getString(R.string.Abgeholt);
    		}
    	}
    	else
    	{
    		// Group 11 in load mode, 21 in unload mode and 20 for ordinary deliveries.
    		if (beladung)
    		{
    			loadStatusOptions(11);
    		}
    		else if (entladung)
    		{
    			loadStatusOptions(21);
    		}
    		else
    		{
    			loadStatusOptions(20);
    		}
    	}
    }

    /**
     * Suggests earlier receiver names from the persons table; typing "Mü" queries names LIKE
     * "Mü%". The id column is aliased to _id because the cursor adapter requires that column.
     */
    private void setupNameAutoComplete()
    {
        if (AppSettings.getInstance().isNameInputMasked())
            return;
    	String[] fields = new String[] { "name" };
    	int[] views = new int[] { android.R.id.text1 };

    	AutoCompleteTextView autoCompleteTextViewName = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewName);

    	SimpleCursorAdapter adp = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, fields, views);

    	autoCompleteTextViewName.setAdapter(adp);
    	// The name column is the text put into the field when a suggestion is chosen.
    	adp.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter()
    	{
    		@Override
    		public CharSequence convertToString(Cursor cursor)
    		{
    			return nameOf(cursor);
    		}
    		public String nameOf(Cursor cursor)
    		{
    			return cursor.getString(cursor.getColumnIndexOrThrow("name"));
    		}
    	});
    	adp.setFilterQueryProvider(new FilterQueryProvider()
    	{
    		@Override
    		public Cursor runQuery(CharSequence pattern)
    		{
    			// A null pattern matches every name.
    			pattern = pattern == null ? "" : pattern;
    			// The cursor is handed to the adapter, which works with it from here on.
    			final QueryResult curs = JobDatabase.queryRaw("select id as _id, name from personen where name like ?", new String[] { pattern.toString() + "%" } );
                return curs.getCursor();
    		}
    	});
    }

    /**
     * Shows or hides the signature and name fields. The request counts only outside load and
     * unload mode and when flag "2" is absent. Hiding also hides the second signature block that
     * updateSignature2View may have shown. Exceptions are swallowed.
     */
    private void setupSignatureViews(boolean b1)
    {
        int visibility;
        try {

            if (b1 && !(entladung | beladung))

                b1 = true;
            else
                b1 = false;
            if (hasFlag("2")) b1 = false;
            // Called before the visibility below, so a hidden area can override what it shows.
            updateSignature2View();

            Log.d("Zustellstatus", "ShowQuittungsZeug : " + String.valueOf(b1));
            // showSignatureArea later decides whether checkSignatureAndSubmit checks anything.
            showSignatureArea = b1;
            visibility = b1 ? View.VISIBLE : View.GONE;
            findViewById(R.id.TextViewSignature).setVisibility(visibility);
            findViewById(R.id.LinearLayoutUnterschrift).setVisibility(visibility);
            findViewById(R.id.TextViewQName).setVisibility(visibility);
            findViewById(R.id.autoCompleteTextViewName).setVisibility(visibility);
            findViewById(R.id.llAutoCompleteTextViewName).setVisibility(visibility);
            if (visibility == View.GONE) {
                findViewById(R.id.TextViewSignature2).setVisibility(visibility);
                findViewById(R.id.LinearLayoutUnterschrift2).setVisibility(visibility);
                findViewById(R.id.TextViewQName2).setVisibility(visibility);
                findViewById(R.id.llAutoCompleteTextViewName2).setVisibility(visibility);
            }
        }
        catch (Exception ex){};
    }

    private void applyTextSizesToViews()
    {
    	final int[] textViewIDs = new int[] { R.id.TextViewAuftragsnr,
    			R.id.TextViewName, R.id.TextViewOrt, R.id.TextViewStrasse,
    			R.id.TextViewStatus, R.id.TextViewSendungsdaten1,
    			R.id.TextViewInfo, R.id.TextViewInformation,
    			R.id.TextViewLadehilfsmittel, R.id.TextViewQName,
				R.id.TextViewSignature, R.id.TextViewQName2 };

    	for (int i = 0; i < textViewIDs.length; i++)
    	{
    		TextView textView = (TextView) findViewById(textViewIDs[i]);
    		if (textView != null)
    		{
    			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
    		}
    	}

    	final int[] editTextIDs = new int[] { R.id.EditTextZusatzstatus,
                R.id.autoCompleteTextViewName };

    	for (int i = 0; i < editTextIDs.length; i++)
    	{
    		EditText editText = (EditText) findViewById(editTextIDs[i]);
    		if (editText != null)
    			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
    	}

        CheckBox cb1 = (CheckBox) findViewById(R.id.CheckBoxLadehilfsmittelQuittiert);
    	if (cb1 != null)
        {
                cb1.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        }
    }

    /**
     * Fills the shipment table for the main and grouped jobs; with no rows, the whole section is
     * hidden. The canvas and serializer are null for on-screen use.
     */
    private void loadSendungen(final Canvas canvas, final XmlSerializer s)
    {
        String msgNos = getMsgNoList();
        // The grouped flag passed here is set whenever grouped jobs are chosen.
        int rows = Auftraege.fillShipmentTable(msgNos, this, sendungenTable, false, false, null, sammelMsgNos.size() > 0, false, canvas, s, false, true, null);

        if (rows == 0)
        {
            sendungenTable.setVisibility(View.GONE);
            findViewById(R.id.ScrollViewSendungen).setVisibility(View.GONE);
            findViewById(R.id.TextViewSendungsdaten1).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the job row into fields and views. Column positions follow Auftraege.jobColumns: 0-3
     * and 4-7 hold name, street, postal code and city of the two addresses, 8 the order number, 9
     * the type and 10 the message number. Besides onCreate, scanBeladung and scanEntladung call it
     * with a different job, which replaces the screen's job.
     */
    void loadJobData(QueryResult jobCursor)
    {
        messageNo = jobCursor.getStringAt(10);
        auftragTyp = jobCursor.getIntAt(9);
        jobStatusId = jobCursor.getIntAt(67);
        isSecondaryType = jobCursor.getIntAt(28) > 0;
        posId = jobCursor.getIntAt(68);
        a_workflow = jobCursor.getStringAt(37);
        e_workflow = jobCursor.getStringAt(38);
        // -1 in column 75 means the job has no workflow.
        if (jobCursor.getIntAt(75) == -1)
        {
            a_workflow = null;
            e_workflow = null;
        }
        int longi = jobCursor.getIntAt(30);

        // Column 17 equal to 1 means a damage photo exists, so the photo rule is already met.
        if (jobCursor.getIntAt(17) == 1)
        {
            schadensfotoDone = true;
        }
        // Type 10 and the primary side of type 30 show the first address; the other cases show the
        // second.
        if (auftragTyp == 10)
        {
            tvName.setText(jobCursor.getStringAt(0));
            tvStreet.setText(jobCursor.getStringAt(1));
            tvCity.setText(jobCursor.getStringAt(2) + " " + jobCursor.getStringAt(3));
            cityName = jobCursor.getStringAt(3);
            postalCode = jobCursor.getStringAt(2);
        }
        else if (auftragTyp == 20)
        {
            tvName.setText(jobCursor.getStringAt(4));
            tvStreet.setText(jobCursor.getStringAt(5));
            tvCity.setText(jobCursor.getStringAt(6) + " " + jobCursor.getStringAt(7));
            cityName = jobCursor.getStringAt(7);
            postalCode = jobCursor.getStringAt(6);
        }
        else if (auftragTyp == 30)
        {
            if (isSecondaryType)
            {
                tvName.setText(jobCursor.getStringAt(4));
                tvStreet.setText(jobCursor.getStringAt(5));
                tvCity.setText(jobCursor.getStringAt(6) + " " + jobCursor.getStringAt(7));
                cityName = jobCursor.getStringAt(7);
                postalCode = jobCursor.getStringAt(6);
            }
            else
            {
                tvName.setText(jobCursor.getStringAt(0));
                tvStreet.setText(jobCursor.getStringAt(1));
                tvCity.setText(jobCursor.getStringAt(2) + " " + jobCursor.getStringAt(3));
                cityName = jobCursor.getStringAt(3);
                postalCode = jobCursor.getStringAt(2);
            }
        }
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        tvStreet.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        tvCity.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        tvAuftragsNr.setText(jobCursor.getStringAt(8));
        auftragsNr = jobCursor.getStringAt(8);
        log.logWarning("" + auftragsNr);
        // A mandatory signature, or a required receiver name, makes the signature area appear for
        // every status.
        signatureMandatory = jobCursor.getIntAt(63) == 1;

        // A receiver name carried by the job adds a scan button (code 402) and makes the name
        // required; checkSignatureAndSubmit compares the typed name with it.
        nameSuggestion = jobCursor.getStringAt(80);
          if (nameSuggestion != null && nameSuggestion.length() > 0)
        {
            FormBuilder.addBarcodeButton((LinearLayout) findViewById(R.id.llAutoCompleteTextViewName), 402,
                    getString(R.string.Name), true);
        }
        receiverNameRequired = jobCursor.getIntAt(66) == 1 || nameSuggestion != null && nameSuggestion.length() > 0;
        LinearLayout linearLayoutANR = (LinearLayout) findViewById(R.id.linearLayoutANR);
        // Pickup mode shows neither the cash-on-delivery note nor the additional fields.
        if (!abgeholtMode)
        {
            // The cash-on-delivery popup appears once per message number; confirming it records
            // the number in lastPopupMsgNo.
            String nachnahme = jobCursor.getStringAt(62);
            if (nachnahme != null && nachnahme.length() > 0 && !messageNo.equals(lastPopupMsgNo))
            {
                AppUtils
                        .showMessage(getResources().getString(R.string.NachnahmeKassieren) + "" + nachnahme, this, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                lastPopupMsgNo = messageNo;
                            }
                        });
            }
            // Column 46 holds the additional-field definition.
            String wf = jobCursor.getStringAt(46);
            if (wf != null && wf.length() > 0)
                setupZusatzFields(wf);
        }
        String s1;
        if (AppSettings.getInstance().isAuftraggeberShown())
            s1 = JobDatabase.buildAuftraggeberText(jobCursor);
        else
            s1 = null;
        // Host id rows exist only for type 10 jobs when the host id feature is on. An id longer
        // than one character after trimming is shown and the add button hidden, which lets
        // validateAndSubmit pass.
        if (auftragTyp == 10 && AppSettings.getInstance().getHostIdMode() > 0) {
            hostIdLabel = (TextView) findViewById(R.id.TextViewHeadHostId);
            hostIdLayout = (LinearLayout) findViewById(R.id.LinearLayoutHostId);
            hostIdLabel.setVisibility(View.VISIBLE);
            hostIdLabel.setText(AppSettings.getInstance().getText(R.string.HostId, "HostId"));
            hostIdLayout.setVisibility(View.VISIBLE);
            EditText et = (EditText) findViewById(R.id.EditTextHostId);
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize() + 2);
            String s4 = jobCursor.getStringAt(81);
            if (s4 != null && s4.trim().length() > 1) {
                ((ImageButton) findViewById(R.id.imageButtonAddHostId)).setVisibility(View.GONE);
                et.setText(s4.trim());

            }
        }
        // Client information is shown only when the setting is on and text was built.
        if (s1 != null && s1.length() > 0)
        {
            agnLabel.setVisibility(View.VISIBLE);
            agnLayout.setVisibility(View.VISIBLE);
            agnInfoView.setText(s1);
            agnInfoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
        }
        else
        {
            agnLabel.setVisibility(View.GONE);
            agnLayout.setVisibility(View.GONE);
        }
        // Adds a scan button next to the order number when configured.
        if (AppSettings.getInstance().isAnrScanButton())
        {   FormBuilder.addCodeScanButton(linearLayoutANR, 0, auftragsNr);
        }
        // Grouped jobs are offered outside load and unload mode when grouping is enabled for the
        // current mode.
        if (!beladung && !entladung && (AppSettings.getInstance().isSammelzustellungEnabled() && !abgeholtMode || (AppSettings.getInstance().isSammelabholungEnabled() && abgeholtMode)))
        {
            showSammelSection();
            sammelTable.removeAllViews();
            String sql = "";
            // The filter setting chooses the grouped-job query: 1 uses postal code and street as
            // parameters, 2 a fixed query, and other values none.
            int sf = AppSettings.getInstance().getSammelzustellungFilter();
            String plz;
            String street;
            String str;

            if (!abgeholtMode)
            {
                if (sf == 1)
                {
                    // nur PLZ, Strasse
                    sql = "";
                }
                else if (sf == 2)
                {
                    sql = "";
                }
                // The workflow is escaped with sqlEscapeString before it joins the SQL text, so
                // candidates share this job's workflow.
                if (e_workflow != null && e_workflow.length() > 0)
                    sql += " and e_workflow =" + DatabaseUtils.sqlEscapeString(e_workflow) + " ";

                // Delivery mode matches on the second address (columns 4-6), pickup mode on the
                // first (0-2). Nulls become empty strings for the query parameters.
                plz = jobCursor.getStringAt(6);
                street = jobCursor.getStringAt(5);
                str = jobCursor.getStringAt(4);
            }
            else
            {
                if (sf == 1)
                {
                    // nur PLZ, Strasse
                    sql = "";
                }
                else if (sf == 2)
                {
                    sql = "";
                }
                if (a_workflow != null && a_workflow.length() > 0)
                    sql += " and a_workflow =" + DatabaseUtils.sqlEscapeString(a_workflow) + " ";

                plz = jobCursor.getStringAt(2);
                street = jobCursor.getStringAt(1);
                str = jobCursor.getStringAt(0);
            }
            if (plz == null)
            {
                plz = "";
            }
            if (street == null)
            {
                street = "";
            }
            // Stored for openScanColli, which hands the same search to the scan screen.
            filterSql = sql;
            sammelPlz = plz;
            sammelStreet = street;
            final QueryResult cursor;

            if (sf == 1)
            {
                cursor = JobDatabase.queryRaw(sql, new String[]{plz, street});
            }
            else if (sf == 2)
            {
                cursor = JobDatabase.rawQuery2(sql);
            }
            else
                cursor = null;
            final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(
                    TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT);

            Bundle extras = getIntent().getExtras();
            // All boxes are ticked only before the driver has changed any selection, with
            // preselection mode 1 and filter 1.
            boolean checkAllBoxes = !(extras != null && extras.containsKey("SelectionMade"))
                    && AppSettings.getInstance().getSammelPreselectMode() == 1 && sf == 1;
            // With no query (filter other than 1 or 2), the loop does not run and the table stays
            // empty.
            while (cursor != null && cursor.moveToNext())
            {
                // Candidate columns: 2 message number, 3 order number, 4 status id, 7 side, 8 SMS
                // date; 0/1 and 5/6 are address parts.
                final String curMsgNo = cursor.getStringAt(2);
                final int curStatusId = cursor.getIntAt(4);
                final boolean isSec = cursor.getIntAt(7) > 0;
                final int smsDate = cursor.getIntAt(8);
                // Recorded before the own job is skipped, so the own job may also land in this
                // list.
                if (curStatusId == 30) {
                    specialMsgNos.add(curMsgNo);
                }
                if (curMsgNo.equals(messageNo))
                    continue;

                // A candidate stays only if StatusHandler reports its status text as a picked-up
                // status (pickup mode) or a delivered status (delivery mode); all others are
                // skipped.
                String curState = new StatusHandler(curMsgNo, curStatusId, isSec, this, 0, 0, 0, 0, smsDate).loadStatusText();
                boolean isCompleted = (abgeholtMode ? !StatusHandler.isPickedUpStatus(curState) : !StatusHandler.isDeliveredStatus(curState));
                if (isCompleted) continue;
                // Filter 2 with order labels shows the order number and from/to addresses, which
                // swap with the mode.
                if (sf == 2 && AppSettings.getInstance().isSammelOrderLabels()) {

                    String orderNo = cursor.getStringAt(3);
                    String from, to;

                    if (abgeholtMode)
                    {
                        from = cursor.getStringAt(5) + " " + cursor.getStringAt(6);
                        to = cursor.getStringAt(0) + " " + cursor.getStringAt(1);
                    }
                    else
                    {
                        to = cursor.getStringAt(5) + " " + cursor.getStringAt(6);
                        from = cursor.getStringAt(0) + " " + cursor.getStringAt(1);
                    }
                    {
                        TableRow vg = new TableRow(this);
                        vg.setBackgroundResource(R.drawable.tablerow);
                        new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        CheckBox cb = new CheckBox(this);
                        // onCheckedChanged cuts the first three characters off the tag to get the
                        // message number, so this prefix and that cut must stay in step.
                        cb.setTag("" + curMsgNo);
                        cb.setGravity(Gravity.CENTER_VERTICAL);
                        // The listener is attached before preselection, so ticking a box here
                        // already adds the job to sammelMsgNos and marks a selection as made.
                        cb.setOnCheckedChangeListener(this);

                        // Jobs chosen before recreation stay ticked.
                        if (checkAllBoxes || sammelMsgNos.contains(curMsgNo))
                        {
                            cb.setChecked(true);
                        }
                        // Preselection mode 2 ticks candidates whose column 5 equals this job's
                        // name.
                        if (AppSettings.getInstance().getSammelPreselectMode() == 2 && str.equals(cursor.getStringAt(5))) {
                            cb.setChecked(true);
                        }

                        // The order number in the content description identifies the box.
                        cb.setContentDescription("cbSammel_" + cursor.getStringAt(3));
                        vg.addView(cb);
                        final TableRow row = vg;
                        final TableRow vg2 = FormBuilder.addOrderLabels(row, this, orderNo, from, to);
                        sammelTable.addView(vg2);
                    }
                } else {
                    // Plain rows show the order number and two address parts.
                    final TableRow row = new TableRow(ladehilfsmittelTable.getContext());
                    sammelTable.addView(row);
                    CheckBox cb = new CheckBox(this);
                    cb.setTag("" + curMsgNo);
                    cb.setOnCheckedChangeListener(this);

                    if (checkAllBoxes || sammelMsgNos.contains(curMsgNo)) {
                        cb.setChecked(true);
                    }
                    if (AppSettings.getInstance().getSammelPreselectMode() == 2 && str.equals(cursor.getStringAt(5))) {
                        cb.setChecked(true);
                    }
                    cb.setContentDescription("cbSammel_" + cursor.getStringAt(3));
                    row.addView(cb);

                    TextView textView = new TextView(this);
                    textView.setText(cursor.getStringAt(3));
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                    textView.setPadding(0, 0, 10, 0);
                    textView.setLayoutParams(cellParams);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(textView);

                    textView = new TextView(this);
                    textView.setText(cursor.getStringAt(0));
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                    textView.setPadding(0, 0, 10, 0);
                    textView.setLayoutParams(cellParams);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(textView);

                    textView = new TextView(this);
                    textView.setText(cursor.getStringAt(1));
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
                    textView.setPadding(0, 0, 10, 0);
                    textView.setLayoutParams(cellParams);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(textView);
                }
            }
            if (cursor != null) cursor.close();
            // The count label shows the number of rows, and an empty table is hidden.
            int rows = sammelTable.getChildCount();
            if (rows == 0)
            {
                sammelTable.setVisibility(View.GONE);
                sammelTable.setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.TextViewSammelauftraegeAnz)).setText(String.valueOf(rows));
        }
        else
        {
            rrSammelzustellung.setVisibility(View.GONE);
            btnAddSammelzustellung.setVisibility(View.GONE);
            sammelTable.setVisibility(View.GONE);
        }
        // In load mode the stored status is selected, or the first option when none is stored.
        if (beladung)
        {
            if (jobStatusId == 0)
                selectStatusById(statusIds[0]);
            else
                selectStatusById(jobStatusId);
        }

    }

    /**
     * Builds one labelled input per entry of the definition "label|id#label|id...", and each entry
     * must contain '|'. The label's first character selects numeric input and whether the field is
     * mandatory; "!" marks a mandatory text field. The mandatory flag goes into the field's tag,
     * which validateZusatzFields reads.
     */
    private void setupZusatzFields(String value)
    {
        layoutZusatzerfassung.setVisibility(View.VISIBLE);
        tvZusatzerfassung.setVisibility(View.VISIBLE);
        new FormBuilder(this, layoutZusatzerfassung);
        zusatzFields = new ArrayList<EditText>();
        Bundle extras = getIntent().getExtras();
        String[] fields = value.split("#");
        for (String zf : fields)
        {
            // '|' is a regex character, hence the escape.
            String[] zfelder = zf.split("\\|");
            boolean mandatory = true;
            Log.d("", zfelder[1]);
            // Labels pass through MessageSender.decodeField before display.
            String labelText = MessageSender.decodeField(zfelder[0]);
            String id = zfelder[1];
            boolean numeric;
            if (labelText.startsWith("!"))
            {
                labelText = MessageSender.decodeField(zfelder[0].substring(1));
                numeric = false;
            }
            else if (labelText.startsWith(""))
            {
                labelText = MessageSender.decodeField(zfelder[0].substring(1));
                numeric = true;
                mandatory = false;
            }
            else if (labelText.startsWith("%"))
            {
                labelText = MessageSender.decodeField(zfelder[0].substring(1));
                numeric = true;
            }
            else
            {
                numeric = false;
                mandatory = false;
            }
            TextView tv = new TextView(this);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
            tv.setText(labelText);
            tv.setContentDescription("" + id);
            layoutZusatzerfassung.addView(tv);
            final EditText et = new EditText(this);
            et.setTag(mandatory);
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
            if (numeric) et.setInputType(InputType.TYPE_CLASS_NUMBER);
            String did = "" + id;
            // The id in the content description is the key under which onPause saves the value and
            // sendZusatzFields sends it.
            et.setContentDescription(did);
            // Restores text saved by onPause before recreation.
            if (extras != null && extras.containsKey(did)) et.setText(extras.getString(did));
            layoutZusatzerfassung.addView(et);
            zusatzFields.add(et);
        }
    }

    private void showSammelSection() {
        if (showSammelzustellung)
            sammelTable.setVisibility(View.VISIBLE);
        else
            sammelTable.setVisibility(View.GONE);
    }

    /**
     * Fills statusIds and statusTexts for a status group, with the first entry as the default.
     * Groups 10 and 20 use the job's workflow when it has one; groups 11 and 21, and jobs without
     * a workflow, use the status table.
     */
    void loadStatusOptions(int type) throws Exception
    {
        workflowType1 = type;
        String workflow = null;
        if (type == 10)
        {
            workflow = a_workflow;
        }
        else if (type == 20) workflow = e_workflow;

        boolean defStatusIdSet = false;
        if (workflow != null && workflow.length() > 0)
        {
            try {
                String[] statienFromA = workflow.split("\\,");
                statusIds = new int[statienFromA.length];
                statusTexts = new String[statienFromA.length];
                for (int i = 0; i < statienFromA.length; i++) {
                    // Workflow numbers are offset by 100000: "3,7" gives 100003 and 100007, and
                    // 100003 becomes the default.
                    statusIds[i] = 100000 + Integer.valueOf(statienFromA[i]);
                    statusTexts[i] = JobDatabase.getStatusText(statusIds[i], 1);
                    if (i == 0) {
                        defaultStatusId = statusIds[0];
                        defaultStatusText = statusTexts[0];
                        defStatusIdSet = true;
                        updateStatusViews(defaultStatusId);
                    }
                }
            }
            catch (Exception ex) {
                // A parse failure sends status 39999 and logs the workflow. The arrays keep their
                // allocated length, and entries after the failing one stay 0 or null.
                MainFrame.sendStatus(messageNo, 39999, "Workflowfeher");
                log.logDebugException("Workflowfehler " + workflow, ex);
                Crashlytics.setString("MsgNo", messageNo);
                Crashlytics.setString("workflow", workflow);
                Crashlytics.logException(ex);
                Crashlytics.setString("MsgNo", null);
                Crashlytics.setString("workflow", null);
            }
        }
        else
        {
            String filterSql = "" + String.valueOf(type) + " order by pos";


            boolean fehlerBeiStatusladen = false;
            // With status derivation by source type on for the current group, only statuses of the
            // job's source type count, and an empty result aborts as an incomplete configuration.
            boolean ableitung = ((type == 10) && (AppSettings.getInstance().isStatusBySourceTypAbholung()) || (type == 20) && (AppSettings.getInstance().isStatusBySourceTypZustellung()));
            if (ableitung) {
            	filterSql = "" + String.valueOf(type) + " and sourcetypid = " + String.valueOf(sourceTypId) +
                        " order by pos";
            	fehlerBeiStatusladen = true;
            }
            final QueryResult cursor = JobDatabase.rawQuery2(filterSql);
            int count = cursor.getCount();
            if (count == 0 && fehlerBeiStatusladen)
            {
                AppUtils.showMessage(R.string.ConfigUnvollstaendig, this, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                throw new Exception("ConfigUnvollstaendig:Status Sourcetyp: " + String.valueOf(sourceTypId) + " auftragstyp: " + String.valueOf(type));
            }
            // The arrays are sized by the row count, and the first row becomes the default.
            statusIds = new int[count];
            statusTexts = new String[count];
            int ass = 0;
            while (cursor.moveToNext()) {
                if (!defStatusIdSet) {
                    defaultStatusId = cursor.getIntAt(0);
                    defaultStatusText = cursor.getStringAt(1);
                    defStatusIdSet = true;
                }
                statusIds[ass] = cursor.getIntAt(0);
                statusTexts[ass] = cursor.getStringAt(1);
                ass++;
            }
            cursor.close();
        }
    }

    /**
     * Whether the status still needs damage photos. Flag "1" waives the rule, and with a workflow
     * the status flag ZwangFoto decides. Otherwise the counts decide: 2 required and 1 taken gives
     * true. The required count is also stored for the messages in validateAndSubmit.
     */
    public boolean needsSchadensfoto(int statusId) {
        if (hasFlag("1")) return false;
        if (hasWorkflowStatus()) return JobDatabase.hasStatusFlag(statusId, "ZwangFoto");
        schadensfotoNeeded = JobDatabase.getSbNeeded(statusId);
        return ((schadensfotoCount < schadensfotoNeeded));
    }

    /**
     * ZTneeded of the status: 1 makes the additional text mandatory and 2 asks once, as
     * validateAndSubmit uses it. An unknown status gives 0.
     */
    public int getZtNeeded(int statusId) {
        int zt = 0;
        QueryResult cur = JobDatabase.rawQuery2("select ZTneeded from statis where id = " + String.valueOf(statusId));
        if (cur.moveToNext())
            zt = cur.getIntAt(0);
        cur.close();
        return zt;

    }

    /**
     * Whether signature field n_fs is required. Flag "2" waives it, and with a workflow
     * ZwangQuittung decides. Otherwise SignatureNeeded is read as a bit mask, so 3 requires fields
     * 1 and 2.
     */
    public boolean needsQuittung(int statusId, int n_fs) {
        if (hasFlag("2")) return false;
        if (hasWorkflowStatus()) return JobDatabase.hasStatusFlag(statusId, "ZwangQuittung");
        boolean b1 = false;
        QueryResult cursor = JobDatabase.rawQuery2("select SignatureNeeded from statis where id = " + String.valueOf(statusId));
        if (cursor.moveToNext()) {
            // bit (n_fs - 1) of SignatureNeeded selects the signature field
            int fs = (int) Math.pow(2, n_fs - 1);
            b1 = (((cursor.getIntAt(0) & fs) == fs));
        }
        cursor.close();
        // Any colli of this job whose status has SignatureNeeded exactly 1 forces a signature,
        // whatever the mask said.
        if (colliCount > 0) {
            final String sql = "SELECT  Colli.barcode, statis.id FROM Colli INNER JOIN Sendungen ON Colli.SendungsId = Sendungen.SendungsId join statis on Colli.statusid = statis.id" +
                    " where sendungen.MessageNummer = ? and statis.SignatureNeeded = 1";
            cursor = JobDatabase.queryRaw(sql, new String[]{messageNo});
            while (cursor.moveToNext()) {
                log.logInfo("Barcode braucht unterschrift: " + cursor.getStringAt(0) + " statusid:" + cursor.getIntAt(1));
                b1 = true;
            }
            cursor.close();
        }
        return b1;
    }

    /**
     * Maps type 30 to the side being handled: 20 when secondary, 10 otherwise. 10, 20 and any
     * other value pass through unchanged.
     */
    int getEffectiveType()
    {
    	int authTyp = auftragTyp;
    	if (authTyp == 10 || authTyp == 20)
    	{
    		//bereits korrekt
    	}
    	else if (authTyp == 30)
    	{
    		if (isSecondaryType)
    			authTyp = 20;
    		else
    			authTyp = 10;
    	}
    	return authTyp;
    }
    /**
     * Returns the workflow for the current auftragtyp
     * @return null if no workflow is set.
     */
    String getWorkflowForType()
    {
    	String workflow = null;
    	int type = getEffectiveType();
    	if (type == 10)
    	{
    		workflow = a_workflow;
    	}
    	else if (type == 20)
    	{
    		workflow = e_workflow;
    	}
    	return workflow;
    }

    /**
     * Chooses between the two rule sources: with a workflow, status flags such as ZwangFoto
     * decide; without one, settings and status table columns do.
     */
    boolean hasWorkflowStatus()
    {
    	String workflow = getWorkflowForType();
    	boolean result = workflow != null && workflow.length() > 0;
    	return result;
    }

    /**
     * Handles taps on signatures, arrival time, OK and photo buttons, closing any open dialog
     * first.
     */
    @Override
    public void onClick(View view)
    {
        if (currentDialog != null) currentDialog.dismiss();
        if (view == ivSignature)
        {
            Intent intent = new Intent(this, Unterschrift.class);
            // The signature screen gets the stored name and, per side setting, a smiley option.
            intent.putExtra("name", signatureStore.userName);

            if (auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType))
            {
                if (AppSettings.getInstance().isSmileyAbholung()) intent.putExtra("Smiley", true);
            }
            else
            {
                if (AppSettings.getInstance().isSmileyZustellung()) intent.putExtra("Smiley", true);
            }
            startActivityForResult(intent, 1);
        }
        // The second signature also returns under request 1; onActivityResult tells the two apart
        // by the returned name.
        if (view == ivSignature2)
        {
            Intent intent = new Intent(this, Unterschrift.class);
            intent.putExtra("name", signatureStore2.userName);
            startActivityForResult(intent, 1);
        }
        // Picks the arrival time by hand. The picker starts at the stored arrival on today's date,
        // or else at the start time in the extras.
        if (view == tvAnkunftszeit && AppSettings.getInstance().getAnkunftszeitMode() > 1) {
            // This Date is the start set by buildEntladebeginnText or applyStoredEntladebeginn.
            Date myDate = (Date) getIntent().getExtras().getSerializable("startdatumObject");
            final String selectAnktime = "select anktime from job where MessageNummer=? and length(anktime) = 5";
            final QueryResult curs = JobDatabase.queryRaw(selectAnktime, new String[]{String.valueOf(messageNo)});
            if (curs.moveToNext()) {
                String LastAnktime = curs.getStringAt(0);
                if (LastAnktime.contains(":")) {

                    myDate = AppUtils.now();
                    String[] hho_zeit = LastAnktime.split(":");
                    myDate.setHours(Integer.parseInt(hho_zeit[0]));
                    myDate.setMinutes(Integer.parseInt(hho_zeit[1]));
                    myDate.setSeconds(0);
                }
            }
            curs.close();

            // The time picker uses the 24-hour format.
            TimePickerDialog a = new TimePickerDialog(Zustellstatus.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // Marks the time as manual, so in mode 3 sendAllStatusData sends it as its own
                    // arrival message.
                    ankunftManual = true;
                    String s1 = String.format("", hour, minute);
                    tvAnkunftszeit.setText(s1);
                    updateBearbeitungszeit(s1);
                    final String updateAnktime = "update job set anktime=? where MessageNummer=?";
                    // Only the time column changes; anktimeauto keeps the automatic timestamp.
                    JobDatabase.execSqlWithArgs(updateAnktime, new Object[]{s1, messageNo});
                }
            }, myDate.getHours(), myDate.getMinutes(), true);
            a.setTitle(R.string.Ankunftszeit);
            a.show();

        }
        else if (view == btnOk)
        {
            OnButtonOk();
        }
        else if (view == btnFoto)
        {
            // Request 0 is the job photo and 3 the receipt photo.
            startFotoCapture(0);
        }
        else if (view == btnShare)
        {
            startFotoCapture(3);
        }

    }

    /**
     * Starts a photo capture under the given request code, which onActivityResult handles.
     * fotoPending makes onUri ignore pictures until the result arrives. A failure is logged and
     * the flag stays set.
     */
    void startFotoCapture(int requestCode)
    {
        fotoPending = true;
        try {
            fotoUri = AppUtils.createPhotoUri(Zustellstatus.this, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            ModuleManager.getInstance().getDataStore().error("Zustellstatus::", "onFoto", e);
        }
    }

    @Override
    public void onBackPressed()
    {
        log.logDebug("Zustellstatus onBackPressed");
        // Leaving by back lets the cash-on-delivery note show again next time.
        lastPopupMsgNo = "";
        super.onBackPressed();
    }

    /**
     * Sets the signature label, receipt label, info text and signature visibility for a status.
     * With a workflow, status texts of types 2, 3 and 4 supply them, and the marker "typ 2 not
     * found!!!" means no text. The signature shows when the job demands it, when status flags ask
     * for it while the side's setting is off, or when the side's setting is on.
     */
    private void updateStatusViews(int statusId)
    {
        TextView signatureLabel = (TextView) findViewById(R.id.TextViewSignature);

        if (hasWorkflowStatus())
        {
            setQuittungLabel(JobDatabase.getStatusText(statusId, 3));
            String s1 = JobDatabase.getStatusText(statusId, 2);
            if (s1 != null && s1.length() > 0 && !s1.contains("typ 2 not found!!!"))
            {
                signatureLabel.setText(s1);
            }
            else
            {
                setTextFromResource(R.id.TextViewSignature, R.string.Unterschrift, "unterschrift");
            }
            updateInfoText(JobDatabase.getStatusText(statusId, 4));
            // A mandatory signature or receiver name shows the area for every status.
            if (signatureMandatory || receiverNameRequired)
            {
                setupSignatureViews(true);
            }
            else if (abgeholtMode && !AppSettings.getInstance().isSignatureAbholung())
                setupSignatureViews(JobDatabase.hasStatusFlag(statusId, "ZwangQuittungsgeber") || JobDatabase.hasStatusFlag(statusId, "ZwangQuittung"));
            else if (!abgeholtMode && !AppSettings.getInstance().isSignatureZustellung())
                setupSignatureViews(JobDatabase.hasStatusFlag(statusId, "ZwangQuittungsgeber") || JobDatabase.hasStatusFlag(statusId, "ZwangQuittung"));
            else
            {
                if (auftragTyp == 30)
                {
                    if (isSecondaryType && AppSettings.getInstance().isSignatureZustellung())
                        setupSignatureViews(true);
                    else if (!isSecondaryType && AppSettings.getInstance().isSignatureAbholung())
                        setupSignatureViews(true);
                }
                else
                {
                    if (auftragTyp == 10 && AppSettings.getInstance().isSignatureAbholung())
                        setupSignatureViews(true);
                    else if (auftragTyp == 20 && AppSettings.getInstance().isSignatureZustellung())
                        setupSignatureViews(true);
                }
            }
        }
        else
        {
            // Without a workflow, the defaults are shown and showSignatureArea is only ever raised
            // here; if it stays false, setupSignatureViews(false) hides the area.
            if (isStatusLayoutHidden())
            {
                tvLadehilfsmittel.setVisibility(View.GONE);
                layoutLadehilfsmittel.setVisibility(View.GONE);
            }
            else
            {
                setQuittungLabel(AppSettings.getInstance().getText(R.string.LadehilfsmittelQuittiert, "CheckboxLadehilfsmittelQuittiert").trim());
                setTextFromResource(R.id.TextViewSignature, R.string.Unterschrift, "unterschrift");
                updateInfoText("");

            }
            if (signatureMandatory || receiverNameRequired)
                showSignatureArea = true;
            else if (auftragTyp == 30)
            {
                if (isSecondaryType && AppSettings.getInstance().isSignatureZustellung())
                    showSignatureArea = true;
                else if (!isSecondaryType && AppSettings.getInstance().isSignatureAbholung())
                    showSignatureArea = true;
            }
            else
            {
                if (auftragTyp == 10 && AppSettings.getInstance().isSignatureAbholung())
                    showSignatureArea = true;
                else if (auftragTyp == 20 && AppSettings.getInstance().isSignatureZustellung())
                    showSignatureArea = true;
            }
            if (!showSignatureArea)
            {
                setupSignatureViews(false);
            }
        }
    }

    /**
     * Carrier rows are hidden when carriers are off and no carrier configuration exists, or when
     * the receipt mode is 0.
     */
    boolean isStatusLayoutHidden()
    {
        String sql = AppSettings.getInstance().getLadehilfsmittelConfig();
        return ((!AppSettings.getInstance().isLadehilfsmittelEnabled()) && sql.length() == 0) || quittungMode == 0;
    }

    void setQuittungLabel(String quittungsString)
    {
        // A missing receipt label, including the "typ 3 not found" marker, falls back to the
        // default confirmation text, or unticks and hides the section when it is hidden anyway.
        if (quittungsString == null || quittungsString.length() == 0 || quittungsString.contains("typ 3 not found"))
        {
            if (isStatusLayoutHidden())
            {
                cbQuittiert.setChecked(false);
                tvLadehilfsmittel.setVisibility(View.GONE);
                layoutLadehilfsmittel.setVisibility(View.GONE);
            }
            else
            {
                String s1 = AppSettings.getInstance().getText(R.string.LadehilfsmittelQuittiert, "CheckboxLadehilfsmittelQuittiert").trim();
                cbQuittiert.setText(s1);
                tvLadehilfsmittel.setVisibility(View.VISIBLE);
                layoutLadehilfsmittel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (quittungsString != null && quittungsString.length() > 0)
            {
                tvLadehilfsmittel.setVisibility(View.VISIBLE);
                layoutLadehilfsmittel.setVisibility(View.VISIBLE);
                cbQuittiert.setText(quittungsString);
            }
        }
    }


    /**
     * Entry point of the OK button: the payment check runs first and then leads to
     * validateAndSubmit.
     */
    void OnButtonOk()
    {
        checkPaymentBeforeSubmit();
    }

    /**
     * Runs the checks in fixed order and stops at the first failure, showing a message or a field
     * error. The order is additional fields, swap body, colli, expected count, additional text,
     * damage photo, print, photos, host id, receiver name, load carriers. Statuses whose event
     * contains "finish" skip every check and ask for confirmation instead.
     */
    void validateAndSubmit() {
        if (currentDialog != null) currentDialog.dismiss();
        boolean finish = false;
        nameInput.setError(null);
        // statusid comes from the extras, written by setStatusIndex or onCreate.
        int statusid = getIntent().getExtras().getInt("statusid");
        finish = JobDatabase.statisEventContains(statusid, "finish");
        log.logDebug("ZustellButton Click:" + messageNo);
        if (!finish) {
            if (!validateZusatzFields()) return;
            if (!checkWechselbrueckeRequired()) return;
            // Applies only when colli exist and the table reports missing ones; statuses listed as
            // exempt in the settings pass.
            if (colliCount > 0 && colliScanned > 0 && AppSettings.getInstance().isAllColliRequired()) {
                if (!AppSettings.getInstance().isColliCheckExempt(String.valueOf(statusid))) {
                    currentDialog = AppUtils.showMessage(R.string.BitteAllePackstueckeBearbeiten, this);
                    return;
                }
            }
            // For example, 5 expected and 3 present blocks with a message naming 5.
            if (colliExpected > 0 && colliCount < colliExpected) {

                currentDialog = AppUtils.showMessage(String.format(getString(R.string.AnzPackstueckeZuWenig), colliExpected), this);
                return;
            }
            // The typed name is stored as a suggestion before the later checks, so it is kept even
            // if one of them fails.
            saveNameSuggestion((AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewName));

            zusatzStatusInput.setError(null);
            // An empty additional text fails when the workflow status demands it or ZTneeded is 1.
            // ZTneeded 2 asks once: No marks the text as skipped and restarts from the payment
            // check, and Yes only closes the dialog so the driver can type.
            if (zusatzStatusInput.getText().toString().trim().length() == 0) {
                if (hasWorkflowStatus() && JobDatabase.hasStatusFlag(statusid, "ZwangStatuszusatztext")) {
                    scrollToView(zusatzStatusInput);
                    zusatzStatusInput.setError(getString(R.string.StatuszusatztextErforderlich));
                    return;
                }
                int zt = getZtNeeded(statusid);
                if (zt == 1) {
                    scrollToView(zusatzStatusInput);
                    zusatzStatusInput.setError(getString(R.string.StatuszusatztextErforderlich));
                    return;
                }
                else if (zt == 2 && !zusatzSkipped)
                {
                    //print Zusatzstatustext fehlt weiterfahren
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.StatuszusatztextErfassen));
                    builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });
                    //Dialogbox Zusatzstatustext weiterfahren OK / Abbrechen
                    builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Stored in the extras so a recreated screen also skips the question.
                            zusatzSkipped = true;
                            getIntent().putExtra("ZusatzstatusÜberspringen", true);
                            OnButtonOk();

                        }
                    });
                    currentDialog = builder.create();
                    currentDialog.show();
                    return;
                }
            }


            log.logDebug(String.format("SchadensbildSoll %s, SchadensbildIst %s hasSchadensfoto:%s", schadensfotoNeeded, schadensfotoCount, schadensfotoDone));
            // With a workflow, the status text of type 5 is the message. Otherwise, when several
            // photos are required, the message names the number still missing: 3 required and 1
            // taken gives 2.
            if (!schadensfotoDone && needsSchadensfoto(getIntent().getExtras().getInt("statusid"))) {
                if (hasWorkflowStatus()) {
                    String s = JobDatabase.getStatusText(statusid, 5);
                    if (s != null && s.length() > 0)
                        currentDialog = AppUtils.showMessage(s, this);
                }
                else {
                    if (schadensfotoNeeded > 1)
                        currentDialog = AppUtils.showMessage(String.format(getResources().getString(R.string.SchadensbildErforderlichCount), String.valueOf(schadensfotoNeeded - schadensfotoCount)), this);
                    else
                        currentDialog = AppUtils.showMessage(AppSettings.getInstance().getText(R.string.SchadensbildErforderlich, "SchadensbildErforderlich"), this);

                }
                return;

            }
            if (druckpflicht == 1 && !druckDone) {
                currentDialog = AppUtils.showMessage(R.string.DruckErforderlich, this);
                return;
            }
            final int effT = getEffectiveType();
            // print Error message if trying to leave Zustellstatus without taking pictures where needed.
            if ((effT != 30 || isSecondaryType) && (auftragFotoNeeded || quittungFotoNeeded)) {
                {
                    // The stored photo status uses the same bits as the photo mask: bit 1 job
                    // photo, bit 2 receipt photo. A value of 1 passes a required job photo but
                    // blocks a required receipt photo.
                    int ct = JobDatabase.getFotoStatus(messageNo);
                    if (auftragFotoNeeded && (ct < 1 || (ct & 1) != 1)) {
                        currentDialog = AppUtils.showMessage(R.string.AuftragsFotoErforderlich, this);
                        return;
                    }
                    if (quittungFotoNeeded && (ct < 1 || (ct & 2) < 1)) {
                        currentDialog = AppUtils.showMessage(R.string.QuittungsFotoErforderlich, this);
                        return;
                    }
                }
            }
            if (AppSettings.getInstance().getHostIdMode() > 0) {
                EditText et = (EditText) findViewById(R.id.EditTextHostId);
                ImageButton ib = (ImageButton) findViewById(R.id.imageButtonAddHostId);
                final LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutHostId);
                // Both visible means the host id section is shown and no id has been entered yet.
                if (ll.getVisibility() == View.VISIBLE && ib.getVisibility() == View.VISIBLE) {
                    scrollToView(ib);
                    et.setError("");
                    return;
                }
            }

            // With a workflow, the status flag ZwangQuittungsgeber demands a name; otherwise the
            // setting for the effective side does.
            if (hasWorkflowStatus()) {
                if (JobDatabase.hasStatusFlag(statusid, "ZwangQuittungsgeber") && nameInput.getText().toString().trim().length() == 0) {
                    scrollToView(nameInput);
                    nameInput.setError(getString(R.string.QuittungsgebernameErforderlich));
                    return;
                }
            }
            else {
                if ((effT == 20 && AppSettings.getInstance().isReceiverNameRequiredZustellung()) ||
                        (effT == 10 && AppSettings.getInstance().isReceiverNameRequiredAbholung())) {

                    if (nameInput.getText().toString().trim().length() == 0) {
                        scrollToView(nameInput);
                        nameInput.setError(getString(R.string.QuittungsgebernameErforderlich));
                        return;
                    }
                }
            }

            // On success the carrier rows are rebuilt; on failure the check stops here.
            if (AppSettings.getInstance().isLadehilfsmittelEnabled() && loadCarrierView != null) {
                if (loadCarrierView.validateForStatus(this)) {
                    ladehilfsmittelTable.removeAllViews();
                    loadCarrierView.buildRows(ladehilfsmittelTable, null, null, 0.0F);
                } else return;
            }
            checkSignatureAndSubmit();
        } else {
            confirmFinishWithoutCheck(statusid);
        }
    }

    /**
     * Asks before closing a job with a finish status. Yes sends the signature message without
     * status content, sets the job status or deletes the job through finishJobStatus, and closes
     * the screen.
     */
    private void confirmFinishWithoutCheck(final int statusid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.AuftragAbschliessenOhnePruefung);
        builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the chosen finish status from being replaced by a default in the signature
                // message.
                finishedWithoutCheck = true;
                log.logDebug("Auftrag wird abgeschlossen ohne PrÃ¼fung!");
                sendAllStatusData(false);
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
                finishJobStatus(messageNo, statusid, false);
                finish();

            }
        });
        builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (currentDialog != null) {
                    currentDialog.dismiss();
                    currentDialog = null;
                }
            }
        });
        currentDialog = builder.create();
        currentDialog.show();
        log.logDebug("Finish-Status, keine PrÃ¼fungen!");
    }

    /**
     * For type 10, and type 30 when not secondary, with the swap-body check and requirement
     * enabled, a missing WBID blocks and scrolls to the picker.
     */
    private boolean checkWechselbrueckeRequired() {
        if ((auftragTyp == 10 || (auftragTyp == 30 && !isSecondaryType)) && AppSettings.getInstance().isWechselbrueckeCheck() && AppSettings.getInstance().isWechselbrueckeRequired()
                && getIntent().getExtras().getString("WBID") == null) {
            String s = getResources().getString(R.string.WechselbrueckeAbschluss).replace("", AppSettings.getInstance().getText(R.string.Wechselbruecke, "Wechselbruecke"));
            scrollToView(findViewById(R.id.SpinnerWBBarcode));
            currentDialog = AppUtils.showMessage(s, this);
            return false;
        }
        return true;
    }

    /**
     * Adds a non-empty name to the persons table unless exactly that name is already there, so the
     * name suggestions offer it next time.
     */
    public static void saveNameSuggestion(AutoCompleteTextView buttonOkView) {
        if (buttonOkView.getText().toString().length() == 0) return;
        final QueryResult curs = JobDatabase.queryRaw("select id as _id, name from personen where name = ?", new String[] { buttonOkView.getText().toString() } );
        if (!curs.moveToFirst())
        {
            curs.close();
            final ContentValues values = new ContentValues();
            values.put("name", buttonOkView.getText().toString());
            JobDatabase.insertRow("personen", values);
        }
        else
        {
            curs.close();
        }
    }

    /**
     * Signature checks, run only when the signature area is shown. The order is: a required second
     * signature, a missing first signature, the receiver name, then a name that differs from the
     * job's expected name. Each branch that needs an answer shows a dialog and returns;
     * submitStatus runs when no branch stops.
     */
    public void checkSignatureAndSubmit() {

        if (currentDialog != null) currentDialog.dismiss();
        if (showSignatureArea) {
            // The second signature is checked only when both the setting and status bit 2 require
            // it.
            if (signatureStore2 != null && (signatureStore2.getSignature() == null) && AppSettings.getInstance().isSignature2Required() &&
                    needsQuittung(getIntent().getExtras().getInt("statusid"), 2)) {
                final String nachricht = getResources().getString(R.string.UnterschriftErforderlich) + ":\n";
                currentDialog = AppUtils.showMessage(nachricht + ((TextView) findViewById(R.id.TextViewSignature2)).getText().toString(), this);
                return;
            }
            // A job that carries an expected receiver name does not require the first signature
            // here.
            if (signatureStore.getSignature() == null && !(nameSuggestion != null && nameSuggestion.length() > 0)) {
                if (signatureMandatory)
                {
                    currentDialog = AppUtils.showMessage(R.string.UnterschriftErforderlich, this);
                    return;
                }
                if (needsQuittung(getIntent().getExtras().getInt("statusid"), 1)) {
                    // With a workflow or the strict setting, a missing required signature simply
                    // blocks.
                    if (hasWorkflowStatus() || AppSettings.getInstance().isSignatureStrict()) {
                        currentDialog = AppUtils.showMessage(R.string.UnterschriftErforderlich, this);
                        return;
                    } else if (!AppSettings.getInstance().isRefusalPhotoMode()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.UnterschriftVerweigert);
                        builder.setNegativeButton(R.string.Nein, null);
                        builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getIntent().getExtras().getInt("statusid") == 30107)
                                    getIntent().putExtra("statusid", 30134);
                                submitStatus();
                            }
                        });
                        currentDialog = builder.create();
                        currentDialog.show();
                        return;
                    } else if (!signatureStore.isChanged()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.QuittungsFotoBeiVerweigert);
                        builder.setNegativeButton(R.string.Nein, null);
                        builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startFotoCapture(3);
                            }
                        });
                        currentDialog = builder.create();
                        currentDialog.show();
                        return;
                    }
                }
            }
            nameInput.setError(null);
            // The receiver name is checked even when a signature exists.
            if (nameInput.getText().toString().trim().length() == 0 && receiverNameRequired) {
                scrollToView(nameInput);
                nameInput.setError(getString(R.string.QuittungsgebernameErforderlich));
                return;
            }
            // No signature and a name different from the expected one: Yes sends status 30021 with
            // the expected and typed names and submits, and No clears the name.
            if (signatureStore.getSignature() == null && nameSuggestion != null && nameSuggestion.length() > 0 && !nameInput.getText().toString().trim().equals(nameSuggestion)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.FrageScanQuittungsgeber);
                builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        nameInput.setText("");
                    }
                });
                builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainFrame.sendStatus(messageNo, 30021, "Soll: " + nameSuggestion + "" + nameInput.getText().toString());
                        submitStatus();
                    }
                });
                currentDialog = builder.create();
                currentDialog.show();
                return;
            }
        }
        submitStatus();
    }

    /**
     * Sends everything with status content.
     */
    private void submitStatus() {
        sendAllStatusData(true);
    }

    /**
     * Queues all outgoing data and closes the job. With bSendStatus false (the finish paths),
     * carrier, arrival, start and additional-field messages are left out and the signature message
     * carries no status content, but end time, second signature, grouped jobs and the job status
     * are still handled. Queue order: carriers, arrival, start, end, additional fields, second
     * signature, signature message, then each grouped job.
     */
    private void sendAllStatusData(boolean bSendStatus) {
        final String sql_ankzeit = "select anktime,anktimeauto from job where MessageNummer=? and length(anktime) = 5";
        String ankunftStr = "";
        String entladebeginnStr = "";
        String anntime = "";
        if (bSendStatus && AppSettings.getInstance().isLadehilfsmittelEnabled() && loadCarrierView != null) {
            loadCarrierView.sendStatusUpdate();
        }
        if (bSendStatus) {
            int iankzeit = AppSettings.getInstance().getAnkunftszeitMode();
            // Arrival is sent only in modes above 0 and outside load and unload.
            if (iankzeit > 0 && !beladung && !entladung) {
                final QueryResult cursor_anktime = JobDatabase.queryRaw(sql_ankzeit, new String[]{String.valueOf(messageNo)});
                if (cursor_anktime.moveToNext()) {
                    String AnkunftsZeit = cursor_anktime.getStringAt(0);
                    String anktimeauto_ankzeit = cursor_anktime.getStringAt(1);
                    if (AnkunftsZeit.contains(":")) {
                        // Mode 3 sends the automatic arrival when a 19-character timestamp is
                        // stored, and the hand-set time as well when there is one. Other modes
                        // send the stored time on today's date.
                        if (iankzeit == 3) {
                            if (anktimeauto_ankzeit.length() == 19)
                            {
                                ankunftStr = AppUtils.getInstance().join(new String[]{"", messageNo, "", anktimeauto_ankzeit, "#", String.valueOf(JobDatabase.getJobSequence(messageNo)), "#"});
                                MessageQueue.getInstance().enqueue(MessageFactory.getInstance().buildMessage(ankunftStr));
                            }
                            if (ankunftManual)
                            {
                                Date newDate = AppUtils.now();
                                String[] hho_zeit = AnkunftsZeit.split(":");
                                newDate.setHours(Integer.parseInt(hho_zeit[0]));
                                newDate.setMinutes(Integer.parseInt(hho_zeit[1]));
                                newDate.setSeconds(0);
                                String terminal = AppUtils.getInstance().getMessagePrefix();
                                String sdatenow = AppUtils.dateTimeFormat.format(newDate);
                                ankunftStr = terminal + "" + messageNo + "" + sdatenow + "#";
                                ankunftStr += "#";
                                ankunftStr += String.valueOf(JobDatabase.getJobSequence(messageNo));
                                ankunftStr += "#";
                                MessageQueue.getInstance().enqueue(new DataMessage(ankunftStr));
                            }

                        } else {
                            Date newDate = AppUtils.now();
                            String[] hho_zeit = AnkunftsZeit.split(":");
                            newDate.setHours(Integer.parseInt(hho_zeit[0]));
                            newDate.setMinutes(Integer.parseInt(hho_zeit[1]));
                            newDate.setSeconds(0);
                            String terminal = AppUtils.getInstance().getMessagePrefix();
                            String sdatenow = AppUtils.dateTimeFormat.format(newDate);
                            ankunftStr = terminal + "" + messageNo + "" + sdatenow + "#";
                            ankunftStr += "#";
                            ankunftStr += String.valueOf(JobDatabase.getJobSequence(messageNo));
                            ankunftStr += "#";
                            MessageQueue.getInstance().enqueue(new DataMessage(ankunftStr));
                        }
                    }
                }
                cursor_anktime.close();
                // The stored arrival is cleared afterwards, so the next opening of this job starts
                // without one.
                final String updateAnktime = "update job set anktime = '', anktimeauto = '' where MessageNummer=?";
                JobDatabase.execSqlWithArgs(updateAnktime, new Object[]{String.valueOf(messageNo)});
            }
            // The start message comes from the extras written by buildEntladebeginnText or
            // applyStoredEntladebeginn.
            if (AppSettings.getInstance().isEntladebeginnEnabled()) {
                String extraEntladebeginn = getIntent().getExtras().getString("entladebegin");
                if (extraEntladebeginn != null) {
                    MessageQueue.getInstance().enqueue(new DataMessage(extraEntladebeginn));
                    entladebeginnStr = extraEntladebeginn;
                }
                else
                {
                    log.logWarning("Extra entladebegin ist leer -> Kein Belade/Entladestatus wurde verschickt");
                }
            }
        }
        String updateEntladeendeStr = "";

        // A stored end message is reused when the end time is set; otherwise the end is recorded
        // as now. It is sent only when start times are enabled.
        final String sql = "select entladeende, entladeendeMSG from job where MessageNummer = ?";
        final QueryResult cursor = JobDatabase.queryRaw(sql, new String[]{String.valueOf(messageNo)});
        if (cursor.moveToNext())
        {
            if (!cursor.isNullAt(0))
            {
                updateEntladeendeStr = cursor.getStringAt(1);
            }
        }
        cursor.close();
        if (updateEntladeendeStr.length() == 0)
            updateEntladeendeStr = updateEntladeende(AppUtils.now());
        if (bSendStatus && AppSettings.getInstance().isEntladebeginnEnabled())
        {
            MessageQueue.getInstance().enqueue(new DataMessage(updateEntladeendeStr));
            anntime = updateEntladeendeStr;
        }

        if (bSendStatus) sendZusatzFields();

        String bmpstring = "";
        String name = ((TextView) findViewById(R.id.autoCompleteTextViewName2)).getText().toString();
        // The second signature is sent as status 30020 with "BMP:", the Base64 image, "|" and the
        // name. Afterwards the bitmap is recycled and its files deleted, and the same text is
        // reused for the grouped jobs.
        if (signatureStore2 != null || name.length() > 0) {

            Bitmap bitmap = signatureStore2 != null ? signatureStore2.getSignature() : null;
            bmpstring = "BMP:" + encodeBitmap(bitmap) + "|" + name;
            MainFrame.sendStatus(messageNo, 30020, bmpstring);
            if (bitmap != null) bitmap.recycle();
            if (signatureStore2 != null) signatureStore2.deleteSignatureFiles();
        }

        // The carrier confirmation is read once and used for the main and all grouped jobs.
        boolean b1 = cbQuittiert.isChecked();

        sendSignatureData(messageNo, b1, bSendStatus);

        // The address of this job is remembered as the last address.
        AppSettings.getInstance().saveLastAddress(tvName.getText().toString(), tvStreet.getText().toString(), postalCode, cityName, messageNo);
        if (abgeholtMode && AppSettings.getInstance().isAbholstatusEnabled())
        {
        	MainFrame.sendStatus(messageNo, 10, "Abgeholt");
        }
        //SammelZustellung Detailed "messageNummernSammelzustellung"
        if (sammelMsgNos.size() > 0)
        {

            // Grouped carrier mode: 1 sends target carriers for pickups, 2 for deliveries and 3
            // for both.
            int ff = AppSettings.getInstance().getSammelLadehilfsmittelMode();
            boolean hasBelade = ff == 1 || ff == 3;
            boolean hasEntlade = ff == 2 || ff == 3;
            for (int i = 0; i < sammelMsgNos.size(); i++)
            {
                final String sammelMsgNo = sammelMsgNos.get(i);
                if (abgeholtMode)
                {
                    if (hasBelade)
                    {
                        new LoadCarrierView(sammelMsgNo, 1, this, true).sendSollMessage();
                    }
                }
                else
                {
                    if (hasEntlade)
                        new LoadCarrierView(sammelMsgNo, 2, this, true).sendSollMessage();
                }
                // Arrival, start and end messages are copied to each grouped job with its own
                // message number.
                if (ankunftStr.length() > 0) {
                    String an_str = appendSammelMsgNo(ankunftStr, sammelMsgNo);
                    MessageQueue.getInstance().enqueue(new DataMessage(an_str));
                }
                if (entladebeginnStr.length() > 0) {
                    String eb_str = appendSammelMsgNo(entladebeginnStr, sammelMsgNo);
                    MessageQueue.getInstance().enqueue(new DataMessage(eb_str));
                }
                if (anntime.length() > 0) {
                    String ee_str = appendSammelMsgNo(anntime, sammelMsgNo);
                    MessageQueue.getInstance().enqueue(new DataMessage(ee_str));
                }


                if (bmpstring.length() > 0) {
                    MainFrame.sendStatus(sammelMsgNo, 30020, bmpstring);
                }

                //Send for each MessageNo with Quittungsdatum
                sendSignatureData(sammelMsgNo, b1, bSendStatus);
                if (abgeholtMode && AppSettings.getInstance().isAbholstatusEnabled())
                {
                	MainFrame.sendStatus(sammelMsgNo, 10, "Abgeholt");
                }
                // Each grouped job gets its own default status when one exists, otherwise the
                // status chosen here.
                if (abgeholtMode)
                {
                    boolean special = specialMsgNos.contains(sammelMsgNo);
                    int statusid1 = getIntent().getExtras().getInt("statusid");
                    int workflowType = JobDatabase.getStatusCodeFromString(beladung, entladung, sammelMsgNo);
                    int default1Status = AppUtils.getDefaultStatus(sammelMsgNo, workflowType);
                    if (default1Status != 0) {
                        statusid1 = default1Status;
                    }
                    Auftraege.setAbgeholtStatus(special, sammelMsgNo, false, statusid1);
                } else {
                    int statusid1 = getIntent().getExtras().getInt("statusid");
                    int workflowType = JobDatabase.getStatusCodeFromString(beladung, entladung, sammelMsgNo);
                    int default1Status = AppUtils.getDefaultStatus(sammelMsgNo, workflowType);
                    if (default1Status != 0) {
                        statusid1 = default1Status;
                    }
                    finishJobStatus(sammelMsgNo, statusid1, false);
                }
            }

        }

        boolean finish;
        if (abgeholtMode)
        {
            // For the main job the special flag is type 30; grouped jobs take it from
            // specialMsgNos.
            final boolean special = auftragTyp == 30;
            int statusid1 = getIntent().getExtras().getInt("statusid");
            int workflowType = JobDatabase.getStatusCodeFromString(beladung, entladung, messageNo);
            int default1Status = AppUtils.getDefaultStatus(messageNo, workflowType);
            if (default1Status != 0) {
                statusid1 = default1Status;
            }
            Auftraege.setAbgeholtStatus(special, messageNo, false, statusid1);
            finish = true;
        }
        else
        {
            // When pickup-job creation is enabled, the status is sent only after the question is
            // answered, and both answers close the screen; Yes first creates a pickup job. finish
            // stays false so the screen waits.
            if (AppSettings.getInstance().isAbholerCreationEnabled())
            {
                if (currentDialog != null) currentDialog.dismiss();
                // The orientation is fixed while the question is open.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.SollAbholerErstelltWerden);
                builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        sendStatusForJob();
                        finish();

                    }
                });
                finish = false;
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        JobDatabase.createPickupJob(messageNo);
                        sendStatusForJob();

                        finish();
                    }
                });
                currentDialog = builder.create();
                currentDialog.show();
            }
            else
            {
                sendStatusForJob();
                finish = true;
            }
        }
        // Cleanup and the OK result happen right away, even while the pickup question is still
        // open.
        cleanReportFiles();
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        intent.removeExtra("bmp");
        log.logDebug("remove BMP");
        // Removes signature files no longer needed.
        SignatureStore.deleteStaleFiles();
        // Tells the caller the status was completed.
        intent.putExtra("fertig", true);
        if (finish) finish();
    }


    /**
     * Copies a message built for the main job so it names another job, by swapping in that job's
     * message number. Used for the arrival, start and end messages of grouped jobs.
     */
    public static String appendSammelMsgNo(String str, String messageNo)
    {
        String msgstr;
        msgstr = str.substring(0, str.indexOf("")) + "";
        msgstr += messageNo;
        // skip the original message number and the following two fields
        String rest = str.substring(str.indexOf(""));
        rest = rest.substring(rest.indexOf("#") + 1);
        rest = rest.substring(rest.indexOf("#") + 1);
        msgstr += rest.substring(rest.indexOf("#"));
        return msgstr;
    }

    /***
     * finds the current job and sends its status
     */
    private void sendStatusForJob()
    {
        // A default status for this job overrides the chosen one.
        int statusid = getIntent().getExtras().getInt("statusid");
        int workflowType = JobDatabase.getStatusCodeFromString(beladung, entladung, messageNo);
        int default1Status = AppUtils.getDefaultStatus(messageNo, workflowType);
        if (default1Status != 0) {
            statusid = default1Status;
        }
        finishJobStatus(messageNo, statusid, false);
    }

    /**
     * Builds the end message like the start message, stores end time and message in the job row
     * and returns the message.
     */
    private String updateEntladeende(Date stopdate)
    {
        String msgstr;
        String terminal = AppUtils.getInstance().getMessagePrefix();
        String sstopdate = AppUtils.dateTimeFormat.format(stopdate);
        if (auftragTyp == 20 || (auftragTyp == 30 && isSecondaryType))
        {
            msgstr = terminal + "" + messageNo + "" + sstopdate + "##" + String.valueOf(JobDatabase.getJobSequence(messageNo)) + "#";
        }
        else
        {
            msgstr = terminal + "" + messageNo + "" + sstopdate + "##" + String.valueOf(JobDatabase.getJobSequence(messageNo)) + "#";
        }
        final String sql = "update job set entladeende = ?, entladeendeMSG = ? where MessageNummer = ?";
        JobDatabase.execSqlWithArgs(sql, new Object[]{sstopdate, msgstr, String.valueOf(messageNo)});
        return msgstr;
    }

    /**
     * Negative status ids, statuses marked reappearable and jobs marked to keep get the status
     * written; all other jobs are deleted from the device.
     */
    public static void finishJobStatus(String messageNo, int statusid, boolean pushArchive)
    {
        if (statusid < 0 || AppSettings.getInstance().isReappearable(statusid) || JobDatabase.isJobKept(messageNo))
            JobDatabase.setJobStatus(messageNo, statusid, pushArchive);
        else
        {
            MainFrame.deleteAuftrag(messageNo, true);
        }
    }

    /**
     * Checks mandatory additional fields in order. The first empty one with a label gets an error
     * naming the label and ends the check. An empty one without a label makes the result false
     * without any error shown. Fields checked before it have their errors cleared.
     */
    boolean validateZusatzFields() {
        boolean valid = true;
        if (zusatzFields != null && !zusatzFields.isEmpty()) {
            for (EditText et : zusatzFields) {
                if ((Boolean) et.getTag() && et.getText().toString().length() == 0) {
                    String did = et.getContentDescription().toString();
                    String textViewID = did.substring(3);
                    final View tv = AppUtils.findViewByDescription(layoutZusatzerfassung, "" + textViewID);
                    if (tv == null) {
                        valid = false;
                        continue;
                    }
                    scrollToView(et);
                    et.setError(getResources().getString(R.string.ZusatzerfassungErforderlich).replace("@zusatzerfassung", ((TextView) tv).getText().toString()));
                    return false;
                }
                et.setError(null);
            }
        }
        return valid;
    }

    /**
     * Sends all additional fields in one message: the prefix, the message number and '#', then per
     * field its id, '|', the value and '#'. For ids a and b with values 12 and ok, that appends
     * "a|12#b|ok#". It is called only when status content is sent.
     */
    void sendZusatzFields() {
        if (zusatzFields == null || zusatzFields.isEmpty()) return;
        String params = AppUtils.getInstance().getMessagePrefix() + "" + messageNo + "#";

        for (EditText et : zusatzFields)
        {
            String did = et.getContentDescription().toString();
            String textViewID = did.substring(3);
            params += textViewID;
            params += "|" + et.getText().toString() + "#";
        }
        MessageQueue.getInstance().enqueue(new DataMessage(params));

    }

    /**
     * Deletes report HTML files and signature JPEGs from the root of external storage, matching
     * names case-insensitively. It runs only while the cleanup flag is set. A failure, including a
     * null file list, is logged and leaves the flag set for the next call.
     */
    public static void cleanReportFiles()
    {
        if (!reportCleanupPending)
            return;
        try
        {
            File extDir = Environment.getExternalStorageDirectory();
            File[] files = extDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    String uppername = files[i].getName().toUpperCase();
                    if (uppername.startsWith("AISREPORT_") && uppername.endsWith(".HTML"))
                        files[i].delete();
                    else if (uppername.startsWith("SIGNATURE_") && uppername.endsWith(".JPG"))
                        files[i].delete();
                }
            }
            reportCleanupPending = false;
        }
        catch (Exception e)
        {
            ModuleManager.getInstance().getDataStore().error("Zustellstatus::", "DeleteUnusedReports", e);
        }
    }

    /**
     * Sends the signature message for a job with the status currently in the extras.
     */
    void sendSignatureData(String message, boolean b1, boolean sendstatus)
    {
        sendSignatureDataWithStatus(message, b1, sendstatus, getIntent().getExtras().getInt("statusid"));
    }

    /**
     * Builds the signature message. After the prefix and "$AISSIGNATURE", '#'-separated fields
     * hold message number, order number, "status|receipt date|sequence|smiley", name, status text,
     * position note plus additional text, signature image, carrier confirmation, a fixed 0, swap
     * bodies and the colli payload. With sendstatus false, name, status text, note, image and
     * payload stay empty, so the field count stays the same.
     */
    void sendSignatureDataWithStatus(String message, boolean b1, boolean sendstatus, int statusId) {
        String bitmap = "";
        if (signatureStore != null) {
            bitmap = encodeBitmap(signatureStore.getSignature());
        }
        Bundle extras = getIntent().getExtras();
        String quittungsDate = extras.getString("quittungsdatum");
        // The receipt date is the signature time, or now when no signature area is shown or no
        // signature was taken.
        if (!showSignatureArea || quittungsDate == null) {
            Date now = AppUtils.now();
            quittungsDate = AppUtils.dateTimeFormat.format(now);
        }
        String smiley = "";
        if (extras.containsKey("Smiley")) smiley = extras.getString("Smiley");
        // When grouped jobs and colli exist, the default status of the job this message is for
        // replaces the chosen one, unless the finish path set finishedWithoutCheck.
        if (!finishedWithoutCheck && colliCount > 0 && sammelMsgNos.size() > 0) {
            int statusGroupColli = JobDatabase.mapTypForEntladung(auftragTyp, isSecondaryType);
            int statusGroup = JobDatabase.mapStatusCode(beladung, entladung, statusGroupColli);
            int default1Status = AppUtils.getDefaultStatus(message, statusGroup);
            if (default1Status != 0)
                statusId = default1Status;
        }
        String terminal = AppUtils.getInstance().getMessagePrefix();
        String s1 = terminal + "$AISSIGNATURE#";
        s1 += message;
        s1 += "#";
        s1 += MessageSender.escapeField(auftragsNr);
        s1 += "#";
        s1 += String.valueOf(statusId);
        s1 += "|";
        s1 += quittungsDate;
        s1 += "|";
        s1 += String.valueOf(JobDatabase.getJobSequence(messageNo));
        s1 += "|";
        s1 += smiley;
        s1 += "#";
        if (sendstatus)
            s1 += MessageSender.escapeField(nameInput.getText().toString());
        s1 += "#";
        if (sendstatus) {
            if (statusSpinner.getSelectedItem() != null)
                s1 += statusSpinner.getSelectedItem().toString();
        }
        s1 += "#";
        if (sendstatus && positionCheckedText != null && positionCheckedText.length() > 0)
            s1 += positionCheckedText;
        // The additional text is also sent without status content when a date or time picker
        // filled it.
        if (sendstatus || showDateTimePicker)
            s1 += MessageSender.escapeField(zusatzStatusInput.getText().toString());
        s1 += "#";
        if (sendstatus)
            s1 += bitmap;
        s1 += "#";
        // A hidden carrier section leaves the field empty; otherwise it is "1" only when sending
        // and ticked.
        if (layoutLadehilfsmittel.getVisibility() == View.GONE)
            ;
        else if (sendstatus && b1)
            s1 += "1";
        else s1 += "0";
        s1 += "#";
        s1 += "0";
        s1 += "#";
        s1 += getWbidExtras();
        s1 += "#";
        Date d = null;
        // The receipt date is parsed back for the colli payload; unparsable text gives now.
        try {
            d = AppUtils.dateTimeFormat.parse(quittungsDate);
        } catch (Exception exx) {
            d = AppUtils.now();
        }

        // The colli group is derived from load or unload mode, type and side.
        if (sendstatus) {
            int statusGroup = JobDatabase.mapStatusCode(beladung, entladung, auftragTyp, isSecondaryType);
            String payload = buildStatusPayload(message, d, statusGroup);
            s1 += payload;
        }
        s1 += "#";
        MessageQueue.getInstance().enqueue(new DataMessage(s1));
        log.logDebug("Signature versendet!");
        // Photos queued in the job row as "category~uri|category~uri" are sent one by one, and
        // status 30022 follows if any was sent. Each non-empty entry must contain '~'.
        String fotosToSend = null;
        final QueryResult cur = JobDatabase.queryRaw("select fotostosend from job where messagenummer=?", new String[]{String.valueOf(message)});
        if (cur.moveToNext()) {
            fotosToSend = cur.getStringAt(0);
        }
        cur.close();
        if (sendstatus && fotosToSend != null && fotosToSend.length() > 0) {
            boolean uninitialized = true;
            String[] files = fotosToSend.split("\\|");
            for (String s : files) {
                if (s.length() == 0)
                    continue;
                String[] f = s.split("\\~");
                String category = f[0];
                String file = f[1];
                PhotoSender ps = new PhotoSender(message, false);
                ps.category = category;
                ps.photoUri = Uri.parse(file);
                ps.sendPhoto();
                uninitialized = false;
            }
            if (!uninitialized)
                MainFrame.sendStatus(message, 30022, "");
        }
    }

    /**
     * Joins WBID and WBID2 with a comma, skipping empty ones; "A" and "B" give "A,B".
     */
    private String getWbidExtras() {
        String str = "";

        final String s1 = getIntent().getStringExtra("WBID");
        final String s2 = getIntent().getStringExtra("WBID2");
        if (s1 != null && s1.length() > 0)
            str += s1;
        if (s2 != null && s2.length() > 0)
        {
            if (str.length() > 0) str += ",";
            str += s2;
        }

        return str;
    }

    public static String encodeBitmap(Bitmap bitmap) {
        String encodedImage = "";
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality value. Flag 0 is Base64.DEFAULT, whose output contains line
            // breaks. A null bitmap gives an empty string.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(bytes, 0);
        }
        return encodedImage;
    }

    /**
     * Builds the colli part of the signature message: one '|'-separated line per colli with id,
     * status, date, barcode (only when the id is 0), scanned flag and text. Special-package
     * statuses 40100 and 40101 are rewritten and collected separately. Groups 41 and 42 with
     * special mode 1-3 turn them into 40171, scanned and "automatisch"; otherwise they become
     * 40103, dated d. In group 31, 40101 is dropped and 40103 becomes 40135 unless the colli
     * status mode is 3.
     */
    public static String buildStatusPayload(String message, Date d, int statusfeld)
    {
        boolean rights = AppSettings.getInstance().isAbholstatusEnabled();
        QueryResult cursor = JobDatabase.queryColli(message, statusfeld);
        final int etp = AppSettings.getInstance().getColliStatusMode();
        // Column indexes are looked up once by name.
        final int idx_colloid = cursor.getColumnIndex("colloid"), idx_status = cursor.getColumnIndex("statusid"), idx_statusdatum = cursor.getColumnIndex("statusdatum"), idx_barcode = cursor.getColumnIndex("Barcode"),
                idx_scanned = cursor.getColumnIndex("scanned"), idx_zusatztext = cursor.getColumnIndex("statuszusatztext");
        String payload = "";
        String sonderPayload = "";

        while (cursor.moveToNext())
        {
            int colloid = cursor.getIntAt(idx_colloid);
            int status_b = cursor.getIntAt(idx_status);
            int scanned = cursor.getIntAt(idx_scanned);
            String str8 = cursor.getStringAt(idx_statusdatum);
            boolean sonderpacksammel;
            boolean automatik_mobil;
            if (status_b != 40100 && status_b != 40101)
            {
                sonderpacksammel = false;
                automatik_mobil = false;
            }
            else
            {
                if (statusfeld == 31 && status_b == 40101) continue;
                if ((statusfeld == 42 || statusfeld == 41) && (AppSettings.getInstance().getSonderpackMode() == 1 || AppSettings.getInstance().getSonderpackMode() == 2 || AppSettings.getInstance().getSonderpackMode() == 3))
                {
                    status_b = 40171;
                    scanned = 1;
                    automatik_mobil = true;
                }
                else
                {
                    status_b = 40103;
                    automatik_mobil = false;
                }
                str8 = AppUtils.DateFormatter2.format(d);
                sonderpacksammel = true;
            }
            // Group 30 without pickup statuses reports every colli as 40112 with the current time,
            // overriding the rewrite above.
            if (statusfeld == 30 && !rights)
            {
                status_b = 40112;
                str8 = AppUtils.DateFormatter2.format(AppUtils.now());
            }
            String str6 = cursor.getStringAt(idx_zusatztext);
            if (str6 == null) str6 = ""; else str6 = MessageSender.escapeField(str6);
            if (automatik_mobil) str6 = "automatisch";
            if (statusfeld == 31)
            {
                if (etp != 3 && status_b == 40103) status_b = 40135;
            }

            String str7 = AppUtils.getInstance().join(new String[] {String.valueOf(colloid), "|", String.valueOf(status_b), "|", str8, "|", colloid == 0 ? cursor.getStringAt(idx_barcode) : "", "|", String.valueOf(scanned), "|", str6});

            // Regular lines are joined by '~', and special lines are appended after them, each led
            // by '~'. Regular A and B with special S give "A~B~S". With no regular line, the
            // special ones are dropped and the result is empty.
            if (sonderpacksammel) sonderPayload = sonderPayload + "~" + str7;
            else
            {
                if (payload.length() > 0) payload = payload + "~";
                payload = payload + str7;
            }
        }
        return payload.length() > 0 ? payload + sonderPayload : payload;
    }

    /**
     * Dispatches sub-screen results by request code: 0 job photo, 1 signature, 2 carriers, 3
     * receipt photo, 4 photo screen, 5 report, 6 payment, 400-403 scans and 500 shipment editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ModuleManager.getInstance().getDataStore().info("Zustellstatus::", "Zustellstatus:onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // The sub-screen may have changed the locale, so it is applied again.
        MainFrame.applyLocale(this);
        switch (requestCode)
        {
            case 0:
            {
                if (resultCode == RESULT_OK)
                {
                    ModuleManager.getInstance().getDataStore().info("Zustellstatus::", "CAMERA_ACTIVITY");
                    fotoPending = false;
                    // In photo-screen mode, damage photos are counted under request 4, not here.
                    if (!AppUtils.isFotoActivityMode())
                    {
                        schadensfotoCount++;
                        log.logDebug("Camera StatusFoto Anzahl:" + schadensfotoCount + " MUSS:" + schadensfotoNeeded);
                        if (schadensfotoCount >= schadensfotoNeeded)
                        {
                            schadensfotoDone = true;
                        }
                    }
                    // When sendPicture returns false, the button loses its yellow tint.
                    if (!sendPictureToServer(0, schadensfotoDone))
                        copyBackgroundDrawable(btnFoto);
                }

                break;
            }
            case 1: //Unterschrift
            {
                log.logDebug("Unterschrift onActivityResult start");
                if (data != null) {
                    Bundle value = data.getExtras();
                    if (value != null)
                    {
                        if (value.containsKey("name"))
                        {
                            String signatureName = value.getString("name");
                            // The returned name's prefix decides whether it belongs to the first
                            // or the second signature.
                            if (signatureName != null && signatureName.startsWith(""))
                            {
                                signatureStore = new SignatureStore(signatureName);
                                Bitmap bitmap = signatureStore.getSignature();
                                signatureStore.showSignature(ivSignature);
                                if (bitmap != null)
                                {
                                    // The receipt date is set when the signature is given; the
                                    // signature message and the report use it.
                                    getIntent().putExtra("bmp", signatureName);
                                    log.logDebug("Set BMP");
                                    final Date now = AppUtils.now();
                                    final String quittungsDate = AppUtils.dateTimeFormat.format(now);
                                    getIntent().putExtra("quittungsdatumObject", now);
                                    getIntent().putExtra("quittungsdatum", quittungsDate);
                                    if (value.containsKey("Smiley")) getIntent().putExtra("Smiley", value.getString("Smiley"));
                                    ModuleManager.getInstance().getDataStore().info("Zustellstatus::", "Send Bitmap w:" + String.valueOf(bitmap.getWidth()) + "" + String.valueOf(bitmap.getHeight()));
                                }
                            }
                            else if (signatureName != null && signatureName.startsWith(""))
                            {
                                signatureStore2 = new SignatureStore(signatureName);
                                signatureStore2.showSignature(ivSignature2);
                            }
                        }
                    }
                }
                log.logDebug("Unterschrift onActivityResult ende");
                break;
            }
            case 2: //Ladehilfsmittel
            {
                // After carrier changes, the rows are refreshed and the signatures cleared.
                if (loadCarrierView != null)
                {
                    if (loadCarrierView.getAddButton() != null)
                    {
                        scrollToView(findViewById(R.id.LinearLayoutLadehilfsmittel));
                    }
                    loadCarrierView.refresh();
                }
                refreshSignatures();
                break;
            }
            case 3: //Quittungsfoto
            {
                if (resultCode == RESULT_OK)
                {
                    fotoPending = false;
                    // When sendPicture returns false, the receipt photo marks the first signature
                    // store changed, which checkSignatureAndSubmit accepts in place of a refused
                    // signature.
                    if (!sendPictureToServer(1, true))
                    {
                        if (signatureStore != null)
                        {
                            signatureStore.markChanged();
                        }
                        copyBackgroundDrawable(btnShare);
                    }
                }
                break;
            }
            case 4: //Schadensbild
            {
                // The photo screen returns 1 for a damage photo and 2 for a receipt photo.
                if (resultCode == 1)
                {
                    schadensfotoCount++;
                    log.logDebug("FOTOActivity StatusFoto Anzahl:" + schadensfotoCount + " MUSS:" + schadensfotoNeeded);
                    if (schadensfotoCount >= schadensfotoNeeded)
                    {
                        schadensfotoDone = true;
                    }
                    copyBackgroundDrawable(btnFoto);
                }
                else if (resultCode == 2)
                {
                    if (signatureStore != null)
                    {
                        signatureStore.markChanged();
                    }
                    copyBackgroundDrawable(btnShare);
                }
                break;
            }
            case 5: //Bericht gedruckt
            {
                // Without data or without the expected result, the report state is reset and
                // nothing is recorded; a successful result runs printReport again.
                if (data == null)
                {
                    ReportPrinter.resetReportState();
                    log.logInfo("Bericht nicht vollständig gedruckt");
                    return;
                }

                String result = data.getStringExtra("resultTypeString");
                if (result != null && result.compareTo("") == 0) {
                    printReport();
                    log.logInfo("Bericht gedruckt");
                } else
                {
                    ReportPrinter.resetReportState();
                    log.logInfo("Bericht nicht vollständig gedruckt");
                    return;
                }
                break;
            }
            case 6:
            {
                // The payment screen returns the amount still open, and the amount shown as paid
                // is the total minus it: 50.0 total with 30.0 open shows 20.0 paid.
                restBetrag = data.getDoubleExtra("NotPaid", 0);
                double gesamtbetrag = getAlnerixAmount();
                updateZahlungBetrag(gesamtbetrag, gesamtbetrag - restBetrag);
                if (restBetrag == 0) findViewById(R.id.buttonZahlung).setEnabled(false);
                break;
            }
            default:
                switch (requestCode)
                {
                    case 400: //colli gescannt
                    {
                        if (resultCode == RESULT_OK && requestCode == 400)
                        {
                            // A scanned barcode goes through the same routing as hardware scans.
                            String s1 = data.getStringExtra("SCAN_RESULT");
                            log.logInfo("Auftrag " + s1 + " gescannt!");
                            onBarcodeScanned(s1);
                        }
                        break;
                    }
                    case 401: //colli gescannt
                    {
                        // Signatures are cleared because scanning may change the colli states they
                        // confirmed.
                        refreshSignatures();

                        final Intent i = data;
                        // ScanColli may return a scan start and end. The start is stored only when
                        // none is known yet; the end is always updated.
                        if (i != null && i.getExtras() != null && i.getExtras().containsKey("scanstart"))
                        {
                            if (entladebeginnText == null)
                            {
                                try
                                {
                                    entladebeginnText = i.getExtras().getString("scanstart");
                                    log.logDebug("entladebeginn: " + entladebeginnText);
                                    buildEntladebeginnText(AppUtils.dateTimeFormat.parse(entladebeginnText), true);
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                final String s = i.getExtras().getString("scanende");
                                log.logDebug("entladeende: " + s);
                                updateEntladeende(AppUtils.dateTimeFormat.parse(s));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                         // ScanColli may return a job list. With "finish" set, the returned status
                         // (default -1) is taken, data are sent without status content and the
                         // screen closes. Otherwise the list, split on "','" as getMsgNoList
                         // builds it, becomes the grouped jobs minus this job: "A','B','C" on job
                         // A gives B and C, and the screen restarts with them.
                         if (i != null && i.getExtras() != null && i.getExtras().containsKey(""))
                        {
                            final String messageNo = i.getExtras().getString("");
                            if (i.getExtras().getBoolean("finish", false)) {
                                int statusid = i.getExtras().getInt("statusid", -1);
                                getIntent().putExtra("statusid", statusid);
                                sendAllStatusData(false);
                                finish();
                                return;
                            }
                            final String[] strings = messageNo.split("\\',\\'");
                            final ArrayList<String> filteredStrings = new ArrayList<String>();
                            for (String string : strings) {
                                if (string.length() == 0 || string.equals(this.messageNo)) {continue;}
                                filteredStrings.add(string);
                            }
                            getIntent().putExtra("messageNummernSammelzustellung", filteredStrings);
                            resolveStatusId(messageNo, false);
                            // The screen restarts from its own intent, which now carries the new
                            // group.
                            finish();
                            startActivity(getIntent());
                        }
                        else {
                            // Without a returned list, the default status is derived for all
                            // message numbers.
                            resolveStatusId(getMsgNoList(), false);
                        }
                        // Scanning may have recorded a damage photo, so the flag is read again
                        // before the colli section is recounted.
                        final String sql_schadensfoto = "select hasSchadensfoto from job where MessageNummer=?";
                        final QueryResult cursor_schadensfoto = JobDatabase.queryRaw(sql_schadensfoto, new String[]{String.valueOf(messageNo)});
                        if (cursor_schadensfoto.moveToNext()) {
                            schadensfotoDone = cursor_schadensfoto.getIntAt(0) == 1;
                        }
                        cursor_schadensfoto.close();
                        updateColliViews();
                        break;
                    }
                    case 402:
                    {
                        if (resultCode == RESULT_OK)
                        {
                            String s1 = data.getStringExtra("SCAN_RESULT");
                            log.logInfo("Quittungsgeber '" + s1 + "' gescannt!");
                            nameInput.setText(s1);
                        }
                        break;
                    }
                    case 403:
                    {
                        // A host id scan is accepted only while the host id dialog's input exists.
                        if (resultCode == RESULT_OK && hostIdInput != null) {
                            String s1 = data.getStringExtra("SCAN_RESULT");
                            hostIdInput.setText(s1);

                        }

                        break;
                    }
                }
                break;
            // After shipment editing, the table is reloaded.
            case 500: //SendungenListe
            {
                loadSendungen(null, null);
                break;
            }
        }
    }

    /**
     * Sends or saves the picture at fotoUri, which startFotoCapture must have set, and returns the
     * result of AppUtils.sendPicture.
     */
    private boolean sendPictureToServer(final int photoSource, final boolean saveOnly)
    {
            log.logWarning("Zustellstatus:onActivityResult:SendPicture " + messageNo + " URI: " + fotoUri.toString());
            return AppUtils.sendPicture(this, fotoUri, messageNo, true, photoSource, 4, saveOnly);
    }

    /**
     * Gives the button a new drawable built from the OK button's background; before Jelly Bean the
     * button keeps its tint.
     */
    @SuppressLint("NewApi")
    private void copyBackgroundDrawable(ImageButton accessoryButton)
    {
        if (AppUtils.DeviceInfo.sdkInt >= Build.VERSION_CODES.JELLY_BEAN)
        {
            accessoryButton.setBackground(btnOk.getBackground().getConstantState().newDrawable());
        }
    }

    /**
     * Selects the default status for the given message numbers and scrolls to it when it is among
     * the options, returning the status id either way. With bySammelAuftraege false and no colli,
     * it returns 0 without selecting.
     */
    public int resolveStatusId(String messageNo, boolean bySammelAuftraege)
    {
        if (!bySammelAuftraege && colliCount == 0)
            return 0;
        int workflowType = JobDatabase.mapStatusCode(beladung, entladung, auftragTyp, isSecondaryType);
        int statusid = AppUtils.getDefaultStatus(messageNo, workflowType);
        if (selectStatusById(statusid))
        	scrollToView(statusSpinner);
        return statusid;
    }

    /**
     * Selects the first matching option; returns false when the status is not offered.
     */
    boolean selectStatusById(int statusid)
    {
        for (int i = 0; i < statusIds.length; i++)
        {
            if (statusIds[i] == statusid)
            {
                setStatusIndex(i);
                return true;
            }
        };
        return false;
    }

    /**
     * Created with the activity on the UI thread. A "Deleted" message cancels and closes the
     * screen; other types are ignored.
     */
    final Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            String type = msg.getData().getString("TYPE");
            if (type.equals("Deleted"))
            {
                log.logDebug("AuftragChanged");
                final Intent intent = getIntent();
                setResult(RESULT_CANCELED, intent);
                intent.removeExtra("bmp");
                log.logDebug("remove BMP");
                refreshSignatures();
                finish();
            }
        }
    };

    /**
     * Only forwards to refreshHandler, so the reaction runs on that handler's thread; status 2
     * counts as deleted.
     */
    @Override
    public void onStatus(String messageNo, int statusID)
    {
        if (messageNo.equals(this.messageNo))
        {
            Message msg = refreshHandler.obtainMessage();
            Bundle bundle = new Bundle();
            if (statusID == 2)
            {
                bundle.putString("TYPE", "Deleted");
            }
            else
            {
                bundle.putString("TYPE", "AuftragChanged");
            }
            msg.setData(bundle);
            refreshHandler.sendMessage(msg);
        }
    }

    /**
     * Clears what the last status screen left in the static fields, before the next one opens: the
     * cash-on-delivery note shows again and no photo of the last job is pending.
     */
    public static void resetState()
    {
        lastPopupMsgNo = "";
        fotoUri = null;
    }

    /**
     * The load carrier rows changed: they are shown anew, and a signature given for the old rows
     * no longer counts.
     */
    public void refreshCarriers()
    {
        if (loadCarrierView != null)
            loadCarrierView.refresh();
        refreshSignatures();
    }

    /**
     * The load carrier rule of the status screen, from the setting "CarrierRequirement": 2 when no
     * status may be set without a load carrier row; anything else has LoadCarrierView check for
     * returned carriers.
     */
    public int getCarrierRequirement()
    {
        try
        {
            // A missing or non-numeric value such as " x " lands in the catch and yields 0.
            return Integer.parseInt(AppSettings.getInstance().getValue("CarrierRequirement").trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Replaces both signatures with placeholders; called whenever the data a signature confirms
     * has changed.
     */
    public void refreshSignatures()
    {
        if (signatureStore != null)
        {
            signatureStore.clearAndShowPlaceholder(ivSignature);
        }
        if (signatureStore2 != null)
        {
            signatureStore2.clearAndShowPlaceholder(ivSignature2);
        }
    }

    /**
     * Requests garbage collection twice with finalization in between, on every pause and resume.
     */
    void runGc()
    {
        System.gc();
        System.runFinalization();
        System.gc();
    }

    @Override
    protected void onPause()
    {
        // Scanner input goes elsewhere while paused; onResume and onKeyDown restore it.
        AisListener.getInstance().connectionHelper = null;
        if (zusatzFields != null)
        {
            // Field values are saved under their ids in the extras and restored by
            // setupZusatzFields.
            for (EditText et : zusatzFields)
            {
                final String did = et.getContentDescription().toString();
                getIntent().putExtra(did, et.getText().toString());
            }
        }
        runGc();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        // This screen receives scans and status events while it is visible.
        AisListener.getInstance().connectionHelper = this;
        AisListener.getInstance().statusHelper = this;
        runGc();
        super.onResume();
    }

    /**
     * Stops the timer, unregisters all listeners, ends a scanner session if one is registered, and
     * closes every dialog and bitmap the screen holds.
     */
    @Override
    protected void onDestroy()
    {
        ankunftActive = false;
        ankunftHandler = null;
        ankunftRunnable = null;
        AisListener.getInstance().removeListener(this);
        if (AisListener.getInstance().statusHelper == this) AisListener.getInstance().statusHelper = null;
        if (AppSettings.getInstance().isBaracodaEnabled() && BaracodaSession.getInstance().isRegistered())
            BaracodaSession.getInstance().endSession();
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }

        if (hostIdDialog != null)
        {
            hostIdDialog.dismiss();
            hostIdDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (cachedBitmap != null)
        {
            cachedBitmap.get().recycle();
            cachedBitmap.clear();
            cachedBitmap = null;
        }
        if (hinweisDialogs != null)
        {
            for (AlertDialog dialog : hinweisDialogs)
            {
                if (dialog != null) dialog.dismiss();
            }
        }
        MessageSender.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Toggles the grouped-job table; the choice is kept in the extras so a recreated screen shows
     * the same.
     */
    public void ShowSammelzustellung(final View v) {
        showSammelzustellung = !showSammelzustellung;
        getIntent().putExtra("ShowSammelzustellung", showSammelzustellung);
        showSammelSection();
    }

    /**
     * Host id dialog and its input; onBarcodeScanned and request 403 write scans into the input
     * while it exists.
     */
    AlertDialog hostIdDialog;
    EditText hostIdInput;

    /**
     * Asks for the host id; a host id mode ending in 2, such as 12, allows scanning only. The
     * orientation is locked while the dialog is open, and either button releases it.
     */
    public void AddHostId(final View v) {
        if (hostIdDialog != null) hostIdDialog.dismiss();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.Eingabeerforderlich);
        alert.setIcon(R.drawable.icon);
        LinearLayout.LayoutParams viewLayoutPar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        viewLayoutPar.weight = 100;
        LinearLayout linLayout = new LinearLayout(this);
        hostIdInput = new EditText(this);
        hostIdInput.setContentDescription("editHostId");
        linLayout.addView(hostIdInput, viewLayoutPar);
        if (AppSettings.getInstance().getHostIdMode() % 10 == 2) {
            hostIdInput.setKeyListener(null);
            hostIdInput.setHint(R.string.nurScanNFC);
        }
        // When no driver is logged in, or login is forced, the title asks for login.
        if (!AppSettings.getInstance().isDriverLoggedIn() || AppSettings.getInstance().isLoginForced()) {
            alert.setTitle(R.string.BitteAnmelden);
        }
        FormBuilder.addBarcodeScanner(this, linLayout, 403, R.string.ScanPersonalnummer);
        FormBuilder.addCodeScanButtonById(linLayout, 403, R.string.ScanPersonalnummer);
        alert.setView(linLayout);

        // Setting Positive "Yes" Button
        alert.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // OK stores the trimmed id in the job row, sends status 30335 and hides
                        // the add button, which clears the block in validateAndSubmit.
                        final String host_id = hostIdInput.getText().toString().trim();
                        log.logDebug("HostId eingegeben:" + host_id);
                        EditText et = (EditText) findViewById(R.id.EditTextHostId);
                        et.setText(host_id);
                        et.setError(null);
                        ((ImageButton) findViewById(R.id.imageButtonAddHostId)).setVisibility(View.GONE);
                        JobDatabase.execSqlWithArgs("update job set hostid = ? where Messagenummer = ?",
                                new Object[]{host_id, String.valueOf(messageNo)});
                        MainFrame.sendStatus(messageNo, 30335, host_id);
                        hostIdDialog = null;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
        // Setting Negative "NO" Button
        final EditText localHostIdInput = hostIdInput;
        alert.setNegativeButton(R.string.Abbrechen,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        localHostIdInput.setText("");
                        hostIdDialog = null;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


                    }
                });
        alert.setCancelable(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        hostIdDialog = alert.create();
        hostIdDialog.setCanceledOnTouchOutside(false);
        hostIdDialog.show();
        hostIdDialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription("btn_OK");
        hostIdDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription("btn_Abbrechen");
        localHostIdInput.requestFocus();
    }

    /**
     * Handles the grouped-job boxes. The message number is the tag after its first three
     * characters. Ticking adds it once and unticking removes it; then the extras, shipments,
     * colli, notes and second signature are updated.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        String tag = buttonView.getTag().toString();
        String msgno = tag.substring(3);
        ModuleManager.getInstance().getDataStore().debug("Zustellstatus::", tag);
        if (isChecked)
        {
            if (!sammelMsgNos.contains(msgno))
            {
                sammelMsgNos.add(msgno);
                getIntent().putExtra("messageNummernSammelzustellung", sammelMsgNos);
                loadSendungen(null, null);

            }
        }
        else
        {
            sammelMsgNos.remove(msgno);
            getIntent().putExtra("messageNummernSammelzustellung", sammelMsgNos);
            loadSendungen(null, null);
        }
        // Marks that the driver chose, so loadJobData no longer ticks all boxes.
        getIntent().putExtra("SelectionMade", true);
        updateColliViews();
        updateHinweisVisibility();
        if (signatureStore2 != null) signatureStore2.clearAndShowPlaceholder(ivSignature2);
    }

    /**
     * Set on the UI thread and cleared by the report thread.
     */
    volatile boolean shareInProgress;
    ProgressDialog progressDialog = null;

    /**
     * Builds and prints the report on a worker thread, ignoring a second tap while one runs. The
     * orientation is locked and a progress dialog shown. When the report modes allow printing,
     * druckDone is set, the dialog closed on the UI thread, and the orientation released after 500
     * ms. The cleanup flag is raised so the next submit deletes the report files.
     */
    public void OnBtnShare(final View v)
    {
        if (shareInProgress) return;
        shareInProgress = true;
        setRequestedOrientation(AppUtils.getCurrentOrientation(this));
        progressDialog = ProgressDialog.show(this, getString(R.string.Information), getString(R.string.WarteAufBerichtserstellung), true);
        final AppSettings settings = AppSettings.getInstance();

        shareThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same condition that keeps the report button visible in onCreate.
                        if (settings.getReportMode() != 0 && settings.getReportMode() != 2 || settings.isReportAlwaysEnabled())
                        {
                            ReportPrinter.resetReportState();
                            printReport();
                            druckDone = true;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                }
                            });
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                            shareInProgress = false;
                        }
                    }
                }
        );

        shareThread.start();
        reportCleanupPending = true;

    }

    /**
     * Event 13 means carrier data changed: on the UI thread the rows are refreshed and the second
     * signature cleared.
     */
    @Override
    public void onEvent(Integer event, Object data) {
        if (event.intValue() == 13) {
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadCarrierView != null) {
                            loadCarrierView.refresh();
                            if (signatureStore2 != null) signatureStore2.clearAndShowPlaceholder(ivSignature2);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens shipment editing for all message numbers when allowed; the result arrives as request
     * 500.
     */
    public void OnClickSendungen(final View v)
    {
            if (AppUtils.isShipmentEditAllowed(isSecondaryType, auftragTyp, 0, 0, String.valueOf(posId), null, false, true))
            {
                final String messageNos = getMsgNoList();
                final Intent intent = new Intent(getApplicationContext(), Sendungsbearbeitung.class);
                intent.putExtra("", messageNos);
                intent.putExtra("msgno", messageNos);
                startActivityForResult(intent, 500);
            }

    }

    public void OnClickColli(final View v)
    {
        openScanColli(null);
    }

    /**
     * Joins message numbers with "','" for SQL IN lists; A with grouped B and C gives "A','B','C",
     * and the caller adds the outer quotes.
     */
    String getMsgNoList()
    {
        String msgNos = messageNo;
        if (sammelMsgNos.size() > 0)
        {
            for (int i = 0; i < sammelMsgNos.size(); i++)
            {
                msgNos = msgNos + "','" + sammelMsgNos.get(i);
            }
        }
        return msgNos;
    }

    /**
     * Routes a scanned barcode into the host id dialog, into the name field while a scan dialog is
     * open, to the load or unload lookup, or to the colli section. Empty barcodes are ignored, and
     * trimming and conversion follow the settings.
     */
    @Override
    public void onBarcodeScanned(String barcode)
    {
        if (barcode.length() == 0) return;
        if (AppSettings.getInstance().isTrimBarcodes()) {
            barcode = barcode.trim();

        }
        if (AppSettings.getInstance().isConvertBarcode()) {
            barcode = BarcodeUtil.convertFedexBarcode(barcode);

        }
        if (hostIdDialog != null && hostIdInput != null) {
            hostIdInput.setText(barcode);
        } else if (ScanDialog.instance != null) {
            nameInput.setText(barcode);
            ScanDialog.instance.dismiss();
        }  else
        {
            String search = "" + barcode;
            View viewToSearch = AppUtils.findViewByDescription(layoutColli, search);
            if (beladung)
            {
                scanBeladung(barcode);
            }
            else if (entladung)
            {
                scanEntladung(barcode);
            }
            else
            {
                // An unknown barcode opens the colli scan for type 10 jobs when unknown barcodes
                // are allowed; otherwise it shows an error and plays the critical sound.
                if (viewToSearch == null)
                {
                    if (auftragTyp == 10 && AppSettings.getInstance().isColliScanEnabled() && AppSettings.getInstance().isColliScanOnUnknownBarcode())
                    {
                        openScanColli(barcode);
                    }
                    else
                    {
                        AppUtils.showMessage(getResources().getString(R.string.ColliNichtGefunden).replace("@barcode@", barcode), this);
                        AppUtils.playSound(R.raw.critical);
                    }
                }
                else if (viewToSearch instanceof TextView)
                {
                    // A known colli opens the scan screen with that barcode.
                    openScanColli(barcode);
                }
            }
        }
    }

    /**
     * Finds an unload job by order number and loads it into this screen, or finds one by colli
     * barcode and opens the colli scan; otherwise it reports the job as not found. Query failures
     * are printed and fall through to the next lookup.
     */
    void scanEntladung(String barcode) {
        try {
            String sql = "job";
            String whereclause = "ANR = ? and entladung = 1";
            String[] whereargs = new String[]{barcode};
            QueryResult cursor = JobDatabase.queryTableFull(sql, Auftraege.jobColumns, whereclause, whereargs, null, null, "AName");
            if (cursor.moveToNext()) {
                // The found job replaces the screen's job.
                loadJobData(cursor);
                return;
            } else cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String sql = "SELECT  job.MessageNummer, job.typ FROM Colli INNER JOIN Sendungen ON Colli.SendungsId = Sendungen.SendungsId INNER JOIN job ON Sendungen.MessageNummer = job.MessageNummer where colli.barcode = ? and entladung = 1";
            String[] selectionArgs = new String[] { barcode };
            final QueryResult cursor = JobDatabase.queryRaw(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                final String msgStr = cursor.getStringAt(cursor.getColumnIndex("MessageNummer"));
                cursor.getIntAt(cursor.getColumnIndex(""));
                Log.d("", "Auftrag gescannt: " + msgStr);
                cursor.close();
                openScanColli(barcode);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppUtils.showMessage(R.string.AuftragNichtGefunden, this);
        AppUtils.playSound(R.raw.critical);
    }

    /**
     * Same lookup as scanEntladung, but for load jobs.
     */
    void scanBeladung(String barcode)
    {
        try {
            String sql = "job";
            String whereclause = "ANR = ? and beladung = 1";
            String[] whereargs = new String[]{barcode};
            QueryResult cursor = JobDatabase.queryTableFull(sql, Auftraege.jobColumns, whereclause, whereargs, null, null, "AName");
            if (cursor.moveToNext()) {
                loadJobData(cursor);
                return;
            } else cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            String sql = "SELECT  job.MessageNummer, job.typ FROM Colli INNER JOIN Sendungen ON Colli.SendungsId = Sendungen.SendungsId INNER JOIN job ON Sendungen.MessageNummer = job.MessageNummer where colli.barcode = ? and beladung = 1";
            String[] selectionArgs = new String[] { barcode };
            final QueryResult cursor = JobDatabase.queryRaw(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                final String msgStr = cursor.getStringAt(cursor.getColumnIndex("MessageNummer"));
                cursor.getIntAt(cursor.getColumnIndex(""));
                Log.d("", "Auftrag gescannt: " + msgStr);
                cursor.close();
                openScanColli(barcode);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AppUtils.showMessage(R.string.AuftragNichtGefunden, this);
        AppUtils.playSound(R.raw.critical);
    }

    /**
     * Opens the colli scan with the grouped-job search, mode and message numbers, and processes a
     * given barcode at once. It does nothing when colli scanning is off.
     */
    void openScanColli(String barcode) {
        if (!AppSettings.getInstance().isColliScanEnabled()) return;
        String messageNos = getMsgNoList();
        final Intent intent = new Intent(this, ScanColli.class);
        intent.putExtra("sammelzustellungSqlString", filterSql);
        intent.putExtra("sammelzustellungplz", sammelPlz);
        intent.putExtra("sammelzustellungstr", sammelStreet);
        intent.putExtra("abholstatus", abgeholtMode);
        intent.putExtra("", messageNos);
        intent.putExtra("msgno", messageNos);
        if (beladung)
            intent.putExtra("beladung", true);
        else if (entladung)
            intent.putExtra("entladung", true);
        if (barcode != null)
            intent.putExtra("scan", barcode);
        startActivityForResult(intent, 401);
    }

    /**
     * Applies option pos: damage photos restart at 0 with the new status's count, the spinner
     * shows its text, and the extras get status and statusid. In load mode, a changed status is
     * also written to the job row.
     */
    void setStatusIndex(int pos)
    {
        schadensfotoCount = 0;
        schadensfotoNeeded = JobDatabase.getSbNeeded(statusIds[pos]);

        String s1 = statusTexts[pos];
        if (s1 == null) {
            s1 = "";
            Crashlytics.logException(new Exception("statusText[pos] = NULL"));
        }
        String[] statusArray = new String[] { s1 };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, statusArray);
        statusSpinner.setAdapter(adapter);
        getIntent().putExtra("status", s1);
        getIntent().putExtra("statusid", statusIds[pos]);
        updateStatusViews(statusIds[pos]);
        if (beladung && jobStatusId != statusIds[pos])
        {
            final String sql = "update job set status = ? where messagenummer = ?";
            JobDatabase.execSqlWithArgs(sql, new String[] { String.valueOf(statusIds[pos]), messageNo });
            jobStatusId = statusIds[pos];
        }
    }

    /**
     * Posted so the scroll runs after pending layout; the view also gets focus.
     */
    void scrollToView(final View view)
    {
        (new Handler()).post(new Runnable()
        {
            @Override
            public void run()
            {
                ScrollView sv = (ScrollView) findViewById(R.id.ScrollViewZustellstatus);
                sv.scrollTo(0, view.getTop());
                view.requestFocus();
            }
        });
    }

    /**
     * Text from the settings under the key was, with the resource as fallback; missing views are
     * skipped.
     */
    private void setTextFromResource(final int viewId, final int warumDefaultString, final String was)
    {
        final TextView textView = (TextView) findViewById(viewId);
        if (textView != null)
        {
            textView.setText(AppSettings.getInstance().getText(warumDefaultString, was));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.zustellstatus, menu);
        // The photo item mirrors the photo button, and the job list item exists only in load and
        // unload mode.
        if (btnFoto.getVisibility() == View.VISIBLE)
            menu.findItem(R.id.itemFoto).setVisible(true);
        else
            menu.findItem(R.id.itemFoto).setVisible(false);
        //Auftragsliste only in Entladungs/Beladungs Context
        if (beladung || entladung) menu.findItem(R.id.itemAuftraege).setVisible(true);
        else menu.findItem(R.id.itemAuftraege).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Opens the photo dialog when enabled, otherwise the camera under request 0.
        if (item.getItemId() == R.id.itemFoto)
        {
            if (AppSettings.getInstance().isPhotoDialogEnabled())
                PhotoDialogs.showPhotoDialog(this, messageNo, true);
            else
                startFotoCapture(0);
        }
        else if (item.getItemId() == R.id.itemAuftraege)
        {
            final Intent intent = new Intent(this, Auftragsliste.class);
            intent.putExtra("NeuerAuftrag", false);
            if (beladung)
                intent.putExtra("beladung", true);
            else if (entladung)
                intent.putExtra("entladung", true);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUri(Uri uri)
    {
        // A picture arriving from outside is ignored while this screen waits for its own capture.
        if (fotoPending)
        {
            log.logWarning("OnNewPicture (suspendOnNewPicture) " + messageNo);
            return;
        }
        // Otherwise it is sent only when the photo button is visible and enabled.
        if (btnFoto.isEnabled() && btnFoto.getVisibility() == View.VISIBLE)
        {
            log.logWarning("OnNewPicture: " + messageNo + " path: " + uri.toString());
            AppUtils.sendPicture(this, uri, messageNo, false, 0, 4);
        }
    }

    /**
     * 0 hides the carrier section (see isStatusLayoutHidden).
     */
    public int getQuittungMode() {
        return quittungMode;
    }

    /**
     * Gathers start and receipt times from the extras, both names, status texts and the carrier
     * confirmation, and starts the report. Report type 3 with section -1 records the print
     * obligation as done instead of printing.
     */
    private void printReport()
    {
        final Date startDate = (Date) getIntent().getExtras().getSerializable("startdatumObject");
        final Date quittungsDatum = (Date) getIntent().getExtras().getSerializable("quittungsdatumObject");
        final String beginn = startDate != null ? AppUtils.dateTimeFormat.format(startDate) : "";
        final String ende = quittungsDatum != null ? AppUtils.dateTimeFormat.format(quittungsDatum) : "";
        final String name1 = nameInput.getText().toString();
        final String name2 = ((TextView) findViewById(R.id.autoCompleteTextViewName2)).getText().toString();
        final String status = statusSpinner.getSelectedItem() != null ? statusSpinner.getSelectedItem().toString() : "";
        final String zusatzstatus = zusatzStatusInput.getText().toString();
        final boolean b1 = cbQuittiert.isChecked();

        if (ReportPrinter2.getReportParam("Reporttype") == 3 && ReportPrinter2.getReportParam("section") == -1)
        {
            ReportPrinter.resetReportState();
            copyBackgroundDrawable((ImageButton) findViewById(R.id.imageButtonShare));
            JobDatabase.setDruckpflicht(messageNo);
            return;
        }
        final Intent intent = ReportPrinter2.createReportIntent(cachedBitmap, messageNo, beginn, ende, name1, name2, status, zusatzstatus, abgeholtMode, b1, isSecondaryType, sendungenTable, loadCarrierView, signatureStore.getSignature());
        // The intent starts only as a chooser or when its package is installed; otherwise a toast
        // is posted to the main thread and the failure logged.
        if (intent != null
                && (intent.getAction().compareTo("android.intent.action.CHOOSER") == 0 || AppUtils.isPackageInstalled(intent.getPackage())))
        {
            startActivityForResult(intent, 5);
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showToast(GlobalApp.appContext.getResources().getString(R.string.KeineDruckApp));
                }
            });
            Crashlytics.logException(new Exception(getString(R.string.KeineDruckApp)));
        }
    }

    /**
     * Opens the payment screen.
     */
    public void onButtonZahlung(View view)
    {
        openAlnerix();
    }

    private void setZahlungVisibility(boolean visibility)
    {
        int sichtbarkeit = visibility ? View.VISIBLE : View.GONE;
        final View textview = findViewById(R.id.TextViewZahlvorgang);
        final View linearLayout = findViewById(R.id.LinearLayoutZahlvorgang);
        textview.setVisibility(sichtbarkeit);
        linearLayout.setVisibility(sichtbarkeit);
    }

    /**
     * Shows the total and paid amounts in the payment row.
     */
    private void updateZahlungBetrag(double gesamt, double bezahlt)
    {

        String s1 = getString(R.string.GesamtbetragBereitsBezahlt).replace("", String.format("", gesamt)).replace("", String.format("", bezahlt));
        ((TextView) findViewById(R.id.textViewZahlvorgangbetrag)).setText(s1);
    }

    /**
     * Starts the payment screen for this job under request 6 and counts the attempt, which
     * checkPaymentBeforeSubmit limits.
     */
    private void openAlnerix()
    {
        Intent intent = new Intent(GlobalApp.appContext, AlnerixActivity.class);
        final String auftrag_id = messageNo;
        intent.putExtra("AuftragsId", auftrag_id);
        startActivityForResult(intent, 6);
        alnerixRetries++;
    }

    /**
     * Sums the amounts of all payment rows of this job whose result is "Success".
     */
    private double sumAlnerixPayments()
    {
        double result = 0;
        String paymentResult;
        String amount;
        final QueryResult curs = JobDatabase.queryTableFull("alnerixPayments",
                new String[]{"messageID", "jobId", "paymentResult", "amount"}, "jobId = ?",
                new String[]{String.valueOf(messageNo)}, null, null, null);

        while (curs.moveToNext()) {
             paymentResult = curs.getStringAt(2);
             amount = curs.getStringAt(3);
            if (paymentResult.compareTo("Success") == 0) {
                result += Double.valueOf(amount);
            }
        }
         return result;
    }

    /**
     * Reads the job's total amount and accepts a decimal comma, so "12,50" gives 12.5; no row
     * gives 0.
     */
    private double getAlnerixAmount()
    {
        double result = 0;
        final QueryResult curs = JobDatabase.queryTableFull("job",
                new String[] { "MessageNummer", "alnerix_amount"}, "MessageNummer = ?",
                new String[]{String.valueOf(messageNo)}, null, null, null);
        if (curs.moveToNext()) {

            String betrag = curs.getStringAt(1);
            if (betrag == null || betrag.length() == 0) betrag = "";
            if (betrag.contains(",")) betrag = betrag.replace(',', '.');
            result = Double.valueOf(betrag);
        }
        return result;
    }

    /**
     * False when any payment row of the job is still "Unknown" or "SuccessButMissingSignature"; no
     * rows count as complete.
     */
    private boolean allPaymentsCompleted()
    {
        boolean result = true;
        String paymentResult;
        final QueryResult curs = JobDatabase.queryTableFull("alnerixPayments",
                new String[]{"messageID", "jobId", "paymentResult"}, "jobId = ?",
                new String[]{String.valueOf(messageNo)}, null, null, null);

        while (curs.moveToNext()) {
            paymentResult = curs.getStringAt(2);
            if (paymentResult.compareTo("Unknown") == 0 || paymentResult.compareTo("SuccessButMissingSignature") == 0) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Number of times the payment screen was opened from this screen.
     */
    int alnerixRetries = 0;

    /**
     * Runs before validation when the payment feature is on and an amount is open. Unfinished
     * payments send the driver back to the payment screen until it has been opened three times.
     * After that, or when payments are complete but the amount is not covered, Yes sends status
     * 30247 with the open amount and goes on to validateAndSubmit, and No stays on the screen.
     */
    private void checkPaymentBeforeSubmit() {
        if (currentDialog != null) currentDialog.dismiss();
         if (AppSettings.getInstance().isAlnerixEnabled() && restBetrag > 0) {
             if (!allPaymentsCompleted()) {
                 if (alnerixRetries < 3) {
                     AlertDialog.Builder builder = new AlertDialog.Builder(this);
                     builder.setMessage(R.string.nicht_alle_bezahlungen_abgeschlossen_alnerix_oeffnen);
                     builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                             openAlnerix();
                         }
                     });
                     currentDialog = builder.create();
                     currentDialog.show();
                 } else {

                     AlertDialog.Builder builder = new AlertDialog.Builder(this);
                     builder.setMessage(R.string.frage_nicht_alle_bezahlungen_abgeschlossen);
                     builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {

                         }
                     });
                     builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int which)
                         {
                             //Sende Status. zahlvorgangOffen
                             MainFrame.sendStatus(messageNo, 30247, String.format("", restBetrag));
                             validateAndSubmit();
                         }
                     });

                      currentDialog = builder.create();
                      currentDialog.show();
                 }
             } else {
                 final String frage = String.format(getString(R.string.frage_offener_betrag), String.format("", restBetrag));
                 AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 builder.setMessage(frage);
                 builder.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {

                     }
                 });
                 builder.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         //Sende Status. zahlvorgangOffen
                         MainFrame.sendStatus(messageNo, 30247, String.format("", restBetrag));
                         validateAndSubmit();
                     }
                 });

                  currentDialog = builder.create();
                  currentDialog.show();
             }
         } else {
             validateAndSubmit();
         }
    }

}
