package de.pridevex.android.AMSMobile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.AMSMobileDemo.R;

/**
 * Diese Klasse erbt vom Standard-Dialog und speichert beim Button 1 die eingegebene
 * Begründung der UVV-Ablehnung als Nachricht.
 */
public class DialogActivityUvvAblehnen extends DialogActivity {
	
	@Override
	// Button 1 gedrückt "Ablehnen"
	public void OnButton1(View v) {
		// Begründung wird gespeichert
		EditText editTextDialogActivity = (EditText) findViewById(R.id.EditTextDialogActivity);

		String s = editTextDialogActivity.getText().toString();
		
		if (s.length() > 0)
		{
			Bundle bundle = getIntent().getExtras();
			// Begründung in Nachrichtenliste übernehmen 
			NeueNachricht.saveMessage("Grund f\u00fcr die Ablehnung der UVV-Pr\u00fcfung (" + bundle.getString("Containernr") + "): " + s);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back-Button deaktiviert
	}
 }
