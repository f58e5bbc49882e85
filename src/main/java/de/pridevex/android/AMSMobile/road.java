/*
 * Shows a per-language HTML page in a WebView and lets the user switch its language from a spinner
 * before accepting. onCreate fills the spinner from AppUtils.getLanguages() and preselects the
 * stored language (falling back to "de"). Each selection goes through applyLanguage, which loads
 * the matching asset page and switches the resource locale so the button and label texts follow.
 * The screen closes with RESULT_OK through the accept button, or through the home menu item
 * without a result; back is ignored and the decline button is hidden.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.Locale;

public class road extends android.support.v7.app.AppCompatActivity {

    private Logger logger;
    /**
     * Filled once in onCreate; its order matches the adapter positions, which findLanguageIndex
     * and the spinner listener both rely on.
     */
    ArrayList<Language> languages;

    WebView webView;
    Spinner languageSpinner;
    Button acceptButton;
    Button declineButton;

    public  road() {
        languages = new ArrayList<Language>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainFrame.applyLocale(this);
        super.onCreate(savedInstanceState);

        // Created only on the first onCreate of this instance.
        if (logger == null)
            logger = ModuleManager.getInstance().createLogger("road::");
        setContentView(R.layout.datenschutz);

        String lang = AppSettings.getInstance().getLanguage();
        // A missing or empty stored language falls back to "de".
        if (lang == null || lang.length() == 0)
            lang = "de";

        webView = (WebView)findViewById(R.id.webView1);
        languageSpinner = (Spinner)findViewById(R.id.spinnerSprache);
        acceptButton = (Button)findViewById(R.id.buttonAccept);
        declineButton = (Button)findViewById(R.id.buttonDecline);

        // With decline hidden and back ignored, the user can leave only by accepting or through
        // the home item.
        declineButton.setVisibility(View.GONE);

        // Each pair holds the code at index 0 and the display name at index 1; the constructor
        // takes (name, code).
        for (String[] pair : AppUtils.getLanguages()){
            languages.add(new Language(pair[1], pair[0]));
        }
        ArrayAdapter<Language> dataAdapter = new ArrayAdapter<Language>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        languageSpinner.setAdapter(dataAdapter);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Language selectedLanguage = (Language)parent.getItemAtPosition(position);
                applyLanguage(selectedLanguage.code);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // This selection reaches applyLanguage through the listener above, so the first page and
        // labels follow the stored language.
        languageSpinner.setSelection(findLanguageIndex(lang));
    }

    /**
     * Linear search over the list; an unknown code such as "xx", or an empty list, yields 0, the
     * first entry.
     */
    int findLanguageIndex(String code) {
        for(int i=0; i<languages.size(); i++) {
            if ( languages.get(i).code.equals(code) ) {
                return i;
            }
        }
        return 0;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // finish() without setResult leaves the caller with RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    void applyLanguage(String code) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        webView.loadUrl("file:///android_asset/" + code + "_road.html");

        // The locale is changed before the setText calls so they resolve the strings in the chosen
        // language. Views that are already inflated keep their old text, so each one is set again
        // here.
        conf.locale = new Locale(code);
        res.updateConfiguration(conf, dm);
        acceptButton.setText(R.string.Akzeptieren);
        declineButton.setText(R.string.Ablehnen);
        ((TextView) findViewById(R.id.textViewSprache)).setText(R.string.Sprache);
    }

    public void onBtnAccept(View view) {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Called again on teardown, after applyLanguage may have changed the resource
        // configuration.
        MainFrame.applyLocale(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back button is ignored
    }

    /**
     * toString returns the name, so the ArrayAdapter shows names while code stays available for
     * lookups.
     */
    private class Language {
        public String code;
        public String name;

        public Language(String name, String code){
            this.code = code;
            this.name = name;
        }

        public String toString(){
            return name;
        }
    }
}
