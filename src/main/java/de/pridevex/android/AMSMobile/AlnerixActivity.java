/*
 * Drives card payment for one delivery job through an external payment app reached over a bound
 * Messenger service, and can instead ask that app to close out the tour. onCreate reads a stored
 * service token, binds the service and loads the job and its earlier payments from the local job
 * database into packagePays (requests by message id) and packagePayResults (outcomes by message
 * id). After the service acknowledges the reply-to registration, the activity either sends the
 * end-of-tour request or asks for all stored results. handleServiceMessage then merges each
 * incoming result into the maps, the alnerixPayments table, the back-end status feed and the
 * on-screen totals through applyPaymentResult or checkPaymentResult. pendingMessageId ties the
 * wait dialog to the latest request, and notPaid is handed back to the caller when the screen
 * closes.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.message.DataMessage;
import ais.outbound.MessageQueue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnerix.sapp.lappserviceutils.EndOfTour;
import com.alnerix.sapp.lappserviceutils.EndOfTourResult;
import com.alnerix.sapp.lappserviceutils.GotResultMessage;
import com.alnerix.sapp.lappserviceutils.ListResults;
import com.alnerix.sapp.lappserviceutils.Logistician;
import com.alnerix.sapp.lappserviceutils.Package;
import com.alnerix.sapp.lappserviceutils.PackagePay;
import com.alnerix.sapp.lappserviceutils.PackagePayResult;
import com.alnerix.sapp.lappserviceutils.QueryResults;
import com.alnerix.sapp.lappserviceutils.SAppMessage;
import com.alnerix.sapp.lappserviceutils.SetReplyTo;
import com.alnerix.sapp.lappserviceutils.StartSApp;
import com.alnerix.sapp.lappserviceutils.UnsetReplyTo;
import com.alnerix.sapp.lappserviceutils.VERIFY_ERROR;
import com.alnerix.sapp.lappserviceutils.WHAT;

import de.AMSMobileDemo.R;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all job, connection and payment state in instance fields. Service answers arrive through
 * the Handler created in bindLAppService, which is bound to the looper of the thread that runs
 * onCreate, so those fields are changed on that thread and not under locks.
 */
public class AlnerixActivity extends AppCompatActivity {

    ///////////////////////////////////////////////////////////////////
    //  static attributes
    ///////////////////////////////////////////////////////////////////

    /** Logger **/
    private static Logger log = ModuleManager.getInstance().createLogger("Alnerix::");

    /** DB Columns */
    private static final String[] jobColumns = new String[] {
            "MessageNummer",
            "ANR",
            "alnerix_name",
            "alnerix_branch",
            "alnerix_customertype",
            "alnerix_customernumber",
            "alnerix_customerbranch",
            "alnerix_customerreferencenumber",
            "alnerix_amount",
            "alnerix_customeremail",
    };

    /**
     * Columns of the alnerixPayments table in the order loadJobData reads them with getStringAt,
     * so reordering this array shifts every field read there; jobColumns above is read by index in
     * the same way. storePackagePay writes rows with the same column names.
     */
    private static final String[] paymentColumns = new String[] {
            "messageID",
            "jobId",
            "paymentResult",
            "amount",
            "girocardProcess",
            "card",
            "terminalId",
            "traceNumber",
            "dateTime"
    };

    ///////////////////////////////////////////////////////////////////
    //  activity attributes
    ///////////////////////////////////////////////////////////////////

    /** Data from Job */
    private String logisticianBranch;
    /**
     * These job fields are filled from the job row in loadJobData and copied into each PackagePay
     * built by sendPackagePay or checkPaymentResult. They stay null when the activity runs in
     * end-of-tour mode, because loading is skipped then.
     */
    private String logisticianName;
    private String trackingNumber;
    private Package.CUSTOMER_TYPE customerType;
    private String customerNumber;
    private String customerBranch;
    private String customerReferenceNumber;
    /**
     * Kept as a decimal string with '.' as separator, because it is parsed with new BigDecimal in
     * several methods; loadJobData and OnClickIncrease both replace ',' with '.' to hold that
     * rule, and loadJobData defaults it to "0".
     */
    private String totalAmount;
    private String endCustomerEmail;
    /**
     * Job key read from the AuftragsId extra; it is matched against MessageNummer in the job
     * table, stored as jobId in alnerixPayments and passed to every MainFrame.sendStatus call.
     */
    private String jobNumber;

    /** If we start the activity just to end the tour */
    private boolean endOfTour;

    /** Data for Alnerix */
    private Messenger serviceMessenger = null;
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; bindLAppService returns
     * at once while it is true, so no second bind is issued over a live connection.
     */
    private boolean serviceBound = false;
    /**
     * Wraps the Handler that receives every answer from the service; each outgoing SAppMessage
     * passes it as the reply target, and sendPackagePay and sendQueryResults send nothing while it
     * is null.
     */
    private Messenger replyMessenger;
    /**
     * Token issued by the service when the reply-to registration succeeds, persisted in
     * preferences so that a new instance of this activity can send it before the next
     * acknowledgement arrives. The empty string means no token yet.
     */
    private String serviceToken = "";

    /** Data for payments */
    private HashMap<String, PackagePay> packagePays;
    /**
     * packagePays holds each payment request sent or restored for this job, packagePayResults
     * holds the last known outcome per message id. A request with no entry here is still open;
     * only entries with result Success count toward the paid sum.
     */
    private HashMap<String, PackagePayResult> packagePayResults;
    /**
     * Open amount as a double, recomputed by every refreshPaymentView and returned as the NotPaid
     * extra by onBackPressed. It stays 0.0 if the view was never refreshed, as on the end-of-tour
     * path.
     */
    private double notPaid;
    /**
     * Message id of the latest payment request, empty until sendPackagePay first runs and never
     * reset afterwards. It selects which result closes the wait dialog, which request is queried
     * on resume or cancel, and which id a synthetic failure gets after a NAck.
     */
    private String pendingMessageId = "";

    /** Process dialog */
    private ProgressDialog progressDialog;

    /** share preferences */
    private  SharedPreferences preferences = null;

    /**
     * When Activity starts
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alnerix);

        // Private preferences file that carries the service token across activity instances.
        preferences = getSharedPreferences("Alnerix", Context.MODE_PRIVATE);
        serviceToken = preferences.getString("serviceToken", "");

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra is removed from the intent while the endOfTour field keeps the mode;
            // loadJobData checks the field and skips loading, and showEndOfTourRetry replaces the
            // payment fields with a retry prompt.
            if (extras.getBoolean("EndOfTour", false)) {
                getIntent().removeExtra("EndOfTour");
                endOfTour = true;
                showEndOfTourRetry();
            }
        }
        // Binding completes asynchronously: onServiceConnected is delivered on this same main
        // thread only after onCreate returns, so loadJobData below always runs before any service
        // message is handled.
        bindLAppService();

        loadJobData();
    }

    /**
     * Coming back to the foreground with a pending message id asks the service for that one
     * request's result, so an answer missed while the screen was hidden is recovered. Since
     * pendingMessageId is not cleared, this query repeats on every resume once a payment was sent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (pendingMessageId != null && !pendingMessageId.isEmpty()) {
            queryPendingResult();
        }
    }

    /**
     * Releases the service when the activity is destroyed. An explicit unbindService does not
     * trigger onServiceDisconnected, so its automatic rebind does not fire from here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindLAppService();
    }

    /** Return the unpaid amount to the caller */
    @Override
    public void onBackPressed() {

        // The back key, the back button and a successful end of tour all end here, each reporting
        // RESULT_OK with the open amount as a double.
        Intent intent = new Intent();
        intent.putExtra("NotPaid", notPaid);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /** Back Button clicked */
    public void OnClickBack(final View v) {
        // Delegates so the on-screen button and the hardware back key return the same NotPaid
        // result.
        onBackPressed();
    }

    /** OK Button clicked */
    public void OnClickOK(final View v) {

        // In end-of-tour mode the OK button resends the end-of-tour request, which is the retry
        // offered by the prompt from showEndOfTourRetry.
        if (endOfTour) {
            sendEndOfTour();
        }
        else {
            // check amount
            try {
                EditText editText_amount = (EditText) findViewById(R.id.editText_payment_amountCard);

                // An empty field is rejected before parsing; any other text that BigDecimal cannot
                // parse reaches the NumberFormatException handler below.
                if (editText_amount.getText().toString().length() == 0) {
                    showError(getText(R.string.zu_bezahlender_betrag_ungueltig).toString());
                }
                else {
                    BigDecimal amount = new BigDecimal(editText_amount.getText().toString());
                    BigDecimal paid = sumPaidAmounts();
                    BigDecimal total = new BigDecimal(totalAmount);
                    // sued is the open amount, total minus the sum of Success results only.
                    // Example: total 50.00 with one Success of 20.00 gives 30.00, so 30.01 is
                    // refused as too large and 30.00 is sent.
                    BigDecimal sued = total.subtract(paid);

                    // compareTo rather than equals, so 0, 0.0 and 0.00 are all rejected;
                    // BigDecimal.equals would treat them as different because their scales differ.
                    if (amount.compareTo(new BigDecimal(0)) == 0) {
                        showError(getText(R.string.zu_bezahlender_betrag_ungueltig).toString());
                    }
                    else {
                        // An amount equal to the open amount passes, so the whole remainder can be
                        // paid in one request.
                        if (amount.compareTo(sued) > 0) {
                            showError(getText(R.string.zu_bezahlender_btetrag_zu_gross).toString());
                        }
                        else {
                            // everything fits => send package pay to alnerix
                            sendPackagePay(amount);
                        }
                    }
                }
            }
            catch (NumberFormatException e) {
                showError(getText(R.string.zu_bezahlender_betrag_ungueltig).toString());
            }
        }
    }

    /** User pressed increase button to change amount total */
    public void OnClickIncrease(final View clickedContentView) {
        // Raises the job total to the entered value. The button is disabled as soon as any payment
        // is on record, since loadJobData and storePackagePay call disableIncrease, so the total
        // only changes before the first payment.
        EditText editText_amount = (EditText) findViewById(R.id.editText_payment_amountCard);

        BigDecimal newTotal;
        try {
            newTotal = new BigDecimal(editText_amount.getText().toString());
        }
        catch (NumberFormatException e) {
            showError(getText(R.string.zu_bezahlender_betrag_ungueltig).toString());
            return;
        }
        BigDecimal currentTotal = new BigDecimal(totalAmount);

        // We do not allow the change if the values are equal
        if (newTotal.compareTo(currentTotal) != 0) {
            // There are restrictions, we don't allow a lower value input!
            if (newTotal.compareTo(currentTotal) < 0) {
                // A lower value is refused and the field is reset to the stored total; an equal
                // value is silently ignored by the outer check.
                showError(getString(R.string.wert_darf_nicht_verringert_werden));
                log.logWarning("Der Gesamtwert von " + String.format("%.2f", currentTotal)
                               + " darf nicht auf " + String.format("%.2f", newTotal) + " verringert werden.");
                editText_amount.setText(totalAmount);
            }
            else {
                // Everything is OK: Save the new total value in the member field
                totalAmount = String.format("%.2f", newTotal);

                // Notify back end about change
                if (totalAmount.contains(",")) {
                    // String.format uses the default locale, so on a German locale 12.5 becomes
                    // "12,50"; converting it to "12.50" keeps totalAmount parsable by BigDecimal
                    // and matches the form loadJobData produces.
                    totalAmount = totalAmount.replace(',', '.');
                }
                // The new total is written to the job row first, then reported to the back end as
                // status 30248 with the decimal string as detail.
                saveAmountToJob();
                MainFrame.sendStatus(jobNumber, 30248, totalAmount);
                log.logDebug("Der Gesamtwert wurde von " + String.format("%.2f", currentTotal)
                             + " auf " + String.format("%.2f", newTotal) + " erhöht.");

                // The refresh recomputes the open amount and notPaid from the raised total and
                // prefills the input with it.
                refreshPaymentView();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Life Cycle of LAppService binding
    ///////////////////////////////////////////////////////////////////

    /** Service connection to the remote service */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Registers replyMessenger with the service through SetReplyTo, sent with an empty token
        // since none may exist yet. The service answers with an Ack handled in
        // handleServiceMessage, which stores the token and starts the follow-up request.
        // serviceBound is set before sending, so a failed send still counts as bound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            serviceMessenger = new Messenger(boundService);
            serviceBound = true;
            try {
                (new SAppMessage(new SetReplyTo("V2.0"), "")).send(serviceMessenger, replyMessenger);
            }
            catch (RemoteException e1) {
                log.logDebugException("RemoteException in onServiceConnected", e1);
            }
            log.logDebug("onServiceConnected");
        }

        // Clearing serviceMessenger makes sendPackagePay and sendQueryResults skip sending until
        // the next connection; serviceBound must be false before bindLAppService is called, or it
        // would return without rebinding.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            log.logWarning("onServiceDisconnected");
            // This is called when the connection with the service has been
            // unexpectedly disconnected - process crashed.
            serviceMessenger = null;
            serviceBound = false;

            // Always try to reestablish connection
            log.logWarning("RE-BIND LAPPSERVICE AFTER DISCONNECT !!!");
            bindLAppService();
        }
    };

    /** Register service to remote service */
    private void bindLAppService() {

        // Searches the installed applications for the service's package before binding, so nothing
        // is bound when it is absent. Each successful search creates a new reply Handler and
        // Messenger, replacing any earlier one.
        if (serviceBound) return;

        try {
            // Check if the alnerix-app is installed
            List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            boolean found = false;
            for (ApplicationInfo app : apps) {
                if (app.packageName.compareTo("com.alnerix.sapp.sapp") == 0) {

                    // Create the reply-messager for the asynchrone communication
                    replyMessenger = new Messenger(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            log.logInfo("Message: " + msg);
                            handleServiceMessage(msg);
                        }
                    });

                    // Action and explicit class name are both set, so the intent addresses that
                    // one service in the other package.
                    Intent intent = new Intent("com.alnerix.sapp.sapp.LAppService");
                    intent.setClassName("com.alnerix.sapp.sapp", "com.alnerix.sapp.sapp.LAppService");
                    // BIND_AUTO_CREATE starts the service if it is not running. found records only
                    // that the package exists; whether the connection succeeded shows later
                    // through onServiceConnected.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    found = true;
                    break;
                }
            }
            if (!found) {
                log.logWarning("SApp is NOT installed. Cannot bind LAppService");
            }
        }
        catch (Exception ex) {
            log.logDebugException("Exception in bindLAppService", ex);
        }
    }

    /**
     * Remove callback handler from remote service, stop and unbind it
     */
    private void unbindLAppService() {
        // The order matters: UnsetReplyTo goes out while serviceMessenger is still usable, then
        // the service is stopped and the connection released. An exception skips the remaining
        // steps, yet serviceBound is still cleared afterwards.
        if (serviceBound) {
            try {
                (new SAppMessage(new UnsetReplyTo(), serviceToken)).send(serviceMessenger, replyMessenger);
                // stop Service
                stopService(new Intent("com.alnerix.sapp.sapp.LAppService").setClassName("com.alnerix.sapp.sapp", "com.alnerix.sapp.sapp.LAppService"));
                // remove connection
                unbindService(serviceConnection);
            }
            catch (Exception ex2) {
                log.logDebugException("Exception in unboundLAppService", ex2);
            }
            serviceBound = false;
        }
        log.logInfo("unbind/stopService com.alnerix.sapp.sapp.LAppService");
    }

    ///////////////////////////////////////////////////////////////////
    //  handle service message
    ///////////////////////////////////////////////////////////////////

    /**
     * Handle messages from alnerix app
     */
    private void handleServiceMessage(Message msg) {

        // The class loader must be set before getParcelable so the Bundle can rebuild the
        // library's SAppMessage; messages without an SAppMessage under "obj" are ignored.
        Bundle b = msg.getData();
        b.setClassLoader(SAppMessage.class.getClassLoader());
        if (b.getParcelable("obj") instanceof SAppMessage) {
            SAppMessage sAppMessage = (SAppMessage) b.getParcelable("obj");

            log.logInfo("*****************************************");
            log.logInfo("Message successfully received!!!!!!");
            log.logInfo("getWhat : "  + sAppMessage.getWhat());
            log.logInfo("getArg1 : "  + sAppMessage.getArg1());
            log.logInfo("getArg2 : "  + sAppMessage.getArg2());
            log.logInfo("getData : "  + sAppMessage.getData());
            log.logInfo("getToken: ***");
            log.logInfo("*****************************************");


            // arg1 identifies the request an answer refers to; arg2 is read as a WHAT, as a plain
            // flag or as a VERIFY_ERROR code depending on the branch, so both conversions are done
            // up front even where a branch reads the raw int.
            WHAT outerWhat = WHAT.valueOf(sAppMessage.getArg1());
            WHAT innerWhat = WHAT.valueOf(sAppMessage.getArg2());
            log.logDebug("S-App-Message: " + " what=" + sAppMessage.getWhat() + " - arg1=" + outerWhat + " - arg2=" + innerWhat + "(***)");

            switch (sAppMessage.getWhat()) {
                case Ack:
                    // the acknowledged request type is dispatched by its ordinal
                    switch (outerWhat.ordinal()) {
                        // These acknowledged requests carry a VERIFY_ERROR in the data; only the
                        // log line differs, no state changes.
                        case 8:
                        case 11:
                            switch (VERIFY_ERROR.valueOfSecured(sAppMessage.getData())) {
                                case NO_ERROR:
                                    log.logDebug("Lavegoprozess startet ohne Fehler");
                                    break;
                                default:
                                    log.logWarning("Lavegoprozess startet mit Fehler");
                                    break;
                            }
                            break;
                        // arg2 equal to 1 counts as success: the token from the message replaces
                        // serviceToken and is saved with commit, which writes synchronously; any
                        // other value leaves the old token and sends nothing further.
                        case 5:
                            if (sAppMessage.getArg2() == 1) {
                                //if we are connected, we'll also set the token
                                serviceToken = sAppMessage.getToken();
                                preferences.edit().putString("serviceToken", serviceToken).commit();
                                log.logDebug("Remote Service invoked-token-id(***)");

                                // In end-of-tour mode the close-out request goes out right after
                                // registration; otherwise every stored result is queried so that
                                // payments finished while this screen was gone are reconciled
                                // through checkPaymentResult.
                                if (endOfTour) {
                                    sendEndOfTour();
                                } else {
                                    queryAllResults();
                                }
                            } else {
                                log.logWarning("Can't set replyTo Messenger. LAPPService not usable!");
                            }
                            break;
                        // Acknowledgement of a delivered result; innerWhat tells whether the data
                        // holds a payment result or an end-of-tour result as JSON.
                        case 10:
                            switch (innerWhat) {
                                case Result:
                                    try {
                                        // The result is applied before any dialog is shown;
                                        // applyPaymentResult also closes the wait dialog when the
                                        // message id matches pendingMessageId.
                                        PackagePayResult result = new PackagePayResult(sAppMessage.getData());
                                        result.debug();
                                        log.logInfo("Result as JSON:" + result.toJSON());
                                        applyPaymentResult(result, null);

                                        StringBuilder message = new StringBuilder();
                                        switch (result.paymentResult) {
                                            case Success:
                                                message.append(getText(R.string.bezahlung_erfolreich));
                                                break;
                                            case SuccessButMissingSignature:
                                                // Sends StartSApp to the service. No text is
                                                // appended for this case, or for any value not
                                                // listed, so the dialog then shows only the amount
                                                // and the euro sign.
                                                sendStartSApp();
                                                break;
                                            case Failure:
                                                message.append(getText(R.string.bezahlung_nicht_erfolreich));
                                                break;
                                            case CommunicationError:
                                                message.append(getText(R.string.bezahlung_nicht_erfolreich));
                                                break;
                                        }
                                        // The user text ends here; the same builder is extended
                                        // below into the log line, and showError has already
                                        // received its string by then.
                                        message.append(" " + result.amount + "€");
                                        showError(message.toString());

                                        // Write to the Log
                                        message.append(" - GirocardProcess: ").append(result.girocardProcess).append(" - Card: ").append(result.card);
                                        message.append(" - TerminalId: ").append(result.terminalId).append(" - DateTime: ").append(result.dateTime);
                                        message.append(" - TrackingNumber: ").append(result.trackingNumber).append(" - TraceNumber: ").append(result.traceNumber);
                                        message.append(" - MessageId: ").append(result.messageId);
                                        log.logDebug(message.toString());
                                    } catch (JSONException e) {
                                        log.logDebugException("JSONException in conductMessage (" + sAppMessage.getWhat() + " - " + outerWhat + " - " + innerWhat + ")", e);
                                    }

                                    break;
                                case EndOfTourResult:
                                    try {
                                        EndOfTourResult result = new EndOfTourResult(sAppMessage.getData());
                                        result.debug();
                                        log.logInfo("End of tour result as JSON:" + result.toJSON());

                                        // Write to the Log
                                        StringBuilder message = new StringBuilder();
                                        message.append("EndOfTour: ").append(result.result);
                                        message.append(" - MessageId: ").append(result.messageId).append(" - TerminalId: ").append(result.terminalId);
                                        message.append(" - TraceNumber: ").append(result.traceNumber).append(" - CloseOutSum: ").append(result.closeOutSum);
                                        message.append(" - CloseOutDateTime: ").append(result.closeOutDateTime).append(" - CloseOutReceipt: ").append(result.closeOutReceipt);
                                        log.logDebug(message.toString());

                                        // The end-of-tour JSON is forwarded to the back end before
                                        // the outcome is examined, so failures are reported too.
                                        sendJsonToHome(result.toJSON());

                                        dismissProgress();

                                        // Success leaves the screen through onBackPressed; on
                                        // failure the screen stays open so that OK can retry.
                                        switch (result.result) {
                                            case Success:
                                                onBackPressed();
                                                break;
                                            case Failure:
                                                showError(getText(R.string.alnerix_tour_ende_fehler).toString());
                                                break;
                                            case CommunicationError:
                                                showError(getText(R.string.alnerix_tour_ende_fehler).toString());
                                                break;
                                        }

                                    } catch (JSONException e) {
                                        log.logDebugException("JSONException in conductMessage (" + sAppMessage.getWhat() + " - " + outerWhat + " - " + innerWhat + ")", e);
                                    }
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case NAck:

                    // Only a rejected NewPayment is handled. The rejected request is taken to be
                    // the latest one, so pendingMessageId identifies it, and the message data
                    // travels as info that sendPaymentToMainFrame appends to the status details.
                    switch (outerWhat) {
                        case NewPayment:
                            log.logWarning("NewPayment was not accepted. May be there is a simple VERIFY_ERROR." + VERIFY_ERROR.valueOfSecured(sAppMessage.getData()));
                            // no payment result will be send - we have to create one manually
                            PackagePayResult result = new PackagePayResult();
                            result.paymentResult = PackagePayResult.RESULT.Failure;
                            result.messageId = pendingMessageId;
                            applyPaymentResult(result, sAppMessage.getData());

                            // user info
                            showError(getText(R.string.bezahlung_nicht_erfolreich).toString());
                            break;
                        default:
                            break;
                    }
                    break;
                // Only confirms receipt back to the service with GotResultMessage; the result
                // itself is not applied in this branch.
                case EndOfTourResult:

                    try {
                        new GotResultMessage(sAppMessage).send(serviceMessenger, replyMessenger);
                    }
                    catch (RemoteException e1) {
                        log.logDebugException("RemoteException in conductMessage (" + sAppMessage.getWhat() + ")", e1);
                    }

                    break;
                // As above, a pushed payment result is only confirmed to the service here, not
                // applied.
                case Result:

                    try {
                        new GotResultMessage(sAppMessage).send(serviceMessenger, replyMessenger);
                    }
                    catch (RemoteException e1) {
                        log.logDebugException("RemoteException in conductMessage (" + sAppMessage.getWhat() + ")", e1);
                    }
                    break;
                // A list of results, either answering QueryResults or accompanying a NewPayment
                // rejection. Each entry is reconciled with local state, and StartSApp is sent once
                // after the loop if any entry is SuccessButMissingSignature.
                case ListResults:
                    boolean sendStartSApp = false;

                    ListResults listResults = new ListResults(sAppMessage.getData());
                    switch (outerWhat) {
                        case QueryResults:
                            for (PackagePayResult r : listResults.getResults()) {
                                checkPaymentResult(r);
                                if (r.paymentResult == PackagePayResult.RESULT.SuccessButMissingSignature)
                                    sendStartSApp = true;
                            }
                            break;
                        case NewPayment:
                            log.logWarning("NewPayment was rejected with error " + VERIFY_ERROR.valueOf(sAppMessage.getArg2()));
                            for (PackagePayResult r : listResults.getResults()) {
                                checkPaymentResult(r);
                                if (r.paymentResult == PackagePayResult.RESULT.SuccessButMissingSignature)
                                    sendStartSApp = true;
                            }
                            break;
                    }
                    if (sendStartSApp)
                        sendStartSApp();
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  handle service result
    ///////////////////////////////////////////////////////////////////

    private void checkPaymentResult(PackagePayResult r) {

        // Reconciles one result reported by the service, keyed by message id, in three cases:
        // request known but unanswered, request known with a differing stored result, or request
        // unknown here. Results whose tracking number differs from this job's are only logged.
        if (trackingNumber != null && trackingNumber.compareTo(r.trackingNumber) == 0) {
            // Case one: the request is on record but its answer was missed. Example: m1 exists
            // only in packagePays and the service reports Success for m1, so m1 gains a result,
            // its row is updated and the paid sum rises.
            if (packagePays.containsKey(r.messageId) && !packagePayResults.containsKey(r.messageId)) {
                try {
                    log.logWarning("Missing PackagePayResult " + r.toJSON().toString(2));

                    applyPaymentResult(r, null);
                    packagePayResults.put(r.messageId, r);
                }
                catch (JSONException e) {
                    log.logDebugException("JSONException in CheckPaymentResults", e);
                }
                // pendingMessageId is non-empty once any payment was sent from this activity, so
                // in that case StartSApp follows each recovered result.
                if (!pendingMessageId.isEmpty()) {
                    sendStartSApp();
                }
            }
            else if (packagePays.containsKey(r.messageId) && packagePayResults.containsKey(r.messageId)) {
                // user internal data and alnerix data does not match
                PackagePayResult storedResult = packagePayResults.get(r.messageId);

                // Case two: a stored Success is never overwritten, and any other stored value that
                // differs from the reported one is replaced, its row updated and the new status
                // sent. Example: stored Unknown, reported Failure, replaced; stored Success,
                // reported Failure, kept.
                if (storedResult.paymentResult != PackagePayResult.RESULT.Success &&
                        storedResult.paymentResult != r.paymentResult) {

                    String message = "Bezahlung " + r.messageId + " wurde nicht ordnungsgemäß übertragen oder gespeichert (falscher Wert).\nGespeichert war: " +
                                     storedResult.paymentResult + " - Übermittelt wurde: " + r.paymentResult + "\nDer gespespeicherte Wert wird angepasst.";
                    log.logWarning(message);

                    packagePayResults.remove(r.messageId);
                    packagePayResults.put(r.messageId, r);
                    updatePaymentInDb(r);
                    sendPaymentToMainFrame(r, null);
                    refreshPaymentView();
                }
            }
            else {
                // payment is not known locally
                log.logWarning("Bezahlung " + r.messageId + " wurde nicht ordnungsgemäß übertragen oder gespeichert (fehlt).");
                // Case three: a request the service knows but this device has no record of is
                // rebuilt from the job fields and the reported card amount, inserted with default
                // result columns, then updated with the reported result unless that is Unknown.
                // Customer type is fixed to Forwarder, as in loadJobData.
                PackagePay pay = new PackagePay();
                pay.setLogisticianName(logisticianName);
                pay.setLogisticianProcessType(Logistician.PROCESS_TYPE.Driver);
                pay.setLogisticianBranch(logisticianBranch);
                pay.setPackageCustomerNumber(customerNumber);
                pay.setPackageCustomerBranch(customerBranch);
                pay.setPackageMessageId(r.messageId);
                pay.setPackageTrackingNumber(trackingNumber);
                pay.setPackageCustomerReferenceNumber(customerReferenceNumber);
                pay.setPackageAmountCard(r.amount);
                pay.setPackageAmountCOD(new BigDecimal(totalAmount));
                pay.setPackageCustomerType(Package.CUSTOMER_TYPE.Forwarder);
                pay.setPackageEndCustomerEmail(endCustomerEmail);
                pay.useInterfaceVersion("V2.0");


                storePackagePay(pay);
                if (r.paymentResult != PackagePayResult.RESULT.Unknown) {
                    applyPaymentResult(r, null);
                }
            }
        }
        else {
            // packagePayResult belongs to another job
            log.logInfo("Bezahlung " + r.messageId + " gehört zu einem anderen Auftrag");
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  payment result stuff
    ///////////////////////////////////////////////////////////////////

    /** Load job data from data base */
    private void loadJobData() {
        // Skipped when there are no extras or in end-of-tour mode, which leaves both maps null and
        // totalAmount unset.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !endOfTour) {

            jobNumber = extras.getString("AuftragsId");

            // The maps are filled only once per activity instance, so a repeated call does not
            // reread the database, though the view is still refreshed.
            if (packagePays == null || packagePayResults == null) {
                packagePays = new HashMap<String, PackagePay>();
                packagePayResults = new HashMap<String, PackagePayResult>();

                // query db
                QueryResult result = JobDatabase.queryTableFull("job", jobColumns, "MessageNummer = " + sqlLiteral(jobNumber), null, null, null, null);
                if (result.moveToNext()) {
                    trackingNumber = result.getStringAt(1);
                    logisticianName = result.getStringAt(2);
                    logisticianBranch = result.getStringAt(3);
                    // A null or empty customer type becomes Unknown; any other text must match a
                    // CUSTOMER_TYPE name exactly, since Enum.valueOf throws
                    // IllegalArgumentException otherwise.
                    if (result.getStringAt(4) != null && result.getStringAt(4).length() != 0)
                        customerType = Package.CUSTOMER_TYPE.valueOf(result.getStringAt(4));
                    else
                        customerType = Package.CUSTOMER_TYPE.Unknown;
                    customerNumber = result.getStringAt(5);
                    customerBranch = result.getStringAt(6);
                    customerReferenceNumber = result.getStringAt(7);
                    totalAmount = result.getStringAt(8);
                    // Example: a stored "12,50" becomes "12.50", and a missing amount becomes "0".
                    if (totalAmount == null || totalAmount.length() == 0)
                        totalAmount = "0";
                    if (totalAmount.contains(","))
                        totalAmount = totalAmount.replace(',', '.');
                    endCustomerEmail = result.getStringAt(9);
                }

                // Each stored payment row restores a PackagePay into packagePays. A result is
                // restored only when the stored result is not Unknown, so rows inserted by
                // storePackagePay and never answered come back as open requests.
                result = JobDatabase.queryTableFull("alnerixPayments", paymentColumns, "jobId = " + sqlLiteral(jobNumber), null, null, null, null);
                while (result.moveToNext()) {
                    String messageId = result.getStringAt(0);
                    // Enum columns are read with valueOf, so each must hold an exact constant
                    // name; storePackagePay writes the Unknown names into fresh rows for this
                    // reason.
                    PackagePayResult.RESULT paymentResult = PackagePayResult.RESULT.valueOf(result.getStringAt(2));
                    String amount = result.getStringAt(3);
                    PackagePayResult.GIROCARD_PROCESS girocardProcess = PackagePayResult.GIROCARD_PROCESS.valueOf(result.getStringAt(4));
                    Package.CARDS_ALLOWED card = Package.CARDS_ALLOWED.valueOf(result.getStringAt(5));
                    String terminalId = result.getStringAt(6);
                    String traceNumber = result.getStringAt(7);
                    String dateTime = result.getStringAt(8);

                    PackagePay pay = new PackagePay();
                    pay.setLogisticianName(logisticianName);
                    pay.setLogisticianProcessType(Logistician.PROCESS_TYPE.Driver);
                    pay.setLogisticianBranch(logisticianBranch);
                    pay.setPackageCustomerNumber(customerNumber);
                    pay.setPackageCustomerBranch(customerBranch);
                    pay.setPackageMessageId(messageId);
                    pay.setPackageTrackingNumber(trackingNumber);
                    pay.setPackageCustomerReferenceNumber(customerReferenceNumber);
                    pay.setPackageAmountCard(new BigDecimal(amount));
                    pay.setPackageAmountCOD(new BigDecimal(totalAmount));
                    pay.setPackageCustomerType(Package.CUSTOMER_TYPE.Forwarder);
                    pay.setPackageEndCustomerEmail(endCustomerEmail);
                    pay.useInterfaceVersion("V2.0");
                    packagePays.put(pay.getPackage().getMessageId(), pay);

                    if (paymentResult != PackagePayResult.RESULT.Unknown) {
                        PackagePayResult lPaymentResult = new PackagePayResult();
                        lPaymentResult.messageId = messageId;
                        lPaymentResult.trackingNumber = trackingNumber;
                        lPaymentResult.paymentResult = paymentResult;
                        lPaymentResult.terminalId = terminalId;
                        lPaymentResult.traceNumber = traceNumber;
                        lPaymentResult.dateTime = dateTime;
                        lPaymentResult.card = card;
                        lPaymentResult.girocardProcess = girocardProcess;
                        lPaymentResult.amount = new BigDecimal(amount);
                        packagePayResults.put(lPaymentResult.messageId, lPaymentResult);
                    }
                }
            }
            refreshPaymentView();

            // With any payment already on record, the total can no longer be raised.
            if (packagePays.size() > 0) disableIncrease();
        }
    }

    /** Store package pay locally */
    private void storePackagePay(PackagePay pay) {
        // Adds the request to packagePays unless its id is present, then inserts a row with
        // default result columns (Unknown, -1 terminal and trace ids, empty time) that
        // updatePaymentInDb later overwrites. The row is inserted even when the id was already in
        // the map.
        if (!packagePays.containsKey(pay.getPackage().getMessageId())) {
            packagePays.put(pay.getPackage().getMessageId(), pay);
        }

        ContentValues values = new ContentValues();
        values.put("messageID", pay.getPackage().getMessageId());
        values.put("jobId", jobNumber);

        // fill values with default values
        values.put("paymentResult", PackagePayResult.RESULT.Unknown.toString());
        values.put("amount", pay.getPackage().getAmountCard().toString());
        values.put("girocardProcess", PackagePayResult.GIROCARD_PROCESS.Unknown.toString());
        values.put("card", Package.CARDS_ALLOWED.Unknown.toString());
        values.put("terminalId", "-1");
        values.put("traceNumber", "-1");
        values.put("dateTime", "");

        JobDatabase.insertRow("alnerixPayments", values);

        // After the first stored request the total is frozen.
        disableIncrease();
    }

    /** Take result from alnerix service and apply it */
    private void applyPaymentResult(PackagePayResult result, String info) {
        // Single path for a new or changed result: close the wait dialog if it belongs to this
        // message, replace the map entry, update the database row, send the back-end status with
        // optional info, then refresh the totals.
        if (pendingMessageId != null && pendingMessageId.compareTo(result.messageId) == 0) {
            dismissProgress();
        }

        // Either branch leaves the map holding the new result under its id; the branch only
        // decides whether the change is logged.
        if (!packagePayResults.containsKey(result.messageId)) {
            packagePayResults.put(result.messageId, result);
        }
        else {
            // update payment result
            packagePayResults.remove(result.messageId);
            packagePayResults.put(result.messageId, result);
            log.logDebug("Bezahlergebnis angepasst");
        }

        // update database
        updatePaymentInDb(result);

        // send status
        sendPaymentToMainFrame(result, info);

        // show payment results
        refreshPaymentView();
    }

    /** Update payment in db */
    private void updatePaymentInDb(PackagePayResult result) {

        // Overwrites only the result columns; amount and jobId from the insert stay. Rows are
        // matched by messageID, and a count other than 1 is logged: 0 when the row was never
        // inserted, more than 1 after repeated inserts of the same id.
        ContentValues values = new ContentValues();
        values.put("paymentResult", result.paymentResult.toString());
        values.put("girocardProcess", result.girocardProcess.toString());
        values.put("card", result.card.toString());
        values.put("terminalId", result.terminalId);
        values.put("traceNumber", result.traceNumber);
        values.put("dateTime", result.dateTime);

        int rows = JobDatabase.updateRows("alnerixPayments", values, "messageID=" + sqlLiteral(result.messageId));
        if (rows != 1) {
            log.logWarning("Bezahlung " + result.messageId + " wurde " + String.valueOf(rows) + " mal aktualisiert!!! bitte prüfen");
        }
        else {
            log.logDebug("Bezahlung wurde in DB aktualisiert");
        }
    }

    /** Save payment amount value to job */
    private void saveAmountToJob() {
        // Writes the current totalAmount string into the job row so that loadJobData reads the
        // raised total the next time the screen opens.
        ContentValues values = new ContentValues();
        values.put("alnerix_amount", totalAmount);

        int rows = JobDatabase.updateRows("job", values, "MessageNummer=" + sqlLiteral(jobNumber));

        if (rows != 1) {
            log.logWarning("Bezahlungsbetrag (" + totalAmount + ") von " + jobNumber + " wurde " + String.valueOf(rows) + " mal aktualisiert!!! bitte prüfen");
        }
        else {
            log.logDebug("Bezahlungsbetrag (" + totalAmount + ") von " + jobNumber + " wurde in DB aktualisiert");
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  messages
    ///////////////////////////////////////////////////////////////////

    /** send StartSApp */
    private void sendStartSApp() {
        // Asks the service to start its app, sending the stored token; a RemoteException is only
        // logged.
        try {
            (new SAppMessage(new StartSApp(), serviceToken)).send(serviceMessenger, replyMessenger);
        }
        catch (RemoteException e1) {
            log.logDebugException("RemoteException in StartSApp", e1);
        }
    }

    /** send PackagePay */
    private void sendPackagePay(final BigDecimal amount) {
        // A fresh random UUID becomes both pendingMessageId and the request's message id, so every
        // attempt is a distinct request even for equal amounts. Customer type comes from the job
        // here, unlike the rebuilt requests in loadJobData and checkPaymentResult.
        pendingMessageId = UUID.randomUUID().toString();
        PackagePay pay = new PackagePay();
        pay.setLogisticianName(logisticianName);
        pay.setLogisticianProcessType(Logistician.PROCESS_TYPE.Driver);
        pay.setLogisticianBranch(logisticianBranch);
        pay.setPackageCustomerNumber(customerNumber);
        pay.setPackageCustomerBranch(customerBranch);
        pay.setPackageMessageId(pendingMessageId);
        pay.setPackageTrackingNumber(trackingNumber);
        pay.setPackageCustomerReferenceNumber(customerReferenceNumber);
        pay.setPackageAmountCard(amount);
        pay.setPackageAmountCOD(new BigDecimal(totalAmount));
        pay.setPackageCustomerType(customerType);
        pay.setPackageEndCustomerEmail(endCustomerEmail);
        pay.useInterfaceVersion("V2.0");

        try {
            // Without both messengers nothing is stored or sent and no dialog appears, but
            // pendingMessageId already holds the new id.
            if (replyMessenger != null && serviceMessenger != null) {
                // Stored before sending, so a request whose answer is lost still has a row and a
                // map entry that a later full result query can reconcile.
                storePackagePay(pay);
                (new SAppMessage(pay, serviceToken)).send(serviceMessenger, replyMessenger);

                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getText(R.string.warten));
                progressDialog.setMessage(getText(R.string.warten_auf_alnerix));
                progressDialog.setIndeterminate(true);
                // Not cancelable, so only its Abbrechen button or a result with the matching
                // message id closes it.
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.Abbrechen), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // Cancelling does not mark the payment failed: an Unknown result with the
                        // entered amount goes to the back end with the cancel text as info, the
                        // local map and row stay untouched, and the request is queried again so
                        // its real outcome can still arrive.
                        PackagePayResult result = new PackagePayResult();
                        result.messageId = pendingMessageId;
                        result.trackingNumber = trackingNumber;
                        result.paymentResult = PackagePayResult.RESULT.Unknown;
                        result.terminalId = "";
                        result.traceNumber = "";
                        result.dateTime = "";
                        result.card = Package.CARDS_ALLOWED.Unknown;
                        result.girocardProcess = PackagePayResult.GIROCARD_PROCESS.Unknown;
                        result.amount = amount;

                        log.logWarning("Abbrechen-Button wurde gedrückt");
                        sendPaymentToMainFrame(result, getText(R.string.abbrechen_gedrueckt).toString());

                        queryPendingResult();
                    }
                });
                progressDialog.show();

                if (!pay.getPackage().getMessageId().isEmpty()) {
                    pendingMessageId = pay.getPackage().getMessageId();
                    packagePays.put(pendingMessageId, pay);
                }
            }
        }
        catch (RemoteException e1) {
            log.logDebugException("RemoteException in SendPackagePay", e1);
        }
    }

    /** Query all results from payment */
    private void queryAllResults() {
        // Asks for every stored result with QueryResults(0); the answer arrives as ListResults and
        // each entry goes through checkPaymentResult.
        sendQueryResults(new QueryResults(0));
    }

    /** Query result about pending message from alnerix */
    private void queryPendingResult() {
        // Asks for the result of the pending request only; onResume calls this only with a
        // non-empty id, and the cancel button exists only after a request was sent.
        QueryResults querie = new QueryResults(pendingMessageId, 1);
        sendQueryResults(querie);
    }

    /** Send query result to alnerix */
    private void sendQueryResults(QueryResults results) {
        // Sends nothing when either messenger is missing, for example before onServiceConnected or
        // after a disconnect.
        try {
            if (replyMessenger != null && serviceMessenger != null) {
                (new SAppMessage(results, serviceToken)).send(serviceMessenger, replyMessenger);
            }
        }
        catch (RemoteException e1) {
            log.logDebugException("RemoteException in SendQueryResults", e1);
        }
    }

    /** Send to Alnerix that we want to go to the home station */
    private void sendEndOfTour() {
        // Sends the close-out request and shows a non-cancelable wait dialog. The EndOfTourResult
        // answer in handleServiceMessage closes it; its Abbrechen button only closes it and logs,
        // leaving the request outstanding.
        try {
            (new SAppMessage(new EndOfTour(), serviceToken)).send(serviceMessenger, replyMessenger);

            // A RemoteException from the send leaves the try before the dialog is built, so no
            // dialog appears in that case.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getText(R.string.warten));
            progressDialog.setMessage(getText(R.string.warten_auf_alnerix));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.Abbrechen), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    log.logWarning("Abbrechen-Button wurde gedrückt");
                }
            });
            progressDialog.show();
        }
        catch (RemoteException e1) {
            log.logDebugException("RemoteException in SendEndOfTour", e1);
        }
    }

    /** Notify back end about payment result */
    private void sendPaymentToMainFrame(PackagePayResult result, String info) {
        // Maps the result to a back-end status code, with 30241 for any value not listed,
        // including Unknown, and sends a pipe-separated detail string. Example: a Success of 20.00
        // yields status 30242 with "20.00|card|process|trace|id|terminal|time", plus "|info" when
        // info is non-empty.
        int status = 30241;

        switch (result.paymentResult) {
            case Success:
                status = 30242;
                break;
            case SuccessButMissingSignature:
                status = 30245;
                break;
            case Failure:
                status = 30243;
                break;
            case CommunicationError:
                status = 30244;
                break;
        }

        String details = result.amount + "|" +
                         result.card + "|" +
                         result.girocardProcess + "|" +
                         result.traceNumber + "|" +
                         result.messageId + "|" +
                         result.terminalId + "|" +
                         result.dateTime;
        if (info != null && info.length() > 0) {
            details = details + "|" + info;
        }
        MainFrame.sendStatus(jobNumber, status, details);
    }

    /** Notify back end about alnerix 'end of tour' */
    private void sendJsonToHome(JSONObject jsonObject) {
        // Builds a text message from the app's prefix, the fixed $AISLAVHOME#0000# header, the
        // JSON text and a closing '#', and enqueues it on the outbound queue instead of sending it
        // directly.
        final String message = AppUtils.getInstance().getMessagePrefix() + "$AISLAVHOME#0000#" + jsonObject + "#";
        MessageQueue.getInstance().enqueue(new DataMessage(message));
    }

    ///////////////////////////////////////////////////////////////////
    //  screen actions
    ///////////////////////////////////////////////////////////////////

    /** Close the progress dialog */
    private void dismissProgress() {
        // Does nothing when no dialog exists; clearing the field means a later result for the same
        // id finds nothing to close.
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Sum up all paid amounts */
    private BigDecimal sumPaidAmounts() {
        // Only Success results are summed; SuccessButMissingSignature, Failure, CommunicationError
        // and Unknown add nothing. Example: Success 20, Failure 10 and Success 5.50 give 25.50.
        BigDecimal sum = new BigDecimal(0);
        Iterator it = packagePayResults.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            String key = (String) pairs.getKey();
            PackagePayResult value = (PackagePayResult) pairs.getValue();

            if (value.paymentResult == PackagePayResult.RESULT.Success) {
                sum = sum.add(value.amount);
            }
        }
        return sum;
    }

    /** Show end-of-tour retry text and hide the payment fields */
    private void showEndOfTourRetry() {
        // show user interface

        TextView amount = (TextView) findViewById(R.id.textView_payment_totalsum);
        // Reuses the total text view for the retry prompt and hides the open, paid and process
        // texts and the amount field, since no job data is loaded in this mode.
        amount.setText(R.string.alnerix_tour_ende_nochmal_versuchen);

        TextView sued = (TextView) findViewById(R.id.textView_payment_topay);
        sued.setVisibility(View.GONE);

        TextView bezahlt = (TextView) findViewById(R.id.textView_payment_paid);
        bezahlt.setVisibility(View.GONE);

        TextView prozess = (TextView) findViewById(R.id.textView_payment_prozess);
        prozess.setVisibility(View.GONE);

        EditText amountcard = (EditText) findViewById(R.id.editText_payment_amountCard);
        amountcard.setVisibility(View.GONE);
    }

    /** Refresh view with carried amount total and paid amount total */
    private void refreshPaymentView() {
        // Recomputes paid sum, open amount and notPaid from totalAmount and the result map, then
        // prefills the input with the open amount so OK pays the rest by default.
        BigDecimal paid = sumPaidAmounts();
        BigDecimal total = new BigDecimal(totalAmount);
        BigDecimal sued = total.subtract(paid);

        notPaid = sued.doubleValue();

        // compareTo ignores scale, so total 50.00 and paid 50 count as equal and status 30246 is
        // sent with empty details. This runs on every refresh, so the status can be sent more than
        // once.
        if (paid.compareTo(total) == 0) {
            MainFrame.sendStatus(jobNumber, 30246, "");
        }

        TextView amount = (TextView) findViewById(R.id.textView_payment_totalsum);
        amount.setText(String.format(getString(R.string.zahlung_in_hoehe_erforderlich), totalAmount));

        TextView sued_view = (TextView) findViewById(R.id.textView_payment_topay);
        sued_view.setText(getText(R.string.offener_betrag) + sued.toString());

        TextView bezahlt = (TextView) findViewById(R.id.textView_payment_paid);
        bezahlt.setText(getText(R.string.bereits_bezahlt) + paid.toString());

        EditText amountcard = (EditText) findViewById(R.id.editText_payment_amountCard);
        amountcard.setText(sued.toString());
    }

    /** Show message dialog */
    private void showError(String str) {
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Used for every user message, success texts included; the OK button only closes the
        // dialog.
        builder.setMessage(str);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /** Disable increase button */
    private void disableIncrease() {
        // Only disables; nothing in this class enables the button again.
        Button increase = (Button) findViewById(R.id.button_payment_increase);
        increase.setEnabled(false);
    }

    /** Quote a value as an SQL string literal */
    private static String sqlLiteral(String value) {
        // String.valueOf turns null into the text "null", so a missing job number is quoted rather
        // than failing; sqlEscapeString wraps the value in single quotes and doubles inner ones,
        // so ab'c becomes 'ab''c'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


}
