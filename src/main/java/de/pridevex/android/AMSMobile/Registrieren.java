/*
 * Collects an e-mail address and a Kennzeichen, checks both, and posts them with the stored
 * registration id as a form on a background thread. The screen finishes as soon as the request
 * starts; the thread also finishes it through the static instance if it still exists. A reply body
 * of exactly the line "OK" stores REGISTRIERT = true in the "MainFrame" preferences. Any other
 * reply is only logged, and exceptions go to Crashlytics. The back key is swallowed, so back
 * cannot leave the form.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.ModuleManager;
import ais.log.Logger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Registrieren extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy, so the background thread finishes the screen only
     * while it exists.
     */
    static Registrieren instance = null;
    static Logger log = ModuleManager.getInstance().createLogger("Registrieren::");
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registrieren);
        instance = this;
        log.logDebug("onCreate");
    }

    @Override
    public void onBackPressed() {
        log.logDebug("onBackPressed");
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Bound from the layout. An invalid address puts an error on its field and focuses it, and an
     * empty Kennzeichen puts an error on its field. The request starts and the screen closes only
     * when both checks pass.
     */
    public void OnClickRegistrieren(View v) {
        log.logDebug("OnClickRegistrieren");
        EditText mail = (EditText) findViewById(R.id.editTextEmail);
        if (!isValidEmail(mail.getText())) {
            mail.setError("Email Adresse ung\u00fcltig!");
            mail.requestFocus();
            return;
        }
        EditText edt = (EditText) findViewById(R.id.editTextKennzeichen);
        if (edt.getText().toString().length() == 0) {
            edt.setError("Bitte Kennzeichen eingeben!");
            return;
        }
        sendRegistration(mail.getText().toString(), edt.getText().toString());
        finish();
    }


    /**
     * Posts the form fields id, email and kennzeichen with the default HTTP client. The reply body
     * is read line by line, each line followed by the system line separator.
     */
    void sendRegistration(final String email, final String kennzeichen) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost("http://signup.example/register.aspx");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("id", AppSettings.getInstance().getRegistrationId()));
                    nameValuePairs.add(new BasicNameValuePair("email", email));
                    nameValuePairs.add(new BasicNameValuePair("kennzeichen", kennzeichen));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    log.logDebug("http://signup.example/register.aspx");
                    log.logDebug("id:" + AppSettings.getInstance().getRegistrationId());
                    log.logDebug("email:" + email);
                    log.logDebug("kennzeichen:" + kennzeichen);

                    HttpResponse response = httpclient.execute(httppost);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + NL);
                    }
                    reader.close();
                    String result = sb.toString();
                    System.out.println(result);
                    //Process result
                    if (result.equals("OK\n")) {
                        Registrieren.this.getSharedPreferences("MainFrame", 0).edit().putBoolean("REGISTRIERT", true).commit();
                        log.logDebug("REGISTRIERT");
                    } else {
                        ModuleManager.getInstance().createLogger("Registrieren::").logDebug("Nicht Regristiert. " + result);
                    }
                    if (Registrieren.instance != null) Registrieren.instance.finish();

                } catch (Exception e) {
                    Crashlytics.logException(e);

                }
            }
        }).start();
    }


    /**
     * Null is rejected; otherwise the whole sequence has to match EMAIL_PATTERN.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return EMAIL_PATTERN.matcher(target).matches();
        }
    }

}
