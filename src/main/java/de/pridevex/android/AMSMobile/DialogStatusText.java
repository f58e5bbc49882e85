/*
 * Text-entry dialog for a status that Back cannot close. onCreate reads the status extras, adds a
 * code-scan button, picks the keyboard type and may show a pause field. While the dialog is
 * resumed, NFC foreground dispatch is on, and text from AisListener or from a scan result fills
 * the field. OnButton1 requires text, and a pause value when one is demanded, and returns both on
 * the incoming intent.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app.tools.AisListener;
import app.tools.ConnectionHelper;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import app.tools.NfcHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.AMSMobileDemo.R;

public class DialogStatusText extends DialogActivity implements ConnectionHelper
{

	EditText StatusText;
	Intent StatusIntent;
	int id;
	String date;
	String Status;
	boolean isEnd;
	int iKeyboard = 0;
	boolean bPauseNeeded = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.LLEditText);
		FormBuilder.addCodeScanButtonById(editTextLayout, 110, R.string.Abgeholt);

		StatusText = (EditText) findViewById(R.id.EditTextDialogActivity);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// The incoming intent is reused as the result, so the caller gets back StatusId, Date,
			// Status and isEnd along with Text and Pause.
			StatusIntent = getIntent();
			id = extras.getInt("StatusId");
			date = extras.getString("Date");
			Status = extras.getString("Status");
			isEnd = extras.getBoolean("isEnd");
			iKeyboard = extras.getInt("keyboard");
			// Any NeedMode above 10 requires a pause entry, e.g. 11 shows the pause row and 10
			// does not.
			bPauseNeeded = extras.getInt("NeedMode") > 10;
			if (bPauseNeeded)
			{
				LinearLayout layout = (LinearLayout) findViewById(R.id.LLEditPause);
				if (layout != null)
					layout.setVisibility(View.VISIBLE);
			}

			// Tastaturtyp je nach Vorgabe
			if (iKeyboard == 1)
			{
				// Codes 1 to 5 select number, phone, e-mail, text password and numeric password.
				// Any other value, including the default 0, keeps the layout's own input type.
				StatusText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
				StatusText.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			else if (iKeyboard == 2)
			{
				StatusText.setRawInputType(InputType.TYPE_CLASS_PHONE);
				StatusText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			else if (iKeyboard == 3)
			{
				StatusText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				StatusText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			else if (iKeyboard == 4)
			{
				StatusText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				StatusText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			else if (iKeyboard == 5)
			{
				StatusText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				StatusText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			}

		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Foreground dispatch may only be enabled while the activity is resumed, so it is paired
		// with the disable call in onPause.
		NfcHelper.enableForegroundDispatch(this);
		// Registers this dialog to receive text pushed through onBarcodeScanned while it is in the
		// foreground; the reference is not cleared in onPause.
		AisListener.getInstance().connectionHelper = this;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		NfcHelper.disableForegroundDispatch(this);
	}

	@Override
	public void onBackPressed()
	{
		// disable - cannot escape
	}

	@Override
	public void OnButton1(View v)
	{
		String Pause = "";
		String strStatusText = StatusText.getText().toString();
		if (strStatusText.length() > 0)
		{
			if (bPauseNeeded)
			{
				EditText pauseEdit = (EditText) findViewById(R.id.EditTextPause);
				// If the pause field is missing from the layout, no pause is demanded and an empty
				// Pause string is returned.
				if (pauseEdit != null)
				{
					Pause = pauseEdit.getText().toString();
					if (Pause.length() < 1)
					{
						Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.PauseEingeben), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			StatusIntent.putExtra("Text", strStatusText);
			StatusIntent.putExtra("Pause", Pause);
			setResult(RESULT_OK, StatusIntent);
			finish();
		}
		else
		{
			Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.LKWStatusText), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Every returning result is checked, whatever its request code. Only a SCAN_RESULT extra
		// changes the text, and it is trimmed when the app setting asks for it.
		if (intent != null)
		{
			String contents = intent.getStringExtra("SCAN_RESULT");
			if (contents != null)
			{
				if (AppSettings.getInstance().isTrimBarcodes())
				{
					contents = contents.trim();
				}

				StatusText.setText(contents);
			}
		}
	}

	@Override
	public void onBarcodeScanned(String value)
	{
		StatusText.setText(value);
	}

}
