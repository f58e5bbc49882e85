/*
 * Activity that shows the data protection page in a WebView and records the driver's answer. In
 * consent mode the back key does nothing and the decline button is hidden. Accept returns
 * RESULT_OK; Decline sends a status message with the driver id, logs the driver and exits the app.
 * Started with the "showonly" extra, it hides both buttons and closes through back or the home
 * arrow. The language spinner is filled but disabled, and its listener calls setLanguage, which
 * changes the shared resource locale; applyLocale runs in both onCreate and onDestroy.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import app.tools.GlobalApp;
import ais.log.Logger;
import app.message.DataMessage;
import ais.outbound.MessageQueue;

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
import java.util.Date;
import java.util.Locale;

public class datenschutz extends android.support.v7.app.AppCompatActivity {

	WebView webView;
	Spinner languageSpinner;
	Button acceptButton;
	Button declineButton;

	/**
	 * Spinner entry whose toString returns the label, because ArrayAdapter displays toString.
	 */
	private class LanguageItem
	{
		public String value;
		public String label;

		/**
		 * The label comes first and the value second.
		 */
		public LanguageItem(String s, String v) {
			value = v;
			label = s;
		}
		@Override
		public String toString() {
			return label;
		}
	}

	ArrayList<LanguageItem> languageItems = new ArrayList<LanguageItem>();

	/**
	 * Returns the position of the first item with that value, or 0 when none matches, so an
	 * unknown code selects the first entry.
	 */
	int indexOfLanguage(String lang)
	{
		for (int i=0; i<languageItems.size(); i++)
		{
			if (languageItems.get(i).value.equals(lang))
				return i;
		}
		return 0;
	}
	private Logger log;
	boolean showOnly = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);

		if (log == null)
			log = ModuleManager.getInstance().createLogger("datenschutz::");

		setContentView(R.layout.datenschutz);

		webView = (WebView)findViewById(R.id.webView1);
		languageSpinner = (Spinner)findViewById(R.id.spinnerSprache);

		acceptButton = (Button)findViewById(R.id.buttonAccept);
		declineButton = (Button)findViewById(R.id.buttonDecline);

		declineButton.setVisibility(View.GONE);

		for (String[] lang : AppUtils.getLanguages())
		{
			// Each pair holds the code at index 0 and the label at index 1.
			languageItems.add(new LanguageItem(lang[1], lang[0]));
		}

		String lang = AppSettings.getInstance().getLanguage();
		if (lang == null || lang.length() == 0)
		{
			// An empty or unset language falls back to "de".
			lang = "de";
		}

		ArrayAdapter<LanguageItem> adapter =
				new ArrayAdapter<LanguageItem>(this, android.R.layout.simple_spinner_dropdown_item, languageItems);
		languageSpinner.setAdapter(adapter);
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				LanguageItem item = (LanguageItem)parent.getItemAtPosition(pos);
				setLanguage(item.value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });

		languageSpinner.setEnabled(false);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("showonly"))
			{
				showOnly = true;
				acceptButton.setVisibility(View.GONE);
				declineButton.setVisibility(View.GONE);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// Set after the listener is attached, so the selection reaches onItemSelected and
		// setLanguage loads the page.
		languageSpinner.setSelection(indexOfLanguage(lang));

	}

	/**
	 * Back is swallowed unless showOnly is set, so in consent mode the screen can only be left
	 * through the buttons.
	 */
	@Override
	public void onBackPressed() {
		if (showOnly)
		{
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the German data protection asset and sets the resource locale to German. It then
	 * reloads the button and label texts so that they come from the updated configuration.
	 */
	void setLanguage(String lang)
	{
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();

		String url = "file:///android_asset/" + "de" + "_data_protection.html";
		webView.loadUrl(url);
		conf.locale = new Locale("de");
		// updateConfiguration changes the Resources shared with the rest of the app, which is why
		// onDestroy applies the app locale again.
		res.updateConfiguration(conf, dm);

		acceptButton.setText(R.string.Akzeptieren);
		declineButton.setText(R.string.Ablehnen);

		TextView tv2 = (TextView)findViewById(R.id.textViewSprache);
		tv2.setText(R.string.Sprache);
	}

	public void onBtnAccept(View view)
	{
		String dataPrivacyAccepted = String.valueOf(2)  + "/" + getResources().getConfiguration().locale.getLanguage();
		setResult(RESULT_OK);
		finish();
	}

	public void onBtnDecline(View view)
	{
		String dataPrivacyAccepted = String.valueOf(2) + "/" + getResources().getConfiguration().locale.getLanguage();

		sendConsentMessage("Datenschutz Abgelehnt", 17, dataPrivacyAccepted);
		// RESULT_CANCELED tells the caller that consent was refused.
		setResult(RESULT_CANCELED);

		AppUtils.logDriver(1, "", true, false, "");
		GlobalApp.finishAllAndExit();
		finish();
	}

	/**
	 * Builds the header $AISLSM#0000#text#status#time#2#msg1#driverId#, for example with msg1
	 * "2/de". Needs a "driverid" string in the start intent; when there are no extras at all,
	 * getExtras returns null and this throws.
	 */
	void sendConsentMessage(String text, int status, String msg1)
	{
		Bundle extras = getIntent().getExtras();
		String driverId = extras.getString("driverid");

		String datatext;

		Date d = AppUtils.now();

		datatext = AppUtils.getInstance().getMessagePrefix() + "$AISLSM#0000#";


		datatext += text;
		datatext += "#";
		datatext += String.valueOf(status);

		datatext += "#";
		datatext += AppUtils.DateFormatter2.format(d);
		datatext += "#"; 
		datatext += "2";
		datatext += "#";
		datatext += msg1;
		datatext += "#";
		datatext += driverId;
		datatext += "#";

		DataMessage lsmMsg = new DataMessage(datatext);
		MessageQueue.getInstance().enqueue(lsmMsg);
	}

	@Override
	protected void onDestroy() {
		MainFrame.applyLocale(this);
		super.onDestroy();
	}
}
