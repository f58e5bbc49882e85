/*
 * Shows one of two popups, picked by the boolean "Schulungsmodus" extra. In that mode it pushes
 * "Schulungstart" forward and offers a single OK that closes the popup. Otherwise it asks about a
 * GPS restart: Yes queues a driver message, stamps GpsState.rebootTime, runs a RestartTask on a
 * new thread and broadcasts a reboot request, while No only stamps the time. Back is ignored, so
 * one of the buttons must close it.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.outbound.MessageFactory;
import ais.outbound.MessageQueue;
import ais.outbound.RestartTask;
import ais.gps.GpsState;
import ais.log.Logger;
import app.tools.GlobalApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.AMSMobileDemo.R;

public class AisPopup extends Activity {

	/**
	 * Logger
	 */
	Logger logger = ModuleManager.getInstance().createLogger("AisPopup::");

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ais_popup);

		Bundle bundle = getIntent().getExtras();
		// Missing extras or a missing key both select the GPS restart branch, since getBoolean
		// defaults to false.
		boolean schulungsmodus = false;
		if (bundle != null) {
			schulungsmodus = bundle.getBoolean("Schulungsmodus");
		}

		// Sets "Schulungstart" to now plus 604800 (7 * 24 * 60 * 60); onDestroy later overwrites
		// the same key with the plain current timestamp.
		if (schulungsmodus) // Schulungsmodus
		{
			// neuen Endzeitpunkt setzen
			SettingsStore.getInstance().setLongValue(
					"Schulungstart",
					AppUtils.getInstance().getTimestamp() + 7 * 24 * 60 * 60); // 7 Tage

			setTitle(getString(R.string.Schulungsmodus));
			TextView tv = (TextView) findViewById(R.id.txtInfo);
			if (tv != null) {
				tv.setText(getString(R.string.SchulungsmodusNochAktiv));
			}

			Button by = (Button) findViewById(R.id.buttonYes);
			by.setText(R.string.button_ok);
			Button bn = (Button) findViewById(R.id.buttonNo);
			// The No button is hidden, so the shared layout offers only the OK choice.
			bn.setVisibility(View.GONE);

			by.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// done
					logger.logDebug("OK zum Schulungsmodus beenden");
					AisPopup.this.finish();
				}
			});
		} else // Gps-Neustart
		{
			setTitle(getString(R.string.GpsRebootTitle));
			TextView tv = (TextView) findViewById(R.id.txtInfo);
			if (tv != null) {
				tv.setText(getString(R.string.GpsRebootText));
			}

			Button by = (Button) findViewById(R.id.buttonYes);
			Button bn = (Button) findViewById(R.id.buttonNo);

			by.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// done
					logger.logDebug("Ja zum Neustart");
					MessageQueue.getInstance().enqueue(
							MessageFactory.getInstance().buildMessage(
									"GPS-Neustart vom Fahrer"));
					// Stamped on both Yes and No, so either answer records when it was given.
					GpsState.rebootTime = AppUtils.getInstance().getTimestamp();
					// The restart runs on its own thread so the click handler returns and the
					// popup finishes at once.
					RestartTask restart = new RestartTask(0);
					Thread t = new Thread(restart);
					t.start();
					Intent intent = new Intent(
							"ais.workaround.SET_REBOOTREQUESTED");
					GlobalApp.appContext.sendBroadcast(intent);
					AisPopup.this.finish();
				}
			});
			bn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancelled
					logger.logDebug("Nein zum Neustart");
					GpsState.rebootTime = AppUtils.getInstance().getTimestamp();
					AisPopup.this.finish();
				}
			});
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Runs in both modes, so any closing of the popup sets "Schulungstart" to the current
		// timestamp.
		super.onDestroy();
		// Endzeitpunkt auf jetzt setzen
		SettingsStore.getInstance().setLongValue("Schulungstart",
				AppUtils.getInstance().getTimestamp());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back-Button deaktivieren
	}

}
