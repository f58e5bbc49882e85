/*
 * Vehicle login screen. The plate field starts from the registered vehicle or from a plate passed
 * in. A tap opens a FilterSpinner list of all carriers, and the choice is kept in this activity's
 * own intent extras "display" and "value". OnBtnOk logs out any registered vehicle and then logs
 * in the chosen one, while OnBtnFahrzeugabmelden only logs out. Each save queues a carrier
 * message, updates the stored carrier id and co-driver flag, and closes the screen.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;
import ais.outbound.MessageQueue;
import app.message.DataMessage;
import ais.tools.apdapter.FilterItem;
import ais.tools.apdapter.FilterSpinner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.Date;

public class Fahrzeuganmeldung extends Activity
{
	Spinner plateSpinner;
	CheckBox passengerCheckBox;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MainFrame.applyLocale(this);	// Umgebungssprache
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fahrzeuganmeldung);

		plateSpinner = (Spinner) findViewById(R.id.spinnerKennzeichen);
		passengerCheckBox = (CheckBox) findViewById(R.id.checkBoxBeifahrer);

		// Returning true consumes every touch, so the spinner's own dropdown never opens; lifting
		// the finger opens the carrier list instead.
		plateSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					loadCarrierList();
				}
				return true;
			}
		});

		int nCarrierID = AppSettings.getInstance().getCarrierId();
		// Carrier id 0 means no vehicle is registered. The logout button is hidden, and a plate
		// passed in as "display" is shown if present.
		if (nCarrierID == 0)
		{
			findViewById(R.id.buttonFahrzeugabmelden).setVisibility(View.GONE);
			String kennzeichen = getIntent().getStringExtra("display");

			if (kennzeichen != null && kennzeichen.length() > 0)
			{
				ArrayAdapter<String> myAdap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]
				{
					kennzeichen
				});
				myAdap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				plateSpinner.setAdapter(myAdap);
			}
		}
		else
		{
			// Kennzeichen des angemeldeten Fahrzeugs holen
			String kennzeichen = JobDatabase.getCarrierPlate(nCarrierID);

			// If the registered id has no plate in the database, the screen behaves as if no
			// vehicle were registered.
			if (kennzeichen.length() > 0)
			{
				ArrayAdapter<String> myAdap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]
				{
					kennzeichen
				});
				myAdap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				plateSpinner.setAdapter(myAdap);
			}
			else
			{
				findViewById(R.id.buttonFahrzeugabmelden).setVisibility(View.GONE);
				String kennzeichen2 = getIntent().getStringExtra("display");

				if (kennzeichen2 != null && kennzeichen2.length() > 0)
				{
					ArrayAdapter<String> myAdap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]
					{
						kennzeichen2
					});
					myAdap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					plateSpinner.setAdapter(myAdap);
				}
			}
		}
		passengerCheckBox.setChecked(AppSettings.getInstance().isCoDriver());
	}

	protected void loadCarrierList()
	{
		// Fahrzeuge filtern
		ArrayList<FilterItem> filterAnzeigen = new ArrayList<FilterItem>();
		// Column 0 (ID) becomes the item value as a string and column 1 the shown plate, sorted by
		// plate.
		String sql = "select ID as _id, kennzeichen from carriers order by kennzeichen ";
		QueryResult c = JobDatabase.rawQuery2(sql);
		if (c.moveToFirst())
		{
			do
			{
				String display = c.getStringAt(1);
				String value = Integer.toString(c.getIntAt(0));
				filterAnzeigen.add(new FilterItem(display, value));
			}
			while (c.moveToNext());
		}

		Intent anzeigen = new Intent(this, FilterSpinner.class);
		Bundle b = new Bundle();
		b.putParcelableArrayList("list", filterAnzeigen);
		anzeigen.putExtras(b);
		// Request code 299 is matched in onActivityResult.
		startActivityForResult(anzeigen, 299);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a result flagged success is applied; otherwise the shown plate and the stored
		// extras stay as they were.
		if (requestCode == 299 && data != null)
		{
			if (data.getBooleanExtra("success", false))
			{
				String kennzeichen = data.getStringExtra("display");
				String id = data.getStringExtra("value");

				ArrayAdapter<String> myAdap = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]
				{
					kennzeichen
				});
				myAdap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				plateSpinner.setAdapter(myAdap);

				// The choice is kept in this activity's own intent so OnBtnOk can read it, and the
				// value string is parsed back to an int.
				getIntent().putExtra("display", kennzeichen);
				getIntent().putExtra("value", AppUtils.getInstance().parseInt(id));
			}
		}
	}

	public void OnBtnOk(View v)
	{
		// A missing value gives -1. That, or a missing or empty plate, marks the plate label red
		// and saves nothing.
		int id = getIntent().getIntExtra("value", -1);
		String kennzeichen = getIntent().getStringExtra("display");

		if (id > -1 && kennzeichen != null && kennzeichen.length() > 0)
		{
			// Anmelden -- Ist schon angemeldet? erst abmelden
			if (AppSettings.getInstance().getCarrierId() > 0)
			{
				saveCarrier(0, "", true);
			}

			TextView currentCar = (TextView) findViewById(R.id.TextViewKennzeichen);
			if (currentCar != null)
			{
				currentCar.setBackgroundColor(Color.TRANSPARENT);
			}

			saveCarrier(id, kennzeichen, false);
		}
		else
		{
			TextView currentCar = (TextView) findViewById(R.id.TextViewKennzeichen);
			if (currentCar != null)
			{
				currentCar.setBackgroundColor(Color.RED);
			}
		}
	}

	void saveCarrier(int id, String kennzeichen, boolean fahrzeugAbmelden)
	{
		Date now = AppUtils.now();

		// Message fields are separated by #: prefix$AISCARRIER#id#plate#date#time#role#. For
		// example, id 17 and plate AB 123 for a driver give ...$AISCARRIER#17#AB
		// 123#date#time#Fahrer#.
		String nachricht = AppUtils.getInstance().getMessagePrefix() + "$AISCARRIER#";
		nachricht += String.valueOf(id);
		nachricht += "#";
		nachricht += kennzeichen;
		nachricht += "#";
		nachricht += AppUtils.DateFormatter2.format(now);
		nachricht += "#";
		nachricht += AppUtils.TimeFormatter.format(now);
		nachricht += "#";

		if (fahrzeugAbmelden)
		{
			// Beifahrer vom letzte mal holen wird fuer die Abmeldenachricht gespeichert
			if (AppSettings.getInstance().isCoDriver())
			{
				nachricht += "Beiahrer";
			}
			else
			{
				nachricht += "Fahrer";
			}
		}
		else
		{
			if (passengerCheckBox.isChecked())
			{
				nachricht += "Beiahrer";
			}
			else
			{
				nachricht += "Fahrer";
			}
		}

		nachricht += "#";

		MessageQueue.getInstance().enqueue(new DataMessage(nachricht));

		AppSettings.getInstance().setCarrierId(id);
		
		// Logging out always clears the co-driver flag, while a login stores the checkbox state.
		if( id == 0 ) {
			AppSettings.getInstance().setCoDriver(false);
		} else {
			AppSettings.getInstance().setCoDriver(passengerCheckBox.isChecked());
		}

		finish();
	}

	/**
	 * The logout button passes false, so the role in the message comes from the checkbox, not from
	 * the stored flag.
	 */
	public void OnBtnFahrzeugabmelden(View v)
	{
		// id 0 setzen und abmelden
		saveCarrier(0, "", false);
	}
}
