/*
 * Collects a driver name, vehicle plate and tour number, checks them against a web service and
 * returns them to the caller. The fields can be typed, filled from a camera scan (request codes
 * 100 to 102 returning "SCAN_RESULT"), or filled from a barcode reader through AisListener while
 * the activity is resumed. OnButtonOk validates the fields, shows a progress dialog and posts
 * them, with the stored token and scanner ID, to the web service URL on a worker thread. The
 * worker parses the JSON "result" and reports through resultHandler's arg1, leaving any error text
 * in errorMessage. On the main thread the handler either returns "name / plate / tour" as the
 * "driverID" extra with RESULT_OK or shows the error.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;
import app.tools.AisListener;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.AMSMobileDemo.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Anmeldedialog für den CSD-Prozess

public class CSDAnmeldedialog extends android.support.v7.app.AppCompatActivity
        implements ConnectionHelper {

    /**
     * Created in onCreate before super.onCreate, and used by both the worker thread and the scan
     * callback.
     */
    private Logger logger;

    /**
     * Shown by OnButtonOk and dismissed only in resultHandler, which expects it to have been
     * shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Reset on each OK press, written by the worker thread before it posts its message, and read
     * by resultHandler to complete the error text.
     */
    String errorMessage = "";
    EditText nameField;
    EditText plateField;
    EditText tourField;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);

        if (logger == null)
            logger = ModuleManager.getInstance().createLogger("CSDAnmeldedialog::");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.csdanmeldedialog);

        // Eingabefelder finden
        nameField = (EditText) findViewById(R.id.editTextName);
        plateField = (EditText) findViewById(R.id.editTextKennzeichen);
        tourField = (EditText) findViewById(R.id.editTextTournummer);

        // Scan-Buttons hinzufügen
        FormBuilder.addCodeScanButtonById((LinearLayout) findViewById(R.id.LinearLayoutName), 100, R.string.Name);
        // Request codes 100, 101 and 102 on these three scan buttons are the ones onActivityResult
        // maps back to the name, plate and tour fields.
        FormBuilder.addCodeScanButtonById((LinearLayout) findViewById(R.id.LinearLayoutKennzeichen), 101, R.string.Kennzeichen);
        FormBuilder.addCodeScanButtonById((LinearLayout) findViewById(R.id.LinearLayoutTournummer), 102, R.string.Tournummer);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String s;
        // Only RESULT_OK with one of the three codes writes a field; a cancelled scan or any other
        // code leaves every field unchanged.
        if (resultCode == RESULT_OK && requestCode == 100) // Scan für Name
        {
            s = intent.getStringExtra("SCAN_RESULT");
            nameField.setText(s);
        } else if (resultCode == RESULT_OK && requestCode == 101) // Scan für Kennzeichen
        {
            s = intent.getStringExtra("SCAN_RESULT");
            plateField.setText(s);
        } else if (resultCode == RESULT_OK && requestCode == 102) // Scan für Tournummer
        {
            s = intent.getStringExtra("SCAN_RESULT");
            tourField.setText(s);
        }
    }

    public void OnButtonOk(View v) {
        // Cleared first so that text from an earlier attempt cannot carry over.
        errorMessage = "";

        // Read into final locals on the UI thread because the worker thread below uses them.
        final String name = nameField.getText().toString();
        final String token = AppSettings.getInstance().getToken();
        final String vehicle = plateField.getText().toString();
        final String tour = tourField.getText().toString();

        // Eingaben prüfen
        if (name.length() == 0) {
            nameField.setError("Bitte Name eingeben!");
            nameField.requestFocus();
            return;
        } else
            nameField.setError(null);

        // Each check runs only after the previous one passed and returns at the first empty field,
        // which gets the error and focus. Example: a filled name and an empty plate marks the
        // plate and leaves the tour unchecked.
        if (vehicle.length() == 0) {
            plateField.setError("Bitte Kennzeichen eingeben!");
            plateField.requestFocus();
            return;
        } else
            plateField.setError(null);

        if (tour.length() == 0) {
            tourField.setError("Bitte Tour eingeben!");
            tourField.requestFocus();
            return;
        } else
            tourField.setError(null);

        // The indeterminate dialog stays up until resultHandler dismisses it; each branch of the
        // worker below, including each catch, posts a message.
        progressDialog = ProgressDialog
                .show(this, getString(R.string.Information), getString(R.string.warten), true);
        // Runs the HTTP request off the main thread; the outcome comes back only through
        // resultHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader in = null;
                try {
                    try {
                        String csdUrl = AppSettings.getInstance().getWebServiceUrl();
                        logger.logDebug("HttpRequest: " + csdUrl);

                        // Create a new HttpClient and Post Header
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(csdUrl);

                        // Add your data
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // Sent as a URL-encoded form with five fields: driverID, token, vehicleID,
                        // scannerID and tourID.
                        nameValuePairs.add(new BasicNameValuePair("driverID", name));
                        nameValuePairs.add(new BasicNameValuePair("token", token));
                        nameValuePairs.add(new BasicNameValuePair("vehicleID", vehicle));
                        nameValuePairs.add(new BasicNameValuePair("scannerID", AppSettings.getInstance().getScannerId()));
                        nameValuePairs.add(new BasicNameValuePair("tourID", tour));
                        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        // Execute HTTP Post Request
                        HttpResponse response = httpclient.execute(httppost);

                        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                        // Rebuilds the body line by line and appends the platform line separator
                        // after each line, including the last.
                        StringBuffer sb = new StringBuffer("");
                        String line;
                        String NL = System.getProperty("line.separator");
                        while ((line = in.readLine()) != null) {
                            sb.append(line + NL);
                        }
                        // The finally block closes the reader again; a second close of a
                        // BufferedReader has no further effect.
                        in.close();
                        String result = sb.toString();

                        logger.logDebug(result);

                        JSONObject resultObject = new JSONObject(result);
                        // "granted" posts arg1 1, and "denied" posts 2 with the optional
                        // reasonDescription. Any other value, or a missing "result", posts -1. The
                        // handler treats every value except 1 as a failure.
                        if (resultObject.has("result")) {
                            String resultString = resultObject.getString("result");
                            logger.logDebug("result:" + resultString);
                            if (resultString.equals("granted")) {
                                Message message = resultHandler.obtainMessage();
                                message.arg1 = 1;
                                resultHandler.sendMessage(message);
                            } else if (resultString.equals("denied")) {
                                errorMessage = "";
                                if (resultObject.has("reasonDescription"))
                                    errorMessage = resultObject.getString("reasonDescription");
                                Message message = resultHandler.obtainMessage();
                                message.arg1 = 2;
                                resultHandler.sendMessage(message);
                            } else {
                                // For -1, errorMessage is still the empty string set at the press,
                                // so only the generic error text appears.
                                Message message = resultHandler.obtainMessage();
                                message.arg1 = -1;
                                resultHandler.sendMessage(message);
                            }
                        } else {
                            Message message = resultHandler.obtainMessage();
                            message.arg1 = -1;
                            resultHandler.sendMessage(message);
                        }
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                logger.logDebugException("GetAPPSettings", e);
                            }
                        }
                    }
                } catch (UnknownHostException e) {
                    // UnknownHostException is a subclass of IOException, so it must be caught
                    // first; both branches do the same work.
                    logger.logDebugException("webrequest", e);
                    e.printStackTrace();
                    errorMessage = e.getLocalizedMessage();
                    Message message = resultHandler.obtainMessage();
                    message.arg1 = 2;
                    resultHandler.sendMessage(message);
                } catch (IOException e) {
                    logger.logDebugException("webrequest", e);
                    e.printStackTrace();
                    errorMessage = e.getLocalizedMessage();
                    Message message = resultHandler.obtainMessage();
                    message.arg1 = 2;
                    resultHandler.sendMessage(message);
                } catch (JSONException e) {
                    logger.logDebugException("webrequest", e);
                    e.printStackTrace();
                    // A body that is not valid JSON shows the generic error with no detail.
                    errorMessage = "";
                    Message message = resultHandler.obtainMessage();
                    message.arg1 = 2;
                    resultHandler.sendMessage(message);
                } catch (Exception e) {
                    // Catches every remaining exception so the progress dialog still gets
                    // dismissed.
                    logger.logDebugException("webrequest", e);
                    e.printStackTrace();
                    errorMessage = e.getLocalizedMessage();
                    Message message = resultHandler.obtainMessage();
                    message.arg1 = 2;
                    resultHandler.sendMessage(message);
                }
            }
        }).start();
    }

    public void OnButtonAbbrechen(View v) {
        // Finishing without setResult gives the caller the default RESULT_CANCELED.
        finish();
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it binds to
     * the main thread's looper and handleMessage runs on the UI thread.
     */
    final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                progressDialog.dismiss();

                // Example: fields "A", "B-1" and "42" become "A / B-1 / 42", returned under the
                // driverID key.
                String result = nameField.getText().toString() + " / ";
                result += plateField.getText().toString();
                result += " / ";
                result += tourField.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("driverID", result);
                setResult(RESULT_OK, intent);
                finish();

            } else {
                progressDialog.dismiss();

                // The error string and errorMessage are joined with no separator, so an empty
                // errorMessage shows the error string alone.
                AppUtils.showMessage(getString(R.string.Fehler) + "" + errorMessage, CSDAnmeldedialog.this);

            }
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // register listener for barcode readers
        AisListener.getInstance().connectionHelper = this;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        AisListener.getInstance().connectionHelper = null;
    }

    @Override
    public void onBarcodeScanned(String barcode) {
        try {
            // find the focused input field
            EditText et = null;
            // Checks plate, then name, then tour for focus; if none is focused, the barcode is
            // dropped.
            if (this.plateField.hasFocus())
                et = this.plateField;
            else if (this.nameField.hasFocus())
                et = this.nameField;
            else if (this.tourField.hasFocus())
                et = this.tourField;
            else
                return;

            // After the text is written, focus moves to the next view below. If that view is not
            // an EditText, the cast throws and is only logged, and focus stays where it was.
            et.setText(barcode);

            // focus next input
            EditText nextInput = (EditText) et.focusSearch(View.FOCUS_DOWN);
            if (nextInput != null)
                nextInput.requestFocus();
        } catch (Exception ex) {
            logger.logDebugException("Scan", ex);
        }
    }

}
