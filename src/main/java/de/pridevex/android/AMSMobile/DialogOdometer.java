/*
 * Odometer entry dialog that Back cannot close. onCreate limits the field to digits and keeps the
 * driver extras. OnButton1 checks the kilometre value, stores it in metres in SettingsStore and
 * returns it to the caller as RESULT_OK, together with the unchanged driver extras.
 */
package de.pridevex.android.AMSMobile;

import app2.ModuleManager;
import app2.SettingsStore;
import app.tools.GlobalApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.AMSMobileDemo.R;

public class DialogOdometer extends DialogActivity
{
	EditText	edit;
	String		Fahrer;
	String		FahrerID;
	boolean		isFahreranmeldung;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		edit = (EditText) findViewById(R.id.EditTextDialogActivity);

		edit.setInputType(InputType.TYPE_CLASS_NUMBER);

		Bundle extras = getIntent().getExtras();
		Fahrer = extras.getString("DriverName");
		FahrerID = extras.getString("DriverId");
		isFahreranmeldung = extras.getBoolean("Fahreranmeldung");
	}

	@Override
	public void onBackPressed()
	{
		// disable - cannot escape
	}

	@Override
	public void OnButton1(View v)
	{
		String strKm = "";
		int Km = 0;
		strKm = edit.getText().toString();
		if (strKm.length() > 0)
		{
			try
			{
				Km = Integer.parseInt(strKm);
				// Kilometerstand wird in Metern gespeichert und muss in einen int passen
				if (((long) Km * 1000L) > Integer.MAX_VALUE)
				{

					Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.WertZuGross), Toast.LENGTH_LONG).show();
				}
				else
				{
					ModuleManager.getInstance().getDataStore().info("AMS", "Dialog::Kilomterstand gesetzt:" + Km);
					SettingsStore.getInstance().setKm(Km * 1000);

					// The result carries the same metre value, e.g. 1234 km becomes 1234000, plus
					// the driver extras exactly as they came in.
					Intent i = new Intent();
					i.putExtra("kmstand", Km * 1000);
					i.putExtra("DriverId", FahrerID);
					i.putExtra("DriverName", Fahrer);
					i.putExtra("Fahreranmeldung", isFahreranmeldung);

					setResult(Activity.RESULT_OK, i);

					finish();
				}
			}
			catch (NumberFormatException e)
			{
				Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.WertZuGross), Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.BitteNochmal), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(GlobalApp.appContext, getResources().getString(R.string.BitteKilometerEingeben), Toast.LENGTH_LONG).show();
		}

	}
}
