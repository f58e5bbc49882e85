/*
 * Specialises LKWStatus for a group of statuses. In manual mode it lists every status with typ
 * below 7, ordered by group and position; otherwise it lists only the group named by the "Gruppe"
 * extra. onClick looks up the group's typ-6 entry. If that entry is set and its date is less than
 * 359 seconds old, the status is first applied at that earlier date and the click is handled with
 * it; otherwise the click is handled with the current time.
 */
package de.pridevex.android.AMSMobile;

import app2.AppUtils;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.GlobalApp;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.AMSMobileDemo.R;

import java.util.Date;

public class LKWStatusCheckJCL extends LKWStatus
{
	String pendingText2 = "";
	int startTime;
	int counter = 0;
	boolean isManual = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The extras are read before super.onCreate, so isManual and pendingText already hold
		// their values while it runs.
		pendingText = this.getIntent().getStringExtra("Gruppe");
		startTime = this.getIntent().getIntExtra("Zeitstart", 0);
		isManual = this.getIntent().getBooleanExtra("Manuell", false);
		super.onCreate(savedInstanceState);
		setTitle(R.string.JCLFahrerStatus);
		if (!isManual)
		{
			TextView tvHeader = (TextView)findViewById(R.id.txtHeader);
			if (tvHeader != null)
			{
				tvHeader.setVisibility(View.VISIBLE);
				tvHeader.setText(R.string.JCLAktivität);
				tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, GlobalApp.getItemSize());
			}
		}
	}

	@Override
	int readIntentMode()
	{
		if (isManual)
			return 0;
		return 3;
	}

	@Override
	String buildQuery()
	{
		if (isManual)
			return "select id, svText, datum, needStatusMode, statusgesetzt, typ, keyboard, gruppe   from LKWStatus where typ < 7 order by gruppe, pos";
		// The group name is embedded as an SQL literal only after quoteLiteral has doubled its
		// single quotes.
		return "select id, svText, datum, needStatusMode, statusgesetzt, typ, keyboard, gruppe   from LKWStatus where typ < 7 and gruppe = '" + quoteLiteral(pendingText) + "' order by pos";
	}

	private static String quoteLiteral(String value)
	{
		// String.valueOf turns a null value into the text "null", so this never throws; for
		// example, O'Brien becomes O''Brien.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public void onClick(View v)
	{
		String statusText = "";
		int pendingId = 0;
		boolean isSet = false;
		// Only the first matching row is used. With no row, isSet stays false and the click is
		// handled with the current time.
		QueryResult qr = JobDatabase.rawQuery2("select id, svText, datum, statusgesetzt  from LKWStatus where typ = 6 and Gruppe = '" + quoteLiteral(pendingText) + "'");
		String sDate = "";
		if (qr.moveToFirst())
		{
			pendingId = qr.getIntAt(0);
			isSet = qr.getIntByColumn("statusgesetzt") == 1;
			statusText = qr.getStringByColumn("svText");
			sDate = qr.getStringByColumn("datum");
		}
		qr.close();

		StatusRow sr = (StatusRow)v.getTag();
		if (isSet)
		{
			try
			{
				Date d = AppUtils.DateFormatter2.parse(sDate);
				// Age in seconds: an entry set 120 s ago takes the back-dated branch (120 < 359),
				// while one set 400 s ago takes the else branch.
				int diff = (int)((AppUtils.now().getTime() - d.getTime()) / 1000);
				// recently set: the status is applied back-dated to its original time
				if (diff < 359)
				{
					log.logDebug("Unter 3 Min -> R\u00fcckwirkend");
					setStatus(statusText, pendingId, false, d, "");
					// state is forced to 1, so the third argument passed to handleStatusClick is
					// false on this path.
					sr.state = 1;
					handleStatusClick(sr, v, sr.state != 1, d);
				}
				else
					this.handleStatusClick(sr, v, sr.state != 1, new Date());
			}
			catch (Exception ex)
			{
				// If the stored date cannot be parsed, the error is logged and the click is not
				// handled.
				log.logDebugException("JCL-OnClick Ex", ex);
			}
		}
		else
			this.handleStatusClick(sr, v, sr.state != 1, new Date());
	}
}
