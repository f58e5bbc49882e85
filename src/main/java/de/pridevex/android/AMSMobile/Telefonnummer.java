/*
 * Asks the user for a phone number, checks it on a background thread with
 * AppSettings.checkPhoneNumber, and passes the outcome back to the UI thread as handler messages.
 * A rejected number turns the field red and shows a notice. An accepted number is stored under
 * "TelNr" in the default shared preferences, the screen finishes and a RestartTask is started.
 * While the screen is alive, a self-reposting message keeps calling MainFrame.finishMainFrame.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ModuleManager;
import ais.log.Logger;
import ais.outbound.RestartTask;
import app.tools.GlobalApp;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class Telefonnummer extends AppCompatActivity {

	/**
	 * Static, so it is created lazily by the first onCreate and shared by later instances; the
	 * worker thread in OnBtnOk also logs through it.
	 */
	private static Logger logger;
	/**
	 * Set by OnBtnOk and dismissed and nulled on message 1 or 2; the null checks keep a second
	 * result message from dismissing it twice.
	 */
	ProgressDialog progressDialog;
	/**
	 * Built during field initialisation with the no-argument constructor, so it is bound to the
	 * looper of the thread creating the activity; the worker thread posts results here so that all
	 * view work runs on that thread.
	 */
	final Handler handler = new Handler() {

		// 1 = TelNR. ungueltig, 2 = TelNr gefunden, 3 = MainFrame alle 100 ms erneut aufrufen.
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				EditText telnr = (EditText) findViewById(R.id.EditTextTelnr);
				// The red colour stays until the next key press, which the key listener resets to
				// black.
				telnr.setTextColor(Color.RED);
				AppUtils.showMessage(R.string.TelNichtGefunden, Telefonnummer.this);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else if (msg.arg1 == 2) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Telefonnummer.this.finish();
			} else if (msg.arg1 == 3) {
				// Message 3 reposts itself every 100 ms until onDestroy removes it.
				// MainFrame.finishMainFrame() is therefore called again and again until then.
				MainFrame.finishMainFrame();
				Message msg2 = Telefonnummer.this.handler.obtainMessage();
				msg2.arg1 = 3;
				Telefonnummer.this.handler.sendMessageDelayed(msg2, 100);

			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Locale is applied before super.onCreate and setContentView, so it is in place when the
		// layout is inflated.
		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telnr);
		// AppUtils.currentScreen is a shared static. This screen sets it to 5 here and to 126 once
		// OK is pressed.
		AppUtils.currentScreen = 5;
		if (logger == null) {
			logger = ModuleManager.getInstance().createLogger("Config::");
		}
		logger.logDebug("Telefonnummer Activity started");

		Bundle bundle = getIntent().getExtras();
		// Only the presence of the "nichtgefunden" key is checked; without extras or without that
		// key the notice is hidden.
		if (bundle == null || !bundle.containsKey("nichtgefunden")) {
			TextView tv = (TextView) findViewById(R.id.TextViewTelNichtGefunden);
			tv.setVisibility(View.GONE);
		}

		final EditText editText = (EditText) findViewById(R.id.EditTextTelnr);
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Returning false lets the key still reach the EditText, so typing works normally.
				editText.setTextColor(Color.BLACK);
				return false;
			}
		});

		// Starts the message 3 loop; the first call to MainFrame.finishMainFrame happens 100 ms
		// after creation.
		Message msg = handler.obtainMessage();
		msg.arg1 = 3;
		handler.sendMessageDelayed(msg, 100);
		ImageView iv = (ImageView) findViewById(R.id.imageViewLogoTel);
		iv.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Removes every pending message, which ends the message 3 loop and also drops a result
		// message that has not been handled yet.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void OnBtnOk(View view) {
		final EditText telnr = (EditText) findViewById(R.id.EditTextTelnr);
		// The text is read on the UI thread before the worker starts, so the worker only sees the
		// captured string.
		final String number = telnr.getText().toString();
		AppUtils.currentScreen = 126;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				String check = AppSettings.checkPhoneNumber(number);
				// An empty result or one containing "nicht gefunden!" counts as invalid; any other
				// text is taken as valid.
				if (check.contains("nicht gefunden!") || check.length() == 0) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 1;
					handler.sendMessage(msg);
				} else {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext).edit();
					editor.putString("TelNr", number);
					// commit writes synchronously on the worker thread, so the number is stored
					// before the restart task is started.
					editor.commit();
					logger.logDebug("TelNr eigegeben:  " + number);
					Message msg = handler.obtainMessage();
					msg.arg1 = 2;
					handler.sendMessage(msg);
					// The restart notice and RestartTask are started after message 2 is queued,
					// so the activity may already be finishing while they run.
					AppUtils.showToast("Neustart");

					RestartTask restartThread = new RestartTask(1, 0, true);
					new Thread(restartThread).start();
				}
			}
		}).start();
	}

}
