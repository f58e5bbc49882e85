/*
 * Screen for setting a pause: a toggle switches it on and a spinner picks the length in 15-minute
 * steps. Saving returns "1|minutes" or "0|0" in the "pause" result extra. When started with both
 * the "pause" and "MessageNummer" extras, it also writes the minutes to the job row, sends status
 * 30450 and calls MessageSender.send for that message.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;
import app.tools.GlobalApp;
import app.database.JobDatabase;
import ais.log.Logger;
import ais.outbound.MessageSender;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.AMSMobileDemo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class pause extends android.support.v7.app.AppCompatActivity {


	TextView pauseLabel;
	TextView plannedLabel;
	TextView durationLabel;
	ToggleButton pauseToggle;
	Spinner pauseSpinner;
	private Logger log;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		MainFrame.applyLocale(this);
		super.onCreate(savedInstanceState);

		if (log == null)
			log = ModuleManager.getInstance().createLogger("pause::");

		setContentView(R.layout.pause);

		pauseLabel = (TextView) findViewById(R.id.TextViewPause);
		plannedLabel = (TextView) findViewById(R.id.textViewPauseGeplant);
		durationLabel = (TextView) findViewById(R.id.TextViewDauer);
		pauseToggle = (ToggleButton) findViewById(R.id.toggleButtonPause);
		pauseSpinner = (Spinner) findViewById(R.id.spinnerPause);

		// UI-Automation identifier
		pauseToggle.setContentDescription("btn_Pause");
		pauseSpinner.setContentDescription("s_Tinme");

		pauseLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		plannedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
		durationLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());

		DecimalFormat timeFormatter = new DecimalFormat("00");

		ArrayList<String> pauseTimes = new ArrayList<String>();
		// Gives 96 entries from 0:15 to 24:00, so position p means (p+1)*15 minutes. Example: i =
		// 75 gives m = 15 and the entry "1:15".
		for (int i=15; i<=60*24; i+=15)
		{
			int m = i % 60;
			pauseTimes.add(String.valueOf((i-m)/60) + ":" + timeFormatter.format(m));
		}

		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pauseTimes);
		pauseSpinner.setAdapter(adapter);

		pauseToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				setDurationVisible(isChecked);
			}
			
		});
		// The duration stays hidden until the toggle is on; the listener keeps the visibility in
		// step with later changes.
		setDurationVisible(false);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("pause"))
			{
				// Converts minutes to a spinner position: 45 gives 3 and position 2 ("0:45"). A
				// value under 15 gives 0, leaves the toggle off and falls back to position 2.
				int p = extras.getInt("pause")/15;
				if (p > 0)
				{
					setDurationVisible(true);
					pauseToggle.setChecked(true);
				}
				p--;
				if (p==-1)
				{
					p = 2;
				}

				pauseSpinner.setSelection(p);
			}
		}
		else
		{
			// Without extras the pause defaults to on, at 45 minutes.
			pauseToggle.setChecked(true);
			pauseSpinner.setSelection(2);
		}
	}

	void setDurationVisible(boolean isCheckedPause)
	{
		if (isCheckedPause)
		{
			durationLabel.setVisibility(View.VISIBLE);
			pauseSpinner.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the layout space, unlike GONE.
			durationLabel.setVisibility(View.INVISIBLE);
			pauseSpinner.setVisibility(View.INVISIBLE);
		}
	}

	public void onBtnAbbrechen(View view) {
		finish();
	}

	public void onBtnSpeichern(View view)
	{
		boolean isCheckedPause = pauseToggle.isChecked();
		int duration = 0;
		String pauseExtraInfo = "0|0";
		if (isCheckedPause)
		{
			// Example: position 3 gives 60 minutes and "1|60". When the toggle is off, duration
			// stays 0, and that 0 is also written to the job.
			duration = (pauseSpinner.getSelectedItemPosition()+1) * 15;
			pauseExtraInfo = "1|"+String.valueOf(duration);
		}

		// The start intent is reused as the result, so its extras go back too, with the new
		// "pause" string replacing the int that was passed in.
		Intent resultIntent = getIntent();
		resultIntent.putExtra("pause", pauseExtraInfo);
		setResult(RESULT_OK, resultIntent);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if (extras.containsKey("pause") && extras.containsKey("MessageNummer"))
			{
				String MessageNummer = extras.getString("MessageNummer");
				// escape quotes for the SQL string literal
				String escapedNummer = MessageNummer == null ? null : MessageNummer.replace("'", "''");
				JobDatabase.execSql("update job set pause = " + String.valueOf(duration) + " where Messagenummer='" + escapedNummer + "'");

				MainFrame.sendStatus(MessageNummer, 30450, String.valueOf(duration) );

				MessageSender.send(MessageNummer, 1);
			}
		}

		finish();
	}
}
